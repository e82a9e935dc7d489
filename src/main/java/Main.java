import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {
  class RenderPreset {
    String name;
    RenderSettings values;
    RenderPreset(String name, RenderSettings values) { this.name = name; this.values = values; }
  }

  // ============================================================
  // Enums / small data
  // ============================================================

  enum Tool {
    EDIT_SITES,       // grid / sites / poly edit
    EDIT_ELEVATION,   // elevation painting
    EDIT_BIOMES,      // biome fills
    EDIT_ZONES,       // zones layer
    EDIT_PATHS,       // manual/auto paths
    EDIT_STRUCTURES,  // structure placement/editing
    EDIT_LABELS,      // labels & fonts
    EDIT_RENDER,      // color/style panel
    EDIT_EXPORT       // export controls
  }

  // Structure placement snapping
  enum StructureSnapMode { NONE, NEXT_TO_PATH, ON_PATH }
  enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }
  StructureSnapMode structureSnapMode = StructureSnapMode.NEXT_TO_PATH;
  StructureShape structureShape = StructureShape.RECTANGLE;
  float structureAspectRatio = 1.0f; // width:height ratio for rectangles
  float structureHue01 = 0, structureSat01 = 0, structureAlpha01 = 1;
  float structureStrokePx = 1.4f;
  
  // Zone list scroll
  float zonesListScroll = 0;
  
  // Layer-specific scroll variables
  float pathsListScroll = 0;
  float structuresListScroll = 0;
  float labelsListScroll = 0;
  
  // Structure and Path naming toggles
  boolean useDefaultStructureNames = false;
  boolean useDefaultPathNames = false;
  
  // Structure panel collapsible sections
  boolean structSectionGenOpen = true;
  boolean structSectionSnapOpen = true;
  boolean structSectionAttrOpen = true;
  
  // ---------------------------
  // Render settings & presets
  // ---------------------------
  RenderSettings renderSettings = new RenderSettings();

  RenderPreset[] renderPresets = buildDefaultRenderPresets();

  // ---------------------------
  // Accordion states
  // Default: all collapsed.
  // ---------------------------
  boolean renderSectionBaseOpen = false;
  boolean renderSectionBiomesOpen = false;
  boolean renderSectionShadingOpen = false;
  boolean renderSectionCoastlinesOpen = false;
  boolean renderSectionElevationOpen = false;
  boolean renderSectionPathsOpen = false;
  boolean renderSectionZonesOpen = false;
  boolean renderSectionStructuresOpen = false;
  boolean renderSectionLabelsOpen = false;
  boolean renderSectionGeneralOpen = false;
  
  boolean snapWaterEnabled = true;
  boolean snapBiomesEnabled = false;
  boolean snapUnderwaterBiomesEnabled = false;
  boolean snapZonesEnabled = true;
  boolean snapPathsEnabled = true;
  boolean snapStructuresEnabled = true;
  boolean snapElevationEnabled = false;
  int snapElevationDivisions = 8;



  // ============================================================
  // Layout constants (panel + top bar + tool rows)
  // ============================================================

  final int TOP_BAR_HEIGHT = 30;
  final int TOP_BAR_EXTRA_PAD = 4;
  final int TOP_BAR_TOTAL = TOP_BAR_HEIGHT + TOP_BAR_EXTRA_PAD;

  final int TOOL_BAR_HEIGHT = 26;      // mode buttons (Sites, Biomes, …)

  final int PANEL_X = 0;               // left panel x
  final int PANEL_W = 320;             // left panel width
  final int PANEL_PADDING = 10;
  final int PANEL_ROW_GAP = 8;
  final int PANEL_SECTION_GAP = 12;
  final int PANEL_SLIDER_H = 16;
  final int PANEL_LABEL_H = 14;
  final int PANEL_BUTTON_H = 22;
  final int PANEL_CHECK_SIZE = 16;
  final int PANEL_TITLE_H = 18;

  // Right panel
  final int RIGHT_PANEL_W = 260;
  final int SCROLLBAR_W = 14;
  final int SCROLLBAR_THUMB_MIN = 24;
  final int SCROLL_STEP_PX = 24;
  final float FLATTEST_BIAS_MIN = 0.0f;
  final float FLATTEST_BIAS_MAX = 1000.0f;

  // Label fonts
  final String[] LABEL_FONT_OPTIONS = { "SansSerif", "Serif", "Monospaced", "Arial", "Georgia" };

  // ============================================================
  // Core objects / tools / painting
  // ============================================================

  enum LabelTarget { FREE, BIOME, ZONE, PATH, STRUCTURE }

  class Site {
    float x;
    float y;
    boolean selected;

    Site(float x, float y) {
      this.x = x;
      this.y = y;
      selected = false;
    }

    // Selected sites get a 6px red dot, others a small dark dot (sizes in screen pixels)
    public void draw(PApplet app) {
      app.pushStyle();
      if (selected) {
        float rPixels = 6.0f;
        float rWorld = rPixels / viewport.zoom;
        app.stroke(0);
        app.strokeWeight(1.0f / viewport.zoom);
        app.fill(240, 80, 80);
        app.ellipse(x, y, rWorld, rWorld);
      } else {
        float rPixels = 1.0f;
        float rWorld = max(1.0f / viewport.zoom, rPixels / viewport.zoom);
        app.noStroke();
        app.fill(40);
        app.ellipse(x, y, rWorld, rWorld);
      }
      app.popStyle();
    }
  }

  Viewport viewport;
  MapModel mapModel;

  Tool currentTool = Tool.EDIT_SITES;

  boolean isPanning = false;
  int lastMouseX, lastMouseY;

  Site draggingSite = null;
  boolean isDraggingSite = false;
  boolean siteDirtyDuringDrag = false;

  int selectedPathIndex = -1;
  PVector pendingPathStart = null;

  // ============================================================
  // Structure Generator Params
  // ============================================================
  int structGenTownCount = 3;
  float structGenBuildingDensity = 0.5f;

  // ============================================================
  // Structure addition & snap params
  // ============================================================
  float structureSize = 0.02f;
  float structureAngleOffsetRad = 0;   // offset in radians
  float lastStructureSnapAngle = 0;    // used for line-aligned rotation

  // ============================================================
  // Site generation
  // ============================================================
  enum PlacementMode { GRID, POISSON, HEX }

  PlacementMode[] placementModes = { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX };
  int placementModeIndex = 1;

  final int MAX_SITE_COUNT = 50000;
  final int DEFAULT_SITE_COUNT = 10000;
  int siteTargetCount = DEFAULT_SITE_COUNT;
  float siteFuzz = 0.0f;
  boolean keepPropertiesOnGenerate = false;

  // ============================================================
  // Biomes (palette + fill)
  // ============================================================
  int activeBiomeIndex = 1;
  ZonePaintMode currentBiomePaintMode = ZonePaintMode.ZONE_PAINT;
  int editingBiomeNameIndex = -1;
  String biomeNameDraft = "";
  String[] biomeGenerateModes = { "Propagation", "Reset", "Fill gaps", "Replace gaps", "Fill under", "Fill above",
    "Extend", "Shrink", "Spots", "Vary", "Slice spot", "Full" };
  int biomeGenerateModeIndex = 0;
  float biomeGenerateValue01 = 0.75f;

  // ============================================================
  // Zones (palette + fill/paint + levels)
  // ============================================================
  class ZonePreset {
    String name;
    int col;
    ZonePreset(String name, int col) { this.name = name; this.col = col; }
  }

  enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }

  int activeZoneIndex = 1;
  ZonePaintMode currentZonePaintMode = ZonePaintMode.ZONE_PAINT;
  float zoneBrushRadius = 0.04f;
  int editingZoneNameIndex = -1;
  String zoneNameDraft = "";
  boolean editingZoneComment = false;
  String zoneCommentDraft = "";

  // Zone presets
  ZonePreset[] ZONE_PRESETS = {
    new ZonePreset("Dirt", color(210, 180, 140)),
    new ZonePreset("Rock", color(150, 150, 150)),
    new ZonePreset("Grassland", color(186, 206, 140)),
    new ZonePreset("Forest", color(110, 150, 95)),
    new ZonePreset("Sand", color(230, 214, 160)),
    new ZonePreset("Snow", color(235, 240, 245)),
    new ZonePreset("Wetland", color(165, 190, 155)),
    new ZonePreset("Magma", color(190, 70, 40)),
    new ZonePreset("Wet", color(80, 80, 150)),
    new ZonePreset("Shrubland", color(195, 205, 170)),
    new ZonePreset("Clay Flats", color(198, 176, 156)),
    new ZonePreset("Savannah", color(215, 196, 128)),
    new ZonePreset("Tundra", color(190, 200, 205)),
    new ZonePreset("Jungle", color(80, 130, 85)),
    new ZonePreset("Volcanic", color(105, 95, 90)),
    new ZonePreset("Heath", color(180, 160, 145)),
    new ZonePreset("Steppe", color(190, 185, 140)),
    new ZonePreset("Delta", color(170, 200, 175)),
    new ZonePreset("Glacier", color(220, 230, 240)),
    new ZonePreset("Mesa", color(205, 165, 120)),
    new ZonePreset("Moor", color(165, 155, 145)),
    new ZonePreset("Scrub", color(185, 175, 150))
  };

  // ============================================================
  // Elevation / lighting
  // ============================================================
  float seaLevel = -0.2f;
  float elevationBrushRadius = 0.08f;
  float elevationBrushStrength = 0.05f;
  boolean elevationBrushRaise = true;
  float elevationNoiseScale = 8.0f;
  float defaultElevation = 0.05f;
  float renderLightAzimuthDeg = 220.0f;
  float renderLightAltitudeDeg = 45.0f;
  boolean useNewElevationShading = false;

  // ============================================================
  // Labels / Fonts
  // ============================================================
  int editingLabelIndex = -1;
  int selectedLabelIndex = -1;
  String labelDraft = "label";
  LabelTarget labelTargetMode = LabelTarget.FREE;
  float labelSizeDefaultVal = 12.0f;
  int editingLabelCommentIndex = -1;
  String labelCommentDraft = "";

  // ============================================================
  // Paths
  // ============================================================
  int activePathTypeIndex = 0;

  enum PathRouteMode { ENDS, PATHFIND }
  int pathRouteModeIndex = 1;

  class PathTypePreset {
    String name;
    int col;
    float weightPx;
    float minWeightPx;
    PathRouteMode routeMode;
    float slopeBias;
    boolean avoidWater;
    boolean taperOn;

    PathTypePreset(String name, int col, float weightPx, float minWeightPx, PathRouteMode routeMode,
                   float slopeBias, boolean avoidWater, boolean taperOn) {
      this.name = name;
      this.col = col;
      this.weightPx = weightPx;
      this.minWeightPx = minWeightPx;
      this.routeMode = routeMode;
      this.slopeBias = slopeBias;
      this.avoidWater = avoidWater;
      this.taperOn = taperOn;
    }
  }

  PathTypePreset[] PATH_TYPE_PRESETS = {
    new PathTypePreset("Road", color(80, 80, 80), 3.0f, 1.2f, PathRouteMode.PATHFIND, 500.0f, true, false),
    new PathTypePreset("River", color(60, 90, 180), 8.0f, 2.0f, PathRouteMode.PATHFIND, 0.0f, false, true),
    new PathTypePreset("Bridge", color(130, 130, 160), 2.5f, 1.0f, PathRouteMode.ENDS, 0.0f, false, false),
    new PathTypePreset("Trail", color(140, 100, 70), 1.6f, 0.6f, PathRouteMode.PATHFIND, 0.0f, true, false),
    new PathTypePreset("Wall", color(90, 70, 50), 2.5f, 1.0f, PathRouteMode.ENDS, 0.0f, true, false),
    new PathTypePreset("Street", color(110, 110, 110), 2.2f, 0.8f, PathRouteMode.ENDS, 0.0f, false, false),
    new PathTypePreset("Highway", color(130, 130, 130), 2.5f, 1.0f, PathRouteMode.ENDS, 0.0f, false, false),
    new PathTypePreset("Canal", color(70, 110, 190), 2.4f, 1.0f, PathRouteMode.PATHFIND, 700.0f, false, true),
    new PathTypePreset("Rail", color(70, 70, 70), 2.8f, 1.2f, PathRouteMode.PATHFIND, 700.0f, true, false),
    new PathTypePreset("Pipeline", color(120, 120, 120), 2.0f, 0.8f, PathRouteMode.ENDS, 0.0f, true, false),
    new PathTypePreset("Path", color(0, 0, 0), 2.0f, 0.8f, PathRouteMode.ENDS, 0.0f, false, false)
  };

  float flattestSlopeBias = 0.0f;
  boolean pathAvoidWater = false;
  boolean pathTaperRivers = false;
  boolean pathEraserMode = false;
  float pathEraserRadius = 0.04f;
  int PATH_MAX_EXPANSIONS = 4000;
  boolean PATH_BIDIRECTIONAL = true;
  int ELEV_STEPS_PATHS = 6;

  int editingPathTypeNameIndex = -1;
  String pathTypeNameDraft = "";
  int editingPathNameIndex = -1;
  String pathNameDraft = "";
  int editingPathCommentIndex = -1;
  String pathCommentDraft = "";

  // ============================================================
  // Structures / landmarks
  // ============================================================
  HashSet<Integer> selectedStructureIndices = new HashSet<>();
  int primaryStructureIndex = -1;
  boolean editingStructureName = false;
  int editingStructureNameIndex = -1;
  String structureNameDraft = "";
  boolean editingStructureComment = false;
  String structureCommentDraft = "";

  // ============================================================
  // Render / export state
  // ============================================================
  float renderPaddingPct = 0.01f;
  float exportScale = 1.0f;
  final float DEFAULT_VIEW_ZOOM = 600.0f;

  boolean fullGenRunning = false;
  int fullGenStep = 0;
  boolean fullGenPrimed = false;
  Tool prevTool = Tool.EDIT_SITES;

  boolean renderPrepRunning = false;
  boolean renderPrepDone = false;
  boolean renderPrepPrimed = false;
  String lastExportStatus = "";
  boolean renderContoursDirty = true;
  boolean renderForceDirtyAll = false;
  boolean renderingForExport = false;

  // Export preview buffer (cached)
  PGraphics exportPreview = null;
  boolean exportPreviewDirty = true;
  float[] exportPreviewRect = new float[4];

  // ============================================================
  // Hover / UI tooltips
  // ============================================================
  class UITooltipArea {
    IntRect rect;
    String text;
    UITooltipArea(IntRect rect, String text) { this.rect = rect; this.text = text; }
  }

  HashMap<String, String> TOOLTIP_TEXTS = new HashMap<>();
  ArrayList<UITooltipArea> uiTooltipAreas = new ArrayList<>();
  String currentUiTooltip = "";
  final int TOOLTIP_PANEL_WIDTH = 480;
  final int TOOLTIP_PANEL_BASE_LINES = 3;
  final int PANEL_HINT_H = 50;

  // ============================================================
  // Loading / progress
  // ============================================================
  boolean isLoading = false;
  float loadingPhase = 0.0f;
  int loadingHoldFrames = 0;
  float loadingPct = 0.0f;
  String uiNotice = "";
  int uiNoticeFrames = 0;
  final int NOTICE_DURATION_FRAMES = 150;
  String loadingDetail = "";
  boolean progressActive = false;
  float progressPct = 0.0f;
  String progressDetail = "";
  String progressStatusMsg = "";

  // ============================================================
  // Slider system
  // ============================================================

  final int SLIDER_NONE = 0;

  final int SLIDER_SITES_DENSITY = 1;
  final int SLIDER_SITES_FUZZ = 2;
  final int SLIDER_SITES_MODE = 3;

  final int SLIDER_BIOME_HUE = 4;
  final int SLIDER_BIOME_BRUSH = 5;

  final int SLIDER_ELEV_SEA = 6;
  final int SLIDER_ELEV_RADIUS = 7;
  final int SLIDER_ELEV_STRENGTH = 8;
  final int SLIDER_ELEV_NOISE = 9;

  final int SLIDER_PATH_TYPE_HUE = 10;
  final int SLIDER_PATH_TYPE_SAT = 11;
  final int SLIDER_PATH_TYPE_BRI = 12;
  final int SLIDER_PATH_TYPE_WEIGHT = 13;

  final int SLIDER_FLATTEST_BIAS = 14;
  final int SLIDER_RENDER_LIGHT_AZIMUTH = 15;
  final int SLIDER_RENDER_LIGHT_ALTITUDE = 16;

  final int SLIDER_STRUCT_SIZE = 17;        // Structure size slider
  final int SLIDER_ZONES_HUE = 18;         // Zone palette hue slider
  final int SLIDER_ZONES_BRUSH = 19;       // Zone brush size slider
  final int SLIDER_STRUCT_ANGLE = 20;      // Structure line-aligned angle offset slider
  final int SLIDER_PATH_TYPE_MIN_WEIGHT = 21; // Minimum path weight slider
  final int SLIDER_STRUCT_RATIO = 22;        // Structure aspect ratio slider
  final int SLIDER_ZONES_ROW_HUE = 23;   // Per-row zone hue slider
  final int SLIDER_STRUCT_SELECTED_SIZE = 24;
  final int SLIDER_STRUCT_SELECTED_ANGLE = 25;
  final int SLIDER_STRUCT_SELECTED_HUE = 26;
  final int SLIDER_STRUCT_SELECTED_ALPHA = 27;
  // Selected-structure saturation and stroke sliders
  final int SLIDER_STRUCT_SELECTED_SAT = 28;
  final int SLIDER_STRUCT_SELECTED_STROKE = 29;
  final int SLIDER_RENDER_PADDING = 30;  // Render padding percent slider

  final int SLIDER_RENDER_LAND_H = 32;
  final int SLIDER_RENDER_LAND_S = 33;
  final int SLIDER_RENDER_LAND_B = 34;
  final int SLIDER_RENDER_WATER_H = 35;
  final int SLIDER_RENDER_WATER_S = 36;
  final int SLIDER_RENDER_WATER_B = 37;

  final int SLIDER_RENDER_CELL_BORDER_ALPHA = 38;
  final int SLIDER_RENDER_BIOME_FILL_ALPHA = 39;
  final int SLIDER_RENDER_BIOME_SAT = 40;
  final int SLIDER_RENDER_BIOME_OUTLINE_SIZE = 41;
  final int SLIDER_RENDER_BIOME_OUTLINE_ALPHA = 42;
  final int SLIDER_RENDER_WATER_DEPTH_ALPHA = 43;
  final int SLIDER_RENDER_LIGHT_ALPHA = 44;
  final int SLIDER_RENDER_WATER_CONTOUR_SIZE = 45;
  final int SLIDER_RENDER_WATER_RIPPLE_COUNT = 46;
  final int SLIDER_RENDER_WATER_RIPPLE_DIST = 47;
  final int SLIDER_RENDER_WATER_CONTOUR_H = 48;
  final int SLIDER_RENDER_WATER_CONTOUR_S = 49;
  final int SLIDER_RENDER_WATER_CONTOUR_B = 50;
  final int SLIDER_RENDER_WATER_CONTOUR_ALPHA = 51;
  final int SLIDER_RENDER_WATER_RIPPLE_ALPHA_START = 52;
  final int SLIDER_RENDER_WATER_RIPPLE_ALPHA_END = 53;
  final int SLIDER_RENDER_ELEV_LINES_COUNT = 54;
  final int SLIDER_RENDER_ELEV_LINES_ALPHA = 55;
  final int SLIDER_RENDER_PATH_SAT = 56;
  final int SLIDER_RENDER_ZONE_ALPHA = 57;
  final int SLIDER_RENDER_ZONE_SIZE = 58;
  final int SLIDER_RENDER_ZONE_SAT = 59;
  final int SLIDER_RENDER_LABEL_OUTLINE_ALPHA = 60;
  final int SLIDER_RENDER_BIOME_BRI = 62;
  final int SLIDER_RENDER_ZONE_BRI = 63;
  final int SLIDER_RENDER_PRESET_SELECT = 64;
  final int SLIDER_RENDER_PATH_BRI = 90;
  final int SLIDER_RENDER_LABEL_OUTLINE_SIZE = 91;
  
  // Label size sliders
  final int SLIDER_RENDER_LABEL_SIZE_ARBITRARY = 92;
  final int SLIDER_RENDER_LABEL_SIZE_ZONES = 93;
  final int SLIDER_RENDER_LABEL_SIZE_PATHS = 94;
  final int SLIDER_RENDER_LABEL_SIZE_STRUCTS = 95;
  // Label Font slider
  final int SLIDER_RENDER_LABEL_FONT = 96;

  // Biome generation mode dropdown
  final int SLIDER_BIOME_GEN_MODE = 65;
  final int SLIDER_BIOME_GEN_VALUE = 66;
  // Biome-specific pattern slider
  final int SLIDER_BIOME_PATTERN = 97;
  final int SLIDER_PATH_ROUTE_MODE = 98;  // Path route mode dropdown
  final int SLIDER_RENDER_BIOME_UNDERWATER_ALPHA = 67;
  final int SLIDER_RENDER_STRUCT_SHADOW_ALPHA = 68;
  final int SLIDER_BIOME_SAT = 69;
  final int SLIDER_BIOME_BRI = 70;
  final int SLIDER_RENDER_BACKGROUND_NOISE = 71;
  final int SLIDER_RENDER_WATER_HATCH_ANGLE = 72;
  final int SLIDER_RENDER_WATER_HATCH_LENGTH = 73;
  final int SLIDER_RENDER_WATER_HATCH_SPACING = 74;
  final int SLIDER_RENDER_WATER_HATCH_ALPHA = 75;
  final int SLIDER_RENDER_LIGHT_DITHER = 76;



  final int SLIDER_STRUCT_GEN_TOWN = 99;
  final int SLIDER_STRUCT_GEN_BUILDING = 100;
  final int SLIDER_STRUCT_SNAP_DIV = 101;
  final int SLIDER_STRUCT_SHAPE = 102;
  final int SLIDER_STRUCT_ALIGNMENT = 103;
  final int SLIDER_RENDER_CELL_BORDER_SIZE = 104; // Cell border size
  final int SLIDER_RENDER_ELEV_LINES_SIZE = 105;
  final int SLIDER_RENDER_WATER_COAST_SIZE = 106;

  int activeSlider = SLIDER_NONE;

  // Maps mouse x to 0..1 along a slider track inset by half its height (at least 4px)
  public float sliderNorm(IntRect r, int mx) {
    if (r == null) return 0;
    int padding = max(4, r.h / 2);
    float startX = r.x + padding;
    float endX = r.x + r.w - padding;
    if (endX <= startX) return 0;
    return constrain((mx - startX) / (endX - startX), 0, 1);
  }

  // ============================================================
  // Deferred-click infrastructure
  // ============================================================
  class IntRect {
    int x, y, w, h;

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

  IntRect pressedButtonRect = null;
  Runnable pendingButtonAction = null;

  
  public void markRenderDirty() {
    // Contours / content caches
    renderContoursDirty = true;

    // Prepared/baked layers
    renderPrepDone = false;

    renderForceDirtyAll = true;

    // Export preview is derived from the render output
    exportPreviewDirty = true;

    // Drop renderer caches when geometry/content changed
    if (mapModel != null && mapModel.renderer != null) {
      mapModel.renderer.invalidateCoastCache();
      mapModel.renderer.invalidateBiomeCache();

      mapModel.renderer.invalidateBiomeOutlineLayer();
      mapModel.renderer.invalidateZoneCache();
      mapModel.renderer.invalidateLightCache();
      mapModel.renderer.invalidateCellBorderLayer();
      mapModel.renderer.invalidateElevationLineLayer();
      mapModel.renderer.invalidateWaterDetailLayer();
    }
  }

  // Lighter invalidation for visual-only changes.
  public void markRenderVisualChange() {
    renderPrepDone = false;
    exportPreviewDirty = true;
  }

  // Flags the cached export preview for rebuild
  public void markExportPreviewDirty() { exportPreviewDirty = true; }

  // Mirror the coast alpha into the legacy water contour alpha so sliders bind to one value
  public void syncLegacyWaterContourAlpha(RenderSettings target) {
    if (target == null) return;
    target.waterContourAlpha01 = target.waterCoastAlpha01;
  }

  public float labelSizeDefault() { return labelSizeDefaultVal; }
  public void setLabelSizeDefault(float v) { labelSizeDefaultVal = constrain(v, 4, 72); }
}
