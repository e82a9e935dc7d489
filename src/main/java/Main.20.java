import processing.core.PApplet;

public class Main extends PApplet {

  // Models
  MapModel mapModel;
  // Zones UI
  float    zonesListScroll            = 0;
  // Render/camera/input state
  RenderSettings renderSettings       = new RenderSettings();

  // Biome editor state
  int    activeBiomeIndex            = 1; // 0 is reserved as "free/no biome"
  int    activeZoneIndex             = 1;
  ZonePaintMode currentBiomePaintMode= ZonePaintMode.ZONE_PAINT;
  float  zoneBrushRadius             = 0.04f; // normalized radius
  int    editingBiomeNameIndex       = -1;
  String biomeNameDraft              = "";
  int    editingZoneNameIndex        = -1;
  String zoneNameDraft               = "";
  boolean editingZoneComment         = false;
  String zoneCommentDraft            = "";
  // Biome generation UI
  String[] biomeGenerateModes  = {"Propagation", "Reset", "Fill gaps", "Replace gaps", "Fill under", "Fill above", "Extend", "Shrink", "Spots", "Vary", "Slice spot", "Full"};
  int    biomeGenerateModeIndex = 0;
  float  biomeGenerateValue01   = 0.75f;

  class ZonesListLayout { IntRect panel; int titleY; IntRect deselectBtn; IntRect newBtn; java.util.ArrayList<ZoneRowLayout> rows = new java.util.ArrayList<ZoneRowLayout>(); int rowsStartY; int rowsViewH; float contentH; IntRect scrollbar; }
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

  class ZoneType {
    String name; int col; float hue01; float sat01; float bri01; int patternIndex = 0;
    ZoneType(String n, int c) { name = n; setFromColor(c); }
    public void setFromColor(int c) { col = c; float[] hsb = new float[3]; rgbToHSB01(c, hsb); hue01 = hsb[0]; sat01 = hsb[1]; bri01 = hsb[2]; }
    public void updateColorFromHSB() { col = hsb01ToARGB(hue01, sat01, bri01, 1.0f); }
  }

  class ZoneRowLayout { int index; IntRect selectRect; IntRect nameRect; IntRect hueSlider; IntRect colorRect; }

  enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }

  class IntRect {
    int x; int y; int w; int h;
    IntRect() {}
    IntRect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    public boolean contains(int px, int py) { return px >= x && px <= x + w && py >= y && py <= y + h; }
  }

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
    java.util.ArrayList<IntRect> swatches = new java.util.ArrayList<IntRect>();
    IntRect nameField;
    IntRect hueSlider;
    IntRect satSlider;
    IntRect briSlider;
    IntRect patternSlider;
    IntRect brushSlider;
  }

  public void drawBiomesPanel() {
    BiomesLayout layout = buildBiomesLayout();
    drawPanelBackground(layout.panel);

    int labelX = layout.panel.x + 10;
    fill(0);
    textAlign(LEFT, TOP);
    text("Biomes", labelX, layout.titleY);

    // Biome generation UI (Run generate)
    // Mode selector (slider-like) + value slider
    { IntRect g = layout.genModeSelector; int modeCount = biomeGenerateModes.length; int maxIdx = max(1, modeCount-1); float tMode = constrain((float)biomeGenerateModeIndex / (float)maxIdx, 0f, 1f); String modeName = biomeGenerateModes[constrain(biomeGenerateModeIndex,0,modeCount-1)]; drawSelectorSlider(g, tMode, "Generation mode: " + modeName, modeCount); registerUiTooltip(g, tooltipFor("biome_gen_mode")); }
    if (layout.genApplyBtn != null) { drawBevelButton(layout.genApplyBtn.x, layout.genApplyBtn.y, layout.genApplyBtn.w, layout.genApplyBtn.h, false); fill(10); textAlign(CENTER, CENTER); text("Generate", layout.genApplyBtn.x + layout.genApplyBtn.w/2, layout.genApplyBtn.y + layout.genApplyBtn.h/2); registerUiTooltip(layout.genApplyBtn, tooltipFor("biome_gen_apply")); }

    IntRect gv = layout.genValueSlider;
    drawSlider(gv, constrain(biomeGenerateValue01, 0f, 1f), "Value (" + nf(biomeGenerateValue01,1,2) + ")");
    registerUiTooltip(gv, tooltipFor("biome_gen_value"));

    if (layout.genValueWaterBtn != null) { drawBevelButton(layout.genValueWaterBtn.x, layout.genValueWaterBtn.y, layout.genValueWaterBtn.w, layout.genValueWaterBtn.h, false); fill(10); textAlign(CENTER, CENTER); text("Set to water", layout.genValueWaterBtn.x + layout.genValueWaterBtn.w/2, layout.genValueWaterBtn.y + layout.genValueWaterBtn.h/2); registerUiTooltip(layout.genValueWaterBtn, tooltipFor("biome_value_water")); }

    // Paint / Fill modes
    drawBevelButton(layout.paintBtn.x, layout.paintBtn.y, layout.paintBtn.w, layout.paintBtn.h,
        currentBiomePaintMode == ZonePaintMode.ZONE_PAINT);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Paint", layout.paintBtn.x + layout.paintBtn.w * 0.5f,
                   layout.paintBtn.y + layout.paintBtn.h * 0.5f);
    registerUiTooltip(layout.paintBtn, tooltipFor("biome_paint"));

    drawBevelButton(layout.fillBtn.x, layout.fillBtn.y, layout.fillBtn.w, layout.fillBtn.h,
        currentBiomePaintMode == ZonePaintMode.ZONE_FILL);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Fill", layout.fillBtn.x + layout.fillBtn.w * 0.5f,
                   layout.fillBtn.y + layout.fillBtn.h * 0.5f);
    registerUiTooltip(layout.fillBtn, tooltipFor("biome_fill"));

    // Add / Remove buttons
    drawBevelButton(layout.addBtn.x, layout.addBtn.y, layout.addBtn.w, layout.addBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("+", layout.addBtn.x + layout.addBtn.w * 0.5f,
              layout.addBtn.y + layout.addBtn.h * 0.5f);
    registerUiTooltip(layout.addBtn, tooltipFor("biome_add"));

    boolean canRemove = (mapModel != null && mapModel.biomeTypes != null && mapModel.biomeTypes.size() > 1 && activeBiomeIndex > 0);
    drawBevelButton(layout.removeBtn.x, layout.removeBtn.y, layout.removeBtn.w, layout.removeBtn.h, !canRemove);
    fill(10);
    textAlign(CENTER, CENTER);
    text("-", layout.removeBtn.x + layout.removeBtn.w * 0.5f,
              layout.removeBtn.y + layout.removeBtn.h * 0.5f);
    registerUiTooltip(layout.removeBtn, tooltipFor("biome_remove"));

    if (mapModel == null || mapModel.biomeTypes == null) return;
    int n = mapModel.biomeTypes.size();
    if (n == 0) return;

    // Biome type list (palette), horizontal
    for (int i = 0; i < n; i++) {
      pushStyle();
      ZoneType bt = mapModel.biomeTypes.get(i);
      IntRect sw = layout.swatches.get(i);
      stroke(i == activeBiomeIndex ? 0 : 120);
      strokeWeight(i == activeBiomeIndex ? 2 : 1);
      fill(bt.col);
      rect(sw.x, sw.y, sw.w, sw.h, 4);
      fill(20);
      textAlign(CENTER, CENTER);
      text(bt.name, sw.x + sw.w * 0.5f, sw.y + sw.h * 0.5f);
      registerUiTooltip(sw, tooltipFor("biome_palette"));
      popStyle();
    }

    // Name field for active biome
    if (activeBiomeIndex >= 0 && activeBiomeIndex < n) {
      IntRect nf = layout.nameField;
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      boolean editing = (editingBiomeNameIndex == activeBiomeIndex);
      fill(0);
      textAlign(LEFT, BOTTOM);
      text("Name", nf.x, nf.y - 4);
      stroke(80);
      fill(255);
      rect(nf.x, nf.y, nf.w, nf.h);
      fill(0);
      textAlign(LEFT, CENTER);
      String shown = editing ? biomeNameDraft : active.name;
      text(shown, nf.x + 6, nf.y + nf.h / 2);
      if (editing) {
        float caretX = nf.x + 6 + textWidth(biomeNameDraft);
        stroke(0);
        line(caretX, nf.y + 4, caretX, nf.y + nf.h - 4);
      }
      registerUiTooltip(nf, tooltipFor("biome_name"));
    }

    // Hue sliders for active biome (hue/sat/bri)
    if (activeBiomeIndex >= 0 && activeBiomeIndex < n) {
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      IntRect hue = layout.hueSlider;
      float hNorm = constrain(active.hue01, 0f, 1f);
      drawSlider(hue, hNorm, "Hue for \"" + active.name + "\": " + nf(active.hue01,1,2));
      registerUiTooltip(hue, tooltipFor("biome_hue"));
      if (layout.satSlider != null) {
        float sNorm = constrain(active.sat01, 0f, 1f);
        drawSlider(layout.satSlider, sNorm, "Saturation for \"" + active.name + "\"");
      }
      if (layout.briSlider != null) {
        float bNorm = constrain(active.bri01, 0f, 1f);
        drawSlider(layout.briSlider, bNorm, "Brightness for \"" + active.name + "\"");
      }
      // Pattern selector for active biome (slider-like input)
      if (layout.patternSlider != null && mapModel != null) {
        int patCount = max(1, mapModel.biomePatternCount);
        int clamped = ((active.patternIndex % patCount) + patCount) % patCount;
        String fallbackPat = renderSettings.biomePatternName;
        if ((fallbackPat == null || fallbackPat.length() == 0) && mapModel.biomePatternFiles != null && !mapModel.biomePatternFiles.isEmpty()) fallbackPat = mapModel.biomePatternFiles.get(0);
        String patName = mapModel.biomePatternNameForIndex(clamped, fallbackPat);
        float pNorm = (patCount > 1) ? (float)clamped / (float)(patCount - 1) : 0f;
        drawSelectorSlider(layout.patternSlider, pNorm, "Pattern: " + patName, patCount);
      }
    }

    // Brush size control
    IntRect brush = layout.brushSlider;
    float bNorm = constrain(map(zoneBrushRadius, 0.01f, 0.15f, 0f, 1f), 0f, 1f);
    drawSlider(brush, bNorm, "Brush radius");

    drawControlsHint(layout.panel,
      "left-click: paint/fill",
      "right-click: pan",
      "wheel: zoom.");
  }

  public ZonesListLayout buildZonesListLayout() {
    ZonesListLayout l = new ZonesListLayout();
    int w = 260;
    int x = width - w - 10;
    int y = panelTop();
    l.panel = new IntRect(x, y, w, height - y - 10);
    int padding = 10;
    l.titleY = y + 10;
    int btnY = l.titleY + 18 + 12;
    int btnW = 90, btnH = 22, gap = 8;
    l.deselectBtn = new IntRect(x + padding, btnY, btnW, btnH);
    l.newBtn = new IntRect(l.deselectBtn.x + l.deselectBtn.w + gap, btnY, btnW, btnH);
    return l;
  }

  public void populateZonesRows(ZonesListLayout layout) {
    layout.rows.clear();
    if (mapModel == null || mapModel.zones == null) return;
    int padding = 10;
    int labelX = layout.panel.x + padding;
    int startY = layout.newBtn.y + layout.newBtn.h + 12;
    int maxY = layout.panel.y + layout.panel.h - 12;
    int viewH = max(0, maxY - startY);
    int rowH = 28;
    int rowGap = 6;
    int hueW = 90;

    int totalRows = mapModel.zones.size();
    int contentH = totalRows > 0 ? (totalRows * (rowH + rowGap) - rowGap) : 0;

    layout.rowsStartY = startY;
    layout.rowsViewH = viewH;
    layout.contentH = contentH;
    layout.scrollbar = new IntRect(layout.panel.x + layout.panel.w - 14, startY, 14, viewH);

    // Clamp scroll to content
    zonesListScroll = clampScroll(zonesListScroll, contentH, viewH);

    int yOffset = startY - round(zonesListScroll);
    for (int i = 0; i < totalRows; i++) {
      if (yOffset > maxY) break;
      if (yOffset + rowH < startY) { yOffset += rowH + rowGap; continue; }

      ZoneRowLayout row = new ZoneRowLayout();
      row.index = i;
      int selectW = 18;
      row.selectRect = new IntRect(labelX, yOffset, selectW, rowH);
      row.nameRect = new IntRect(labelX + selectW + 6, yOffset, layout.panel.w - padding*2 - 14 - selectW - 6 - hueW - 8, rowH);
      int colorH = 6;
      row.colorRect = new IntRect(row.nameRect.x, row.nameRect.y + row.nameRect.h - colorH - 2, row.nameRect.w, colorH);
      row.hueSlider = new IntRect(row.nameRect.x + row.nameRect.w + 6, yOffset + (rowH - 16) / 2, hueW, 16);
      layout.rows.add(row);

      yOffset += rowH + rowGap;
    }
  }

  public void drawZonesListPanel() {
    ZonesListLayout layout = buildZonesListLayout();
    populateZonesRows(layout);
    drawPanelBackground(layout.panel);

    int padding = 10;
    int curY = layout.titleY;
    int labelX = layout.panel.x + padding;

    // Header
    fill(0);
    textAlign(LEFT, TOP);
    text("Zones", labelX, curY);

    // Buttons
    drawBevelButton(layout.newBtn.x, layout.newBtn.y, layout.newBtn.w, layout.newBtn.h, false);
    fill(10); textAlign(CENTER, CENTER); text("New zone", layout.newBtn.x + layout.newBtn.w/2, layout.newBtn.y + layout.newBtn.h/2);
    registerUiTooltip(layout.newBtn, tooltipFor("zones_list_new"));
    drawBevelButton(layout.deselectBtn.x, layout.deselectBtn.y, layout.deselectBtn.w, layout.deselectBtn.h, false);
    fill(10); textAlign(CENTER, CENTER); text("Deselect", layout.deselectBtn.x + layout.deselectBtn.w/2, layout.deselectBtn.y + layout.deselectBtn.h/2);
    registerUiTooltip(layout.deselectBtn, tooltipFor("structures_deselect"));
    registerUiTooltip(layout.deselectBtn, tooltipFor("zones_list_deselect"));

    // Rows
    if (mapModel == null || mapModel.zones == null) return;
    for (int i = 0; i < layout.rows.size(); i++) {
      ZoneRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.zones.size()) continue;
      MapModel.MapZone az = mapModel.zones.get(row.index);

      boolean selected = (activeZoneIndex == row.index);
      drawRadioButton(row.selectRect, selected);

      boolean editing = (editingZoneNameIndex == row.index);
      if (editing) {
        stroke(60);
        fill(255);
        rect(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h);
        fill(0);
        textAlign(LEFT, CENTER);
        text(zoneNameDraft, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h / 2);
        float caretX = row.nameRect.x + 6 + textWidth(zoneNameDraft);
        stroke(0);
        line(caretX, row.nameRect.y + 4, caretX, row.nameRect.y + row.nameRect.h - 4);
      } else {
        stroke(80);
        fill(az.col);
        rect(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h, 4);
        float br = brightness(az.col);
        int txtCol = br > 60 ? color(15) : color(245);
        fill(txtCol);
        textAlign(LEFT, CENTER);
        text(az.name, row.nameRect.x + 6, row.nameRect.y + row.nameRect.h / 2);
      }

      // Hue slider
      float hNorm = constrain(az.hue01, 0f, 1f);
      drawSlider(row.hueSlider, hNorm, "");
    }

    drawScrollbar(layout.scrollbar, layout.contentH, zonesListScroll);
  }

  // Layout of the zones tool panel
  public ZonesLayout buildZonesLayout() {
    ZonesLayout l = new ZonesLayout();
    int panelW = 320;
    int padding = 10;
    l.panel = new IntRect(0, panelTop(), panelW, 0);

    int innerX = l.panel.x + padding;
    int curY = l.panel.y + padding;
    l.titleY = curY;
    curY += 30;
    l.resetBtn = new IntRect(innerX, curY, 90, 22);
    l.regenerateBtn = new IntRect(l.resetBtn.x + l.resetBtn.w + 8, curY, 110, 22);
    curY += 30;
    l.brushSlider = new IntRect(innerX, curY + 14, 180, 16);
    curY += 40;
    // place exclude-water/exclusive buttons
    l.excludeWaterBtn = new IntRect(innerX, curY, 110, 22);
    l.exclusiveBtn = new IntRect(l.excludeWaterBtn.x + l.excludeWaterBtn.w + 8, curY, 140, 22);
    curY += 30;
    // place four-color button below exclude/exclusive so they don't overlap
    l.fourColorBtn = new IntRect(innerX, curY, 150, 22);
    curY += 34;
    // Comment field
    int fieldW = 200;
    int fieldH = 22;
    l.commentField = new IntRect(innerX, curY + 14, fieldW, fieldH);
    curY += 14 + fieldH + 12;
    l.listPanel = new IntRect(width - 260 - padding, panelTop(), 260, height - panelTop() - padding);
    curY += hintHeight(3);
    l.panel.h = curY - l.panel.y;
    return l;
  }

  public void drawZonesPanel() {
    ZonesLayout layout = buildZonesLayout();
    drawPanelBackground(layout.panel);

    int padding = 10;
    int labelX = layout.panel.x + padding;
    fill(0);
    textAlign(LEFT, TOP);
    text("Zones", labelX, layout.titleY);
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
    if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) {
      MapModel.MapZone z = mapModel.zones.get(activeZoneIndex);
      if (z != null && z.comment != null && !editingZoneComment) shown = z.comment;
      if (editingZoneComment) shown = zoneCommentDraft;
    }
    text(shown, cf.x + 6, cf.y + cf.h / 2);
    if (editingZoneComment) {
      float caretX = cf.x + 6 + textWidth(zoneCommentDraft);
      stroke(0);
      line(caretX, cf.y + 4, caretX, cf.y + cf.h - 4);
    }

    rectMode(CORNER);
    drawBevelButton(layout.resetBtn.x, layout.resetBtn.y, layout.resetBtn.w, layout.resetBtn.h, false);
    drawBevelButton(layout.regenerateBtn.x, layout.regenerateBtn.y, layout.regenerateBtn.w, layout.regenerateBtn.h, false);
    fill(10); textAlign(CENTER, CENTER);
    text("Reset", layout.resetBtn.x + layout.resetBtn.w * 0.5f, layout.resetBtn.y + layout.resetBtn.h * 0.5f);
    text("Regenerate", layout.regenerateBtn.x + layout.regenerateBtn.w * 0.5f, layout.regenerateBtn.y + layout.regenerateBtn.h * 0.5f);
    registerUiTooltip(layout.resetBtn, tooltipFor("zones_reset"));
    registerUiTooltip(layout.regenerateBtn, tooltipFor("zones_regenerate"));

    IntRect brush = layout.brushSlider;
    float bNorm = map(zoneBrushRadius, 0.01f, 0.15f, 0f, 1f);
    bNorm = constrain(bNorm, 0f, 1f);
    drawSlider(brush, bNorm, "Brush radius");
    registerUiTooltip(brush, tooltipFor("zones_brush"));

    drawControlsHint(layout.panel,
      "left-click: paint or erase",
      "right-click pan",
      "wheel: zoom");

    // Exclude Water and Exclusive buttons (placed by layout)
    if (layout.excludeWaterBtn != null) {
      drawBevelButton(layout.excludeWaterBtn.x, layout.excludeWaterBtn.y, layout.excludeWaterBtn.w, layout.excludeWaterBtn.h, false);
      fill(10); textAlign(CENTER, CENTER);
      text("Exclude water", layout.excludeWaterBtn.x + layout.excludeWaterBtn.w/2, layout.excludeWaterBtn.y + layout.excludeWaterBtn.h/2);
      registerUiTooltip(layout.excludeWaterBtn, tooltipFor("zones_exclude_water"));
    }
    if (layout.exclusiveBtn != null) {
      drawBevelButton(layout.exclusiveBtn.x, layout.exclusiveBtn.y, layout.exclusiveBtn.w, layout.exclusiveBtn.h, false);
      fill(10); textAlign(CENTER, CENTER);
      text("Make exclusive", layout.exclusiveBtn.x + layout.exclusiveBtn.w/2, layout.exclusiveBtn.y + layout.exclusiveBtn.h/2);
      registerUiTooltip(layout.exclusiveBtn, tooltipFor("zones_exclusive"));
    }
    // Four-color map button (placed by layout)
    if (layout.fourColorBtn != null) {
      drawBevelButton(layout.fourColorBtn.x, layout.fourColorBtn.y, layout.fourColorBtn.w, layout.fourColorBtn.h, false);
      fill(10); textAlign(CENTER, CENTER);
      text("Four-color map", layout.fourColorBtn.x + layout.fourColorBtn.w/2, layout.fourColorBtn.y + layout.fourColorBtn.h/2);
      registerUiTooltip(layout.fourColorBtn, tooltipFor("zones_four_color"));
    }
  }
}
