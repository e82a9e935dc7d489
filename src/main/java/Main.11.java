import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

public class Main extends PApplet {

  // Tools list
  enum Tool { EDIT_SITES, EDIT_ELEVATION, EDIT_BIOMES, EDIT_ZONES, EDIT_PATHS, EDIT_STRUCTURES, EDIT_LABELS, EDIT_RENDER, EDIT_EXPORT }

  // Sites panel layout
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

  // Biomes panel layout
  class BiomesLayout {
    IntRect panel;
    int titleY;
    IntRect paintBtn;
    IntRect fillBtn;
    IntRect genModeSelector;
    IntRect genApplyBtn;
    IntRect genValueSlider;
    IntRect genValueWaterBtn;
    IntRect addBtn;
    IntRect removeBtn;
    ArrayList<IntRect> swatches = new ArrayList<IntRect>();
    IntRect nameField;
    IntRect hueSlider;
    IntRect satSlider;
    IntRect briSlider;
    IntRect patternSlider;
    IntRect brushSlider;
  }

  class PathsListLayout {
    IntRect panel;
    int titleY;
    IntRect newBtn;
    IntRect deselectBtn;
    ArrayList<PathRowLayout> rows = new ArrayList<PathRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class LabelsLayout {
    IntRect panel;
    int titleY;
    IntRect genButton;
    IntRect commentField;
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

  // Structures panel layout
  class StructuresLayout {
    IntRect panel;
    int titleY;
    IntRect headerGen;
    IntRect headerSnap;
    IntRect headerAttr;
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider;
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
    IntRect genTownSlider;
    IntRect genBuildingSlider;
    IntRect genButton;
  }

  class StructuresListLayout {
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    ArrayList<StructureRowLayout> rows = new ArrayList<StructureRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  // Zones panel layout
  class ZonesLayout {
    IntRect panel;
    int titleY;
    IntRect resetBtn;
    IntRect regenerateBtn;
    IntRect brushSlider;
    IntRect excludeWaterBtn;
    IntRect exclusiveBtn;
    IntRect fourColorBtn;
    IntRect listPanel;            // zones list area
    IntRect commentField;
  }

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

  Viewport viewport;
  MapModel mapModel;

  // UI State
  Tool currentTool = Tool.EDIT_SITES;
  int selectedPathIndex = -1;
  PVector pendingPathStart = null;
  float structureSize = 0.02f;

  float zonesListScroll = 0;
  float pathsListScroll = 0;
  float structuresListScroll = 0;
  float labelsListScroll = 0;
  int activeZoneIndex = 1;

  // Biomes editing (list rename)
  int editingBiomeNameIndex = -1;
  String biomeNameDraft = "";

  // Zones editing (name and comment)
  int editingZoneNameIndex = -1;
  String zoneNameDraft = "";
  boolean editingZoneComment = false;
  String zoneCommentDraft = "";

  // Labels editing
  int editingLabelIndex = -1;
  String labelDraft = "label";
  int editingLabelCommentIndex = -1;
  String labelCommentDraft = "";

  // Paths list editing state
  int editingPathTypeNameIndex = -1;
  String pathTypeNameDraft = "";
  int editingPathNameIndex = -1;
  String pathNameDraft = "";
  int editingPathCommentIndex = -1;
  String pathCommentDraft = "";

  // Structures editing (singular or multiple selection)
  HashSet<Integer> selectedStructureIndices = new java.util.HashSet<Integer>();
  boolean editingStructureName = false;
  int editingStructureNameIndex = -1;
  String structureNameDraft = "";
  boolean editingStructureComment = false;
  String structureCommentDraft = "";

  public boolean scrollListIfHovered(float wheelCount) {
    int deltaPx = round(wheelCount * 24f);
    if (deltaPx == 0) return false;

    // Zones list
    if (currentTool == Tool.EDIT_ZONES && isInZonesListPanel(mouseX, mouseY)) {
      ZonesListLayout l = buildZonesListLayout();
      int startY = l.newBtn.y + l.newBtn.h + 12;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 28;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.zones != null) ? mapModel.zones.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        zonesListScroll = clampScroll(zonesListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Paths list
    if (currentTool == Tool.EDIT_PATHS && isInPathsListPanel(mouseX, mouseY)) {
      PathsListLayout l = buildPathsListLayout();
      int startY = l.newBtn.y + l.newBtn.h + 12;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int textH = ceil(textAscent() + textDescent());
      int nameH = max(20, textH + 8);
      int typeH = max(16, textH + 6);
      int statsH = max(14, textH);
      int rowGap = 10;
      int rowTotal = nameH + 6 + typeH + 4 + statsH + rowGap;
      int total = (mapModel != null && mapModel.paths != null) ? mapModel.paths.size() : 0;
      int contentH = total > 0 ? total * rowTotal : 0;
      if (contentH > viewH && viewH > 0) {
        pathsListScroll = clampScroll(pathsListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Structures list
    if (currentTool == Tool.EDIT_STRUCTURES && isInStructuresListPanel(mouseX, mouseY)) {
      StructuresListLayout l = buildStructuresListLayout();
      int startY = layoutStructureDetails(l);
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 24;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.structures != null) ? mapModel.structures.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        structuresListScroll = clampScroll(structuresListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Labels list
    if (currentTool == Tool.EDIT_LABELS && isInLabelsListPanel(mouseX, mouseY)) {
      LabelsListLayout l = buildLabelsListLayout();
      int startY = l.deselectBtn.y + l.deselectBtn.h + 12 + 6;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 24;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.labels != null) ? mapModel.labels.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        labelsListScroll = clampScroll(labelsListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    return false;
  }

  public void mouseWheel(MouseEvent event) {
    float count = event.getCount();
    if (scrollListIfHovered(count)) return;
    float factor = pow(1.1f, -count);
    viewport.zoomAt(factor, mouseX, mouseY);
  }

  public void keyPressed() {
    // Biomes rename editing
    if (editingBiomeNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingBiomeNameIndex < mapModel.biomeTypes.size()) {
          mapModel.biomeTypes.get(editingBiomeNameIndex).name = biomeNameDraft;
        }
        editingBiomeNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (biomeNameDraft.length() > 0) biomeNameDraft = biomeNameDraft.substring(0, biomeNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        biomeNameDraft += key;
        return;
      }
    }

    // Zones rename editing
    if (editingZoneNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingZoneNameIndex < mapModel.zones.size()) mapModel.zones.get(editingZoneNameIndex).name = zoneNameDraft;
        editingZoneNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (zoneNameDraft.length() > 0) zoneNameDraft = zoneNameDraft.substring(0, zoneNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        zoneNameDraft += key;
        return;
      }
    }

    // Zones comment editing
    if (editingZoneComment) {
      if (key == ENTER || key == RETURN) {
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        editingZoneComment = false;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (zoneCommentDraft.length() > 0) zoneCommentDraft = zoneCommentDraft.substring(0, zoneCommentDraft.length() - 1);
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        return;
      } else if (key >= 32) {
        zoneCommentDraft += key;
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        return;
      }
    }

    // Labels edit
    if (editingLabelIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        editingLabelIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (labelDraft.length() > 0) labelDraft = labelDraft.substring(0, labelDraft.length() - 1);
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        return;
      } else if (key >= 32) {
        labelDraft += key;
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        return;
      }
    }

    // Labels comment editing
    if (editingLabelCommentIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        editingLabelCommentIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (labelCommentDraft.length() > 0) labelCommentDraft = labelCommentDraft.substring(0, labelCommentDraft.length() - 1);
        if (editingLabelCommentIndex >= 0 && editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        return;
      } else if (key >= 32) {
        labelCommentDraft += key;
        if (editingLabelCommentIndex >= 0 && editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        return;
      }
    }

    // Structure name editing
    if (editingStructureName) {
      if (key == ENTER || key == RETURN) {
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        editingStructureName = false;
        editingStructureNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (structureNameDraft.length() > 0) structureNameDraft = structureNameDraft.substring(0, structureNameDraft.length() - 1);
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        return;
      } else if (key >= 32) {
        structureNameDraft += key;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        return;
      }
    }

    // Structure comment editing
    if (editingStructureComment) {
      if (key == ENTER || key == RETURN) {
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        editingStructureComment = false;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (structureCommentDraft.length() > 0) structureCommentDraft = structureCommentDraft.substring(0, structureCommentDraft.length() - 1);
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        return;
      } else if (key >= 32) {
        structureCommentDraft += key;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        return;
      }
    }

    // Structure size slider under the mouse while the left button is held
    if (mouseButton == LEFT && currentTool == Tool.EDIT_STRUCTURES && isInStructuresPanel(mouseX, mouseY)) {
      StructuresLayout layout = buildStructuresLayout();
      if (layout.sizeSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.sizeSlider, mouseX);
        structureSize = constrain(0.01f + t * 0.19f, 0.01f, 0.2f);
        return;
      }
    }

    // Path type name editing intercepts
    if (editingPathTypeNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathTypeNameIndex < mapModel.pathTypes.size()) mapModel.pathTypes.get(editingPathTypeNameIndex).name = pathTypeNameDraft;
        editingPathTypeNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathTypeNameDraft.length() > 0) pathTypeNameDraft = pathTypeNameDraft.substring(0, pathTypeNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        pathTypeNameDraft += key;
        return;
      }
    }

    // Path name editing intercepts
    if (editingPathNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathNameIndex < mapModel.paths.size()) mapModel.paths.get(editingPathNameIndex).name = pathNameDraft;
        editingPathNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathNameDraft.length() > 0) pathNameDraft = pathNameDraft.substring(0, pathNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        pathNameDraft += key;
        return;
      }
    }

    // Path comment editing intercepts (single-line)
    if (editingPathCommentIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        editingPathCommentIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathCommentDraft.length() > 0) pathCommentDraft = pathCommentDraft.substring(0, pathCommentDraft.length() - 1);
        if (editingPathCommentIndex >= 0 && editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        return;
      } else if (key >= 32) {
        pathCommentDraft += key;
        if (editingPathCommentIndex >= 0 && editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        return;
      }
    }

    // Delete/Backspace behavior
    if (key == DELETE || key == BACKSPACE) {
      if (currentTool == Tool.EDIT_SITES) {
        mapModel.deleteSelectedSites();
        return;
      }
      if (currentTool == Tool.EDIT_PATHS && pendingPathStart != null) {
        // Cancel pending path drawing
        pendingPathStart = null;
        return;
      }
    }

    // Path tool shortcuts
    if (currentTool == Tool.EDIT_PATHS) {
      if (key == 'c' || key == 'C') {
        mapModel.clearAllPaths();
        selectedPathIndex = -1;
        pendingPathStart = null;
        return;
      }
    }
  }

  public boolean isInSitesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_SITES) return false;
    SitesLayout layout = buildSitesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInBiomesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_BIOMES) return false;
    BiomesLayout layout = buildBiomesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInZonesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ZONES) return false;
    ZonesLayout layout = buildZonesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInZonesListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ZONES) return false;
    ZonesListLayout layout = buildZonesListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInElevationPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ELEVATION) return false;
    ElevationLayout layout = buildElevationLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInPathsPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_PATHS) return false;
    PathsLayout layout = buildPathsLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInPathsListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_PATHS) return false;
    PathsListLayout layout = buildPathsListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInStructuresPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_STRUCTURES) return false;
    StructuresLayout layout = buildStructuresLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInStructuresListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_STRUCTURES) return false;
    StructuresListLayout layout = buildStructuresListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInLabelsPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_LABELS) return false;
    LabelsLayout layout = buildLabelsLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInLabelsListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_LABELS) return false;
    LabelsListLayout layout = buildLabelsListLayout();
    return layout.panel.contains(mx, my);
  }


}
