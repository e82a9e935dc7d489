import java.util.ArrayList;

import processing.core.PApplet;

public class Main extends PApplet {

  MapModel mapModel;
  int selectedPathIndex = -1;
  float pathsListScroll = 0;
  int activePathTypeIndex = 0;
  int pathRouteModeIndex = 1;
  float flattestSlopeBias = 0.0f;
  boolean pathAvoidWater = false;
  boolean pathEraserMode = false;

  int editingPathTypeNameIndex = -1;
  String pathTypeNameDraft = "";
  int editingPathNameIndex = -1;
  String pathNameDraft = "";
  int editingPathCommentIndex = -1;
  String pathCommentDraft = "";
  class PathsListLayout {
    IntRect panel;
    int titleY;
    IntRect newBtn;
    IntRect deselectBtn;
    ArrayList<PathRowLayout> rows = new ArrayList<PathRowLayout>();
    // Scrollable region for rows (excludes title and buttons)
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  public PathsLayout buildPathsLayout() {
    PathsLayout l = new PathsLayout();
    // Use a fixed width to match the elevation panel, but allow height to follow the contents.
    l.panel = new IntRect(0, panelTop(), 320, 0);

    int innerX = l.panel.x + 10;
    int curY = l.panel.y + 10;
    l.titleY = curY;

    curY += 30;
    l.generateBtn = new IntRect(innerX, curY, 120, 22);
    curY += 34;

    l.typeAddBtn    = new IntRect(innerX, curY, 24, 22);
    l.typeRemoveBtn = new IntRect(l.typeAddBtn.x + l.typeAddBtn.w + 6, curY, 24, 22);
    curY += 30;

    int swatchW = 60, swatchH = 18, gapX = 8;
    int maxPerRow = max(1, (300 + gapX) / (swatchW + gapX)); // 300 = usable width inside the 320 panel
    int rowY = curY, col = 0;
    int paletteBottom = rowY;

    if (mapModel != null && mapModel.pathTypes != null) {
      for (int i = 0; i < mapModel.pathTypes.size(); i++) {
        int x = innerX + col * (swatchW + gapX);
        l.typeSwatches.add(new IntRect(x, rowY, swatchW, swatchH));
        paletteBottom = max(paletteBottom, rowY + swatchH);
        col++;
        if (col >= maxPerRow) { col = 0; rowY += swatchH + 8; }
      }
    }

    curY = paletteBottom + 8;

    l.nameField  = new IntRect(innerX, curY + 14, 200, 22);
    curY += 48;
    l.commentField = new IntRect(innerX, curY + 14, 200, 22);
    curY += 48;
    l.typeHueSlider = new IntRect(innerX, curY + 14, 200, 16);
    curY += 42;
    l.typeSatSlider = new IntRect(innerX, curY + 14, 200, 16);
    curY += 42;
    l.typeBriSlider = new IntRect(innerX, curY + 14, 200, 16);
    curY += 42;
    l.typeWeightSlider = new IntRect(innerX, curY + 14, 180, 16);
    curY += 38;
    l.typeMinWeightSlider = new IntRect(innerX, curY + 14, 180, 16);
    curY += 38;

    l.taperCheck  = new IntRect(innerX, curY, 16, 16);
    curY += 26;

    // Single-column layout (controls use full column width)
    int sliderW = 200;

    // Selectors: pathfinding route mode + flatness/water + eraser
    l.routeSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 42;

    l.flattestSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 42;

    l.avoidWaterCheck = new IntRect(innerX, curY, 16, 16);
    curY += 24;

    l.eraserBtn = new IntRect(innerX, curY, 90, 22);
    curY += 34;

    // Reserve space for controls hint
    curY += hintHeight(5);

    l.panel.h = (curY - l.panel.y);
    return l;
  }


  public PathsListLayout buildPathsListLayout() {
    PathsListLayout l = new PathsListLayout();
    // Sidebar on the right edge; width fixed, height fills the window below the panel top
    int w = 260;
    int x = width - w - 10;
    int y = panelTop();
    int h = height - y - 10;

    l.panel = new IntRect(x, y, w, h);

    l.titleY = y + 10;
    // Place buttons below the title line with extra padding to avoid overlap
    int newBtnY = l.titleY + 18 + 12;
    l.newBtn = new IntRect(x + 10, newBtnY, 90, 22);
    l.deselectBtn = new IntRect(l.newBtn.x + l.newBtn.w + 8, newBtnY, 90, 22);

    return l;
  }

  public void populatePathsListRows(PathsListLayout layout) {
    ArrayList<PathRowLayout> rows = layout.rows;
    rows.clear();
    int labelX = layout.panel.x + 10;
    // Start rows well below the buttons to prevent vertical overlap
    int startY = layout.newBtn.y + layout.newBtn.h + 12;
    int maxY = layout.panel.y + layout.panel.h - 12;
    int viewH = max(0, maxY - startY);

    // Row line: [Radio] [Name (editable)] [Del]
    // Second line: [Type swatch]
    // Third line: stats
    int textH = ceil(textAscent() + textDescent());
    int h = max(20, textH + 8);
    int typeH = max(16, textH + 6);
    int statsH = max(14, textH);
    int gap = 6;
    int rowGap = 10;
    int rowTotal = h + gap + typeH + 4 + statsH + rowGap;

    int totalRows = (mapModel != null && mapModel.paths != null) ? mapModel.paths.size() : 0;
    int contentH = (totalRows > 0) ? (totalRows * rowTotal) : 0;

    // Store scroll metadata on the layout
    layout.rowsStartY = startY;
    layout.rowsViewH = viewH;
    layout.contentH = contentH;
    // Scrollbar track along the right edge
    int sbW = 14;
    layout.scrollbar = new IntRect(layout.panel.x + layout.panel.w - sbW, startY, sbW, viewH);

    // Clamp manual scroll
    pathsListScroll = clampScroll(pathsListScroll, contentH, viewH);

    int curY = startY - round(pathsListScroll);

    for (int i = 0; i < totalRows && curY <= maxY; i++) {
      // Skip rows fully above viewport
      if (curY + rowTotal < startY) {
        curY += rowTotal;
        continue;
      }
      int selectSize = max(16, h - 2);
      PathRowLayout row = new PathRowLayout();
      row.index = i;

      row.selectRect = new IntRect(labelX, curY, selectSize, selectSize);
      int nameX = row.selectRect.x + row.selectRect.w + 6;
      int delW = 30;
      int nameW = (layout.panel.w - 20) - 14 - row.selectRect.w - 6 - 40;
      row.nameRect = new IntRect(nameX, curY, nameW, h);
      row.delRect = new IntRect(row.nameRect.x + row.nameRect.w + 6, curY, delW, h);

      int typeY = curY + h + gap;
      row.typeRect = new IntRect(labelX + selectSize + 6, typeY, 160, typeH);

      int statsY = typeY + typeH + 4;
      row.statsY = statsY;
      row.statsH = statsH;

      rows.add(row);
      curY += rowTotal;
    }

  }

  public void drawPathsPanel() {
    PathsLayout layout = buildPathsLayout();
    drawPanelBackground(layout.panel);

    int labelX = layout.panel.x + 10;

    // Header
    fill(0);
    textAlign(LEFT, TOP);
    text("Paths", labelX, layout.titleY);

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
    if (selectedPathIndex >= 0 && selectedPathIndex < mapModel.paths.size()) {
      Path p = mapModel.paths.get(selectedPathIndex);
      if (p != null && p.comment != null && editingPathCommentIndex != selectedPathIndex) {
        shown = p.comment;
      }
      if (editingPathCommentIndex == selectedPathIndex) {
        shown = pathCommentDraft;
      }
    }
    text(shown, cf.x + 6, cf.y + cf.h/2);
    if (editingPathCommentIndex == selectedPathIndex) {
      float caretX = cf.x + 6 + textWidth(pathCommentDraft);
      stroke(0);
      line(caretX, cf.y + 4, caretX, cf.y + cf.h - 4);
    }
    
    // Route mode selector
    IntRect rs = layout.routeSlider;
    String[] modes = new String[] { "Ends", "Pathfind" };
    int modeCount = modes.length;
    float tRoute = constrain(pathRouteModeIndex / max(1.0f, (modeCount - 1.0f)), 0, 1);
    drawSelectorSlider(rs, tRoute, "Route mode: " + modes[pathRouteModeIndex], modeCount);
    registerUiTooltip(rs, tooltipFor("paths_route_mode"));

    // Flattest slope bias
    IntRect fs = layout.flattestSlider;
    // Map 0..1000 bias onto 0..1 slider position
    float fNorm = constrain(map(flattestSlopeBias, 0, 1000, 0, 1), 0, 1);
    drawSlider(fs, fNorm, "Flattest slope bias (" + nf(flattestSlopeBias, 1, 2) + ")");
    registerUiTooltip(fs, tooltipFor("paths_flattest"));

    // Avoid water checkbox
    drawCheckbox(layout.avoidWaterCheck.x, layout.avoidWaterCheck.y, layout.avoidWaterCheck.w, pathAvoidWater, "Avoid water");
    registerUiTooltip(layout.avoidWaterCheck, tooltipFor("paths_avoid_water"));

    // Eraser toggle
    drawBevelButton(layout.eraserBtn.x, layout.eraserBtn.y, layout.eraserBtn.w, layout.eraserBtn.h, pathEraserMode);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Eraser", layout.eraserBtn.x + layout.eraserBtn.w/2, layout.eraserBtn.y + layout.eraserBtn.h/2);
    registerUiTooltip(layout.eraserBtn, tooltipFor("paths_eraser"));

    // Button
    drawBevelButton(layout.generateBtn.x, layout.generateBtn.y, layout.generateBtn.w, layout.generateBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Generate", layout.generateBtn.x + layout.generateBtn.w/2, layout.generateBtn.y + layout.generateBtn.h/2);
    registerUiTooltip(layout.generateBtn, tooltipFor("paths_generate"));

    // Button
    drawBevelButton(layout.generateBtn.x, layout.generateBtn.y, layout.generateBtn.w, layout.generateBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Generate", layout.generateBtn.x + layout.generateBtn.w/2, layout.generateBtn.y + layout.generateBtn.h/2);
    registerUiTooltip(layout.generateBtn, tooltipFor("paths_generate"));

    // Path Type controls
    drawBevelButton(layout.typeAddBtn.x, layout.typeAddBtn.y, layout.typeAddBtn.w, layout.typeAddBtn.h, false);
    drawBevelButton(layout.typeRemoveBtn.x, layout.typeRemoveBtn.y, layout.typeRemoveBtn.w, layout.typeRemoveBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("+", layout.typeAddBtn.x + layout.typeAddBtn.w/2, layout.typeAddBtn.y + layout.typeAddBtn.h/2);
    text("-", layout.typeRemoveBtn.x + layout.typeRemoveBtn.w/2, layout.typeRemoveBtn.y + layout.typeRemoveBtn.h/2);
    registerUiTooltip(layout.typeAddBtn, tooltipFor("paths_type_add"));
    registerUiTooltip(layout.typeRemoveBtn, tooltipFor("paths_type_remove"));

    if (mapModel == null || mapModel.pathTypes == null) return;
    int n = mapModel.pathTypes.size();
    if (n == 0) return;

    // Path Type palette swatches
    for (int i = 0; i < n; i++) {
      pushStyle();
      PathType pt = mapModel.pathTypes.get(i);
      IntRect sw = layout.typeSwatches.get(i);
      boolean active = (i == activePathTypeIndex);
      stroke(active ? 0 : 120);
      strokeWeight(active ? 2 : 1);
      fill(pt.col);
      rect(sw.x, sw.y, sw.w, sw.h, 4);
      fill(20);
      textAlign(CENTER, CENTER);
      text(pt.name, sw.x + sw.w*0.5f, sw.y + sw.h*0.5f);
      registerUiTooltip(sw, tooltipFor("paths_palette"));
      popStyle();
    }

    // Active Path Type name + properties editor
    if (activePathTypeIndex >= 0 && activePathTypeIndex < n) {
      PathType active = mapModel.pathTypes.get(activePathTypeIndex);
      // Name field
      IntRect nf = layout.nameField;
      boolean editing = (editingPathTypeNameIndex == activePathTypeIndex);
      fill(0);
      textAlign(LEFT, BOTTOM);
      text("Name", nf.x, nf.y - 4);
      stroke(80);
      fill(255);
      rect(nf.x, nf.y, nf.w, nf.h);
      fill(0);
      textAlign(LEFT, CENTER);
      String shown1 = editing ? pathTypeNameDraft : active.name;
      text(shown1, nf.x + 6, nf.y + nf.h/2);
      if (editing) {
        // caret
        float caretX = nf.x + 6 + textWidth(pathTypeNameDraft);
        stroke(0);
        line(caretX, nf.y + 4, caretX, nf.y + nf.h - 4);
      }
      registerUiTooltip(nf, tooltipFor("paths_type_name"));

      // Style fields for active type
      IntRect hue = layout.typeHueSlider;
      float hNorm = constrain(active.hue01, 0, 1);
      drawSlider(hue, hNorm, "Hue for \"" + active.name + "\": " + nf(active.hue01,1,2));
      IntRect sat = layout.typeSatSlider;
      float sNorm = constrain(active.sat01, 0, 1);
      drawSlider(sat, sNorm, "Saturation for \"" + active.name + "\"");
      IntRect bri = layout.typeBriSlider;
      float bNorm = constrain(active.bri01, 0, 1);
      drawSlider(bri, bNorm, "Brightness for \"" + active.name + "\"");

      IntRect weight = layout.typeWeightSlider;
      float wNorm = constrain(map(active.weightPx, 0.5f, 8.0f, 0, 1), 0, 1);
      drawSlider(weight, wNorm, "Weight for \"" + active.name + "\" (px)");
      registerUiTooltip(weight, tooltipFor("paths_type_weight"));
      IntRect minw = layout.typeMinWeightSlider;
      float minNorm;
      if (abs(active.weightPx - 0.5f) < 1e-6f) {
        minNorm = 0;
      } else {
        minNorm = constrain(map(active.minWeightPx, 0.5f, active.weightPx, 0, 1), 0, 1);
      }
      drawSlider(minw, minNorm, "Min weight (px)");
      registerUiTooltip(minw, tooltipFor("paths_min_weight"));
      drawCheckbox(layout.taperCheck.x, layout.taperCheck.y, layout.taperCheck.w, active.taperOn, "Taper water");
      registerUiTooltip(layout.taperCheck, tooltipFor("paths_taper"));
    }

    // Controls hint
    drawControlsHint(layout.panel,
      "left-click: start/end",
      "DEL: cancels",
      "right-click: pan",
      "wheel: zoom",
      "C: clear"
    );

  }
  public void drawPathsListPanel() {
    PathsListLayout layout = buildPathsListLayout();
    populatePathsListRows(layout);

    drawPanelBackground(layout.panel);

    int labelX = layout.panel.x + 10;
    int curY = layout.titleY;
    
    fill(0);
    textAlign(LEFT, TOP);
    text("Paths list", labelX, curY);
    curY += 30;

    if (!mapModel.paths.isEmpty()) {
      for (int i = 0; i < layout.rows.size(); i++) {
        PathRowLayout row = layout.rows.get(i);
        if (row.index < 0 || row.index >= mapModel.paths.size()) continue;

        Path p = mapModel.paths.get(row.index);
        boolean sel = (selectedPathIndex == row.index);

        // Radio (select)
        drawRadioButton(row.selectRect, sel);

        // Name (editable inline)
        boolean editing = (editingPathNameIndex == row.index);
        if (editing) {
          stroke(60);
          fill(255);
          rect(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h);
          fill(0);
          textAlign(LEFT, CENTER);
          String shown = pathNameDraft;
          text(shown, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h/2);
          // Caret
          float caretX = row.nameRect.x + 6 + textWidth(shown);
          stroke(0);
          line(caretX, row.nameRect.y + 4, caretX, row.nameRect.y + row.nameRect.h - 4);
        } else {
          drawBevelButton(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h, sel);
          fill(10);
          textAlign(LEFT, CENTER);
          String title = (p.name != null && p.name.length() > 0) ? p.name : "Path";
          text("#" + (row.index+1) + " " + title, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h/2);
        }


        // Delete
        drawBevelButton(row.delRect.x, row.delRect.y, row.delRect.w, row.delRect.h, false);
        fill(10);
        textAlign(CENTER, CENTER);
        text("X", row.delRect.x + row.delRect.w/2, row.delRect.y + row.delRect.h/2);

        // Type label + swatch
        PathType pt = mapModel.getPathType(p.typeId);
        String typLabel = (pt != null) ? pt.name : "Type";
        int typeCol = (pt != null) ? pt.col : color(180);
        stroke(80);
        fill(typeCol);
        rect(row.typeRect.x, row.typeRect.y, row.typeRect.w, row.typeRect.h, 4);
        fill(255);
        textAlign(CENTER, CENTER);
        text(typLabel, row.typeRect.x + row.typeRect.w*0.5f, row.typeRect.y + row.typeRect.h*0.5f);

        // Stats
        int segs = p.segmentCount();
        float len = p.totalLength();
        fill(40);
        textAlign(LEFT, CENTER);
        text("Segments: " + segs + "   Len: " + nf(len, 1, 3), labelX + row.selectRect.w + 6, row.statsY + row.statsH/2);
      }
    } else {
      fill(80);
      textAlign(LEFT, TOP);
      text("No paths yet.", labelX, curY);
    }

    // Scrollbar
    drawScrollbar(layout.scrollbar, layout.contentH, pathsListScroll);

    // New / Deselect buttons
    drawBevelButton(layout.newBtn.x, layout.newBtn.y, layout.newBtn.w, layout.newBtn.h, false);
    drawBevelButton(layout.deselectBtn.x, layout.deselectBtn.y, layout.deselectBtn.w, layout.deselectBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("New Path", layout.newBtn.x + layout.newBtn.w/2, layout.newBtn.y + layout.newBtn.h/2);
    text("Deselect", layout.deselectBtn.x + layout.deselectBtn.w/2, layout.deselectBtn.y + layout.deselectBtn.h/2);
    registerUiTooltip(layout.newBtn, tooltipFor("paths_list_new"));
    registerUiTooltip(layout.deselectBtn, tooltipFor("paths_list_deselect"));

  }
  class PathsLayout {
    IntRect panel;
    int titleY;
    IntRect generateBtn;
    // Path Type editor
    IntRect typeAddBtn;
    IntRect typeRemoveBtn;
    ArrayList<IntRect> typeSwatches = new ArrayList<IntRect>();
    IntRect nameField; // path type name field
    IntRect commentField;
    IntRect typeHueSlider;
    IntRect typeSatSlider;
    IntRect typeBriSlider;
    IntRect typeWeightSlider;
    IntRect typeMinWeightSlider;
    IntRect taperCheck;
    // Pathfinding route mode selector
    IntRect routeSlider;
    // Flattest slope bias slider (0..1000)
    IntRect flattestSlider;
    // Avoid-water toggle
    IntRect avoidWaterCheck;
    // Eraser toggle
    IntRect eraserBtn;
  }
  class PathRowLayout {
    int index;
    IntRect selectRect;
    IntRect nameRect;
    IntRect delRect;
    IntRect typeRect;
    int statsY;
    int statsH;
  }
  class IntRect {
    int x, y, w, h;
    IntRect() {}
    IntRect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    public boolean contains(int px, int py) {
      return px >= x && px <= x + w && py >= y && py <= y + h;
    }
  }
  // ---- Environment controls ----


  class ElevationLayout {
    IntRect panel;
    int titleY;
    // Sea row
    IntRect seaSlider;

    IntRect radiusSlider;
    IntRect strengthSlider;
    IntRect raiseBtn;
    IntRect lowerBtn;

    IntRect noiseSlider;
    IntRect perlinBtn;
    IntRect varyBtn;
    IntRect plateauBtn;
  }

  // ---- Primary tab panels ----

  public ElevationLayout buildElevationLayout() {
    ElevationLayout l = new ElevationLayout();
    l.panel = new IntRect(0, panelTop(), 320, 0);
    int innerX = l.panel.x + 10;
    int curY = l.panel.y + 10;

    l.titleY = curY;
    curY += 30;

    int genW = 120;
    l.perlinBtn = new IntRect(innerX, curY, genW, 22);
    l.varyBtn   = new IntRect(l.perlinBtn.x + genW + 8, curY, genW, 22);
    curY += 30;

    l.plateauBtn = new IntRect(innerX, curY, genW, 22);
    curY += 34;

    int sliderW = 200;
    l.seaSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 38;

    l.radiusSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 38;

    l.strengthSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 38;

    l.raiseBtn = new IntRect(innerX, curY, 80, 22);
    l.lowerBtn = new IntRect(l.raiseBtn.x + l.raiseBtn.w + 8, curY, 80, 22);
    curY += 34;

    l.noiseSlider = new IntRect(innerX, curY + 14, sliderW, 16);
    curY += 40;

    curY += hintHeight(3);

    l.panel.h = (curY - l.panel.y);
    return l;
  }
}
