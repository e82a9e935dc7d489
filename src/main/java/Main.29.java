import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {

  Viewport viewport;

  // Draws structures, zone outlines and structure snap guides; label drawing is delegated to a LabelRenderer.
  class MapRenderer {
    private final MapModel model;
    private final LabelRenderer labelRenderer;
    private final float[] hsbScratch = new float[3];

    MapRenderer(MapModel model, LabelRenderer labelRenderer) {
      this.model = model;
      this.labelRenderer = labelRenderer;
    }

    public void drawStructuresRender(PApplet app, RenderSettings s) {
      if (model.structures == null || s == null) return;

      app.pushStyle();

      float az = radians(s.elevationLightAzimuthDeg);
      float altRad = radians(s.elevationLightAltitudeDeg);
      PVector shadowDir = new PVector(-cos(az), -sin(az));
      float tanAlt = max(0.1f, tan(altRad));
      final float shadowLenFactor = constrain(0.10f / tanAlt, 0.01f, 0.50f);

      for (int i = 0; i < model.structures.size(); i++) {
        Structure st = model.structures.get(i);
        if (st == null) continue;

        float baseAlpha = st.alpha01 * s.structureAlphaScale01;

        if (baseAlpha <= 0.0001f) continue;

        rgbToHSB01(st.fillCol, hsbScratch);
        // Apply structureSatScale01 to the fill colour and convert it to ARGB.
        float sat = constrain(hsbScratch[1] * s.structureSatScale01, 0f, 1f);
        int col = hsb01ToARGB(hsbScratch[0], sat, hsbScratch[2], 1.0f);

        float shadowAlpha = (baseAlpha * s.structureShadowAlpha01);
        float shadowLen = st.size * shadowLenFactor;
        if (s.structureStrokeScaleWithZoom) {
          float ref = (s.structureStrokeRefZoom > 1e-6f) ? s.structureStrokeRefZoom : 600.0f;
          shadowLen *= (max(1e-6f, viewport.zoom) / ref);
        }

        if (shadowAlpha > 0.0001f && shadowLen > 1e-6f) {
          PVector off = PVector.mult(shadowDir, shadowLen);

          app.pushMatrix();
          app.translate(st.x + off.x, st.y + off.y);
          app.rotate(st.angle);

          app.noStroke();
          app.fill(0.0f, 0.0f, 0.0f, shadowAlpha * 255.0f);
          drawStructureShape(app, st);

          app.popMatrix();
        }

        app.pushMatrix();
        app.translate(st.x, st.y);
        app.rotate(st.angle);

        app.stroke(0.0f, 0.0f, 0.0f, baseAlpha * 255.0f);
        float stW = strokeWorldPx(max(0.1f, st.strokeWeightPx), s.structureStrokeScaleWithZoom, s.structureStrokeRefZoom);
        app.strokeWeight(stW);

        app.fill(col, baseAlpha * 255.0f);
        drawStructureShape(app, st);

        app.popMatrix();
      }

      app.popStyle();
    }
    private void drawStructureShape(PApplet app, Structure st) {
      if (st == null) return;
      float r = st.size;
      float aspect = max(0.1f, st.aspect);
      switch (st.shape) {
        case RECT: {
          float w = r;
          float h = r / aspect;
          app.rectMode(app.CENTER);
          app.rect(0, 0, w, h);
          break;
        }
        case ELLIPSE: {
          float w = r;
          float h = r / aspect;
          app.ellipse(0, 0, w, h);
          break;
        }
        case TRIANGLE: {
          float h = (r / max(0.001f, sqrt(aspect))) * 0.866f;
          app.beginShape();
          app.vertex(-r * 0.5f, h * 0.333f);
          app.vertex(+r * 0.5f, h * 0.333f);
          app.vertex(0f, -h * 0.666f);
          app.endShape(CLOSE);
          break;
        }
        case HEXAGON: {
          float rad = r * 0.5f;
          float sx = 1f;
          float sy = 1f / max(0.001f, sqrt(aspect));
          app.beginShape();
          for (int v = 0; v < 6; v++) {
            float a = radians(60 * v);
            app.vertex(cos(a) * rad * sx, sin(a) * rad * sy);
          }
          app.endShape(CLOSE);
          break;
        }
        default: {
          float sHalf = r * 0.5f;
          app.rectMode(app.CENTER);
          app.rect(0, 0, sHalf * 2f, (sHalf * 2f) / aspect);
          break;
        }
      }
    }
    public void drawLabels(PApplet app) {
      labelRenderer.drawLabels(app);
    }

    public void drawLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawLabelsRender(app, s);
    }

    public void drawZoneLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawZoneLabelsRender(app, s);
    }

    public void drawPathLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawPathLabelsRender(app, s);
    }

    public void drawStructureLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawStructureLabelsRender(app, s);
    }

    public PGraphics buildLabelLayer(PApplet app, RenderSettings s) {
      return labelRenderer.buildLabelLayer(app, s);
    }

    public void warmLabelFonts(PApplet app, RenderSettings s) {
      labelRenderer.warmLabelFonts(app, s);
    }

    public void drawZoneOutlines(PApplet app) {
      if (model.cells == null || model.zones == null) return;
      model.ensureCellNeighborsComputed();
      final int n = model.cells.size();
      if (n == 0 || model.zones.isEmpty()) return;

      ArrayList<ArrayList<Integer>> zoneForCell = new ArrayList<ArrayList<Integer>>(n);
      for (int i = 0; i < n; i++) {
        zoneForCell.add(new ArrayList<Integer>());
      }
      for (int zi = 0; zi < model.zones.size(); zi++) {
        MapModel.MapZone z = model.zones.get(zi);
        if (z == null || z.cells == null) continue;
        for (int ci : z.cells) {
          if (ci < 0 || ci >= n) continue;
          ArrayList<Integer> list = zoneForCell.get(ci);
          if (!list.contains(zi)) list.add(zi);
        }
      }

      final float eps2 = 1e-6f;

      final float baseW = 2.0f / viewport.zoom;

      final float laneGap = baseW * 0.6f;
      HashSet<String> drawn = new HashSet<String>();
      app.pushStyle();
      app.noFill();

      for (int ci = 0; ci < n; ci++) {
        Cell c = model.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
        ArrayList<Integer> zonesA = zoneForCell.get(ci);
        if (zonesA == null || zonesA.isEmpty()) continue;

        int vc = c.vertices.size();
        for (int e = 0; e < vc; e++) {
          PVector a = c.vertices.get(e);
          PVector b = c.vertices.get((e + 1) % vc);
          String key = undirectedEdgeKey(a, b);
          if (drawn.contains(key)) continue;

          ArrayList<Integer> zonesB = null;
          ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci) : null;
          if (nbs != null) {
            for (int nbIdx : nbs) {
              if (nbIdx < 0 || nbIdx >= n) continue;
              Cell nb = model.cells.get(nbIdx);
              if (nb == null || nb.vertices == null) continue;
              int nv = nb.vertices.size();
              boolean matched = false;
              for (int j = 0; j < nv; j++) {
                PVector na = nb.vertices.get(j);
                PVector nbp = nb.vertices.get((j + 1) % nv);
                boolean match = (model.distSq(a, na) < eps2 && model.distSq(b, nbp) < eps2);
                boolean matchRev = (model.distSq(a, nbp) < eps2 && model.distSq(b, na) < eps2);
                if (match || matchRev) {
                  zonesB = zoneForCell.get(nbIdx);
                  matched = true;
                  break;
                }
              }
              if (matched) break;
            }
          }

          HashSet<Integer> setA = new HashSet<Integer>(zonesA);
          HashSet<Integer> setB = (zonesB != null) ? new HashSet<Integer>(zonesB) : new HashSet<Integer>();

          HashSet<Integer> uniqueA = new HashSet<Integer>(setA); uniqueA.removeAll(setB);
          HashSet<Integer> uniqueB = new HashSet<Integer>(setB); uniqueB.removeAll(setA);

          if (uniqueA.isEmpty() && uniqueB.isEmpty()) {
            drawn.add(key);
            continue;
          }
          
          PVector cenA = model.cellCentroid(c);
          PVector mid = new PVector((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
          PVector edgeDir = new PVector(b.x - a.x, b.y - a.y);
          PVector nrm = new PVector(-edgeDir.y, edgeDir.x);
          float nLen = max(1e-6f, sqrt(nrm.x * nrm.x + nrm.y * nrm.y));
          nrm.mult(1.0f / nLen);
          if (cenA != null) {
            PVector toCenter = PVector.sub(cenA, mid);
            if (toCenter.dot(nrm) < 0) nrm.mult(-1);
          }
          ArrayList<Integer> listA = new ArrayList<Integer>(uniqueA);
          ArrayList<Integer> listB = new ArrayList<Integer>(uniqueB);
          Collections.sort(listA);
          Collections.sort(listB);
          float offsetA = 0f;
          for (int zId : listA) {
            if (zId < 0 || zId >= model.zones.size()) continue;
            float w = baseW;
            float lane = offsetA + (w * 0.5f);
            app.stroke(model.zones.get(zId).col, 255);
            app.strokeWeight(w);
            app.line(a.x + nrm.x * lane, a.y + nrm.y * lane, b.x + nrm.x * lane, b.y + nrm.y * lane);
            offsetA += w + laneGap;
          }

          float offsetB = 0f;
          for (int zId : listB) {
            if (zId < 0 || zId >= model.zones.size()) continue;
            float w = baseW;
            float lane = offsetB + (w * 0.5f);
            app.stroke(model.zones.get(zId).col, 255);
            app.strokeWeight(w);
            app.line(a.x - nrm.x * lane, a.y - nrm.y * lane, b.x - nrm.x * lane, b.y - nrm.y * lane);
            offsetB += w + laneGap;
          }

          drawn.add(key);
        }
      }

      app.popStyle();
    }

    public void drawStructureSnapGuides(PApplet app,
      boolean useWater, boolean useBiomes, boolean useUnderwaterBiomes, boolean useZones, boolean usePaths, boolean useStructures, boolean useElevation,
      int[] zoneMembership, int[] elevBuckets) {
      if (model.cells == null || model.cells.isEmpty()) return;
      model.ensureCellNeighborsComputed();
      app.pushStyle();
      int strokeCol = app.color(60, 120, 220, 190);
      app.stroke(strokeCol);
      app.strokeWeight(2.0f / viewport.zoom);
      app.noFill();

      if (useWater || useBiomes || useUnderwaterBiomes || useZones || useElevation) {
        int n = model.cells.size();
        for (int i = 0; i < n; i++) {
          Cell a = model.cells.get(i);
          ArrayList<Integer> nbs = model.cellNeighbors.get(i);
          if (nbs == null) continue;
          for (int nb : nbs) {
            if (nb <= i) continue;
            Cell b = model.cells.get(nb);
            if (!model.boundaryActiveForSnapping(a, b, i, nb, zoneMembership, elevBuckets,
              useWater, useBiomes, useUnderwaterBiomes, useZones, useElevation)) {
              continue;
            }
            ArrayList<PVector> va = a.vertices;
            ArrayList<PVector> vb = b.vertices;
            if (va == null || vb == null || va.size() < 2 || vb.size() < 2) continue;

            HashSet<String> edgesA = new HashSet<String>();
            int ac = va.size();
            for (int ai = 0; ai < ac; ai++) {
              PVector a0 = va.get(ai);
              PVector a1 = va.get((ai + 1) % ac);
              edgesA.add(undirectedEdgeKey(a0, a1));
            }

            int bc = vb.size();
            for (int bi = 0; bi < bc; bi++) {
              PVector b0 = vb.get(bi);
              PVector b1 = vb.get((bi + 1) % bc);
              String key = undirectedEdgeKey(b0, b1);
              if (edgesA.contains(key)) {
                app.line(b0.x, b0.y, b1.x, b1.y);
                edgesA.remove(key);
              }
            }
          }
        }
      }

      if (usePaths && model.paths != null) {
        app.stroke(strokeCol);
        app.strokeWeight(1.0f / viewport.zoom);
        for (Path p : model.paths) {
          if (p == null || p.routes == null) continue;
          for (ArrayList<PVector> seg : p.routes) {
            if (seg == null || seg.size() < 2) continue;
            for (int i = 0; i < seg.size() - 1; i++) {
              PVector a = seg.get(i);
              PVector b = seg.get(i + 1);
              app.line(a.x, a.y, b.x, b.y);
            }
          }
        }
      }

      if (useStructures && model.structures != null && !model.structures.isEmpty()) {
        app.stroke(strokeCol);
        app.strokeWeight(1.1f / viewport.zoom);
        app.noFill();
        for (Structure s : model.structures) {
          app.pushMatrix();
          app.translate(s.x, s.y);
          app.rotate(s.angle);
          float r = s.size;
          switch (s.shape) {
            case RECT: {
              float w = r;
              float h = (s.aspect != 0) ? (r / max(0.1f, s.aspect)) : r;
              app.rectMode(app.CENTER);
              app.rect(0, 0, w, h);
              break;
            }
            case ELLIPSE:
              app.ellipse(0, 0, r, r);
              break;
            case TRIANGLE: {
              float h = r * 0.866f;
              app.beginShape();
              app.vertex(-r * 0.5f, h * 0.333f);
              app.vertex(r * 0.5f, h * 0.333f);
              app.vertex(0, -h * 0.666f);
              app.endShape(CLOSE);
              break;
            }
            case HEXAGON: {
              float rad = r * 0.5f;
              app.beginShape();
              for (int i = 0; i < 6; i++) {
                float a = radians(60 * i);
                app.vertex(cos(a) * rad, sin(a) * rad);
              }
              app.endShape(CLOSE);
              break;
            }
            default: {
              float sHalf = r * 0.5f;
              app.rectMode(app.CENTER);
              app.rect(0, 0, sHalf * 2f, sHalf * 2f);
              break;
            }
          }
          app.popMatrix();
        }
      }

      app.popStyle();
    }
    
  }

}
