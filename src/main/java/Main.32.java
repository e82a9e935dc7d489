import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {

Viewport viewport;

    class MapRenderer {
        private final MapModel model;

        private PGraphics coastLayer;
        private int coastLayerHash = 0;
        private float coastLayerZoom = -1, coastLayerCenterX = Float.MAX_VALUE, coastLayerCenterY = Float.MAX_VALUE;
        private int coastLayerW = -1, coastLayerH = -1;
        private float coastLayerSeaLevel = Float.MAX_VALUE; // detect model changes
        private int coastLayerCellCount = -1; // detect model changes


        private PGraphics biomeOutlineLayerLand;
        private PGraphics biomeOutlineLayerWater;
        private int biomeOutlineHash = 0;
        private float biomeOutlineZoom = -1, biomeOutlineCenterX = Float.MAX_VALUE, biomeOutlineCenterY = Float.MAX_VALUE;
        private int biomeOutlineW = -1, biomeOutlineH = -1;
        private int biomeOutlineCellCount = -1; // detect model changes
        private float biomeOutlineSeaLevel = Float.MAX_VALUE; // detect model changes
        // Cached biome outline edges (world coordinates)
        private ArrayList<PVector[]> cachedBiomeOutlineEdges = new ArrayList<>();
        private ArrayList<Integer> cachedBiomeOutlineBiomes = new ArrayList<>();
        private ArrayList<Boolean> cachedBiomeOutlineUnderwater = new ArrayList<>();
        // Draw round caps at segment endpoints
        private boolean drawRoundCaps = true;



        // cell border layer
        private PGraphics cellBorderLayer;
        private int cellBorderHash = 0;
        private float cellBorderZoom = -1, cellBorderCenterX = Float.MAX_VALUE, cellBorderCenterY = Float.MAX_VALUE;
        private int cellBorderW = -1, cellBorderH = -1;
        private int cellBorderCellCount = -1; // detect model changes

        // elevation lines layer
        private PGraphics elevationLineLayer;

        private int elevationLineHash = 0;
        private float elevationLineZoom = -1, elevationLineCenterX = Float.MAX_VALUE, elevationLineCenterY = Float.MAX_VALUE;
        private int elevationLineW = -1, elevationLineH = -1;
        private float elevationLineSeaLevel = Float.MAX_VALUE; // detect model changes
        private int elevationLineCellCount = -1; // detect model changes
        boolean coastDirty = true;
        boolean biomeOutlineDirty = true;
        boolean cellBorderDirty = true;
        boolean elevationLineDirty = true;


    

        private void ensureBiomeOutlineLayer(PApplet app, RenderSettings s, float seaLevel, int landBase, int[] biomeScaledCols) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                biomeOutlineLayerLand = null; biomeOutlineLayerWater = null; return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = biomeOutlineHash(s);
            boolean sizeChanged = (biomeOutlineLayerLand == null) || biomeOutlineW != targetW || biomeOutlineH != targetH;
            boolean viewChanged = (biomeOutlineLayerLand == null) ||
                abs(biomeOutlineZoom - viewport.zoom) > 1e-4f ||
                abs(biomeOutlineCenterX - viewport.centerX) > 1e-4f ||
                abs(biomeOutlineCenterY - viewport.centerY) > 1e-4f;
            // Detect if settings or model state have changed since cached layers were built
            boolean settingsChanged = (biomeOutlineLayerLand == null)
                || biomeOutlineHash != hash
                || biomeOutlineCellCount != (model.cells != null ? model.cells.size() : 0)
                || abs(biomeOutlineSeaLevel - seaLevel) > 1e-6f;

            boolean needLand = s.biomeOutlineAlpha01 > 1e-4f;
            boolean needWater = s.biomeUnderwaterAlpha01 > 1e-4f;

            // Create layers if needed (per-pass)
            if (sizeChanged || biomeOutlineLayerLand == null) {
                biomeOutlineLayerLand = needLand ? app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D") : null;
                biomeOutlineLayerWater = needWater ? app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D") : null;
                biomeOutlineW = targetW; biomeOutlineH = targetH;
            }
            // If a pass is not needed, free local reference
            if (!needLand) biomeOutlineLayerLand = null;
            if (!needWater) biomeOutlineLayerWater = null;
                if (!biomeOutlineDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

                // Ensure the cached edges are up-to-date for this sea level
                ensureBiomeOutlineCache(seaLevel);

                float boW = strokeWorldPx(max(0.1f, s.biomeOutlineSizePx), s.biomeOutlineScaleWithZoom, s.biomeOutlineRefZoom);

                if (biomeOutlineLayerLand != null) {
                    if (s.antialiasing) biomeOutlineLayerLand.smooth(8); else biomeOutlineLayerLand.noSmooth();
                    biomeOutlineLayerLand.beginDraw();
                    biomeOutlineLayerLand.clear();
                    biomeOutlineLayerLand.pushMatrix(); biomeOutlineLayerLand.pushStyle();
                    viewport.applyTransform(biomeOutlineLayerLand, targetW, targetH);
                    biomeOutlineLayerLand.strokeWeight(boW);
                    HashSet<String> caps = new HashSet<>();
                    for (int i = 0; i < cachedBiomeOutlineEdges.size(); i++) {
                        boolean isUnderwater = (i < cachedBiomeOutlineUnderwater.size()) ? cachedBiomeOutlineUnderwater.get(i) : false;
                        if (isUnderwater) continue; // skip underwater in the land pass
                        PVector[] seg = cachedBiomeOutlineEdges.get(i);
                        int biomeId = (i < cachedBiomeOutlineBiomes.size()) ? cachedBiomeOutlineBiomes.get(i) : -1;
                        int col = landBase;
                        if (model.biomeTypes != null && biomeId >= 0 && biomeId < model.biomeTypes.size()) {
                            if (biomeScaledCols != null) col = biomeScaledCols[biomeId];
                        }
                        biomeOutlineLayerLand.stroke(col, 255f);
                        biomeOutlineLayerLand.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
                        String k0 = undirectedEdgeKey(seg[0], seg[0]);
                        String k1 = undirectedEdgeKey(seg[1], seg[1]);
                        if (drawRoundCaps) {
                            float r = boW;
                            float d = r;
                            biomeOutlineLayerLand.noStroke(); biomeOutlineLayerLand.fill(col, 255f);
                            if (!caps.contains(k0)) { caps.add(k0); biomeOutlineLayerLand.ellipse(seg[0].x, seg[0].y, d, d); }
                            if (!caps.contains(k1)) { caps.add(k1); biomeOutlineLayerLand.ellipse(seg[1].x, seg[1].y, d, d); }
                            biomeOutlineLayerLand.stroke(col, 255f);
                        }
                    }
                    biomeOutlineLayerLand.popStyle(); biomeOutlineLayerLand.popMatrix();
                    biomeOutlineLayerLand.endDraw();
                }

                if (biomeOutlineLayerWater != null) {
                    if (s.antialiasing) biomeOutlineLayerWater.smooth(8); else biomeOutlineLayerWater.noSmooth();
                    biomeOutlineLayerWater.beginDraw();
                    biomeOutlineLayerWater.clear();
                    biomeOutlineLayerWater.pushMatrix(); biomeOutlineLayerWater.pushStyle();
                    viewport.applyTransform(biomeOutlineLayerWater, targetW, targetH);
                    biomeOutlineLayerWater.strokeWeight(boW);
                    HashSet<String> caps = new HashSet<>();
                    for (int i = 0; i < cachedBiomeOutlineEdges.size(); i++) {
                        boolean isUnderwater = (i < cachedBiomeOutlineUnderwater.size()) ? cachedBiomeOutlineUnderwater.get(i) : false;
                        if (!isUnderwater) continue; // only draw underwater features here
                        PVector[] seg = cachedBiomeOutlineEdges.get(i);
                        int biomeId = (i < cachedBiomeOutlineBiomes.size()) ? cachedBiomeOutlineBiomes.get(i) : -1;
                        int col = landBase;
                        if (model.biomeTypes != null && biomeId >= 0 && biomeId < model.biomeTypes.size()) {
                            if (biomeScaledCols != null) col = biomeScaledCols[biomeId];
                        }
                        biomeOutlineLayerWater.stroke(col, 255f);
                        biomeOutlineLayerWater.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
                        if (drawRoundCaps) {
                            float r = boW;
                            float d = r;
                                String k0 = undirectedEdgeKey(seg[0], seg[0]);
                                String k1 = undirectedEdgeKey(seg[1], seg[1]);
                            biomeOutlineLayerWater.noStroke(); biomeOutlineLayerWater.fill(col, 255f);
                            if (!caps.contains(k0)) { caps.add(k0); biomeOutlineLayerWater.ellipse(seg[0].x, seg[0].y, d, d); }
                            if (!caps.contains(k1)) { caps.add(k1); biomeOutlineLayerWater.ellipse(seg[1].x, seg[1].y, d, d); }
                            biomeOutlineLayerWater.stroke(col, 255f);
                        }
                    }
                    biomeOutlineLayerWater.popStyle(); biomeOutlineLayerWater.popMatrix();
                    biomeOutlineLayerWater.endDraw();
                }

                biomeOutlineHash = hash; biomeOutlineZoom = viewport.zoom; biomeOutlineCenterX = viewport.centerX; biomeOutlineCenterY = viewport.centerY;
            biomeOutlineCellCount = (model.cells != null) ? model.cells.size() : 0;
            biomeOutlineSeaLevel = seaLevel;
    biomeOutlineDirty = false;
        }

        private int cellBorderSettingsHash(RenderSettings s) {
            int h = 29;
            h = 31*h + round(s.cellBorderSizePx * 1000f);
            h = 31*h + (s.cellBorderScaleWithZoom ? 1 : 0);
            h = 31*h + round(s.cellBorderRefZoom * 1000f);
            h = 31*h + ((model != null && model.cells != null) ? model.cells.size() : 0);
            return h;
        }

        private void ensureCellBorderLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { cellBorderLayer = null; return; }

            if (s.cellBorderSizePx <= 1e-4f || s.cellBorderAlpha01 <= 1e-4f) {
                cellBorderLayer = null;
                return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = cellBorderSettingsHash(s);
            boolean sizeChanged = (cellBorderLayer == null) || cellBorderW != targetW || cellBorderH != targetH;
            boolean viewChanged = (cellBorderLayer == null) ||
                abs(cellBorderZoom - viewport.zoom) > 1e-4f ||
                abs(cellBorderCenterX - viewport.centerX) > 1e-4f ||
                abs(cellBorderCenterY - viewport.centerY) > 1e-4f;
                    boolean settingsChanged = (cellBorderLayer == null) || cellBorderHash != hash
                            || cellBorderCellCount != (model.cells != null ? model.cells.size() : 0);
                        if (!cellBorderDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            try {
                cellBorderLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                if (cellBorderLayer != null) {
                    cellBorderLayer.beginDraw();
                    if (s.antialiasing) cellBorderLayer.smooth(8); else cellBorderLayer.noSmooth();
                    cellBorderLayer.clear();
                    cellBorderLayer.pushMatrix(); cellBorderLayer.pushStyle();
                    viewport.applyTransform(cellBorderLayer, targetW, targetH);
                    cellBorderLayer.stroke(0,0,0,255);
                    float cbW = strokeWorldPx(max(0.1f, s.cellBorderSizePx), s.cellBorderScaleWithZoom, s.cellBorderRefZoom);
                    cellBorderLayer.strokeWeight(cbW);
                    cellBorderLayer.noFill();
                    for (Cell c : model.cells) {
                        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
                        drawPoly(cellBorderLayer, c.vertices, true);
                    }
                    cellBorderLayer.popStyle(); cellBorderLayer.popMatrix();
                    cellBorderLayer.endDraw();
                }
            } catch (Exception ex) {
                println("Cell border layer build failed: "+ex);
                cellBorderLayer = null;
            }
            cellBorderHash = hash; cellBorderZoom = viewport.zoom; cellBorderCenterX = viewport.centerX; cellBorderCenterY = viewport.centerY; cellBorderW = targetW; cellBorderH = targetH; cellBorderCellCount = (model.cells != null) ? model.cells.size() : 0; cellBorderDirty = false;
        }

        
        // Coast layer
        public void ensureCoastLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { coastLayer = null; return; }
            if (app == null) return;
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) { coastLayer = null; return; }

            int hash = coastSettingsHash(s);
            // Determine if the coast layer needs rebuilding
            boolean sizeChanged = (coastLayer == null) || coastLayerW != targetW || coastLayerH != targetH;
            boolean viewChanged = (coastLayer == null) ||
                abs(coastLayerZoom - viewport.zoom) > 1e-4f ||
                abs(coastLayerCenterX - viewport.centerX) > 1e-4f ||
                abs(coastLayerCenterY - viewport.centerY) > 1e-4f;
            boolean settingsChanged = (coastLayer == null) || coastLayerHash != hash || abs(coastLayerSeaLevel - seaLevel) > 1e-6f || coastLayerCellCount != (model.cells != null ? model.cells.size() : 0);

            // Reallocate the layer when the target size changes
            if (sizeChanged) {
                try {
                    coastLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                } catch (Exception ex) {
                    println("Coast layer alloc failed: " + ex);
                    coastLayer = null;
                }
                coastLayerW = targetW; coastLayerH = targetH;
                if (coastLayer != null) { 
                    if (s.antialiasing) coastLayer.smooth(8); else coastLayer.noSmooth(); 
                }
            } else if (coastLayer != null) {
                // apply AA toggle in case it changed
                if (s.antialiasing) coastLayer.smooth(8); else coastLayer.noSmooth();
            }

            if (coastLayer == null) return;

            if (!coastDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            // Build coast overlay into the layer with view transform applied
            try {
                coastLayer.beginDraw();
                coastLayer.clear();
                coastLayer.pushMatrix();
                coastLayer.pushStyle();
                viewport.applyTransform(coastLayer, coastLayer.width, coastLayer.height);
                drawCoastLayer(coastLayer, s, seaLevel);
                coastLayer.popStyle();
                coastLayer.popMatrix();
                coastLayer.endDraw();
            } catch (Exception ex) {
                println("Coast layer build failed: " + ex);
                coastLayer = null;
                return;
            }
            coastLayerHash = hash;
            coastLayerZoom = viewport.zoom;
            coastLayerCenterX = viewport.centerX;
            coastLayerCenterY = viewport.centerY;
            coastLayerSeaLevel = seaLevel;
            coastLayerCellCount = (model.cells != null) ? model.cells.size() : 0;
            coastDirty = false;
        }

        private void ensureElevationLineLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { elevationLineLayer = null; return; }
            if (app == null) return;
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) { elevationLineLayer = null; return; }

            int hash = elevationLineSettingsHash(s);
            // Determine if the elevation-line layer needs rebuilding
            boolean sizeChanged = (elevationLineLayer == null) || elevationLineW != targetW || elevationLineH != targetH;
            boolean viewChanged = (elevationLineLayer == null) ||
                abs(elevationLineZoom - viewport.zoom) > 1e-4f ||
                abs(elevationLineCenterX - viewport.centerX) > 1e-4f ||
                abs(elevationLineCenterY - viewport.centerY) > 1e-4f;
            boolean settingsChanged = (elevationLineLayer == null) || elevationLineHash != hash
                || abs(elevationLineSeaLevel - seaLevel) > 1e-6f
                || elevationLineCellCount != (model.cells != null ? model.cells.size() : 0);

            if (sizeChanged) {
                try {
                    elevationLineLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                } catch (Exception ex) {
                    println("Elevation line layer alloc failed: " + ex);
                    elevationLineLayer = null;
                }
                elevationLineW = targetW; elevationLineH = targetH;
                if (elevationLineLayer != null) { if (s.antialiasing) elevationLineLayer.smooth(8); else elevationLineLayer.noSmooth(); }
            } else if (elevationLineLayer != null) {
                if (s.antialiasing) elevationLineLayer.smooth(8); else elevationLineLayer.noSmooth();
            }

            if (elevationLineLayer == null) return;
            if (!elevationLineDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            // contour grid resolution
            int cols = 90, rows = 90;
            MapModel.ContourGrid grid = model.getElevationGridForRender(cols, rows, seaLevel);
            if (grid == null) { elevationLineLayer = null; return; }

            float range = max(1e-4f, grid.max - seaLevel);
            float step = range / max(1, s.elevationLinesCount);
            float minV = seaLevel + step;
            int strokeCol = app.color(0, 0, 0, 255);

            try {
                elevationLineLayer.beginDraw();
                elevationLineLayer.clear();
                elevationLineLayer.pushMatrix();
                elevationLineLayer.pushStyle();
                viewport.applyTransform(elevationLineLayer, elevationLineLayer.width, elevationLineLayer.height);

                // draw contour lines 
                drawContourSet(app, elevationLineLayer, grid, minV, grid.max, step, strokeCol);

                elevationLineLayer.popStyle();
                elevationLineLayer.popMatrix();
                elevationLineLayer.endDraw();
            } catch (Exception ex) {
                println("Elevation line layer build failed: " + ex);
                elevationLineLayer = null;
                return;
            }
            elevationLineHash = hash;
            elevationLineZoom = viewport.zoom;
            elevationLineCenterX = viewport.centerX;
            elevationLineCenterY = viewport.centerY;
            elevationLineSeaLevel = seaLevel;
            elevationLineCellCount = (model.cells != null) ? model.cells.size() : 0;
            elevationLineDirty = false;
        }

    }
}
