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

    // =========================
    // Tool system
    // =========================
    enum Tool {
        EDIT_SITES,
        EDIT_ELEVATION,
        EDIT_BIOMES,
        EDIT_ZONES,
        EDIT_PATHS,
        EDIT_STRUCTURES,
        EDIT_LABELS,
        EDIT_RENDER,
        EDIT_EXPORT
    }

    Tool currentTool = Tool.EDIT_SITES;

    // Sea level (cells below it count as water)
    float seaLevel = -0.2f;

    // =========================
    // Renderer
    // =========================
    class MapRenderer {
        private final MapModel model;
        private boolean drawRoundCaps = true;

        // Cached biome layers and the state they were built for
        private PGraphics biomeLandLayer;
        private PGraphics biomeWaterLayer;
        private int biomeLayerHash = 0;
        private float biomeLayerZoom = -1.0f;
        private float biomeLayerCenterX = Float.MAX_VALUE;
        private float biomeLayerCenterY = Float.MAX_VALUE;
        private int biomeLayerW = -1;
        private int biomeLayerH = -1;
        private int biomeLayerCellCount = -1;
        private int biomeLayerBiomeCount = -1;

        // Cached elevation light layer and the state it was built for
        private PGraphics elevationLightLayer;
        private int elevationLightHashVal = 0;
        private float elevationLightZoom = -1.0f;
        private float elevationLightCenterX = Float.MAX_VALUE;
        private float elevationLightCenterY = Float.MAX_VALUE;
        private int elevationLightW = -1;
        private int elevationLightH = -1;
        private float elevationLightSeaLevel = Float.MAX_VALUE;
        private int elevationLightCellCount = -1;

        boolean biomeDirty = true;
        boolean lightDirty = true;

        private class SegInfo {
            PVector a, b;
            PVector origA, origB;
            float w;
            int col;
            int zoneId;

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

        public void drawIsoLine(PGraphics g, MapModel.ContourGrid grid, float iso,
                boolean useSegmentCaps, float capRadiusPx,
                int capArgb, HashSet<String> roundCappedVertexKeys) {
            if (grid == null || g == null)
                return;

            for (int j = 0; j < grid.rows - 1; j++) {
                float y0 = grid.oy + j * grid.dy;
                float y1 = y0 + grid.dy;

                for (int i = 0; i < grid.cols - 1; i++) {
                    float x0 = grid.ox + i * grid.dx;
                    float x1 = x0 + grid.dx;

                    float v00 = grid.v[j][i];
                    float v10 = grid.v[j][i + 1];
                    float v11 = grid.v[j + 1][i + 1];
                    float v01 = grid.v[j + 1][i];

                    int caseId = 0;
                    if (v00 > iso)
                        caseId |= 1;
                    if (v10 > iso)
                        caseId |= 2;
                    if (v11 > iso)
                        caseId |= 4;
                    if (v01 > iso)
                        caseId |= 8;
                    if (caseId == 0 || caseId == 15)
                        continue;

                    PVector eTop = interpIso(x0, y0, v00, x1, y0, v10, iso);
                    PVector eRight = interpIso(x1, y0, v10, x1, y1, v11, iso);
                    PVector eBottom = interpIso(x0, y1, v01, x1, y1, v11, iso);
                    PVector eLeft = interpIso(x0, y0, v00, x0, y1, v01, iso);

                    switch (caseId) {
                        case 1:
                            drawSeg(g, eLeft, eTop, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 2:
                            drawSeg(g, eTop, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 3:
                            drawSeg(g, eLeft, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 4:
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 5:
                            drawSeg(g, eTop, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            drawSeg(g, eLeft, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 6:
                            drawSeg(g, eTop, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 7:
                            drawSeg(g, eLeft, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 8:
                            drawSeg(g, eBottom, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 9:
                            drawSeg(g, eTop, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 10:
                            drawSeg(g, eTop, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 11:
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 12:
                            drawSeg(g, eRight, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 13:
                            drawSeg(g, eRight, eTop, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 14:
                            drawSeg(g, eTop, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                    }
                }
            }
        }

        private void adjustZoneSegmentIntersections(ArrayList<SegInfo> segs) {
            if (segs == null || segs.isEmpty())
                return;

            class SegEndpoint {
                SegInfo s;
                boolean isStart; // true => uses s.a, false => uses s.b
                int zoneId;
                float ang; // direction of the segment leaving this endpoint

                SegEndpoint(SegInfo s, boolean isStart, int zoneId, float ang) {
                    this.s = s;
                    this.isStart = isStart;
                    this.zoneId = zoneId;
                    this.ang = ang;
                }
            }

            // Group by vertex (origA/origB) + zone
            HashMap<String, ArrayList<SegEndpoint>> byVertex = new HashMap<String, ArrayList<SegEndpoint>>();

            for (SegInfo s : segs) {
                if (s == null)
                    continue;
                PVector dirA = PVector.sub(s.b, s.a);
                PVector dirB = PVector.sub(s.a, s.b);
                String ka = undirectedEdgeKey(s.origA, s.origA) + "#" + s.zoneId;
                String kb = undirectedEdgeKey(s.origB, s.origB) + "#" + s.zoneId;

                float angA = (float) atan2(dirA.y, dirA.x);
                float angB = (float) atan2(dirB.y, dirB.x);

                byVertex.computeIfAbsent(ka, k -> new ArrayList<SegEndpoint>()).add(new SegEndpoint(s, true, s.zoneId, angA));
                byVertex.computeIfAbsent(kb, k -> new ArrayList<SegEndpoint>()).add(new SegEndpoint(s, false, s.zoneId, angB));
            }

            // For each vertex group, pair neighbouring endpoints and move both to their lines' intersection
            for (ArrayList<SegEndpoint> list : byVertex.values()) {
                if (list == null || list.size() < 2)
                    continue;

                // Sort by angle
                Collections.sort(list, new Comparator<SegEndpoint>() {
                    @Override
                    public int compare(SegEndpoint b1, SegEndpoint b2) {
                        return Float.compare(b1.ang, b2.ang);
                    }
                });

                int n = list.size();
                for (int i = 0; i < n; i += 2) {
                    SegEndpoint e0 = list.get(i);
                    SegEndpoint e1 = list.get((i + 1) % n);
                    if (e0.zoneId != e1.zoneId)
                        continue;

                    PVector p0a = e0.isStart ? e0.s.a : e0.s.b;
                    PVector p0b = e0.isStart ? e0.s.b : e0.s.a;

                    PVector p1a = e1.isStart ? e1.s.a : e1.s.b;
                    PVector p1b = e1.isStart ? e1.s.b : e1.s.a;

                    PVector inter = lineIntersection(p0a, p0b, p1a, p1b);

                    if (inter == null)
                        continue;

                    // Need a copy! Since we're updating coords all segments w/ same intersection point
                    // aliasing an object will alias the mutations.
                    if (e0.isStart) {
                        e0.s.a = inter.copy();
                    } else {
                        e0.s.b = inter.copy();
                    }

                    if (e1.isStart) {
                        e1.s.a = inter.copy();
                    } else {
                        e1.s.b = inter.copy();
                    }
                }
            }
        }

        // --- Render settings hash for biome layer caching ---
        // We derive directly from RenderSettings + model.biomeTypes (colors matter).
        private int biomeSettingsHash(RenderSettings s, int[] biomeCols) {
            int h = 23;
            h = 31 * h + Math.round(s.biomeOutlineSizePx * 1000f);

            h = 31 * h + Math.round(s.biomeSatScale01 * 1000f);
            h = 31 * h + Math.round(s.biomeBriScale01 * 1000f);
            h = 31 * h + (s.biomeFillType != null ? s.biomeFillType.ordinal() : -1);

            // biome palette size / ids
            h = 31 * h + ((model != null && model.biomeTypes != null) ? model.biomeTypes.size() : 0);

            // colors themselves
            h = 31 * h + hashArray(biomeCols);

            h = 31 * h + (drawRoundCaps ? 1 : 0);

            // also depend on model identity-ish (cell count is a decent proxy)
            h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);

            return h;
        }

        // We cache an offscreen layer that is expensive to generate (light pass).

        // hash that changes when elevation light rendering settings change
        private int elevationLightSettingsHash(RenderSettings s) {
            int h = 29;

            // light settings
            h = 31 * h + Math.round(s.elevationLightAzimuthDeg * 100f);
            h = 31 * h + Math.round(s.elevationLightAltitudeDeg * 100f);
            h = 31 * h + Math.round(s.elevationLightAlpha01 * 1000f);
            h = 31 * h + Math.round(s.elevationLightDitherPx * 1000f);
            h = 31 * h + (s.elevationLightDitherScaleWithZoom ? 1 : 0);
            h = 31 * h + (s.antialiasing ? 1 : 0);

            // model dependency
            h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);

            return h;
        }

        private boolean allocBiomeLayers(PApplet app, RenderSettings s, int targetW, int targetH, boolean preferP2D) {
            if (app == null)
                return false;

            // Try preferred first (P2D usually!)
            PGraphics land = null;
            PGraphics water = null;
            Exception allocErr = null;

            // Without a proper OpenGL context, P2D can throw at allocation time. JAVA2D is the safe fallback.
            if (preferP2D) {
                try {
                    land = app.createGraphics(targetW, targetH, P2D);
                    water = app.createGraphics(targetW, targetH, P2D);
                } catch (Exception ex) {
                    allocErr = ex;
                }
            }

            // Fallback to JAVA2D
            if (land == null || water == null) {
                try {
                    land = app.createGraphics(targetW, targetH, JAVA2D);
                    water = app.createGraphics(targetW, targetH, JAVA2D);
                } catch (Exception ex) {
                    allocErr = ex;
                }
            }

            biomeLandLayer = land;
            biomeWaterLayer = water;

            if (allocErr != null && (land == null || water == null)) {
                println("Biome layer alloc failed: " + allocErr);
            }

            // Apply AA once on allocation
            if (biomeLandLayer != null) {
                if (s.antialiasing)
                    biomeLandLayer.smooth(8);
                else
                    biomeLandLayer.noSmooth();
            }
            if (biomeWaterLayer != null) {
                if (s.antialiasing)
                    biomeWaterLayer.smooth(8);
                else
                    biomeWaterLayer.noSmooth();
            }

            return (biomeLandLayer != null && biomeWaterLayer != null);
        }

        private void ensureBiomeLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty()
                    || model.biomeTypes == null) {
                biomeLandLayer = null;
                biomeWaterLayer = null;
                return;
            }
            if (app == null)
                return;

            // Precompute scaled biome colors
            final int[] biomeScaledCols = buildBiomeScaledColors(s);

            int w = (app.g != null) ? app.g.width : app.width;
            int h = (app.g != null) ? app.g.height : app.height;

            // Cache identity
            final int hash = biomeSettingsHash(s, biomeScaledCols);
            final boolean sizeChanged = (biomeLandLayer == null || biomeWaterLayer == null || biomeLayerW != w || biomeLayerH != h);

            final boolean viewChanged = (biomeLandLayer == null
                    || PApplet.abs(biomeLayerZoom - viewport.zoom) > 1e-4f
                    || PApplet.abs(biomeLayerCenterX - viewport.centerX) > 1e-4f
                    || PApplet.abs(biomeLayerCenterY - viewport.centerY) > 1e-4f);

            final boolean settingsChanged = (biomeLandLayer == null
                    || biomeLayerHash != hash
                    || biomeLayerCellCount != model.cells.size()
                    || biomeLayerBiomeCount != model.biomeTypes.size());

            // (Re)allocate if size changed, preferring P2D
            if (sizeChanged) {
                boolean ok = allocBiomeLayers(app, s, w, h, true);
                biomeLayerW = w;
                biomeLayerH = h;

                if (!ok)
                    return;
            } else {
                // Layer exists but AA might have toggled
                if (biomeLandLayer != null) {
                    if (s.antialiasing)
                        biomeLandLayer.smooth(8);
                    else
                        biomeLandLayer.noSmooth();
                }
                if (biomeWaterLayer != null) {
                    if (s.antialiasing)
                        biomeWaterLayer.smooth(8);
                    else
                        biomeWaterLayer.noSmooth();
                }
            }

            if (biomeLandLayer == null || biomeWaterLayer == null)
                return;

            // Rebuild only when view/content/settings changed (this is the expensive part)
            if (!sizeChanged && !viewChanged && !settingsChanged)
                return;

            // ---- Build pass: transform matches main render coordinate system ----
            // On each layer:
            // beginDraw()
            // clear()
            // pushMatrix()
            // applyTransform(layer, layer.width, layer.height)
            // draw faces in world coords
            // popMatrix()
            // endDraw()

            // If the build fails, fall back to Java2D once.
            boolean built = false;
            boolean triedFallback = false;

            for (int attempt = 0; attempt < 2 && !built; attempt++) {
                try {
                    // ---- Build pass ----
                    biomeLandLayer.beginDraw();
                    biomeLandLayer.clear(); // transparent
                    biomeLandLayer.pushMatrix();
                    biomeLandLayer.pushStyle();
                    viewport.applyTransform(biomeLandLayer, biomeLandLayer.width, biomeLandLayer.height);

                    biomeWaterLayer.beginDraw();
                    biomeWaterLayer.clear(); // transparent
                    biomeWaterLayer.pushMatrix();
                    biomeWaterLayer.pushStyle();
                    viewport.applyTransform(biomeWaterLayer, biomeWaterLayer.width, biomeWaterLayer.height);

                    // Fill-only faces
                    drawBiomeLayer(biomeLandLayer, biomeWaterLayer, biomeScaledCols);

                    // ---- Build pass end ----
                    biomeLandLayer.popStyle();
                    biomeLandLayer.popMatrix();
                    biomeLandLayer.endDraw();

                    biomeWaterLayer.popStyle();
                    biomeWaterLayer.popMatrix();
                    biomeWaterLayer.endDraw();

                    built = true;
                } catch (Exception ex) {
                    println("Biome layer build failed: " + ex);

                    // Nuke broken buffers so we don't keep trying forever.
                    biomeLandLayer = null;
                    biomeWaterLayer = null;

                    // Try once more with JAVA2D.
                    if (!triedFallback) {
                        triedFallback = true;
                        boolean ok2 = allocBiomeLayers(app, s, w, h, false);
                        if (!ok2)
                            return;
                        continue;
                    }
                    return;
                }
            }

            if (!built)
                return;

            // Update identity
            biomeLayerHash = hash;
            biomeLayerZoom = viewport.zoom;
            biomeLayerCenterX = viewport.centerX;
            biomeLayerCenterY = viewport.centerY;
            biomeLayerCellCount = model.cells.size();
            biomeLayerBiomeCount = model.biomeTypes.size();
            biomeDirty = false;
        }

        private void drawBiomeLayer(PGraphics landG, PGraphics waterG, int[] biomeScaledCols) {
            if (model.cells == null || model.cells.isEmpty())
                return;
            model.ensureCellNeighborsComputed();

            int n = model.cells.size();

            landG.noStroke();
            waterG.noStroke();

            for (int ci = 0; ci < n; ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;

                int biomeIdx = c.biomeId;
                if (biomeIdx < 0 || biomeIdx >= biomeScaledCols.length)
                    continue;

                int col = biomeScaledCols[biomeIdx];
                if (col == 0)
                    continue; // skip biomes without a color

                boolean underwater = c.elevation < seaLevel;
                PGraphics tgt = underwater ? waterG : landG;

                tgt.fill(col, 255);

                tgt.beginShape();
                for (PVector v : c.vertices) {
                    tgt.vertex(v.x, v.y);
                }
                tgt.endShape(PApplet.CLOSE);
            }
        }

        // =========================
        // Elevation light layer (matches viewport!)
        // =========================

        private void ensureElevationLightLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                elevationLightLayer = null;
                return;
            }
            if (app == null)
                return;

            int w = (app.g != null) ? app.g.width : app.width;
            int h = (app.g != null) ? app.g.height : app.height;

            int hash = elevationLightSettingsHash(s);

            boolean sizeChanged = (elevationLightLayer == null || elevationLightW != w || elevationLightH != h);
            boolean viewChanged = (elevationLightLayer == null
                    || abs(elevationLightZoom - viewport.zoom) > 1e-4f
                    || abs(elevationLightCenterX - viewport.centerX) > 1e-4f
                    || abs(elevationLightCenterY - viewport.centerY) > 1e-4f);

            boolean settingsChanged = (elevationLightLayer == null
                    || elevationLightHashVal != hash
                    || abs(elevationLightSeaLevel - seaLevel) > 1e-6f
                    || elevationLightCellCount != model.cells.size()
                    || currentTool == Tool.EDIT_ELEVATION);

            // (Re)allocate if size changed
            if (sizeChanged) {
                try {
                    elevationLightLayer = app.createGraphics(w, h, JAVA2D);
                } catch (Exception ex) {
                    println("Elevation light layer alloc failed: " + ex);
                    elevationLightLayer = null;
                }
                elevationLightW = w;
                elevationLightH = h;
                if (elevationLightLayer != null) {
                    if (s.antialiasing)
                        elevationLightLayer.smooth(8);
                    else
                        elevationLightLayer.noSmooth();
                }
            } else {
                if (elevationLightLayer != null) {
                    if (s.antialiasing)
                        elevationLightLayer.smooth(8);
                    else
                        elevationLightLayer.noSmooth();
                }
            }

            if (elevationLightLayer == null)
                return;

            // Only rebuild when something that affects the bake changed
            if (!lightDirty && !sizeChanged && !viewChanged && !settingsChanged)
                return;

            // ---- Build pass: MUST match main transform (resetMatrix + applyTransform) ----
            try {
                elevationLightLayer.beginDraw();
                elevationLightLayer.clear();

                // Start from a white buffer
                elevationLightLayer.background(255);

                elevationLightLayer.pushMatrix();
                elevationLightLayer.pushStyle();

                // Guaranteed, correct alignment:
                viewport.applyTransform(elevationLightLayer, elevationLightLayer.width, elevationLightLayer.height);

                // draw light into this layer (buffer stays white)
                drawElevationLightLayer(elevationLightLayer, s, seaLevel);

                elevationLightLayer.popStyle();
                elevationLightLayer.popMatrix();
                elevationLightLayer.endDraw();

            } catch (Exception ex) {
                println("Elevation light layer build failed: " + ex);
                elevationLightLayer = null;
                return;
            }

            float dit = max(0f, s.elevationLightDitherPx);
            if (dit > 0.001f) {
                if (s.elevationLightDitherScaleWithZoom) {
                    float ref = (s.elevationLightDitherRefZoom > 1e-6f) ? s.elevationLightDitherRefZoom : 600f;
                    dit *= max(1e-6f, viewport.zoom) / ref;
                }
                applyLightDither(elevationLightLayer, dit);
            }

            // Update identity
            elevationLightHashVal = hash;
            elevationLightZoom = viewport.zoom;
            elevationLightCenterX = viewport.centerX;
            elevationLightCenterY = viewport.centerY;
            elevationLightSeaLevel = seaLevel;
            elevationLightCellCount = model.cells.size();
            lightDirty = false;
        }

        private void drawElevationLightLayer(PGraphics g, RenderSettings s, float seaLevel) {
            float az = radians(s.elevationLightAzimuthDeg);
            float alt = radians(s.elevationLightAltitudeDeg);

            PVector lightDir = new PVector(
                    PApplet.cos(alt) * PApplet.cos(az),
                    PApplet.cos(alt) * PApplet.sin(az),
                    PApplet.sin(alt));
            lightDir.normalize();

            // IMPORTANT: do NOT use noStroke() here.
            // Antialiasing is handled by g.smooth()/noSmooth() set in ensureElevationLightLayer().
            float seamW = (1.0f / max(0.1f, viewport.zoom));
            g.strokeWeight(seamW);

            // Draw each polygon filled + stroked in the same gray.
            // Stroking closes seams between neighbouring polygons.
            for (int i = 0; i < model.cells.size(); i++) {
                Cell c = model.cells.get(i);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;

                // only shade land
                if (c.elevation < seaLevel)
                    continue;

                float light = ElevationRenderer.computeLightForCell(model, i, lightDir);
                float a = s.elevationLightAlpha01 * (1.0f - light); // brighter => less gray

                if (a <= 0.0001f)
                    continue;

                float shade = constrain(255f - (a * 255f), 0f, 255f);

                g.stroke(shade);
                g.fill(shade);

                g.beginShape();
                for (PVector v : c.vertices) {
                    g.vertex(v.x, v.y);
                }
                g.endShape(CLOSE);
            }
        }

        private void applyLightDither(PGraphics g, float radiusPx) {
            if (g == null) {
                return;
            }
            if (radiusPx <= 0.0001f) {
                return;
            }

            g.loadPixels();
            final int w = g.width;
            final int h = g.height;
            final int total = w * h;
            if (total <= 0) {
                return;
            }

            // Swap count is the "smudge amount".
            final int swaps = (total / 2);

            for (int i = 0; i < swaps; i++) {
                int idx = (int) random(total);
                int x = idx % w;
                int y = idx / w;

                // Random local offset within a square of the given radius
                int dx = round((float) random(-radiusPx, radiusPx));
                int dy = round((float) random(-radiusPx, radiusPx));

                int x2 = constrain(x + dx, 0, w - 1);
                int y2 = constrain(y + dy, 0, h - 1);
                int idx2 = y2 * w + x2;

                int tmp = g.pixels[idx];
                g.pixels[idx] = g.pixels[idx2];
                g.pixels[idx2] = tmp;
            }

            g.updatePixels();
        }
    }
}
