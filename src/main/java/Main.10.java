import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;

public class Main extends PApplet {
  
  
  
  // === Maps Data Model ===
  MapModel mapModel;

  // Structures state
  float structureSize = 0.02f; // normalized base size for new structures
  float structureAngleOffsetRad = 0; // angle in radians for new structures
  StructureSnapMode structureSnapMode = StructureSnapMode.NEXT_TO_PATH; // how future placements should snap
  StructureShape structureShape = StructureShape.RECTANGLE; // future placements shape
  float structureAspectRatio = 1.0f; // width/height for rectangles (1 = square)
  float structureHue01 = 0.0f, structureSat01 = 0.0f, structureAlpha01 = 1.0f; // HSB in [0,1]; alpha as [0,1]
  float structureStrokePx = 1.4f; // outline thickness for new structures
  RenderSettings renderSettings = new RenderSettings();
  RenderPreset[] renderPresets = buildDefaultRenderPresets();
  int snapElevationDivisions = 8; // elevation alignment quantizes to this many levels
  final String[] LABEL_FONT_OPTIONS = new String[] { "SansSerif", "Serif", "Monospaced", "Arial", "Georgia" };

  // Placement state
  PlacementMode[] placementModes = new PlacementMode[] { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX };
  int placementModeIndex = 1; // Default: Poisson Disc
  int siteTargetCount = 10000; // slider: 0–50000
  float siteFuzz = 0.0f; // slider: 0.0–0.3

  // UI state
  int activeBiomeIndex = 1;   // active biome row index
  int activeZoneIndex = 1;    // active zone index
  int activePathTypeIndex = 0; // active path type index
  int pathRouteModeIndex = 1;  // 0=Ends, 1=Pathfind. Default: Pathfind
  float zoneBrushRadius = 0.04f; // normalized radius
  float seaLevel = -0.2f;     // slider range: -1.2..1.2; default -0.2
  float elevationBrushRadius = 0.08f; // normalized radius: 0.01..0.20
  float elevationBrushStrength = 0.05f; // normalized delta applied: 0.005..0.20
  float elevationNoiseScale = 8.0f;     // noise scale slider: 1..12
  float flattestSlopeBias = 0.0f;        // 0..1000
  float renderPaddingPct = 0.01f; // 0..0.10; export padding percentage
  String[] biomeGenerateModes = new String[] { "Propagation", "Reset", "Fill gaps", "Replace gaps", "Fill under", "Fill above", "Extend", "Shrink", "Spots", "Vary", "Slice spot", "Full" };
  int biomeGenerateModeIndex = 0;
  float biomeGenerateValue01 = 0.75f; // normalized [0..1]
  
  // Multi-select state for Structures tab
  HashSet<Integer> selectedStructureIndices = new HashSet<Integer>();

  // Structure Generation UI state
  int structGenTownCount = 3;
  float structGenBuildingDensity = 0.5f;

  // Id of the slider currently being dragged (0 = none)
  int activeSlider = 0;

  class ZonesListLayout {
    IntRect panel; int titleY;
    IntRect deselectBtn, newBtn;
    ArrayList<ZoneRowLayout> rows = new ArrayList<ZoneRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class ZonesLayout {
    IntRect panel; int titleY;
    IntRect resetBtn, regenerateBtn;
    IntRect brushSlider;
    IntRect excludeWaterBtn, exclusiveBtn, fourColorBtn;
    IntRect listPanel;
    IntRect commentField;
  }

  class ZoneType {
    String name;
    int col;
    float hue01, sat01, bri01;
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

  class ZoneRowLayout {
    int index;
    IntRect selectRect, nameRect, hueSlider, colorRect;
  }

  class StructuresLayout {
    IntRect panel; int titleY;
    // Section headers (dropdowns)
    IntRect headerGen, headerSnap, headerAttr;
    // Snapping checkbox options
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider; // slider controlling elevation quantization when "Elevation" snap is enabled
    // Attributes
    IntRect nameField, commentField, sizeSlider, angleSlider, ratioSlider, shapeSelector, alignmentSelector;
    IntRect hueSlider, alphaSlider, satSlider, strokeSlider;
    // Generator
    IntRect genTownSlider, genBuildingSlider, genButton;
  }

  enum StructureSnapMode {
    NONE, NEXT_TO_PATH, ON_PATH
  }

  enum StructureShape {
    RECTANGLE, CIRCLE, TRIANGLE, HEXAGON
  }

  class SitesLayout {
    IntRect panel; int titleY;
    IntRect densitySlider; IntRect fuzzSlider;
    IntRect modeSlider; IntRect resetBtn; IntRect generateBtn; IntRect fullGenerateBtn; IntRect keepCheckbox;
  }

  enum PathRouteMode {
    ENDS, PATHFIND
  }

  // Updates the currently dragged slider value based on mouse position.
  public void updateActiveSlider(int mx, int my) {
    if (my < -99999) return; // my is otherwise unused
    switch (activeSlider) {
      case 1: { // Sites target count
        SitesLayout l = buildSitesLayout();
        float t = sliderNorm(l.densitySlider, mx);
        int newCount = round(t * 50000.0f);
        siteTargetCount = constrain(newCount, 0, 50000);
        break;
      }
      case 2: { // Sites fuzz slider: map 0–1 to 0–0.3
        SitesLayout l = buildSitesLayout();
        float t = sliderNorm(l.fuzzSlider, mx);
        t = constrain(t, 0, 1);
        siteFuzz = t * 0.3f;
        break;
      }
      case 3: { // Placement mode slider: map to discrete index
        SitesLayout l = buildSitesLayout();
        int modeCount = placementModes.length;
        float t = sliderNorm(l.modeSlider, mx);
        t = constrain(t, 0, 1);
        int idx = round(t * max(1, modeCount - 1));
        placementModeIndex = constrain(idx, 0, placementModes.length - 1);
        break;
      }
      case 4: { // Biomes: Hue slider (active biome)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.hueSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          // Preserve sat/bri while changing hue
          active.hue01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case 5: { // Biomes settings brush radius
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.brushSlider, mx);
        t = constrain(t, 0, 1);
        zoneBrushRadius = constrain(0.01f + t * (0.15f - 0.01f), 0.01f, 0.15f);
        break;
      }
      case 6: { // Sea level drag
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.seaSlider, mx);
        t = constrain(t, 0, 1);
        float newSea = lerp(-1.2f, 1.2f, t);
        if (abs(newSea - seaLevel) > 1e-6f) {
          seaLevel = newSea;
          markRenderDirty();
        }
        break;
      }
      case 7: { // Elevation brush radius
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.radiusSlider, mx);
        t = constrain(t, 0, 1);
        elevationBrushRadius = constrain(0.01f + t * (0.20f - 0.01f), 0.01f, 0.20f);
        break;
      }
      case 8: { // Elevation brush strength
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.strengthSlider, mx);
        t = constrain(t, 0, 1);
        elevationBrushStrength = constrain(0.005f + t * (0.20f - 0.005f), 0.005f, 0.20f);
        break;
      }
      case 9: { // Noise scale slider
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.noiseSlider, mx);
        t = constrain(t, 0, 1);
        // Map 0..1 to 1..12
        elevationNoiseScale = constrain(1.0f + t * (12.0f - 1.0f), 1.0f, 12.0f);
        break;
      }
      case 10: { // Paths: Hue (active type)
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeHueSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.hue01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case 11: { // Paths: Sat
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeSatSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.sat01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case 12: { // Paths: Bri
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeBriSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.bri01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case 13: { // Paths: Max weight
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeWeightSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          // Map 0..1 to 0.5..8.0 px
          pt.weightPx = constrain(0.5f + t * (8.0f - 0.5f), 0.5f, 8.0f);
        }
        break;
      }
      case 21: { // Paths: Min weight
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeMinWeightSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          float minW = constrain(0.5f + t * (pt.weightPx - 0.5f), 0.5f, pt.weightPx);
          pt.minWeightPx = minW;
        }
        break;
      }
      case 14: { // Paths: flattest slope bias
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.flattestSlider, mx);
        t = constrain(t, 0, 1);
        flattestSlopeBias = constrain(0.0f + t * 1000.0f, 0.0f, 1000.0f);
        break;
      }
      // === Render tab parallel light sliders ===
      case 15: { // Azimuth 0..360
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAzimuthSlider, mx);
        renderSettings.elevationLightAzimuthDeg = constrain(t * 360.0f, 0, 360);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case 16: { // Altitude 5..80
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAltitudeSlider, mx);
        renderSettings.elevationLightAltitudeDeg = constrain(5 + t * 75.0f, 5, 80);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case 17:
      case 24: { // Structures: Size sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.sizeSlider, mx);
        t = constrain(t, 0, 1);
        float newSize = constrain(0.01f + t * (0.20f - 0.01f), 0.01f, 0.20f);
        structureSize = newSize;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).size = newSize;
        } 
        break;
      }
      case 19: { // Zones brush radius
        ZonesLayout l = buildZonesLayout();
        float t = sliderNorm(l.brushSlider, mx);
        zoneBrushRadius = constrain(0.01f + t * (0.15f - 0.01f), 0.01f, 0.15f);
        break;
      }
      case 20: // Structures: Angle offset
      case 25: { // Structures: Angle offset
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.angleSlider, mx);
        t = constrain(t, 0, 1);
        float angDeg = -180.0f + t * 360.0f;
        float angRad = radians(angDeg);
        structureAngleOffsetRad = angRad;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
            for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).angle = angRad;
          } 
        break;
      }
      case 22: { // Structures: Aspect ratio
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.ratioSlider, mx);
        // Map 0..1 to 0.3..3.0 (width/height)
        float newRatio = constrain(0.3f + t * (3.0f - 0.3f), 0.3f, 3.0f);
        structureAspectRatio = newRatio;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).aspect = newRatio;
        } 
        break;
      }
      case 23: { // Zones: hue slider for active rect on Zones tab
        ZonesListLayout l = buildZonesListLayout();
        populateZonesRows(l);
        if (activeZoneIndex >= 0 && activeZoneIndex < l.rows.size()) {
          ZoneRowLayout row = l.rows.get(activeZoneIndex);
          float t = sliderNorm(row.hueSlider, mx);
          MapModel.MapZone az = mapModel.zones.get(activeZoneIndex);
          az.hue01 = t;
          az.updateColorFromHSB();
        }
        break;
      }
      case 26: { // Structures: Hue sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.hueSlider, mx);
        structureHue01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).setHue(t);
        } 
        break;
      }
      case 27: { // Structures: Alpha sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.alphaSlider, mx);
        structureAlpha01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
           for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())   mapModel.structures.get(idx).setAlpha(t);
        } 
        break;
      }
      case 28: { // Structures: Saturation sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.satSlider, mx);
        structureSat01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).setSaturation(t);
        } 
        break;
      }
      case 29: { // Structures: Stroke sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.strokeSlider, mx);
        float w = constrain(0.5f + t * (4.0f - 0.5f), 0.5f, 4.0f);
        structureStrokePx = w;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).strokeWeightPx = w;
        } 
        break;
      }
      case 30: { // Render: Export Padding slider 0..10%
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.exportPaddingSlider, mx);
        t = constrain(t, 0, 1);
        renderSettings.exportPaddingPct = constrain(t * 0.10f, 0, 0.10f);
        renderPaddingPct = renderSettings.exportPaddingPct;
        break;
      }
      // === Render tab continuous controls ===
      case 32: { // Land Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.landHue01 = sliderNorm(l.landHSB[0], mx);
        break;
      }
      case 33: { // Land Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.landSat01 = sliderNorm(l.landHSB[1], mx);
        break;
      }
      case 34: { // Land Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.landBri01 = sliderNorm(l.landHSB[2], mx);
        break;
      }
      case 35: { // Water Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.waterHue01 = sliderNorm(l.waterHSB[0], mx);
        break;
      }
      case 36: { // Water Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.waterSat01 = sliderNorm(l.waterHSB[1], mx);
        break;
      }
      case 37: { // Water Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.waterBri01 = sliderNorm(l.waterHSB[2], mx);
        break;
      }
      case 38: { // Cell borders Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.cellBordersAlphaSlider, mx);
        renderSettings.cellBorderAlpha01 = t;
        break;
      }
      case 39: { // Biome Fill Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeFillAlphaSlider, mx);
        renderSettings.biomeFillAlpha01 = t;
        break;
      }
      case 40: { // Biome Sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeSatSlider, mx);
        renderSettings.biomeSatScale01 = t;
        break;
      }
      case 41: { // Biome Outline Size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeOutlineSizeSlider, mx);
        renderSettings.biomeOutlineSizePx = constrain(t * 5, 0, 5);
        break;
      }
      case 42: { // Biome Outline Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeOutlineAlphaSlider, mx);
        renderSettings.biomeOutlineAlpha01 = t;
        break;
      }
      case 43: { // Water Depth Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterDepthAlphaSlider, mx);
        renderSettings.waterDepthAlpha01 = t;
        break;
      }
      case 44: { // Elevation Lighting Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAlphaSlider, mx);
        renderSettings.elevationLightAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case 45: { // Water contour Size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterContourSizeSlider, mx);
        renderSettings.waterContourSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 46: { // Water ripple Count
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleCountSlider, mx);
        renderSettings.waterRippleCount = constrain(round(t * 5.0f), 0, 5);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 47: { // Water ripple Distance
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleDistanceSlider, mx);
        renderSettings.waterRippleDistancePx = constrain(t * 40.0f, 0.0f, 40.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 48: { // Water contour Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourHue01 = sliderNorm(l.waterContourHSB[0], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 49: { // Water contour Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourSat01 = sliderNorm(l.waterContourHSB[1], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 50: { // Water contour Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourBri01 = sliderNorm(l.waterContourHSB[2], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 51: { // Water coast alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterContourCoastAlphaSlider, mx);
        renderSettings.waterCoastAlpha01 = t;  // keep new setting authoritative
        syncLegacyWaterContourAlpha(renderSettings);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 52: { // Water ripple Alpha start
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleAlphaStartSlider, mx);
        renderSettings.waterRippleAlphaStart01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 53: { // Water ripple Alpha end
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleAlphaEndSlider, mx);
        renderSettings.waterRippleAlphaEnd01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 54: { // Elevation lines Count
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesCountSlider, mx);
        renderSettings.elevationLinesCount = constrain(round(t * 24.0f), 0, 24);
        markRenderVisualChange();
        break;
      }
      case 55: { // Elevation lines Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesAlphaSlider, mx);
        renderSettings.elevationLinesAlpha01 = t;
        markRenderVisualChange();
        break;
      }
      case 56: { // Path sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.pathSatSlider, mx);
        renderSettings.pathSatScale01 = t;
        break;
      }
      case 57: { // Zone stroke alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneAlphaSlider, mx);
        renderSettings.zoneStrokeAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case 58: { // Zone stroke size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneSizeSlider, mx);
        renderSettings.zoneStrokeSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case 59: { // Zone stroke sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneSatSlider, mx);
        renderSettings.zoneStrokeSatScale01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case 60: { // Labels outline alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsOutlineAlphaSlider, mx);
        renderSettings.labelOutlineAlpha01 = t;
        break;
      }
      
      case 62: { // Biome Bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeBriSlider, mx);
        renderSettings.biomeBriScale01 = t;
        break;
      }
      case 63: { // Zone stroke bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneBriSlider, mx);
        renderSettings.zoneStrokeBriScale01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      // Map the Preset slider position to the active preset index
      case 64: { // Preset array slider
        RenderLayout l = buildRenderLayout();
        if (renderPresets != null && renderPresets.length > 0) {
          int n = max(1, renderPresets.length - 1);
          float t = sliderNorm(l.presetSelector, mx);
          int idx = constrain(round(t * n), 0, renderPresets.length - 1);
          renderSettings.activePresetIndex = idx;
        }
        break;
      }
      case 65: { // Biomes: Generate Mode (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        int modeCount = biomeGenerateModes.length;
        float t = sliderNorm(l.genModeSelector, mx);
        t = constrain(t, 0, 1);
        int idx = round(t * max(1, modeCount - 1));
        biomeGenerateModeIndex = constrain(idx, 0, modeCount - 1);
        break;
      }
      case 66: { // Biomes: Generate Value (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.genValueSlider, mx);
        t = constrain(t, 0, 1);
        biomeGenerateValue01 = t;
        break;
      }
      case 67: { // Biome Underwater Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeUnderwaterAlphaSlider, mx);
        renderSettings.biomeUnderwaterAlpha01 = t;
        break;
      }
      case 68: { // Structures shadow alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.structuresShadowAlphaSlider, mx);
        renderSettings.structureShadowAlpha01 = t;
        break;
      }
      case 69: { // Biomes: Zone Sat (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.satSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.sat01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case 70: { // Biomes: Zone Bri (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.briSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.bri01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case 71: { // Background noise alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.backgroundNoiseSlider, mx);
        renderSettings.backgroundNoiseAlpha01 = t;
        break;
      }
      case 64 + 8: { // Water hatch angle (-90..90)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchAngleSlider, mx);
        renderSettings.waterHatchAngleDeg = constrain(-90f + t * 180f, -90f, 90f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 64 + 9: { // Water hatch length (0..400)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchLengthSlider, mx);
        renderSettings.waterHatchLengthPx = constrain(t * 400f, 0f, 400f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 64 + 10: { // Water hatch spacing (0..120)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchSpacingSlider, mx);
        renderSettings.waterHatchSpacingPx = constrain(t * 120f, 0f, 120f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 64 + 11: { // Water hatch alpha (0..1)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchAlphaSlider, mx);
        renderSettings.waterHatchAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case 64 + 12: { // Elevation lighting dither (0..10)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightDitherSlider, mx);
        renderSettings.elevationLightDitherPx = constrain(t * 10f, 0f, 10f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case 90: { // Paths: bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.pathBriSlider, mx);
        renderSettings.pathBriScale01 = t;
        break;
      }
      case 91: { // Labels outline size (0..16 px)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsOutlineSizeSlider, mx);
        renderSettings.labelOutlineSizePx = round(constrain(t * 16.0f, 0, 16));
        break;
      }
      case 92: { // Labels general size (8..40 px)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsArbSizeSlider, mx);
        renderSettings.labelSizeArbPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case 93: { // Labels zone size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsZoneSizeSlider, mx);
        renderSettings.labelSizeZonePx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case 94: { // Labels path size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsPathSizeSlider, mx);
        renderSettings.labelSizePathPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case 95: { // Labels structure size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsStructSizeSlider, mx);
        renderSettings.labelSizeStructPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case 96: { // Labels font
        RenderLayout l = buildRenderLayout();
        int options = LABEL_FONT_OPTIONS != null ? LABEL_FONT_OPTIONS.length : 0;
        if (options < 1) break;
        float t = sliderNorm(l.labelsFontSelector, mx);
        int idx = constrain(round(t * max(1, options - 1)), 0, options - 1);
        renderSettings.labelFontIndex = idx;
        break;
      }
      case 97: { // Biome: Pattern selector
        BiomesLayout l = buildBiomesLayout();
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          int patCount = max(1, mapModel.biomePatternCount);
          float t = sliderNorm(l.patternSlider, mx);
          int idx = (patCount > 1) ? round(t * (patCount - 1)) : 0;
          idx = constrain(idx, 0, patCount - 1);
          mapModel.biomeTypes.get(activeBiomeIndex).patternIndex = idx;
        }
        break;
      }
      case 98: { // Path: route mode
        PathsLayout l = buildPathsLayout();
        String[] modes = new String[] { "Ends", "Pathfind" };
        int modeCount = modes.length;
        float t = sliderNorm(l.routeSlider, mx);
        int idx = round(t * max(1, modeCount - 1));
        pathRouteModeIndex = constrain(idx, 0, modeCount - 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.routeMode = PathRouteMode.values()[pathRouteModeIndex];
        }
        break;
      }
      case 99: { // Structures: generator town count (0..8)
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.genTownSlider, mx);
        structGenTownCount = constrain(round(t * 8.0f), 0, 8);
        break;
      }
      case 100: { // Structures: generator building density (0..1)
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.genBuildingSlider, mx);
        structGenBuildingDensity = constrain(t, 0, 1);
        break;
      }
      case 101: { // Structures: snap Elevation divisions
        StructuresLayout l = buildStructuresLayout();
        int divMin = 2, divMax = 24;
        float t = sliderNorm(l.snapElevationSlider, mx);
        snapElevationDivisions = round(lerp(divMin, divMax, t));
        break;
      }
      case 102: { // Structures: shape selector
        StructuresLayout l = buildStructuresLayout();
        StructureShape[] shapes = StructureShape.values();
        float t = sliderNorm(l.shapeSelector, mx);
        int idx = round(t * max(0, shapes.length - 1));
        idx = constrain(idx, 0, shapes.length - 1);
        structureShape = shapes[idx];
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size())  mapModel.structures.get(si).shape = structureShape;
        } 
        break;
      }
      case 103: { // Structures: snapping mode selector
        StructuresLayout l = buildStructuresLayout();
        StructureSnapMode[] snaps = StructureSnapMode.values();
        float t = sliderNorm(l.alignmentSelector, mx);
        int idx = round(t * max(0, snaps.length - 1));
        idx = constrain(idx, 0, snaps.length - 1);
        structureSnapMode = snaps[idx];
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size())  mapModel.structures.get(si).alignment = structureSnapMode;
        } 
        break;
      }
      case 104: { // Render: Cell borders size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.cellBordersSizeSlider, mx);
        renderSettings.cellBorderSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
          markRenderVisualChange();
        break;
      }
      case 105: { // Render: Elevation lines size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesSizeSlider, mx);
        renderSettings.elevationLinesSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
          markRenderVisualChange();
        break;
      }
      case 106: { // Render: Water coast size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterCoastSizeSlider, mx);
        renderSettings.waterCoastSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
          markRenderVisualChange();
        break;
      }
      default:
        // no-op for non-slider controls
        break;
    }
  }


}
