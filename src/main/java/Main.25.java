import java.util.ArrayList;

import processing.core.PApplet;

// This file is an excerpt of the Main class. It holds the drawing code for the
// UI widgets (sliders, bevel buttons, checkboxes, section headers), the labels
// panels, the label list rows, and the hover tooltip registry.
//
// Members used here that are declared in other parts of the class:
//   ArrayList<UITooltipArea> uiTooltipAreas
//   public ExportLayout buildExportLayout()
//   public String tooltipFor(String key)
//   public int panelTop()
//   public void drawPanelBackground(IntRect frame)
//   public boolean isButtonHeld(IntRect rect)
//   public float clampScroll(float scroll, float contentH, float viewH)
//   public void drawScrollbar(IntRect track, float contentH, float scroll)
//   public SitesLayout buildSitesLayout()
//   public BiomesLayout buildBiomesLayout()
//   public ZonesLayout buildZonesLayout()
//   public PathsLayout buildPathsLayout()
//   public ElevationLayout buildElevationLayout()
//   public StructuresLayout buildStructuresLayout()
//   public RenderLayout buildRenderLayout()
//   class UITooltipArea
//   class RenderLayout
//   class PathType
//   class MapLabel
//   enum LabelTarget
//   class LabelRowLayout
//   class MapModel
//   enum Tool
//   hintHeight
public class Main extends PApplet {

  MapModel mapModel;

  // === UI state ===
  Tool currentTool = Tool.EDIT_SITES;
  float labelsListScroll = 0;

  enum PlacementMode { GRID, POISSON, HEX }
  enum PathRouteMode { ENDS, PATHFIND }
  PlacementMode[] placementModes = new PlacementMode[] { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX };
  int placementModeIndex = 1;

  int activePathTypeIndex = 0;
  int pathRouteModeIndex = 1;

  int editingLabelIndex = -1;
  int selectedLabelIndex = -1;
  String labelDraft = "label";
  int editingLabelCommentIndex = -1;
  String labelCommentDraft = "";
  String currentUiTooltip = "";

  class IntRect{
    int x, y, w, h;
    IntRect() {}
    IntRect(int x_, int y_, int w_, int h_){ x=x_; y=y_; w=w_; h=h_; }
    public boolean contains(int px, int py){ return px>=x && px<=x+w && py>=y && py<=y+h; }
  }

  class SitesLayout{
    IntRect panel;
    int titleY;
    IntRect densitySlider;
    IntRect fuzzSlider;
    IntRect modeSlider;
    IntRect resetBtn, generateBtn, fullGenerateBtn;
    IntRect keepCheckbox;
  }

  class BiomesLayout{
    IntRect panel;
    int titleY;
    IntRect paintBtn, fillBtn;
    IntRect genModeSelector;
    IntRect genApplyBtn;
    IntRect genValueSlider;
    IntRect genValueWaterBtn;
    IntRect addBtn, removeBtn;
    ArrayList<IntRect> swatches = new ArrayList<IntRect>();
    IntRect nameField;
    IntRect hueSlider, satSlider, briSlider;
    IntRect patternSlider;
    IntRect brushSlider;
  }

  class ZonesLayout{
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
  
  class LabelsLayout{
    IntRect panel;
    int titleY;
    IntRect genButton;
    IntRect commentField;
  }

  class LabelsListLayout{
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    ArrayList<LabelRowLayout> rows = new ArrayList<LabelRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class PathsLayout{
    IntRect panel;
    int titleY;
    IntRect generateBtn;
    IntRect typeAddBtn, typeRemoveBtn;
    IntRect routeSlider;
    IntRect flattestSlider;
    IntRect avoidWaterCheck;
    IntRect eraserBtn;
    IntRect taperCheck;
    IntRect typeMinWeightSlider;
    ArrayList<IntRect> typeSwatches = new ArrayList<IntRect>();
    IntRect nameField;
    IntRect commentField;
    IntRect typeHueSlider, typeSatSlider, typeBriSlider;
    IntRect typeWeightSlider;
  }

  class StructuresLayout{
    IntRect panel;
    int titleY;
    IntRect headerGen;
    IntRect headerSnap;
    IntRect headerAttr;
    // Snap checkboxes
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider;
    IntRect nameField;
    IntRect commentField;
    IntRect sizeSlider, angleSlider, ratioSlider;
    IntRect shapeSelector;
    IntRect alignmentSelector;
    IntRect hueSlider, alphaSlider, satSlider, strokeSlider;
    IntRect genTownSlider;
    IntRect genBuildingSlider;
    IntRect genButton;
  }

  class ElevationLayout{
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

  class ExportLayout{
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

  public void drawSectionHeader(IntRect header, String label, boolean isOpen){
    if (header == null) return;
    drawBevelButton(header.x, header.y, header.w, header.h, false);
    fill(10);
    textAlign(LEFT, CENTER);
    String caret = isOpen ? "-" : "+";
    text(caret + " " + label, header.x + 8, header.y + header.h/2);
  }

  public void drawSlider(IntRect r, float tNorm, String label){
    drawSlider(r, tNorm, label, false, true);
  }

  public void drawSlider(IntRect r, float tNorm, String label, boolean zeroTick){
    drawSlider(r, tNorm, label, zeroTick, true);
  }

  public void drawSlider(IntRect r, float tNorm, String label, boolean zeroTick, boolean showCursor){
    if (r == null) return;
    float t = constrain(tNorm, 0, 1);
    // track
    int trackY = r.y + r.h/2;
    int padding = max(4, r.h/2);
    int startX = r.x + padding;
    int endX = r.x + r.w - padding;
    stroke(120);
    line(startX, trackY, endX, trackY);
    if(zeroTick){
      int zx = startX + (endX - startX)/2;
      stroke(80);
      line(zx, trackY - r.h/2, zx, trackY - r.h/2 + 6);
    }
    if(showCursor){
      int cursorX = round(lerp(startX, endX, t));
      int cursorW = max(8, round(r.h * 0.55f));
      int cursorH = round(r.h * 0.8f);
      int cursorY = r.y + (r.h - cursorH)/2;
      noStroke();
      fill(236);
      rect(cursorX - cursorW/2, cursorY, cursorW, cursorH);
      stroke(255);
      // top & left highlight
      line(cursorX - cursorW/2, cursorY, cursorX + cursorW/2, cursorY);
      line(cursorX - cursorW/2, cursorY, cursorX - cursorW/2, cursorY + cursorH);
      stroke(96);
      // bottom & right shadow
      line(cursorX - cursorW/2, cursorY + cursorH, cursorX + cursorW/2, cursorY + cursorH);
      line(cursorX + cursorW/2, cursorY, cursorX + cursorW/2, cursorY + cursorH);
    }
    fill(0);
    textAlign(LEFT, BOTTOM);
    text(label, r.x, r.y - 4);
  }

  // Selector slider: draws evenly spaced ticks along the track
  public void drawSelectorSlider(IntRect r, float tNorm, String label, int divisions){
    drawSelectorSlider(r, tNorm, label, divisions, true);
  }

  public void drawSelectorSlider(IntRect r, float tNorm, String label, int divisions, boolean showCursor){
    if(r == null) return;
    int steps = max(2, divisions);
    float t = constrain(tNorm, 0, 1);
    int trackY = r.y + r.h/2;
    int padding = max(4, r.h/2);
    int startX = r.x + padding;
    int endX = r.x + r.w - padding;
    // track
    stroke(120);
    line(startX, trackY, endX, trackY);
    // ticks
    stroke(60);
    for(int i=0;i<steps;i++){
      float tt = i / (float)(steps - 1);
      int tx = round(lerp(startX, endX, tt));
      line(tx, trackY - r.h/2, tx, trackY - r.h/2 + 6);
    }
    if(showCursor){
      // cursor (thumb)
      int cursorX = round(lerp(startX, endX, t));
      int cursorW = max(8, round(r.h * 0.55f));
      int cursorH = round(r.h * 0.8f);
      int cursorY = r.y + (r.h - cursorH)/2;
      noStroke();
      fill(236);
      rect(cursorX - cursorW/2, cursorY, cursorW, cursorH);
      stroke(255);
      line(cursorX - cursorW/2, cursorY, cursorX + cursorW/2, cursorY);
      line(cursorX - cursorW/2, cursorY, cursorX - cursorW/2, cursorY + cursorH);
      stroke(96);
      line(cursorX - cursorW/2, cursorY + cursorH, cursorX + cursorW/2, cursorY + cursorH);
      line(cursorX + cursorW/2, cursorY, cursorX + cursorW/2, cursorY + cursorH);
    }
    // label
    fill(0);
    textAlign(LEFT, BOTTOM);
    text(label, r.x, r.y - 4);
  }

  public void drawHSBRow(IntRect[] sliders, String label, float h, float s, float b){
    if(sliders == null || sliders.length < 3) return;
    fill(0);
    textAlign(LEFT, BOTTOM);
    text(label, sliders[0].x, sliders[0].y - 16);
    String[] names = new String[] { "hue", "saturation", "brightness" };
    float[] vals = new float[] { h, s, b };
    for(int i=0;i<3;i++){
      IntRect r = sliders[i];
      if(r == null) continue;
      drawSlider(r, vals[i], names[i]);
    }
  }

  public String placementModeLabel(PlacementMode m){
    switch(m){
      case GRID: return "Grid";
      case POISSON: return "Poisson-disc";
      case HEX: return "Hexagonal";
    }
    return "Unknown";
  }

  public PlacementMode currentPlacementMode(){
    int idx = constrain(placementModeIndex, 0, placementModes.length-1);
    return placementModes[idx];
  }

  public PathRouteMode currentPathRouteMode(){
    // Per-type mode overrides global selection if available
    PathRouteMode fromType = null;
    if(mapModel != null && mapModel.pathTypes != null && activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()){
      PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
      if(pt != null) fromType = pt.routeMode;
    }
    if(fromType != null) return fromType;
    // fallback to global selector if type cannot be resolved
    int idx = constrain(pathRouteModeIndex, 0, 1);
    if(idx == 0) return PathRouteMode.ENDS;
    return PathRouteMode.PATHFIND;
  }

  public void drawTabButton(IntRect r, boolean active){
    if(r == null) return;
    rectMode(CORNER);
    boolean held = isButtonHeld(r);
    int baseBg = color(245);
    int face = active ? baseBg : color(216);
    if(held) face = color(200);
    noStroke();
    fill(face);
    rect(r.x, r.y, r.w, r.h);
    // draw border (top, left, right) but no bottom to blend with panel
    stroke(255);
    line(r.x, r.y, r.x + r.w - 1, r.y); // top highlight
    line(r.x, r.y, r.x, r.y + r.h - 1); // left highlight
    stroke(active ? baseBg : color(160));
    stroke(96); // shadow right
    line(r.x + r.w - 1, r.y, r.x + r.w - 1, r.y + r.h - 1);
    // no shadow on bottom so the tab connects visually to the panel
  }

  // === Reusable UI widget (bevel button) ===
  public void drawBevelButton(int x, int y, int w, int h, boolean pressed){
    rectMode(CORNER);
    IntRect r = new IntRect(x,y,w,h);
    boolean held = isButtonHeld(r);
    boolean pressState = pressed || held;
    int face = pressState ? color(192) : color(224);
    int hl = color(255);
    int sh = color(96);
    noStroke();
    fill(face);
    rect(x, y, w, h);
    if(!pressState){
      // raised
      stroke(hl);
      line(x, y, x+w-1, y);
      line(x, y, x, y+h-1);
      stroke(sh);
      line(x, y+h-1, x+w-1, y+h-1);
      line(x+w-1, y, x+w-1, y+h-1);
    } else {
      // pressed (inset)
      stroke(sh);
      line(x, y, x+w-1, y);
      line(x, y, x, y+h-1);
      stroke(hl);
      line(x, y+h-1, x+w-1, y+h-1);
      line(x+w-1, y, x+w-1, y+h-1);
    }
  }

  // === Reusable UI widget (radio button) ===
  public void drawRadioButton(IntRect r, boolean selected){
    drawBevelButton(r.x, r.y, r.w, r.h, false);
    float cx = r.x + r.w * 0.5f;
    float cy = r.y + r.h * 0.5f;
    float inner = min(r.w, r.h) * 0.4f;
    if(selected){
      noStroke();
      fill(0);
      ellipse(cx, cy, inner, inner);
    }
  }

  public void drawCheckbox(int x, int y, int size, boolean on, String label){
    stroke(80); fill(on ? 200 : 245);
    rect(x,y,size,size);
    if(on){
      line(x+3,y+size/2,x+size/2,y+size-3);
      line(x+size/2,y+size-3,x+size-3,y+3);
    }
    fill(0);
    textAlign(LEFT, CENTER);
    text(label, x+size+6, y+size/2);
  }

  public void drawControlsHint(IntRect panel, String... linesArr){
    if(panel == null || linesArr == null) return;
    ArrayList<String> lines = new ArrayList<String>();
    for(String s : linesArr) if(s != null && s.length() > 0) lines.add(s);
    if(lines.isEmpty()) return;
    float lineH = 16;
    float totalH = lines.size() * lineH;
    float padB = 10;
    float yTop = panel.y + panel.h - padB - totalH;
    float sepY = yTop - 4;
    stroke(140);
    line(panel.x + 10, sepY, panel.x + panel.w - 10, sepY);
    fill(40);
    textAlign(LEFT, TOP);
    float y = yTop;
    for(String s : lines){
      text(s, panel.x + 10, y);
      y += lineH;
    }
  }

  public IntRect getActivePanelRect(){
    switch(currentTool){
      case EDIT_SITES: {
        SitesLayout L = buildSitesLayout();
        return L.panel;
      }
      case EDIT_ELEVATION: {
        ElevationLayout L = buildElevationLayout();
        return L.panel;
      }
      case EDIT_BIOMES: {
        BiomesLayout L = buildBiomesLayout();
        return L.panel;
      }
      case EDIT_ZONES: {
        ZonesLayout L = buildZonesLayout();
        return L.panel;
      }
      case EDIT_PATHS: {
        PathsLayout L = buildPathsLayout();
        return L.panel;
      }
      case EDIT_STRUCTURES: {
        StructuresLayout L = buildStructuresLayout();
        return L.panel;
      }
      case EDIT_LABELS: {
        LabelsLayout L = buildLabelsLayout();
        return L.panel;
      }
      case EDIT_RENDER: {
        RenderLayout L = buildRenderLayout();
        return L.panel;
      }
      case EDIT_EXPORT: {
        ExportLayout L = buildExportLayout();
        return L.panel;
      }
      default:
        return null;
    }
  }

  public LabelsLayout buildLabelsLayout(){
    LabelsLayout l = new LabelsLayout();
    l.panel = new IntRect(0, panelTop(), 320, 0);
    int curY = l.panel.y + 10;
    l.titleY = curY;
    curY += 30;
    // Generate button
    l.genButton = new IntRect(l.panel.x + 10, curY, 140, 22);
    curY += 30;
    // Comment field
    l.commentField = new IntRect(l.panel.x + 10, curY + 14, 300, 22);
    curY += 44; // move below comment UI
    // Hint below
    curY += hintHeight(3);
    l.panel.h = curY - l.panel.y;
    return l;
  }

  public void drawLabelsPanel(){
    LabelsLayout l = buildLabelsLayout();
    drawPanelBackground(l.panel);
    int labelX = l.panel.x + 10;
    fill(0);
    textAlign(LEFT, TOP);
    text("Labels", labelX, l.titleY);

    IntRect gb = l.genButton;
    drawBevelButton(gb.x, gb.y, gb.w, gb.h, false);
    fill(10); textAlign(CENTER, CENTER);
    text("Generate labels", gb.x + gb.w/2, gb.y + gb.h/2);

    // comment field for the selected label
    IntRect cf = l.commentField;
    fill(0); textAlign(LEFT, BOTTOM);
    text("Comment", cf.x, cf.y - 4);
    stroke(80); fill(255);
    rect(cf.x, cf.y, cf.w, cf.h);
    fill(0); textAlign(LEFT, CENTER);
    String shown = "";
    if(selectedLabelIndex >= 0 && selectedLabelIndex < mapModel.labels.size()){
      MapLabel lbl = mapModel.labels.get(selectedLabelIndex);
      if(lbl != null && lbl.comment != null && editingLabelCommentIndex != selectedLabelIndex) shown = lbl.comment;
      if(editingLabelCommentIndex == selectedLabelIndex) shown = labelCommentDraft;
    }
    text(shown, cf.x + 6, cf.y + cf.h/2);
    if(editingLabelCommentIndex >= 0 && editingLabelCommentIndex == selectedLabelIndex){
      float caretX = cf.x + 6 + textWidth(labelCommentDraft);
      stroke(0); line(caretX, cf.y + 4, caretX, cf.y + cf.h - 4);
    }

    drawControlsHint(l.panel, "left-click: place", "right-click pan", "wheel: zoom");
  }

  public LabelsListLayout buildLabelsListLayout(){
    LabelsListLayout l = new LabelsListLayout();
    int w = 260;
    int x = width - w - 10;
    int y = panelTop();
    l.panel = new IntRect(x, y, w, height - y - 10);
    l.titleY = y + 10;
    int btnY = l.titleY + 18 + 12;
    l.deselectBtn = new IntRect(x + 10, btnY, 90, 22);
    return l;
  }

  public void populateLabelsListRows(LabelsListLayout l){
    l.rows.clear();
    int labelX = l.panel.x + 10;
    int startY = l.deselectBtn.y + l.deselectBtn.h + 12;
    int maxY = l.panel.y + l.panel.h - 12;
    int viewH = max(0, maxY - startY);
    int rowH = 24;
    int rowGap = 6;
    int totalRows = (mapModel != null && mapModel.labels != null) ? mapModel.labels.size() : 0;
    int contentH = (totalRows > 0) ? (totalRows * (rowH + rowGap) - rowGap) : 0;
    l.rowsStartY = startY;
    l.rowsViewH = viewH;
    l.contentH = contentH;
    l.scrollbar = new IntRect(l.panel.x + l.panel.w - 14, startY, 14, viewH);
    labelsListScroll = clampScroll(labelsListScroll, contentH, viewH);
    int curY = startY - round(labelsListScroll);
    for(int i=0;i<totalRows;i++){
      if(curY > maxY) break;
      if(curY + rowH < startY){
        curY += rowH + rowGap;
        continue;
      }
      LabelRowLayout row = new LabelRowLayout();
      row.index = i;
      int selectW = 18;
      row.selectRect = new IntRect(labelX, curY, selectW, rowH);
      row.nameRect = new IntRect(labelX + selectW + 6, curY, (l.panel.w - 20 - 14) - selectW - 6 - 30, rowH);
      row.delRect = new IntRect(row.nameRect.x + row.nameRect.w + 4, curY, 24, rowH);
      l.rows.add(row);
      curY += rowH + rowGap;
    }
  }

  public void drawLabelsListPanel(){
    LabelsListLayout l = buildLabelsListLayout();
    populateLabelsListRows(l);
    drawPanelBackground(l.panel);
    int labelX = l.panel.x + 10;
    int curY = l.titleY;
    fill(0);
    textAlign(LEFT, TOP);
    text("Labels", labelX, curY);
    curY += 30;

    drawBevelButton(l.deselectBtn.x, l.deselectBtn.y, l.deselectBtn.w, l.deselectBtn.h, false);
    fill(10); textAlign(CENTER, CENTER);
    text("Deselect", l.deselectBtn.x + l.deselectBtn.w/2, l.deselectBtn.y + l.deselectBtn.h/2);
    registerUiTooltip(l.deselectBtn, tooltipFor("labels_deselect"));
    curY = l.deselectBtn.y + l.deselectBtn.h + 12;

    for(int i=0;i<l.rows.size();i++){
      LabelRowLayout row = l.rows.get(i);
      if(row.index < 0 || row.index >= mapModel.labels.size()) continue;
      MapLabel lbl = mapModel.labels.get(row.index);
      boolean selected = (selectedLabelIndex == row.index);
      // select radio
      drawRadioButton(row.selectRect, selected);
      // name
      boolean editing = (editingLabelIndex == row.index);
      if(editing){
        stroke(60); fill(255);
        rect(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h);
        fill(0); textAlign(LEFT, CENTER);
        text(labelDraft, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h/2);
        float caretX = row.nameRect.x + 6 + textWidth(labelDraft);
        stroke(0); line(caretX, row.nameRect.y + 4, caretX, row.nameRect.y + row.nameRect.h - 4);
      } else {
        drawBevelButton(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h, selected);
        fill(10); textAlign(LEFT, CENTER);
        text(lbl.text, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h/2);
      }
      // delete
      drawBevelButton(row.delRect.x, row.delRect.y, row.delRect.w, row.delRect.h, false);
      fill(10); textAlign(CENTER, CENTER); text("X", row.delRect.x + row.delRect.w/2, row.delRect.y + row.delRect.h/2);
    }
    drawScrollbar(l.scrollbar, l.contentH, labelsListScroll);
  }

  public String labelTargetShort(LabelTarget lt){
    switch(lt){
      case BIOME: return "B";
      case ZONE: return "Z";
      case SITE: return "S";
      default: return "F";
    }
  }

  public void resetUiTooltips(){
    uiTooltipAreas.clear();
    currentUiTooltip = "";
  }

  public void registerUiTooltip(IntRect rect, String text){
    if(rect == null || text == null || text.length() == 0) return;
    uiTooltipAreas.add(new UITooltipArea(rect, text));
    if((currentUiTooltip == null || currentUiTooltip.length() == 0) && rect.contains(mouseX, mouseY)){
      currentUiTooltip = text;
    }
  }

  public void refreshUiTooltip(int mx, int my){
    currentUiTooltip = "";
    for(int i=uiTooltipAreas.size()-1;i>=0;i--){
      UITooltipArea entry = uiTooltipAreas.get(i);
      if(entry == null || entry.rect == null) continue;
      if(entry.rect.contains(mx, my)){
        currentUiTooltip = entry.text;
        return;
      }
    }
  }

}
