import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class Main extends PApplet {

  enum RenderFillType { RENDER_FILL_COLOR, RENDER_FILL_PATTERN, RENDER_FILL_PATTERN_BG }

  enum ElevationLinesStyle { ELEV_LINES_BASIC }

    
  // LABEL FONT SELECTION

  final String[] LABEL_FONT_OPTIONS = {
    "SansSerif",
    "Serif",
    "Monospaced",
    "Arial",
    "Georgia"
  };
  
  float renderPaddingPct = 0.01f;

  class ZoneType {
    String name;
    int col;
    float hue01, sat01, bri01;
  
    // selects which procedural zone pattern to use when pattern fill mode is active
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

  // selected vertices stay size-stable (screen-space), others stay tiny (>= 1px on screen)
  if (this.selected) {
    float rPixels = 6.0f;
    float rWorld = rPixels / Main.this.viewport.zoom;

    app.stroke(0);
    app.strokeWeight(1.0f / Main.this.viewport.zoom);
    app.fill(240, 80, 80);
    app.ellipse(x, y, rWorld, rWorld);
  } else {
    float rPixels = 1.0f;
    float rWorld = max(1.0f / Main.this.viewport.zoom, rPixels / Main.this.viewport.zoom);

    app.noStroke();
    app.fill(40);
    app.ellipse(x, y, rWorld, rWorld);
  }

  app.popStyle();
}
}
  
  // ---- compact JSON helpers (Main scope) ----

  public JSONObject serializeRenderSettings(RenderSettings s) {
    JSONObject r = new JSONObject();

    // current palette (land + water as the "base palette pair")
    r.setFloat("landHue01", s.landHue01);
    r.setFloat("landSat01", s.landSat01);
    r.setFloat("landBri01", s.landBri01);
    r.setFloat("waterHue01", s.waterHue01);
    r.setFloat("waterSat01", s.waterSat01);
    r.setFloat("waterBri01", s.waterBri01);

    // base cell borders
    r.setFloat("cellBorderAlpha01", s.cellBorderAlpha01);
    r.setFloat("cellBorderSizePx", s.cellBorderSizePx); 
    r.setBoolean("cellBorderScaleWithZoom", s.cellBorderScaleWithZoom);
    r.setFloat("cellBorderRefZoom", s.cellBorderRefZoom);
    r.setFloat("backgroundNoiseAlpha01", s.backgroundNoiseAlpha01);

    // biomes
    JSONObject biomes = new JSONObject();
    biomes.setFloat("fillAlpha01", s.biomeFillAlpha01);
    biomes.setFloat("satScale01", s.biomeSatScale01);
    biomes.setFloat("briScale01", s.biomeBriScale01);

    String fillType = "color";
    if (s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN) fillType = "pattern";
    else if (s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN_BG) fillType = "pattern_bg";
    biomes.setString("fillType", fillType);
    biomes.setString("patternName", s.biomePatternName);

    biomes.setFloat("outlineSizePx", s.biomeOutlineSizePx);
    biomes.setFloat("outlineAlpha01", s.biomeOutlineAlpha01);
    biomes.setBoolean("outlineScaleWithZoom", s.biomeOutlineScaleWithZoom);
    biomes.setFloat("outlineRefZoom", s.biomeOutlineRefZoom);

    biomes.setFloat("underwaterAlpha01", s.biomeUnderwaterAlpha01);
    r.setJSONObject("biomes", biomes);

    // lighting + water depth
    JSONObject shading = new JSONObject();
    shading.setFloat("waterDepthAlpha01", s.waterDepthAlpha01);
    shading.setFloat("elevationLightAlpha01", s.elevationLightAlpha01);
    shading.setFloat("elevationLightAzimuthDeg", s.elevationLightAzimuthDeg);
    shading.setFloat("elevationLightAltitudeDeg", s.elevationLightAltitudeDeg);
    shading.setFloat("elevationLightDitherPx", s.elevationLightDitherPx);
    shading.setBoolean("elevationLightDitherScaleWithZoom", s.elevationLightDitherScaleWithZoom);
    shading.setFloat("elevationLightDitherRefZoom", s.elevationLightDitherRefZoom);
    r.setJSONObject("shading", shading);

    // contours + waves + coast
    JSONObject contours = new JSONObject();
    contours.setFloat("waterContourSizePx", s.waterContourSizePx);
    contours.setInt("waterRippleCount", s.waterRippleCount);
    contours.setFloat("waterRippleDistancePx", s.waterRippleDistancePx);
    // water contour ink HSB
    contours.setFloat("waterContourHue01", s.waterContourHue01);
    contours.setFloat("waterContourSat01", s.waterContourSat01);
    contours.setFloat("waterContourBri01", s.waterContourBri01);

    // water contour alpha (legacy key, written from the coast alpha)
    contours.setFloat("waterContourAlpha01", s.waterCoastAlpha01);

    contours.setFloat("waterCoastAlpha01", s.waterCoastAlpha01);
    contours.setFloat("waterCoastSizePx", s.waterCoastSizePx);
    contours.setBoolean("waterCoastScaleWithZoom", s.waterCoastScaleWithZoom);

    contours.setBoolean("waterContourScaleWithZoom", s.waterContourScaleWithZoom);
    contours.setFloat("waterContourRefZoom", s.waterContourRefZoom);

    contours.setFloat("waterRippleAlphaStart01", s.waterRippleAlphaStart01);
    contours.setFloat("waterRippleAlphaEnd01", s.waterRippleAlphaEnd01);

    // water hatch settings
    contours.setFloat("waterHatchAngleDeg", s.waterHatchAngleDeg);
    contours.setFloat("waterHatchLengthPx", s.waterHatchLengthPx);
    contours.setFloat("waterHatchSpacingPx", s.waterHatchSpacingPx);
    contours.setFloat("waterHatchAlpha01", s.waterHatchAlpha01);


    // elevation lines (land contours)
    contours.setInt("elevationLinesCount", s.elevationLinesCount);
    contours.setString("elevationLinesStyle", s.elevationLinesStyle.name());
    contours.setFloat("elevationLinesAlpha01", s.elevationLinesAlpha01);
    contours.setFloat("elevationLinesSizePx", s.elevationLinesSizePx);
    contours.setBoolean("elevationLinesScaleWithZoom", s.elevationLinesScaleWithZoom);
    contours.setFloat("elevationLinesRefZoom", s.elevationLinesRefZoom);
    r.setJSONObject("contours", contours);

    // paths
    JSONObject paths = new JSONObject();
    paths.setFloat("pathSatScale01", s.pathSatScale01);
    paths.setFloat("pathBriScale01", s.pathBriScale01);
    paths.setBoolean("showPaths", s.showPaths);

    paths.setBoolean("pathScaleWithZoom", s.pathScaleWithZoom);
    paths.setFloat("pathScaleRefZoom", s.pathScaleRefZoom);
    r.setJSONObject("paths", paths);

    // zones
    JSONObject zones = new JSONObject();
    zones.setFloat("zoneStrokeAlpha01", s.zoneStrokeAlpha01);
    zones.setFloat("zoneStrokeSizePx", s.zoneStrokeSizePx);
    zones.setFloat("zoneStrokeSatScale01", s.zoneStrokeSatScale01);
    zones.setFloat("zoneStrokeBriScale01", s.zoneStrokeBriScale01);
    zones.setBoolean("zoneStrokeScaleWithZoom", s.zoneStrokeScaleWithZoom);
    zones.setFloat("zoneStrokeRefZoom", s.zoneStrokeRefZoom);
    r.setJSONObject("zones", zones);

    // structures
    JSONObject structures = new JSONObject();
    structures.setBoolean("showStructures", s.showStructures);
    structures.setBoolean("mergeStructures", s.mergeStructures);
    structures.setFloat("structureSatScale01", s.structureSatScale01);
    structures.setFloat("structureAlphaScale01", s.structureAlphaScale01);
    structures.setFloat("structureShadowAlpha01", s.structureShadowAlpha01);
    structures.setBoolean("structureStrokeScaleWithZoom", s.structureStrokeScaleWithZoom);
    structures.setFloat("structureStrokeRefZoom", s.structureStrokeRefZoom);
    r.setJSONObject("structures", structures);

    // labels
    JSONObject labels = new JSONObject();
    labels.setBoolean("showLabelsArbitrary", s.showLabelsArbitrary);
    labels.setBoolean("showLabelsZones", s.showLabelsZones);
    labels.setBoolean("showLabelsPaths", s.showLabelsPaths);
    labels.setBoolean("showLabelsStructures", s.showLabelsStructures);

    labels.setFloat("labelOutlineAlpha01", s.labelOutlineAlpha01);
    labels.setFloat("labelOutlineSizePx", s.labelOutlineSizePx);

    labels.setFloat("labelSizeArbPx", s.labelSizeArbPx);
    labels.setFloat("labelSizeZonePx", s.labelSizeZonePx);
    labels.setFloat("labelSizePathPx", s.labelSizePathPx);
    labels.setFloat("labelSizeStructPx", s.labelSizeStructPx);

    labels.setBoolean("labelOutlineScaleWithZoom", s.labelOutlineScaleWithZoom);
    labels.setInt("labelFontIndex", s.labelFontIndex);
    r.setJSONObject("labels", labels);

    // general / export
    JSONObject general = new JSONObject();
    general.setFloat("exportPaddingPct", s.exportPaddingPct);
    general.setBoolean("antialiasing", s.antialiasing);
    general.setInt("activePresetIndex", s.activePresetIndex);
    r.setJSONObject("general", general);

    return r;
  }

  public void applyRenderSettingsFromJson(JSONObject r, RenderSettings target) {
    if (r == null || target == null) return;

    target.landHue01 = r.getFloat("landHue01", target.landHue01);
    target.landSat01 = r.getFloat("landSat01", target.landSat01);
    target.landBri01 = r.getFloat("landBri01", target.landBri01);
    target.waterHue01 = r.getFloat("waterHue01", target.waterHue01);
    target.waterSat01 = r.getFloat("waterSat01", target.waterSat01);
    target.waterBri01 = r.getFloat("waterBri01", target.waterBri01);

    target.cellBorderAlpha01 = r.getFloat("cellBorderAlpha01", target.cellBorderAlpha01);
    target.cellBorderSizePx = r.getFloat("cellBorderSizePx", target.cellBorderSizePx);
    target.cellBorderScaleWithZoom = r.getBoolean("cellBorderScaleWithZoom", target.cellBorderScaleWithZoom);
    target.cellBorderRefZoom = r.getFloat("cellBorderRefZoom", target.cellBorderRefZoom);
    target.backgroundNoiseAlpha01 = r.getFloat("backgroundNoiseAlpha01", target.backgroundNoiseAlpha01);

    if (r.hasKey("biomes")) {
      JSONObject b = r.getJSONObject("biomes");
      target.biomeFillAlpha01 = b.getFloat("fillAlpha01", target.biomeFillAlpha01);
      target.biomeSatScale01 = b.getFloat("satScale01", target.biomeSatScale01);
      target.biomeBriScale01 = b.getFloat("briScale01", target.biomeBriScale01);

      String ft = b.getString("fillType", "color");
      if ("pattern".equals(ft)) target.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
      else if ("pattern_bg".equals(ft)) target.biomeFillType = RenderFillType.RENDER_FILL_PATTERN_BG;
      else target.biomeFillType = RenderFillType.RENDER_FILL_COLOR;

      target.biomePatternName = b.getString("patternName", target.biomePatternName);

      target.biomeOutlineSizePx = b.getFloat("outlineSizePx", target.biomeOutlineSizePx);
      target.biomeOutlineAlpha01 = b.getFloat("outlineAlpha01", target.biomeOutlineAlpha01);
      target.biomeOutlineScaleWithZoom = b.getBoolean("outlineScaleWithZoom", target.biomeOutlineScaleWithZoom);
      target.biomeOutlineRefZoom = b.getFloat("outlineRefZoom", target.biomeOutlineRefZoom);

      target.biomeUnderwaterAlpha01 = b.getFloat("underwaterAlpha01", target.biomeUnderwaterAlpha01);
    }

    if (r.hasKey("shading")) {
      JSONObject b = r.getJSONObject("shading");
      target.waterDepthAlpha01 = b.getFloat("waterDepthAlpha01", target.waterDepthAlpha01);
      target.elevationLightAlpha01 = b.getFloat("elevationLightAlpha01", target.elevationLightAlpha01);
      target.elevationLightAzimuthDeg = b.getFloat("elevationLightAzimuthDeg", target.elevationLightAzimuthDeg);
      target.elevationLightAltitudeDeg = b.getFloat("elevationLightAltitudeDeg", target.elevationLightAltitudeDeg);
      target.elevationLightDitherPx = b.getFloat("elevationLightDitherPx", target.elevationLightDitherPx);
      target.elevationLightDitherScaleWithZoom = b.getBoolean("elevationLightDitherScaleWithZoom", target.elevationLightDitherScaleWithZoom);
      target.elevationLightDitherRefZoom = b.getFloat("elevationLightDitherRefZoom", target.elevationLightDitherRefZoom);
    }

    if (r.hasKey("contours")) {
      JSONObject b = r.getJSONObject("contours");
      target.waterContourSizePx = b.getFloat("waterContourSizePx", target.waterContourSizePx);
      target.waterRippleCount = b.getInt("waterRippleCount", target.waterRippleCount);
      target.waterRippleDistancePx = b.getFloat("waterRippleDistancePx", target.waterRippleDistancePx);
      // water contour ink HSB
      target.waterContourHue01 = b.getFloat("waterContourHue01", target.waterContourHue01);
      target.waterContourSat01 = b.getFloat("waterContourSat01", target.waterContourSat01);
      target.waterContourBri01 = b.getFloat("waterContourBri01", target.waterContourBri01);

      // legacy key
      target.waterContourAlpha01 = b.getFloat("waterContourAlpha01", target.waterContourAlpha01);

      target.waterCoastAlpha01 = b.getFloat("waterCoastAlpha01", target.waterContourAlpha01);
      target.waterCoastSizePx = b.getFloat("waterCoastSizePx", target.waterCoastSizePx);
      target.waterCoastScaleWithZoom = b.getBoolean("waterCoastScaleWithZoom", target.waterCoastScaleWithZoom);

      target.waterContourScaleWithZoom = b.getBoolean("waterContourScaleWithZoom", target.waterContourScaleWithZoom);
      target.waterContourRefZoom = b.getFloat("waterContourRefZoom", target.waterContourRefZoom);

      target.waterRippleAlphaStart01 = b.getFloat("waterRippleAlphaStart01", target.waterContourAlpha01);
      target.waterRippleAlphaEnd01 = b.getFloat("waterRippleAlphaEnd01", target.waterRippleAlphaStart01);

      // water hatch settings
      target.waterHatchAngleDeg = b.getFloat("waterHatchAngleDeg", target.waterHatchAngleDeg);
      target.waterHatchLengthPx = b.getFloat("waterHatchLengthPx", target.waterHatchLengthPx);
      target.waterHatchSpacingPx = b.getFloat("waterHatchSpacingPx", target.waterHatchSpacingPx);
      target.waterHatchAlpha01 = b.getFloat("waterHatchAlpha01", target.waterHatchAlpha01);

      // keep the legacy contour alpha in sync
      syncLegacyWaterContourAlpha(target);

      
    // elevation lines (land contours)
    target.elevationLinesCount = b.getInt("elevationLinesCount", target.elevationLinesCount);
    String style = b.getString("elevationLinesStyle", target.elevationLinesStyle.name());
    target.elevationLinesStyle = "ELEV_LINES_BASIC".equals(style) ? ElevationLinesStyle.ELEV_LINES_BASIC : target.elevationLinesStyle;
    target.elevationLinesAlpha01 = b.getFloat("elevationLinesAlpha01", target.elevationLinesAlpha01);
    target.elevationLinesSizePx = b.getFloat("elevationLinesSizePx", target.elevationLinesSizePx);
    target.elevationLinesScaleWithZoom = b.getBoolean("elevationLinesScaleWithZoom", target.elevationLinesScaleWithZoom);
    target.elevationLinesRefZoom = b.getFloat("elevationLinesRefZoom", target.elevationLinesRefZoom);
}

    if (r.hasKey("paths")) {
      JSONObject b = r.getJSONObject("paths");
      target.pathSatScale01 = b.getFloat("pathSatScale01", target.pathSatScale01);
      target.pathBriScale01 = b.getFloat("pathBriScale01", target.pathBriScale01);
      target.showPaths = b.getBoolean("showPaths", target.showPaths);

      target.pathScaleWithZoom = b.getBoolean("pathScaleWithZoom", target.pathScaleWithZoom);
      target.pathScaleRefZoom = b.getFloat("pathScaleRefZoom", target.pathScaleRefZoom);
    }

    if (r.hasKey("zones")) {
      JSONObject b = r.getJSONObject("zones");
      target.zoneStrokeAlpha01 = b.getFloat("zoneStrokeAlpha01", target.zoneStrokeAlpha01);
      target.zoneStrokeSizePx = b.getFloat("zoneStrokeSizePx", target.zoneStrokeSizePx);
      target.zoneStrokeSatScale01 = b.getFloat("zoneStrokeSatScale01", target.zoneStrokeSatScale01);
      target.zoneStrokeBriScale01 = b.getFloat("zoneStrokeBriScale01", target.zoneStrokeBriScale01);
      target.zoneStrokeScaleWithZoom = b.getBoolean("zoneStrokeScaleWithZoom", target.zoneStrokeScaleWithZoom);
      target.zoneStrokeRefZoom = b.getFloat("zoneStrokeRefZoom", target.zoneStrokeRefZoom);
    }

    if (r.hasKey("structures")) {
      JSONObject b = r.getJSONObject("structures");
      target.showStructures = b.getBoolean("showStructures", target.showStructures);
      target.mergeStructures = b.getBoolean("mergeStructures", target.mergeStructures);
      target.structureSatScale01 = b.getFloat("structureSatScale01", target.structureSatScale01);
      target.structureAlphaScale01 = b.getFloat("structureAlphaScale01", target.structureAlphaScale01);
      target.structureShadowAlpha01 = b.getFloat("structureShadowAlpha01", target.structureShadowAlpha01);
      target.structureStrokeScaleWithZoom = b.getBoolean("structureStrokeScaleWithZoom", target.structureStrokeScaleWithZoom);
      target.structureStrokeRefZoom = b.getFloat("structureStrokeRefZoom", target.structureStrokeRefZoom);
    }

    if (r.hasKey("labels")) {
      JSONObject b = r.getJSONObject("labels");
      target.showLabelsArbitrary = b.getBoolean("showLabelsArbitrary", target.showLabelsArbitrary);
      target.showLabelsZones = b.getBoolean("showLabelsZones", target.showLabelsZones);
      target.showLabelsPaths = b.getBoolean("showLabelsPaths", target.showLabelsPaths);
      target.showLabelsStructures = b.getBoolean("showLabelsStructures", target.showLabelsStructures);

      target.labelOutlineAlpha01 = b.getFloat("labelOutlineAlpha01", target.labelOutlineAlpha01);
      target.labelOutlineSizePx = b.getFloat("labelOutlineSizePx", target.labelOutlineSizePx);

      target.labelSizeArbPx = b.getFloat("labelSizeArbPx", target.labelSizeArbPx);
      target.labelSizeZonePx = b.getFloat("labelSizeZonePx", target.labelSizeZonePx);
      target.labelSizePathPx = b.getFloat("labelSizePathPx", target.labelSizePathPx);
      target.labelSizeStructPx = b.getFloat("labelSizeStructPx", target.labelSizeStructPx);

      target.labelOutlineScaleWithZoom = b.getBoolean("labelOutlineScaleWithZoom", target.labelOutlineScaleWithZoom);
      target.labelFontIndex = b.getInt("labelFontIndex", target.labelFontIndex);
      if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) target.labelFontIndex = constrain(target.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1);
      else target.labelFontIndex = 0;

    }

    if (r.hasKey("general")) {
      JSONObject b = r.getJSONObject("general");
      target.exportPaddingPct = b.getFloat("exportPaddingPct", target.exportPaddingPct);
      target.antialiasing = b.getBoolean("antialiasing", target.antialiasing);
      target.activePresetIndex = b.getInt("activePresetIndex", target.activePresetIndex);

      // keep legacy variable in sync
      renderPaddingPct = target.exportPaddingPct;
    }
  }

  public JSONArray serializePathTypes(ArrayList<PathType> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      PathType t = list.get(i);
      if (t == null) continue;

      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setString("name", t.name);

      o.setInt("col", t.col);
      o.setFloat("hue01", t.hue01);
      o.setFloat("sat01", t.sat01);
      o.setFloat("bri01", t.bri01);

      o.setFloat("weightPx", t.weightPx);
      o.setFloat("minWeightPx", t.minWeightPx);

      o.setString("routeMode", t.routeMode.name());
      o.setFloat("slopeBias", t.slopeBias);
      o.setBoolean("avoidWater", t.avoidWater);
      o.setBoolean("taperOn", t.taperOn);

      arr.append(o);
    }
    return arr;
  }

  public JSONArray serializeZoneTypes(ArrayList<ZoneType> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      ZoneType z = list.get(i);
      if (z == null) continue;

      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setString("name", z.name);

      o.setInt("col", z.col);
      o.setFloat("hue01", z.hue01);
      o.setFloat("sat01", z.sat01);
      o.setFloat("bri01", z.bri01);

      o.setInt("patternIndex", z.patternIndex);
      arr.append(o);
    }
    return arr;
  }

  public JSONArray serializeSites(ArrayList<Site> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      Site s = list.get(i);
      if (s == null) continue;
      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setFloat("x", s.x);
      o.setFloat("y", s.y);
      o.setBoolean("selected", s.selected);
      arr.append(o);
    }
    return arr;
  }

  
}
