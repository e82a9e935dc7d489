import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

// Main sketch / app shell.
public class Main extends PApplet {

  MapModel mapModel;
  // Tool bar options.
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

  enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }

  int selectedPathIndex = -1;
  PVector pendingPathStart = null;
  boolean snapWaterEnabled = true;
  boolean snapBiomesEnabled = false;
  boolean snapUnderwaterBiomesEnabled = false;
  boolean snapZonesEnabled = true;
  boolean snapPathsEnabled = true;

  // Available placement algorithms for site generation.
  PlacementMode[] placementModes = new PlacementMode[] {
    PlacementMode.GRID, 
    PlacementMode.POISSON, 
    PlacementMode.HEX
  };
  int placementModeIndex = 1; // default Poisson

  int siteTargetCount = 10000;
  float siteFuzz = 0.0f;
  boolean keepPropertiesOnGenerate = false;
  // Active editing selection values persisted between clicks.
  int activeBiomeIndex = 1;
  int activeZoneIndex = 1;
  ZonePaintMode currentBiomePaintMode = ZonePaintMode.ZONE_PAINT;

  float zoneBrushRadius = 0.04f;
  float seaLevel = -0.20f;

  int editingBiomeNameIndex = -1;
  String biomeNameDraft = "";

  int editingZoneNameIndex = -1;
  String zoneNameDraft = "";
  boolean editingZoneComment = false;
  String zoneCommentDraft = "";

  // Biome generation controls.
  String[] biomeGenerateModes = new String[]{
    "Propagation",
    "Reset",
    "Fill gaps",
    "Replace gaps",
    "Fill under",
    "Fill above",
    "Extend",
    "Shrink",
    "Spots",
    "Vary",
    "Slice spot",
    "Full"
  };
  int biomeGenerateModeIndex = 0;   // default: Propagation
  float biomeGenerateValue01 = 0.75f; // DEFAULT: 0.75 (75%)

  int activeSlider = 0; // identifier of the slider currently being dragged

  // Zones list panel layout.
  class ZonesListLayout {
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    IntRect newBtn;
    ArrayList<ZoneRowLayout> rows = new ArrayList<ZoneRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  // Zone definition.
  // ZoneType holds a single biome entry (name, color, pattern).
  class ZoneType {
    String name;
    int col;
    float hue01, sat01, bri01;
    int patternIndex = 0;
    ZoneType(String n, int c) {
      name = n;
      setFromColor(c);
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

  // One row of the Zones list panel.
  class ZoneRowLayout {
    int index;
    IntRect selectRect;
    IntRect nameRect;
    IntRect hueSlider;
    IntRect colorRect;
  }

  // Zones editor panel state.
  // ZonesLayout: rects for Zones editor panel.
  class ZonesLayout {
    IntRect panel;
    int titleY;
    IntRect resetBtn;
    IntRect regenerateBtn;
    IntRect brushSlider;
    IntRect excludeWaterBtn;
    IntRect exclusiveBtn;
    IntRect fourColorBtn;
    IntRect listPanel;
    IntRect commentField;
  }

  // Biomes editor panel state.
  // BiomesLayout: rects for Biomes editor panel.
  class BiomesLayout {
    IntRect panel;
    int titleY;
    IntRect paintBtn, fillBtn;
    // Biome generation controls.
    IntRect genModeSelector; // selector for generation mode
    IntRect genApplyBtn;
    IntRect genValueSlider; // slider for 0..1 value

    // Elevation "Water" button snaps value to current sea level.
    IntRect genValueWaterBtn;
    IntRect addBtn, removeBtn;
    ArrayList<IntRect> swatches = new ArrayList<IntRect>();
    IntRect nameField;
    IntRect hueSlider;
    IntRect satSlider;
    IntRect briSlider;
    IntRect patternSlider;
    IntRect brushSlider;
  }

  // Sites panel layout.
  class SitesLayout {
    IntRect panel;
    int titleY;
    IntRect densitySlider;
    IntRect fuzzSlider;
    IntRect modeSlider;
    IntRect resetBtn;
    IntRect generateBtn;
    IntRect fullGenerateBtn;
    IntRect keepCheckbox;
  }

  // Integer rectangle used for UI hit-testing (edges inclusive).
  class IntRect {
    int x;
    int y;
    int w;
    int h;
    IntRect() {}
    IntRect(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    public boolean contains(int px, int py) {
      return px >= x && px <= x + w && py >= y && py <= y + h;
    }
  }

  // ExportLayout: rects for Export panel.
  class ExportLayout {
    IntRect panel;
    int titleY;
    int bodyY;
    IntRect pngBtn;
    IntRect svgBtn;
    IntRect geoJsonBtn;
    int exportScaleLabelY;
    IntRect setResolutionBtn;
    IntRect mapExportBtn;
    IntRect mapImportBtn;
    int mapSectionY;
    int statusY;
  }

  // DOCK: export/render interaction
  public boolean isInRenderPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_RENDER) return false;
    RenderLayout l = buildRenderLayout();
    return l.panel.contains(mx, my);
  }

  public boolean isInExportPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_EXPORT) return false;
    ExportLayout l = buildExportLayout();
    return l.panel.contains(mx, my);
  }

  public boolean isInActivePanel(int mx, int my) {
    IntRect rr = getActivePanelRect();
    return rr != null && rr.contains(mx, my);
  }

  // Tool selection buttons along the top of the window.
  // DOCK: top toolbar
  public boolean handleToolButtonClick(int my) {
    int barY = 34;
    int barH = 26;
    if (mapModel.isVoronoiBuilding()) {
      showNotice("Please wait for generation to finish...");
      return true;
    }
    if (my >= barY && my <= barY+barH) {
      int x = 10;
      int w = 90;
      String[] labels = new String[] {"Cells", "Elevation", "Biomes", "Zones", "Paths", "Structures", "Labels", "Rendering", "Export"};
      Tool[] tools = new Tool[] {Tool.EDIT_SITES, Tool.EDIT_ELEVATION, Tool.EDIT_BIOMES, Tool.EDIT_ZONES, Tool.EDIT_PATHS, Tool.EDIT_STRUCTURES, Tool.EDIT_LABELS, Tool.EDIT_RENDER, Tool.EDIT_EXPORT};
      for (int i = 0; i < labels.length; i++) {
        final int idx = i;
        IntRect btn = new IntRect(x + i * (w + 5), barY + 2, w, barH - 4);
        if (queueButtonAction(btn, new Runnable() { public void run() {
          selectedPathIndex = -1;
          pendingPathStart = null;
          clearStructureSelection();
          currentTool = tools[idx];
        } })) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  // Handles interaction with the Sites panel sliders, buttons and checkbox.
  // DOCK: sites interaction
  public boolean handleSitesPanelClick(int mx, int my) {
    if (!isInSitesPanel(mx, my)) return false;
    SitesLayout l = buildSitesLayout();
    if (l.densitySlider.contains(mx, my)) {
      float t = (mx - l.densitySlider.x) / (float)l.densitySlider.w;
      int v = round(t * 50000);
      siteTargetCount = constrain(v, 0, 50000);
      activeSlider = 1; // density slider
      return true;
    }
    if (l.fuzzSlider.contains(mx, my)) {
      float t = (mx - l.fuzzSlider.x) / (float)l.fuzzSlider.w;
      t = constrain(t, 0, 1);
      siteFuzz = t * 0.30f;
      activeSlider = 2; // fuzz slider
      return true;
    }
    if (l.modeSlider.contains(mx, my)) {
      int S = max(1, placementModes.length);
      float t = (mx - l.modeSlider.x) / (float)l.modeSlider.w;
      t = constrain(t, 0, 1);
      int modeIdx = round(t * (S - 1));
      placementModeIndex = constrain(modeIdx, 0, placementModes.length - 1);
      activeSlider = 3; // mode slider
      return true;
    }
    if (queueButtonAction(l.resetBtn, new Runnable() { public void run() { resetAllMapData(); } })) return true;
    if (queueButtonAction(l.generateBtn, new Runnable() { public void run() { mapModel.generateSites(currentPlacementMode(), siteTargetCount, keepPropertiesOnGenerate); } })) return true;
    if (queueButtonAction(l.fullGenerateBtn, new Runnable() { public void run() { startFullGenerateFromCells(); } })) return true;
    if (l.keepCheckbox.contains(mx, my)) {
      keepPropertiesOnGenerate = !keepPropertiesOnGenerate;
      return true;
    }
    return false;
  }

  // Handles interactions within the Biomes panel (paint/fill, generate, select biome, name, colors, etc.).
  public boolean handleBiomesPanelClick(int mx, int my) {
    if (!isInBiomesPanel(mx, my)) return false;
    if (mapModel == null || mapModel.biomeTypes == null) return false;
    BiomesLayout l = buildBiomesLayout();

    // Paint/Fill buttons (current paint mode).
    if (queueButtonAction(l.paintBtn, new Runnable() { public void run() { currentBiomePaintMode = ZonePaintMode.ZONE_PAINT; } })) return true;
    if (queueButtonAction(l.fillBtn, new Runnable() { public void run() { currentBiomePaintMode = ZonePaintMode.ZONE_FILL; } })) return true;

    // Generation controls (mode selector, apply, water-value).
    if (l.genModeSelector.contains(mx, my)) {
      int S = biomeGenerateModes.length;
      int denom = max(1, S - 1);
      float t = sliderNorm(l.genModeSelector, mx);
      int idx = round(t * denom);
      idx = constrain(idx, 0, S - 1);
      biomeGenerateModeIndex = idx;
      activeSlider = 65;
      return true;
    }
    if (queueButtonAction(l.genApplyBtn, new Runnable() { public void run() { applyBiomeGeneration(); } })) return true;
    if (queueButtonAction(l.genValueWaterBtn, new Runnable() { public void run() {
      // Water button: snap the generation value to the current sea level.
      float sl = constrain(seaLevel, -1.0f, 1.0f);
      biomeGenerateValue01 = map(sl, -1.0f, 1.0f, 0.0f, 1.0f);
      activeSlider = 66;
    } })) return true;

    // Add / Remove controls for biomes (remove only when removable).
    int N = mapModel.biomeTypes.size();

    if (queueButtonAction(l.addBtn, new Runnable() { public void run() {
      mapModel.addBiomeType();
      activeBiomeIndex = mapModel.biomeTypes.size() - 1;
    } })) return true;

    boolean showRemoveBtn = (N > 1 && activeBiomeIndex > 0);
    if (showRemoveBtn && queueButtonAction(l.removeBtn, new Runnable() { public void run() {
      int removeIndex = activeBiomeIndex;
      mapModel.removeBiomeType(removeIndex);
      int nowCount = mapModel.biomeTypes.size();
      if (nowCount == 0) {
        activeBiomeIndex = 0;
      } else {
        activeBiomeIndex = min(removeIndex - 1, nowCount - 1);
        if (activeBiomeIndex < 0) activeBiomeIndex = 0;
      }
    } })) return true;
    // Biome list: clicking selects.
    N = mapModel.biomeTypes.size();

    if (N == 0) return false;

    for (int i = 0; i < N; i++) {
      IntRect sw = l.swatches.get(i);
      if (sw.contains(mx, my)) {
        activeBiomeIndex = i;
        return true;
      }
    }
    if (l.nameField.contains(mx, my) && activeBiomeIndex >= 0 && activeBiomeIndex < N) {
      editingBiomeNameIndex = activeBiomeIndex;
      biomeNameDraft = mapModel.biomeTypes.get(activeBiomeIndex).name;
      return true;
    }
    if (activeBiomeIndex >= 0 && activeBiomeIndex < N && l.hueSlider.contains(mx, my)) {
      float t = (mx - l.hueSlider.x) / (float)l.hueSlider.w;
      t = constrain(t, 0, 1);
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      active.hue01 = t;
      active.updateColorFromHSB();
      activeSlider = 4;
      return true;
    }
    if (activeBiomeIndex >= 0 && activeBiomeIndex < N && l.patternSlider.contains(mx, my)) {
      int S = max(1, mapModel.biomePatternCount);
      float t = sliderNorm(l.patternSlider, mx);
      int idx = (S > 1) ? round(t * (S - 1)) : 0;
      idx = constrain(idx, 0, S - 1);
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      active.patternIndex = idx;
      activeSlider = 97;
      return true;
    }
    if (l.brushSlider.contains(mx, my)) {
      float t = sliderNorm(l.brushSlider, mx);
      zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
      activeSlider = 5;
      return true;
    }

    if (l.genValueSlider.contains(mx, my)) {
      float t = sliderNorm(l.genValueSlider, mx);
      biomeGenerateValue01 = t;
      activeSlider = 66;
      return true;
    }

    return false;
  }

  // Handles interactions in the Zones editor panel.
  // DOCK: zones interaction
  public boolean handleZonesPanelClick(int mx, int my) {
    if (!isInZonesPanel(mx, my)) return false;
    if (mapModel == null || mapModel.zones == null) return false;
    ZonesLayout l = buildZonesLayout();

    if (l.brushSlider.contains(mx, my)) {
      float t = sliderNorm(l.brushSlider, mx);
      zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
      activeSlider = 19;
      return true;
    }

    if (queueButtonAction(l.excludeWaterBtn, new Runnable() { public void run() {
      if (activeZoneIndex >= 0) {
        mapModel.removeUnderwaterCellsFromZone(activeZoneIndex, seaLevel);
      } else {
        mapModel.removeUnderwaterCellsFromZone(-1, seaLevel);
      }
    } })) return true;
    if (queueButtonAction(l.exclusiveBtn, new Runnable() { public void run() { mapModel.enforceZoneExclusivity(activeZoneIndex); } })) return true;
    if (queueButtonAction(l.fourColorBtn, new Runnable() { public void run() { mapModel.recolorZonesWithFourColors(); } })) return true;
    if (queueButtonAction(l.resetBtn, new Runnable() { public void run() {
  mapModel.resetAllZonesToNone();
  activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;
    if (queueButtonAction(l.regenerateBtn, new Runnable() { public void run() {
  int desired = mapModel.zones.isEmpty() ? 5 : mapModel.zones.size();
  mapModel.regenerateRandomZones(desired);
  activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;

    if (l.commentField.contains(mx, my)) {
    if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) {
    MapModel.MapZone z = mapModel.zones.get(activeZoneIndex);
    zoneCommentDraft = (z != null && z.comment != null) ? z.comment : "";
    editingZoneComment = true;
    } else {
    zoneCommentDraft = "";
    editingZoneComment = false;
    }
      return true;
    }

    editingZoneComment = false;

    return false;
  }

  // Handles clicks in the Zones list panel.
  // DOCK: zones list
  public boolean handleZonesListPanelClick(int mx, int my) {
    if (!isInZonesListPanel(mx, my)) return false;
    ZonesListLayout l = buildZonesListLayout();
    populateZonesRows(l);
    if (queueButtonAction(l.deselectBtn, new Runnable() { public void run() {
      activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;
    if (queueButtonAction(l.newBtn, new Runnable() { public void run() {
      mapModel.addZone();
      activeZoneIndex = mapModel.zones.size() - 1;
    } })) return true;

    for (int i = 0; i < l.rows.size(); i++) {
      ZoneRowLayout r = l.rows.get(i);
      if (r.index < 0 || r.index >= mapModel.zones.size()) continue;
      final MapModel.MapZone az = mapModel.zones.get(r.index);
      if (queueButtonAction(r.selectRect, new Runnable() { public void run() {
      activeZoneIndex = r.index;
      editingZoneNameIndex = -1;
      editingZoneComment = false;
      } })) return true;
      if (queueButtonAction(r.nameRect, new Runnable() { public void run() {
      activeZoneIndex = r.index;
      editingZoneNameIndex = r.index;
      zoneNameDraft = az.name;
      editingZoneComment = false;
      } })) return true;
      if (r.hueSlider.contains(mx, my)) {
        activeZoneIndex = r.index;
        float t = sliderNorm(r.hueSlider, mx);
        az.hue01 = t;
        az.updateColorFromHSB();
        activeSlider = 23;
        return true;
      }
    }
    return false;
  }

  public void paintBiomeAt(float wx, float wy) {
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    c.biomeId = activeBiomeIndex;
  }

  public void fillBiomeAt(float wx, float wy) {
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    mapModel.floodFillBiomeFromCell(c, activeBiomeIndex);
    mapModel.renderer.invalidateBiomeOutlineCache();
  }

  public void paintBiomeBrush(float wx, float wy) {
    if (mapModel.cells == null) return;
    float r2 = zoneBrushRadius * zoneBrushRadius;
    for (Cell c : mapModel.cells) {
      PVector cen = mapModel.cellCentroid(c);
      float dx = cen.x - wx;
      float dy = cen.y - wy;
      float d2 = dx*dx + dy*dy;
      if (d2 <= r2) c.biomeId = activeBiomeIndex;
    }
    mapModel.renderer.invalidateBiomeOutlineCache();
  }

  public void paintZoneAt(float wx, float wy) {
    if (mapModel.zones == null || activeZoneIndex < 0 || activeZoneIndex >= mapModel.zones.size()) return;
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    int idx = mapModel.indexOfCell(c);
    mapModel.addCellToZone(idx, activeZoneIndex);
  }

  public void fillZoneAt(float wx, float wy) {
    if (mapModel.zones == null) return;
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) {
      mapModel.floodFillZone(c, activeZoneIndex);
    } else {
      mapModel.removeCellFromAllZones(mapModel.indexOfCell(c));
    }
  }

  // Paint or clear zones within the brush radius.
  public void paintZoneBrush(float wx, float wy) {
    if (mapModel.zones == null || mapModel.cells == null) return;
    boolean erase = (activeZoneIndex < 0 || activeZoneIndex >= mapModel.zones.size());
    float r2 = zoneBrushRadius * zoneBrushRadius;
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      PVector cen = mapModel.cellCentroid(c);
      float dx = cen.x - wx;
      float dy = cen.y - wy;
      float d2 = dx * dx + dy * dy;
      if (d2 <= r2) {
        if (erase) mapModel.removeCellFromAllZones(ci);
        else mapModel.addCellToZone(ci, activeZoneIndex);
      }
    }
  }

  // Snap Settings panel click handling
  // DOCK: snap settings
  public boolean handleSnapSettingsClick(int mx, int my) {
    SnapSettingsLayout l = buildSnapSettingsLayout();
    if (!l.panel.contains(mx, my)) return false;
    for (int i = 0; i < l.checks.size(); i++) {
      IntRect b = l.checks.get(i);
      if (b.contains(mx, my)) {
        switch(i) {
          case 0: snapWaterEnabled = !snapWaterEnabled; break;
          case 1: snapBiomesEnabled = !snapBiomesEnabled; break;
          case 2: snapUnderwaterBiomesEnabled = !snapUnderwaterBiomesEnabled; break;
          case 3: snapZonesEnabled = !snapZonesEnabled; break;
          case 4: snapPathsEnabled = !snapPathsEnabled; break;
          case 5: snapStructuresEnabled = !snapStructuresEnabled; break;
          case 6: snapElevationEnabled = !snapElevationEnabled; break;
        }
        return true;
      }
    }
    // Range used for elevation snapping.
    if (l.elevationSlider.contains(mx, my)) {
      int minDiv = 2;
      int maxDiv = 24;
      float t = sliderNorm(l.elevationSlider, mx);
      snapElevationDivisions = round(lerp(minDiv, maxDiv, t));
      return true;
    }
    return false;
  }
}
