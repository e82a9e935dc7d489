import java.util.ArrayList;

import processing.core.PApplet;

public class Main extends PApplet {
    Viewport viewport;
    MapModel mapModel;
    Tool currentTool = Tool.EDIT_SITES;

    // Snap filter toggles
    boolean snapWaterEnabled = true;
    boolean snapBiomesEnabled = false; // off by default
    // Underwater biomes are a special subtype of biomes; include them as an optional snap target.
    boolean snapUnderwaterBiomesEnabled = false; // off by default
    boolean snapZonesEnabled = true;
    boolean snapPathsEnabled = true;
    boolean snapStructuresEnabled = true;
    boolean snapElevationEnabled = false;
    int snapElevationDivisions = 8; // number of elevation bands

    // Placement modes for site generation
    PlacementMode[] placementModes = new PlacementMode[] { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX };
    // Default placement mode: Poisson
    int placementModeIndex = 1;

    // Sites tool UI state
    int siteTargetCount = 10000;          // slider range up to 50000
    float siteFuzz = 0.0f;               // 0..0.3
    boolean keepPropertiesOnGenerate = false;

    // Loading feedback
    boolean isLoading = false;
    float loadingPhase = 0.0f;
    float loadingPct = 0.0f;
    String uiNotice = "";
    int uiNoticeFrames = 0;
    // Progress interface (percent done and detailed operation description)
    boolean progressActive = false;
    float progressPct = 0.0f; // 0..1
    String progressDetail = ""; // text rendered next to the bar
    String progressStatusMsg = ""; // rendered to the left of the bar when there is no progress detail

    // Button press animation state
    IntRect pressedButtonRect = null;
    Runnable pendingButtonAction = null;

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

    public void runPendingButtonAction(int mx, int my) {
        if (pendingButtonAction != null && pressedButtonRect != null && pressedButtonRect.contains(mx, my)) {
            pendingButtonAction.run();
        }
        pressedButtonRect = null;
        pendingButtonAction = null;
    }

    class IntRect { int x,y,w,h; IntRect(){} IntRect(int x,int y,int w,int h){this.x=x;this.y=y;this.w=w;this.h=h;} public boolean contains(int px, int py){return px>=x && px<=x+w && py>=y && py<=y+h;} }

    public float clampScroll(float scroll, float contentH, float viewH) {
        float maxScroll = max(0, contentH - viewH);
        return constrain(scroll, 0, maxScroll);
    }

    // Scrollbar drawing, retro styled
    public void drawScrollbar(IntRect track, float contentH, float scroll) {
        if (track == null || track.h <= 0) return;
        boolean active = contentH > track.h;
        // Track
        noStroke();
        fill(active ? 214 : 200);
        rect(track.x, track.y, track.w, track.h);
        stroke(255); line(track.x, track.y, track.x + track.w, track.y); line(track.x, track.y, track.x, track.y + track.h);
        stroke(96); line(track.x, track.y + track.h - 1, track.x + track.w, track.y + track.h - 1); line(track.x + track.w - 1, track.y, track.x + track.w - 1, track.y + track.h);
        if (!active) return;
        // Thumb
        int inset = 2;
        int thumbH = max(24, round(track.h * track.h / contentH));
        thumbH = min(thumbH, track.h - inset * 2);
        float travel = (track.h - inset * 2 - thumbH);
        float maxScroll = max(0.001f, contentH - track.h);
        int thumbY = track.y + inset + round((scroll / maxScroll) * travel);
        IntRect thumb = new IntRect(track.x + inset, thumbY, track.w - inset * 2, thumbH);
        noStroke();
        fill(205);
        rect(thumb.x, thumb.y, thumb.w, thumb.h);
        stroke(255); line(thumb.x, thumb.y, thumb.x + thumb.w, thumb.y); line(thumb.x, thumb.y, thumb.x, thumb.y + thumb.h);
        stroke(96); line(thumb.x, thumb.y + thumb.h - 1, thumb.x + thumb.w, thumb.y + thumb.h - 1); line(thumb.x + thumb.w - 1, thumb.y, thumb.x + thumb.w - 1, thumb.y + thumb.h);
    }

    public void drawTopBar() {
        int h = 34;
        noStroke();
        fill(202);
        rect(0, 0, width, h);
        stroke(255); line(0, 0, width, 0); line(0, 0, 0, h);
        stroke(96); line(0, h - 1, width, h - 1); line(width - 1, 0, width - 1, h);
        fill(10);
        textAlign(LEFT, CENTER);
        String line1 = "Tool: " + currentTool
                + "   Zoom: " + nf(viewport.zoom, 1, 2)
                + "   Center: (" + nf(viewport.centerX, 1, 3) + ", " + nf(viewport.centerY, 1, 3) + ")";
        int sitesCount = (mapModel != null && mapModel.sites != null ? mapModel.sites.size() : 0);
        int cellCount = (mapModel != null && mapModel.cells != null ? mapModel.cells.size() : 0);
        int pathsCount = (mapModel != null && mapModel.paths != null ? mapModel.paths.size() : 0);
        int pathSegs = 0;
        if (mapModel != null && mapModel.paths != null) {
            for (Path p : mapModel.paths) if (p != null) pathSegs += p.segmentCount();
        }
        String line2 = "FPS: " + nf(frameRate, 1, 1)
                + "   Sites: " + sitesCount
                + "   Cells: " + cellCount
                + "   Paths: " + pathsCount + " (" + pathSegs + " segs)";
        // Snap graph diagnostics: node/edge counts and build time
        if (mapModel != null) {
            line2 += "   Snap: " + mapModel.lastSnapNodeCount + "n/" + mapModel.lastSnapEdgeCount + "e (" + nf(mapModel.lastSnapBuildMs, 1, 1) + "ms)";
            // Show pathfinding diagnostics next to snap timings
            line2 += "   Pathfind: " + nf(mapModel.lastPathfindMs, 1, 1) + "ms "
                    + "[" + mapModel.lastPathfindExpanded + " expanded, len " + mapModel.lastPathfindLength + (mapModel.lastPathfindHit ? "" : ", miss") + "]";
        }
        text(line1, 10, h/2f - 7);
        text(line2, 10, h/2f + 7);

        // Progress bar on the top-right (also used as message slot)
        boolean active = progressActive || isLoading;
        if (uiNoticeFrames > 0 && uiNotice != null && uiNotice.length() > 0) { setProgressStatus(uiNotice); uiNoticeFrames--; }
        else if (uiNoticeFrames == 0 && uiNotice != null && uiNotice.length() > 0) {
            // When auto-notice expires, only clear the status text if no longer active.
            if (!active && progressStatusMsg != null && progressStatusMsg.equals(uiNotice)) setProgressStatus("");
            uiNotice = "";
        }
        if (active || (progressStatusMsg != null && progressStatusMsg.length() > 0)) {
            if (active) loadingPhase += 0.02f;
            float w = 120, barW = w, barH = 10;
            float x = width - barW - 12, y = (h - barH) / 2f;
            stroke(80); fill(235); rect(x, y, barW, barH, 3);
            noStroke();
            float p = progressActive ? constrain(progressPct, 0, 1) : loadingPct;
            if (active) p = max(p, 0.05f + 0.05f * sin(loadingPhase));
            float wFill = barW * p;
            fill(60, 140, 220); rect(x + 1, y + 1, wFill - 2, barH - 2, 2);
            String msg = null;
            if (progressActive && progressDetail != null && progressDetail.length() > 0) msg = progressDetail;
            else if (progressStatusMsg != null && progressStatusMsg.length() > 0) msg = progressStatusMsg;
            if (msg != null && msg.length() > 0) { fill(20); textAlign(RIGHT, CENTER); text(msg, x - 8, y + barH * 0.5f); }
        }
    }

    public void drawToolButtons() {
        // Draw the toolbar with retro bevels
        int y = 34, h = 26, margin = 10, btnW = 90;
        noStroke();
        // Outer panel
        fill(245); rect(0, y, width, h);
        stroke(255); line(0, y, width, y); line(0, y, 0, y + h);
        stroke(100); line(width - 1, y, width - 1, y + h);
        String[] labels = new String[] {"Cells", "Elevation", "Biomes", "Zones", "Paths", "Structures", "Labels", "Rendering", "Export"};
        Tool[] tools = new Tool[] {Tool.EDIT_SITES, Tool.EDIT_ELEVATION, Tool.EDIT_BIOMES, Tool.EDIT_ZONES, Tool.EDIT_PATHS, Tool.EDIT_STRUCTURES, Tool.EDIT_LABELS, Tool.EDIT_RENDER, Tool.EDIT_EXPORT};
        for (int i = 0; i < labels.length; i++) {
            int bx = margin + i * (btnW + 5), by = y + 2;
            IntRect r = new IntRect(bx, by, btnW, h - 4);
            boolean active = (currentTool == tools[i]);
            drawTabButton(r, active);
            fill(20); textAlign(CENTER, CENTER);
            text(labels[i], bx + btnW/2, by + (h-4)/2);
            String key = "tool_" + labels[i].toLowerCase();
            registerUiTooltip(r, tooltipFor(key));
        }
    }

    // Shared height for a bottom hint area; scales with number of lines.
    public int hintHeight(int lines) {
        if (lines <= 0) return 0;
        // 12 base padding + 16px per line + 6px breathing space
        return 12 + 16 * lines + 6;
    }

    // Snap settings panel layout (left column)
    class SnapSettingsLayout {
        IntRect panel;
        // Checkboxes: water, biomes, underwaterBiomes, zones, paths, structures, elevation
        java.util.ArrayList<IntRect> checks = new java.util.ArrayList<IntRect>();
        IntRect elevationSlider;
    }

    public SnapSettingsLayout buildSnapSettingsLayout() {
        SnapSettingsLayout l = new SnapSettingsLayout();
        l.panel = new IntRect(0, snapPanelTop(), 320, snapSettingsPanelHeight());
        int x = l.panel.x + 10;
        int y = l.panel.y + 10;

        // Layout checkboxes in a simple vertical stack
        String[] labels = new String[] {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
        y += 30;
        for (int i = 0; i < labels.length; i++) {
            l.checks.add(new IntRect(x, y, 16, 16));
            y += 24;
        }
        // Elevation division slider placed after all checkboxes
        l.elevationSlider = new IntRect(x + 16 + 8, y + 14, 160, 16);

        return l;
    }

    public void drawSnapSettingsPanel() {
        SnapSettingsLayout l = buildSnapSettingsLayout();
        drawPanelBackground(l.panel);

        int x = l.panel.x + 10;

        fill(0);
        textAlign(LEFT, TOP | BASELINE);
        text("Snap targets", x, l.panel.y + 10);

        String[] labels = new String[] {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
        String[] snapKeys = new String[] {"snap_water", "snap_biomes", "snap_underwater_biomes", "snap_zones", "snap_paths", "snap_structures", "snap_elevation"};
        boolean[] states = new boolean[] {snapWaterEnabled, snapBiomesEnabled, snapUnderwaterBiomesEnabled, snapZonesEnabled, snapPathsEnabled, snapStructuresEnabled, snapElevationEnabled};

        for (int i = 0; i < labels.length; i++) {
            IntRect r = l.checks.get(i);
            boolean on = states[i];
            drawCheckbox(r.x, r.y, r.w, on, labels[i]);
            if (i < snapKeys.length) {
                // Register full row as hover target
                int rowW = l.panel.w - 20;
                registerUiTooltip(new IntRect(r.x, r.y, rowW, r.h), tooltipFor(snapKeys[i]));
            }
        }

        // Elevation division slider
        IntRect es = l.elevationSlider;
        int dmin = 2, dmax = 24;
        float t = constrain((snapElevationDivisions - dmin) / (float) (dmax - dmin), 0, 1);
        drawSlider(es, t, "Elevation divisions: " + snapElevationDivisions);
        registerUiTooltip(es, tooltipFor("snap_elevation_divisions"));
    }

    public boolean isInSnapSettingsPanel(int mx, int my) {
        SnapSettingsLayout l = buildSnapSettingsLayout();
        return l.panel.contains(mx, my);
    }

    // Sites tool panel layout (left column)
    class SitesLayout {
        IntRect panel;
        int titleY;
        IntRect densitySlider;
        IntRect fuzzSlider;
        IntRect modeSlider; // selector-style slider
        IntRect resetBtn;
        IntRect generateBtn;
        IntRect fullGenerateBtn; // full generation pipeline
        IntRect keepCheckbox;
    }

    public SitesLayout buildSitesLayout() {
        SitesLayout l = new SitesLayout();
        l.panel = new IntRect(0, panelTop(), 320, 0);
        int x = l.panel.x + 10;
        int y = l.panel.y + 10;
        l.titleY = y;
        y += 30;

        // Reset tool button first
        l.resetBtn = new IntRect(x, y, 110, 22);
        y += 30;

        // Generate button and Keep properties checkbox (immediately below reset)
        l.generateBtn = new IntRect(x, y, 110, 22);
        l.keepCheckbox = new IntRect(l.generateBtn.x + l.generateBtn.w + 12, y + 3, 16, 16);
        y += 30;

        // Full-generate button
        l.fullGenerateBtn = new IntRect(x, y, 180, 22);
        y += 34;

        // Density slider with label group (label drawn at draw time)
        int sliderW = 200;
        l.densitySlider = new IntRect(x, y + 14, sliderW, 16);
        y += 38;

        // Fuzz slider
        l.fuzzSlider = new IntRect(x, y + 14, sliderW, 16);
        y += 38;

        // Mode slider (selector)
        l.modeSlider = new IntRect(x, y + 14, sliderW, 16);
        y += 42;

        // Reserve space for the controls hint block at the bottom
        y += 10 + hintHeight(4);

        l.panel.h = y - l.panel.y;
        return l;
    }

    public void drawSitesPanel() {
        SitesLayout l = buildSitesLayout();
        drawPanelBackground(l.panel);

        int x = l.panel.x + 10;
        fill(0);
        textAlign(LEFT, TOP | BASELINE);
        text("Cells generation", x, l.titleY);

        // Reset all (bevel)
        IntRect rr = l.resetBtn;
        drawBevelButton(rr.x, rr.y, rr.w, rr.h, false);
        fill(10); textAlign(CENTER, CENTER); text("Reset all", rr.x + rr.w/2, rr.y + rr.h/2);
        registerUiTooltip(rr, tooltipFor("sites_reset_all"));

        // Density
        IntRect ds = l.densitySlider;
        float t = constrain((siteTargetCount) / 50000f, 0, 1);
        drawSlider(ds, t, "Density: " + siteTargetCount + " cells");
        registerUiTooltip(ds, tooltipFor("site_density"));

        // Fuzz
        IntRect fz = l.fuzzSlider;
        float ft = (siteFuzz <= 0.0f) ? 0.0f : constrain(siteFuzz / 0.30f, 0, 1);
        drawSlider(fz, ft, "Fuzz: " + nf(siteFuzz, 1, 2) + " (0 = none, 0.3 = strong jitter)");
        registerUiTooltip(fz, tooltipFor("site_fuzz"));

        // Mode (selector)
        IntRect ms = l.modeSlider;
        int n = max(1, placementModes.length);
        String mlabel = placementModeLabel(currentPlacementMode());
        float mt = constrain(placementModeIndex / (float) max(1, n - 1), 0, 1);
        drawSelectorSlider(ms, mt, "Placement: " + mlabel, n);
        registerUiTooltip(ms, tooltipFor("site_mode"));

        // Generate and Keep properties
        IntRect genBtn = l.generateBtn;
        drawBevelButton(genBtn.x, genBtn.y, genBtn.w, genBtn.h, false);
        fill(10); textAlign(CENTER, CENTER); text("Generate", genBtn.x + genBtn.w/2, genBtn.y + genBtn.h/2);
        registerUiTooltip(genBtn, tooltipFor("sites_generate"));

        IntRect fgBtn = l.fullGenerateBtn;
        drawBevelButton(fgBtn.x, fgBtn.y, fgBtn.w, fgBtn.h, false);
        fill(10); textAlign(CENTER, CENTER); text("Generate everything from there", fgBtn.x + fgBtn.w/2, fgBtn.y + fgBtn.h/2);
        registerUiTooltip(fgBtn, "Run a full pipeline: elevation, plateaux, biomes, zones, paths, structures, labels.");

        IntRect cb = l.keepCheckbox;
        stroke(80); fill(keepPropertiesOnGenerate ? 200 : 240); rect(cb.x, cb.y, cb.w, cb.h);
        if (keepPropertiesOnGenerate) { line(cb.x + 3, cb.y + cb.h/2, cb.x + cb.w/2, cb.y + cb.h - 3); line(cb.x + cb.w/2, cb.y + cb.h - 3, cb.x + cb.w - 3, cb.y + 3); }
        fill(0); textAlign(LEFT, CENTER); text("Keep properties", cb.x + cb.w + 6, genBtn.y + genBtn.h/2);
        registerUiTooltip(new IntRect(cb.x, cb.y, cb.w + 120, cb.h), tooltipFor("sites_keep"));

        // Controls hint at the bottom of the panel
        drawControlsHint(l.panel, "right-click: pan", "wheel: zoom", "drag: drag", "DEL: remove selected");
    }

    // Biomes panel layout (left column)
    public BiomesLayout buildBiomesLayout() {
        BiomesLayout l = new BiomesLayout();
        l.panel = new IntRect(0, panelTop(), 320, 0);
        int x = l.panel.x + 10;
        int y = l.panel.y + 10;
        l.titleY = y;
        y += 30;

        // Generator controls at top: mode selector + apply button, then value slider + water button
        int sliderW = 200, sliderH = 16;
        l.genModeSelector = new IntRect(x, y + 14, sliderW, sliderH);
        l.genApplyBtn = new IntRect(l.genModeSelector.x + l.genModeSelector.w + 10, y + 14 - 2, 90, 22);
        y += 38;
        l.genValueSlider = new IntRect(x, y + 14, sliderW, sliderH);
        l.genValueWaterBtn = new IntRect(l.genValueSlider.x + l.genValueSlider.w + 10, y + 14 - 2, 80, 22);
        y += 42;

        // Paint/Fill actions
        l.paintBtn = new IntRect(x, y, 70, 22);
        l.fillBtn = new IntRect(l.paintBtn.x + l.paintBtn.w + 8, y, 70, 22);
        y += 34;

        // Add/Remove
        l.addBtn = new IntRect(x, y, 24, 22);
        l.removeBtn = new IntRect(l.addBtn.x + l.addBtn.w + 6, y, 24, 22);
        y += 34;

        // Swatch palette (wrap dynamically)
        int sw = 70, sh = 22, pad = 8;
        int maxPerRow = max(1, (300 + pad) / (sw + pad));
        int sx = 0, sy = y; // x will be set per column
        int col = 0;
        int bottom = sy;
        if (mapModel != null && mapModel.biomeTypes != null) {
            for (int i = 0; i < mapModel.biomeTypes.size(); i++) {
                sx = x + col * (sw + pad);
                l.swatches.add(new IntRect(sx, sy, sw, sh));
                bottom = max(bottom, sy + sh);
                col++;
                if (col >= maxPerRow) { col = 0; sy += sh + 8; }
            }
        }
        y = bottom + 8;

        // Name + sliders for the selected biome
        l.nameField = new IntRect(x, y + 14, 200, 22);
        y += 48;
        l.hueSlider = new IntRect(x, y + 14, 200, 16);
        y += 38;
        l.satSlider = new IntRect(x, y + 14, 200, 16);
        y += 38;
        l.briSlider = new IntRect(x, y + 14, 200, 16);
        y += 42;
        l.patternSlider = new IntRect(x, y + 14, 200, 16);
        y += 42;
        l.brushSlider = new IntRect(x, y + 14, 180, 16);
        y += 40;

        // Room for hints
        y += hintHeight(3);

        l.panel.h = y - l.panel.y;
        return l;
    }

    class BiomesLayout {
        IntRect panel;
        int titleY;
        // Generator UI
        IntRect genModeSelector;
        IntRect genApplyBtn;
        IntRect genValueSlider;
        IntRect genValueWaterBtn;
        // Tools
        IntRect paintBtn;
        IntRect fillBtn;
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

}
