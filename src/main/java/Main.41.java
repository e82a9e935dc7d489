import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {

    float defaultElevation = 0.05f;

    class Site {
        float x, y;
        boolean selected;

        Site(float x, float y) {
            this.x = x;
            this.y = y;
            selected = false;
        }

        public void draw(PApplet app) {
            app.pushStyle();
            if (selected) {
                float rPixels = 6.0f;
                float rWorld = rPixels / viewport.zoom;
                app.stroke(0);
                app.strokeWeight(1.0f / viewport.zoom);
                app.fill(240.0f, 80.0f, 80.0f);
                app.ellipse(x, y, rWorld, rWorld);
            } else {
                float rPixels = 1.0f;
                float rWorld = max(1.0f / viewport.zoom, rPixels / viewport.zoom);
                app.noStroke();
                app.fill(40);
                app.ellipse(x, y, rWorld, rWorld);
            }
            app.popStyle();
        }
    }

    class MapModel {
        ArrayList<Site> sites;
        ArrayList<Cell> cells;

        // Contour caches
        ContourGrid cachedCoastGrid = null;
        CoastSpatialIndex cachedCoastIndex = null;
        float cachedCoastSeaLevel = Float.MAX_VALUE;
        int cachedCoastCols = 0, cachedCoastRows = 0;
        int cachedCoastCellCount = -1;
        boolean coastCacheValid = false;

        ContourGrid cachedElevationGrid = null;
        float cachedElevationSeaLevel = Float.MAX_VALUE;
        int cachedElevationCols = 0, cachedElevationRows = 0;
        int cachedElevationCellCount = -1;
        boolean elevationCacheValid = false;

        // Contour jobs
        ContourJob coastJob = null;
        ContourJob elevationJob = null;

        ArrayList<MapZone> zones;
        ArrayList<ArrayList<Integer>> cellNeighbors;

        boolean voronoiDirty = true;
        boolean snapDirty = true;

        ArrayList<Cell> preservedCells = null;
        VoronoiJob voronoiJob = null;
        float voronoiProgress = 0.0f;
        MapRenderer renderer;

        MapModel() {
            sites = new ArrayList<Site>();
            cells = new ArrayList<Cell>();
            zones = new ArrayList<MapZone>();
            cellNeighbors = new ArrayList<ArrayList<Integer>>();
        }

        /** Nearest snapping segment: its endpoints and the snapped point. */
        class SegmentHit {
            PVector a, b, p;
            int pathIndex = -1;
            int routeIndex = -1;
            int segmentIndex = -1;
            int cellA = -1;          // Cells sharing the boundary (-1 if not from boundaries)
            int cellB = -1;
        }

        class MapZone {
            String name;
            int col;
            float hue01 = 0;
            float sat01 = 0.5f;
            float bri01 = 0.9f;
            String comment = "";
            ArrayList<Integer> cells;

            MapZone(String name, int col) {
                this.cells = new ArrayList<Integer>();
                this.name = name;

                float[] hsb = rgbToHSB(col);
                float[] sb = zoneBaseSatBri();

                this.hue01 = hsb[0];
                this.sat01 = sb[0];
                this.bri01 = sb[1];

                this.col = hsb01ToARGB(hue01, sat01, bri01, 1.0f); // opaque
            }

            public void updateColorFromHSB() {
                col = hsb01ToARGB(hue01, 0.78f, 0.9f, 1.0f);
                sat01 = 0.78f;
                bri01 = 0.9f;
            }
        }

        /**
         * Find nearest frontier segment using boundaries that match the ACTIVE visualization.
         */
        public SegmentHit nearestFrontierSegmentHit(
                float wx, float wy, float maxDist,
                boolean useWater,
                boolean useBiomes,
                boolean useUnderwaterBiomes,
                boolean useZones,
                boolean useElevation,
                int[] zoneMembership,
                int[] elevBuckets
        ) {
            if (cells == null || cells.isEmpty()) {
                return null;
            }

            boolean anyTerrainStyle = useWater || useBiomes || useUnderwaterBiomes || useZones || useElevation;
            if (!anyTerrainStyle) {
                return null;
            }

            // Ensure neighbor list is initialized
            ensureCellNeighborsComputed();
            float eps = 0.0001f;
            float eps2 = eps * eps;

            float best = maxDist;
            SegmentHit bestHit = null;

            // Brute-force search over neighbouring cell pairs
            int n = cells.size();
            for (int i = 0; i < n; i++) {
                Cell a = cells.get(i);

                ArrayList<Integer> nbs = cellNeighbors.get(i);
                if (nbs == null) continue;

                for (int nb : nbs) {
                    if (nb <= i) continue;

                    Cell b = cells.get(nb);
                    if (b == null) continue;

                    if (!boundaryActiveForSnapping(a, b, i, nb, zoneMembership, elevBuckets,
                            useWater, useBiomes, useUnderwaterBiomes, useZones, useElevation)) {
                        continue;
                    }

                    ArrayList<PVector> va = a.vertices;
                    ArrayList<PVector> vb = b.vertices;
                    if (va == null || vb == null || va.size() < 2 || vb.size() < 2) continue;

                    // Find shared edge
                    int ac = va.size();
                    for (int ai = 0; ai < ac; ai++) {
                        PVector a0 = va.get(ai);
                        PVector a1 = va.get((ai + 1) % ac);

                        for (int bi = 0; bi < vb.size(); bi++) {
                            PVector b0 = vb.get(bi);
                            PVector b1 = vb.get((bi + 1) % vb.size());

                            boolean matchForward = (distSq(a0, b0) < eps2) && (distSq(a1, b1) < eps2);
                            boolean matchBackward = (distSq(a0, b1) < eps2) && (distSq(a1, b0) < eps2);

                            if (!matchForward && !matchBackward) {
                                continue;
                            }

                            PVector proj = closestPointOnSegment(wx, wy, a0, a1);
                            float d = dist(wx, wy, proj.x, proj.y);

                            if (d < best) {
                                best = d;
                                SegmentHit hit = new SegmentHit();
                                hit.a = a0;
                                hit.b = a1;
                                hit.p = proj;
                                hit.cellA = i;
                                hit.cellB = nb;
                                bestHit = hit;
                            }

                            break;
                        }
                    }
                }
            }

            return bestHit;
        }

        public Site addSite(float x, float y) {
            Site s = new Site(x, y);
            sites.add(s);
            markVoronoiDirty();
            return s;
        }

        public void deleteSelectedSites() {
            boolean changed = false;
            for (int i = sites.size() - 1; i >= 0; --i) {
                if (sites.get(i).selected) {
                    sites.remove(i);
                    changed = true;
                }
            }
            if (changed) {
                markVoronoiDirty();
            }
        }

        public void clearSiteSelection() {
            for (Site s : sites) s.selected = false;
        }

        public void selectSite(Site s) {
            if (s != null) s.selected = true;
        }

        public Site findSiteNear(float wx, float wy, float maxDistWorld) {
            Site best = null;
            float bestSq = maxDistWorld * maxDistWorld;
            for (Site s : sites) {
                float dx = s.x - wx;
                float dy = s.y - wy;
                float d2 = dx * dx + dy * dy;
                if (d2 <= bestSq) {
                    bestSq = d2;
                    best = s;
                }
            }
            return best;
        }

        public void markVoronoiDirty() {
            voronoiDirty = true;
            snapDirty = true;
            voronoiJob = null;
            invalidateContourCaches();
            renderer.invalidateBiomeOutlineCache();
        }

        public void invalidateContourCaches() {
            coastCacheValid = false;
            cachedCoastGrid = null;
            cachedCoastIndex = null;
            cachedCoastSeaLevel = Float.MAX_VALUE;
            cachedCoastCols = 0;
            cachedCoastRows = 0;
            cachedCoastCellCount = -1;
            coastJob = null;

            elevationCacheValid = false;
            cachedElevationGrid = null;
            cachedElevationSeaLevel = Float.MAX_VALUE;
            cachedElevationCols = 0;
            cachedElevationRows = 0;
            cachedElevationCellCount = -1;
            elevationJob = null;
        }

        public void ensureVoronoiComputed() {
            if (voronoiDirty && voronoiJob == null) {
                startVoronoiJob();
            }
            if (voronoiJob != null) {
                stepVoronoiJob(120, 10);
            }
        }

        public void startVoronoiJob() {
            if (sites == null || sites.isEmpty()) {
                cells.clear();
                cellNeighbors.clear();
                preservedCells = null;
                voronoiDirty = false;
                voronoiJob = null;
                voronoiProgress = 0.0f;
                return;
            }

            ArrayList<Cell> oldCells = (preservedCells != null) ? preservedCells : new ArrayList<Cell>();
            voronoiJob = new VoronoiJob(this, sites, oldCells, defaultElevation, preservedCells != null);
            voronoiProgress = 0.0f;
        }

        public void stepVoronoiJob(int maxSites, int maxMillis) {
            if (voronoiJob == null) return;

            voronoiJob.step(maxSites, maxMillis);
            voronoiProgress = voronoiJob.progress();

            if (voronoiJob.isDone()) {
                cells = voronoiJob.outCells;
                preservedCells = null;
                voronoiDirty = false;
                voronoiJob = null;
                voronoiProgress = 1.0f;

                rebuildCellNeighbors();

                // Voronoi rebuild invalidates snapping
                snapDirty = true;
            }
        }

        public boolean isVoronoiBuilding() {
            return voronoiJob != null;
        }

        public float getVoronoiProgress() {
            if (voronoiJob != null) {
                return voronoiJob.progress();
            }
            return voronoiDirty ? 0.0f : 1.0f;
        }

        public ArrayList<PVector> clipPolygonWithHalfPlane(ArrayList<PVector> poly, Site si, Site sj) {
            ArrayList<PVector> out = new ArrayList<PVector>();
            if (poly.isEmpty()) return out;

            float ax = sj.x - si.x;
            float ay = sj.y - si.y;
            float c = 0.5f * (sj.x * sj.x + sj.y * sj.y - si.x * si.x - si.y * si.y);

            int count = poly.size();
            for (int k = 0; k < count; ++k) {
                PVector current = poly.get(k);
                PVector next = poly.get((k + 1) % count);

                float fCurrent = ax * current.x + ay * current.y - c;
                float fNext = ax * next.x + ay * next.y - c;

                boolean insideCurrent = fCurrent <= 0.0f;
                boolean insideNext = fNext <= 0.0f;

                if (insideCurrent && insideNext) {
                    out.add(next.copy());
                } else if (insideCurrent && !insideNext) {
                    PVector inter = intersectSegmentWithLine(current, next, fCurrent, fNext);
                    if (inter != null) {
                        out.add(inter);
                    }
                } else if (!insideCurrent && insideNext) {
                    PVector inter = intersectSegmentWithLine(current, next, fCurrent, fNext);
                    if (inter != null) {
                        out.add(inter);
                    }
                    out.add(next.copy());
                }
            }

            return out;
        }

        public PVector intersectSegmentWithLine(PVector p1, PVector p2, float f1, float f2) {
            float denom = (f1 - f2);
            if (abs(denom) < 1e-6f) return null;

            float t = f1 / (f1 - f2);
            t = constrain(t, 0.0f, 1.0f);

            float x = lerp(p1.x, p2.x, t);
            float y = lerp(p1.y, p2.y, t);
            return new PVector(x, y);
        }

        public int sampleBiomeFromOldCells(ArrayList<Cell> oldCells, float x, float y, int fallbackBiome) {
            for (Cell c : oldCells) {
                if (pointInPolygon(x, y, c.vertices)) {
                    return c.biomeId;
                }
            }
            return fallbackBiome;
        }

        public int sampleZoneFromOldCells(int fallbackZone) {
            return fallbackZone; // always the fallback
        }

        public float sampleElevationFromOldCells(ArrayList<Cell> oldCells, float x, float y, float fallback) {
            for (Cell c : oldCells) {
                if (pointInPolygon(x, y, c.vertices)) {
                    return c.elevation;
                }
            }
            return fallback;
        }

        public void makePlateaus(float seaLevel) {
            if (cells == null || cells.isEmpty()) return;


            ensureCellNeighborsComputed();

            int nCells = cells.size();
            int targetCount = max(1, nCells / 100);
            int iterations = max(1, nCells / 1000);

            for (int iter = 0; iter < iterations; ++iter) {
                int startIdx = (int) random(nCells);
                Cell start = cells.get(startIdx);
                if (start == null || start.vertices == null || start.vertices.isEmpty()) continue;

                HashSet<Integer> visited = new HashSet<Integer>();
                visited.add(startIdx);
                float sum = start.elevation;
                int count = 1;

                while (count < targetCount) {
                    float avg = sum / max(1, count);
                    float bestDiff = Float.MAX_VALUE;
                    int bestIdx = -1;
                    for (int idx : visited) {
                        ArrayList<Integer> nbs = cellNeighbors.get(idx);
                        if (nbs == null) continue;
                        for (int nb : nbs) {
                            if (nb < 0 || nb >= nCells) continue;
                            if (visited.contains(nb)) continue;
                            Cell nc = cells.get(nb);
                            if (nc == null) continue;
                            float diff = abs(nc.elevation - avg);
                            if (diff < bestDiff) {
                                bestDiff = diff;
                                bestIdx = nb;
                            }
                        }
                    }

                    if (bestIdx < 0) break;
                    visited.add(bestIdx);
                    Cell added = cells.get(bestIdx);
                    if (added != null) {
                        sum += added.elevation;
                        ++count;
                    }
                }

                float avg = sum / max(1, count);
                for (int idx : visited) {
                    Cell c = cells.get(idx);
                    if (c == null) continue;
                    c.elevation = lerp(c.elevation, avg, 0.8f);
                }
            }

            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        public Cell findCellContaining(float wx, float wy) {
            for (Cell c : cells) {
                if (pointInPolygon(wx, wy, c.vertices)) return c;
            }
            return null;
        }

        public Cell nearestCell(float wx, float wy) {
            if (cells == null || cells.isEmpty()) return null;
            Cell best = null;
            float bestD2 = Float.MAX_VALUE;
            for (Cell c : cells) {
                if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
                PVector cen = cellCentroid(c);
                float dx = cen.x - wx;
                float dy = cen.y - wy;
                float d2 = dx * dx + dy * dy;
                if (d2 < bestD2) {
                    bestD2 = d2;
                    best = c;
                }
            }
            return best;
        }

        public int findCellIndexContaining(float wx, float wy) {
            if (cells == null) return -1;
            for (int i = 0; i < cells.size(); ++i) {
                Cell c = cells.get(i);
                if (c == null) continue;
                if (pointInPolygon(wx, wy, c.vertices)) return i;
            }
            return -1;
        }

        public boolean pointTouchesWater(float wx, float wy, float sea) {
            int ci = findCellIndexContaining(wx, wy);
            if (ci < 0 || ci >= cells.size()) return false;
            Cell c = cells.get(ci);
            if (c == null) return false;

            if (c.elevation <= sea) return true;

            ensureCellNeighborsComputed();
            ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
            if (nbs == null) return false;

            for (int nb : nbs) {
                if (nb < 0 || nb >= cells.size()) continue;
                Cell nc = cells.get(nb);
                if (nc == null) continue;
                if (nc.elevation <= sea) return true;
            }
            return false;
        }

        public float structureRadius(float size, float aspect) {
            return size * 0.5f * max(1.0f, aspect);
        }

        public boolean structuresOverlap(ArrayList<Structure> list, float x, float y, float size, float aspect, float slack) {
            float r = structureRadius(size, aspect);
            for (Structure s : list) {
                if (s == null) continue;
                float ra = structureRadius(s.size, s.aspect);
                float dx = s.x - x;
                float dy = s.y - y;
                float d2 = dx * dx + dy * dy;
                float rr = (r + ra);
                if (d2 < rr * rr * slack) return true;
            }
            return false;
        }

        public boolean pointInPolygon(float x, float y, ArrayList<PVector> poly) {
            if (poly == null || poly.size() < 3) return false;
            boolean inside = false;
            final float EPS = 1e-9f;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                PVector pi = poly.get(i);
                PVector pj = poly.get(j);
                boolean intersect = ((pi.y > y) != (pj.y > y))
                        && (x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y + EPS) + pi.x);
                if (intersect) inside = !inside;
            }
            return inside;
        }

        public int indexOfCell(Cell c) {
            for (int i = 0; i < cells.size(); ++i) {
                if (cells.get(i) == c) return i;
            }
            return -1;
        }

        public void floodFillBiomeFromCell(Cell start, int newBiomeId) {
            if (start == null) return;
            int startIndex = indexOfCell(start);
            if (startIndex < 0) return;

            int oldBiome = start.biomeId;
            if (oldBiome == newBiomeId) return;

            int n = cells.size();
            if (n == 0) return;

            boolean[] visited = new boolean[n];
            int[] stack = new int[n];
            int stackSize = 0;
            float eps = 1e-4f;

            stack[stackSize++] = startIndex;
            visited[startIndex] = true;

            while (stackSize > 0) {
                int idx = stack[--stackSize];
                Cell c = cells.get(idx);
                if (c.biomeId != oldBiome) continue;
                c.biomeId = newBiomeId;

                for (int j = 0; j < n; ++j) {
                    if (visited[j]) continue;
                    Cell other = cells.get(j);
                    if (cellsAreNeighbors(c, other, eps)) {
                        visited[j] = true;
                        stack[stackSize++] = j;
                    }
                }
            }

            renderer.invalidateBiomeOutlineCache();
        }

        public void addCellToZone(int cellIdx, int zoneIdx) {
            if (zones == null || zoneIdx < 0 || zoneIdx >= zones.size()) return;
            if (cellIdx < 0 || cellIdx >= cells.size()) return;
            MapZone az = zones.get(zoneIdx);
            if (az == null) return;
            if (!az.cells.contains(cellIdx)) az.cells.add(cellIdx);
        }

        public void removeCellFromAllZones(int cellIdx) {
            if (zones == null || cellIdx < 0 || cells == null || cellIdx >= cells.size()) return;
            for (MapZone az : zones) {
                if (az == null || az.cells == null) continue;
                az.cells.remove(Integer.valueOf(cellIdx));
            }
        }

        public ArrayList<ArrayList<Integer>> mapCellsToZones() {
            int n = (cells != null) ? cells.size() : 0;
            ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
            for (int i = 0; i < n; ++i) result.add(new ArrayList<Integer>());
            if (zones == null || zones.isEmpty() || n == 0) return result;

            for (int zi = 0; zi < zones.size(); ++zi) {
                MapZone z = zones.get(zi);
                if (z == null || z.cells == null) continue;
                for (int ci : z.cells) {
                    if (ci >= 0 && ci < n) result.get(ci).add(zi);
                }
            }
            return result;
        }

        public void pruneZoneUnderwater(MapZone zone, float sea) {
            if (zone == null || zone.cells == null || cells == null) return;
            ArrayList<Integer> kept = new ArrayList<Integer>();
            for (int ci : zone.cells) {
                if (ci < 0 || ci >= cells.size()) continue;
                Cell c = cells.get(ci);
                if (c == null) continue;
                if (c.elevation < sea) continue;
                kept.add(ci);
            }
            zone.cells.clear();
            zone.cells.addAll(kept);
        }

        public void removeUnderwaterCellsFromZone(int zoneIdx, float sea) {
            if (zones == null || zones.isEmpty()) return;
            if (zoneIdx < 0 || zoneIdx >= zones.size()) {
                for (int zi = 0; zi < zones.size(); ++zi) pruneZoneUnderwater(zones.get(zi), sea);
            } else {
                pruneZoneUnderwater(zones.get(zoneIdx), sea);
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }
    }

}
