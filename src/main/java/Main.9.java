import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONObject;

public class Main extends PApplet {

  // ----------- Core Systems -----------
  Viewport viewport;
  MapModel mapModel;

  // ----------- ToolMode -----------
  Tool currentTool = Tool.EDIT_SITES;
  boolean isPanning = false;
  int lastMouseX, lastMouseY;
  Site draggingSite = null;
  boolean isDraggingSite = false;
  int selectedPathIndex = -1;
  PVector pendingPathStart = null;

  // ---------- UI / Render Settings ----------
  RenderSettings renderSettings = new RenderSettings();
  enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }

  // Editing tools
  enum Tool { EDIT_SITES, EDIT_ELEVATION, EDIT_BIOMES, EDIT_ZONES, EDIT_PATHS, EDIT_STRUCTURES, EDIT_LABELS, EDIT_RENDER, EDIT_EXPORT }

  // ---------- PLacement ----------
  PlacementMode[] placementModes = { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX};
  int placementModeIndex = 1;
  int siteTargetCount = 10000;
  float siteFuzz = 0.0f;

  // ---------- Biomes Editing Verts ----------
  int activeBiomeIndex = 1;
  ZonePaintMode currentZonePaintMode = ZonePaintMode.ZONE_PAINT;
  ZonePaintMode currentBiomePaintMode = ZonePaintMode.ZONE_PAINT;

  // ----------- Types -----------
  int activePathTypeIndex = 0;

  // ---------- Zones Editing Verts ----------
  float zoneBrushRadius = 0.04f;

  // ---------- Elevation Editing Verts

  float seaLevel = -0.20f;
  float elevationBrushRadius = 0.08f;
  float elevationBrushStrength = 0.05f;
  boolean elevationBrushRaise = true;
  float elevationNoiseScale = 8.0f;

  // ---------- Paths Editing Verts ----------
  boolean pathEraserMode = false;
  float pathEraserRadius = 0.04f;



  // Track if site was actually moved
  boolean siteDirtyDuringDrag = false;


  // ---------- Slider dragging ----------
  /* id of the panel slider being dragged (0 = none) */
  int activeSlider = 0;

  // ---------- PANEL / SIDEBAR LAYOUT ----------

  class IntRect {
    int x, y, w, h;
    IntRect() {}
    IntRect(int x, int y, int w, int h) {
      this.x = x; this.y = y; this.w = w; this.h = h;
    }
    public boolean contains(int px, int py) {
      return px >= x && px <= x + w && py >= y && py <= y + h;
    }
  }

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

  class ElevationLayout {
    IntRect panel;
    int titleY;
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

  // Named colour type used for biomes and zones; keeps HSB (0..1) in sync with the colour
  class ZoneType {
    String name;
    int col;
    float hue01;
    float sat01;
    float bri01;
    int patternIndex = 0;

    ZoneType(String name, int col) {
      this.name = name;
      setFromColor(col);
    }

    public void setFromColor(int c) {
      col = c;
      float[] hsb = new float[3];
      Main.this.rgbToHSB01(c, hsb);
      hue01 = hsb[0];
      sat01 = hsb[1];
      bri01 = hsb[2];
    }

    public void updateColorFromHSB() {
      col = Main.this.hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }
  }

  // ---- PATH ROUTING MODES ----
  enum PathRouteMode  {
    ENDS,
    PATHFIND,
  }

  public String exportMapJson() {
    try {
        // Build JSON object
        JSONObject root = new JSONObject();

        // ---------- meta ----------
        JSONObject meta = new JSONObject();
        meta.setInt("schemaVersion", 1);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        meta.setString("savedAt",
            utcFormat.format(new Date())
        );
        root.setJSONObject("meta", meta);

        // ---------- view ----------
        JSONObject view = new JSONObject();
        view.setFloat("centerX", viewport.centerX);
        view.setFloat("centerY", viewport.centerY);
        view.setFloat("zoom", viewport.zoom);
        root.setJSONObject("view", view);

        // ---------- settings ----------
        JSONObject settings = new JSONObject();
        settings.setJSONObject("render", serializeRenderSettings(renderSettings));
        root.setJSONObject("settings", settings);

        // ---------- types ----------
        JSONObject types = new JSONObject();
        types.setJSONArray("pathTypes", serializePathTypes(mapModel.pathTypes));
        types.setJSONArray("biomeTypes", serializeZoneTypes(mapModel.biomeTypes));
        root.setJSONObject("types", types);

        // ---------- data ----------
        root.setJSONArray("sites", serializeSites(mapModel.sites));
        root.setJSONArray("cells", serializeCells(mapModel.cells));
        root.setJSONArray("zones", serializeZones(mapModel.zones));
        root.setJSONArray("paths", serializePaths(mapModel.paths));
        root.setJSONArray("structures", serializeStructures(mapModel.structures));
        root.setJSONArray("labels", serializeLabels(mapModel.labels));

        // Ensure export directory exists
        File exportsDir = new File(sketchPath("exports"));
        if (!exportsDir.exists()) {
            exportsDir.mkdirs();
        }

        // ---------- write timestamped file ----------
        String stamp =
            nf(year(), 4, 0) +
            nf(month(), 2, 0) +
            nf(day(), 2, 0) +
            "_" +
            nf(hour(), 2, 0) +
            nf(minute(), 2, 0) +
            nf(second(), 2, 0);

        File timestamped = new File(exportsDir, "map_" + stamp + ".json");
        File latest = new File(exportsDir, "map_latest.json");

        // Write files
        saveJSONObject(root, timestamped.getAbsolutePath());
        saveJSONObject(root, latest.getAbsolutePath());

        return timestamped.getAbsolutePath();
      } catch (Exception e) {
        e.printStackTrace();
        return "Failed: " + e.getMessage();
      }
    }


  public void handlePathsMousePressed(float wx, float wy) {
    // Ensure at least one path exists
    if (mapModel.paths.isEmpty()) {
        Path np = new Path();
        np.typeId = activePathTypeIndex;
        np.name = mapModel.defaultPathNameForType(np.typeId);
        mapModel.paths.add(np);
        selectedPathIndex = 0;
    }
    // clamp into world bounds so right-side clicks map to the right edge
    wx = constrain(wx, mapModel.minX, mapModel.maxX);
    wy = constrain(wy, mapModel.minY, mapModel.maxY);
    PVector snapped = findNearestSnappingPoint(wx, wy, Float.MAX_VALUE);
    if (snapped == null) return;

    PVector target = snapped;

    // ------------------------------------------------------
    // FIRST CLICK → store start, wait for second point
    // ------------------------------------------------------
    if (pendingPathStart == null) {
        pendingPathStart = target;
        return; // Do NOT append yet
    }

    // SECOND CLICK → ignore if same point
    if (dist(pendingPathStart.x, pendingPathStart.y, target.x, target.y) < 1e-6f) {
        pendingPathStart = null;
        return;
    }

    // active path object (if selected)
    Path targetPath = (selectedPathIndex >= 0 && selectedPathIndex < mapModel.paths.size())
                        ? mapModel.paths.get(selectedPathIndex)
                        : null;

    // --------------------------------------------
    // Determine route (ENDS or PATHFIND)
    // --------------------------------------------
    ArrayList<PVector> route = new ArrayList<PVector>();
    
    if (pendingPathStart != null) {
      PathRouteMode mode = currentPathRouteMode();

      if (mode == PathRouteMode.ENDS) {
        // Straight connection
        route.add(pendingPathStart.copy());
        route.add(target.copy());

      } else if (mode == PathRouteMode.PATHFIND) {
        // Flattest path between snap vertices
        ArrayList<PVector> rp =
          mapModel.findSnapPathFlattest(pendingPathStart, target);

        if (rp != null && rp.size() > 1) {
          route = rp;
        }
      }

      // If pathfinding failed, fallback to ENDS
      if (route.isEmpty()) {
        route = new java.util.ArrayList<PVector>();
        route.add(pendingPathStart.copy());
        route.add(target.copy());
      }

    }
    
    // If no path object exists, create one
    if (targetPath == null) {
        Path np = new Path();
        np.typeId = activePathTypeIndex;
        np.name = mapModel.defaultPathNameForType(np.typeId);
        mapModel.paths.add(np);
        selectedPathIndex = mapModel.paths.size() - 1;
        targetPath = mapModel.paths.get(selectedPathIndex);
    }

    // Ensure path exists & type set
    if (targetPath.routes.isEmpty()) {
        targetPath.typeId = activePathTypeIndex;
    }

    // ------------------------------------------------------
    // Insert section into correct endpoint location
    // ------------------------------------------------------
    mapModel.appendRouteToPath(targetPath, route);

    // Reset for the next section
    pendingPathStart = null;
}




  public void mouseDragged() {
    // Camera pan
    if (isPanning) {
      int dx = mouseX - lastMouseX;
      int dy = mouseY - lastMouseY;
      viewport.panScreen(dx, dy);
      lastMouseX = mouseX;
      lastMouseY = mouseY;
      return;
    }

    // ---------- Continue slider drags ----------
    if (mouseButton == LEFT && activeSlider != 0) {
      updateActiveSlider(mouseX, mouseY);
      return;
    }

    // ---------- Sites panel sliders ----------
    if (mouseButton == LEFT
        && currentTool == Tool.EDIT_SITES
        && isInSitesPanel(mouseX, mouseY)) {

      SitesLayout layout = buildSitesLayout();

      // Density
      if (layout.densitySlider.contains(mouseX, mouseY)) {
        float t = (float)(mouseX - layout.densitySlider.x) / layout.densitySlider.w;
        int newCount = round(t * 50000);
        siteTargetCount = constrain(newCount, 0, 50000);
        return;
      }

      // Fuzz
      if (layout.fuzzSlider.contains(mouseX, mouseY)) {
        float t = (float)(mouseX - layout.fuzzSlider.x) / layout.fuzzSlider.w;
        t = constrain(t, 0, 1);
        siteFuzz = t * 0.30f;
        return;
      }

      // Placement Mode
      if (layout.modeSlider.contains(mouseX, mouseY)) {
        int modeCount = placementModes.length;
        if (modeCount < 1) modeCount = 1;
        float t = (float)(mouseX - layout.modeSlider.x) / layout.modeSlider.w;
        t = constrain(t, 0, 1);
        int idx = round(t * (modeCount - 1));
        placementModeIndex = constrain(idx, 0, placementModes.length - 1);
        return;
      }

      return; // no generic handling inside panel
    }
    
    // ---------- Elevation panel sliders ----------
    if (mouseButton == LEFT && currentTool == Tool.EDIT_ELEVATION && isInElevationPanel(mouseX, mouseY) ) {
      ElevationLayout layout = buildElevationLayout();

      if (layout.seaSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.seaSlider, mouseX);
        // map seaLevel range ==> maxSea = 0.5
        seaLevel = t * 1.0f - 0.5f;
        return;
      }
      if (layout.radiusSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.radiusSlider, mouseX);
        elevationBrushRadius = constrain(0.01f + t * 0.19f, 0.01f, 0.20f);
        return;
      }
      if (layout.strengthSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.strengthSlider, mouseX);
        elevationBrushStrength = constrain(0.005f + t * 0.19500001f, 0.005f, 0.200f);
        return;
      }
      if (layout.noiseSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.noiseSlider, mouseX);
        elevationNoiseScale = constrain(1.0f + t * 11.0f, 1.0f, 12.0f);
        return;
      }
    }

    // ---------- Biome panel sliders (brush + HSB sliders) ----------
    if (mouseButton == LEFT && currentTool == Tool.EDIT_BIOMES && isInBiomesPanel(mouseX, mouseY)) {
      BiomesLayout layout = buildBiomesLayout();

      int n = (mapModel.biomeTypes == null) ? 0 : mapModel.biomeTypes.size();

      if (n > 0 && activeBiomeIndex >= 0 && activeBiomeIndex < n) {
        if (layout.hueSlider.contains(mouseX, mouseY)) {
          float t = (float)(mouseX - layout.hueSlider.x) / layout.hueSlider.w;
          t = constrain(t, 0, 1);

          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.hue01 = t;
          active.updateColorFromHSB();

          activeSlider = 4; // biome hue
          return;
        }

        if (layout.satSlider != null && layout.satSlider.contains(mouseX, mouseY)) {
          float t = (float)(mouseX - layout.satSlider.x) / layout.satSlider.w;
          t = constrain(t, 0, 1);

          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.sat01 = t;
          active.updateColorFromHSB();

          activeSlider = 69; // biome saturation
          return;
        }

        if (layout.briSlider != null && layout.briSlider.contains(mouseX, mouseY)) {
          float t = (float)(mouseX - layout.briSlider.x) / layout.briSlider.w;
          t = constrain(t, 0, 1);

          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.bri01 = t;
          active.updateColorFromHSB();

          activeSlider = 70; // biome brightness
          return;
        }
      }

      // Brush size slider
      if (layout.brushSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.brushSlider, mouseX);
        zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
        activeSlider = 5; // reuse brush slider
        return;
      }
    }


        // ---------- Biomes tool brush painting on left-drag ----------
    if (mouseButton == LEFT && currentTool == Tool.EDIT_BIOMES) {
      // Don't paint while dragging over the active tool's UI panel
      IntRect panel = getActivePanelRect();
      boolean inPanel = panel != null && panel.contains(mouseX, mouseY);

      if (!inPanel) {
        PVector w = viewport.screenToWorld(mouseX, mouseY);

        if (currentBiomePaintMode == ZonePaintMode.ZONE_PAINT) {
          paintBiomeBrush(w.x, w.y);
        }
      }

      return;
    }

    // ---------- Zones panel sliders (brush size) ----------
    if (mouseButton == LEFT && currentTool == Tool.EDIT_ZONES && isInZonesPanel(mouseX, mouseY)) {
      ZonesLayout layout = buildZonesLayout();
      if (layout.brushSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.brushSlider, mouseX);
        zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
        activeSlider = 19; // zones brush size
        return;
      }
    }

    // ---------- Zones tool brush painting on left-drag ----------
    if (mouseButton == LEFT && currentTool == Tool.EDIT_ZONES) {
      // Don't paint while dragging over the active tool's UI panel
      IntRect panel = getActivePanelRect();
      boolean inPanel = panel != null && panel.contains(mouseX, mouseY);

      if (!inPanel) {
        PVector w = viewport.screenToWorld(mouseX, mouseY);

        if (currentZonePaintMode == ZonePaintMode.ZONE_PAINT) {
          paintZoneBrush(w.x, w.y);
        }
      }

      return;
    }


        // ---------- Paths editing mode on left-drag ----------
    if (mouseButton == LEFT
        && currentTool == Tool.EDIT_PATHS
        && pathEraserMode) {

      IntRect panel = getActivePanelRect();
      boolean inPanel = (panel != null && panel.contains(mouseX, mouseY)) || isInPathsListPanel(mouseX, mouseY);

      if (!inPanel) {
        PVector w = viewport.screenToWorld(mouseX, mouseY);
        mapModel.erasePathSegments(w.x, w.y, pathEraserRadius);
      }

      return;
    }

    // Do not allow site drag if pointer is inside any active tool panel
    if (isInActivePanel(mouseX, mouseY)) return;

    // ---------- Site dragging on left button ----------
    if (mouseButton == LEFT
        && currentTool == Tool.EDIT_SITES
        && isDraggingSite && draggingSite != null) {

      PVector worldPos = viewport.screenToWorld(mouseX, mouseY);
      draggingSite.x = constrain(worldPos.x, mapModel.minX, mapModel.maxX);
      draggingSite.y = constrain(worldPos.y, mapModel.minY, mapModel.maxY);

    siteDirtyDuringDrag = true;

    } else if (mouseButton == LEFT
                  && currentTool == Tool.EDIT_ELEVATION) {

          PVector w = viewport.screenToWorld(mouseX, mouseY);

          float dir = elevationBrushRaise ? +1 : -1;

          mapModel.applyElevationBrush(
              w.x, w.y,
              elevationBrushRadius,
              elevationBrushStrength * dir,
              seaLevel
          );

          // Mark render for rebuild
          markRenderDirty(); 
        }

    }

  public void mouseReleased() {
  isPanning = false;

  if (mouseButton == LEFT) {

    // --- BUTTON ACTIVATION FOR pressed-button-capture model ---
    runPendingButtonAction(mouseX, mouseY);
    
    isDraggingSite = false;
    draggingSite = null;

    // Rebuild once if a site was moved during the drag
    if (siteDirtyDuringDrag) {
      mapModel.markVoronoiDirty();
      markRenderDirty();
      siteDirtyDuringDrag = false;
    }

    // Release any slider drag
    activeSlider = 0;
    }
  }
}
