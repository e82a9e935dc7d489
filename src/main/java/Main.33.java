import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {
    Viewport viewport;
    class MapRenderer {
        private final MapModel model;
        // Round ends for stroke caps
        private boolean drawRoundCaps = true;
        // Cache for zone overlay rendering to avoid per-frame heavy work
        private PGraphics zoneLayer;
        private int zoneLayerHash = 0;
        private float zoneLayerZoom = -1f;
        private float zoneLayerCenterX = Float.MAX_VALUE;
        private float zoneLayerCenterY = Float.MAX_VALUE;
        private int zoneLayerW = -1;
        private int zoneLayerH = -1;
        // Track map identity so a newly imported map forces zone layer rebuild
        private int zoneLayerCellCount = -1;
        private int zoneLayerZoneCount = -1;
        // Cache for water detail (ripples/hatching) to avoid viewport-dragging
        // stutters
        private PGraphics waterDetailLayer;
        private int waterDetailLayerHash = 0;
        private float waterDetailLayerZoom = -1f;
        private float waterDetailLayerCenterX = Float.MAX_VALUE;
        private float waterDetailLayerCenterY = Float.MAX_VALUE;
        private int waterDetailLayerW = -1;
        private int waterDetailLayerH = -1;
        private float waterDetailLayerSeaLevel = Float.MAX_VALUE;
        private int waterDetailLayerCellCount = -1;
        boolean zoneDirty = true;
        boolean waterDetailDirty = true;

        // Adjusted segment draw info
        private class SegInfo {
            PVector a, b; // adjusted endpoints (stroke coordinates)
            PVector origA, origB; // original segment endpoints in world coordinates
            float w; // stroke weight in world units (centre-line)
            int col; // ARGB color
            int zoneId; // source zone id
            SegInfo(PVector a, PVector b, PVector origA, PVector origB, float w, int col, int zoneId) {
                this.a = a;
                this.b = b;
                this.origA = origA;
                this.origB = origB;
                this.w = w;
                this.col = col;
                this.zoneId = zoneId;
            }
        }
        // Cap info so we can draw a single circle per endpoint when desired
        private class CapInfo {
            SegInfo seg; boolean atStart; float r; int col;
            CapInfo(SegInfo seg, boolean atStart, float r, int col) {
                this.seg = seg; this.atStart = atStart; this.r = r; this.col = col;
            }
        }

        // Detail layer for water ripples + hatching (cache without changing
        // visuals)
        private void ensureWaterDetailLayer(PApplet app, RenderSettings s, float seaLevel, boolean wantRipples,
                boolean wantHatching) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                waterDetailLayer = null;
                return;
            }
            if (app == null) {
                return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) {
                waterDetailLayer = null;
                return;
            }
            int hash = waterDetailSettingsHash(s);
            boolean sizeChanged = (waterDetailLayer == null || waterDetailLayerW != targetW
                    || waterDetailLayerH != targetH);
            boolean viewChanged = (waterDetailLayer == null || abs(waterDetailLayerZoom - viewport.zoom) > 1e-4f
                    || abs(waterDetailLayerCenterX - viewport.centerX) > 1e-4f
                    || abs(waterDetailLayerCenterY - viewport.centerY) > 1e-4f);
            boolean settingsChanged = (waterDetailLayer == null || waterDetailLayerHash != hash
                    || abs(waterDetailLayerSeaLevel - seaLevel) > 1e-6f
                    || waterDetailLayerCellCount != model.cells.size());

            if (sizeChanged) {
                try {
                    waterDetailLayer = app.createGraphics(targetW, targetH, processing.core.PConstants.JAVA2D);
                } catch (Exception ex) {
                    println("Water detail layer alloc failed: " + ex);
                    waterDetailLayer = null;
                }
                waterDetailLayerW = targetW;
                waterDetailLayerH = targetH;
                if (waterDetailLayer != null) {
                    if (s.antialiasing) {
                        waterDetailLayer.smooth(8);
                    } else {
                        waterDetailLayer.noSmooth();
                    }
                }
            } else if (waterDetailLayer != null) {
                if (s.antialiasing) {
                    waterDetailLayer.smooth(8);
                } else {
                    waterDetailLayer.noSmooth();
                }
            }

            if (waterDetailLayer == null)
                return;
            if (!waterDetailDirty && !sizeChanged && !viewChanged && !settingsChanged) {
                return;
            }

            try {
                waterDetailLayer.beginDraw();
                waterDetailLayer.clear();
                PGraphics prev = app.g;
                app.g = waterDetailLayer;
                waterDetailLayer.pushMatrix();
                waterDetailLayer.pushStyle();
                viewport.applyTransform(waterDetailLayer, waterDetailLayer.width, waterDetailLayer.height);
                if (wantRipples) {
                    drawWaterRipples(app, s, seaLevel);
                }
                if (wantHatching) {
                    drawWaterHatching(app, s, seaLevel);
                }
                waterDetailLayer.popStyle();
                waterDetailLayer.popMatrix();
                app.g = prev;
                waterDetailLayer.endDraw();
            } catch (Exception ex) {
                println("Water detail layer build failed: " + ex);
                waterDetailLayer = null;
            }
            waterDetailLayerHash = hash;
            waterDetailLayerZoom = viewport.zoom;
            waterDetailLayerCenterX = viewport.centerX;
            waterDetailLayerCenterY = viewport.centerY;
            waterDetailLayerSeaLevel = seaLevel;
            waterDetailLayerCellCount = model.cells.size();
            waterDetailDirty = false;
        }

        /**
         * Continuous coast stroke around the water/land boundary.
         */
        private void drawCoastLayer(PGraphics g, RenderSettings s, float seaLevel) {
            java.util.HashSet<String> drawn = new java.util.HashSet<String>();
            java.util.HashSet<String> capsDrawn = new java.util.HashSet<String>();
            int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, 1f);
            float strokeW = strokeWorldPx(max(0.1f, s.waterCoastSizePx), s.waterCoastScaleWithZoom,
                    s.waterContourRefZoom);
            float thisHalfWeight = strokeW * 0.5f;
            g.strokeWeight(strokeW);
            g.stroke(strokeCol);
            g.noFill();
            model.ensureCellNeighborsComputed();
            for (int ci = 0; ci < model.cells.size(); ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;
                boolean isWater = c.elevation < seaLevel;
                final int vc = c.vertices.size();
                for (int e = 0; e < vc; e++) {
                    PVector a = c.vertices.get(e);
                    PVector b = c.vertices.get((e + 1) % vc);
                    String key = undirectedEdgeKey(a, b);
                    if (drawn.contains(key))
                        continue;
                    boolean boundary = false;
                    boolean nbIsWater = false;
                    final ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci)
                            : null;
                    if (nbs != null) {
                        outer: for (Integer integer : nbs) {
                            int nbIdx = integer;
                            if (nbIdx < 0 || nbIdx >= model.cells.size())
                                continue;
                            Cell nb = model.cells.get(nbIdx);
                            if (nb == null || nb.vertices == null)
                                continue;
                            final int nv = nb.vertices.size();
                            for (int j = 0; j < nv; j++) {
                                PVector na = nb.vertices.get(j);
                                PVector nbp = nb.vertices.get((j + 1) % nv);
                                if ((model.distSq(a, na) < 1e-6f && model.distSq(b, nbp) < 1e-6f) ||
                                        (model.distSq(a, nbp) < 1e-6f && model.distSq(b, na) < 1e-6f)) {
                                    nbIsWater = nb.elevation < seaLevel;
                                    boundary = isWater ^ nbIsWater;
                                    break outer;
                                }
                            }
                        }
                    }
                    if (!boundary)
                        continue;
                    drawn.add(key);
                    // Draw if this is a coast (transition) or if we want to indicate the waterline
                    // from the water side; exclude land-land seams.
                    if (!isWater && !nbIsWater)
                        continue;
                    // Draw the segment
                    g.line(a.x, a.y, b.x, b.y);
                    // Optional round caps at endpoints (unique per globally-shared undirected
                    // vertex)
                    if (drawRoundCaps) {
                        // Build stable keys from both endpoints and draw a cap if either is unseen
                        String ka = undirectedEdgeKey(a, a);
                        String kb = undirectedEdgeKey(b, b);
                        g.noStroke();
                        g.fill(strokeCol);
                        if (!capsDrawn.contains(ka)) {
                            capsDrawn.add(ka);
                            g.ellipse(a.x, a.y, thisHalfWeight * 2f, thisHalfWeight * 2f);
                        }
                        if (!capsDrawn.contains(kb)) {
                            capsDrawn.add(kb);
                            g.ellipse(b.x, b.y, thisHalfWeight * 2f, thisHalfWeight * 2f);
                        }
                        g.stroke(strokeCol);
                    }
                }
            }
        }

        private int zoneSettingsHash(RenderSettings s, int[] zoneCols) {
            int h = 19;
            h = 31 * h + round(s.zoneStrokeSatScale01 * 1000f);
            h = 31 * h + round(s.zoneStrokeBriScale01 * 1000f);
            h = 31 * h + round(s.zoneStrokeSizePx * 1000f);
            h = 31 * h + hashArray(zoneCols);
            h = 31 * h + (drawRoundCaps ? 1 : 0);
            // Include map identity (so new maps force a rebuild)
            h = 31 * h + (model != null && model.cells != null ? model.cells.size() : 0);
            h = 31 * h + (model != null && model.zones != null ? model.zones.size() : 0);
            return h;
        }

        private void ensureZoneLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty() || model.zones == null) {
                zoneLayer = null;
                return;
            }
            if (app == null)
                return;
            int[] zoneStrokeCols = buildZoneStrokeColors(s);
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = zoneSettingsHash(s, zoneStrokeCols);

            boolean sizeChanged = (zoneLayer == null || zoneLayerW != targetW || zoneLayerH != targetH);
            boolean viewChanged = (zoneLayer == null || abs(zoneLayerZoom - viewport.zoom) > 1e-4f
                    || abs(zoneLayerCenterX - viewport.centerX) > 1e-4f
                    || abs(zoneLayerCenterY - viewport.centerY) > 1e-4f);
            boolean settingsChanged = (zoneLayer == null || zoneLayerHash != hash
                    || zoneLayerCellCount != model.cells.size() || zoneLayerZoneCount != model.zones.size());

            if (sizeChanged) {
                try {
                    zoneLayer = app.createGraphics(targetW, targetH, processing.core.PConstants.JAVA2D);
                } catch (Exception ex) {
                    println("Zone layer alloc failed: " + ex);
                    zoneLayer = null;
                }
                zoneLayerW = targetW;
                zoneLayerH = targetH;
                if (zoneLayer != null) {
                    if (s.antialiasing) {
                        zoneLayer.smooth(8);
                    } else {
                        zoneLayer.noSmooth();
                    }
                }
            } else if (zoneLayer != null) {
                if (s.antialiasing) {
                    zoneLayer.smooth(8);
                } else {
                    zoneLayer.noSmooth();
                }
            }

            if (zoneLayer == null)
                return;
            if (!zoneDirty && !sizeChanged && !viewChanged && !settingsChanged) {
                return;
            }

            try {
                zoneLayer.beginDraw();
                zoneLayer.clear();
                zoneLayer.pushMatrix();
                zoneLayer.pushStyle();
                viewport.applyTransform(zoneLayer, zoneLayer.width, zoneLayer.height);
                float zoneW = strokeWorldPx(max(0.1f, s.zoneStrokeSizePx), s.zoneStrokeScaleWithZoom, s.zoneStrokeRefZoom);
                drawZoneLayer(zoneLayer, zoneStrokeCols, zoneW, s);
                zoneLayer.popStyle();
                zoneLayer.popMatrix();
                zoneLayer.endDraw();
            } catch (Exception ex) {
                println("Zone layer build failed: " + ex);
                zoneLayer = null;
                return;
            }
            zoneLayerHash = hash;
            zoneLayerZoom = viewport.zoom;
            zoneLayerCenterX = viewport.centerX;
            zoneLayerCenterY = viewport.centerY;
            zoneLayerCellCount = model.cells.size();
            zoneLayerZoneCount = model.zones.size();
            zoneDirty = false;
        }

        private void drawZoneLayer(PGraphics g, int[] zoneStrokeCols, float zoneW, RenderSettings s) {
            if (s == null || model.cells == null || model.cells.isEmpty())
                return;
            model.ensureCellNeighborsComputed();
            final int n = model.cells.size();
            // Map each cell -> list of zones that contain it
            ArrayList<ArrayList<Integer>> zoneForCell = new ArrayList<ArrayList<Integer>>(n);
            for (int i = 0; i < n; i++) {
                zoneForCell.add(new ArrayList<Integer>());
            }
            if (model.zones != null) {
                for (int zi = 0; zi < model.zones.size(); zi++) {
                    MapModel.MapZone mz = model.zones.get(zi);
                    if (mz == null || mz.cells == null)
                        continue;
                    for (Integer integer : mz.cells) {
                        int ci = integer;
                        if (ci >= 0 && ci < n) {
                            ArrayList<Integer> list = zoneForCell.get(ci);
                            if (!list.contains(zi))
                                list.add(zi);
                        }
                    }
                }
            }

            // Tolerance for colocated segments and per-lane gap in world units
            final float eps2 = 1e-6f;
            // Ensure a subtle, world-unit gap between adjacent lanes so colors don't touch
            // even at lofty zoom levels. Also scale with zoneW to keep proportions sane.
            final float laneGap = max(0.2f / viewport.zoom, zoneW * 0.4f);
            java.util.HashSet<String> drawn = new java.util.HashSet<String>();

            // Buffers
            ArrayList<Integer> listA = new ArrayList<Integer>();
            ArrayList<Integer> listB = new ArrayList<Integer>();

            ArrayList<SegInfo> allSegs = new ArrayList<SegInfo>();
            // Track caps to draw (one per endpoint, choose one color)
            HashMap<String, CapInfo> capMap = new HashMap<String, CapInfo>();

            for (int ci = 0; ci < n; ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;
                ArrayList<Integer> zonesA = zoneForCell.get(ci);
                final int vc = c.vertices.size();
                for (int e = 0; e < vc; e++) {
                    PVector a = c.vertices.get(e);
                    PVector b = c.vertices.get((e + 1) % vc);
                    String key = undirectedEdgeKey(a, b);
                    if (drawn.contains(key))
                        continue;
                    ArrayList<Integer> zonesB = null;
                    // Find the neighbor across this exact edge (consistent with canon edge key)
                    final ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci) : null;
                    if (nbs != null) {
                        outer: for (Integer integer : nbs) {
                            int nbIdx = integer;
                            if (nbIdx < 0 || nbIdx >= n) continue;
                            Cell nb = model.cells.get(nbIdx);
                            if (nb == null || nb.vertices == null) continue;
                            final int nv = nb.vertices.size();
                            for (int j = 0; j < nv; j++) {
                                PVector na = nb.vertices.get(j);
                                PVector nbp = nb.vertices.get((j + 1) % nv);
                                boolean match = (model.distSq(a, na) < eps2 && model.distSq(b, nbp) < eps2);
                                boolean matchRev = (model.distSq(a, nbp) < eps2 && model.distSq(b, na) < eps2);
                                if (match || matchRev) {
                                    zonesB = zoneForCell.get(nbIdx);
                                    break outer;
                                }
                            }
                        }
                    }
                    // Build set difference between zonesA and zonesB (edge belongs to zones that differ on either side)
                    HashSet<Integer> setA = (zonesA != null) ? new HashSet<Integer>(zonesA) : new HashSet<Integer>();
                    HashSet<Integer> setB = (zonesB != null) ? new HashSet<Integer>(zonesB) : new HashSet<Integer>();
                    HashSet<Integer> uniqueA = new HashSet<Integer>(setA); uniqueA.removeAll(setB);
                    HashSet<Integer> uniqueB = new HashSet<Integer>(setB); uniqueB.removeAll(setA);
                    boolean hasDiff = !uniqueA.isEmpty() || !uniqueB.isEmpty();
                    if (!hasDiff) {
                        drawn.add(key);
                        continue;
                    }

                    // Orientation: determine a perpendicular to offset lanes consistently.
                    PVector cenA = model.cellCentroid(c); // centroid of cell A
                    PVector mid  = new PVector((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
                    PVector edgeDir = new PVector(b.x - a.x, b.y - a.y);
                    // Offset direction (unit perpendicular to the edge)
                    PVector nrm = new PVector(-edgeDir.y, edgeDir.x);
                    float nLen = max(1e-6f, sqrt(nrm.x * nrm.x + nrm.y * nrm.y));
                    nrm.mult(1f / nLen);
                    // Orient normal roughly from midpoint to cellA centroid, signage stable across repeated passes
                    if (cenA != null) {
                        PVector toCenter = PVector.sub(cenA, mid);
                        if (toCenter.dot(nrm) < 0) nrm.mult(-1f);
                    }

                    // Build lane list from membership difference, keep each lane full width, apply symmetric gaps
                    class Lane { float width; int col; int zoneId; Lane(float w,int ccol,int zid){width=w;col=ccol;zoneId=zid;} }
                    ArrayList<Lane> lanesPos = new ArrayList<Lane>(); // offset + side (zones present on side A only)
                    ArrayList<Lane> lanesNeg = new ArrayList<Lane>(); // offset - side (zones present on side B only)
                    // Deterministic order by zone id
                    listA.clear(); listA.addAll(uniqueA); Collections.sort(listA);
                    listB.clear(); listB.addAll(uniqueB); Collections.sort(listB);
                    for (int zId : listA) {
                        if (zId < 0 || zId >= model.zones.size()) continue;
                        int colZ = (zoneStrokeCols != null && zId < zoneStrokeCols.length) ? zoneStrokeCols[zId] : 0xFFFFFFFF;
                        if (colZ == 0xFFFFFFFF) continue;
                        lanesPos.add(new Lane(zoneW, colZ, zId));
                    }
                    for (int zId : listB) {
                        if (zId < 0 || zId >= model.zones.size()) continue;
                        int colZ = (zoneStrokeCols != null && zId < zoneStrokeCols.length) ? zoneStrokeCols[zId] : 0xFFFFFFFF;
                        if (colZ == 0xFFFFFFFF) continue;
                        lanesNeg.add(new Lane(zoneW, colZ, zId));
                    }
                    // Place widest lanes nearest the boundary on each side
                    Comparator<Lane> cmp = new Comparator<Lane>() {
                        @Override
                        public int compare(Lane a, Lane b) {
                            return Float.compare(b.width, a.width);
                        }
                    };
                    Collections.sort(lanesPos, cmp);
                    Collections.sort(lanesNeg, cmp);

                    // Compute offsets so lanes sit side-by-side
                    float offsetPos = 0f; // for lanesPos (offset + nrm normal)
                    for (Lane l : lanesPos) {
                        if (l.width <= 1e-4f) continue;
                        float laneOff = offsetPos + l.width * 0.5f;
                        float ax = a.x + nrm.x * laneOff;
                        float ay = a.y + nrm.y * laneOff;
                        float bx = b.x + nrm.x * laneOff;
                        float by = b.y + nrm.y * laneOff;
                        SegInfo si = new SegInfo(new PVector(ax, ay), new PVector(bx, by), a, b, l.width, l.col, l.zoneId);
                        allSegs.add(si);
                        capMap.putIfAbsent(undirectedEdgeKey(a, a) + "#" + l.zoneId, new CapInfo(si, true, l.width * 0.5f, l.col));
                        capMap.putIfAbsent(undirectedEdgeKey(b, b) + "#" + l.zoneId, new CapInfo(si, false, l.width * 0.5f, l.col));
                        offsetPos += l.width + laneGap;
                    }
                    float offsetNeg = 0f; // for lanesNeg (offset - nrm normal)
                    for (Lane l : lanesNeg) {
                        if (l.width <= 1e-4f) continue;
                        float laneOff = offsetNeg + l.width * 0.5f;
                        float ax = a.x - nrm.x * laneOff;
                        float ay = a.y - nrm.y * laneOff;
                        float bx = b.x - nrm.x * laneOff;
                        float by = b.y - nrm.y * laneOff;
                        SegInfo si = new SegInfo(new PVector(ax, ay), new PVector(bx, by), a, b, l.width, l.col, l.zoneId);
                        allSegs.add(si);
                        capMap.putIfAbsent(undirectedEdgeKey(a, a) + "#" + l.zoneId, new CapInfo(si, true, l.width * 0.5f, l.col));
                        capMap.putIfAbsent(undirectedEdgeKey(b, b) + "#" + l.zoneId, new CapInfo(si, false, l.width * 0.5f, l.col));
                        offsetNeg += l.width + laneGap;
                    }
                    drawn.add(key);
                }
            }

            // Second pass: adjust lane endpoints at confluences so all joins align cleanly.
            adjustZoneSegmentIntersections(allSegs);

            g.strokeWeight(1f);
            // Draw final lane strokes
            for (SegInfo si : allSegs) {
                g.stroke(si.col);
                g.strokeWeight(si.w);
                g.line(si.a.x, si.a.y, si.b.x, si.b.y);
            }
            // Draw endpoint caps, one circle per zone at each original endpoint
            if (drawRoundCaps) {
                g.noStroke();
                for (CapInfo ci : capMap.values()) {
                    PVector p = ci.atStart ? ci.seg.a : ci.seg.b;
                    g.fill(ci.col);
                    float d = ci.r * 2f;
                    g.ellipse(p.x, p.y, d, d);
                }
            }
        }
    }
}
