import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
float siteFuzz = 0f; // how much to jitter new sites
    enum PlacementMode {GRID, POISSON, HEX}


    class PathTypePreset {
        String name;
        int col;
        float weightPx;
        float minWeightPx;
        PathRouteMode routeMode;
        float slopeBias;
        boolean avoidWater;
        boolean taperOn;
        PathTypePreset(String name, int col, float weightPx, float minWeightPx, PathRouteMode routeMode, float slopeBias, boolean avoidWater, boolean taperOn) {
            this.name = name;
            this.col = col;
            this.weightPx = weightPx;
            this.minWeightPx = minWeightPx;
            this.routeMode = routeMode;
            this.slopeBias = slopeBias;
            this.avoidWater = avoidWater;
            this.taperOn = taperOn;
        }
    }


    class MapModel {
        float minX = 0, minY = 0, maxX = 1, maxY = 1;
        ArrayList<Site> sites = new ArrayList<>();
        ArrayList<Cell> cells = new ArrayList<>();
        ArrayList<PathType> pathTypes = new ArrayList<>();
        ArrayList<MapZone> zones = new ArrayList<>();
        ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<>();
        boolean snapDirty = true;
        ArrayList<Cell> preservedCells = null;
        MapRenderer renderer;
        class MapZone {
            String name; // zone name
            int col; // display color for the zone
            float hue01 = 0f, sat01 = 0.5f, bri01 = 0.9f;
            String comment = ""; // optional comment for the zone

            ArrayList<Integer> cells = new ArrayList<>(); // cell indices belonging to this zone

            MapZone(String name, int col) {
                this.name = name;
                // Extract HSB01 from color
                float[] hsb01 = rgbToHSB(col);
                float[] baseSatBri = zoneBaseSatBri();
                this.hue01 = hsb01[0];
                this.sat01 = baseSatBri[0];
                this.bri01 = baseSatBri[1];
                // Update color to match HSB values
                this.col = hsb01ToARGB(this.hue01, this.sat01, this.bri01, 1.0f);
            }

            public void updateColorFromHSB() {
                this.col = hsb01ToARGB(this.hue01, 0.78f, 0.90f, 1.0f);
                this.sat01 = 0.78f;
                this.bri01 = 0.90f;
            }

        }

        public void enforceZoneExclusivity(int zoneIdx) {
            if (zones == null || zones.isEmpty()) return;
            if (zoneIdx < 0 || zoneIdx >= zones.size()) {
                // No specific zone changed: produce a partition where each cell belongs to at most one zone.
                // Strategy: for each cell, let its current zone(s) vote; pick the owner with fewest current assignments.
                ArrayList<ArrayList<Integer>> cellZones = mapCellsToZones();
                int zoneCount = zones.size();
                int cellCount = cellZones.isEmpty() ? 0 : cellZones.size();
                if (cellCount == 0 || zoneCount == 0) return;

                int[] counts = new int[zoneCount];
                ArrayList<ArrayList<Integer>> newZoneCells = new ArrayList<>();
                for (int zi = 0; zi < zoneCount; zi++) newZoneCells.add(new ArrayList<Integer>());

                for (int ci = 0; ci < cellCount; ci++) {
                    ArrayList<Integer> owners = cellZones.get(ci);
                    if (owners == null || owners.isEmpty()) continue;
                    // Choose assignment: prefer the owner zone (among those that currently claim it) with the smallest current count.
                    int assign = -1;
                    for (int owner : owners) {
                        if (owner < 0 || owner >= zoneCount) continue;
                        if (assign < 0 || counts[owner] < counts[assign]) assign = owner;
                    }
                    if (assign >= 0) {
                        newZoneCells.get(assign).add(ci);
                        counts[assign]++;
                    }
                }

                // Apply ownership
                for (int zi = 0; zi < zoneCount; zi++) {
                    MapZone z = zones.get(zi);
                    if (z == null) continue;
                    z.cells.clear();
                    z.cells.addAll(newZoneCells.get(zi));
                }
            } else {
                // A specific zone was changed. Remove those cells from all other zones.
                MapZone target = zones.get(zoneIdx);
                java.util.HashSet<Integer> reserved = new java.util.HashSet<>();
                if (target != null && target.cells != null) {
                    reserved.addAll(target.cells);
                }
                for (int zi = 0; zi < zones.size(); zi++) {
                    if (zi == zoneIdx) continue;
                    MapZone other = zones.get(zi);
                    if (other == null || other.cells == null) continue;
                    ArrayList<Integer> filtered = new ArrayList<>();
                    for (int ci : other.cells) {
                        if (!reserved.contains(ci)) filtered.add(ci);
                    }
                    other.cells.clear();
                    other.cells.addAll(filtered);
                }
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }

        public void recolorZonesWithFourColors() {
            if (zones == null || zones.isEmpty()) return;
            // Ensure neighbors are available for inter-zone adjacency
            ensureCellNeighborsComputed();
            int zoneCount = zones.size();

            // Predefined four well-separated colors (RGB)
            final int[] palette = new int[] {
                color(200, 65, 65),   // red
                color(75, 160, 90),   // green
                color(85, 95, 190),   // blue
                color(215, 180, 80)   // amber
            };

            // Build inter-zone adjacency from cell adjacency
            ArrayList<ArrayList<Integer>> cellZones = mapCellsToZones();
            ArrayList<java.util.HashSet<Integer>> adjacency = new ArrayList<>();
            for (int zi = 0; zi < zoneCount; zi++) adjacency.add(new java.util.HashSet<Integer>());

            int n = cellZones.size();
            for (int ci = 0; ci < n; ci++) {
                ArrayList<Integer> owners = cellZones.get(ci);
                if (owners == null || owners.isEmpty()) continue;
                int ownerCount = owners.size();
                // Mutual adjacency among multiple owners (if overlaps exist)
                for (int aIdx = 0; aIdx < ownerCount; aIdx++) {
                    int a = owners.get(aIdx);
                    if (a < 0 || a >= zoneCount) continue;
                    for (int bIdx = aIdx + 1; bIdx < ownerCount; bIdx++) {
                        int b = owners.get(bIdx);
                        if (b < 0 || b >= zoneCount) continue;
                        adjacency.get(a).add(b);
                        adjacency.get(b).add(a);
                    }
                }
                // Neighbor cells' owner zones become adjacent
                ArrayList<Integer> neighbors = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
                if (neighbors == null) continue;
                for (int nb : neighbors) {
                    if (nb < 0 || nb >= cellZones.size()) continue;
                    ArrayList<Integer> nbOwners = cellZones.get(nb);
                    if (nbOwners == null || nbOwners.isEmpty()) continue;
                    // For each owner in ci, add adjacency to owners in nb and vice versa
                    for (int a : owners) {
                        if (a < 0 || a >= zoneCount) continue;
                        for (int b : nbOwners) {
                            if (b < 0 || b >= zoneCount) continue;
                            if (b == a) continue;
                            adjacency.get(a).add(b);
                            adjacency.get(b).add(a);
                        }
                    }
                }
            }

            // Greedy assignment using the four-color palette
            int[] assignment = new int[zoneCount];
            java.util.Arrays.fill(assignment, -1);

            // Order zones by decreasing adjacency degree
            ArrayList<Integer> order = new ArrayList<>();
            for (int zi = 0; zi < zoneCount; zi++) order.add(zi);
            java.util.Collections.sort(order, new java.util.Comparator<Integer>() {
                public int compare(Integer x, Integer y) {
                    return Integer.compare(adjacency.get(y).size(), adjacency.get(x).size());
                }
            });

            for (int idx : order) {
                boolean[] used = new boolean[palette.length];
                for (int neighbor : adjacency.get(idx)) {
                    if (neighbor < 0 || neighbor >= zoneCount) continue;
                    if (assignment[neighbor] >= 0 && assignment[neighbor] < palette.length) {
                        used[assignment[neighbor]] = true;
                    }
                }
                int pick = 0;
                for (int c = 0; c < palette.length; c++) {
                    if (!used[c]) { pick = c; break; }
                }
                assignment[idx] = pick;
                MapZone z = zones.get(idx);
                if (z != null) {
                    int col = palette[pick];
                    float[] hsb = rgbToHSB(col);
                    z.hue01 = hsb[0];
                    z.sat01 = hsb[1];
                    z.bri01 = hsb[2];
                    z.col = col;
                }
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }

        public boolean cellInZone(int cellIdx, int zoneIdx) {
            if (zones == null || zoneIdx < 0 || zoneIdx >= zones.size()) return false;
            MapZone az = zones.get(zoneIdx);
            if (az == null) return false;
            return az.cells.contains(cellIdx);
        }

        public void floodFillZone(Cell start, int zoneIdx) {
            if (start == null) return;
            int startIndex = indexOfCell(start);
            if (startIndex < 0) return;
            int n = cells.size();
            if (n == 0) return;
            ensureCellNeighborsComputed();
            // Stack-based flood fill over cell neighbors
            boolean[] visited = new boolean[n];
            int[] stack = new int[n];
            int stackSize = 0;
            stack[stackSize++] = startIndex;
            visited[startIndex] = true;
            while (stackSize > 0) {
                int idx = stack[--stackSize];
                addCellToZone(idx, zoneIdx);
                ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
                if (nbs == null) continue;
                for (int nb : nbs) {
                    if (nb < 0 || nb >= n) continue;
                    if (!visited[nb]) {
                        visited[nb] = true;
                        stack[stackSize++] = nb;
                    }
                }
            }
        }

        public boolean cellsAreNeighbors(Cell a, Cell b, float eps) {
            if (a.vertices == null || b.vertices == null) return false;
            int shared = 0;
            for (int i = 0; i < a.vertices.size(); i++) {
                PVector va = a.vertices.get(i);
                for (int j = 0; j < b.vertices.size(); j++) {
                    PVector vb = b.vertices.get(j);
                    float dx = va.x - vb.x, dy = va.y - vb.y;
                    if (dx*dx + dy*dy <= eps*eps) {
                        shared++;
                        if (shared >= 2) return true;
                    }
                }
            }
            return false;
        }

        public void rebuildCellNeighbors() {
            cellNeighbors.clear();
            int n = cells.size();
            for (int i = 0; i < n; i++) cellNeighbors.add(new ArrayList<Integer>());
            if (n == 0) return;

            float worldW = (maxX - minX);
            float worldH = (maxY - minY);
            float avgCellSize = sqrt((worldW * worldH) / max(1, n));
            float binSize = max(avgCellSize, 1e-3f);
            float invBin = 1.0f / binSize;

            float eps = 1e-4f;
            float[] minXs = new float[n];
            float[] minYs = new float[n];
            float[] maxXs = new float[n];
            float[] maxYs = new float[n];
            HashMap<Long, ArrayList<Integer>> bins = new HashMap<>();

            for (int i = 0; i < n; i++) {
                Cell c = cells.get(i);
                if (c == null || c.vertices == null || c.vertices.size() < 2) continue;
                float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
                float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
                for (PVector v : c.vertices) {
                    minx = min(minx, v.x); miny = min(miny, v.y);
                    maxx = max(maxx, v.x); maxy = max(maxy, v.y);
                }
                minXs[i] = minx; minYs[i] = miny; maxXs[i] = maxx; maxYs[i] = maxy;

                int gx0 = floor((minx - minX) * invBin);
                int gx1 = floor((maxx - minX) * invBin);
                int gy0 = floor((miny - minY) * invBin);
                int gy1 = floor((maxy - minY) * invBin);
                for (int gx = gx0; gx <= gx1; gx++) {
                    for (int gy = gy0; gy <= gy1; gy++) {
                        long key = (((long)gx) << 32) ^ ((long)gy & 0xffffffffL);
                        ArrayList<Integer> bucket = bins.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            bins.put(key, bucket);
                        }
                        bucket.add(i);
                    }
                }
            }

            int[] seen = new int[n];
            int stamp = 1;

            for (int i = 0; i < n; i++) {
                Cell a = cells.get(i);
                if (a == null || a.vertices == null || a.vertices.size() < 2) continue;

                int gx0 = floor((minXs[i] - minX) * invBin) - 1;
                int gx1 = floor((maxXs[i] - minX) * invBin) + 1;
                int gy0 = floor((minYs[i] - minY) * invBin) - 1;
                int gy1 = floor((maxYs[i] - minY) * invBin) + 1;

                for (int gx = gx0; gx <= gx1; gx++) {
                    for (int gy = gy0; gy <= gy1; gy++) {
                        long key = (((long)gx) << 32) ^ ((long)gy & 0xffffffffL);
                        ArrayList<Integer> bucket = bins.get(key);
                        if (bucket == null) continue;
                        for (int idx : bucket) {
                            if (idx <= i) continue;
                            if (seen[idx] == stamp) continue;
                            seen[idx] = stamp;

                            if (maxXs[i] + eps < minXs[idx]) continue;
                            if (minXs[i] - eps > maxXs[idx]) continue;
                            if (maxYs[i] + eps < minYs[idx]) continue;
                            if (minYs[i] - eps > maxYs[idx]) continue;

                            Cell b = cells.get(idx);
                            if (b == null) continue;
                            if (cellsAreNeighbors(a, b, eps)) {
                                cellNeighbors.get(i).add(idx);
                                cellNeighbors.get(idx).add(i);
                            }
                        }
                    }
                }
                stamp++;
            }
        }

        // ---- Sites ----
        public void generateSites(PlacementMode mode, int targetCount) {
            generateSites(mode, targetCount, false);
        }
        public void generateSites(PlacementMode mode, int targetCount, boolean preserveCellData) {
            int clampedCount = constrain(targetCount, 0, 50000); // Cap at some reasonable physical limit.
            this.preservedCells = preserveCellData ? new ArrayList<>(cells) : null;
            sites.clear();
            if (!preserveCellData && zones != null) {
                for (MapZone az : zones) if (az != null) az.cells.clear();
            }
            if (clampedCount <= 0) {
                markVoronoiDirty();
                snapDirty = true;
                return;
            }
            if (mode == PlacementMode.GRID) {
                generateGridSites(clampedCount);
            } else if (mode == PlacementMode.HEX) {
                generateHexSites(clampedCount);
            } else if (mode == PlacementMode.POISSON) {
                generatePoissonSites(clampedCount);
            }
            applyFuzz(siteFuzz);
            clearSiteSelection();
            if (!sites.isEmpty()) {
                sites.get(0).selected = true;
            }
            markVoronoiDirty();
            snapDirty = true;
        }

        // ---- Elevation painting and operations ----
        public void applyElevationBrush(float cx, float cy, float radius, float delta, float seaLevel) {
            if (cells == null || cells.isEmpty()) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            float r2 = radius * radius;
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float dx = cen.x - cx, dy = cen.y - cy;
                float d2 = dx*dx + dy*dy;
                if (d2 > r2) continue;
                float t = 1.0f - sqrt(d2 / r2); // 1 at center -> 0 at edge
                c.elevation += delta * t;
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }
        public PathType getPathType(int idx) {
            if (pathTypes == null) return null;
            return (idx >= 0 && idx < pathTypes.size()) ? pathTypes.get(idx) : null;
        }
        public PathType makePathTypeFromPreset(int presetIndex) {
            if (presetIndex < 0) return null;
            int idx = min(presetIndex, PATH_TYPE_PRESETS.length - 1);
            PathTypePreset p = PATH_TYPE_PRESETS[idx];
            return new PathType(p.name, p.col, p.weightPx, p.minWeightPx, p.routeMode, p.slopeBias, p.avoidWater, p.taperOn);
        }
        public void generateElevationNoise(float scale, float amplitude, float seaLevel) {
            if (cells == null) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float n = noise(cen.x * scale, cen.y * scale); // 0..1
                c.elevation = (n - 0.5f) * 2.0f * amplitude;   // -amp..+amp
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        public void addElevationVariation(float scale, float amplitude, float seaLevel) {
            if (cells == null) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float n = noise(cen.x * scale, cen.y * scale); // 0..1
                float delta = (n - 0.5f) * 2.0f * amplitude;   // -amp..+amp
                c.elevation += delta;
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        // PVector helper for cells (for brush / noise)
        public PVector cellCentroid(Cell c) {
            if (c.vertices == null || c.vertices.isEmpty()) return new PVector(0,0);
            float cx = 0, cy = 0;
            for (PVector v : c.vertices) { cx += v.x; cy += v.y; }
            cx /= c.vertices.size(); cy /= c.vertices.size();
            return new PVector(cx, cy);
        }

        public void normalizeElevationsIfOutOfBounds(float seaLevel) {
            float newMin = Float.MAX_VALUE, newMax = -Float.MAX_VALUE;
            for (Cell c : cells) { newMin = min(newMin, c.elevation); newMax = max(newMax, c.elevation); }
            final float maxLimit = 1.0f, minLimit = -1.0f;
            if (newMax > maxLimit) {
                float fromRange = newMax - seaLevel, toRange = maxLimit - seaLevel;
                if (fromRange > 1e-6f && toRange > 1e-6f) {
                    float scale = toRange / fromRange;
                    for (Cell c : cells) if (c.elevation > seaLevel) c.elevation = seaLevel + (c.elevation - seaLevel) * scale;
                }
            }
            if (newMin < minLimit) {
                float fromRange = seaLevel - newMin, toRange = seaLevel - minLimit;
                if (fromRange > 1e-6f && toRange > 1e-6f) {
                    float scale = toRange / fromRange;
                    for (Cell c : cells) if (c.elevation < seaLevel) c.elevation = seaLevel - (seaLevel - c.elevation) * scale;
                }
            }
        }

        public void generateZonesFromSeeds() { generateZonesFromSeeds(-1); }

    }
}
