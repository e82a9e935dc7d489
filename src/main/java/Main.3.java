import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {

    // ===============================
    // Core state
    // ===============================
    Viewport viewport;
    MapModel mapModel;

    // ===============================
    // Tools
    // ===============================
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

    /** Selected path (index into mapModel.paths), -1 = none */
    int selectedPathIndex = -1;

    /** Pending path start point (world coords), null when not drawing */
    PVector pendingPathStart = null;

    /** Render + export settings */
    RenderSettings renderSettings = new RenderSettings();

    /** Site/cell creation */
    int siteTargetCount = 10000;

    // ===============================
    // Zone paint / zone list
    // ===============================

    float seaLevel = -0.2f;

    // active zone + paint mode
    int activeZoneIndex = 1;
    enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }
    ZonePaintMode currentZonePaintMode = ZonePaintMode.ZONE_PAINT;
    ZonePaintMode currentBiomePaintMode = ZonePaintMode.ZONE_PAINT;

    /**
     *  Zone / biome types
     *  - Biome idx 0: "None"
     */
    class ZoneType {
        String name;
        int col;              // derived from HSB (used for drawing/export)
        float hue01, sat01, bri01; // stored HSB for editing
        int patternIndex = 0;

        ZoneType(String name, int col) {
            this.name = name;
            setFromColor(col);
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

    class ZonePreset {
        String name;
        int col;
        ZonePreset(String n, int c) { name = n; col = c; }
    }

    // Full generation progress
    boolean fullGenRunning = false;
    int fullGenStep = 0;

    enum PathRouteMode { ENDS, PATHFIND }

    // Active path type
    int activePathTypeIndex = 0;

    // ===== UI-linked globals (mirror of active PathType) =====
    int pathRouteModeIndex = 1; // synced from PathType (0 = ENDS, 1 = PATHFIND)
    float flattestSlopeBias = 0.0f;
    boolean pathAvoidWater = false;
    boolean pathEraserMode = false;

    /** Elevation overlay steps used in the editing views */
    int ELEV_STEPS_PATHS = 6;

    // ===============================
    // Export preview padding (%)
    // ===============================
    float renderPaddingPct = 0.01f;  // fraction of padding on each side

    Tool prevTool = Tool.EDIT_SITES;
    boolean renderPrepRunning = false;
    boolean renderingForExport = false;
    boolean exportPreviewDirty = true;

    // ===============================
    // User-facing notice / loading overlay
    // ===============================
    boolean isLoading = false;     // loading overlay active
    float loadingPct = 0f;

    String uiNotice = "";
    int uiNoticeFrames = 0;

    // ===== Bottom progress UI =====
    String loadingDetail = "";
    boolean progressActive = false;
    float progressPct = 0f;
    String progressDetail = "";

    // ===============================
    // Processing lifecycle
    // ===============================
    public void setup() {
        surface.setTitle("map designing tool");

        viewport = new Viewport();
        mapModel = new MapModel();

        applyRenderPreset(0);

        loadBiomePatternList();
        initBiomeTypes();
        initZones();
        initPathTypes();

        if (mapModel != null && mapModel.renderer != null) {
            mapModel.renderer.warmLabelFonts(this, renderSettings);
        }

        mapModel.generateSites(currentPlacementMode(), siteTargetCount);
        mapModel.ensureVoronoiComputed();

        seedDefaultZones();

        initTooltipTexts();
    }


    public void initBiomeTypes() {
        mapModel.biomeTypes.clear();

        // idx 0: None
        ZoneType none = new ZoneType("None", color(235));
        none.patternIndex = mapModel.defaultPatternIndexForBiome(mapModel.biomeTypes.size());
        mapModel.biomeTypes.add(none);

        // Keep a small starter set visible by default.
        int initialCount = 5;
        for (int i = 0; i < initialCount && i < ZONE_PRESETS.length; i++) {
            ZonePreset zp = ZONE_PRESETS[i];
            ZoneType z = new ZoneType(zp.name, zp.col);
            z.patternIndex = mapModel.defaultPatternIndexForBiome(mapModel.biomeTypes.size());
            mapModel.biomeTypes.add(z);
        }
        mapModel.syncBiomePatternAssignments();
    }


    public void initZones() {
        mapModel.zones.clear();
        activeZoneIndex = -1;
    }

    public void initPathTypes() {
        mapModel.pathTypes.clear();

        // Start with the first few path type presets.
        int initialCount = min(4, PATH_TYPE_PRESETS.length);
        for (int i = 0; i < initialCount; i++) {
            PathType pt = mapModel.makePathTypeFromPreset(i);
            if (pt != null) mapModel.pathTypes.add(pt);
        }

        // Hard fallback (should never happen)
        if (mapModel.pathTypes.isEmpty()) {
            mapModel.pathTypes.add(new PathType("Path", color(80), 2.0f, 1.0f, PathRouteMode.PATHFIND, 0.0f, true, false));
        }

        activePathTypeIndex = 0;
        syncActivePathTypeGlobals();
    }

    public void syncActivePathTypeGlobals() {
        if (mapModel == null || mapModel.pathTypes == null || mapModel.pathTypes.isEmpty()) return;

        activePathTypeIndex = constrain(activePathTypeIndex, 0, mapModel.pathTypes.size() - 1);
        PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
        if (pt == null) return;

        pathRouteModeIndex = (pt.routeMode == PathRouteMode.ENDS) ? 0 : 1;
        flattestSlopeBias = pt.slopeBias;
        pathAvoidWater = pt.avoidWater;
    }

    public void drawExportPaddingOverlay() {
        if (mapModel == null) return;

        float worldW = (mapModel.maxX - mapModel.minX);
        float worldH = (mapModel.maxY - mapModel.minY);

        // Inner rect = padding applied on each side (in WORLD space)
        float padX = max(0, renderPaddingPct) * worldW;
        float padY = max(0, renderPaddingPct) * worldH;

        float innerWX = mapModel.minX + padX;
        float innerWY = mapModel.minY + padY;
        float innerWW = max(0, worldW - 2*padX);
        float innerWH = max(0, worldH - 2*padY);

        if (innerWW <= 0 || innerWH <= 0) return;

        // Convert inner corners to SCREEN space
        PVector tl = viewport.worldToScreen(innerWX, innerWY);
        PVector br = viewport.worldToScreen(innerWX + innerWW, innerWY + innerWH);

        float innerX = min(tl.x, br.x);
        float innerY = min(tl.y, br.y);
        float innerW = abs(br.x - tl.x);
        float innerH = abs(br.y - tl.y);

        // Dim everything outside the inner rect (4 bands)
        noStroke();
        fill(80, 80, 80, 70); // gray tint

        // top
        rect(0, 0, width, innerY);
        // left
        rect(0, innerY, innerX, innerH);
        // right
        rect(innerX + innerW, innerY, width - (innerX + innerW), innerH);
        // bottom
        rect(0, innerY + innerH, width, height - (innerY + innerH));

        // Outline the inner rect
        noFill();
        stroke(40, 40, 40, 180);
        strokeWeight(1.0f);
        rect(innerX, innerY, innerW, innerH);
    }

    public void draw() {
        background(245);

        loadingDetail = "";

        // When switching INTO Export, force a refresh so the preview matches current state
        if (currentTool != prevTool) {
            if (currentTool == Tool.EDIT_EXPORT) exportPreviewDirty = true;
            prevTool = currentTool;
        }

        // Allow full generation to run in slices while the UI stays responsive.
        if (fullGenRunning) {
            if (!isLoading) startLoading();

            stepFullGenerateFromCells();

            // When fullGenStep exceeds 5, finish the flow
            if (fullGenStep > 5) {
                fullGenRunning = false;
                stopLoading();
                loadingDetail = "";
                loadingPct = 1f;
            }
        }

// Background rebuild + contour jobs can continue to run while editing.
        mapModel.ensureVoronoiComputed();
        mapModel.stepContourJobs(6);

        boolean buildingVoronoi = mapModel.isVoronoiBuilding();
        boolean buildingContours = mapModel.isContourJobRunning();
        boolean building = buildingVoronoi || buildingContours;
        float pctVoronoi = mapModel.getVoronoiProgress();
        float pctContours = mapModel.getContourJobProgress();
        float combinedPct = buildingContours ? min(pctVoronoi, pctContours) : pctVoronoi;

        if (!fullGenRunning) {
            if (building) {
                if (buildingVoronoi) setProgressStatus("Generating cells...");
                else if (buildingContours) setProgressStatus("Generating contours...");
                if (!isLoading) startLoading();
                loadingPct = combinedPct;
            } else {
                if (isLoading) stopLoading();
                setProgressStatus("");

                if (uiNotice != null && uiNotice.equals("Generation in progress...")) {
                    uiNotice = "";
                    uiNoticeFrames = 0;
                }
                loadingPct = 1f;
            }
        } else {
            if (!building && fullGenStep > 5) {
                fullGenRunning = false;
                stopLoading();
                loadingPct = 1f;
                loadingDetail = "";
                setProgressStatus("");
                progressActive = false;
                progressPct = 0f;

                if (uiNotice != null && uiNotice.equals("Generation in progress...")) {
                    uiNotice = "";
                    uiNoticeFrames = 0;
                }
            }
        }

        if (fullGenRunning) {
            setProgressStatus(loadingDetail != null && loadingDetail.length() > 0 ? loadingDetail : "Generation in progress...");
        }

        boolean renderView = (currentTool == Tool.EDIT_RENDER || currentTool == Tool.EDIT_EXPORT);

// Render-prep runs before viewport.applyTransform().
// If it's still running we skip drawing the normal/overlay view this frame.
        if (renderView && mapModel != null && mapModel.renderer != null) {
            if (mapModel.renderer.isRenderWorkNeeded()) {
                renderPrepRunning = true;

                progressActive = true;
                progressPct = max(progressPct, mapModel.renderer.renderPrepProgress());
                progressDetail = "Rendering " + mapModel.renderer.getRenderPrepStageLabel();
                if (!fullGenRunning) {
                    setProgressStatus("Rendering...");
                }

                boolean donePrep = mapModel.renderer.stepRenderPrep(this, renderSettings, seaLevel);
                progressPct = max(progressPct, mapModel.renderer.renderPrepProgress());

                if (donePrep || !mapModel.renderer.isRenderWorkNeeded()) {
                    renderPrepRunning = false;
                    progressActive = false;
                    progressDetail = "";
                    progressPct = 1f;
                    if (!fullGenRunning) {
                        setProgressStatus("");
                    }
                }
            } else {
                renderPrepRunning = false;
                progressActive = false;
                progressDetail = "";
                progressPct = 1f;
                if (!fullGenRunning) {
                    setProgressStatus("");
                }
            }
        } else {
            renderPrepRunning = false;
        }

// --- World layer (uses viewport pan/zoom) ---
        pushMatrix();
        viewport.applyTransform(g);

// If render-prep is running in Render/Labels/Export, don't draw the heavy map layer yet.
        boolean skipWorld = false;
        if (renderPrepRunning && (currentTool == Tool.EDIT_RENDER || currentTool == Tool.EDIT_LABELS || currentTool == Tool.EDIT_EXPORT)) {
            skipWorld = true;
        }

        if (renderView && !skipWorld) {
            triggerRenderPrerequisitesIfDirty();

            if (mapModel != null && mapModel.renderer != null) {
                if (mapModel.renderer.isRenderWorkNeeded()) {
                    renderPrepRunning = true;

                    progressActive = true;
                    progressPct = max(progressPct, mapModel.renderer.renderPrepProgress());
                    progressDetail = "Rendering " + mapModel.renderer.getRenderPrepStageLabel();
                    if (!fullGenRunning) {
                        setProgressStatus("Rendering...");
                    }

                    boolean donePrep = mapModel.renderer.stepRenderPrep(this, renderSettings, seaLevel);
                    progressPct = max(progressPct, mapModel.renderer.renderPrepProgress());

                    if (donePrep || !mapModel.renderer.isRenderWorkNeeded()) {
                        renderPrepRunning = false;
                        progressActive = false;
                        progressDetail = "";
                        progressPct = 1f;
                        if (!fullGenRunning) {
                            setProgressStatus("");
                        }
                    }
                } else {
                    renderPrepRunning = false;
                    progressActive = false;
                    progressDetail = "";
                    progressPct = 0f;
                    if (!fullGenRunning) {
                        setProgressStatus("");
                    }
                }
            }

            if (currentTool == Tool.EDIT_EXPORT) {
                drawExportPreviewView();
            } else {
                drawRenderView(this);
            }
        } else if (!skipWorld) {
            boolean allowLabels = (renderSettings != null) ? renderSettings.showLabelsArbitrary : true;

            switch (currentTool) {
                case EDIT_SITES:
                    mapModel.drawCells(this, true);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    mapModel.drawSites(this);
                    break;

                case EDIT_ELEVATION:
                    mapModel.drawCellsRender(this, false, true);
                    mapModel.drawElevationOverlay(this, seaLevel, false, true, true, false, 128);
                    mapModel.drawPaths(this, color(120), false, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    drawElevationBrushPreview();
                    break;

                case EDIT_BIOMES:
                    mapModel.drawCells(this, true);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    if (currentBiomePaintMode == ZonePaintMode.ZONE_PAINT) drawZoneBrushPreview();
                    break;

                case EDIT_ZONES:
                    mapModel.drawCellsRender(this, false, true);
                    mapModel.drawElevationOverlay(this, seaLevel, false, true, true, false, ELEV_STEPS_PATHS);
                    mapModel.drawZoneOutlines(this);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    if (currentZonePaintMode == ZonePaintMode.ZONE_PAINT) drawZoneBrushPreview();
                    break;

                case EDIT_PATHS:
                    mapModel.drawCellsRender(this, false, true);
                    mapModel.drawElevationOverlay(this, seaLevel, false, true, true, false, ELEV_STEPS_PATHS);
                    mapModel.drawPaths(this, color(60, 60, 200), true, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);

                    drawPathSnappingPoints();
                    if (pathEraserMode) drawPathEraserPreview();

                    if (pendingPathStart != null) {
                        PVector worldPos = viewport.screenToWorld(mouseX, mouseY);
                        worldPos.x = constrain(worldPos.x, mapModel.minX, mapModel.maxX);
                        worldPos.y = constrain(worldPos.y, mapModel.minY, mapModel.maxY);

                        PVector snapped = findNearestSnappingPoint(worldPos.x, worldPos.y, Float.MAX_VALUE);
                        PVector target = (snapped != null) ? snapped : pendingPathStart;

                        ArrayList<PVector> route = null;
                        PathRouteMode mode = currentPathRouteMode();
                        if (mode == PathRouteMode.ENDS) {
                            route = new ArrayList<PVector>();
                            route.add(pendingPathStart);
                            route.add(target);
                        } else if (mode == PathRouteMode.PATHFIND) {
                            if (snapped != null) {
                                route = mapModel.findSnapPathFlattest(pendingPathStart, target);
                            }
                        }

                        if (route == null || route.size() < 2) {
                            route = new ArrayList<PVector>();
                            route.add(pendingPathStart);
                            route.add(target);
                        }

                        // Preview uses the selected path's type, or the active type when none is selected
                        PathType pt = null;
                        if (selectedPathIndex >= 0 && selectedPathIndex < mapModel.paths.size()) {
                            Path p = mapModel.paths.get(selectedPathIndex);
                            pt = mapModel.getPathType(p.typeId);
                        } else {
                            pt = mapModel.getPathType(activePathTypeIndex);
                        }

                        int col = (pt != null) ? pt.col : color(30, 30, 160);
                        float w = (pt != null) ? pt.weightPx : 2.0f;

                        Path tmp = new Path();
                        tmp.routes.add(route);
                        tmp.drawPreview(this, route, col, w);

                        pushStyle();
                        noStroke();
                        fill(255, 180, 0, 200);
                        float sr = 5.0f / viewport.zoom;
                        ellipse(pendingPathStart.x, pendingPathStart.y, sr, sr);

                        if (!route.isEmpty()) {
                            PVector end = route.get(route.size() - 1);
                            float tr = 4.0f / viewport.zoom;
                            fill(80, 120, 240, 160);
                            ellipse(end.x, end.y, tr, tr);
                        }
                        popStyle();
                    }
                    break;

                case EDIT_STRUCTURES:
                    mapModel.drawCellsRender(this, false, true);
                    mapModel.drawElevationOverlay(this, seaLevel, false, true, true, false, ELEV_STEPS_PATHS);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructureSnapGuides(this);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    drawStructurePreview();
                    break;

                case EDIT_LABELS:
                    mapModel.drawCellsRender(this, false, true);
                    mapModel.drawElevationOverlay(this, seaLevel, false, true, true, false, ELEV_STEPS_PATHS);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructures(this);

                    if (allowLabels) {
                        RenderSettings rs = new RenderSettings();
                        rs.showLabelsZones = true;
                        rs.showLabelsPaths = true;
                        rs.showLabelsStructures = true;
                        rs.showLabelsArbitrary = true;
                        rs.labelOutlineAlpha01 = 1.0f;
                        rs.labelOutlineSizePx = 2.0f;

                        mapModel.drawZoneLabelsRender(this, rs);
                        mapModel.drawPathLabelsRender(this, rs);
                        mapModel.drawStructureLabelsRender(this, rs);
                        mapModel.drawLabelsRender(this, rs);
                    }
                    break;

                default:
                    mapModel.drawCells(this, true);
                    mapModel.drawPaths(this, color(60, 60, 200), false, true);
                    mapModel.drawStructures(this);
                    if (allowLabels) mapModel.drawLabels(this);
                    mapModel.drawDebugWorldBounds(this);
                    break;
            }
        }

        popMatrix();

        // --- Thick map border (full canvas) ---
        if (renderView) {
            pushStyle();
            noFill();
            stroke(0);
            strokeWeight(2f);
            rect(1, 1, width-2, height-2);
            popStyle();
        }

        // --- UI layer (screen space) ---
        rectMode(CORNER);
        ellipseMode(CENTER);
        resetUiTooltips();

        if (renderView) {
            drawExportPaddingOverlay();
        }
        drawTopBar();
        drawToolButtons();

        if (currentTool == Tool.EDIT_SITES) {
            drawSitesPanel();
        } else if (currentTool == Tool.EDIT_ELEVATION) {
            drawElevationPanel();
        } else if (currentTool == Tool.EDIT_BIOMES) {
            drawBiomesPanel();
        } else if (currentTool == Tool.EDIT_ZONES) {
            drawZonesPanel();
            drawZonesListPanel();
        } else if (currentTool == Tool.EDIT_STRUCTURES) {
            drawStructuresPanelUI();
            drawStructuresListPanel();
        } else if (currentTool == Tool.EDIT_PATHS) {
            drawPathsPanel();
            drawPathsListPanel();
        } else if (currentTool == Tool.EDIT_LABELS) {
            drawLabelsPanel();
            drawLabelsListPanel();
        } else if (currentTool == Tool.EDIT_RENDER) {
            drawRenderPanel();
        } else if (currentTool == Tool.EDIT_EXPORT) {
            drawExportPanel();
        }

        refreshUiTooltip(mouseX, mouseY);
        drawUiTooltipPanel();

    }

    /**
     * Render layer for EDIT_RENDER tool + export.
     */
    public void drawRenderView(PApplet app) {
        // Base terrain render
        mapModel.drawRenderAdvanced(app, renderSettings, seaLevel);
        // Zone outlines (zoneStrokeAlpha01 = 0 disables)
        if (renderSettings.zoneStrokeAlpha01 > 0.0001f) {
            mapModel.drawZoneOutlinesRender(app, renderSettings);
        }
        // Coastline drawn above zone outlines when enabled.
        if (renderSettings.waterCoastAboveZones && renderSettings.waterCoastAlpha01 > 0.0001f) {
            if (mapModel.renderer != null && mapModel.renderer.getCoastLayer() != null) {
                pushStyle();
                pushMatrix();
                resetMatrix();
                tint(255, constrain(renderSettings.waterCoastAlpha01, 0.0f, 1.0f) * 255.0f);
                image(mapModel.renderer.getCoastLayer(), 0, 0);
                popMatrix();
                popStyle();
            } else if (mapModel.renderer != null) {
                mapModel.renderer.ensureCoastLayer(app, renderSettings, seaLevel);
            }
        }

        if (renderSettings.showPaths) {
            mapModel.drawPathsRender(app, renderSettings);
        }

        if (renderSettings.showStructures) {
            mapModel.drawStructuresRender(app, renderSettings);
        }

        // For export, draw labels from a freshly built label layer.
        if (renderingForExport && mapModel != null && mapModel.renderer != null) {
            PGraphics labels = mapModel.renderer.buildLabelLayer(this, renderSettings);
            if (labels != null) {
                pushMatrix();
                resetMatrix();
                image(labels, 0, 0);
                popMatrix();
            }
        } else {
            if (renderSettings.showLabelsZones) {
                mapModel.drawZoneLabelsRender(app, renderSettings);
            }
            if (renderSettings.showLabelsPaths) {
                mapModel.drawPathLabelsRender(app, renderSettings);
            }

            if (renderSettings.showLabelsStructures) {
                mapModel.drawStructureLabelsRender(app, renderSettings);
            }
            if (renderSettings.showLabelsArbitrary) {
                mapModel.drawLabelsRender(app, renderSettings);
            }
        }

    }
}
