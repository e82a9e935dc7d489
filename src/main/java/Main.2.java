import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;

// =====================================================
// 1) MAIN
// =====================================================

public class Main extends PApplet {

  // ================= data =================

  MapModel mapModel;

  Tool currentTool = Tool.EDIT_SITES;
  int selectedPathIndex = -1;
  PVector pendingPathStart = null;

  float structureSize = 0.02f;
  float structureAngleOffsetRad = 0f;
  StructureSnapMode structureSnapMode = StructureSnapMode.NEXT_TO_PATH;
  StructureShape structureShape = StructureShape.RECTANGLE;            // default: rectangle
  float structureAspectRatio = 1.0f;
  // Structure stroke style:
  float structureHue01 = 0.0f;
  float structureSat01 = 0.0f;
  float structureAlpha01 = 1.0f;
  float structureStrokePx = 1.4f;

  // ---------------- scrolling lists ----------------
  float zonesListScroll = 0f;
  float pathsListScroll = 0f;

  float structuresListScroll = 0f;

  float labelsListScroll = 0f;

  // ================= render settings (canonical) =================
  RenderSettings renderSettings = new RenderSettings();
  RenderPreset[] renderPresets = buildDefaultRenderPresets();
  int activeBiomeIndex = 1;
  int activeZoneIndex = 1;

  // Elevation tool
  float seaLevel = -0.20f;

  // Render layout/padding
  float renderPaddingPct = 0.01f;

  // ================= full generation / render prep state =================
  boolean fullGenRunning = false;
  int fullGenStep = 0;
  boolean fullGenPrimed = false;
  boolean renderPrepRunning = false;
  boolean renderPrepDone = false;
  boolean renderPrepPrimed = false;

  boolean renderContoursDirty = true;

  // Render-prep: force re-binding of everything on the next render prep.
  boolean renderForceDirtyAll = false;

  // ---------------- Render export preview ----------------
  // Starts dirty so the first preview gets built.
  boolean exportPreviewDirty = true;

  // BIOMES tool action mode index (Apply-style)
  String[] biomeGenerateModes = new String[] {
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

  int biomeGenerateModeIndex = 0;

  // 0..1 maps to an elevation threshold of -1..+1
  float biomeGenerateValue01 = 0.75f;

  // ================= LABELS tool editing state =================
  int editingLabelIndex = -1;
  int selectedLabelIndex = -1;
  String labelDraft = "label";

  // Label comment editing
  int editingLabelCommentIndex = -1;
  String labelCommentDraft = "";

  // ================= PATHS tool editing state =================
  int   editingPathTypeNameIndex = -1;
  int   editingPathNameIndex     = -1;
  int   editingPathCommentIndex  = -1;

  // ================= Structures tool selection state (multi-select) =================
  HashSet<Integer> selectedStructureIndices = new HashSet<Integer>();
  int primaryStructureIndex = -1;
  boolean editingStructureName = false;
  int editingStructureNameIndex = -1;
  String structureNameDraft = "";
  boolean editingStructureComment = false;
  String structureCommentDraft = "";

  // ================= loading =================
  float loadingPct = 0f;

  // ================= progress status =================
  boolean progressActive = false;
  float progressPct = 0f;      // normalized 0..1
  String progressDetail = "";  // short tag
  
  // Default is empty ("").
  String progressStatusMsg = "";

  // ================= small data types =================

  class ZoneType {
    String name;
    int col;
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
      Main.this.rgbToHSB01(c, hsb);
      hue01 = hsb[0];
      sat01 = hsb[1];
      bri01 = hsb[2];
    }

    public void updateColorFromHSB() {
      col = Main.this.hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }
  }
  
  class ZonePreset {
    String name;
    int col;
    ZonePreset(String n, int c) { name = n; col = c; }
  }
  
  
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

  
  // ================= structures tool helpers (selection / panel) =================

  class StructureSelectionInfo {
    boolean hasSelection = false;
    boolean nameMixed = false;
    boolean sizeMixed = false;
    boolean angleMixed = false;
    boolean ratioMixed = false;
    boolean shapeMixed = false;
    boolean alignmentMixed = false;
    boolean hueMixed = false;
    boolean satMixed = false;
    boolean alphaMixed = false;
    boolean strokeMixed = false;
    boolean commentMixed = false;

    String sharedName = "";
    String sharedComment = "";
    float sharedSize = 0.02f;
    float sharedAngleRad = 0f;
    float sharedRatio = 1f;
    StructureShape sharedShape = StructureShape.RECTANGLE;
    StructureSnapMode sharedAlignment = StructureSnapMode.NEXT_TO_PATH;
    float sharedHue = 0f;
    float sharedSat = 0f;
    float sharedAlpha = 1f;
    float sharedStroke = 1.4f;
  }

 class RenderPreset {
    String name;
    RenderSettings values;
    RenderPreset(String n, RenderSettings v) { name = n; values = v; }
  }

public StructureSelectionInfo gatherStructureSelectionInfo() {
    StructureSelectionInfo info = new StructureSelectionInfo();
    // Default to current editor defaults
    info.sharedName = structureNameDraft;
    info.sharedComment = structureCommentDraft;
    info.sharedSize = structureSize;
    info.sharedAngleRad = structureAngleOffsetRad;
    info.sharedRatio = structureAspectRatio;
    info.sharedShape = structureShape;
    info.sharedAlignment = structureSnapMode;
    info.sharedHue = structureHue01;
    info.sharedSat = structureSat01;
    info.sharedAlpha = structureAlpha01;
    info.sharedStroke = structureStrokePx;

    if (mapModel == null || mapModel.structures == null) return info;
    if (selectedStructureIndices == null || selectedStructureIndices.isEmpty()) return info;

    // Clean invalid indices while we inspect.
    ArrayList<Integer> invalid = new ArrayList<Integer>();

    boolean first = true;
    for (int idx : selectedStructureIndices) {
      if (idx < 0 || idx >= mapModel.structures.size()) { invalid.add(Integer.valueOf(idx)); continue; }
      Structure s = mapModel.structures.get(idx);
      if (s == null) { invalid.add(Integer.valueOf(idx)); continue; }

      if (first) {
        info.sharedName = (s.name != null) ? s.name : "";
        info.sharedComment = (s.comment != null) ? s.comment : "";
        info.sharedSize = s.size;
        info.sharedAngleRad = s.angle;
        info.sharedRatio = s.aspect;
        info.sharedShape = s.shape;
        info.sharedAlignment = s.alignment;
        info.sharedHue = s.hue01;
        info.sharedSat = s.sat01;
        info.sharedAlpha = s.alpha01;
        info.sharedStroke = s.strokeWeightPx;
        first = false;
        continue;
      }

      // From here on: compare to shared values, and mark mixed when different.
      if (!info.nameMixed) {
        String nm = (s.name != null) ? s.name : "";
        if (!nm.equals(info.sharedName)) info.nameMixed = true;
      }
      if (!info.commentMixed) {
        String cm = (s.comment != null) ? s.comment : "";
        if (!cm.equals(info.sharedComment)) info.commentMixed = true;
      }
      if (!info.sizeMixed && abs(info.sharedSize - s.size) > 1e-6f) info.sizeMixed = true;
      if (!info.angleMixed && abs(info.sharedAngleRad - s.angle) > 1e-6f) info.angleMixed = true;
      if (!info.ratioMixed && abs(info.sharedRatio - s.aspect) > 1e-6f) info.ratioMixed = true;
      if (!info.shapeMixed && info.sharedShape != s.shape) info.shapeMixed = true;
      if (!info.alignmentMixed && info.sharedAlignment != s.alignment) info.alignmentMixed = true;
      if (!info.hueMixed && abs(info.sharedHue - s.hue01) > 1e-6f) info.hueMixed = true;
      if (!info.satMixed && abs(info.sharedSat - s.sat01) > 1e-6f) info.satMixed = true;
      if (!info.alphaMixed && abs(info.sharedAlpha - s.alpha01) > 1e-6f) info.alphaMixed = true;
      if (!info.strokeMixed && abs(info.sharedStroke - s.strokeWeightPx) > 1e-6f) info.strokeMixed = true;
    }

    for (int idx : invalid) selectedStructureIndices.remove(Integer.valueOf(idx));

    if (first) return info;
    info.hasSelection = true;

    // Sync editor values with the values shared by the whole selection.
    if (!info.nameMixed) structureNameDraft = info.sharedName;
    if (!info.commentMixed) structureCommentDraft = info.sharedComment;
    if (!info.sizeMixed) structureSize = info.sharedSize;
    if (!info.angleMixed) structureAngleOffsetRad = info.sharedAngleRad;
    if (!info.ratioMixed) structureAspectRatio = info.sharedRatio;
    if (!info.shapeMixed) structureShape = info.sharedShape;
    if (!info.alignmentMixed) structureSnapMode = info.sharedAlignment;
    if (!info.hueMixed) structureHue01 = info.sharedHue;
    if (!info.satMixed) structureSat01 = info.sharedSat;
    if (!info.alphaMixed) structureAlpha01 = info.sharedAlpha;
    if (!info.strokeMixed) structureStrokePx = info.sharedStroke;
    return info;
  }

  public boolean isStructureSelected(int idx) {
    return selectedStructureIndices != null && selectedStructureIndices.contains(idx);
  }

  public void clearStructureSelection() {
    if (selectedStructureIndices != null) selectedStructureIndices.clear();
    primaryStructureIndex = -1;
    // Cancel edits tied to previous selection
    editingStructureName = false;
    editingStructureNameIndex = -1;
    editingStructureComment = false;
    // Draft strings are left untouched.
  }

  public void toggleStructureSelection(int idx) {
    if (selectedStructureIndices == null) selectedStructureIndices = new HashSet<Integer>();
    if (selectedStructureIndices.contains(idx)) {
      selectedStructureIndices.remove(idx);
      if (primaryStructureIndex == idx) {
        primaryStructureIndex = selectedStructureIndices.isEmpty() ? -1 : selectedStructureIndices.iterator().next();
      }
    } else {
      selectedStructureIndices.add(idx);
      primaryStructureIndex = idx;
    }
    if (selectedStructureIndices.isEmpty()) {
      // If selection emptied, cancel any edit UI
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }
  }

  public void selectStructureExclusive(int idx) {
    clearStructureSelection();
    if (selectedStructureIndices == null) selectedStructureIndices = new HashSet<Integer>();
    if (idx >= 0) {
      selectedStructureIndices.add(idx);
      primaryStructureIndex = idx;
    }
  }

  public void shiftStructureSelectionAfterRemoval(int removedIdx) {
    if (selectedStructureIndices == null || selectedStructureIndices.isEmpty()) return;
    HashSet<Integer> updated = new HashSet<Integer>();
    for (int idx : selectedStructureIndices) {
      if (idx == removedIdx) continue;
      int adjusted = (idx > removedIdx) ? idx - 1 : idx;
      if (adjusted >= 0) updated.add(adjusted);
    }
    selectedStructureIndices = updated;
    // Keep primary selection if still valid.
    if (!selectedStructureIndices.contains(primaryStructureIndex)) {
      primaryStructureIndex = selectedStructureIndices.isEmpty() ? -1 : selectedStructureIndices.iterator().next();
    }
    if (selectedStructureIndices.isEmpty()) {
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }
  }

  // ================= progress UI helpers =================

public void setProgressStatus(String msg) {
  if (msg == null) msg = "";
  if (!msg.equals(progressStatusMsg)) {
    progressStatusMsg = msg;
  }
}


  public void applyRenderPreset(int idx) {
    if (renderPresets == null || renderPresets.length == 0) return;
    final int clamped = constrain(idx, 0, renderPresets.length - 1);
    RenderPreset p = renderPresets[clamped];
    if (p == null || p.values == null) return;
    renderSettings.applyFrom(p.values);
    renderSettings.activePresetIndex = clamped;
    syncLegacyWaterContourAlpha(renderSettings);
    renderPaddingPct = renderSettings.exportPaddingPct;
      markRenderDirty();
}
  
    public void applyBiomeGeneration() {
    if (mapModel == null || mapModel.cells == null) return;

    final int mode = constrain(biomeGenerateModeIndex, 0, biomeGenerateModes.length - 1);
    final int targetBiome = constrain(activeBiomeIndex, 0, mapModel.biomeTypes.size() - 1);

    // Slider 0..1 maps to an elevation threshold of -1..+1.
    final float val01 = constrain(biomeGenerateValue01, 0, 1);
    final float threshold = lerp(-1f, 1f, val01);

    switch (mode) {
      case 0: // Propagation
        mapModel.resetAllBiomesToNone();
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          final int n = mapModel.cells.size();
          // Slider 0..1 maps to roughly 0.5%..10% of total cells.
          final int minSeeds = max(1, round(n / 200.0f));
          final int maxSeeds = max(1, round(n / 10.0f));
          final int seeds = constrain(round(lerp(minSeeds, maxSeeds, val01)), 1, n);
          mapModel.generateZonesFromSeeds(seeds);
        }
        break;

      case 1: // Reset
        mapModel.setAllBiomesTo(targetBiome);
        break;

      case 2: // Fill gaps
        mapModel.fillGapsFromExistingBiomes();
        break;

      case 3: // Replace gaps (fill only unassigned cells)
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          // Count how many unassigned cells exist.
          int gapCells = 0;
          for (Cell c : mapModel.cells) {
            if (c == null) continue;
            if (c.biomeId == 0) gapCells++;
          }
          if (gapCells > 0) {
            final int minSeeds = max(1, round(gapCells / 200.0f));
            final int maxSeeds = max(1, round(gapCells / 10.0f));
            final int seeds = constrain(round(lerp(minSeeds, maxSeeds, val01)), 1, gapCells);
            mapModel.fillGapsWithNewBiomesByCount(seeds);
          }
        }
        break;


      case 4: // Fill under
        mapModel.fillUnderThreshold(targetBiome, threshold);
        break;

      case 5: // Fill above
        mapModel.fillAboveThreshold(targetBiome, threshold);
        break;

      case 6: { // Extend
        final int steps = max(1, round(lerp(1, 30, val01)));
        for (int i = 0; i < steps; i++) mapModel.extendBiomeOnce(targetBiome);
        break;
      }

      case 7: { // Shrink
        final int steps = max(1, round(lerp(1, 30, val01)));
        for (int i = 0; i < steps; i++) mapModel.shrinkBiomeOnce(targetBiome);
        break;
      }

      case 8: // Spots
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          final int n = mapModel.cells.size();
          final int maxSpots = max(1, min(30, round(n / 200.0f)));
          final int spots = constrain(round(lerp(1, maxSpots, val01)), 1, maxSpots);
          mapModel.placeBiomeSpots(targetBiome, spots, 0.60f);
        }
        break;

      case 9: { // Vary
        final int steps = max(1, round(lerp(1, 20, val01)));
        for (int i = 0; i < steps; i++) mapModel.varyBiomesOnce();
        break;
      }

      case 10: // Slice spot
        mapModel.placeSliceSpot(targetBiome, val01, threshold);
        break;

      default: { // 11: Full
        // Single operation bundle
        final int forestIdx = ensureBiomeType("Forest");
        final int wetIdx    = ensureBiomeType("Wet");
        final int sandIdx   = ensureBiomeType("Sand");
        final int rockIdx   = ensureBiomeType("Rock");
        final int snowIdx   = ensureBiomeType("Snow");
        final int magmaIdx  = ensureBiomeType("Magma");
        final int grassIdx  = ensureBiomeType("Grassland");

        // Reset all biomes if the map has any cell.
        boolean anyCell = false;
        final int n = mapModel.cells.size();
        for (int i = 0; i < n; i++) {
          if (mapModel.cells.get(i) != null) { anyCell = true; break; }
        }
        if (anyCell) mapModel.resetAllBiomesToNone();

        mapModel.fillGapsWithNewBiomes(150f);

        if (magmaIdx >= 0) for (int i = 0; i < 8; i++) mapModel.shrinkBiomeOnce(magmaIdx);
        if (wetIdx >= 0)   for (int i = 0; i < 8; i++) mapModel.shrinkBiomeOnce(wetIdx);

        if (forestIdx >= 0) {
          for (int i = 0; i < 5; i++) {
            mapModel.placeBiomeSpots(forestIdx, 0.50f);
          }
        }

        if (forestIdx >= 0) mapModel.placeSliceSpot(forestIdx, 0.80f, 0.24f);
        if (rockIdx   >= 0) mapModel.placeSliceSpot(rockIdx,   0.80f, 0.36f);

        if (snowIdx  >= 0) mapModel.fillAboveThreshold(snowIdx,  0.48f);
        if (magmaIdx >= 0) mapModel.fillAboveThreshold(magmaIdx, 0.60f);

        if (grassIdx  >= 0) mapModel.extendBiomeOnce(grassIdx);
        if (forestIdx >= 0) mapModel.shrinkBiomeOnce(forestIdx);

        if (wetIdx >= 0) mapModel.fillUnderThreshold(wetIdx, seaLevel);

        if (sandIdx >= 0) for (int i = 0; i < 7; i++) mapModel.placeSliceSpot(sandIdx, 0.80f, seaLevel);

        mapModel.varyBiomesOnce();
        break;
      }
    }

    mapModel.renderer.invalidateBiomeOutlineCache();
    mapModel.snapDirty = true;
  }


/**
 * Starts the Full Map generation flow.
 */
public void startFullGenerateFromCells() {
  if (mapModel == null) return;

  // Prevent re-entry while a full generation is in progress.
  if (fullGenRunning) return;
  fullGenRunning = true;
  fullGenStep = 0;
  fullGenPrimed = false;

  // Start the loading flow.
  loadingPct = 0;
  startLoading();
}
/**
 * Complete MAPMODEL reset.
 * This does NOT auto-generate anything.
 * Shows the loading screen while resetting.
 */
public void resetAllMapData() {
  startLoading();
  
  try {

  // Full clean data objects
  mapModel = new MapModel();
  loadBiomePatternList();
  initBiomeTypes();
  initZones();
  initPathTypes();

  // Reset "current selection" UI
  selectedPathIndex = -1;
  pendingPathStart = null;

  // Clear any multi-select selections / temp selection indices
   clearStructureSelection();
   selectedLabelIndex = -1;

  // Clear editors / drafts
  editingLabelIndex = -1;
  editingLabelCommentIndex = -1;
  labelDraft = "label";
  labelCommentDraft = "";
  
  editingPathNameIndex = -1;
  editingPathCommentIndex = -1;
  editingPathTypeNameIndex = -1;

  // Reset selected lists to defaults
  activeBiomeIndex = 1;
  activeZoneIndex = 1;

  // Reset list scrolls
  labelsListScroll = 0;
  structuresListScroll = 0;
  pathsListScroll = 0;
  zonesListScroll = 0;

  // Make sure nothing attempts to render stale cache
  mapModel.snapDirty = true;
  
  markRenderDirty();
  } finally {
    stopLoading();
    progressActive = false;
    progressDetail = "";
    progressPct = 0f;
  }
}
  
// ================= rendering =================

/**
 * Resets the renderer's render prep and marks the export preview dirty.
 */
public void requestRenderPrep() {
  if (mapModel == null || mapModel.renderer == null) return;
  mapModel.renderer.resetRenderPrep(renderForceDirtyAll);
  renderForceDirtyAll = false;
  renderPrepRunning = false;
  renderPrepDone = true;
  renderPrepPrimed = false;
  exportPreviewDirty = true;
}
/**
 * Trigger contour/preparation work needed for drawing water ripples / contours.
 * Call once when dirty (do NOT run every frame).
 */
public void triggerRenderPrerequisites() {
  if (mapModel == null || renderSettings == null) return;

  // Coast contours (if ripples are enabled)
  if (renderSettings.waterRippleCount > 0
      && renderSettings.waterRippleDistancePx > 1e-4f
      && (renderSettings.waterRippleAlphaStart01 > 1e-4f || renderSettings.waterRippleAlphaEnd01 > 1e-4f)) {
    int baseCols = 200;
    int cols = max(80, min(baseCols, (int)sqrt(max(1, mapModel.cells.size()))));
    int rows = cols;
    mapModel.getCoastDistanceGrid(cols, rows, seaLevel);
  }

  // Elevation cache (if elevation lines enabled)
  if (renderSettings.elevationLinesCount > 0 && renderSettings.elevationLinesAlpha01 > 1e-4f) {
    mapModel.getElevationGridForRender(90, 90, seaLevel);
  }
}

/**
 * Dirty-driven refresh. Only recompute when something actually changed.
 */
public void triggerRenderPrerequisitesIfDirty() {
  if (mapModel == null || renderSettings == null) return;

  // Render contours are controlled by a single dirty flag.
  if (!renderContoursDirty) return;

  // Wait until the contour job has finished.
  if (mapModel.isContourJobRunning()) return;

  // Consume the dirty flag immediately (prevents re-trigger spam).
  renderContoursDirty = false;

  triggerRenderPrerequisites();

  if (currentTool == Tool.EDIT_RENDER || currentTool == Tool.EDIT_LABELS) {
    requestRenderPrep();
  }
}

  public int ensureBiomeType(String name) {
    if (mapModel == null || mapModel.biomeTypes == null || name == null) return -1;

    for (int i = 0; i < mapModel.biomeTypes.size(); i++) {
      ZoneType zt = mapModel.biomeTypes.get(i);
      if (zt != null && zt.name != null && zt.name.equalsIgnoreCase(name)) return i;
    }

    int col = color(200);
    for (ZonePreset p : ZONE_PRESETS) {
      if (p != null && p.name != null && p.name.equalsIgnoreCase(name)) { col = p.col; break; }
    }

    ZoneType z = new ZoneType(name, col);
    z.patternIndex = mapModel.defaultPatternIndexForBiome(mapModel.biomeTypes.size());
    mapModel.biomeTypes.add(z);
    return mapModel.biomeTypes.size() - 1;
  }
  
public float sliderFromElevation(float elev) {
  return constrain(map(elev, -1, 1, 0, 1), 0, 1);
}


  // ================= helpers =================

public int hsb01ToColor(float h, float s, float b) {
  colorMode(HSB, 1.0f);
  int c = color(constrain(h,0,1), constrain(s,0,1), constrain(b,0,1));
  colorMode(RGB, 255);
  return c;
}


  public void settings() {
  size(1300, 800, P2D);
}

}
