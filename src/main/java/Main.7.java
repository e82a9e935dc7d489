import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {

    // Shared state
    Viewport viewport;
    MapModel mapModel;

    // Tools
    int selectedPathIndex = -1;
    PVector pendingPathStart = null; 
    float structureSize = 0.02f; 
    int activeZoneIndex = 1; 
    float zoneBrushRadius = 0.04f; 
    float seaLevel = -0.2f; 
    float elevationBrushRadius = 0.08f; 
    float elevationNoiseScale = 8.0f; 
    float defaultElevation = 0.05f; 
    
    // Path eraser tool 
    boolean pathEraserMode = false; 
    float pathEraserRadius = 0.04f; 
    
    // Padding of the inner rectangle, as a fraction of the world size
    float renderPaddingPct = 0.01f; 
    
    // Map export
    float exportScale = 1.0f; // export pixels per world unit = exportScale * 600
    // Full generate pipeline state
    boolean fullGenRunning = false; 
    int fullGenStep = 0; 
    boolean fullGenPrimed = false; 
    String lastExportStatus = ""; 

    // Export preview 
    boolean renderingForExport = false; 
    PGraphics exportPreview = null; 
    boolean exportPreviewDirty = true; 
    float[] exportPreviewRect = new float[4]; 
    
    // Rename zone state
    int editingZoneNameIndex = -1;

    // Comment editing mode
    boolean editingZoneComment = false; 

    // UI data
    // Biome generation modes
    String[] biomeGenerateModes = new String[]{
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
    
    // Free-text label
    int editingLabelIndex = -1; 
    // Editing label options
    int selectedLabelIndex = -1; 
    int editingLabelCommentIndex = -1;

    // Structure selection UI
    java.util.HashSet<Integer> selectedStructureIndices = new java.util.HashSet<Integer>(); 
    
    // Structure generation parameters
    int structGenTownCount = 3; 
    float structGenBuildingDensity = 0.5f; 

    // Loading overlay state
    boolean isLoading = false; 
    float loadingPhase = 0; 
    int loadingHoldFrames = 0; 
    float loadingPct = 0; 
    String uiNotice = ""; 
    int uiNoticeFrames = 0; 
    String loadingDetail = ""; 
    
    // Progress status
    boolean progressActive = false; 
    float progressPct = 0; 
    String progressDetail = ""; // Sub-tasks

    // Layout helpers
    class IntRect {
        int x, y, w, h;
        IntRect() {}
        IntRect(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; }
        public boolean contains(int px, int py) { return px >= x && px <= x+w && py >= y && py <= y+h; }
    }

    // Easy way to calculate positions for widgets on the export panel
    class ExportLayout {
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

    // HELPERS

    // Draw all path snapping points and highlight the one nearest to the mouse
    public void drawPathSnappingPoints() {
        if (pathEraserMode) { 
            return; 
        }
        ArrayList<PVector> snaps = mapModel.getSnapPoints();
        if (snaps == null || snaps.isEmpty()) return;
        // Find hovered around mouse in screen space
        float nearestScreenSq = Float.MAX_VALUE;
        PVector nearest = null; 
        float px = mouseX;
        float py = mouseY;
        for (PVector p : snaps) {
            PVector s = viewport.worldToScreen(p.x, p.y);
            float dx = s.x - px;
            float dy = s.y - py;
            float d2 = dx*dx + dy*dy;
            if (d2 < nearestScreenSq) {
                nearestScreenSq = d2;
                nearest = p; 
            }
        }

        // Draw with size set to ~2px on screen regardless of zoom
        float baseR = 2f / viewport.zoom;
        pushStyle();
        noStroke();
        fill(30, 30, 30, 90);
        for (PVector p : snaps) {
            ellipse(p.x, p.y, baseR, baseR);
        }

        // Bigger hovered with contrast
        if (nearest != null) {
            float hr = 5f / viewport.zoom;
            stroke(0);
            strokeWeight(1f / viewport.zoom);
            fill(255, 255, 0, 180);
            ellipse(nearest.x, nearest.y, hr, hr);
        }
        popStyle();
    }

    // Nearest snap point within given screen radius, if any
    public PVector findNearestSnappingPoint(float wx, float wy, float maxScreenDist) {
        ArrayList<PVector> snaps = mapModel.getSnapPoints();
        if (snaps.isEmpty()) return null;
        float bestSq = maxScreenDist * maxScreenDist;
        PVector best = null;
        PVector cursorScreen = viewport.worldToScreen(wx, wy);
        for (PVector p : snaps) {
            PVector s = viewport.worldToScreen(p.x, p.y);
            float dx = s.x - cursorScreen.x;
            float dy = s.y - cursorScreen.y;
            float d2 = dx*dx + dy*dy;
            if (d2 < bestSq) {
                bestSq = d2;
                best = p; 
            }
        }
        return best;
    }

    // Reset biome and elevation of every cell
    public void seedDefaultZones() {
        if (mapModel.cells == null || mapModel.cells.isEmpty()) return;
        for (Cell c : mapModel.cells) {
            c.biomeId = 0;
            c.elevation = defaultElevation;
        }
    }

    // Loading animation helpers
    public void startLoading() {
        isLoading = true; 
        loadingPhase = 0; 
        loadingHoldFrames = 0; 
        loadingPct = 0; 
    }

    // Turn off loading overlay and animation
    public void stopLoading() {
        isLoading = false; 
        loadingHoldFrames = 0; 
        loadingPct = 1; 
    }

    // Brief on-screen notice
    public void showNotice(String msg) {
        uiNotice = msg; 
        uiNoticeFrames = 150; 
    }

    // DRAWING HELPERS

    // Preview of zone painting position
    public void drawZoneBrushPreview() {
        IntRect panel = getActivePanelRect();
        // Don't draw preview if cursor is inside a panel
        if (panel != null) {
            if (panel.contains(mouseX, mouseY)) { return; } 
        }
        // Only when over the canvas
        if (mouseY < 60) { return; } 

        PVector w = viewport.screenToWorld(mouseX, mouseY); 
        pushStyle(); 
        noFill(); 
        stroke(40, 120); 
        strokeWeight(1.0f / viewport.zoom); 
        float r = zoneBrushRadius; 
        ellipse(w.x, w.y, r * 2, r * 2); 
        popStyle(); 
    }

    // Preview of path eraser position 
    public void drawPathEraserPreview() {
        IntRect panel = getActivePanelRect();
        // Don't draw preview if cursor is inside a panel
        if (panel != null) {
            if (panel.contains(mouseX, mouseY)) { return; } 
        }
        // Only when over the canvas
        if (mouseY < 60) { return; } 

        PVector w = viewport.screenToWorld(mouseX, mouseY); 
        pushStyle(); 
        noFill(); 
        stroke(200, 40, 40, 160); 
        strokeWeight(1.0f / viewport.zoom); 
        ellipse(w.x, w.y, pathEraserRadius * 2, pathEraserRadius * 2); 
        popStyle(); 
    }

    // Preview of elevation painting position
    public void drawElevationBrushPreview() {
        IntRect panel = getActivePanelRect(); 
        // Don't draw preview if cursor is inside a panel
        if (panel != null) 
            if (panel.contains(mouseX, mouseY)) { return; } 

        PVector w = viewport.screenToWorld(mouseX, mouseY); 
        pushStyle(); 
        noFill(); 
        stroke(40, 120); 
        strokeWeight(1.0f / viewport.zoom); 
        float r = elevationBrushRadius; 
        ellipse(w.x, w.y, r * 2, r * 2); 
        popStyle(); 
    }

    // Structure preview under cursor
    public void drawStructurePreview() {
        final int uiBottom = 60; // top bar height
        if (mouseY < uiBottom) { return; } // don't preview when hovering UI
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) { return; } // don't preview while structures are selected
        PVector w = viewport.screenToWorld(mouseX, mouseY);
        Structure tmp = mapModel.computeSnappedStructure(w.x, w.y, structureSize);
        if (tmp == null) return; 
        pushStyle();
        stroke(80, 140);
        strokeWeight(1f / viewport.zoom);
        fill(200, 200, 180, 120);
        tmp.draw(this);
        popStyle();
    }

    // Stepping through the Full Generate pipeline
    public void stepFullGenerateFromCells() {
        // Step only if a full generate is running
        if (!fullGenRunning || mapModel == null) return;
        // One stage per primed call, so the status can be shown between heavy stages
        final String stageLabel;
        switch (fullGenStep) { 
            case 0: 
                stageLabel = "Full gen: elevation + plateaus"; 
                break; 
            case 1: 
                stageLabel = "Full gen: biomes"; 
                break; 
            case 2: 
                stageLabel = "Full gen: zones"; 
                break; 
            case 3: 
                stageLabel = "Full gen: paths"; 
                break; 
            case 4: 
                stageLabel = "Full gen: structures"; 
                break; 
            case 5: 
                stageLabel = "Full gen: labels"; 
                break; 
            default: 
                stageLabel = ""; 
                break; 
        } 
        
        // First frame sets the status and returns.
        if (!fullGenPrimed) {
            loadingDetail = stageLabel; 
            
            fullGenPrimed = true;
            return; 
        } 
        
        switch (fullGenStep) {
            case 0:
                loadingDetail = stageLabel;
                loadingPct = 0.05f;
                noiseSeed((int)random(Integer.MAX_VALUE)); 
                mapModel.generateElevationNoise(elevationNoiseScale, 1f, seaLevel);
                for (int i = 0; i < 15; i++) { 
                    mapModel.makePlateaus(seaLevel);
                } 

                loadingPct = 0.2f; 
                fullGenPrimed = false; 
                fullGenStep++;
                break;
            case 1:
                loadingDetail = stageLabel;
                biomeGenerateModeIndex = Math.max(0, biomeGenerateModes.length - 1); 
                applyBiomeGeneration();
                loadingPct = 0.35f; 
                fullGenPrimed = false;
                fullGenStep++;
                break;
            case 2:
                loadingDetail = stageLabel;
                int targetZones = (mapModel.zones != null && !mapModel.zones.isEmpty()) ? mapModel.zones.size() : 5; 
                mapModel.regenerateRandomZones(targetZones); 
                activeZoneIndex = -1; 
                editingZoneNameIndex = -1; 
                editingZoneComment = false; 
                mapModel.removeUnderwaterCellsFromZone(-1, seaLevel);
                loadingPct = 0.45f; 
                fullGenPrimed = false;
                fullGenStep++;
                break;
            case 3: 
                loadingDetail = stageLabel; 
                selectedPathIndex = -1; 
                pendingPathStart = null;
                mapModel.generatePathsAuto(seaLevel); 
                loadingPct = 0.7f;
                fullGenPrimed = false;
                fullGenStep++;
                break;
            case 4: 
                loadingDetail = stageLabel; 
                mapModel.generateStructuresAuto(structGenTownCount, structGenBuildingDensity, seaLevel); 
                clearStructureSelection(); 
                loadingPct = 0.85f; 
                fullGenPrimed = false;
                fullGenStep++;
                break;
            case 5:
                loadingDetail = stageLabel;
                mapModel.generateArbitraryLabels(seaLevel);
                selectedLabelIndex = -1;
                editingLabelIndex = -1;
                editingLabelCommentIndex = -1;
                loadingPct = 1.0f;
                // Full regeneration complete
                markRenderDirty(); 
                fullGenPrimed = false;
                fullGenStep++;
                break;
            default:
                // Complete
                fullGenRunning = false; 
                stopLoading(); 
                loadingDetail = "";
                loadingPct = 1.0f; 
                fullGenPrimed = false;
        } 
    } 
    
    // Export helpers

    // World rect inset by the render padding
    public float[] exportInnerRect() {
        float worldW = mapModel.maxX - mapModel.minX;
        float worldH = mapModel.maxY - mapModel.minY;

        float safePad = constrain(renderPaddingPct, 0.0f, 0.49f);
        float padX = max(0.0f, safePad) * worldW;
        float padY = max(0.0f, safePad) * worldH;

        float innerWX = mapModel.minX + padX;
        float innerWY = mapModel.minY + padY;
        float innerWW = worldW - padX * 2f;
        float innerWH = worldH - padY * 2f;
        return new float[]{innerWX, innerWY, innerWW, innerWH};
    } 

    // Square world rect (side = max(worldW, worldH), centered on the map).
    public float[] exportSquareRect() {
        float worldW = mapModel.maxX - mapModel.minX;
        float worldH = mapModel.maxY - mapModel.minY;
        float side = max(worldW, worldH);
        float cx = (mapModel.minX + mapModel.maxX) * 0.5f;
        float cy = (mapModel.minY + mapModel.maxY) * 0.5f;
        return new float[]{cx - side * 0.5f, cy - side * 0.5f, side, side};
    } 

    // Build export preview rect and allocate offscreen buffer if needed
    public boolean ensureExportPreview() {
        if (mapModel == null || mapModel.renderer == null) return false;

        if (!exportPreviewDirty && exportPreview != null) return true;

        float[] rect = exportSquareRect();
        float innerWX = rect[0];
        float innerWY = rect[1];
        float innerWW = rect[2];
        float innerWH = rect[3];
        if (innerWW <= 1e-6f || innerWH <= 1e-6f) return false;

        float pixelsPerWorld = max(0.1f, exportScale) * 600f; 
        int pxSide = Math.max(1, Math.round(innerWW * pixelsPerWorld));
        pxSide = constrain(pxSide, 1, 16384); // safety cap

        boolean needsAlloc = (exportPreview == null) || (exportPreview.width != pxSide) || (exportPreview.height != pxSide);
        if (needsAlloc) {
            PGraphics g = null;
            try {
                g = createGraphics(pxSide, pxSide, "processing.opengl.PGraphics2D"); //GPU
            } catch (Exception ignored) {}
            if (g == null) {
                try {
                    g = createGraphics(pxSide, pxSide, "processing.awt.PGraphicsJava2D"); //CPU
                } catch (Exception ignored) {}
            }
            if (g == null) return false;
            exportPreview = g;
        } 
        float prevCenterX = viewport.centerX;
        float prevCenterY = viewport.centerY;
        float prevZoom = viewport.zoom;
        viewport.zoom = pixelsPerWorld;
        viewport.centerX = innerWX + innerWW * 0.5f;
        viewport.centerY = innerWY + innerWH * 0.5f;
        
        triggerRenderPrerequisites();

        renderingForExport = true;
        progressActive = true;
        progressDetail = "Export render";
        setProgressStatus("Exporting...");
        try {
            exportPreview.beginDraw();
            exportPreview.background(245);

            PGraphics prev = this.g;
            this.g = exportPreview;
            pushMatrix();
            viewport.applyTransform(exportPreview, exportPreview.width, exportPreview.height);
            
            // Draw the render view into exportPreview
            drawRenderView(this);

            popMatrix();
            this.g = prev;
            exportPreview.endDraw();
            
            progressPct = 0.65f;

            if (mapModel.isContourJobRunning()) {
                // Finish pending contour jobs
                int safety = 0;
                while (mapModel.isContourJobRunning() && safety < 80) {
                    mapModel.stepContourJobs(16); 
                    safety++;
                }
                // Redraw
                exportPreview.beginDraw();
                exportPreview.background(245);
                PGraphics prev2 = this.g;
                this.g = exportPreview;
                pushMatrix();
                viewport.applyTransform(exportPreview, exportPreview.width, exportPreview.height);
                drawRenderView(this);
                popMatrix();
                this.g = prev2;
                exportPreview.endDraw();
                progressPct = 0.9f; 
            } 
        } finally {
            viewport.centerX = prevCenterX;
            viewport.centerY = prevCenterY;
            viewport.zoom = prevZoom;
            renderingForExport = false;
            progressActive = false;
            progressDetail = "";
            setProgressStatus("Export done");
            progressPct = 1.0f; 
        }

        exportPreviewRect = rect;
        exportPreviewDirty = false;
        return true;
    } 

    // Draw preview image overlay
    public void drawExportPreviewView() {
        if (!ensureExportPreview()) {
            // Fallback to live render
            drawRenderView(this);
            return;
        }

        // Map export preview 
        float wx = exportPreviewRect[0];
        float wy = exportPreviewRect[1];
        float ww = exportPreviewRect[2];
        float wh = exportPreviewRect[3];

        PVector tl = viewport.worldToScreen(wx, wy);
        PVector br = viewport.worldToScreen(wx + ww, wy + wh);
        float sx = min(tl.x, br.x);
        float sy = min(tl.y, br.y);
        float sw = abs(br.x - tl.x);
        float sh = abs(br.y - tl.y);
        // Draw preview buffer, to the canvas
        pushStyle();
        pushMatrix();
        resetMatrix();
        imageMode(CORNER);
        image(exportPreview, sx, sy, sw, sh);
        popMatrix();
        popStyle(); 
    }

    // Sync export scale multiplier to current viewport zoom
    public void syncExportScaleToZoom() {
        exportScale = max(0.1f, viewport.zoom / 600f);
    }

    // Export panel LAYOUT
    public ExportLayout buildExportLayout() {
        ExportLayout l = new ExportLayout();
        l.panel = new IntRect(0, panelTop(), 320, 0); // height final
        int curY = l.panel.y + 10;

        l.titleY = curY;
        curY += 30;

        l.pngBtn = new IntRect(l.panel.x + 10, curY, 140, 22);
        l.svgBtn = new IntRect(l.pngBtn.x + l.pngBtn.w + 8, curY, 140, 22);
        curY += 30;
        
        l.geoJsonBtn = new IntRect(l.panel.x + 10, curY, 140, 22);
        curY += 30; 

        l.exportScaleLabelY = curY;
        curY += 22; 

        l.setResolutionBtn = new IntRect(l.panel.x + 10, curY, 220, 22);
        curY += 34; 

        l.bodyY = curY;
        curY += 40; // Skip some space

        l.mapSectionY = curY;
        curY += 22; 

        l.mapExportBtn = new IntRect(l.panel.x + 10, curY, 120, 22);
        l.mapImportBtn = new IntRect(l.mapExportBtn.x + l.mapExportBtn.w + 8, curY, 120, 22);
        curY += 34; 

        l.statusY = curY;
        curY += 26;

        l.panel.h = curY - l.panel.y; // panel size determined by content
        return l;
    } 

    // Draw Export panel
    public void drawExportPanel() {
        ExportLayout layout = buildExportLayout(); 
        drawPanelBackground(layout.panel); 
        int labelX = layout.panel.x + 10; 

        // Title
        fill(0); 
        textAlign(LEFT, TOP); 
        text("Export", labelX, layout.titleY); 

        // Image export
        drawBevelButton(layout.pngBtn.x, layout.pngBtn.y, layout.pngBtn.w, layout.pngBtn.h, false); 
        fill(10); 
        textAlign(CENTER, CENTER); 
        text("Export PNG", layout.pngBtn.x + layout.pngBtn.w / 2, layout.pngBtn.y + layout.pngBtn.h / 2); 
        registerUiTooltip(layout.pngBtn, tooltipFor("export_png")); 

        drawBevelButton(layout.svgBtn.x, layout.svgBtn.y, layout.svgBtn.w, layout.svgBtn.h, false); 
        fill(10); 
        textAlign(CENTER, CENTER); 
        text("Export SVG", layout.svgBtn.x + layout.svgBtn.w / 2, layout.svgBtn.y + layout.svgBtn.h / 2); 
        registerUiTooltip(layout.svgBtn, tooltipFor("export_svg")); 
        
        // GeoJSON export
        drawBevelButton(layout.geoJsonBtn.x, layout.geoJsonBtn.y, layout.geoJsonBtn.w, layout.geoJsonBtn.h, false); 
        fill(10); 
        textAlign(CENTER, CENTER); 
        text("Export GeoJSON", layout.geoJsonBtn.x + layout.geoJsonBtn.w / 2, layout.geoJsonBtn.y + layout.geoJsonBtn.h / 2); 
        registerUiTooltip(layout.geoJsonBtn, tooltipFor("export_geojson")); 

        // Syncing export scale to zoom button and label
        drawBevelButton(layout.setResolutionBtn.x, layout.setResolutionBtn.y, layout.setResolutionBtn.w, layout.setResolutionBtn.h, false); 
        fill(10); 
        textAlign(CENTER, CENTER); 
        text("Set resolution from zoom", layout.setResolutionBtn.x + layout.setResolutionBtn.w / 2, layout.setResolutionBtn.y + layout.setResolutionBtn.h / 2); 
        registerUiTooltip(layout.setResolutionBtn, tooltipFor("export_scale")); 

        fill(0); 
        textAlign(LEFT, TOP); 
        text("Current export scale: x" + nf(exportScale, 1, 2), labelX, layout.exportScaleLabelY); 

        // Body text
        fill(60); 
        textAlign(LEFT, TOP); 
        text("Uses Rendering tab toggles (biomes, zones, paths, etc.)\nand current viewport + padding.", labelX, layout.bodyY); 
        
        // Map JSON
        fill(0); 
        textAlign(LEFT, TOP); 
        text("Map data (JSON)", labelX, layout.mapSectionY); 

        drawBevelButton(layout.mapExportBtn.x, layout.mapExportBtn.y, layout.mapExportBtn.w, layout.mapExportBtn.h, false); 
        drawBevelButton(layout.mapImportBtn.x, layout.mapImportBtn.y, layout.mapImportBtn.w, layout.mapImportBtn.h, false); 
        fill(10); 
        textAlign(CENTER, CENTER); 
        text("Export map", layout.mapExportBtn.x + layout.mapExportBtn.w / 2, layout.mapExportBtn.y + layout.mapExportBtn.h / 2); 
        text("Import map", layout.mapImportBtn.x + layout.mapImportBtn.w / 2, layout.mapImportBtn.y + layout.mapImportBtn.h / 2); 
        registerUiTooltip(layout.mapExportBtn, tooltipFor("export_map_json")); 
        registerUiTooltip(layout.mapImportBtn, tooltipFor("import_map_json")); 

        fill(30); 
        textAlign(LEFT, TOP); 
        String status = (lastExportStatus != null && lastExportStatus.length() > 0) ? ("Last export: " + lastExportStatus) : "No export yet."; 
        text(status, labelX, layout.statusY); 
    } 
    
    // Save the export preview buffer as a PNG into the exports folder
    public String exportPng() {
        long tExportStart = millis(); // measure export time
        if (!ensureExportPreview()) return "Export failed: preview unavailable";
        if (exportPreview == null) return "Export failed: no buffer";

        String dir = "exports";
        File folder = new File(dir);
        folder.mkdirs();

        String ts = nf(year(), 4, 0) + nf(month(), 2, 0) + nf(day(), 2, 0) + "_" +
                    nf(hour(), 2, 0) + nf(minute(), 2, 0) + nf(second(), 2, 0);
        String path = dir + File.separator + "map_" + ts + ".png";
        exportPreview.save(path);
        long tExportEnd = millis();
        println("Export timing ms: total=" + (tExportEnd - tExportStart));
        return path;
    }
}
