import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
  MapModel mapModel;
  RenderSettings renderSettings = new RenderSettings();
  float seaLevel = -0.2f;
  float renderPaddingPct = 0.01f;
  float exportScale = 1.0f;

  // ----------------------------
  // Data model
  // ----------------------------


  class ZoneType {
    String name;
    int col;

    // Stored as 0..1
    float hue01;
    float sat01;
    float bri01;
    int patternIndex = 0;

    ZoneType(String name, int col) {
      this.name = name;
      setFromColor(col);
    }

    public void setFromColor(int c) {
      col = c;
      float[] hsb = new float[3];
      rgbToHSB01(c, hsb);
      hue01 = hsb[0];
      sat01 = hsb[1];
      bri01 = hsb[2];
    }

    public void updateColorFromHSB() {
      col = hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }
  }

  class MapLabel {
    float x, y;
    String text;
    LabelTarget target = LabelTarget.FREE;
    float size = labelSizeDefault();
    String comment = "";

    MapLabel(float x, float y, String text) {
      this.x = x;
      this.y = y;
      this.text = text;
    }

    MapLabel(float x, float y, String text, LabelTarget target) {
      this(x, y, text);
      this.target = target;
    }

    public void draw(PApplet app) {
      if (app == null || text == null || text.length() == 0) return;
      float ts = size / max(1e-6f, viewport.zoom);
      app.pushStyle();
      app.fill(0);
      app.textAlign(CENTER, CENTER);
      app.textSize(ts);
      app.text(text, x, y);
      app.popStyle();
    }
  }
  
  // ----------------------------
// SVG EXPORT (ignores viewport pan/zoom)
// Returns the saved file path, or a "Failed: ..." message on failure
// ----------------------------
public String exportSvg() {
  // --- world bounds -> padded inner bounds -> screen-aspect export
  float worldW = mapModel.maxX - mapModel.minX;
  float worldH = mapModel.maxY - mapModel.minY;
  if (worldW <= 0 || worldH <= 0) return "Failed: invalid world bounds";

  float safePad = constrain(renderPaddingPct, 0.0f, 0.49f);
  float padX = max(0f, safePad) * worldW;
  float padY = max(0f, safePad) * worldH;

  float innerWX = mapModel.minX + padX;
  float innerWY = mapModel.minY + padY;
  float innerWW = worldW - padX * 2f;
  float innerWH = worldH - padY * 2f;
  if (innerWW <= 1e-6f || innerWH <= 1e-6f) return "Failed: export padding too large";

  float innerAspect = innerWW / innerWH;
  float safeScale = max(0.1f, exportScale);

  int pxH = max(1, round(max(1, height) * safeScale));
  int pxW = max(1, round(pxH * innerAspect));
  if (pxW <= 0 || pxH <= 0) return "Failed: export size collapsed";

  float scaleX = pxW / innerWW;
  float scaleY = pxH / innerWH;

  // --- helpers
  java.text.DecimalFormat df = new java.text.DecimalFormat("0.###");
  java.util.function.Function<Float, String> fmt = (Float v) -> df.format(v);
  java.util.function.Function<String, String> esc = (String s) -> {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  };
  java.util.function.Function<Integer, String> toHex = (Integer col) -> {
    int r = (col >> 16) & 255;
    int g = (col >> 8) & 255;
    int b = col & 255;
    return String.format("#%02X%02X%02X", r, g, b);
  };
  java.util.function.Function<PVector, PVector> worldToSvg = (PVector wp) -> {
    return new PVector((wp.x - innerWX) * scaleX, (wp.y - innerWY) * scaleY);
  };

  // Reusable HSB scratch
  float[] hsbScratch = new float[3];

  // Background / water colors from render settings
  RenderSettings s = renderSettings;
  int landRgb  = hsb01ToARGB(s.landHue01,  s.landSat01,  s.landBri01,  1.0f);
  int waterRgb = hsb01ToARGB(s.waterHue01, s.waterSat01, s.waterBri01, 1.0f);
  String landHex  = toHex.apply(landRgb);
  String waterHex = toHex.apply(waterRgb);

  // --- build SVG
  StringBuilder sb = new StringBuilder();
  sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(pxW).append("\" height=\"").append(pxH)
    .append("\" viewBox=\"0 0 ").append(pxW).append(" ").append(pxH).append("\">\n");

  sb.append("  <style>")
    .append("text{font-family:sans-serif;fill:#000;}")
    .append(" .water{fill:").append(waterHex).append(";}")
    .append("</style>\n");

  // Background (land color)
  sb.append("  <g id=\"background\">\n");
  sb.append("    <rect width=\"").append(pxW).append("\" height=\"").append(pxH)
    .append("\" fill=\"").append(landHex).append("\" />\n");
  sb.append("  </g>\n");

  // --- Water (elevation-based)
  sb.append("  <g id=\"water\">\n");
  if (mapModel.cells != null) {
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
      if (c.elevation >= seaLevel) continue;

      // Polygon path
      StringBuilder path = new StringBuilder();
      for (int i = 0; i < c.vertices.size(); i++) {
        PVector p = worldToSvg.apply(c.vertices.get(i));
        path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
      }
      path.append(" Z");
      sb.append("    <path d=\"").append(path.toString())
        .append("\" fill=\"").append(waterHex).append("\" stroke=\"none\" class=\"water\" data-cell-id=\"").append(ci).append("\"/>\n");
    }
  }
  sb.append("  </g>\n");

  // --- Biomes (fill + underwater fill)
  sb.append("  <g id=\"biomes\">\n");
  boolean drawBiomes = (mapModel.cells != null && mapModel.biomeTypes != null && mapModel.biomeTypes.size() > 0
    && (s.biomeFillAlpha01 > 0.0001f || s.biomeUnderwaterAlpha01 > 0.0001f));
  if (drawBiomes) {
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 3) continue;

      boolean isWater = (c.elevation < seaLevel);
      float alpha = isWater ? s.biomeUnderwaterAlpha01 : s.biomeFillAlpha01;
      if (alpha <= 0.0001f) continue;
      if (c.biomeId < 0 || c.biomeId >= mapModel.biomeTypes.size()) continue;

      ZoneType zt = mapModel.biomeTypes.get(c.biomeId);
      if (zt == null) continue;

      // Read biome HSB and multiply by render settings
      rgbToHSB01(zt.col, hsbScratch);
      hsbScratch[1] = constrain(hsbScratch[1] * s.biomeSatScale01, 0f, 1f);
      hsbScratch[2] = constrain(hsbScratch[2] * s.biomeBriScale01, 0f, 1f);
      int rgb = hsb01ToARGB(hsbScratch[0], hsbScratch[1], hsbScratch[2], 1.0f);
      String fill = toHex.apply(rgb);

      StringBuilder path = new StringBuilder();
      for (int i = 0; i < c.vertices.size(); i++) {
        PVector p = worldToSvg.apply(c.vertices.get(i));
        path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
      }
      path.append(" Z");
      sb.append("    <path d=\"").append(path.toString())
        .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(alpha))
        .append("\" stroke=\"none\" class=\"biome biome-").append(c.biomeId).append("\" data-biome-id=\"").append(c.biomeId).append("\" data-cell-id=\"").append(ci).append("\"/>\n");
    }
  }
  sb.append("  </g>\n");

  // Border rect around the export area
  sb.append("  <g id=\"borders\">\n");
  sb.append("    <rect x=\"0\" y=\"0\" width=\"").append(pxW)
    .append("\" height=\"").append(pxH).append("\" fill=\"none\" stroke=\"#000\" stroke-width=\"1\"/>\n");
  sb.append("  </g>\n");

  // --- Zone outlines
  sb.append("  <g id=\"zones\">\n");
  if (s.zoneStrokeAlpha01 > 0.0001f && mapModel.zones != null && mapModel.cells != null) {
    for (int zi = 0; zi < mapModel.zones.size(); zi++) {
      MapModel.MapZone z = mapModel.zones.get(zi);
      if (z == null || z.cells == null) continue;

      // Stroke color: zone color scaled by render settings
      rgbToHSB01(z.col, hsbScratch);
      hsbScratch[1] = constrain(hsbScratch[1] * s.zoneStrokeSatScale01, 0f, 1f);
      hsbScratch[2] = constrain(hsbScratch[2] * s.zoneStrokeBriScale01, 0f, 1f);
      String stroke = toHex.apply(hsb01ToARGB(hsbScratch[0], hsbScratch[1], hsbScratch[2], 1.0f));

      for (int ci : z.cells) {
        if (ci < 0 || ci >= mapModel.cells.size()) continue;
        Cell c = mapModel.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;

        StringBuilder path = new StringBuilder();
        for (int i = 0; i < c.vertices.size(); i++) {
          PVector p = worldToSvg.apply(c.vertices.get(i));
          path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
        }
        path.append(" Z");

        // Boundary (closed polygon)
        sb.append("    <path d=\"").append(path.toString())
          .append("\" fill=\"none\" stroke=\"").append(stroke).append("\" stroke-width=\"1\"")
          .append(" stroke-linejoin=\"round\" stroke-linecap=\"round\" stroke-opacity=\"").append(fmt.apply(s.zoneStrokeAlpha01))
          .append("\" class=\"zone zone-").append(zi).append("\" data-zone-id=\"").append(zi).append("\" data-comment=\"").append(esc.apply(z.comment != null ? z.comment : "")).append("\"/>\n");
      }
    }
  }
  sb.append("  </g>\n");

  // --- Coastlines
  sb.append("  <g id=\"coast\">\n");
  ArrayList<PVector[]> coastSegs = mapModel.collectCoastSegments(seaLevel);
  for (PVector[] seg : coastSegs) {
    if (seg == null || seg.length != 2) continue;
    PVector a = worldToSvg.apply(seg[0]);
    PVector b = worldToSvg.apply(seg[1]);
    sb.append("    <line x1=\"").append(fmt.apply(a.x)).append("\" y1=\"").append(fmt.apply(a.y))
      .append("\" x2=\"").append(fmt.apply(b.x)).append("\" y2=\"").append(fmt.apply(b.y))
      .append("\" stroke=\"").append(waterHex).append("\" stroke-width=\"1\" stroke-linecap=\"round\" class=\"coast\"/>\n");
  }
  sb.append("  </g>\n");

  // --- Paths
  sb.append("  <g id=\"paths\">\n");
  if (s.showPaths && mapModel.paths != null) {
    for (int pi = 0; pi < mapModel.paths.size(); pi++) {
      Path p = mapModel.paths.get(pi);
      if (p == null || p.routes == null || p.routes.isEmpty()) continue;

      int typeCount = (mapModel.pathTypes != null) ? mapModel.pathTypes.size() : 0;
      int typeId = constrain(p.typeId, 0, max(0, typeCount - 1));

      int col = (mapModel.pathTypes != null && typeId >= 0 && typeId < typeCount) ? mapModel.pathTypes.get(typeId).col : color(80);
      float wPx = (mapModel.pathTypes != null && typeId >= 0 && typeId < typeCount) ? mapModel.pathTypes.get(typeId).weightPx : 2.0f;
      String stroke = toHex.apply(col);

      String name = (p.name != null && p.name.length() > 0) ? p.name : "Path";

      for (int ri = 0; ri < p.routes.size(); ri++) {
        ArrayList<PVector> route = p.routes.get(ri);
        if (route == null || route.size() < 2) continue;

        StringBuilder pts = new StringBuilder();
        for (PVector v : route) {
          PVector sp = worldToSvg.apply(v);
          if (pts.length() > 0) pts.append(" ");
          pts.append(fmt.apply(sp.x)).append(",").append(fmt.apply(sp.y));
        }
        sb.append("    <polyline points=\"").append(pts.toString())
          .append("\" fill=\"none\" stroke=\"").append(stroke).append("\" stroke-width=\"").append(fmt.apply(wPx))
          .append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\" class=\"path type-").append(typeId).append("\" data-type-id=\"").append(typeId).append("\" data-path-id=\"").append(pi)
          .append("\" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(p.comment != null ? p.comment : "")).append("\"/>\n");
      }
    }
  }
  sb.append("  </g>\n");

  // --- Structures
  sb.append("  <g id=\"structures\">\n");
  if (s.showStructures && mapModel.structures != null) {
    for (int si = 0; si < mapModel.structures.size(); si++) {
      Structure st = mapModel.structures.get(si);
      if (st == null) continue;

      PVector sp = worldToSvg.apply(new PVector(st.x, st.y));
      float sizePx = st.size * scaleX; // world size projected into SVG space
      float strokePx = st.strokeWeightPx;

      int rgb = st.fillCol;
      String fill = toHex.apply(rgb);

      String name = (st.name != null && st.name.length() > 0) ? st.name : "Structure";
      float angleDeg = degrees(st.angle);

      sb.append("    <g transform=\"translate(").append(fmt.apply(sp.x)).append(",").append(fmt.apply(sp.y)).append(") rotate(").append(fmt.apply(angleDeg)).append(")\" class=\"structure type-").append(st.typeId).append("\" data-type-id=\"").append(st.typeId).append("\" data-structure-id=\"").append(si)
        .append("\" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(st.comment != null ? st.comment : "")).append("\">");

      switch (st.shape) {
        case SQUARE: // rectangle using size and optional aspect
          {
            float w = sizePx;
            float h = (st.aspect != 0.0f) ? sizePx / max(0.1f, st.aspect) : sizePx;
            sb.append("<rect x=\"").append(fmt.apply(-w * 0.5f)).append("\" y=\"").append(fmt.apply(-h * 0.5f))
              .append("\" width=\"").append(fmt.apply(w)).append("\" height=\"").append(fmt.apply(h))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case CIRCLE: // ellipse
          {
            float r = sizePx * 0.5f;
            sb.append("<circle cx=\"0\" cy=\"0\" r=\"").append(fmt.apply(r))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case TRIANGLE: // equilateral
          {
            float r = sizePx;
            float h = r * 0.866f; // ~ sqrt(3)/2
            // Centered near (0,0)
            sb.append("<polygon points=\"")
              .append(fmt.apply(-r * 0.5f)).append(",").append(fmt.apply(h * 0.333f)).append(" ")
              .append(fmt.apply(r * 0.5f)).append(",").append(fmt.apply(h * 0.333f)).append(" ")
              .append(fmt.apply(0.0f)).append(",").append(fmt.apply(-h * 0.666f)).append("\" ")
              .append("fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case HEXAGON:
          {
            float rad = sizePx * 0.5f;
            StringBuilder pts = new StringBuilder();
            for (int v = 0; v < 6; v++) {
              float a = radians(60 * v);
              float vx = cos(a) * rad;
              float vy = sin(a) * rad;
              if (pts.length() > 0) pts.append(" ");
              pts.append(fmt.apply(vx)).append(",").append(fmt.apply(vy));
            }
            sb.append("<polygon points=\"").append(pts.toString()).append("\" ")
              .append("fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        default:
          {
            float w = sizePx, h = sizePx;
            sb.append("<rect x=\"").append(fmt.apply(-w * 0.5f)).append("\" y=\"").append(fmt.apply(-h * 0.5f))
              .append("\" width=\"").append(fmt.apply(w)).append("\" height=\"").append(fmt.apply(h))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;
      }

      sb.append("</g>\n");
    }
  }
  sb.append("  </g>\n");

  // --- Labels
  sb.append("  <g id=\"labels\">\n");

  // compute per-type label sizes from RenderSettings, fallback
  float baseLabelSize = (renderSettings != null && renderSettings.labelSizeZonePx > 0) ? renderSettings.labelSizeZonePx : labelSizeDefault();
  float pathLabelSize = (renderSettings != null && renderSettings.labelSizePathPx > 0) ? renderSettings.labelSizePathPx : baseLabelSize;
  float structLabelSize = (renderSettings != null && renderSettings.labelSizeStructPx > 0) ? renderSettings.labelSizeStructPx : baseLabelSize;
  float arbLabelSize = (renderSettings != null && renderSettings.labelSizeArbPx > 0) ? renderSettings.labelSizeArbPx : labelSizeDefault();

  // Zone labels at centroid
  if (s.showLabelsZones && mapModel.zones != null) {
    for (MapModel.MapZone z : mapModel.zones) {
      if (z == null || z.cells == null || z.cells.isEmpty()) continue;

      float cx = 0f, cy = 0f;
      int count = 0;
      for (int ci : z.cells) {
        if (ci < 0 || ci >= mapModel.cells.size()) continue;
        Cell c = mapModel.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
        PVector cen = mapModel.cellCentroid(c);
        cx += cen.x;
        cy += cen.y;
        count++;
      }
      if (count <= 0) continue;
      cx /= count;
      cy /= count;

      PVector sp = worldToSvg.apply(new PVector(cx, cy));
      String name = (z.name != null && z.name.length() > 0) ? z.name : "Zone";

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(baseLabelSize)).append("\" class=\"label zone\"")
        .append(" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(z.comment != null ? z.comment : "")).append("\">")
        .append(esc.apply(name)).append("</text>\n");
    }
  }

  // Path labels at midpoint of the longest segment
  if (s.showLabelsPaths && mapModel.paths != null) {
    for (int pi = 0; pi < mapModel.paths.size(); pi++) {
      Path p = mapModel.paths.get(pi);
      if (p == null || p.routes == null || p.routes.isEmpty()) continue;

      String txt = (p.name != null && p.name.length() > 0) ? p.name : "Path";

      // find rough midpoint of longest segment
      PVector bestA = null, bestB = null;
      float bestLenSq = -1;
      for (ArrayList<PVector> route : p.routes) {
        if (route == null || route.size() < 2) continue;
        for (int i = 0; i < route.size() - 1; i++) {
          PVector a = route.get(i), b = route.get(i + 1);
          float dx = b.x - a.x, dy = b.y - a.y;
          float lenSq = dx * dx + dy * dy;
          if (lenSq > bestLenSq) {
            bestLenSq = lenSq;
            bestA = a;
            bestB = b;
          }
        }
      }
      if (bestA == null || bestB == null || bestLenSq <= 1e-8f) continue;

      float angle = degrees(atan2(bestB.y - bestA.y, bestB.x - bestA.x));
      // keep text roughly upright-ish for weird angles
      if (angle > 90 || angle < -90) angle += 180;

      float mx = (bestA.x + bestB.x) * 0.5f;
      float my = (bestA.y + bestB.y) * 0.5f;
      PVector sp = worldToSvg.apply(new PVector(mx, my));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(pathLabelSize))
        .append("\" transform=\"rotate(").append(fmt.apply(angle)).append(" ").append(fmt.apply(sp.x)).append(" ").append(fmt.apply(sp.y)).append(")\" class=\"label path\" data-path-id=\"").append(pi).append("\"")
        .append(" data-name=\"").append(esc.apply(txt)).append("\" data-comment=\"").append(esc.apply(p.comment != null ? p.comment : "")).append("\">")
        .append(esc.apply(txt)).append("</text>\n");
    }
  }

  // Structure labels
  if (s.showLabelsStructures && mapModel.structures != null) {
    for (int si = 0; si < mapModel.structures.size(); si++) {
      Structure st = mapModel.structures.get(si);
      if (st == null) continue;
      String txt = (st.name != null && st.name.length() > 0) ? st.name : "Structure";
      PVector sp = worldToSvg.apply(new PVector(st.x, st.y));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(structLabelSize))
        .append("\" class=\"label structure\" data-structure-id=\"").append(si).append("\"")
        .append(" data-name=\"").append(esc.apply(txt)).append("\" data-comment=\"").append(esc.apply(st.comment != null ? st.comment : "")).append("\">")
        .append(esc.apply(txt)).append("</text>\n");
    }
  }

  // Arbitrary labels
  if (s.showLabelsArbitrary && mapModel.labels != null) {
    for (int li = 0; li < mapModel.labels.size(); li++) {
      MapLabel l = mapModel.labels.get(li);
      if (l == null || l.text == null || l.text.length() == 0) continue;
      PVector sp = worldToSvg.apply(new PVector(l.x, l.y));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(arbLabelSize))
        .append("\" class=\"label arbitrary\" data-label-id=\"").append(li).append("\"")
        .append(" data-comment=\"").append(esc.apply(l.comment != null ? l.comment : "")).append("\">")
        .append(esc.apply(l.text)).append("</text>\n");
    }
  }

  sb.append("  </g>\n");

  // --- Legend (minimal)
  sb.append("  <g id=\"legend\">\n");
  float legendX = 12f, legendY = 18f;
  sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
    .append("\" font-size=\"12\" text-anchor=\"start\" dominant-baseline=\"hanging\">Legend</text>\n");

  legendY += 16f;
  if (mapModel.pathTypes != null) {
    for (int i = 0; i < mapModel.pathTypes.size(); i++) {
      PathType pt = mapModel.pathTypes.get(i);
      if (pt == null) continue;
      sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
        .append("\" font-size=\"11\" text-anchor=\"start\" dominant-baseline=\"hanging\" class=\"legend-path type-").append(i).append("\" data-type-id=\"").append(i).append("\">")
        .append("Path type ").append(i).append(": ").append(esc.apply(pt.name != null ? pt.name : "")).append("</text>\n");
      legendY += 14f;
    }
  }

  if (mapModel.structures != null && !mapModel.structures.isEmpty()) {
    sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
      .append("\" font-size=\"12\" text-anchor=\"start\" dominant-baseline=\"hanging\">Structures</text>\n");
    legendY += 14f;
    for (int i = 0; i < mapModel.structures.size(); i++) {
      Structure st = mapModel.structures.get(i);
      if (st == null) continue;
      sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
        .append("\" font-size=\"11\" text-anchor=\"start\" dominant-baseline=\"hanging\" class=\"legend-structure type-").append(st.typeId).append("\" data-type-id=\"").append(st.typeId).append("\" data-structure-id=\"").append(i).append("\">")
        .append(esc.apply(st.name != null ? st.name : "Structure")).append("</text>\n");
      legendY += 14f;
    }
  }
  sb.append("  </g>\n");

  sb.append("</svg>\n");

  // --- save
  String dir = "exports";
  File folder = new File(dir);
  folder.mkdirs();

  String ts = (nf(year(),4,0) + nf(month(),2,0) + nf(day(),2,0) + "_" + nf(hour(),2,0) + nf(minute(),2,0) + nf(second(),2,0));
  String path = dir + File.separator + "map_" + ts + ".svg";

  PrintWriter writer = createWriter(path);
  writer.print(sb.toString());
  writer.flush();
  writer.close();

  return path;
}
}
