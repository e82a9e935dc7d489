import processing.core.PApplet;

public class Main extends PApplet {
    Viewport viewport;
    MapModel mapModel;

    float seaLevel = -0.2f;
    float elevationBrushRadius = 0.08f;
    float elevationBrushStrength = 0.05f;
    boolean elevationBrushRaise = true;
    float elevationNoiseScale = 8.0f;

    float exportScale = 1.0f;
    String lastExportStatus = "";
    int activeSlider = 0;

    class ExportLayout {
        IntRect panel; int titleY; int bodyY;
        IntRect pngBtn; IntRect svgBtn; IntRect geoJsonBtn; int exportScaleLabelY; IntRect setResolutionBtn;
        IntRect mapExportBtn; IntRect mapImportBtn; int mapSectionY;
        int statusY;
    }

    class ElevationLayout {
        IntRect panel; int titleY;
        IntRect seaSlider;
        IntRect radiusSlider; IntRect strengthSlider;
        IntRect raiseBtn; IntRect lowerBtn;
        IntRect noiseSlider; IntRect perlinBtn; IntRect varyBtn; IntRect plateauBtn;
    }

    public boolean handleExportPanelClick(int mx, int my) {
        if (!isInExportPanel(mx, my)) return false;
        ExportLayout layout = buildExportLayout();
        if (queueButtonAction(layout.pngBtn, new Runnable() { public void run() {
            String path = exportPng();
            if (path != null && path.length() > 0 && !path.startsWith("Failed")) {
                lastExportStatus = path;
                showNotice("Saved PNG: " + path);
            } else {
                lastExportStatus = (path != null) ? path : "Export failed";
                showNotice("Export failed");
            }
        }})) return true;
        if (queueButtonAction(layout.svgBtn, new Runnable() { public void run() {
            String path = exportSvg();
            if (path != null && path.length() > 0 && !path.startsWith("Failed")) {
                lastExportStatus = path;
                showNotice("Saved SVG: " + path);
            } else {
                lastExportStatus = (path != null) ? path : "Export failed";
                showNotice("Export failed");
            }
        }})) return true;
        if (queueButtonAction(layout.geoJsonBtn, new Runnable() { public void run() {
            String path = exportGeoJson();
            if (path != null && path.length() > 0 && !path.startsWith("Failed")) {
                lastExportStatus = path;
                showNotice("Saved GeoJSON: " + path);
            } else {
                lastExportStatus = (path != null) ? path : "Export failed";
                showNotice("Export failed");
            }
        }})) return true;
        if (layout.setResolutionBtn != null && queueButtonAction(layout.setResolutionBtn, new Runnable() { public void run() {
            exportScale = max(0.1f, viewport.zoom / 600f);
            markExportPreviewDirty();
        }})) return true;
        if (queueButtonAction(layout.mapExportBtn, new Runnable() { public void run() {
            String path = exportMapJson();
            if (path != null && path.length() > 0 && !path.startsWith("Failed")) {
                lastExportStatus = path;
                showNotice("Saved map JSON: " + path);
            } else {
                lastExportStatus = (path != null) ? path : "Export failed";
                showNotice("Export failed");
            }
        }})) return true;
        if (queueButtonAction(layout.mapImportBtn, new Runnable() { public void run() {
            String res = importMapJson();
            if (res != null && res.startsWith("Failed")) {
                lastExportStatus = res;
                showNotice("Import failed");
            } else {
                lastExportStatus = (res != null) ? res : "Imported";
                showNotice("Map imported");
            }
        }})) return true;
        return false;
    }

    public boolean handleElevationPanelClick(int mx, int my) {
        if (!isInElevationPanel(mx, my)) return false;
        ElevationLayout layout = buildElevationLayout();
        if (layout.seaSlider.contains(mx, my)) {
            float t = sliderNorm(layout.seaSlider, mx);
            float newSea = lerp(-1.2f, 1.2f, t);
            if (abs(newSea - seaLevel) > 0.000001f) {
                seaLevel = newSea;
                markRenderDirty();
            }
            activeSlider = 6;
            return true;
        }
        if (layout.radiusSlider.contains(mx, my)) {
            float t = sliderNorm(layout.radiusSlider, mx);
            elevationBrushRadius = constrain(0.01f + t * (0.2f - 0.01f), 0.01f, 0.20f);
            activeSlider = 7; return true;
        }
        if (layout.strengthSlider.contains(mx, my)) {
            float t = sliderNorm(layout.strengthSlider, mx);
            elevationBrushStrength = constrain(0.005f + t * (0.2f - 0.005f), 0.005f, 0.20f);
            activeSlider = 8; return true;
        }
        if (queueButtonAction(layout.raiseBtn, new Runnable() { public void run() { elevationBrushRaise = true; }})) return true;
        if (queueButtonAction(layout.lowerBtn, new Runnable() { public void run() { elevationBrushRaise = false; }})) return true;
        if (layout.noiseSlider.contains(mx, my)) {
            float t = sliderNorm(layout.noiseSlider, mx);
            elevationNoiseScale = constrain(1.0f + t * (12.0f - 1.0f), 1.0f, 12.0f);
            activeSlider = 9; return true;
        }
        if (queueButtonAction(layout.perlinBtn, new Runnable() { public void run() {
            noiseSeed((int) random(2147483647f));
            mapModel.generateElevationNoise(elevationNoiseScale, 1.0f, seaLevel);
        }})) return true;
        if (queueButtonAction(layout.varyBtn, new Runnable() { public void run() {
            noiseSeed((int) random(2147483647f));
            mapModel.addElevationVariation(elevationNoiseScale, 0.2f, seaLevel);
        }})) return true;
        if (queueButtonAction(layout.plateauBtn, new Runnable() { public void run() {
            mapModel.makePlateaus(seaLevel);
        }})) return true;
        return false;
    }
}
