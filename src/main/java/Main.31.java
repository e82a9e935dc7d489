import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {
    Viewport viewport;
    RenderSettings renderSettings = new RenderSettings();

    /** Rendering & ISO utilities. */
    class MapRenderer {
      private final MapModel model;
  
      private boolean drawRoundCaps = true;
      private PGraphics zoneLayer;
      private int biomeOutlineHash = 0;

      public void drawContourSet(PApplet app,
      MapModel.ContourGrid g,
        float start, float end, float step,
        int strokeCol) {
        if (step == 0) return;
        if ((step > 0 && start > end) || (step < 0 && start < end)) return;

        app.pushStyle();
        app.noFill();
        app.stroke(strokeCol);

        // Size setting is the base stroke thickness in screen pixels, optionally scaled with zoom
        float elevW = strokeWorldPx(max(0.1f, renderSettings.elevationLinesSizePx), renderSettings.elevationLinesScaleWithZoom, renderSettings.elevationLinesRefZoom);
        app.strokeWeight(elevW);
        // Disjoint segments => use ROUND caps to hide square ends (looks rounder)
        app.strokeCap(ROUND);
        app.strokeJoin(ROUND);

        // Optional round joints: caps are drawn per-segment endpoint via ellipses.
        // One dedupe set for the whole contour set so each endpoint gets a single cap (prevents overpainting / dark dots).
        HashSet<String> caps = drawRoundCaps ? new HashSet<String>() : null;
        float capR = elevW * 0.5f;

        if (step > 0) {
          for (float iso = start; iso <= end + 1e-6f; iso += step) {
            drawIsoLine(app, g, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        } else {
          for (float iso = start; iso >= end - 1e-6f; iso += step) {
            drawIsoLine(app, g, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        }
        app.popStyle();
      }
  
      /** PGraphics overload. */
      public void drawContourSet(PApplet appCtx, PGraphics g,
        MapModel.ContourGrid grid,
        float start, float end, float step,
        int strokeCol) {
        if (grid == null || g == null || appCtx == null) return;
        if (step == 0) return;
        if ((step > 0 && start > end) || (step < 0 && start < end)) return;

        g.pushStyle();
        g.noFill();
        g.stroke(strokeCol);
        float elevW = strokeWorldPx(max(0.1f, renderSettings.elevationLinesSizePx), renderSettings.elevationLinesScaleWithZoom, renderSettings.elevationLinesRefZoom);
        g.strokeWeight(elevW);
        g.strokeCap(ROUND);
        g.strokeJoin(ROUND);

        HashSet<String> caps = drawRoundCaps ? new HashSet<String>() : null;
        float capR = elevW * 0.5f;

        if (step > 0) {
          for (float iso = start; iso <= end + 1e-6f; iso += step) {
            drawIsoLine(g, grid, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        } else {
          for (float iso = start; iso >= end - 1e-6f; iso += step) {
            drawIsoLine(g, grid, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        }
        g.popStyle();
      }
  
      // Bilinear sample of the grid at a world position (clamped to the grid bounds).
      private float sampleGrid(MapModel.ContourGrid g, float x, float y) {
        if (g == null || g.v == null || g.cols < 2 || g.rows < 2) return 0;
        float fx = constrain((x - g.ox) / max(1e-6f, g.dx), 0, g.cols - 1.0001f);
        float fy = constrain((y - g.oy) / max(1e-6f, g.dy), 0, g.rows - 1.0001f);
        int ix = floor(fx);
        int iy = floor(fy);
        float tx = fx - ix;
        float ty = fy - iy;
  
        float v00 = g.v[iy][ix];
        float v10 = g.v[iy][ix + 1];
        float v01 = g.v[iy + 1][ix];
        float v11 = g.v[iy + 1][ix + 1];
  
        float a = lerp(v00, v10, tx);
        float b = lerp(v01, v11, tx);
        return lerp(a, b, ty);
      }
  
      /**
       * Subtle depth rings derived from the coast distance field.
       * Drawn as slightly transparent, thin contours.
       */
      public void drawWaterRipples(PApplet app, RenderSettings s, float seaLevel) {
        if (s == null) return;
        if (s.waterRippleCount <= 0) return;
        if (s.waterRippleDistancePx <= 0.0001f) return;
        if (s.waterRippleAlphaStart01 <= 0.0001f && s.waterRippleAlphaEnd01 <= 0.0001f) return;

        // Distance field grid
        int cols = max(80, min(200, (int)(sqrt(max(1, model.cells.size())) * 1.0f)));
        int rows = cols;
        MapModel.ContourGrid g = model.getCoastDistanceGrid(cols, rows, seaLevel);
        if (g == null) return;

        float spacingFactor = s.waterContourScaleWithZoom ? (max(1e-6f, viewport.zoom) / max(1e-6f, s.waterContourRefZoom)) : 1.0f;
        float spacingWorld = (s.waterRippleDistancePx * spacingFactor) / max(1e-6f, viewport.zoom);
        if (spacingWorld <= 1e-6f) return;

        float maxIso = spacingWorld * s.waterRippleCount;
        float strokePx = strokeWorldPx(max(0.8f, s.waterContourSizePx), s.waterContourScaleWithZoom, s.waterContourRefZoom);

        app.pushStyle();
        app.noFill();
        app.strokeWeight(strokePx);

        for (float iso = spacingWorld; iso <= maxIso + 1e-6f; iso += spacingWorld) {
          float t = (maxIso <= spacingWorld + 1e-6f) ? 0.0f : ((iso - spacingWorld) / max(1e-6f, (maxIso - spacingWorld)));
          t = constrain(t, 0.0f, 1.0f);
          float a = constrain(lerp(s.waterRippleAlphaStart01, s.waterRippleAlphaEnd01, t), 0.0f, 1.0f);
          if (a <= 0.0001f) continue;
          int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, a);
          app.stroke(strokeCol);
          HashSet<String> rippleCaps = drawRoundCaps ? new HashSet<String>() : null;
          float rippleCapR = strokePx * 0.5f;
          // Reuse the same contour extractor (keeps behaviour consistent with the elevation lines).
          drawIsoLine(app, g, iso, drawRoundCaps, rippleCapR, strokeCol, rippleCaps);
        }
        app.popStyle();
      }
  
      /**
       * Water hatching: subtle readability mode.
       * Uses the coast distance field and draws parallel segments at a fixed angle
       * wherever the distance to the coast is within the hatch length.
       */
      public void drawWaterHatching(PApplet app, RenderSettings s, float seaLevel) {
        if (s == null) return;
        if (s.waterHatchAlpha01 <= 0.0001f) return;
        if (s.waterHatchLengthPx <= 0.0001f) return;
        if (s.waterHatchSpacingPx <= 0.0001f) return;

        int cols = max(80, min(200, (int)(sqrt(max(1, model.cells.size())) * 1.0f)));
        MapModel.ContourGrid g = model.getCoastDistanceGrid(cols, cols, seaLevel);
        if (g == null) return;

        float angleRad = radians(s.waterHatchAngleDeg);
        PVector d = new PVector(cos(angleRad), sin(angleRad)); // hatch direction
        PVector n = new PVector(-d.y, d.x); // normal (spacing direction)

        float spacingFactor = s.waterContourScaleWithZoom ? (max(1e-6f, viewport.zoom) / max(1e-6f, s.waterContourRefZoom)) : 1.0f;
        float spacing = (s.waterHatchSpacingPx * spacingFactor) / max(1e-6f, viewport.zoom);
        float maxLen = (s.waterHatchLengthPx * spacingFactor) / max(1e-6f, viewport.zoom);
        if (spacing <= 1e-6f || maxLen <= 1e-6f) return;

        float minX = model.minX, minY = model.minY, maxX = model.maxX, maxY = model.maxY;

        // Cover map using projection ranges on n.
        float[] projs = new float[] {
          minX * n.x + minY * n.y,
          minX * n.x + maxY * n.y,
          maxX * n.x + minY * n.y,
          maxX * n.x + maxY * n.y
        };
        float minProj = min(min(projs[0], projs[1]), min(projs[2], projs[3]));
        float maxProj = max(max(projs[0], projs[1]), max(projs[2], projs[3]));
        float originProj = (minX * n.x + minY * n.y);
        float mapDiag = dist(minX, minY, maxX, maxY) + maxLen * 2.0f;

        // Sample resolution along direction
        float stepT = min(spacing * 0.2f, maxLen * 0.2f);
        stepT = max(stepT, maxLen * 0.05f);

        app.pushStyle();
        int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, s.waterHatchAlpha01);
        app.stroke(strokeCol);
        float hatchStroke = strokeWorldPx(max(0.6f, s.waterContourSizePx * 0.8f), s.waterContourScaleWithZoom, s.waterContourRefZoom);
        app.strokeWeight(hatchStroke);
        app.noFill();

        float startOff = floor((minProj - originProj) / spacing) * spacing + originProj;
        for (float off = startOff; off <= maxProj + spacing * 0.5f; off += spacing) {
          PVector base = new PVector(minX, minY);
          base.add(PVector.mult(n, (off - originProj)));
          PVector start = PVector.sub(base, PVector.mult(d, mapDiag));

          // Walk along the direction and break segments when field parameter leaves range.
          boolean inSeg = false;
          PVector segStart = null;
          PVector lastIn = null;

          for (float t = 0; t <= mapDiag * 2.0f; t += stepT) {
            PVector p = PVector.add(start, PVector.mult(d, t));
            if (p.x < minX || p.x > maxX || p.y < minY || p.y > maxY) {
              if (inSeg && segStart != null && lastIn != null) {
                app.line(segStart.x, segStart.y, lastIn.x, lastIn.y);
              }
              inSeg = false;
              segStart = null;
              lastIn = null;
              continue;
            }

            float f = sampleGrid(g, p.x, p.y);
            boolean inRange = (f > 0.0f) && (f <= maxLen);

            if (inRange && !inSeg) {
              inSeg = true;
              segStart = p.copy();
              lastIn = p.copy();
            } else if (inRange && inSeg) {
              lastIn = p.copy();
            } else if (!inRange && inSeg) {
              inSeg = false;
              if (segStart != null && lastIn != null) {
                app.line(segStart.x, segStart.y, lastIn.x, lastIn.y);
              }
              segStart = null;
              lastIn = null;
            }
          }

          if (inSeg && segStart != null) {
            PVector end = (lastIn != null) ? lastIn : PVector.add(start, PVector.mult(d, mapDiag * 2.0f));
            app.line(segStart.x, segStart.y, end.x, end.y);
          }
        }

        app.popStyle();
      }
  
      public void drawIsoLine(PApplet app, MapModel.ContourGrid g, float iso) {
        drawIsoLine(app, g, iso, false, 0, 0, null);
      }

      public void drawIsoLine(PApplet app, MapModel.ContourGrid g, float iso,
                              boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        // Marching-squares contour extraction; ambiguous cases (5/10) use a fixed split.
        for (int j = 0; j < g.rows - 1; j++) {
          float y0 = g.oy + j * g.dy;
          float y1 = y0 + g.dy;

          for (int i = 0; i < g.cols - 1; i++) {
            float x0 = g.ox + i * g.dx;
            float x1 = x0 + g.dx;

            float v00 = g.v[j][i];
            float v10 = g.v[j][i + 1];
            float v11 = g.v[j + 1][i + 1];
            float v01 = g.v[j + 1][i];

            int caseId = 0;
            if (v00 > iso) caseId |= 1;
            if (v10 > iso) caseId |= 2;
            if (v11 > iso) caseId |= 4;
            if (v01 > iso) caseId |= 8;
            if (caseId == 0 || caseId == 15) continue;

            PVector eTop    = interpIso(x0, y0, v00, x1, y0, v10, iso);
            PVector eRight  = interpIso(x1, y0, v10, x1, y1, v11, iso);
            PVector eBottom = interpIso(x0, y1, v01, x1, y1, v11, iso);
            PVector eLeft   = interpIso(x0, y0, v00, x0, y1, v01, iso);

            switch (caseId) {
              case 1:  drawSeg(app, eLeft, eTop, caps, capRadius, capCol, capsDrawn); break;
              case 2:  drawSeg(app, eTop, eRight, caps, capRadius, capCol, capsDrawn); break;
              case 3:  drawSeg(app, eLeft, eRight, caps, capRadius, capCol, capsDrawn); break;
              case 4:  drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn); break;

              case 5:
                drawSeg(app, eTop, eRight, caps, capRadius, capCol, capsDrawn);
                drawSeg(app, eLeft, eBottom, caps, capRadius, capCol, capsDrawn);
                break;

              case 6:  drawSeg(app, eTop, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 7:  drawSeg(app, eLeft, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 8:  drawSeg(app, eBottom, eLeft, caps, capRadius, capCol, capsDrawn); break;
              case 9:  drawSeg(app, eTop, eBottom, caps, capRadius, capCol, capsDrawn); break;

              case 10:
                drawSeg(app, eTop, eLeft, caps, capRadius, capCol, capsDrawn);
                drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn);
                break;

              case 11: drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 12: drawSeg(app, eRight, eLeft, caps, capRadius, capCol, capsDrawn); break;
              case 13: drawSeg(app, eRight, eTop, caps, capRadius, capCol, capsDrawn); break;
              case 14: drawSeg(app, eTop, eLeft, caps, capRadius, capCol, capsDrawn); break;
            }
          }
        }
      }
  
      public void drawZoneOutlinesRender(PApplet app, RenderSettings s) {
        if (s == null) return;
        boolean drawZones = (s.zoneStrokeAlpha01 > 0.0001f) && (model.zones != null);
        if (!drawZones) {
            zoneLayer = null;
            return;
        }
        ensureZoneLayer(app, s);
        if (zoneLayer != null) {
            app.pushStyle();
            app.pushMatrix();
            app.resetMatrix();
            app.tint(255, constrain(s.zoneStrokeAlpha01, 0, 1) * 255);
            app.image(zoneLayer, 0, 0);
            app.popMatrix();
            app.popStyle();
        }
      }
  
      /* ================= segment render ================ */

      public void drawSeg(PApplet app, PVector a, PVector b) {
        if (a == null || b == null) return;
        app.line(a.x, a.y, b.x, b.y);
      }

      public void drawSeg(PApplet app, PVector a, PVector b,
                          boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        if (a == null || b == null) return;
        app.line(a.x, a.y, b.x, b.y);
        if (!caps || capRadius <= 1e-6f) return;

        // Draw round caps only ONCE per unique endpoint.
        app.pushStyle();
        app.noStroke();
        app.fill(capCol);
        if (capsDrawn != null) {
          String ka = capKey(a);
          if (!capsDrawn.contains(ka)) {
            capsDrawn.add(ka);
            app.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          }
          String kb = capKey(b);
          if (!capsDrawn.contains(kb)) {
            capsDrawn.add(kb);
            app.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
          }
        } else {
          app.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          app.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
        }
        app.popStyle();
      }

      public void drawSeg(PGraphics g, PVector a, PVector b,
                          boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        if (a == null || b == null || g == null) return;
        g.line(a.x, a.y, b.x, b.y);
        if (!caps || capRadius <= 1e-6f) return;

        g.pushStyle();
        g.noStroke();
        g.fill(capCol);
        if (capsDrawn != null) {
          String ka = capKey(a);
          if (!capsDrawn.contains(ka)) {
            capsDrawn.add(ka);
            g.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          }
          String kb = capKey(b);
          if (!capsDrawn.contains(kb)) {
            capsDrawn.add(kb);
            g.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
          }
        } else {
          g.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          g.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
        }
        g.popStyle();
      }

      public PVector interpIso(float x0, float y0, float v0, float x1, float y1, float v1, float iso) {
        float denom = (v1 - v0);
        if (abs(denom) < 1e-6f) return new PVector((x0 + x1) * 0.5f, (y0 + y1) * 0.5f);
        float t = (iso - v0) / denom;
        t = constrain(t, 0, 1);
        return new PVector(lerp(x0, x1, t), lerp(y0, y1, t));
      }

      private String undirectedEdgeKey(PVector a, PVector b) {
        int ax = round(a.x * 10000f), ay = round(a.y * 10000f);
        int bx = round(b.x * 10000f), by = round(b.y * 10000f);
        if (ax < bx || (ax == bx && ay <= by)) {
          return ax + "," + ay + "-" + bx + "," + by;
        }
        return bx + "," + by + "-" + ax + "," + ay;
      }

      private String capKey(PVector p) {
        if (p == null) return "";
        int px = round(p.x * 10000f);
        int py = round(p.y * 10000f);
        return px + ":" + py;
      }

      private int hashArray(int[] arr) {
        if (arr == null) return 0;
        int h = 1;
        for (int v : arr) h = 31 * h + v;
        return h;
      }

      // Cache key for the elevation line settings
      private int elevationLineSettingsHash(RenderSettings s) {
        int h = 13;
        h = 31 * h + round(s.elevationLinesCount);
        h = 31 * h + round(s.elevationLinesSizePx * 1000f);
        h = 31 * h + round(s.elevationLinesScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.elevationLinesRefZoom * 1000f);
        h = 31 * h + round(s.elevationLinesAlpha01 * 1000f);
        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((renderSettings != null && renderSettings.antialiasing) ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Cache key for the coast (land->water boundary) settings
      private int coastSettingsHash(RenderSettings s) {
        int h = 17;
        h = 31 * h + round(s.waterCoastSizePx * 1000f);
        h = 31 * h + round(s.waterContourHue01 * 1000f);
        h = 31 * h + round(s.waterContourSat01 * 1000f);
        h = 31 * h + round(s.waterContourBri01 * 1000f);
        h = 31 * h + round(s.waterCoastAlpha01 * 1000f);
        h = 31 * h + (s.waterCoastScaleWithZoom ? 1 : 0);
        h = 31 * h + (s.antialiasing ? 1 : 0);
        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Keep in sync with EVERYTHING drawWaterHatching/drawWaterRipples use:
      // - ripple knobs
      // - hatch knobs
      // - contour style (hue/sat/bri) + size + zoom scaling
      private int waterDetailSettingsHash(RenderSettings s) {
        int h = 29;
        h = 31 * h + round(s.waterRippleCount);
        h = 31 * h + round(s.waterRippleDistancePx * 1000f);
        h = 31 * h + round(s.waterRippleAlphaStart01 * 1000f);
        h = 31 * h + round(s.waterRippleAlphaEnd01 * 1000f);

        h = 31 * h + round(s.waterContourHue01 * 1000f);
        h = 31 * h + round(s.waterContourSat01 * 1000f);
        h = 31 * h + round(s.waterContourBri01 * 1000f);
        h = 31 * h + round(s.waterContourSizePx * 1000f);
        h = 31 * h + (s.waterContourScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.waterContourRefZoom * 1000f);

        h = 31 * h + round(s.waterHatchAngleDeg * 10f);
        h = 31 * h + round(s.waterHatchLengthPx * 1000f);
        h = 31 * h + round(s.waterHatchSpacingPx * 1000f);
        h = 31 * h + round(s.waterHatchAlpha01 * 1000f);

        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Cache key for the biome outlines; covers both the land and underwater outline alphas.
      private int biomeOutlineHash(RenderSettings s) {
        int h = 23;
        h = 31 * h + round(s.biomeOutlineSizePx * 1000f);
        h = 31 * h + round(s.biomeOutlineAlpha01 * 1000f);
        h = 31 * h + round(s.biomeUnderwaterAlpha01 * 1000f);
        h = 31 * h + round(s.biomeOutlineScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.biomeOutlineRefZoom * 1000f);
        h = 31 * h + ((model != null && model.biomeTypes != null) ? model.biomeTypes.size() : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }
    }
}
