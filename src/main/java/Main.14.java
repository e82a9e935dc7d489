import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {

  MapModel mapModel;

  
  // ----------------------------
  // Path settings
  // ----------------------------
  int selectedPathIndex = -1;      // selected path in list
  PVector pendingPathStart = null; // waiting for second point
  

  float structureSize = 0.02f;
  float structureAngleOffsetRad = 0; // angle offset in radians

  // Snap configuration for placing structures
  StructureSnapMode structureSnapMode = StructureSnapMode.NEXT_TO_PATH;

  // ---------------------------------
  // Structure appearance presets (applied to new/edited structs)
  // ---------------------------------
  StructureShape structureShape = StructureShape.RECTANGLE;
  float structureAspectRatio = 1.0f;
  float structureHue01 = 0.000f;
  float structureSat01 = 0.000f;
  float structureAlpha01 = 1f;
  float structureStrokePx = 1.4f;

  // Structure panel section collapse states
  boolean structSectionGenOpen = true;
  boolean structSectionSnapOpen = true;
  boolean structSectionAttrOpen = true;

  // Snap parameters (paths, structures, water, biomes, elevation)
  boolean snapWaterEnabled = true;
  boolean snapBiomesEnabled = false;
  boolean snapUnderwaterBiomesEnabled = false; // optional sub-toggle for water biomes
  boolean snapZonesEnabled = true;
  boolean snapPathsEnabled = true;
  boolean snapStructuresEnabled = true;
  boolean snapElevationEnabled = false;
  int snapElevationDivisions = 8;       // number of quantized elevation steps

  // Path type selection for new paths and list UI (0..pathTypes.size-1)
  int activePathTypeIndex = 0;

  // Sea-level threshold
  float seaLevel = -0.2f;

  // Inline label editing
  int editingLabelIndex = -1;      // -1 = no inline edit, otherwise index in labels list
  int selectedLabelIndex = -1;     // -1 = no selection, otherwise selected label
  String labelDraft = "label";
  int editingLabelCommentIndex = -1; // for label comment editing
  // Path inline name and comment editing
  int editingPathNameIndex = -1;
  String pathNameDraft = "";
  int editingPathCommentIndex = -1;

  // Structure selection & inline editing
  HashSet<Integer> selectedStructureIndices = new HashSet<Integer>();
  boolean editingStructureName = false;
  int editingStructureNameIndex = -1;
  String structureNameDraft = "";
  boolean editingStructureComment = false;
  String structureCommentDraft = "";

  // Structure generator params
  int structGenTownCount = 3; // 0..8
  float structGenBuildingDensity = 0.5f; // 0..1

  // Slider drag state
  int activeSlider = 0;

  // ----------------------------
  // Structure Data Classes
  // ----------------------------
  enum StructureSnapMode {
    NONE,
    NEXT_TO_PATH,
    ON_PATH
  }

  enum StructureShape {
    RECTANGLE,
    CIRCLE,
    TRIANGLE,
    HEXAGON
  }

  // ----------------------------
  // Label Data Classes
  // ----------------------------

  enum LabelTarget {
    FREE, BIOME, ZONE, PATH, STRUCTURE
  }

  class MapLabel {
    float x, y;    // world coords
    String text;
    LabelTarget target = LabelTarget.FREE; // type of object this label annotates
    float size = Main.this.labelSizeDefault();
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

    public void draw(PApplet p) {
      if (p == null || text == null || text.length() == 0) return;
      float ts = size / max(1e-6f, viewport.zoom);
      p.pushStyle();
      p.fill(0);
      p.textAlign(CENTER, CENTER);
      p.textSize(ts);
      p.text(text, x, y);
      p.popStyle();
    }
  }

  class LabelsListLayout {
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    ArrayList<LabelRowLayout> rows = new ArrayList<LabelRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class LabelRowLayout {
    int index;
    IntRect selectRect;
    IntRect nameRect;
    IntRect delRect;
  }

  // ----------------------------
  // Layout / UI Classes
  // ----------------------------
  class IntRect {
    int x, y, w, h;
    IntRect() {
    }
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

  // ----------------------------
  // Internal Layout Helper Classes
  // ----------------------------
  class PathsListLayout {
    IntRect panel;
    int titleY;
    IntRect newBtn, deselectBtn;
    ArrayList<PathRowLayout> rows = new ArrayList<PathRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class PathRowLayout {
    int index;
    IntRect selectRect; // whole clickable row
    IntRect nameRect;   // text click region
    IntRect delRect;
    IntRect typeRect;
    int statsY;         // y position to draw stats line
    int statsH;         // height reserved for stats line
  }

  class StructuresLayout {
    IntRect panel;
    int titleY;
    // Sections headers
    IntRect headerGen, headerSnap, headerAttr;
    // Snap options
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider;
    // Attributes fields
    IntRect nameField;
    IntRect commentField;
    IntRect sizeSlider;
    IntRect angleSlider;
    IntRect ratioSlider;
    IntRect shapeSelector;
    IntRect alignmentSelector;
    IntRect hueSlider;
    IntRect alphaSlider;
    IntRect satSlider;
    IntRect strokeSlider;
    // Generator (Town Gen)
    IntRect genTownSlider;
    IntRect genBuildingSlider;
    IntRect genButton;
  }

  public boolean handleLabelsListPanelClick(int mx, int my) {
    if (!isInLabelsListPanel(mx, my)) return false;
    LabelsListLayout layout = buildLabelsListLayout();
    populateLabelsListRows(layout);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        selectedLabelIndex = -1;
        editingLabelIndex = -1;
        editingLabelCommentIndex = -1;
        labelDraft = "label";
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final LabelRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.labels.size()) continue;
      final MapLabel lbl = mapModel.labels.get(row.index);

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          selectedLabelIndex = row.index;
          editingLabelIndex = -1;
          editingLabelCommentIndex = -1;
          labelDraft = lbl.text;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectedLabelIndex = row.index;
          editingLabelIndex = row.index;
          editingLabelCommentIndex = -1;
          labelDraft = lbl.text;
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.labels.remove(row.index);
          if (selectedLabelIndex == row.index) selectedLabelIndex = -1;
          if (editingLabelIndex == row.index) editingLabelIndex = -1;
          labelDraft = "label";
        }
      })) return true;
    }

    return false;
  }

  public LabelTarget nextLabelTarget(LabelTarget lt) {
    switch (lt) {
      case FREE:
        return LabelTarget.BIOME;
      case BIOME:
        return LabelTarget.ZONE;
      case ZONE:
        return LabelTarget.STRUCTURE;
      default:
        return LabelTarget.FREE;
    }
  }

  public boolean handlePathsListPanelClick(int mx, int my) {
    if (!isInPathsListPanel(mx, my)) return false;
    PathsListLayout layout = buildPathsListLayout();
    populatePathsListRows(layout);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        selectedPathIndex = -1;
        pendingPathStart = null;
        editingPathNameIndex = -1;
      }
    })) return true;

    if (queueButtonAction(layout.newBtn, new Runnable() {
      public void run() {
        Path np = new Path();
        np.typeId = activePathTypeIndex;
        np.name = mapModel.defaultPathNameForType(np.typeId);
        mapModel.paths.add(np);
        selectedPathIndex = mapModel.paths.size() - 1;
        activePathTypeIndex = (np.typeId >= 0 && np.typeId < mapModel.pathTypes.size()) ? np.typeId : activePathTypeIndex;
        syncActivePathTypeGlobals();
        editingPathNameIndex = selectedPathIndex;
        pathNameDraft = np.name;
        pendingPathStart = null;
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final PathRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.paths.size()) continue;
      final Path p = mapModel.paths.get(row.index);
      if (p == null) continue;

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          selectedPathIndex = row.index;
          if (p.typeId >= 0 && p.typeId < mapModel.pathTypes.size()) {
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
          editingPathNameIndex = -1;
          editingPathCommentIndex = -1;
          pendingPathStart = null;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectedPathIndex = row.index;
          if (p.typeId >= 0 && p.typeId < mapModel.pathTypes.size()) {
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
          editingPathNameIndex = row.index;
          pathNameDraft = (p.name != null) ? p.name : "";
          editingPathCommentIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.paths.remove(row.index);
          if (selectedPathIndex == row.index) {
            selectedPathIndex = -1;
            pendingPathStart = null;
          } else if (selectedPathIndex > row.index) {
            selectedPathIndex--;
          }
          if (editingPathNameIndex == row.index) editingPathNameIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.typeRect, new Runnable() {
        public void run() {
          if (!mapModel.pathTypes.isEmpty()) {
            p.typeId = (p.typeId + 1) % mapModel.pathTypes.size();
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
        }
      })) return true;
    }

    return false;
  }

  // ------------------------------------------------------------
  // Structures panel click handling (header toggles, fields, sliders, snap options)
  // ------------------------------------------------------------
  public boolean handleStructuresPanelClick(int mx, int my) {
    if (!isInStructuresPanel(mx, my)) return false;

    StructuresLayout layout = buildStructuresLayout();
    StructureSelectionInfo info = gatherStructureSelectionInfo();
    boolean hasSelection = info.hasSelection;

    // Header toggles
    if (queueButtonAction(layout.headerGen, new Runnable() { public void run() { structSectionGenOpen = !structSectionGenOpen; } })) return true;
    if (queueButtonAction(layout.headerSnap, new Runnable() { public void run() { structSectionSnapOpen = !structSectionSnapOpen; } })) return true;
    if (queueButtonAction(layout.headerAttr, new Runnable() { public void run() { structSectionAttrOpen = !structSectionAttrOpen; } })) return true;

    // Generator section interactions
    if (structSectionGenOpen) {
      // Town count slider (0..8)
      if (layout.genTownSlider.contains(mx, my)) {
        float t = sliderNorm(layout.genTownSlider, mx);
        structGenTownCount = constrain(round(t * 8.0f), 0, 8);
        activeSlider = 99;
        return true;
      }
      // Building density slider (0..1)
      if (layout.genBuildingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.genBuildingSlider, mx);
        structGenBuildingDensity = constrain(t, 0.0f, 1.0f);
        activeSlider = 100;
        return true;
      }
      // Generate button
      if (queueButtonAction(layout.genButton, new Runnable() {
        public void run() {
          mapModel.generateStructuresAuto(structGenTownCount, structGenBuildingDensity, seaLevel);
          clearStructureSelection();
        }
      })) return true;
    }

    // Snap checkboxes
    if (structSectionSnapOpen) {
      for (int i = 0; i < layout.snapChecks.size(); i++) {
        IntRect b = layout.snapChecks.get(i);
        if (b.contains(mx, my)) {
          switch (i) {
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
      // Elevation steps slider
      if (layout.snapElevationSlider != null && layout.snapElevationSlider.contains(mx, my)) {
        final int divMin = 2;
        final int divMax = 24;
        float t = sliderNorm(layout.snapElevationSlider, mx);
        snapElevationDivisions = round(lerp(divMin, divMax, t));
        activeSlider = 101;
        return true;
      }
    }

    // Attributes section
    if (!structSectionAttrOpen) return false;

    // Name field: a click elsewhere ends name editing
    if (!layout.nameField.contains(mx, my)) {
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }

    // Name field: set shared name (when nothing item-focused)
    if (layout.nameField.contains(mx, my)) {
      editingStructureName = true;
      editingStructureNameIndex = -1;
      // Prefill draft with shared value if all same
      if (hasSelection && !info.nameMixed) structureNameDraft = info.sharedName; 
      else if (hasSelection && info.nameMixed) structureNameDraft = "";
      return true;
    }
    // Comment field: set shared comment
    if (layout.commentField.contains(mx, my)) {
      editingStructureComment = true;
      if (hasSelection && !info.commentMixed) structureCommentDraft = info.sharedComment; else structureCommentDraft = "";
      return true;
    }
    // Any other click closes shared comment editing
    editingStructureComment = false;

    // Size slider
    if (layout.sizeSlider.contains(mx, my)) {
      float t = sliderNorm(layout.sizeSlider, mx);
      float newSize = constrain(0.01f + t * 0.19f, 0.01f, 0.20f);
      structureSize = newSize;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).size = newSize;
        activeSlider = 24;
        return true;
      }
      activeSlider = 17;
      return true;
    }
    // Angle slider
    if (layout.angleSlider.contains(mx, my)) {
      float t = sliderNorm(layout.angleSlider, mx);
      float angDeg = -180 + t * 360;
      float angRad = radians(angDeg);
      structureAngleOffsetRad = angRad;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).angle = angRad;
        activeSlider = 25;
        return true;
      }
      activeSlider = 20;
      return true;
    }
    // Aspect ratio
    if (layout.ratioSlider.contains(mx, my)) {
      float t = sliderNorm(layout.ratioSlider, mx);
      float newRatio = constrain(0.3f + t * 2.7f, 0.3f, 3.0f);
      structureAspectRatio = newRatio;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).aspect = newRatio;
        activeSlider = 22;
        return true;
      }
      activeSlider = 22;
      return true;
    }
    // Shape selector
    if (layout.shapeSelector.contains(mx, my)) {
      final StructureShape[] shapes = StructureShape.values();
      float t = sliderNorm(layout.shapeSelector, mx);
      int idx = round(t * max(0, shapes.length - 1));
      idx = constrain(idx, 0, shapes.length - 1);
      structureShape = shapes[idx];
      if (hasSelection) {
        for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size()) mapModel.structures.get(si).shape = structureShape;
      }
      activeSlider = 102;
      return true;
    }
    // Alignment selector
    if (layout.alignmentSelector.contains(mx, my)) {
      final StructureSnapMode[] snaps = StructureSnapMode.values();
      float t = sliderNorm(layout.alignmentSelector, mx);
      int idx = round(t * max(0, snaps.length - 1));
      idx = constrain(idx, 0, snaps.length - 1);
      structureSnapMode = snaps[idx];
      if (hasSelection) {
        for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size()) mapModel.structures.get(si).alignment = structureSnapMode;
      }
      activeSlider = 103;
      return true;
    }
    // Hue
    if (layout.hueSlider.contains(mx, my)) {
      float t = sliderNorm(layout.hueSlider, mx);
      structureHue01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setHue(t);
        activeSlider = 26;
        return true;
      }
      activeSlider = 26;
      return true;
    }
    // Saturation
    if (layout.satSlider.contains(mx, my)) {
      float t = sliderNorm(layout.satSlider, mx);
      structureSat01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setSaturation(t);
        activeSlider = 28;
        return true;
      }
      activeSlider = 28;
      return true;
    }
    // Alpha
    if (layout.alphaSlider.contains(mx, my)) {
      float t = sliderNorm(layout.alphaSlider, mx);
      structureAlpha01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setAlpha(t);
        activeSlider = 27;
        return true;
      }
      activeSlider = 27;
      return true;
    }
    // Stroke
    if (layout.strokeSlider.contains(mx, my)) {
      float t = sliderNorm(layout.strokeSlider, mx);
      float w = constrain(0.5f + t * 3.5f, 0.5f, 4.0f);
      structureStrokePx = w;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).strokeWeightPx = w;
        activeSlider = 29;
        return true;
      }
      activeSlider = 29;
      return true;
    }
    return false;
  }

  public boolean handleStructuresListPanelClick(int mx, int my) {
    if (!isInStructuresListPanel(mx,my)) return false;
    StructuresListLayout layout = buildStructuresListLayout();
    int listStartY = layoutStructureDetails(layout);
    populateStructuresListRows(layout, listStartY);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        clearStructureSelection();
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final StructureRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.structures.size()) continue;

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          toggleStructureSelection(row.index);
          editingStructureName = false;
          editingStructureNameIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectStructureExclusive(row.index);
          editingStructureName = true;
          editingStructureNameIndex = row.index;
          Structure target = mapModel.structures.get(row.index);
          structureNameDraft = (target != null && target.name != null) ? target.name : "";
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.structures.remove(row.index);
          shiftStructureSelectionAfterRemoval(row.index);
          if (editingStructureNameIndex == row.index) editingStructureNameIndex = -1; 
          else if (editingStructureNameIndex > row.index) editingStructureNameIndex--;
          if (selectedStructureIndices.isEmpty()) editingStructureName = false;
        }
      })) return true;
    }
    return false;
  }

}
