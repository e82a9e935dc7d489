import java.util.ArrayList;

import processing.core.PApplet;

public class Main extends PApplet {
  MapModel mapModel;

  float structuresListScroll = 0;
  boolean structSectionGenOpen = true;

  boolean structSectionSnapOpen = true;
  boolean structSectionAttrOpen = true;
  // Structure snapping: which guides participate in snapping
  boolean snapWaterEnabled = true;
  boolean snapBiomesEnabled = false;
  boolean snapUnderwaterBiomesEnabled = false;
  boolean snapZonesEnabled = true;
  boolean snapPathsEnabled = true;
  boolean snapStructuresEnabled = true;
  boolean snapElevationEnabled = false;
  int snapElevationDivisions = 8; // contour levels count (quantize elevation into bands)
  // Global sea level (terrain threshold) used by the elevation panel slider
  float seaLevel = -0.2f;
  // Elevation editor controls
  float elevationBrushRadius = 0.08f;
  float elevationBrushStrength = 0.05f;
  boolean elevationBrushRaise = true;    // true=raise, false=lower
  float elevationNoiseScale = 8.0f;
  // Structures panel: text editing and generate controls
  boolean editingStructureName = false;
  String structureNameDraft = "";
  boolean editingStructureComment = false;
  String structureCommentDraft = "";
  // Generate controls
  int structGenTownCount = 3;            // number of circles
  float structGenBuildingDensity = 0.5f; // rectangle density (0..1)

  // Scrollable structures list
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
 
  // Structures panel UI layout
  class StructuresLayout {
    IntRect panel;
    int titleY;
    // Section headers
    IntRect headerGen, headerSnap, headerAttr;
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider;
    IntRect nameField;
    IntRect commentField;
    IntRect sizeSlider;
    IntRect angleSlider;
    IntRect ratioSlider; // aspect ratio (W/H)
    IntRect shapeSelector; // selector instead of slider
    IntRect alignmentSelector;
    IntRect hueSlider; // styling controls
    IntRect alphaSlider;
    IntRect satSlider;
    IntRect strokeSlider;
    // Generation controls
    IntRect genTownSlider;
    IntRect genBuildingSlider;
    IntRect genButton;
  }

  // Structure snapping mode
  enum StructureSnapMode { NONE, NEXT_TO_PATH, ON_PATH }
  enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }

  // Internal class for tracking selected structure state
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
    float sharedRatio = 1.0f;
    StructureShape sharedShape = StructureShape.RECTANGLE;
    StructureSnapMode sharedAlignment = StructureSnapMode.NEXT_TO_PATH;
    float sharedHue = 0f;   // 0..1
    float sharedSat = 0f;   // 0..1
    float sharedAlpha = 1f; // 0..1
    float sharedStroke = 1.4f;
  }

   class StructureRowLayout {
     int index;
     IntRect selectRect;
     IntRect nameRect;
     IntRect delRect;
   }

   class IntRect {
     int x, y, w, h;
    IntRect() {}
     IntRect(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; }
     public boolean contains(int px, int py) { return (px>=x && px<=x+w && py>=y && py<=y+h); }
   }
 
  // Elevation panel UI layout
   class ElevationLayout {
     IntRect panel;
     int titleY;
     IntRect seaSlider;
    IntRect radiusSlider;
    IntRect strengthSlider;
    IntRect raiseBtn, lowerBtn;
    IntRect noiseSlider;
    IntRect perlinBtn;
    IntRect varyBtn;
    IntRect plateauBtn;
   }
 
   public void drawElevationPanel() {
    ElevationLayout layout = buildElevationLayout();
    drawPanelBackground(layout.panel);
    int labelX = layout.panel.x + 10;
    fill(0);
    textAlign(LEFT, TOP);
    text("Elevation", labelX, layout.titleY);
    IntRect sea = layout.seaSlider;
    float seaNorm = constrain(map(seaLevel, -1.2f, 1.2f, 0, 1), 0, 1);
    drawSlider(sea, seaNorm, "Water level: " + nf(seaLevel, 1, 2), true);
    registerUiTooltip(sea, tooltipFor("elevation_water_level"));
    IntRect rad = layout.radiusSlider;
    float rNorm = constrain(map(elevationBrushRadius, 0.01f, 0.2f, 0, 1), 0, 1);
    drawSlider(rad, rNorm, "Brush radius");
    registerUiTooltip(rad, tooltipFor("elevation_brush_radius"));
    IntRect str = layout.strengthSlider;
    float sNorm = constrain(map(elevationBrushStrength, 0.005f, 0.2f, 0, 1), 0, 1);
    drawSlider(str, sNorm, "Brush strength");
    registerUiTooltip(str, tooltipFor("elevation_brush_strength"));
    drawBevelButton(layout.raiseBtn.x, layout.raiseBtn.y, layout.raiseBtn.w, layout.raiseBtn.h, elevationBrushRaise);
    drawBevelButton(layout.lowerBtn.x, layout.lowerBtn.y, layout.lowerBtn.w, layout.lowerBtn.h, !elevationBrushRaise);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Raise", layout.raiseBtn.x + layout.raiseBtn.w/2, layout.raiseBtn.y + layout.raiseBtn.h/2);
    text("Lower", layout.lowerBtn.x + layout.lowerBtn.w/2, layout.lowerBtn.y + layout.lowerBtn.h/2);
    registerUiTooltip(layout.raiseBtn, tooltipFor("elevation_raise"));
    registerUiTooltip(layout.lowerBtn, tooltipFor("elevation_lower"));
    IntRect noise = layout.noiseSlider;
    float nNorm = constrain(map(elevationNoiseScale, 1.0f, 12.0f, 0, 1), 0, 1);
    drawSlider(noise, nNorm, "Noise scale");
    registerUiTooltip(noise, tooltipFor("elevation_noise"));
    drawBevelButton(layout.perlinBtn.x, layout.perlinBtn.y, layout.perlinBtn.w, layout.perlinBtn.h, false);
    drawBevelButton(layout.varyBtn.x, layout.varyBtn.y, layout.varyBtn.w, layout.varyBtn.h, false);
    drawBevelButton(layout.plateauBtn.x, layout.plateauBtn.y, layout.plateauBtn.w, layout.plateauBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Generate", layout.perlinBtn.x + layout.perlinBtn.w/2, layout.perlinBtn.y + layout.perlinBtn.h/2);
    text("Vary", layout.varyBtn.x + layout.varyBtn.w/2, layout.varyBtn.y + layout.varyBtn.h/2);
    text("Make plateaux", layout.plateauBtn.x + layout.plateauBtn.w/2, layout.plateauBtn.y + layout.plateauBtn.h/2);
    registerUiTooltip(layout.perlinBtn, tooltipFor("elevation_generate_perlin"));
    registerUiTooltip(layout.varyBtn, tooltipFor("elevation_vary"));
    registerUiTooltip(layout.plateauBtn, tooltipFor("elevation_plateau"));
    drawControlsHint(layout.panel, "left-click: raise/lower", "right-click: pan", "wheel: zoom");
  }

  public String structureShapeLabel(StructureShape sh){
    switch(sh){
      case RECTANGLE: return "Rect";
      case CIRCLE: return "Circle";
      case TRIANGLE: return "Triangle";
      case HEXAGON: return "Hex";
      default: return "Rect";
    }
  }
  public String structureAlignmentLabel(StructureSnapMode mode){
    switch(mode){
      case NONE: return "None";
      case NEXT_TO_PATH: return "Next";
      case ON_PATH: return "Center";
      default: return "Next";
    }
  }

   public StructuresLayout buildStructuresLayout() {
     StructuresLayout l = new StructuresLayout();
     l.panel = new IntRect(0, panelTop(), 320, 0);
    int innerX = l.panel.x + 10; int curY = l.panel.y + 10; int fullW = l.panel.w - 20;
     l.titleY = curY; curY += 30;
    // Generate section
    l.headerGen = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionGenOpen) {
      l.genButton = new IntRect(innerX, curY, 140, 22); curY += 30;
      l.genTownSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.genBuildingSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
    }
    // Snap settings
    l.headerSnap = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionSnapOpen) {
      String[] snapLabels = {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
      for (int i=0;i<snapLabels.length;i++){
        l.snapChecks.add(new IntRect(innerX, curY, 16, 16));
        curY += 24;
      }
      l.snapElevationSlider = new IntRect(innerX + 16 + 8, curY+14, 160, 16); curY += 42;
    }
    // Attributes
    l.headerAttr = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionAttrOpen) {
      l.nameField = new IntRect(innerX, curY+14, fullW, 22); curY += 44;
      l.commentField = new IntRect(innerX, curY+14, fullW, 22); curY += 44;
      l.sizeSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.angleSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.ratioSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
      l.shapeSelector = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.alignmentSelector = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
      l.hueSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.satSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.alphaSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.strokeSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
    }
    curY += hintHeight(3);
    l.panel.h = (curY - l.panel.y);
     return l;
   }

  public void drawStructuresPanelUI() {
    StructuresLayout layout = buildStructuresLayout();
    drawPanelBackground(layout.panel);
    int labelX = layout.panel.x + 10;
    StructureSelectionInfo info = gatherStructureSelectionInfo();
    fill(0);
    textAlign(LEFT, TOP);
    text("Structures", labelX, layout.titleY);
    drawSectionHeader(layout.headerGen, "Generate", structSectionGenOpen);
    if (structSectionGenOpen) {
      IntRect gb = layout.genButton;
      drawBevelButton(gb.x, gb.y, gb.w, gb.h, false);
      fill(10);
      textAlign(CENTER, CENTER);
      text("Generate", gb.x + gb.w/2, gb.y + gb.h/2);
      IntRect ts = layout.genTownSlider;
      float tNorm = constrain(structGenTownCount / 8.0f, 0, 1);
      drawSlider(ts, tNorm, "Circle count (" + structGenTownCount + ")");
      IntRect bs = layout.genBuildingSlider;
      drawSlider(bs, structGenBuildingDensity, "Rectangle density (" + nf(structGenBuildingDensity * 100.0f, 1, 0) + "%)");
    }
    drawSectionHeader(layout.headerSnap, "Snapping guides", structSectionSnapOpen);
    if (structSectionSnapOpen) {
      String[] labels = {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
      String[] snapKeys = {"snap_water", "snap_biomes", "snap_underwater_biomes", "snap_zones", "snap_paths", "snap_structures", "snap_elevation"};
      boolean[] values = {snapWaterEnabled, snapBiomesEnabled, snapUnderwaterBiomesEnabled, snapZonesEnabled, snapPathsEnabled, snapStructuresEnabled, snapElevationEnabled};
      for (int i=0;i<labels.length && i<layout.snapChecks.size();i++){
        IntRect b = layout.snapChecks.get(i);
        drawCheckbox(b.x, b.y, b.w, values[i], labels[i]);
        if (i < snapKeys.length) {
          // tooltip spans the checkbox and its label
          int hintW = layout.panel.w - 20;
          registerUiTooltip(new IntRect(b.x, b.y, hintW, b.h), tooltipFor(snapKeys[i]));
        }
      }
      IntRect es = layout.snapElevationSlider;
      int divMin = 2; int divMax = 24;
      float t = constrain((float)(snapElevationDivisions - divMin) / (divMax - divMin), 0, 1);
      drawSlider(es, t, "Elevation divisions: " + snapElevationDivisions);
      registerUiTooltip(es, tooltipFor("snap_elevation_divisions"));
    }
    drawSectionHeader(layout.headerAttr, "Attributes", structSectionAttrOpen);
    if (!structSectionAttrOpen) return;
    // Name field
    IntRect nf = layout.nameField;
    fill(0);
    textAlign(LEFT, BOTTOM);
    text("Name", nf.x, nf.y - 4);
    stroke(80);
    fill(255);
    rect(nf.x, nf.y, nf.w, nf.h);
    fill(0);
    textAlign(LEFT, CENTER);
    String shownName = (info.nameMixed && !editingStructureName) ? "" : structureNameDraft;
    if (!info.hasSelection && !editingStructureName) shownName = structureNameDraft;
    if (info.hasSelection && !info.nameMixed && !editingStructureName) shownName = info.sharedName;
    text(shownName, nf.x + 6, nf.y + nf.h/2);
    if (editingStructureName) {
      float caretX = nf.x + 6 + textWidth(structureNameDraft);
      stroke(0);
      line(caretX, nf.y + 4, caretX, nf.y + nf.h - 4);
    }
    registerUiTooltip(nf, tooltipFor("structures_detail_name"));
    // Comment field
    IntRect cf = layout.commentField;
    fill(0);
    textAlign(LEFT, BOTTOM);
    text("Comment", cf.x, cf.y - 4);
    stroke(80);
    fill(255);
    rect(cf.x, cf.y, cf.w, cf.h);
    fill(0);
    textAlign(LEFT, CENTER);
    String shown = "";
    if (info.hasSelection && !info.commentMixed && !editingStructureComment) {
      shown = info.sharedComment;
    } else if (editingStructureComment) {
      shown = structureCommentDraft;
    }
    text(shown, cf.x + 6, cf.y + cf.h/2);
    if (editingStructureComment) {
      float caretX = cf.x + 6 + textWidth(structureCommentDraft);
      stroke(0);
      line(caretX, cf.y + 4, caretX, cf.y + cf.h - 4);
    }
    // Size
    IntRect sz = layout.sizeSlider;
    float sNorm = constrain(map(info.sharedSize, 0.01f, 0.2f, 0, 1), 0, 1);
    String sizeLabel = info.sizeMixed ? "Size" : "Size (" + nf(info.sharedSize, 1, 3) + ")";
    drawSlider(sz, sNorm, sizeLabel, false, !info.sizeMixed);
    registerUiTooltip(sz, tooltipFor("structures_size"));
    // Angle
    IntRect ang = layout.angleSlider;
    float angDeg = degrees(info.sharedAngleRad);
    float aNorm = constrain(map(angDeg, -180, 180, 0, 1), 0, 1);
    String angLabel = info.angleMixed ? "Angle" : "Angle (" + nf(angDeg, 1, 1) + " deg)";
    drawSlider(ang, aNorm, angLabel, true, !info.angleMixed);
    registerUiTooltip(ang, tooltipFor("structures_angle"));
    // Aspect ratio
    IntRect ratio = layout.ratioSlider;
    float rNorm = constrain(map(info.sharedRatio, 0.3f, 3.0f, 0, 1), 0, 1);
    String ratioLabel = info.ratioMixed ? "Aspect ratio (W/H)" : "Aspect ratio (W/H): " + nf(info.sharedRatio, 1, 2);
    drawSlider(ratio, rNorm, ratioLabel, false, !info.ratioMixed);
    registerUiTooltip(ratio, tooltipFor("structures_ratio"));
    // Shape selector
    IntRect shSel = layout.shapeSelector;
    StructureShape[] shapes = StructureShape.values();
    int shapeIdx = max(0, min(shapes.length - 1, info.sharedShape.ordinal()));
    float shNorm = shapes.length > 1 ? (float) shapeIdx / (shapes.length - 1) : 0;
    String shapeLabel = info.shapeMixed ? "Shape" : "Shape: " + structureShapeLabel(info.sharedShape);
    drawSelectorSlider(shSel, shNorm, shapeLabel, shapes.length, !info.shapeMixed);
    registerUiTooltip(shSel, tooltipFor("structures_shape"));
    // Alignment selector
    IntRect snapSel = layout.alignmentSelector;
    StructureSnapMode[] snaps = StructureSnapMode.values();
    int snapIdx = max(0, min(snaps.length - 1, info.sharedAlignment.ordinal()));
    float snapNorm = snaps.length > 1 ? (float) snapIdx / (snaps.length - 1) : 0;
    String snapLabel = info.alignmentMixed ? "Alignment" : "Alignment: " + structureAlignmentLabel(info.sharedAlignment);
    drawSelectorSlider(snapSel, snapNorm, snapLabel, snaps.length, !info.alignmentMixed);
    registerUiTooltip(snapSel, tooltipFor("structures_snap_mode"));
    // Styling
    IntRect hue = layout.hueSlider;
    float hNorm = constrain(info.sharedHue, 0, 1);
    drawSlider(hue, hNorm, "Hue", false, !info.hueMixed);
    registerUiTooltip(hue, tooltipFor("structures_detail_hue"));
    IntRect sat = layout.satSlider;
    float satNorm = constrain(info.sharedSat, 0, 1);
    drawSlider(sat, satNorm, "Saturation", false, !info.satMixed);
    registerUiTooltip(sat, tooltipFor("structures_detail_sat"));
    IntRect alp = layout.alphaSlider;
    float aNorm2 = constrain(info.sharedAlpha, 0, 1);
    String alphaLabel = info.alphaMixed ? "Alpha" : "Alpha (" + nf(info.sharedAlpha * 100.0f, 1, 0) + "%)";
    drawSlider(alp, aNorm2, alphaLabel, false, !info.alphaMixed);
    registerUiTooltip(alp, tooltipFor("structures_detail_alpha"));
    IntRect st = layout.strokeSlider;
    float stNorm = constrain(map(info.sharedStroke, 0.5f, 4.0f, 0, 1), 0, 1);
    String strokeLabel = info.strokeMixed ? "Stroke weight (px)" : "Stroke weight (" + nf(info.sharedStroke, 1, 2) + " px)";
    drawSlider(st, stNorm, strokeLabel, false, !info.strokeMixed);
    registerUiTooltip(st, tooltipFor("structures_detail_stroke"));
    drawControlsHint(layout.panel, "left-click: place/move", "right-click: pan", "wheel: zoom");
  }

  // Structures list (right) panel layout
  public StructuresListLayout buildStructuresListLayout() {
    StructuresListLayout l = new StructuresListLayout();
    int w = 260; int x = width - w - 10; int y = snapPanelTop();
    l.panel = new IntRect(x, y, w, height - y - 10);
    l.titleY = y + 10;
    int btnY = l.titleY + 18 + 12; l.deselectBtn = new IntRect(x + 10, btnY, 90, 22);
    return l;
  }

  // Y where the list rows start, below the deselect button
  public int layoutStructureDetails(StructuresListLayout layout) {
    return layout.deselectBtn.y + layout.deselectBtn.h + 12;
  }

  // Lays out the visible list rows starting at startY
   public void populateStructuresListRows(StructuresListLayout layout, int startY) {
     layout.rows.clear();
     int labelX = layout.panel.x + 10;
     int maxY = layout.panel.y + layout.panel.h - 12;
     int viewH = max(0, maxY - startY);
     int curY = startY - round(structuresListScroll);
     int rowH = 24; int rowGap = 6;
    // compute content height
    int totalRows = (mapModel!=null && mapModel.structures!=null) ? mapModel.structures.size() : 0;
     int contentH = totalRows>0 ? (totalRows*(rowH+rowGap) - rowGap) : 0;
    layout.rowsStartY = startY; layout.rowsViewH = viewH; layout.contentH = contentH;
     layout.scrollbar = new IntRect(layout.panel.x + layout.panel.w - 14, startY, 14, viewH);
     // clamp using helper
     structuresListScroll = clampScroll(structuresListScroll, contentH, viewH);
     // recompute with clamped
     curY = startY - round(structuresListScroll);
    for (int i=0;i<totalRows && curY<=maxY;i++){
       if (curY + rowH < startY) { curY+=rowH+rowGap; continue; }
       StructureRowLayout row = new StructureRowLayout(); row.index=i;
      int selectW = 18; row.selectRect = new IntRect(labelX, curY, selectW, rowH);
      row.nameRect = new IntRect(labelX + selectW + 6, curY, layout.panel.w - 20 - 14 - selectW - 6 - 30, rowH);
      row.delRect = new IntRect(row.nameRect.x + row.nameRect.w + 6, curY, 24, rowH);
       layout.rows.add(row);
       curY += rowH + rowGap;
     }
   }
}
