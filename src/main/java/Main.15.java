import processing.core.PApplet;

public class Main extends PApplet {
  Viewport viewport;
  MapModel mapModel;

  // ===================== Настройки рендера =====================
  RenderSettings renderSettings = new RenderSettings();

  // ===== Пресеты рендера =====
  RenderPreset[] renderPresets = buildDefaultRenderPresets();
  
  // ===== Fill types =====
  enum RenderFillType { RENDER_FILL_COLOR, RENDER_FILL_PATTERN, RENDER_FILL_PATTERN_BG }

  // ===== Sections for Render panel =====
  boolean renderSectionBaseOpen = false;
  boolean renderSectionBiomesOpen = false;
  boolean renderSectionShadingOpen = false;
  boolean renderSectionCoastlinesOpen = false;
  boolean renderSectionElevationOpen = false;
  boolean renderSectionPathsOpen = false;
  boolean renderSectionZonesOpen = false;
  boolean renderSectionStructuresOpen = false;
  boolean renderSectionLabelsOpen = false;
  boolean renderSectionGeneralOpen = false;

  // Label fonts
  final String[] LABEL_FONT_OPTIONS = new String[] {"SansSerif", "Serif", "Monospaced", "Arial", "Georgia"};
  
  // Отступ экспорта (копия renderSettings.exportPaddingPct)
  float renderPaddingPct = 0.01f;

  // Слайдер, который сейчас зажимаем мышью
  // 0 = нет, 30 = "Отступ погранично" (renderPaddingPct)
  int activeSlider = 0;

  // ===================== Layout rect =====================
  class IntRect {
    int x, y, w, h;
    IntRect() { }
    IntRect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    public boolean contains(int px, int py) {
      return (px >= x && px <= x + w && py >= y && py <= y + h);
    }
  }

  // ===================== Обработчики мыши для панели RENDER =====================

  /**
   * Нажатие мыши по панели рендера.
   */
  public boolean handleRenderPanelClick(int mx, int my) {
    if (!isInRenderPanel(mx, my)) return false;

    RenderLayout layout = buildRenderLayout();

    if (queueButtonAction(layout.headerBase, new Runnable() { public void run() { renderSectionBaseOpen = !renderSectionBaseOpen; } })) return true;
    if (queueButtonAction(layout.headerBiomes, new Runnable() { public void run() { renderSectionBiomesOpen = !renderSectionBiomesOpen; } })) return true;
    if (queueButtonAction(layout.headerShading, new Runnable() { public void run() { renderSectionShadingOpen = !renderSectionShadingOpen; } })) return true;
    if (queueButtonAction(layout.headerCoastlines, new Runnable() { public void run() { renderSectionCoastlinesOpen = !renderSectionCoastlinesOpen; } })) return true;
    if (queueButtonAction(layout.headerElevation, new Runnable() { public void run() { renderSectionElevationOpen = !renderSectionElevationOpen; } })) return true;
    if (queueButtonAction(layout.headerPaths, new Runnable() { public void run() { renderSectionPathsOpen = !renderSectionPathsOpen; } })) return true;
    if (queueButtonAction(layout.headerZones, new Runnable() { public void run() { renderSectionZonesOpen = !renderSectionZonesOpen; } })) return true;
    if (queueButtonAction(layout.headerStructures, new Runnable() { public void run() { renderSectionStructuresOpen = !renderSectionStructuresOpen; } })) return true;
    if (queueButtonAction(layout.headerLabels, new Runnable() { public void run() { renderSectionLabelsOpen = !renderSectionLabelsOpen; } })) return true;
    if (queueButtonAction(layout.headerGeneral, new Runnable() { public void run() { renderSectionGeneralOpen = !renderSectionGeneralOpen; } })) return true;

    // ----- BASE -----
    if (renderSectionBaseOpen) {
      if (layout.landHSB[0].contains(mx, my)) { renderSettings.landHue01 = sliderNorm(layout.landHSB[0], mx); activeSlider = 32; return true; }
      if (layout.landHSB[1].contains(mx, my)) { renderSettings.landSat01 = sliderNorm(layout.landHSB[1], mx); activeSlider = 33; return true; }
      if (layout.landHSB[2].contains(mx, my)) { renderSettings.landBri01 = sliderNorm(layout.landHSB[2], mx); activeSlider = 34; return true; }

      if (layout.waterHSB[0].contains(mx, my)) { renderSettings.waterHue01 = sliderNorm(layout.waterHSB[0], mx); activeSlider = 35; return true; }
      if (layout.waterHSB[1].contains(mx, my)) { renderSettings.waterSat01 = sliderNorm(layout.waterHSB[1], mx); activeSlider = 36; return true; }
      if (layout.waterHSB[2].contains(mx, my)) { renderSettings.waterBri01 = sliderNorm(layout.waterHSB[2], mx); activeSlider = 37; return true; }

      if (layout.cellBordersAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.cellBordersAlphaSlider, mx);
        renderSettings.cellBorderAlpha01 = t;
        activeSlider = 38;
        return true;
      }
      if (layout.cellBordersSizeSlider != null && layout.cellBordersSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.cellBordersSizeSlider, mx);
        renderSettings.cellBorderSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 104;
        markRenderVisualChange();
        return true;
      }
      if (layout.cellBordersScaleCheckbox != null && layout.cellBordersScaleCheckbox.contains(mx, my)) {
        renderSettings.cellBorderScaleWithZoom = !renderSettings.cellBorderScaleWithZoom;
        if (renderSettings.cellBorderScaleWithZoom) {
          renderSettings.cellBorderRefZoom = 600.0f;
        }
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }

      if (layout.backgroundNoiseSlider.contains(mx, my)) {
        float t = sliderNorm(layout.backgroundNoiseSlider, mx);
        renderSettings.backgroundNoiseAlpha01 = t;
        activeSlider = 71;
        return true;
      }

    }

    // ----- BIOMES -----
    if (renderSectionBiomesOpen) {
      if (layout.biomeFillAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeFillAlphaSlider, mx);
        renderSettings.biomeFillAlpha01 = t;
        activeSlider = 39;
        return true;
      }

      if (layout.biomeSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeSatSlider, mx);
        renderSettings.biomeSatScale01 = t;
        activeSlider = 40;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.biomeBriSlider != null && layout.biomeBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeBriSlider, mx);
        renderSettings.biomeBriScale01 = t;
        activeSlider = 62;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }

      for (int i = 0; i < layout.biomeFillTypeButtons.size(); i++) {
        IntRect b = layout.biomeFillTypeButtons.get(i);
        if (b.contains(mx, my)) {
          if (i == 0) renderSettings.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
          else if (i == 1) renderSettings.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
          else renderSettings.biomeFillType = RenderFillType.RENDER_FILL_PATTERN_BG;
          if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
          markRenderVisualChange();
          return true;
        }
      }

      if (layout.biomeOutlineSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeOutlineSizeSlider, mx);
        renderSettings.biomeOutlineSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 41;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.biomeOutlineAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeOutlineAlphaSlider, mx);
        renderSettings.biomeOutlineAlpha01 = t;
        activeSlider = 42;
        return true;
      }
      if (layout.biomeOutlineScaleCheckbox != null && layout.biomeOutlineScaleCheckbox.contains(mx, my)) {
        renderSettings.biomeOutlineScaleWithZoom = !renderSettings.biomeOutlineScaleWithZoom;
        if (renderSettings.biomeOutlineScaleWithZoom) renderSettings.biomeOutlineRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.biomeUnderwaterAlphaSlider != null && layout.biomeUnderwaterAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeUnderwaterAlphaSlider, mx);
        renderSettings.biomeUnderwaterAlpha01 = t;
        activeSlider = 67;
        return true;
      }
    }

    // ----- SHADING -----
    if (renderSectionShadingOpen) {
      if (layout.waterDepthAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterDepthAlphaSlider, mx);
        renderSettings.waterDepthAlpha01 = t;
        activeSlider = 43;
        return true;
      }

      if (layout.lightAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAlphaSlider, mx);
        renderSettings.elevationLightAlpha01 = t;
        activeSlider = 44;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightAzimuthSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAzimuthSlider, mx);
        renderSettings.elevationLightAzimuthDeg = constrain(t * 360.0f, 0.0f, 360.0f);
        activeSlider = 15;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightAltitudeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAltitudeSlider, mx);
        renderSettings.elevationLightAltitudeDeg = constrain(5.0f + t * 75.0f, 5.0f, 80.0f);
        activeSlider = 16;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightDitherSlider != null && layout.lightDitherSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightDitherSlider, mx);
        renderSettings.elevationLightDitherPx = constrain(t * 10.0f, 0.0f, 10.0f);
        activeSlider = 76;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightDitherScaleCheckbox != null && layout.lightDitherScaleCheckbox.contains(mx, my)) {
        renderSettings.elevationLightDitherScaleWithZoom = !renderSettings.elevationLightDitherScaleWithZoom;
        if (renderSettings.elevationLightDitherScaleWithZoom) renderSettings.elevationLightDitherRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
    }

    // ----- COASTLINES -----
    if (renderSectionCoastlinesOpen) {
      if (layout.waterCoastSizeSlider != null && layout.waterCoastSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterCoastSizeSlider, mx);
        renderSettings.waterCoastSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 106;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterCoastScaleCheckbox != null && layout.waterCoastScaleCheckbox.contains(mx, my)) {
        renderSettings.waterCoastScaleWithZoom = !renderSettings.waterCoastScaleWithZoom;
        if (renderSettings.waterCoastScaleWithZoom) renderSettings.waterContourRefZoom = 600.0f;
        markRenderVisualChange();
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markExportPreviewDirty();
        return true;
      }

      if (layout.waterCoastAboveZonesCheckbox != null && layout.waterCoastAboveZonesCheckbox.contains(mx, my)) {
        renderSettings.waterCoastAboveZones = !renderSettings.waterCoastAboveZones;
        markRenderVisualChange();
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markExportPreviewDirty();
        return true;
      }
      if (layout.waterContourCoastAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterContourCoastAlphaSlider, mx);
        renderSettings.waterCoastAlpha01 = t;
        syncLegacyWaterContourAlpha(renderSettings);
        activeSlider = 51;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterContourSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterContourSizeSlider, mx);
        renderSettings.waterContourSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 45;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterContourScaleCheckbox != null && layout.waterContourScaleCheckbox.contains(mx, my)) {
        renderSettings.waterContourScaleWithZoom = !renderSettings.waterContourScaleWithZoom;
        if (renderSettings.waterContourScaleWithZoom) renderSettings.waterContourRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.waterContourHSB[0].contains(mx, my)) { renderSettings.waterContourHue01 = sliderNorm(layout.waterContourHSB[0], mx); activeSlider = 48; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }
      if (layout.waterContourHSB[1].contains(mx, my)) { renderSettings.waterContourSat01 = sliderNorm(layout.waterContourHSB[1], mx); activeSlider = 49; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }
      if (layout.waterContourHSB[2].contains(mx, my)) { renderSettings.waterContourBri01 = sliderNorm(layout.waterContourHSB[2], mx); activeSlider = 50; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }

      if (layout.waterRippleCountSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleCountSlider, mx);
        renderSettings.waterRippleCount = constrain(round(t * 5.0f), 0, 5);
        activeSlider = 46;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleDistanceSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleDistanceSlider, mx);
        renderSettings.waterRippleDistancePx = constrain(t * 40.0f, 0.0f, 40.0f);
        activeSlider = 47;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleAlphaStartSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleAlphaStartSlider, mx);
        renderSettings.waterRippleAlphaStart01 = t;
        activeSlider = 52;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleAlphaEndSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleAlphaEndSlider, mx);
        renderSettings.waterRippleAlphaEnd01 = t;
        activeSlider = 53;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchAngleSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchAngleSlider, mx);
        renderSettings.waterHatchAngleDeg = constrain(-90.0f + t * 180.0f, -90.0f, 90.0f);
        activeSlider = 72;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchLengthSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchLengthSlider, mx);
        renderSettings.waterHatchLengthPx = constrain(t * 400.0f, 0.0f, 400.0f);
        activeSlider = 73;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchSpacingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchSpacingSlider, mx);
        renderSettings.waterHatchSpacingPx = constrain(t * 120.0f, 0.0f, 120.0f);
        activeSlider = 74;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchAlphaSlider, mx);
        renderSettings.waterHatchAlpha01 = t;
        activeSlider = 75;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
    }

    // ----- ELEVATION -----
    if (renderSectionElevationOpen) {
      if (layout.elevationLinesCountSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesCountSlider, mx);
        renderSettings.elevationLinesCount = constrain((int)round(t * 24.0f), 0, 24);
        activeSlider = 54;
        markRenderVisualChange();
        return true;
      }
      if (layout.elevationLinesAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesAlphaSlider, mx);
        renderSettings.elevationLinesAlpha01 = t;
        activeSlider = 55;
        return true;
      }

      if (layout.elevationLinesSizeSlider != null && layout.elevationLinesSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesSizeSlider, mx);
        renderSettings.elevationLinesSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 105;
        markRenderVisualChange();
        return true;
      }
      if (layout.elevationLinesScaleCheckbox != null && layout.elevationLinesScaleCheckbox.contains(mx, my)) {
        renderSettings.elevationLinesScaleWithZoom = !renderSettings.elevationLinesScaleWithZoom;
        if (renderSettings.elevationLinesScaleWithZoom) renderSettings.elevationLinesRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
    }
// ----- PATHS -----
    if (renderSectionPathsOpen) {
      if (layout.pathsShowCheckbox.contains(mx, my)) {
        renderSettings.showPaths = !renderSettings.showPaths;
        return true;
      }
       if (layout.pathsScaleWithZoomCheckbox != null && layout.pathsScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.pathScaleWithZoom = !renderSettings.pathScaleWithZoom;
        if (renderSettings.pathScaleWithZoom) renderSettings.pathScaleRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.pathSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.pathSatSlider, mx);
        renderSettings.pathSatScale01 = t;
        activeSlider = 56;
        return true;
      }
      if (layout.pathBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.pathBriSlider, mx);
        renderSettings.pathBriScale01 = t;
        activeSlider = 90;
        return true;
      }
    }

    // ----- ZONES -----
    if (renderSectionZonesOpen) {
      if (layout.zoneAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneAlphaSlider, mx);
        renderSettings.zoneStrokeAlpha01 = t;
        activeSlider = 57;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneSizeSlider != null && layout.zoneSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneSizeSlider, mx);
        renderSettings.zoneStrokeSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = 58;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneScaleWithZoomCheckbox != null && layout.zoneScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.zoneStrokeScaleWithZoom = !renderSettings.zoneStrokeScaleWithZoom;
        if (renderSettings.zoneStrokeScaleWithZoom) renderSettings.zoneStrokeRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.zoneSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneSatSlider, mx);
        renderSettings.zoneStrokeSatScale01 = t;
        activeSlider = 59;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneBriSlider, mx);
        renderSettings.zoneStrokeBriScale01 = t;
        activeSlider = 63;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
    }
// ----- STRUCTURES -----
    if (renderSectionStructuresOpen) {
      if (layout.structuresShowCheckbox.contains(mx, my)) {
        renderSettings.showStructures = !renderSettings.showStructures;
        return true;
      }
      if (layout.structuresMergeCheckbox.contains(mx, my)) {
        renderSettings.mergeStructures = !renderSettings.mergeStructures;
        return true;
      }
      if (layout.structuresScaleWithZoomCheckbox != null && layout.structuresScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.structureStrokeScaleWithZoom = !renderSettings.structureStrokeScaleWithZoom;
        if (renderSettings.structureStrokeScaleWithZoom) renderSettings.structureStrokeRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.structuresShadowAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.structuresShadowAlphaSlider, mx);
        renderSettings.structureShadowAlpha01 = t;
        activeSlider = 68;
        return true;
      }
    }

    // ----- LABELS -----
    if (renderSectionLabelsOpen) {
      // Arbitrary
      if (layout.labelsArbitraryCheckbox.contains(mx, my)) { renderSettings.showLabelsArbitrary = !renderSettings.showLabelsArbitrary; return true; }
      if (layout.labelsArbSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsArbSizeSlider,mx); renderSettings.labelSizeArbPx = round(constrain(8 + t*32, 4, 80)); activeSlider = 92; return true; }

      // Zones
      if (layout.labelsZonesCheckbox.contains(mx, my)) { renderSettings.showLabelsZones = !renderSettings.showLabelsZones; return true; }
      if (layout.labelsZoneSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsZoneSizeSlider,mx); renderSettings.labelSizeZonePx = round(constrain(8 + t*32, 4, 80)); activeSlider = 93; return true; }

      // Paths
      if (layout.labelsPathsCheckbox.contains(mx, my)) { renderSettings.showLabelsPaths = !renderSettings.showLabelsPaths; return true; }
      if (layout.labelsPathSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsPathSizeSlider,mx); renderSettings.labelSizePathPx = round(constrain(8 + t*32, 4, 80)); activeSlider = 94; return true; }

      // Structures
      if (layout.labelsStructuresCheckbox.contains(mx, my)) { renderSettings.showLabelsStructures = !renderSettings.showLabelsStructures; return true; }
      if (layout.labelsScaleWithZoomCheckbox != null && layout.labelsScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.labelScaleWithZoom = !renderSettings.labelScaleWithZoom;
        if (renderSettings.labelScaleWithZoom) renderSettings.labelScaleRefZoom = 600f;
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsOutlineScaleWithZoomCheckbox != null && layout.labelsOutlineScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.labelOutlineScaleWithZoom = !renderSettings.labelOutlineScaleWithZoom;
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsScaleWithZoomCheckbox != null &&
          mx >= layout.labelsScaleWithZoomCheckbox.x + layout.labelsScaleWithZoomCheckbox.w + 8 &&
          mx <= layout.labelsScaleWithZoomCheckbox.x + layout.labelsScaleWithZoomCheckbox.w + 8 + 80 &&
          my >= layout.labelsScaleWithZoomCheckbox.y && my <= layout.labelsScaleWithZoomCheckbox.y + 14) {
        // Toggle between 1.0 and current Zoom
        if (renderSettings.labelScaleRefZoom != 1.0f) {
          renderSettings.labelScaleRefZoom = 1.0f; // 1:1
        } else {
          renderSettings.labelScaleRefZoom = max(0.1f, viewport.zoom);
        }
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsStructSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsStructSizeSlider,mx); renderSettings.labelSizeStructPx = round(constrain(8 + t*32, 4, 80)); activeSlider = 95; return true; }

      // Outline
      if (layout.labelsOutlineAlphaSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsOutlineAlphaSlider,mx); renderSettings.labelOutlineAlpha01 = t; activeSlider = 60; return true; }
      if (layout.labelsOutlineSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsOutlineSizeSlider,mx); renderSettings.labelOutlineSizePx = round(constrain(t*16, 0, 16)); activeSlider = 91;
        return true; }

      if (layout.labelsFontSelector != null && layout.labelsFontSelector.contains(mx, my)) {
        if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) {
          int n = max(1, LABEL_FONT_OPTIONS.length - 1);
          float t = sliderNorm(layout.labelsFontSelector, mx);
          int idx = constrain(round(t * n), 0, LABEL_FONT_OPTIONS.length - 1);
          renderSettings.labelFontIndex = idx;
          activeSlider = 96;
          if (mapModel != null && mapModel.renderer != null) mapModel.renderer.fontPrepNeeded = true;
          return true;
        }
      }

    }

    // ----- GENERAL -----
    if (renderSectionGeneralOpen) {
      if (layout.exportPaddingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.exportPaddingSlider, mx);
        renderSettings.exportPaddingPct = constrain(t * 0.10f, 0.0f, 0.10f);
        renderPaddingPct = renderSettings.exportPaddingPct;
        activeSlider = 30;
        markExportPreviewDirty();
        return true;
      }
      if (layout.antialiasCheckbox.contains(mx, my)) {
        renderSettings.antialiasing = !renderSettings.antialiasing;
        // Force cache rebuild
        if (mapModel != null && mapModel.renderer != null) {
          mapModel.renderer.invalidateCoastCache();
          mapModel.renderer.invalidateBiomeCache();
          mapModel.renderer.invalidateZoneCache();
          mapModel.renderer.invalidateLightCache();
        }
        markRenderDirty();
        return true;
      }
      if (layout.presetSelector.contains(mx, my) && renderPresets != null && renderPresets.length > 0) {
        int n = max(1, renderPresets.length - 1);
        float t = sliderNorm(layout.presetSelector, mx);
        int idx = constrain(round(t * n), 0, renderPresets.length - 1);
        renderSettings.activePresetIndex = idx;
        activeSlider = 64;
        return true;
      }
      if (queueButtonAction(layout.presetApplyBtn, new Runnable() { public void run() { applyRenderPreset(renderSettings.activePresetIndex); } })) {
        return true;
      }

    }

    return false;
  }

}
