import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
    Viewport viewport;
    MapModel mapModel;
    Tool currentTool = Tool.EDIT_SITES;
    boolean isPanning = false;
    int lastMouseX;
    int lastMouseY;
    Site draggingSite = null;
    boolean isDraggingSite = false;
    int selectedPathIndex = -1;
    PVector pendingPathStart = null;
    float structureSize = 0.02F;
    ZonePaintMode currentZonePaintMode = ZonePaintMode.ZONE_PAINT;
    ZonePaintMode currentBiomePaintMode = ZonePaintMode.ZONE_PAINT;
    int activePathTypeIndex = 0;
    int pathRouteModeIndex = 1;
    float seaLevel = -0.2F;
    float elevationBrushRadius = 0.08F;
    float elevationBrushStrength = 0.05F;
    boolean elevationBrushRaise = true;
    float flattestSlopeBias = 0.0F;
    boolean pathAvoidWater = false;
    boolean pathEraserMode = false;
    float pathEraserRadius = 0.04F;
    boolean fullGenRunning = false;
    int editingLabelIndex = -1;
    int selectedLabelIndex = -1;
    String labelDraft = "label";
    LabelTarget labelTargetMode = LabelTarget.FREE;
    int editingLabelCommentIndex = -1;
    String labelCommentDraft = "";
    int editingPathTypeNameIndex = -1;
    String pathTypeNameDraft = "";
    int editingPathNameIndex = -1;
    int editingPathCommentIndex = -1;
    String pathCommentDraft = "";
    HashSet<Integer> selectedStructureIndices = new HashSet<>();
    boolean editingStructureName = false;
    int editingStructureNameIndex = -1;
    float loadingPct = 0.0F;
    int activeSlider = 0;
    IntRect pressedButtonRect = null;
    Runnable pendingButtonAction = null;

    enum ZonePaintMode {
        ZONE_PAINT,
        ZONE_FILL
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

    class Site {
        float x;
        float y;
        boolean selected;

        Site(float x, float y) {
            this.x = x;
            this.y = y;
            selected = false;
        }

        public void draw(PApplet app) {
            app.pushStyle();
            if (selected) {
                float rPixels = 6.0F;
                float rWorld = rPixels / viewport.zoom;
                app.stroke(0);
                app.strokeWeight(1.0F / viewport.zoom);
                app.fill(240.0F, 80.0F, 80.0F);
                app.ellipse(x, y, rWorld, rWorld);
            } else {
                float rPixels = 1.0F;
                float rWorld = max(1.0F / viewport.zoom, rPixels / viewport.zoom);
                app.noStroke();
                app.fill(40);
                app.ellipse(x, y, rWorld, rWorld);
            }
            app.popStyle();
        }
    }

    class PathsLayout {
        IntRect panel;
        int titleY;
        IntRect generateBtn;
        IntRect typeAddBtn;
        IntRect typeRemoveBtn;
        IntRect routeSlider;
        IntRect flattestSlider;
        IntRect avoidWaterCheck;
        IntRect eraserBtn;
        IntRect taperCheck;
        IntRect typeMinWeightSlider;
        ArrayList<IntRect> typeSwatches = new ArrayList<>();
        IntRect nameField;
        IntRect commentField;
        IntRect typeHueSlider;
        IntRect typeSatSlider;
        IntRect typeBriSlider;
        IntRect typeWeightSlider;
    }

    enum PathRouteMode {
        ENDS,
        PATHFIND
    }

    class MapLabel {
        float x;
        float y;
        String text;
        LabelTarget target = LabelTarget.FREE;
        float size;
        String comment;

        MapLabel(float x, float y, String text) {
            size = labelSizeDefault();
            comment = "";
            this.x = x;
            this.y = y;
            this.text = text;
        }

        MapLabel(float x, float y, String text, LabelTarget target) {
            this(x, y, text);
            this.target = target;
        }

        public void draw(PApplet app) {
            if (app == null || text == null || text.length() == 0) {
                return;
            }
            // Keep the on-screen text size constant regardless of zoom
            float ts = size / max(1e-06F, viewport.zoom);
            app.pushStyle();
            app.fill(0);
            app.textAlign(CENTER, CENTER);
            app.textSize(ts);
            app.text(text, x, y);
            app.popStyle();
        }
    }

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

    public void mousePressed() {
        if (mouseButton == LEFT) {
            pendingButtonAction = null;
            pressedButtonRect = null;
        }
        // Left clicks are blocked while a generation is running
        if (mouseButton == LEFT && (mapModel.isVoronoiBuilding() || fullGenRunning)) {
            showNotice("Generation in progress...");
            return;
        }
        if (mouseButton == LEFT && handleToolButtonClick(mouseY)) {
            return;
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_SITES && handleSitesPanelClick(mouseX, mouseY)) {
            return;
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_BIOMES && handleBiomesPanelClick(mouseX, mouseY)) {
            return;
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_ZONES) {
            if (handleZonesPanelClick(mouseX, mouseY)) {
                return;
            }
            if (handleZonesListPanelClick(mouseX, mouseY)) {
                return;
            }
            if (isInZonesListPanel(mouseX, mouseY)) {
                return;
            }
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_ELEVATION && handleElevationPanelClick(mouseX, mouseY)) {
            return;
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_PATHS) {
            if (handlePathsPanelClick(mouseX, mouseY)) {
                return;
            }
            if (handlePathsListPanelClick(mouseX, mouseY)) {
                return;
            }
            if (isInPathsListPanel(mouseX, mouseY)) {
                return;
            }
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_STRUCTURES) {
            if (handleStructuresPanelClick(mouseX, mouseY)) {
                return;
            }
            if (handleStructuresListPanelClick(mouseX, mouseY)) {
                return;
            }
            if (isInStructuresListPanel(mouseX, mouseY)) {
                return;
            }
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_LABELS) {
            if (handleLabelsPanelClick(mouseX, mouseY)) {
                return;
            }
            if (handleLabelsListPanelClick(mouseX, mouseY)) {
                return;
            }
            if (isInLabelsListPanel(mouseX, mouseY)) {
                return;
            }
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_RENDER && handleRenderPanelClick(mouseX, mouseY)) {
            return;
        }
        if (mouseButton == LEFT && currentTool == Tool.EDIT_EXPORT && handleExportPanelClick(mouseX, mouseY)) {
            return;
        }
        // Ignore clicks on the top toolbar and on any panel
        if (mouseY < 60) {
            return;
        }
        if (isInActivePanel(mouseX, mouseY)) {
            return;
        }
        if (currentTool == Tool.EDIT_ZONES && isInZonesListPanel(mouseX, mouseY)) {
            return;
        }
        if (currentTool == Tool.EDIT_PATHS && isInPathsListPanel(mouseX, mouseY)) {
            return;
        }
        if (currentTool == Tool.EDIT_STRUCTURES && isInStructuresListPanel(mouseX, mouseY)) {
            return;
        }
        if (currentTool == Tool.EDIT_LABELS && isInLabelsListPanel(mouseX, mouseY)) {
            return;
        }
        if (mouseButton == RIGHT) {
            isPanning = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return;
        }
        if (mouseButton != LEFT) {
            return;
        }
        PVector worldPos = viewport.screenToWorld(mouseX, mouseY);
        if (currentTool == Tool.EDIT_SITES) {
            handleSitesMousePressed(worldPos.x, worldPos.y);
        } else if (currentTool == Tool.EDIT_BIOMES) {
            if (currentBiomePaintMode == ZonePaintMode.ZONE_PAINT) {
                paintBiomeBrush(worldPos.x, worldPos.y);
            } else {
                fillBiomeAt(worldPos.x, worldPos.y);
            }
        } else if (currentTool == Tool.EDIT_ZONES) {
            if (currentZonePaintMode == ZonePaintMode.ZONE_PAINT) {
                paintZoneBrush(worldPos.x, worldPos.y);
            } else {
                fillZoneAt(worldPos.x, worldPos.y);
            }
        } else if (currentTool == Tool.EDIT_ELEVATION) {
            float dir = elevationBrushRaise ? 1 : -1;
            mapModel.applyElevationBrush(worldPos.x, worldPos.y, elevationBrushRadius,
                    elevationBrushStrength * dir, seaLevel);
            markRenderDirty();
            markExportPreviewDirty();
        } else if (currentTool == Tool.EDIT_PATHS) {
            if (pathEraserMode) {
                mapModel.erasePathSegments(worldPos.x, worldPos.y, pathEraserRadius);
            } else {
                handlePathsMousePressed(worldPos.x, worldPos.y);
            }
        } else if (currentTool == Tool.EDIT_STRUCTURES) {
            if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
                // Move the selected structures so that their centroid lands on the click
                float cx = 0.0F;
                float cy = 0.0F;
                int count = 0;
                for (Integer index : selectedStructureIndices) {
                    int idx = index;
                    if (idx >= 0 && idx < mapModel.structures.size()) {
                        Structure s = mapModel.structures.get(idx);
                        cx += s.x;
                        cy += s.y;
                        count++;
                    }
                }
                if (count > 0) {
                    cx /= (float) count;
                    cy /= (float) count;
                    float dx = worldPos.x - cx;
                    float dy = worldPos.y - cy;
                    for (Integer index : selectedStructureIndices) {
                        int idx = index;
                        if (idx >= 0 && idx < mapModel.structures.size()) {
                            Structure s = mapModel.structures.get(idx);
                            s.x += dx;
                            s.y += dy;
                            if (s.snapBinding != null) {
                                s.snapBinding.clear();
                            }
                        }
                    }
                }
                return;
            }
            Structure s = mapModel.computeSnappedStructure(worldPos.x, worldPos.y, structureSize);
            mapModel.structures.add(s);
            clearStructureSelection();
            editingStructureName = false;
            editingStructureNameIndex = -1;
        } else if (currentTool == Tool.EDIT_LABELS) {
            // New labels reuse the text of the selected label, if any
            String baseText = "label";
            if (selectedLabelIndex >= 0 && selectedLabelIndex < mapModel.labels.size()) {
                MapLabel sel = mapModel.labels.get(selectedLabelIndex);
                if (sel != null && sel.text != null && sel.text.length() > 0) {
                    baseText = sel.text;
                }
            }
            MapLabel lbl = new MapLabel(worldPos.x, worldPos.y, baseText, labelTargetMode);
            lbl.size = labelSizeDefault();
            mapModel.labels.add(lbl);
            selectedLabelIndex = mapModel.labels.size() - 1;
            editingLabelIndex = selectedLabelIndex;
            labelDraft = lbl.text;
        }
    }

    public void handleSitesMousePressed(float wx, float wy) {
        wx = constrain(wx, mapModel.minX, mapModel.maxX);
        wy = constrain(wy, mapModel.minY, mapModel.maxY);
        float maxDistWorld = 10.0F / viewport.zoom;
        Site s = mapModel.findSiteNear(wx, wy, maxDistWorld);
        if (s != null) {
            mapModel.clearSiteSelection();
            mapModel.selectSite(s);
            draggingSite = s;
            isDraggingSite = true;
        } else {
            Site ns = mapModel.addSite(wx, wy);
            mapModel.clearSiteSelection();
            mapModel.selectSite(ns);
            draggingSite = ns;
            isDraggingSite = true;
        }
    }

    public boolean handlePathsPanelClick(int mx, int my) {
        if (!isInPathsPanel(mx, my)) {
            return false;
        }
        PathsLayout layout = buildPathsLayout();
        if (layout.routeSlider.contains(mx, my)) {
            String[] modes = {"Ends", "Pathfind"};
            int modeCount = modes.length;
            float t = sliderNorm(layout.routeSlider, mx);
            int idx = round(t * (modeCount - 1));
            pathRouteModeIndex = constrain(idx, 0, modeCount - 1);
            if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.routeMode = PathRouteMode.values()[pathRouteModeIndex];
            }
            activeSlider = 98;
            return true;
        }
        if (layout.flattestSlider.contains(mx, my)) {
            float t = sliderNorm(layout.flattestSlider, mx);
            flattestSlopeBias = constrain(0.0F + t * 1000.0F, 0.0F, 1000.0F);
            if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.slopeBias = flattestSlopeBias;
            }
            activeSlider = 14;
            return true;
        }
        if (layout.avoidWaterCheck.contains(mx, my)) {
            pathAvoidWater = !pathAvoidWater;
            if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.avoidWater = pathAvoidWater;
            }
            return true;
        }
        if (queueButtonAction(layout.eraserBtn, () -> {
            pathEraserMode = !pathEraserMode;
            pendingPathStart = null;
        })) {
            return true;
        }
        if (layout.commentField.contains(mx, my)) {
            if (selectedPathIndex >= 0 && selectedPathIndex < mapModel.paths.size()) {
                Path p = mapModel.paths.get(selectedPathIndex);
                pathCommentDraft = p != null && p.comment != null ? p.comment : "";
                editingPathCommentIndex = selectedPathIndex;
            } else {
                pathCommentDraft = "";
                editingPathCommentIndex = -1;
            }
            return true;
        }
        editingPathCommentIndex = -1;
        if (queueButtonAction(layout.generateBtn, () -> {
            startLoading();
            loadingPct = 0.0F;
            try {
                mapModel.generatePathsAuto(seaLevel);
                loadingPct = 1.0F;
            } finally {
                stopLoading();
            }
            markRenderDirty();
        })) {
            return true;
        }
        if (layout.taperCheck.contains(mx, my)) {
            if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.taperOn = !pt.taperOn;
            }
            return true;
        }
        if (queueButtonAction(layout.typeAddBtn, () -> {
            int n = mapModel.pathTypes.size();
            int presetIdx = min(n, PATH_TYPE_PRESETS.length - 1);
            PathType pt = mapModel.makePathTypeFromPreset(presetIdx);
            if (pt != null) {
                mapModel.addPathType(pt);
                activePathTypeIndex = mapModel.pathTypes.size() - 1;
                syncActivePathTypeGlobals();
                selectedPathIndex = -1;
                pendingPathStart = null;
                editingPathNameIndex = -1;
            }
        })) {
            return true;
        }
        // The first path type can't be removed, nor the last remaining one
        boolean canRemove = mapModel.pathTypes.size() > 1 && activePathTypeIndex > 0;
        if (canRemove && queueButtonAction(layout.typeRemoveBtn, () -> {
            mapModel.removePathType(activePathTypeIndex);
            activePathTypeIndex = min(activePathTypeIndex, mapModel.pathTypes.size() - 1);
            if (activePathTypeIndex < 0) {
                activePathTypeIndex = 0;
            }
            editingPathTypeNameIndex = -1;
            syncActivePathTypeGlobals();
            selectedPathIndex = -1;
            pendingPathStart = null;
            editingPathNameIndex = -1;
        })) {
            return true;
        }
        int nTypes = mapModel.pathTypes.size();
        for (int i = 0; i < nTypes; i++) {
            IntRect sw = layout.typeSwatches.get(i);
            if (sw.contains(mx, my)) {
                activePathTypeIndex = i;
                syncActivePathTypeGlobals();
                selectedPathIndex = -1;
                pendingPathStart = null;
                editingPathNameIndex = -1;
                return true;
            }
        }
        if (layout.nameField.contains(mx, my) && activePathTypeIndex >= 0 && activePathTypeIndex < nTypes) {
            editingPathTypeNameIndex = activePathTypeIndex;
            pathTypeNameDraft = mapModel.pathTypes.get(activePathTypeIndex).name;
            return true;
        }
        if (activePathTypeIndex >= 0 && activePathTypeIndex < nTypes) {
            if (layout.typeHueSlider.contains(mx, my)) {
                float t = (float) (mx - layout.typeHueSlider.x) / layout.typeHueSlider.w;
                t = constrain(t, 0.0F, 1.0F);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.hue01 = t;
                pt.updateColorFromHSB();
                activeSlider = 10;
                return true;
            }
            if (layout.typeSatSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeSatSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.sat01 = t;
                pt.updateColorFromHSB();
                activeSlider = 11;
                return true;
            }
            if (layout.typeBriSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeBriSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.bri01 = t;
                pt.updateColorFromHSB();
                activeSlider = 12;
                return true;
            }
            if (layout.typeWeightSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeWeightSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.weightPx = constrain(0.5F + t * 7.5F, 0.5F, 8.0F);
                activeSlider = 13;
                return true;
            }
            if (layout.typeMinWeightSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeMinWeightSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                // Minimum weight ranges from 0.5 up to the current weight
                pt.minWeightPx = constrain(0.5F + t * (pt.weightPx - 0.5F), 0.5F, pt.weightPx);
                activeSlider = 21;
                return true;
            }
            if (layout.taperCheck.contains(mx, my)) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.taperOn = !pt.taperOn;
                return true;
            }
        }
        return false;
    }

    public boolean handleLabelsPanelClick(int mx, int my) {
        if (!isInLabelsPanel(mx, my)) {
            return false;
        }
        LabelsLayout layout = buildLabelsLayout();
        if (queueButtonAction(layout.genButton, () -> {
            if (mapModel != null) {
                mapModel.generateArbitraryLabels(seaLevel);
            }
        })) {
            return true;
        }
        if (layout.commentField.contains(mx, my)) {
            if (selectedLabelIndex >= 0 && selectedLabelIndex < mapModel.labels.size()) {
                MapLabel l = mapModel.labels.get(selectedLabelIndex);
                labelCommentDraft = l != null && l.comment != null ? l.comment : "";
                editingLabelCommentIndex = selectedLabelIndex;
            } else {
                labelCommentDraft = "";
                editingLabelCommentIndex = -1;
            }
            return true;
        }
        editingLabelCommentIndex = -1;
        return false;
    }
}
