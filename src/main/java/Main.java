import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.function.Consumer;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.MouseEvent;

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
  float structureHue01 = 0.0f, structureSat01 = 0.0f, structureAlpha01 = 1.0f; // HSB in [0,1]; alpha as [0,1]
  float structureStrokePx = 1.4f;
  
  // Zone list scroll
  float zonesListScroll = 0;
  
  // Layer-specific scroll variables
  float pathsListScroll = 0;
    float structuresListScroll = 0.0F;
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
  final String[] LABEL_FONT_OPTIONS = new String[] { "SansSerif", "Serif", "Monospaced", "Arial", "Georgia" };

  // ============================================================
  // Core objects / tools / painting
  // ============================================================

  enum LabelTarget { FREE, BIOME, ZONE, PATH, STRUCTURE }

  class Site {
    float x;
    float y;
    boolean selected;
        Site(float x, float y){ this.x=x; this.y=y; this.selected=false; }
    

public void draw(PApplet app) {
  app.pushStyle();

  // selected vertices stay size-stable (screen-space), others stay tiny (>= 1px on screen)
  if (this.selected) {
    float rPixels = 6.0f;
    float rWorld = rPixels / Main.this.viewport.zoom;

    app.stroke(0);
    app.strokeWeight(1.0f / Main.this.viewport.zoom);
    app.fill(240, 80, 80);
    app.ellipse(x, y, rWorld, rWorld);
  } else {
    float rPixels = 1.0f;
    float rWorld = max(1.0f / Main.this.viewport.zoom, rPixels / Main.this.viewport.zoom);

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
	// Default style for newly created structures
	float structureAngleOffsetRad = 0.0f; // rotation used when the structure is not snapped
  float lastStructureSnapAngle = 0;    // used for line-aligned rotation

  // ============================================================
  // Site generation
  // ============================================================
  enum PlacementMode { GRID, POISSON, HEX }

  // Placement state
  PlacementMode[] placementModes = new PlacementMode[] { PlacementMode.GRID, PlacementMode.POISSON, PlacementMode.HEX };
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

  // BIOMES tool action mode index (Apply-style)
  String[] biomeGenerateModes = new String[] {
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

  enum PathRouteMode {
    ENDS,
    PATHFIND,
  }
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

    // Structure selection UI
    java.util.HashSet<Integer> selectedStructureIndices = new java.util.HashSet<Integer>(); 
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
    HashMap<String, String> TOOLTIP_TEXTS = new HashMap<String, String>();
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
            if (px >= x && px <= x + w && py >= y && py <= y + h) return true;
            return false;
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

  // ================= small data types =================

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
      this.col = c;
      float[] hsb = new float[3];
      rgbToHSB01(c, hsb);
      this.hue01 = hsb[0];
      this.sat01 = hsb[1];
      this.bri01 = hsb[2];
    }

    public void updateColorFromHSB() {
      col = Main.this.hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }
  }

  
  // ================= structures tool helpers (selection / panel) =================

  class StructureSelectionInfo {
    boolean hasSelection = false;
    boolean nameMixed = false;
    boolean sizeMixed = false;
    boolean angleMixed = false;
    boolean ratioMixed = false;
    boolean shapeMixed = false;
    boolean alignmentMixed = false;
    boolean hueMixed = false;
    boolean satMixed = false;
    boolean alphaMixed = false;
    boolean strokeMixed = false;
    boolean commentMixed = false;

    String sharedName = "";
    String sharedComment = "";
    float sharedSize = 0.02f;
    float sharedAngleRad = 0f;
    float sharedRatio = 1.0f;
    StructureShape sharedShape = StructureShape.RECTANGLE;
    StructureSnapMode sharedAlignment = StructureSnapMode.NEXT_TO_PATH;
    float sharedHue = 0f;
    float sharedSat = 0f;
float sharedAlpha = 1.0F;
    float sharedStroke = 1.4f;
  }

public StructureSelectionInfo gatherStructureSelectionInfo() {
    StructureSelectionInfo info = new StructureSelectionInfo();
    // Default to current editor defaults
    info.sharedName = structureNameDraft;
    info.sharedComment = structureCommentDraft;
    info.sharedSize = structureSize;
    info.sharedAngleRad = structureAngleOffsetRad;
    info.sharedRatio = structureAspectRatio;
    info.sharedShape = structureShape;
    info.sharedAlignment = structureSnapMode;
    info.sharedHue = structureHue01;
    info.sharedSat = structureSat01;
    info.sharedAlpha = structureAlpha01;
    info.sharedStroke = structureStrokePx;

    if (mapModel == null || mapModel.structures == null) return info;
    if (selectedStructureIndices == null || selectedStructureIndices.isEmpty()) return info;

    // Clean invalid indices while we inspect.
    ArrayList<Integer> invalid = new ArrayList<Integer>();

    boolean first = true;
    for (int idx : selectedStructureIndices) {
      if (idx < 0 || idx >= mapModel.structures.size()) { invalid.add(idx); continue; }
      Structure s = mapModel.structures.get(idx);
      if (s == null) { invalid.add(idx); continue; }

      if (first) {
        info.sharedName = (s.name != null) ? s.name : "";
        info.sharedComment = (s.comment != null) ? s.comment : "";
        info.sharedSize = s.size;
        info.sharedAngleRad = s.angle;
        info.sharedRatio = s.aspect;
        info.sharedShape = s.shape;
        info.sharedAlignment = s.alignment;
        info.sharedHue = s.hue01;
        info.sharedSat = s.sat01;
        info.sharedAlpha = s.alpha01;
        info.sharedStroke = s.strokeWeightPx;
        first = false;
        continue;
      }

      // From here on: compare to shared values, and mark mixed when different.
      if (!info.nameMixed) {
        String nm = (s.name != null) ? s.name : "";
        if (!nm.equals(info.sharedName)) info.nameMixed = true;
      }
      if (!info.commentMixed) {
        String cm = (s.comment != null) ? s.comment : "";
        if (!cm.equals(info.sharedComment)) info.commentMixed = true;
      }
      if (!info.sizeMixed && abs(info.sharedSize - s.size) > 1e-6f) info.sizeMixed = true;
      if (!info.angleMixed && abs(info.sharedAngleRad - s.angle) > 1e-6f) info.angleMixed = true;
      if (!info.ratioMixed && abs(info.sharedRatio - s.aspect) > 1e-6f) info.ratioMixed = true;
      if (!info.shapeMixed && info.sharedShape != s.shape) info.shapeMixed = true;
      if (!info.alignmentMixed && info.sharedAlignment != s.alignment) info.alignmentMixed = true;
      if (!info.hueMixed && abs(info.sharedHue - s.hue01) > 1e-6f) info.hueMixed = true;
      if (!info.satMixed && abs(info.sharedSat - s.sat01) > 1e-6f) info.satMixed = true;
      if (!info.alphaMixed && abs(info.sharedAlpha - s.alpha01) > 1e-6f) info.alphaMixed = true;
      if (!info.strokeMixed && abs(info.sharedStroke - s.strokeWeightPx) > 1e-6f) info.strokeMixed = true;
    }

    for (int idx : invalid) selectedStructureIndices.remove(idx);

    if (first) return info;
    info.hasSelection = true;

    // Sync editor values with the values shared by the whole selection.
    if (!info.nameMixed) structureNameDraft = info.sharedName;
    if (!info.commentMixed) structureCommentDraft = info.sharedComment;
    if (!info.sizeMixed) structureSize = info.sharedSize;
    if (!info.angleMixed) structureAngleOffsetRad = info.sharedAngleRad;
    if (!info.ratioMixed) structureAspectRatio = info.sharedRatio;
    if (!info.shapeMixed) structureShape = info.sharedShape;
    if (!info.alignmentMixed) structureSnapMode = info.sharedAlignment;
    if (!info.hueMixed) structureHue01 = info.sharedHue;
    if (!info.satMixed) structureSat01 = info.sharedSat;
    if (!info.alphaMixed) structureAlpha01 = info.sharedAlpha;
    if (!info.strokeMixed) structureStrokePx = info.sharedStroke;
    return info;
  }

  public boolean isStructureSelected(int idx) {
    return selectedStructureIndices != null && selectedStructureIndices.contains(idx);
  }

  public void clearStructureSelection() {
    if (selectedStructureIndices != null) selectedStructureIndices.clear();
    primaryStructureIndex = -1;
    // Cancel edits tied to previous selection
    editingStructureName = false;
    editingStructureNameIndex = -1;
    editingStructureComment = false;
    // Draft strings are left untouched.
  }

  public void toggleStructureSelection(int idx) {
    if (selectedStructureIndices == null) selectedStructureIndices = new HashSet<Integer>();
    if (selectedStructureIndices.contains(idx)) {
      selectedStructureIndices.remove(idx);
      if (primaryStructureIndex == idx) {
        primaryStructureIndex = selectedStructureIndices.isEmpty() ? -1 : selectedStructureIndices.iterator().next();
      }
    } else {
      selectedStructureIndices.add(idx);
      primaryStructureIndex = idx;
    }
    if (selectedStructureIndices.isEmpty()) {
      // If selection emptied, cancel any edit UI
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }
  }

  public void selectStructureExclusive(int idx) {
    clearStructureSelection();
    if (selectedStructureIndices == null) selectedStructureIndices = new HashSet<Integer>();
    if (idx >= 0) {
      selectedStructureIndices.add(idx);
      primaryStructureIndex = idx;
    }
  }

  public void shiftStructureSelectionAfterRemoval(int removedIdx) {
    if (selectedStructureIndices == null || selectedStructureIndices.isEmpty()) return;
    HashSet<Integer> updated = new HashSet<Integer>();
    for (int idx : selectedStructureIndices) {
      if (idx == removedIdx) continue;
      int adjusted = (idx > removedIdx) ? idx - 1 : idx;
      if (adjusted >= 0) updated.add(adjusted);
    }
    selectedStructureIndices = updated;
    // Keep primary selection if still valid.
    if (!selectedStructureIndices.contains(primaryStructureIndex)) {
      primaryStructureIndex = selectedStructureIndices.isEmpty() ? -1 : selectedStructureIndices.iterator().next();
    }
    if (selectedStructureIndices.isEmpty()) {
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }
  }

  // ================= progress UI helpers =================

public void setProgressStatus(String msg) {
  if (msg == null) msg = "";
  if (!msg.equals(progressStatusMsg)) {
    progressStatusMsg = msg;
  }
}


  public void applyRenderPreset(int idx) {
    if (renderPresets == null || renderPresets.length == 0) return;
    final int clamped = constrain(idx, 0, renderPresets.length - 1);
    RenderPreset p = renderPresets[clamped];
    if (p == null || p.values == null) return;
    renderSettings.applyFrom(p.values);
    renderSettings.activePresetIndex = clamped;
    syncLegacyWaterContourAlpha(renderSettings);
    renderPaddingPct = renderSettings.exportPaddingPct;
      markRenderDirty();
}
  
    public void applyBiomeGeneration() {
    if (mapModel == null || mapModel.cells == null) return;

    final int mode = constrain(biomeGenerateModeIndex, 0, biomeGenerateModes.length - 1);
    final int targetBiome = constrain(activeBiomeIndex, 0, mapModel.biomeTypes.size() - 1);

    // Slider 0..1 maps to an elevation threshold of -1..+1.
    final float val01 = constrain(biomeGenerateValue01, 0, 1);
    final float threshold = lerp(-1f, 1f, val01);

    switch (mode) {
      case 0: // Propagation
        mapModel.resetAllBiomesToNone();
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          final int n = mapModel.cells.size();
          // Slider 0..1 maps to roughly 0.5%..10% of total cells.
          final int minSeeds = max(1, round(n / 200.0f));
          final int maxSeeds = max(1, round(n / 10.0f));
          final int seeds = constrain(round(lerp(minSeeds, maxSeeds, val01)), 1, n);
          mapModel.generateZonesFromSeeds(seeds);
        }
        break;

      case 1: // Reset
        mapModel.setAllBiomesTo(targetBiome);
        break;

      case 2: // Fill gaps
        mapModel.fillGapsFromExistingBiomes();
        break;

      case 3: // Replace gaps (fill only unassigned cells)
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          // Count how many unassigned cells exist.
          int gapCells = 0;
          for (Cell c : mapModel.cells) {
            if (c == null) continue;
            if (c.biomeId == 0) gapCells++;
          }
          if (gapCells > 0) {
            final int minSeeds = max(1, round(gapCells / 200.0f));
            final int maxSeeds = max(1, round(gapCells / 10.0f));
            final int seeds = constrain(round(lerp(minSeeds, maxSeeds, val01)), 1, gapCells);
            mapModel.fillGapsWithNewBiomesByCount(seeds);
          }
        }
        break;


      case 4: // Fill under
        mapModel.fillUnderThreshold(targetBiome, threshold);
        break;

      case 5: // Fill above
        mapModel.fillAboveThreshold(targetBiome, threshold);
        break;

      case 6: { // Extend
        final int steps = max(1, round(lerp(1, 30, val01)));
        for (int i = 0; i < steps; i++) mapModel.extendBiomeOnce(targetBiome);
        break;
      }

      case 7: { // Shrink
        final int steps = max(1, round(lerp(1, 30, val01)));
        for (int i = 0; i < steps; i++) mapModel.shrinkBiomeOnce(targetBiome);
        break;
      }

      case 8: // Spots
        if (mapModel.cells != null && !mapModel.cells.isEmpty()) {
          final int n = mapModel.cells.size();
          final int maxSpots = max(1, min(30, round(n / 200.0f)));
          final int spots = constrain(round(lerp(1, maxSpots, val01)), 1, maxSpots);
          mapModel.placeBiomeSpots(targetBiome, spots, 0.60f);
        }
        break;

      case 9: { // Vary
        final int steps = max(1, round(lerp(1, 20, val01)));
        for (int i = 0; i < steps; i++) mapModel.varyBiomesOnce();
        break;
      }

      case 10: // Slice spot
        mapModel.placeSliceSpot(targetBiome, val01, threshold);
        break;

      default: { // 11: Full
        // Single operation bundle
        final int forestIdx = ensureBiomeType("Forest");
        final int wetIdx    = ensureBiomeType("Wet");
        final int sandIdx   = ensureBiomeType("Sand");
        final int rockIdx   = ensureBiomeType("Rock");
        final int snowIdx   = ensureBiomeType("Snow");
        final int magmaIdx  = ensureBiomeType("Magma");
        final int grassIdx  = ensureBiomeType("Grassland");

        // Reset all biomes if the map has any cell.
        boolean anyCell = false;
        final int n = mapModel.cells.size();
        for (int i = 0; i < n; i++) {
          if (mapModel.cells.get(i) != null) { anyCell = true; break; }
        }
        if (anyCell) mapModel.resetAllBiomesToNone();

        mapModel.fillGapsWithNewBiomes(150f);

        if (magmaIdx >= 0) for (int i = 0; i < 8; i++) mapModel.shrinkBiomeOnce(magmaIdx);
        if (wetIdx >= 0)   for (int i = 0; i < 8; i++) mapModel.shrinkBiomeOnce(wetIdx);

        if (forestIdx >= 0) {
          for (int i = 0; i < 5; i++) {
            mapModel.placeBiomeSpots(forestIdx, 0.50f);
          }
        }

        if (forestIdx >= 0) mapModel.placeSliceSpot(forestIdx, 0.80f, 0.24f);
        if (rockIdx   >= 0) mapModel.placeSliceSpot(rockIdx,   0.80f, 0.36f);

        if (snowIdx  >= 0) mapModel.fillAboveThreshold(snowIdx,  0.48f);
        if (magmaIdx >= 0) mapModel.fillAboveThreshold(magmaIdx, 0.60f);

        if (grassIdx  >= 0) mapModel.extendBiomeOnce(grassIdx);
        if (forestIdx >= 0) mapModel.shrinkBiomeOnce(forestIdx);

        if (wetIdx >= 0) mapModel.fillUnderThreshold(wetIdx, seaLevel);

        if (sandIdx >= 0) for (int i = 0; i < 7; i++) mapModel.placeSliceSpot(sandIdx, 0.80f, seaLevel);

        mapModel.varyBiomesOnce();
        break;
      }
    }

    mapModel.renderer.invalidateBiomeOutlineCache();
    mapModel.snapDirty = true;
  }


/**
 * Starts the Full Map generation flow.
 */
public void startFullGenerateFromCells() {
  if (mapModel == null) return;

  // Prevent re-entry while a full generation is in progress.
  if (fullGenRunning) return;
  fullGenRunning = true;
  fullGenStep = 0;
  fullGenPrimed = false;

  // Start the loading flow.
  loadingPct = 0;
  startLoading();
}
/**
 * Complete MAPMODEL reset.
 * This does NOT auto-generate anything.
 * Shows the loading screen while resetting.
 */
public void resetAllMapData() {
  startLoading();
  
  try {

  // Full clean data objects
  mapModel = new MapModel();
  loadBiomePatternList();
  initBiomeTypes();
  initZones();
  initPathTypes();

  // Reset "current selection" UI
  selectedPathIndex = -1;
  pendingPathStart = null;

  // Clear any multi-select selections / temp selection indices
   clearStructureSelection();
   selectedLabelIndex = -1;

  // Clear editors / drafts
  editingLabelIndex = -1;
  editingLabelCommentIndex = -1;
  labelDraft = "label";
  labelCommentDraft = "";
  
  editingPathNameIndex = -1;
  editingPathCommentIndex = -1;
  editingPathTypeNameIndex = -1;

  // Reset selected lists to defaults
  activeBiomeIndex = 1;
  activeZoneIndex = 1;

  // Reset list scrolls
  labelsListScroll = 0;
  structuresListScroll = 0;
  pathsListScroll = 0;
  zonesListScroll = 0;

  // Make sure nothing attempts to render stale cache
  mapModel.snapDirty = true;
  
  markRenderDirty();
  } finally {
    stopLoading();
    progressActive = false;
    progressDetail = "";
    progressPct = 0f;
  }
}
  
// ================= rendering =================

/**
 * Resets the renderer's render prep and marks the export preview dirty.
 */
public void requestRenderPrep() {
  if (mapModel == null || mapModel.renderer == null) return;
  mapModel.renderer.resetRenderPrep(renderForceDirtyAll);
  renderForceDirtyAll = false;
  renderPrepRunning = false;
  renderPrepDone = true;
  renderPrepPrimed = false;
  exportPreviewDirty = true;
}
/**
 * Trigger contour/preparation work needed for drawing water ripples / contours.
 * Call once when dirty (do NOT run every frame).
 */
public void triggerRenderPrerequisites() {
  if (mapModel == null || renderSettings == null) return;

  // Coast contours (if ripples are enabled)
  if (renderSettings.waterRippleCount > 0
      && renderSettings.waterRippleDistancePx > 1e-4f
      && (renderSettings.waterRippleAlphaStart01 > 1e-4f || renderSettings.waterRippleAlphaEnd01 > 1e-4f)) {
    int baseCols = 200;
    int cols = max(80, min(baseCols, (int)sqrt(max(1, mapModel.cells.size()))));
    int rows = cols;
    mapModel.getCoastDistanceGrid(cols, rows, seaLevel);
  }

  // Elevation cache (if elevation lines enabled)
  if (renderSettings.elevationLinesCount > 0 && renderSettings.elevationLinesAlpha01 > 1e-4f) {
    mapModel.getElevationGridForRender(90, 90, seaLevel);
  }
}

/**
 * Dirty-driven refresh. Only recompute when something actually changed.
 */
public void triggerRenderPrerequisitesIfDirty() {
  if (mapModel == null || renderSettings == null) return;

  // Render contours are controlled by a single dirty flag.
  if (!renderContoursDirty) return;

  // Wait until the contour job has finished.
  if (mapModel.isContourJobRunning()) return;

  // Consume the dirty flag immediately (prevents re-trigger spam).
  renderContoursDirty = false;

  triggerRenderPrerequisites();

  if (currentTool == Tool.EDIT_RENDER || currentTool == Tool.EDIT_LABELS) {
    requestRenderPrep();
  }
}

  public int ensureBiomeType(String name) {
    if (mapModel == null || mapModel.biomeTypes == null || name == null) return -1;

    for (int i = 0; i < mapModel.biomeTypes.size(); i++) {
      ZoneType zt = mapModel.biomeTypes.get(i);
      if (zt != null && zt.name != null && zt.name.equalsIgnoreCase(name)) return i;
    }

    int col = color(200);
    for (ZonePreset p : ZONE_PRESETS) {
      if (p != null && p.name != null && p.name.equalsIgnoreCase(name)) { col = p.col; break; }
    }

    ZoneType z = new ZoneType(name, col);
    z.patternIndex = mapModel.defaultPatternIndexForBiome(mapModel.biomeTypes.size());
    mapModel.biomeTypes.add(z);
    return mapModel.biomeTypes.size() - 1;
  }
  
public float sliderFromElevation(float elev) {
  return constrain(map(elev, -1, 1, 0, 1), 0, 1);
}


  // ================= helpers =================

public int hsb01ToColor(float h, float s, float b) {
  colorMode(HSB, 1.0f);
  int c = color(constrain(h,0,1), constrain(s,0,1), constrain(b,0,1));
  colorMode(RGB, 255);
  return c;
}


  public void settings() {
  size(1300, 800, P2D);
}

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

  class MapLabel {
    float x, y;
        String text = "";
    LabelTarget target = LabelTarget.FREE;
    float size = Main.this.labelSizeDefault();
    String comment = "";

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
      if (app == null) return;
      if (text == null || text.length() == 0) return;

      // keep the on-screen text size constant regardless of zoom
      float ts = size / max(0.000001f, viewport.zoom);

      app.pushStyle();
      app.fill(0);
      app.textAlign(CENTER, CENTER);
      app.textSize(ts);
      app.text(text, x, y);
      app.popStyle();
    }
  }

public ArrayList<PVector> structureOutline(Structure s) {
  ArrayList<PVector> pts = new ArrayList<PVector>();
  if (s == null) return pts;

  float r = s.size;
  float asp = max(0.1f, s.aspect);
  float cosA = cos(s.angle);
  float sinA = sin(s.angle);

  // rotates a local offset by the structure angle and moves it to the structure position
  class Rot {
    PVector pt(float dx, float dy) {
      float rx = dx * cosA - dy * sinA;
      float ry = dx * sinA + dy * cosA;
      return new PVector(s.x + rx, s.y + ry);
    }
  }
  Rot rot = new Rot();

  switch (s.shape) {
    case RECTANGLE: {
      float w = r;
      float h = r / asp;
      float[][] corners = {
        {-w * 0.5f, -h * 0.5f},
        { w * 0.5f, -h * 0.5f},
        { w * 0.5f,  h * 0.5f},
        {-w * 0.5f,  h * 0.5f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
    case CIRCLE: {
      int segments = 24;
      float rx = r * 0.5f;
      float ry = (r / asp) * 0.5f;
      for (int i = 0; i < segments; i++) {
        float a = TWO_PI * i / segments;
        float cx = cos(a) * rx;
        float cy = sin(a) * ry;
        pts.add(rot.pt(cx, cy));
      }
      break;
    }
    case TRIANGLE: {
      float w = r;
      float h = (r / asp) * 0.866f;
      float[][] corners = {
        {-w * 0.5f, h * 0.333f},
        { w * 0.5f, h * 0.333f},
        { 0.0f,     -h * 0.666f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
    case HEXAGON: {
      float rad = r * 0.5f;
      for (int k = 0; k < 6; k++) {
        float a = radians(60 * k);
        float cx = cos(a) * rad;
        float cy = sin(a) * rad / asp;
        pts.add(rot.pt(cx, cy));
      }
      break;
    }
    default: {
      float w = r;
      float h = r / asp;
      float[][] corners = {
        {-w * 0.5f, -h * 0.5f},
        { w * 0.5f, -h * 0.5f},
        { w * 0.5f,  h * 0.5f},
        {-w * 0.5f,  h * 0.5f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
  }
  return pts;
}

  public float elevationAtPoint(float x, float y) {
    if (mapModel == null) return 0.0f;
    return mapModel.sampleElevationAt(x, y, seaLevel);
  }

  public JSONArray ringFromVertices(ArrayList<PVector> verts) {
    return ringFromVertices(verts, false);
  }

  public JSONArray ringFromVertices(ArrayList<PVector> verts, boolean includeZ) {
    JSONArray ring = new JSONArray();
    if (verts == null || verts.size() < 3) return ring;

    for (PVector v : verts) {
      JSONArray p = new JSONArray();
      p.append(v.x);
      p.append(v.y);
      if (includeZ) p.append(elevationAtPoint(v.x, v.y));
      ring.append(p);
    }

    // close the ring if the last vertex differs from the first
    PVector first = verts.get(0);
    PVector last = verts.get(verts.size() - 1);
    if (abs(first.x - last.x) > 0.000001f || abs(first.y - last.y) > 0.000001f) {
      JSONArray p = new JSONArray();
      p.append(first.x);
      p.append(first.y);
      if (includeZ) p.append(elevationAtPoint(first.x, first.y));
      ring.append(p);
    }

    return ring;
  }

  public boolean samePoint(PVector a, PVector b) {
    if (mapModel == null) return false;
    return mapModel.keyFor(a.x, a.y).equals(mapModel.keyFor(b.x, b.y));
  }

  public ArrayList<ArrayList<PVector>> mergedPolygonsFromCells(ArrayList<Integer> cellIdxs) {
    ArrayList<ArrayList<PVector>> rings = new ArrayList<ArrayList<PVector>>();
    if (mapModel == null || mapModel.cells == null || cellIdxs == null) return rings;

    class Edge { PVector a, b; Edge(PVector a, PVector b) { this.a = a; this.b = b; } }
    HashMap<String, Edge> boundary = new HashMap<String, Edge>();

    // edges shared by two selected cells cancel out, leaving only the outer boundary
    for (int ci : cellIdxs) {
      if (ci < 0 || ci >= mapModel.cells.size()) continue;
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 2) continue;

      int vn = c.vertices.size();
      for (int i = 0; i < vn; i++) {
        PVector a = c.vertices.get(i);
        PVector b = c.vertices.get((i + 1) % vn);
        String ka = mapModel.keyFor(a.x, a.y);
        String kb = mapModel.keyFor(b.x, b.y);
        String key = (ka.compareTo(kb) <= 0) ? (ka + "|" + kb) : (kb + "|" + ka);
        if (boundary.containsKey(key)) boundary.remove(key);
        else boundary.put(key, new Edge(a, b));
      }
    }

    ArrayList<Edge> edges = new ArrayList<Edge>(boundary.values());
    boolean[] used = new boolean[edges.size()];

    // chain boundary edges into closed rings
    for (int ei = 0; ei < edges.size(); ei++) {
      if (used[ei]) continue;
      Edge e = edges.get(ei);
      ArrayList<PVector> ring = new ArrayList<PVector>();
      ring.add(e.a); ring.add(e.b);
      used[ei] = true;
      PVector start = e.a;
      PVector cur = e.b;

      boolean closed = false;
      while (!closed) {
        int nextIdx = -1; boolean reverse = false;
        for (int j = 0; j < edges.size(); j++) {
          if (used[j]) continue;
          Edge cand = edges.get(j);
          if (samePoint(cand.a, cur)) { nextIdx = j; reverse = false; break; }
          if (samePoint(cand.b, cur)) { nextIdx = j; reverse = true; break; }
        }
        if (nextIdx == -1) break;
        Edge ne = edges.get(nextIdx);
        used[nextIdx] = true;
        PVector nxt = reverse ? ne.a : ne.b;
        if (reverse) { PVector tmp = ne.a; ne.a = ne.b; ne.b = tmp; }
        if (samePoint(nxt, start)) closed = true;
        ring.add(nxt);
        cur = nxt;
        if (ring.size() > 100000) break;
      }
      if (ring.size() >= 4) rings.add(ring);
    }

    return rings;
  }

  public float[] elevationStatsForCells(ArrayList<Integer> cellIdxs) {
    if (cellIdxs == null || mapModel == null || mapModel.cells == null) return null;
    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    float sum = 0;
    int count = 0;
    for (int ci : cellIdxs) {
      if (ci < 0 || ci >= mapModel.cells.size()) continue;
      Cell c = mapModel.cells.get(ci);
      if (c == null) continue;
      float ev = c.elevation;
      minV = min(minV, ev);
      maxV = max(maxV, ev);
      sum += ev;
      count++;
    }
    if (count == 0) return null;
    return new float[] { minV, maxV, sum / count };
  }

  public float[] elevationStatsForPoints(ArrayList<PVector> pts) {
    if (pts == null || mapModel == null) return null;
    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    float sum = 0;
    int count = 0;
    for (PVector p : pts) {
      if (p == null) continue;
      float ev = elevationAtPoint(p.x, p.y);
      minV = min(minV, ev);
      maxV = max(maxV, ev);
      sum += ev;
      count++;
    }
    if (count == 0) return null;
    return new float[] { minV, maxV, sum / count };
  }

  public String exportGeoJson() {
    try {
      JSONObject root = new JSONObject();
      root.setString("type", "FeatureCollection");
      JSONArray features = new JSONArray();

      if (mapModel != null && mapModel.zones != null && mapModel.cells != null) {
        for (int zi = 0; zi < mapModel.zones.size(); zi++) {
          MapModel.MapZone z = mapModel.zones.get(zi);
          if (z == null || z.cells == null || z.cells.isEmpty()) continue;

          ArrayList<ArrayList<PVector>> rings = mergedPolygonsFromCells(z.cells);
          if (rings == null || rings.isEmpty()) continue;

          JSONArray polys = new JSONArray();
          for (ArrayList<PVector> r : rings) {
            JSONArray ring = ringFromVertices(r, true);
            if (ring.size() == 0) continue;
            JSONArray poly = new JSONArray();
            poly.append(ring);
            polys.append(poly);
          }
          if (polys.size() == 0) continue;

          float[] stats = elevationStatsForCells(z.cells);

          JSONObject geom = new JSONObject();
          geom.setString("type", "MultiPolygon");
          geom.setJSONArray("coordinates", polys);

          JSONObject props = new JSONObject();
          props.setString("category", "zone");
          props.setInt("zoneIndex", zi);
          props.setString("name", z.name != null ? z.name : "");
          props.setString("comment", z.comment != null ? z.comment : "");
          if (stats != null) {
            props.setFloat("elevMin", stats[0]);
            props.setFloat("elevMax", stats[1]);
            props.setFloat("elevMean", stats[2]);
          }

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.cells != null && mapModel.biomeTypes != null && !mapModel.biomeTypes.isEmpty()) {
        int biomeCount = mapModel.biomeTypes.size();
        for (int bid = 1; bid < biomeCount; bid++) {
          ArrayList<Integer> cellIdxs = new ArrayList<Integer>();
          for (int ci = 0; ci < mapModel.cells.size(); ci++) {
            Cell c = mapModel.cells.get(ci);
            if (c == null) continue;
            if (c.biomeId == bid) cellIdxs.add(ci);
          }
          if (cellIdxs.isEmpty()) continue;

          ArrayList<ArrayList<PVector>> rings = mergedPolygonsFromCells(cellIdxs);
          if (rings == null || rings.isEmpty()) continue;

          JSONArray polys = new JSONArray();
          for (ArrayList<PVector> r : rings) {
            JSONArray ring = ringFromVertices(r, true);
            if (ring.size() == 0) continue;
            JSONArray poly = new JSONArray();
            poly.append(ring);
            polys.append(poly);
          }
          if (polys.size() == 0) continue;

          float[] stats = elevationStatsForCells(cellIdxs);

          JSONObject geom = new JSONObject();
          geom.setString("type", "MultiPolygon");
          geom.setJSONArray("coordinates", polys);

          JSONObject props = new JSONObject();
          props.setString("category", "biome");
          props.setInt("biomeIndex", bid);
          ZoneType zt = mapModel.biomeTypes.get(bid);
          props.setString("name", zt != null && zt.name != null ? zt.name : "");
          props.setString("comment", "");
          if (stats != null) {
            props.setFloat("elevMin", stats[0]);
            props.setFloat("elevMax", stats[1]);
            props.setFloat("elevMean", stats[2]);
          }

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.paths != null) {
        for (int pi = 0; pi < mapModel.paths.size(); pi++) {
          Path p = mapModel.paths.get(pi);
          if (p == null || p.routes == null) continue;

          for (int ri = 0; ri < p.routes.size(); ri++) {
            ArrayList<PVector> seg = p.routes.get(ri);
            if (seg == null || seg.size() < 2) continue;

            JSONArray coords = new JSONArray();
            for (PVector v : seg) {
              if (v == null) continue;
              JSONArray pt = new JSONArray();
              pt.append(v.x);
              pt.append(v.y);
              pt.append(elevationAtPoint(v.x, v.y));
              coords.append(pt);
            }

            JSONObject geom = new JSONObject();
            geom.setString("type", "LineString");
            geom.setJSONArray("coordinates", coords);

            JSONObject props = new JSONObject();
            props.setString("category", "path");
            props.setInt("pathIndex", pi);
            props.setInt("routeIndex", ri);
            props.setInt("pathTypeId", p.typeId);
            props.setString("name", p.name != null ? p.name : "");
            props.setString("comment", p.comment != null ? p.comment : "");

            float[] stats = elevationStatsForPoints(seg);
            if (stats != null) {
              props.setFloat("elevMin", stats[0]);
              props.setFloat("elevMax", stats[1]);
              props.setFloat("elevMean", stats[2]);
            }

            JSONObject feat = new JSONObject();
            feat.setString("type", "Feature");
            feat.setJSONObject("geometry", geom);
            feat.setJSONObject("properties", props);
            features.append(feat);
          }
        }
      }

      if (mapModel != null && mapModel.structures != null) {
        for (int si = 0; si < mapModel.structures.size(); si++) {
          Structure s = mapModel.structures.get(si);
          if (s == null) continue;

          ArrayList<PVector> outline = structureOutline(s);
          JSONArray ring = ringFromVertices(outline, true);
          JSONObject geom = new JSONObject();
          if (ring.size() >= 4) {
            JSONArray poly = new JSONArray();
            poly.append(ring);
            geom.setString("type", "Polygon");
            geom.setJSONArray("coordinates", poly);
          } else {
            JSONArray pt = new JSONArray();
            pt.append(s.x);
            pt.append(s.y);
            geom.setString("type", "Point");
            geom.setJSONArray("coordinates", pt);
          }

          JSONObject props = new JSONObject();
          props.setString("category", "structure");
          props.setInt("structureIndex", si);
          props.setInt("typeId", s.typeId);
          props.setString("name", s.name != null ? s.name : "");
          props.setString("comment", s.comment != null ? s.comment : "");
          props.setString("shape", s.shape != null ? s.shape.name() : "RECTANGLE");
          props.setFloat("size", s.size);
          props.setFloat("aspect", s.aspect);
          props.setFloat("angleRad", s.angle);
          props.setFloat("elev", elevationAtPoint(s.x, s.y));

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.labels != null) {
        for (int li = 0; li < mapModel.labels.size(); li++) {
          MapLabel lbl = mapModel.labels.get(li);
          if (lbl == null || lbl.text == null) continue;

          JSONArray pt = new JSONArray();
          pt.append(lbl.x);
          pt.append(lbl.y);
          pt.append(elevationAtPoint(lbl.x, lbl.y));

          JSONObject geom = new JSONObject();
          geom.setString("type", "Point");
          geom.setJSONArray("coordinates", pt);

          JSONObject props = new JSONObject();
          props.setString("category", "label");
          props.setInt("labelIndex", li);
          props.setString("text", lbl.text);
          props.setString("comment", lbl.comment != null ? lbl.comment : "");
          props.setString("target", lbl.target != null ? lbl.target.name() : "FREE");
          props.setFloat("size", lbl.size);
          props.setFloat("elev", elevationAtPoint(lbl.x, lbl.y));

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      root.setJSONArray("features", features);

      File dir = new File(sketchPath("exports"));
      if (!dir.exists()) dir.mkdirs();

      String ts =
        nf(year(), 4, 0) +
        nf(month(), 2, 0) +
        nf(day(), 2, 0) +
        "_" +
        nf(hour(), 2, 0) +
        nf(minute(), 2, 0) +
        nf(second(), 2, 0);

      File target = new File(dir, "map_" + ts + ".geojson");
      File latest = new File(dir, "map_latest.geojson");

      saveJSONObject(root, target.getAbsolutePath());
      saveJSONObject(root, latest.getAbsolutePath());
      return target.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      return "Failed: " + e.getMessage();
    }
  }

  public String importMapJson() {
    try {
      File latest = new File(sketchPath("exports"), "map_latest.json");
      if (!latest.exists()) return "Failed: exports/map_latest.json not found";

      JSONObject root = loadJSONObject(latest.getAbsolutePath());
      if (root == null) return "Failed: invalid JSON";

      if (root.hasKey("types")) {
        JSONObject types = root.getJSONObject("types");
        mapModel.pathTypes = deserializePathTypes(types.getJSONArray("pathTypes"));
        mapModel.biomeTypes = deserializeZoneTypes(types.getJSONArray("biomeTypes"));
        mapModel.syncBiomePatternAssignments();
      }

      if (root.hasKey("sites")) {
        mapModel.sites = deserializeSites(root.getJSONArray("sites"));
      }

      if (root.hasKey("cells")) {
        mapModel.cells = deserializeCells(root.getJSONArray("cells"));
      }

      if (root.hasKey("zones")) {
        mapModel.zones = deserializeZones(root.getJSONArray("zones"));
      }

      if (root.hasKey("paths")) {
        mapModel.paths = deserializePaths(root.getJSONArray("paths"));
      }

      if (root.hasKey("structures")) {
        mapModel.structures = deserializeStructures(root.getJSONArray("structures"));
      }

      if (root.hasKey("labels")) {
        mapModel.labels = deserializeLabels(root.getJSONArray("labels"));
      }

      mapModel.cellNeighbors = new ArrayList<>();
      mapModel.snapNodes = new HashMap<>();
      mapModel.snapAdj = new HashMap<>();

      if (root.hasKey("settings")) {
        JSONObject settings = root.getJSONObject("settings");
        if (settings.hasKey("render")) {
          applyRenderSettingsFromJson(settings.getJSONObject("render"), renderSettings);
        }
      }

      if (root.hasKey("view")) {
        JSONObject view = root.getJSONObject("view");
        viewport.centerX = view.getFloat("centerX", viewport.centerX);
        viewport.centerY = view.getFloat("centerY", viewport.centerY);
        viewport.zoom = view.getFloat("zoom", viewport.zoom);
      }

      recomputeWorldBoundsFromData();

      mapModel.snapDirty = true;

      mapModel.voronoiDirty = false;
      mapModel.invalidateContourCaches();
      markRenderDirty();

      selectedPathIndex = -1;

      return latest.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      return "Failed: " + e.getMessage();
    }
  }

  enum RenderFillType {
        RENDER_FILL_COLOR,
        RENDER_FILL_PATTERN,
        RENDER_FILL_PATTERN_BG,
    }

  enum ElevationLinesStyle {
        ELEV_LINES_BASIC,
    }
  
  // ---- compact JSON helpers (Main scope) ----

  public JSONObject serializeRenderSettings(RenderSettings s) {
    JSONObject r = new JSONObject();

    // current palette (land + water as the "base palette pair")
    r.setFloat("landHue01", s.landHue01);
    r.setFloat("landSat01", s.landSat01);
    r.setFloat("landBri01", s.landBri01);
    r.setFloat("waterHue01", s.waterHue01);
    r.setFloat("waterSat01", s.waterSat01);
    r.setFloat("waterBri01", s.waterBri01);

    // base cell borders
    r.setFloat("cellBorderAlpha01", s.cellBorderAlpha01);
    r.setFloat("cellBorderSizePx", s.cellBorderSizePx); 
    r.setBoolean("cellBorderScaleWithZoom", s.cellBorderScaleWithZoom);
    r.setFloat("cellBorderRefZoom", s.cellBorderRefZoom);
    r.setFloat("backgroundNoiseAlpha01", s.backgroundNoiseAlpha01);

    // biomes
    JSONObject biomes = new JSONObject();
    biomes.setFloat("fillAlpha01", s.biomeFillAlpha01);
    biomes.setFloat("satScale01", s.biomeSatScale01);
    biomes.setFloat("briScale01", s.biomeBriScale01);

    String fillType = "color";
    if (s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN) fillType = "pattern";
    else if (s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN_BG) fillType = "pattern_bg";
    biomes.setString("fillType", fillType);
    biomes.setString("patternName", s.biomePatternName);

    biomes.setFloat("outlineSizePx", s.biomeOutlineSizePx);
    biomes.setFloat("outlineAlpha01", s.biomeOutlineAlpha01);
    biomes.setBoolean("outlineScaleWithZoom", s.biomeOutlineScaleWithZoom);
    biomes.setFloat("outlineRefZoom", s.biomeOutlineRefZoom);

    biomes.setFloat("underwaterAlpha01", s.biomeUnderwaterAlpha01);
    r.setJSONObject("biomes", biomes);

    // lighting + water depth
    JSONObject shading = new JSONObject();
    shading.setFloat("waterDepthAlpha01", s.waterDepthAlpha01);
    shading.setFloat("elevationLightAlpha01", s.elevationLightAlpha01);
    shading.setFloat("elevationLightAzimuthDeg", s.elevationLightAzimuthDeg);
    shading.setFloat("elevationLightAltitudeDeg", s.elevationLightAltitudeDeg);
    shading.setFloat("elevationLightDitherPx", s.elevationLightDitherPx);
    shading.setBoolean("elevationLightDitherScaleWithZoom", s.elevationLightDitherScaleWithZoom);
    shading.setFloat("elevationLightDitherRefZoom", s.elevationLightDitherRefZoom);
    r.setJSONObject("shading", shading);

    // contours + waves + coast
    JSONObject contours = new JSONObject();
    contours.setFloat("waterContourSizePx", s.waterContourSizePx);
    contours.setInt("waterRippleCount", s.waterRippleCount);
    contours.setFloat("waterRippleDistancePx", s.waterRippleDistancePx);
    // water contour ink HSB
    contours.setFloat("waterContourHue01", s.waterContourHue01);
    contours.setFloat("waterContourSat01", s.waterContourSat01);
    contours.setFloat("waterContourBri01", s.waterContourBri01);

    // water contour alpha (legacy key, written from the coast alpha)
    contours.setFloat("waterContourAlpha01", s.waterCoastAlpha01);

    contours.setFloat("waterCoastAlpha01", s.waterCoastAlpha01);
    contours.setFloat("waterCoastSizePx", s.waterCoastSizePx);
    contours.setBoolean("waterCoastScaleWithZoom", s.waterCoastScaleWithZoom);
    contours.setBoolean("waterCoastAboveZones", s.waterCoastAboveZones);

    contours.setBoolean("waterContourScaleWithZoom", s.waterContourScaleWithZoom);
    contours.setFloat("waterContourRefZoom", s.waterContourRefZoom);

    contours.setFloat("waterRippleAlphaStart01", s.waterRippleAlphaStart01);
    contours.setFloat("waterRippleAlphaEnd01", s.waterRippleAlphaEnd01);

    // water hatch settings
    contours.setFloat("waterHatchAngleDeg", s.waterHatchAngleDeg);
    contours.setFloat("waterHatchLengthPx", s.waterHatchLengthPx);
    contours.setFloat("waterHatchSpacingPx", s.waterHatchSpacingPx);
    contours.setFloat("waterHatchAlpha01", s.waterHatchAlpha01);


    // elevation lines (land contours)
    contours.setInt("elevationLinesCount", s.elevationLinesCount);
    contours.setString("elevationLinesStyle", s.elevationLinesStyle.name());
    contours.setFloat("elevationLinesAlpha01", s.elevationLinesAlpha01);
    contours.setFloat("elevationLinesSizePx", s.elevationLinesSizePx);
    contours.setBoolean("elevationLinesScaleWithZoom", s.elevationLinesScaleWithZoom);
    contours.setFloat("elevationLinesRefZoom", s.elevationLinesRefZoom);
    r.setJSONObject("contours", contours);

    // paths
    JSONObject paths = new JSONObject();
    paths.setFloat("pathSatScale01", s.pathSatScale01);
    paths.setFloat("pathBriScale01", s.pathBriScale01);
    paths.setBoolean("showPaths", s.showPaths);

    paths.setBoolean("pathScaleWithZoom", s.pathScaleWithZoom);
    paths.setFloat("pathScaleRefZoom", s.pathScaleRefZoom);
    r.setJSONObject("paths", paths);

    // zones
    JSONObject zones = new JSONObject();
    zones.setFloat("zoneStrokeAlpha01", s.zoneStrokeAlpha01);
    zones.setFloat("zoneStrokeSizePx", s.zoneStrokeSizePx);
    zones.setFloat("zoneStrokeSatScale01", s.zoneStrokeSatScale01);
    zones.setFloat("zoneStrokeBriScale01", s.zoneStrokeBriScale01);
    zones.setBoolean("zoneStrokeScaleWithZoom", s.zoneStrokeScaleWithZoom);
    zones.setFloat("zoneStrokeRefZoom", s.zoneStrokeRefZoom);
    r.setJSONObject("zones", zones);

    // structures
    JSONObject structures = new JSONObject();
    structures.setBoolean("showStructures", s.showStructures);
    structures.setBoolean("mergeStructures", s.mergeStructures);
    structures.setFloat("structureSatScale01", s.structureSatScale01);
    structures.setFloat("structureAlphaScale01", s.structureAlphaScale01);
    structures.setFloat("structureShadowAlpha01", s.structureShadowAlpha01);
    structures.setBoolean("structureStrokeScaleWithZoom", s.structureStrokeScaleWithZoom);
    structures.setFloat("structureStrokeRefZoom", s.structureStrokeRefZoom);
    r.setJSONObject("structures", structures);

    // labels
    JSONObject labels = new JSONObject();
    labels.setBoolean("showLabelsArbitrary", s.showLabelsArbitrary);
    labels.setBoolean("showLabelsZones", s.showLabelsZones);
    labels.setBoolean("showLabelsPaths", s.showLabelsPaths);
    labels.setBoolean("showLabelsStructures", s.showLabelsStructures);

    labels.setFloat("labelOutlineAlpha01", s.labelOutlineAlpha01);
    labels.setFloat("labelOutlineSizePx", s.labelOutlineSizePx);

    labels.setFloat("labelSizeArbPx", s.labelSizeArbPx);
    labels.setFloat("labelSizeZonePx", s.labelSizeZonePx);
    labels.setFloat("labelSizePathPx", s.labelSizePathPx);
    labels.setFloat("labelSizeStructPx", s.labelSizeStructPx);

    labels.setBoolean("labelOutlineScaleWithZoom", s.labelOutlineScaleWithZoom);
    labels.setBoolean("labelScaleWithZoom", s.labelScaleWithZoom);
    labels.setFloat("labelScaleRefZoom", s.labelScaleRefZoom);
    labels.setInt("labelFontIndex", s.labelFontIndex);
    r.setJSONObject("labels", labels);

    // general / export
    JSONObject general = new JSONObject();
    general.setFloat("exportPaddingPct", s.exportPaddingPct);
    general.setBoolean("antialiasing", s.antialiasing);
    general.setInt("activePresetIndex", s.activePresetIndex);
    r.setJSONObject("general", general);

    return r;
  }

  public void applyRenderSettingsFromJson(JSONObject r, RenderSettings target) {
    if (r == null || target == null) return;

    target.landHue01 = r.getFloat("landHue01", target.landHue01);
    target.landSat01 = r.getFloat("landSat01", target.landSat01);
    target.landBri01 = r.getFloat("landBri01", target.landBri01);
    target.waterHue01 = r.getFloat("waterHue01", target.waterHue01);
    target.waterSat01 = r.getFloat("waterSat01", target.waterSat01);
    target.waterBri01 = r.getFloat("waterBri01", target.waterBri01);

    target.cellBorderAlpha01 = r.getFloat("cellBorderAlpha01", target.cellBorderAlpha01);
    target.cellBorderSizePx = r.getFloat("cellBorderSizePx", target.cellBorderSizePx);
    target.cellBorderScaleWithZoom = r.getBoolean("cellBorderScaleWithZoom", target.cellBorderScaleWithZoom);
    target.cellBorderRefZoom = r.getFloat("cellBorderRefZoom", target.cellBorderRefZoom);
    target.backgroundNoiseAlpha01 = r.getFloat("backgroundNoiseAlpha01", target.backgroundNoiseAlpha01);

    if (r.hasKey("biomes")) {
      JSONObject b = r.getJSONObject("biomes");
      target.biomeFillAlpha01 = b.getFloat("fillAlpha01", target.biomeFillAlpha01);
      target.biomeSatScale01 = b.getFloat("satScale01", target.biomeSatScale01);
      target.biomeBriScale01 = b.getFloat("briScale01", target.biomeBriScale01);

      String ft = b.getString("fillType", "color");
      if ("pattern".equals(ft)) target.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
      else if ("pattern_bg".equals(ft)) target.biomeFillType = RenderFillType.RENDER_FILL_PATTERN_BG;
      else target.biomeFillType = RenderFillType.RENDER_FILL_COLOR;

      target.biomePatternName = b.getString("patternName", target.biomePatternName);

      target.biomeOutlineSizePx = b.getFloat("outlineSizePx", target.biomeOutlineSizePx);
      target.biomeOutlineAlpha01 = b.getFloat("outlineAlpha01", target.biomeOutlineAlpha01);
      target.biomeOutlineScaleWithZoom = b.getBoolean("outlineScaleWithZoom", target.biomeOutlineScaleWithZoom);
      target.biomeOutlineRefZoom = b.getFloat("outlineRefZoom", target.biomeOutlineRefZoom);

      target.biomeUnderwaterAlpha01 = b.getFloat("underwaterAlpha01", target.biomeUnderwaterAlpha01);
    }

    if (r.hasKey("shading")) {
      JSONObject b = r.getJSONObject("shading");
      target.waterDepthAlpha01 = b.getFloat("waterDepthAlpha01", target.waterDepthAlpha01);
      target.elevationLightAlpha01 = b.getFloat("elevationLightAlpha01", target.elevationLightAlpha01);
      target.elevationLightAzimuthDeg = b.getFloat("elevationLightAzimuthDeg", target.elevationLightAzimuthDeg);
      target.elevationLightAltitudeDeg = b.getFloat("elevationLightAltitudeDeg", target.elevationLightAltitudeDeg);
      target.elevationLightDitherPx = b.getFloat("elevationLightDitherPx", target.elevationLightDitherPx);
      target.elevationLightDitherScaleWithZoom = b.getBoolean("elevationLightDitherScaleWithZoom", target.elevationLightDitherScaleWithZoom);
      target.elevationLightDitherRefZoom = b.getFloat("elevationLightDitherRefZoom", target.elevationLightDitherRefZoom);
    }

    if (r.hasKey("contours")) {
      JSONObject b = r.getJSONObject("contours");
      target.waterContourSizePx = b.getFloat("waterContourSizePx", target.waterContourSizePx);
      target.waterRippleCount = b.getInt("waterRippleCount", target.waterRippleCount);
      target.waterRippleDistancePx = b.getFloat("waterRippleDistancePx", target.waterRippleDistancePx);
      // water contour ink HSB
      target.waterContourHue01 = b.getFloat("waterContourHue01", target.waterContourHue01);
      target.waterContourSat01 = b.getFloat("waterContourSat01", target.waterContourSat01);
      target.waterContourBri01 = b.getFloat("waterContourBri01", target.waterContourBri01);

      // legacy key
      target.waterContourAlpha01 = b.getFloat("waterContourAlpha01", target.waterContourAlpha01);

      target.waterCoastAlpha01 = b.getFloat("waterCoastAlpha01", target.waterContourAlpha01);
      target.waterCoastSizePx = b.getFloat("waterCoastSizePx", target.waterCoastSizePx);
      target.waterCoastScaleWithZoom = b.getBoolean("waterCoastScaleWithZoom", target.waterCoastScaleWithZoom);
      target.waterCoastAboveZones = b.getBoolean("waterCoastAboveZones", target.waterCoastAboveZones);

      target.waterContourScaleWithZoom = b.getBoolean("waterContourScaleWithZoom", target.waterContourScaleWithZoom);
      target.waterContourRefZoom = b.getFloat("waterContourRefZoom", target.waterContourRefZoom);

      target.waterRippleAlphaStart01 = b.getFloat("waterRippleAlphaStart01", target.waterContourAlpha01);
      target.waterRippleAlphaEnd01 = b.getFloat("waterRippleAlphaEnd01", target.waterRippleAlphaStart01);

      // water hatch settings
      target.waterHatchAngleDeg = b.getFloat("waterHatchAngleDeg", target.waterHatchAngleDeg);
      target.waterHatchLengthPx = b.getFloat("waterHatchLengthPx", target.waterHatchLengthPx);
      target.waterHatchSpacingPx = b.getFloat("waterHatchSpacingPx", target.waterHatchSpacingPx);
      target.waterHatchAlpha01 = b.getFloat("waterHatchAlpha01", target.waterHatchAlpha01);

      // keep the legacy contour alpha in sync
      syncLegacyWaterContourAlpha(target);

      
    // elevation lines (land contours)
    target.elevationLinesCount = b.getInt("elevationLinesCount", target.elevationLinesCount);
    String style = b.getString("elevationLinesStyle", target.elevationLinesStyle.name());
    target.elevationLinesStyle = "ELEV_LINES_BASIC".equals(style) ? ElevationLinesStyle.ELEV_LINES_BASIC : target.elevationLinesStyle;
    target.elevationLinesAlpha01 = b.getFloat("elevationLinesAlpha01", target.elevationLinesAlpha01);
    target.elevationLinesSizePx = b.getFloat("elevationLinesSizePx", target.elevationLinesSizePx);
    target.elevationLinesScaleWithZoom = b.getBoolean("elevationLinesScaleWithZoom", target.elevationLinesScaleWithZoom);
    target.elevationLinesRefZoom = b.getFloat("elevationLinesRefZoom", target.elevationLinesRefZoom);
}

    if (r.hasKey("paths")) {
      JSONObject b = r.getJSONObject("paths");
      target.pathSatScale01 = b.getFloat("pathSatScale01", target.pathSatScale01);
      target.pathBriScale01 = b.getFloat("pathBriScale01", target.pathBriScale01);
      target.showPaths = b.getBoolean("showPaths", target.showPaths);

      target.pathScaleWithZoom = b.getBoolean("pathScaleWithZoom", target.pathScaleWithZoom);
      target.pathScaleRefZoom = b.getFloat("pathScaleRefZoom", target.pathScaleRefZoom);
    }

    if (r.hasKey("zones")) {
      JSONObject b = r.getJSONObject("zones");
      target.zoneStrokeAlpha01 = b.getFloat("zoneStrokeAlpha01", target.zoneStrokeAlpha01);
      target.zoneStrokeSizePx = b.getFloat("zoneStrokeSizePx", target.zoneStrokeSizePx);
      target.zoneStrokeSatScale01 = b.getFloat("zoneStrokeSatScale01", target.zoneStrokeSatScale01);
      target.zoneStrokeBriScale01 = b.getFloat("zoneStrokeBriScale01", target.zoneStrokeBriScale01);
      target.zoneStrokeScaleWithZoom = b.getBoolean("zoneStrokeScaleWithZoom", target.zoneStrokeScaleWithZoom);
      target.zoneStrokeRefZoom = b.getFloat("zoneStrokeRefZoom", target.zoneStrokeRefZoom);
    }

    if (r.hasKey("structures")) {
      JSONObject b = r.getJSONObject("structures");
      target.showStructures = b.getBoolean("showStructures", target.showStructures);
      target.mergeStructures = b.getBoolean("mergeStructures", target.mergeStructures);
      target.structureSatScale01 = b.getFloat("structureSatScale01", target.structureSatScale01);
      target.structureAlphaScale01 = b.getFloat("structureAlphaScale01", target.structureAlphaScale01);
      target.structureShadowAlpha01 = b.getFloat("structureShadowAlpha01", target.structureShadowAlpha01);
      target.structureStrokeScaleWithZoom = b.getBoolean("structureStrokeScaleWithZoom", target.structureStrokeScaleWithZoom);
      target.structureStrokeRefZoom = b.getFloat("structureStrokeRefZoom", target.structureStrokeRefZoom);
    }

    if (r.hasKey("labels")) {
      JSONObject b = r.getJSONObject("labels");
      target.showLabelsArbitrary = b.getBoolean("showLabelsArbitrary", target.showLabelsArbitrary);
      target.showLabelsZones = b.getBoolean("showLabelsZones", target.showLabelsZones);
      target.showLabelsPaths = b.getBoolean("showLabelsPaths", target.showLabelsPaths);
      target.showLabelsStructures = b.getBoolean("showLabelsStructures", target.showLabelsStructures);

      target.labelOutlineAlpha01 = b.getFloat("labelOutlineAlpha01", target.labelOutlineAlpha01);
      target.labelOutlineSizePx = b.getFloat("labelOutlineSizePx", target.labelOutlineSizePx);

      target.labelSizeArbPx = b.getFloat("labelSizeArbPx", target.labelSizeArbPx);
      target.labelSizeZonePx = b.getFloat("labelSizeZonePx", target.labelSizeZonePx);
      target.labelSizePathPx = b.getFloat("labelSizePathPx", target.labelSizePathPx);
      target.labelSizeStructPx = b.getFloat("labelSizeStructPx", target.labelSizeStructPx);

      target.labelOutlineScaleWithZoom = b.getBoolean("labelOutlineScaleWithZoom", target.labelOutlineScaleWithZoom);
      target.labelScaleWithZoom = b.getBoolean("labelScaleWithZoom", target.labelScaleWithZoom);
      target.labelScaleRefZoom = b.getFloat("labelScaleRefZoom", target.labelScaleRefZoom);
      target.labelFontIndex = b.getInt("labelFontIndex", target.labelFontIndex);
      if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) target.labelFontIndex = constrain(target.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1);
      else target.labelFontIndex = 0;

    }

    if (r.hasKey("general")) {
      JSONObject b = r.getJSONObject("general");
      target.exportPaddingPct = b.getFloat("exportPaddingPct", target.exportPaddingPct);
      target.antialiasing = b.getBoolean("antialiasing", target.antialiasing);
      target.activePresetIndex = b.getInt("activePresetIndex", target.activePresetIndex);

      // keep legacy variable in sync
      renderPaddingPct = target.exportPaddingPct;
    }
  }

  public JSONArray serializePathTypes(ArrayList<PathType> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      PathType t = list.get(i);
      if (t == null) continue;

      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setString("name", t.name);

      o.setInt("col", t.col);
      o.setFloat("hue01", t.hue01);
      o.setFloat("sat01", t.sat01);
      o.setFloat("bri01", t.bri01);

      o.setFloat("weightPx", t.weightPx);
      o.setFloat("minWeightPx", t.minWeightPx);

      o.setString("routeMode", t.routeMode.name());
      o.setFloat("slopeBias", t.slopeBias);
      o.setBoolean("avoidWater", t.avoidWater);
      o.setBoolean("taperOn", t.taperOn);

      arr.append(o);
    }
    return arr;
  }

  public JSONArray serializeZoneTypes(ArrayList<ZoneType> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      ZoneType z = list.get(i);
      if (z == null) continue;

      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setString("name", z.name);

      o.setInt("col", z.col);
      o.setFloat("hue01", z.hue01);
      o.setFloat("sat01", z.sat01);
      o.setFloat("bri01", z.bri01);

      o.setInt("patternIndex", z.patternIndex);
      arr.append(o);
    }
    return arr;
  }

  public JSONArray serializeSites(ArrayList<Site> list) {
    JSONArray arr = new JSONArray();
    if (list == null) return arr;
    for (int i = 0; i < list.size(); i++) {
      Site s = list.get(i);
      if (s == null) continue;
      JSONObject o = new JSONObject();
      o.setInt("id", i);
      o.setFloat("x", s.x);
      o.setFloat("y", s.y);
      o.setBoolean("selected", s.selected);
      arr.append(o);
    }
    return arr;
  }

    enum StructureSnapTargetType {
    NONE,
    PATH,
    FRONTIER,
    STRUCTURE
    }

    class StructureSnapBinding {
        StructureSnapTargetType type = StructureSnapTargetType.NONE;
        int pathIndex = -1;
        int routeIndex = -1;
        int segmentIndex = -1;
        int structureIndex = -1;
        int cellA = -1;
        int cellB = -1;
        float snapAngleRad = 0f;
        PVector segA = null;
        PVector segB = null;
        PVector snapPoint = null;

        public void clear(){
            type = StructureSnapTargetType.NONE;
            pathIndex = -1;
            routeIndex = -1;
            segmentIndex = -1;
            structureIndex = -1;
            cellA = -1;
            cellB = -1;
            snapAngleRad = 0f;
            segA = null;
            segB = null;
            snapPoint = null;
        }
    }
    
    public JSONArray serializeCells(ArrayList<Cell> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++) {
            Cell c = list.get(i);
            if (c == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("siteIndex", c.siteIndex);
            o.setInt("biomeId",   c.biomeId);
            o.setFloat("elevation", c.elevation);

            JSONArray verts = new JSONArray();
            if (c.vertices != null) {
                for (PVector v : c.vertices) {
                    JSONObject pv = new JSONObject();
                    pv.setFloat("x", v.x);
                    pv.setFloat("y", v.y);
                    verts.append(pv);
                }
            }
            o.setJSONArray("vertices", verts);
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializeZones(ArrayList<MapModel.MapZone> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++) {
            MapModel.MapZone z = list.get(i);
            if (z == null) continue;

            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setString("name", z.name);
            o.setString("comment", z.comment != null ? z.comment : "");
            o.setInt("col", z.col);
            o.setFloat("hue01", z.hue01);
            o.setFloat("sat01", z.sat01);
            o.setFloat("bri01", z.bri01);

            JSONArray cellsArr = new JSONArray();
            if (z.cells != null) {
                for (Integer ci : z.cells) cellsArr.append(ci.intValue());
            }
            o.setJSONArray("cells", cellsArr);
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializePaths(ArrayList<Path> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;

        for (int i = 0; i < list.size(); i++) {
            Path p = list.get(i);
            if (p == null) continue;

            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("typeId", p.typeId);
            o.setString("name", p.name);
            o.setString("comment", p.comment != null ? p.comment : "");

            JSONArray routes = new JSONArray();
            if (p.routes != null) {
                for (ArrayList<PVector> seg : p.routes) {
                    JSONArray pts = new JSONArray();
                    if (seg != null) {
                        for (PVector v : seg) {
                            JSONObject pv = new JSONObject();
                            pv.setFloat("x", v.x);
                            pv.setFloat("y", v.y);
                            pts.append(pv);
                        }
                    }
                    routes.append(pts);
                }
            }
            o.setJSONArray("routes", routes);
            arr.append(o);
        }
        return arr;
    }

   public JSONArray serializeStructures(ArrayList<Structure> list){
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++){
            Structure s = list.get(i);
            if (s == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("typeId", s.typeId);
            o.setString("name", s.name);
            o.setString("comment", s.comment != null ? s.comment : "");
            o.setFloat("x", s.x);
            o.setFloat("y", s.y);
            o.setFloat("angle", s.angle);
            o.setFloat("size", s.size);
            o.setString("shape", s.shape.name());
            o.setString("alignment", s.alignment.name());
            o.setFloat("aspect", s.aspect);
            o.setFloat("hue01", s.hue01);
            o.setFloat("sat01", s.sat01);
            o.setFloat("bri01", s.bri01);
            o.setFloat("alpha01", s.alpha01);
            o.setFloat("strokeWeightPx", s.strokeWeightPx);
            o.setInt("fillCol", s.fillCol);
            if (s.snapBinding != null){
                o.setString("snapTargetType", s.snapBinding.type.name());
                o.setInt("snapPathIndex", s.snapBinding.pathIndex);
                o.setInt("snapRouteIndex", s.snapBinding.routeIndex);
                o.setInt("snapSegmentIndex", s.snapBinding.segmentIndex);
                o.setInt("snapStructureIndex", s.snapBinding.structureIndex);
                o.setInt("snapCellA", s.snapBinding.cellA);
                o.setInt("snapCellB", s.snapBinding.cellB);
                o.setFloat("snapAngleRad", s.snapBinding.snapAngleRad);
                if (s.snapBinding.snapPoint != null){
                    o.setFloat("snapPointX", s.snapBinding.snapPoint.x);
                    o.setFloat("snapPointY", s.snapBinding.snapPoint.y);
                }
                if (s.snapBinding.segA != null){
                    o.setFloat("snapSegAx", s.snapBinding.segA.x);
                    o.setFloat("snapSegAy", s.snapBinding.segA.y);
                }
                if (s.snapBinding.segB != null){
                    o.setFloat("snapSegBx", s.snapBinding.segB.x);
                    o.setFloat("snapSegBy", s.snapBinding.segB.y);
                }
            }
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializeLabels(ArrayList<MapLabel> list){
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++){
            MapLabel l = list.get(i);
            if (l == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setFloat("x", l.x);
            o.setFloat("y", l.y);
            o.setString("text", l.text != null ? l.text : "");
            o.setString("target", l.target.name());
            o.setFloat("size", l.size);
            o.setString("comment", l.comment != null ? l.comment : "");
            arr.append(o);
        }
        return arr;
    }

  
    public ArrayList<PathType> deserializePathTypes(JSONArray arr) {
        ArrayList<PathType> list = new ArrayList<PathType>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Path");
            int col = o.getInt("col", color(80));
            float weight = o.getFloat("weightPx", 2.0f);

            // Without minWeightPx, fall back to 60% of the weight
            float minWeight = o.getFloat("minWeightPx", weight * 0.6f);

            String mode = o.getString("routeMode", PathRouteMode.PATHFIND.name());
            PathRouteMode rm = mode.equals(PathRouteMode.ENDS.name()) ? PathRouteMode.ENDS : PathRouteMode.PATHFIND;

            float slope = o.getFloat("slopeBias", 0f);
            boolean avoidWater = o.getBoolean("avoidWater", true);

            boolean taper = o.getBoolean("taperOn", false);

            PathType pt = new PathType(name, col, weight, minWeight, rm, slope, avoidWater, taper);
            list.add(pt);
        }
        return list;
    }

    public ArrayList<ZoneType> deserializeZoneTypes(JSONArray arr) {
        ArrayList<ZoneType> list = new ArrayList<ZoneType>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Zone");
            int col = o.getInt("col", color(200));

            ZoneType z = new ZoneType(name, col);
            z.hue01 = o.getFloat("hue01", z.hue01);
            z.sat01 = o.getFloat("sat01", z.sat01);
            z.bri01 = o.getFloat("bri01", z.bri01);
            z.updateColorFromHSB();

            // Fall back to the model's default pattern for this biome index
            int defPat = (mapModel != null) ? mapModel.defaultPatternIndexForBiome(i) : 0;
            z.patternIndex = o.getInt("patternIndex", defPat);

            list.add(z);
        }
        return list;
    }
    
    // Load biome pattern filenames from data/patterns and sketch/patterns
    public void loadBiomePatternList(){
        ArrayList<String> names = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        String[] roots = new String[] { dataPath("patterns"), sketchPath("patterns") };
        for (String root : roots){
            try {
                if (root == null) continue;
                File dir = new File(root);
                if (!dir.exists() || !dir.isDirectory()) continue;
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File f : files){
                    if (f == null || !f.isFile()) continue;
                    if (f.isHidden()) continue;
                    String n = f.getName();
                    if (n == null) continue;
                    String nn = n.toLowerCase();
                    if (!nn.endsWith(".png")) continue;
                    if (seen.contains(n)) continue;
                    seen.add(n);
                    names.add(n);
                }
            } catch (Exception e){ e.printStackTrace(); }
        }
        Collections.sort(names);
        if (!names.isEmpty()){
            // Ensure renderSettings has a valid default
            if (renderSettings != null){
                String cur = renderSettings.biomePatternName;
                boolean keep = (cur != null && names.contains(cur));
                if (!keep) renderSettings.biomePatternName = names.get(0);
            }
        } else {
            println("No biome patterns found under data/sketch patterns directories.");
        }
        // Provide the list to the MapModel
        if (mapModel != null) mapModel.setBiomePatternFiles(names);
    }

    public ArrayList<Site> deserializeSites(JSONArray arr) {
        ArrayList<Site> list = new ArrayList<Site>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            Site s = new Site(x, y);
            s.selected = o.getBoolean("selected", false);
            list.add(s);
        }
        return list;
    }

    public ArrayList<Cell> deserializeCells(JSONArray arr) {
        ArrayList<Cell> list = new ArrayList<Cell>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            int siteIdx = o.getInt("siteIndex", -1);
            int biomeId = o.getInt("biomeId", 0);

            JSONArray vertsArr = o.getJSONArray("vertices");
            ArrayList<PVector> verts = new ArrayList<PVector>();
            if (vertsArr != null) {
                for (int vi = 0; vi < vertsArr.size(); vi++) {
                    JSONObject pv = vertsArr.getJSONObject(vi);
                    if (pv == null) continue;
                    verts.add(new PVector(pv.getFloat("x", 0f), pv.getFloat("y", 0f)));
                }
            }

            Cell c = new Cell(siteIdx, verts, biomeId);
            c.elevation = o.getFloat("elevation", 0f);
            list.add(c);
        }
        return list;
    }

    public ArrayList<MapModel.MapZone> deserializeZones(JSONArray arr) {
        ArrayList<MapModel.MapZone> list = new ArrayList<MapModel.MapZone>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Zone");
            int col = o.getInt("col", color(200));
            MapModel.MapZone z = mapModel.new MapZone(name, col);

            z.hue01 = o.getFloat("hue01", z.hue01);
            z.sat01 = o.getFloat("sat01", z.sat01);
            z.bri01 = o.getFloat("bri01", z.bri01);
            z.col = hsb01ToARGB(z.hue01, z.sat01, z.bri01, 1f);

            z.cells.clear();
            JSONArray cellsArr = o.getJSONArray("cells");
            if (cellsArr != null) {
                for (int ci = 0; ci < cellsArr.size(); ci++) {
                    z.cells.add(cellsArr.getInt(ci));
                }
            }

            list.add(z);
        }
        return list;
    }

    public ArrayList<Path> deserializePaths(JSONArray arr) {
        ArrayList<Path> list = new ArrayList<Path>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            Path p = new Path();
            p.typeId = o.getInt("typeId", 0);
            p.name = o.getString("name", "Path");
            p.comment = o.getString("comment", "");

            JSONArray routesArr = o.getJSONArray("routes");
            if (routesArr != null) {
                for (int ri = 0; ri < routesArr.size(); ri++) {
                    JSONArray ptsArr = routesArr.getJSONArray(ri);
                    ArrayList<PVector> seg = new ArrayList<PVector>();
                    if (ptsArr != null) {
                        for (int pi = 0; pi < ptsArr.size(); pi++) {
                            JSONObject pv = ptsArr.getJSONObject(pi);
                            if (pv == null) continue;
                            seg.add(new PVector(pv.getFloat("x", 0f), pv.getFloat("y", 0f)));
                        }
                    }
                    p.routes.add(seg);
                }
            }

            list.add(p);
        }
        return list;
    }

   public ArrayList<Structure> deserializeStructures(JSONArray arr){
        ArrayList<Structure> list = new ArrayList<Structure>();
        if (arr == null) return list;
        for (int i = 0; i < arr.size(); i++){
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;
            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            Structure s = new Structure(x, y);
            s.typeId = o.getInt("typeId", 0);
            s.name = o.getString("name", "");
            s.comment = o.getString("comment", "");
            s.angle = o.getFloat("angle", 0f);
            s.size = o.getFloat("size", s.size);
            try {
                String sh = o.getString("shape", s.shape.name());
                if ("SQUARE".equals(sh)) sh = StructureShape.RECTANGLE.name();
                s.shape = StructureShape.valueOf(sh);
            } catch (Exception ignored){}
            try {
                s.alignment = StructureSnapMode.valueOf(o.getString("alignment", s.alignment.name()));
            } catch (Exception ignored){}
            s.aspect = o.getFloat("aspect", s.aspect);
            s.hue01 = o.getFloat("hue01", s.hue01);
            s.sat01 = o.getFloat("sat01", s.sat01);
            s.bri01 = o.getFloat("bri01", s.bri01);
            s.alpha01 = o.getFloat("alpha01", s.alpha01);
            s.strokeWeightPx = o.getFloat("strokeWeightPx", s.strokeWeightPx);
            s.fillCol = o.getInt("fillCol", s.fillCol);
            s.updateFillColor();
            if (s.snapBinding == null) s.snapBinding = new StructureSnapBinding();
            s.snapBinding.clear();
            try { s.snapBinding.type = StructureSnapTargetType.valueOf(o.getString("snapTargetType", s.snapBinding.type.name())); } catch (Exception ignored){}
            s.snapBinding.pathIndex = o.getInt("snapPathIndex", s.snapBinding.pathIndex);
            s.snapBinding.routeIndex = o.getInt("snapRouteIndex", s.snapBinding.routeIndex);
            s.snapBinding.segmentIndex = o.getInt("snapSegmentIndex", s.snapBinding.segmentIndex);
            s.snapBinding.structureIndex = o.getInt("snapStructureIndex", s.snapBinding.structureIndex);
            s.snapBinding.cellA = o.getInt("snapCellA", s.snapBinding.cellA);
            s.snapBinding.cellB = o.getInt("snapCellB", s.snapBinding.cellB);
            s.snapBinding.snapAngleRad = o.getFloat("snapAngleRad", s.snapBinding.snapAngleRad);
            if (o.hasKey("snapPointX") && o.hasKey("snapPointY")){
                s.snapBinding.snapPoint = new PVector(o.getFloat("snapPointX", 0f), o.getFloat("snapPointY", 0f));
            }
            if (o.hasKey("snapSegAx") && o.hasKey("snapSegAy")){
                s.snapBinding.segA = new PVector(o.getFloat("snapSegAx", 0f), o.getFloat("snapSegAy", 0f));
            }
            if (o.hasKey("snapSegBx") && o.hasKey("snapSegBy")){
                s.snapBinding.segB = new PVector(o.getFloat("snapSegBx", 0f), o.getFloat("snapSegBy", 0f));
            }
            list.add(s);
        }
        return list;
    }

    public ArrayList<MapLabel> deserializeLabels(JSONArray arr){
        ArrayList<MapLabel> list = new ArrayList<MapLabel>();
        if (arr == null) return list;
        for (int i = 0; i < arr.size(); i++){
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;
            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            String t = o.getString("text", "");
            String targetStr = o.getString("target", LabelTarget.FREE.name());
            LabelTarget tg = LabelTarget.FREE;
            try { tg = LabelTarget.valueOf(targetStr); } catch (Exception ignored){}
            MapLabel l = new MapLabel(x, y, t, tg);
            l.size = o.getFloat("size", l.size);
            l.comment = o.getString("comment", "");
            list.add(l);
        }
        return list;
    }

    // Recompute world bounds from current cells and sites
    public void recomputeWorldBoundsFromData(){
        float minXLocal = Float.MAX_VALUE;
        float minYLocal = Float.MAX_VALUE;
        float maxXLocal = -Float.MAX_VALUE;
        float maxYLocal = -Float.MAX_VALUE;

        if (mapModel.cells != null){
            for (Cell c : mapModel.cells){
                if (c == null || c.vertices == null) continue;
                for (PVector v : c.vertices){
                    if (v == null) continue;
                    minXLocal = min(minXLocal, v.x);
                    minYLocal = min(minYLocal, v.y);
                    maxXLocal = max(maxXLocal, v.x);
                    maxYLocal = max(maxYLocal, v.y);
                }
            }
        }
        if (mapModel.sites != null){
            for (Site s : mapModel.sites){
                if (s == null) continue;
                minXLocal = min(minXLocal, s.x);
                minYLocal = min(minYLocal, s.y);
                maxXLocal = max(maxXLocal, s.x);
                maxYLocal = max(maxYLocal, s.y);
            }
        }

        if (minXLocal == Float.MAX_VALUE || maxXLocal == -Float.MAX_VALUE){
            // nothing to measure; fall back to unit bounds
            mapModel.minX = 0f; mapModel.maxX = 1f;
            mapModel.minY = 0f; mapModel.maxY = 1f;
        } else {
            mapModel.minX = minXLocal; mapModel.maxX = maxXLocal;
            mapModel.minY = minYLocal; mapModel.maxY = maxYLocal;
        }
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
        uiNoticeFrames = NOTICE_DURATION_FRAMES; 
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

        float pixelsPerWorld = max(0.1f, exportScale) * DEFAULT_VIEW_ZOOM; 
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
                this.g = exportPreview;
                pushMatrix();
                viewport.applyTransform(exportPreview, exportPreview.width, exportPreview.height);
                drawRenderView(this);
                popMatrix();
                this.g = prev;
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
        exportScale = max(0.1f, viewport.zoom / DEFAULT_VIEW_ZOOM);
    }

    // Export panel LAYOUT
    public ExportLayout buildExportLayout() {
        ExportLayout l = new ExportLayout();
        l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0); // height final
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
  
  // ----------------------------
// SVG EXPORT (ignores viewport pan/zoom)
// Returns the saved file path, or a "Failed: ..." message on failure
// ----------------------------
public String exportSvg() {
  // --- world bounds -> padded inner bounds -> screen-aspect export
  float worldW = mapModel.maxX - mapModel.minX;
  float worldH = mapModel.maxY - mapModel.minY;
  if (worldW <= 0 || worldH <= 0) return "Failed: invalid world bounds";

  float safePad = constrain(renderPaddingPct, 0.0f, 0.49f);
  float padX = max(0f, safePad) * worldW;
  float padY = max(0f, safePad) * worldH;

  float innerWX = mapModel.minX + padX;
  float innerWY = mapModel.minY + padY;
  float innerWW = worldW - padX * 2f;
  float innerWH = worldH - padY * 2f;
  if (innerWW <= 1e-6f || innerWH <= 1e-6f) return "Failed: export padding too large";

  float innerAspect = innerWW / innerWH;
  float safeScale = max(0.1f, exportScale);

  int pxH = max(1, round(max(1, height) * safeScale));
  int pxW = max(1, round(pxH * innerAspect));
  if (pxW <= 0 || pxH <= 0) return "Failed: export size collapsed";

  float scaleX = pxW / innerWW;
  float scaleY = pxH / innerWH;

  // --- helpers
  java.text.DecimalFormat df = new java.text.DecimalFormat("0.###");
  java.util.function.Function<Float, String> fmt = (Float v) -> df.format(v);
  java.util.function.Function<String, String> esc = (String s) -> {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  };
  java.util.function.Function<Integer, String> toHex = (Integer col) -> {
    int r = (col >> 16) & 255;
    int g = (col >> 8) & 255;
    int b = col & 255;
    return String.format("#%02X%02X%02X", r, g, b);
  };
  java.util.function.Function<PVector, PVector> worldToSvg = (PVector wp) -> {
    return new PVector((wp.x - innerWX) * scaleX, (wp.y - innerWY) * scaleY);
  };

  // Reusable HSB scratch
  float[] hsbScratch = new float[3];

  // Background / water colors from render settings
  RenderSettings s = renderSettings;
  int landRgb  = hsb01ToARGB(s.landHue01,  s.landSat01,  s.landBri01,  1.0f);
  int waterRgb = hsb01ToARGB(s.waterHue01, s.waterSat01, s.waterBri01, 1.0f);
  String landHex  = toHex.apply(landRgb);
  String waterHex = toHex.apply(waterRgb);

  // --- build SVG
  StringBuilder sb = new StringBuilder();
  sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(pxW).append("\" height=\"").append(pxH)
    .append("\" viewBox=\"0 0 ").append(pxW).append(" ").append(pxH).append("\">\n");

  sb.append("  <style>")
    .append("text{font-family:sans-serif;fill:#000;}")
    .append(" .water{fill:").append(waterHex).append(";}")
    .append("</style>\n");

  // Background (land color)
  sb.append("  <g id=\"background\">\n");
  sb.append("    <rect width=\"").append(pxW).append("\" height=\"").append(pxH)
    .append("\" fill=\"").append(landHex).append("\" />\n");
  sb.append("  </g>\n");

  // --- Water (elevation-based)
  sb.append("  <g id=\"water\">\n");
  if (mapModel.cells != null) {
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
      if (c.elevation >= seaLevel) continue;

      // Polygon path
      StringBuilder path = new StringBuilder();
      for (int i = 0; i < c.vertices.size(); i++) {
        PVector p = worldToSvg.apply(c.vertices.get(i));
        path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
      }
      path.append(" Z");
      sb.append("    <path d=\"").append(path.toString())
        .append("\" fill=\"").append(waterHex).append("\" stroke=\"none\" class=\"water\" data-cell-id=\"").append(ci).append("\"/>\n");
    }
  }
  sb.append("  </g>\n");

  // --- Biomes (fill + underwater fill)
  sb.append("  <g id=\"biomes\">\n");
  boolean drawBiomes = (mapModel.cells != null && mapModel.biomeTypes != null && mapModel.biomeTypes.size() > 0
    && (s.biomeFillAlpha01 > 0.0001f || s.biomeUnderwaterAlpha01 > 0.0001f));
  if (drawBiomes) {
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 3) continue;

      boolean isWater = (c.elevation < seaLevel);
      float alpha = isWater ? s.biomeUnderwaterAlpha01 : s.biomeFillAlpha01;
      if (alpha <= 0.0001f) continue;
      if (c.biomeId < 0 || c.biomeId >= mapModel.biomeTypes.size()) continue;

      ZoneType zt = mapModel.biomeTypes.get(c.biomeId);
      if (zt == null) continue;

      // Read biome HSB and multiply by render settings
      rgbToHSB01(zt.col, hsbScratch);
      hsbScratch[1] = constrain(hsbScratch[1] * s.biomeSatScale01, 0f, 1f);
      hsbScratch[2] = constrain(hsbScratch[2] * s.biomeBriScale01, 0f, 1f);
      int rgb = hsb01ToARGB(hsbScratch[0], hsbScratch[1], hsbScratch[2], 1.0f);
      String fill = toHex.apply(rgb);

      StringBuilder path = new StringBuilder();
      for (int i = 0; i < c.vertices.size(); i++) {
        PVector p = worldToSvg.apply(c.vertices.get(i));
        path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
      }
      path.append(" Z");
      sb.append("    <path d=\"").append(path.toString())
        .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(alpha))
        .append("\" stroke=\"none\" class=\"biome biome-").append(c.biomeId).append("\" data-biome-id=\"").append(c.biomeId).append("\" data-cell-id=\"").append(ci).append("\"/>\n");
    }
  }
  sb.append("  </g>\n");

  // Border rect around the export area
  sb.append("  <g id=\"borders\">\n");
  sb.append("    <rect x=\"0\" y=\"0\" width=\"").append(pxW)
    .append("\" height=\"").append(pxH).append("\" fill=\"none\" stroke=\"#000\" stroke-width=\"1\"/>\n");
  sb.append("  </g>\n");

  // --- Zone outlines
  sb.append("  <g id=\"zones\">\n");
  if (s.zoneStrokeAlpha01 > 0.0001f && mapModel.zones != null && mapModel.cells != null) {
    for (int zi = 0; zi < mapModel.zones.size(); zi++) {
      MapModel.MapZone z = mapModel.zones.get(zi);
      if (z == null || z.cells == null) continue;

      // Stroke color: zone color scaled by render settings
      rgbToHSB01(z.col, hsbScratch);
      hsbScratch[1] = constrain(hsbScratch[1] * s.zoneStrokeSatScale01, 0f, 1f);
      hsbScratch[2] = constrain(hsbScratch[2] * s.zoneStrokeBriScale01, 0f, 1f);
      String stroke = toHex.apply(hsb01ToARGB(hsbScratch[0], hsbScratch[1], hsbScratch[2], 1.0f));

      for (int ci : z.cells) {
        if (ci < 0 || ci >= mapModel.cells.size()) continue;
        Cell c = mapModel.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;

        StringBuilder path = new StringBuilder();
        for (int i = 0; i < c.vertices.size(); i++) {
          PVector p = worldToSvg.apply(c.vertices.get(i));
          path.append(i == 0 ? "M " : " L ").append(fmt.apply(p.x)).append(" ").append(fmt.apply(p.y));
        }
        path.append(" Z");

        // Boundary (closed polygon)
        sb.append("    <path d=\"").append(path.toString())
          .append("\" fill=\"none\" stroke=\"").append(stroke).append("\" stroke-width=\"1\"")
          .append(" stroke-linejoin=\"round\" stroke-linecap=\"round\" stroke-opacity=\"").append(fmt.apply(s.zoneStrokeAlpha01))
          .append("\" class=\"zone zone-").append(zi).append("\" data-zone-id=\"").append(zi).append("\" data-comment=\"").append(esc.apply(z.comment != null ? z.comment : "")).append("\"/>\n");
      }
    }
  }
  sb.append("  </g>\n");

  // --- Coastlines
  sb.append("  <g id=\"coast\">\n");
  ArrayList<PVector[]> coastSegs = mapModel.collectCoastSegments(seaLevel);
  for (PVector[] seg : coastSegs) {
    if (seg == null || seg.length != 2) continue;
    PVector a = worldToSvg.apply(seg[0]);
    PVector b = worldToSvg.apply(seg[1]);
    sb.append("    <line x1=\"").append(fmt.apply(a.x)).append("\" y1=\"").append(fmt.apply(a.y))
      .append("\" x2=\"").append(fmt.apply(b.x)).append("\" y2=\"").append(fmt.apply(b.y))
      .append("\" stroke=\"").append(waterHex).append("\" stroke-width=\"1\" stroke-linecap=\"round\" class=\"coast\"/>\n");
  }
  sb.append("  </g>\n");

  // --- Paths
  sb.append("  <g id=\"paths\">\n");
  if (s.showPaths && mapModel.paths != null) {
    for (int pi = 0; pi < mapModel.paths.size(); pi++) {
      Path p = mapModel.paths.get(pi);
      if (p == null || p.routes == null || p.routes.isEmpty()) continue;

      int typeCount = (mapModel.pathTypes != null) ? mapModel.pathTypes.size() : 0;
      int typeId = constrain(p.typeId, 0, max(0, typeCount - 1));

      int col = (mapModel.pathTypes != null && typeId >= 0 && typeId < typeCount) ? mapModel.pathTypes.get(typeId).col : color(80);
      float wPx = (mapModel.pathTypes != null && typeId >= 0 && typeId < typeCount) ? mapModel.pathTypes.get(typeId).weightPx : 2.0f;
      String stroke = toHex.apply(col);

      String name = (p.name != null && p.name.length() > 0) ? p.name : "Path";

      for (int ri = 0; ri < p.routes.size(); ri++) {
        ArrayList<PVector> route = p.routes.get(ri);
        if (route == null || route.size() < 2) continue;

        StringBuilder pts = new StringBuilder();
        for (PVector v : route) {
          PVector sp = worldToSvg.apply(v);
          if (pts.length() > 0) pts.append(" ");
          pts.append(fmt.apply(sp.x)).append(",").append(fmt.apply(sp.y));
        }
        sb.append("    <polyline points=\"").append(pts.toString())
          .append("\" fill=\"none\" stroke=\"").append(stroke).append("\" stroke-width=\"").append(fmt.apply(wPx))
          .append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\" class=\"path type-").append(typeId).append("\" data-type-id=\"").append(typeId).append("\" data-path-id=\"").append(pi)
          .append("\" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(p.comment != null ? p.comment : "")).append("\"/>\n");
      }
    }
  }
  sb.append("  </g>\n");

  // --- Structures
  sb.append("  <g id=\"structures\">\n");
  if (s.showStructures && mapModel.structures != null) {
    for (int si = 0; si < mapModel.structures.size(); si++) {
      Structure st = mapModel.structures.get(si);
      if (st == null) continue;

      PVector sp = worldToSvg.apply(new PVector(st.x, st.y));
      float sizePx = st.size * scaleX; // world size projected into SVG space
      float strokePx = st.strokeWeightPx;

      int rgb = st.fillCol;
      String fill = toHex.apply(rgb);

      String name = (st.name != null && st.name.length() > 0) ? st.name : "Structure";
      float angleDeg = degrees(st.angle);

      sb.append("    <g transform=\"translate(").append(fmt.apply(sp.x)).append(",").append(fmt.apply(sp.y)).append(") rotate(").append(fmt.apply(angleDeg)).append(")\" class=\"structure type-").append(st.typeId).append("\" data-type-id=\"").append(st.typeId).append("\" data-structure-id=\"").append(si)
        .append("\" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(st.comment != null ? st.comment : "")).append("\">");

      switch (st.shape) {
        case RECTANGLE: // rectangle using size and optional aspect
          {
            float w = sizePx;
            float h = (st.aspect != 0.0f) ? sizePx / max(0.1f, st.aspect) : sizePx;
            sb.append("<rect x=\"").append(fmt.apply(-w * 0.5f)).append("\" y=\"").append(fmt.apply(-h * 0.5f))
              .append("\" width=\"").append(fmt.apply(w)).append("\" height=\"").append(fmt.apply(h))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case CIRCLE: // ellipse
          {
            float r = sizePx * 0.5f;
            sb.append("<circle cx=\"0\" cy=\"0\" r=\"").append(fmt.apply(r))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case TRIANGLE: // equilateral
          {
            float r = sizePx;
            float h = r * 0.866f; // ~ sqrt(3)/2
            // Centered near (0,0)
            sb.append("<polygon points=\"")
              .append(fmt.apply(-r * 0.5f)).append(",").append(fmt.apply(h * 0.333f)).append(" ")
              .append(fmt.apply(r * 0.5f)).append(",").append(fmt.apply(h * 0.333f)).append(" ")
              .append(fmt.apply(0.0f)).append(",").append(fmt.apply(-h * 0.666f)).append("\" ")
              .append("fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        case HEXAGON:
          {
            float rad = sizePx * 0.5f;
            StringBuilder pts = new StringBuilder();
            for (int v = 0; v < 6; v++) {
              float a = radians(60 * v);
              float vx = cos(a) * rad;
              float vy = sin(a) * rad;
              if (pts.length() > 0) pts.append(" ");
              pts.append(fmt.apply(vx)).append(",").append(fmt.apply(vy));
            }
            sb.append("<polygon points=\"").append(pts.toString()).append("\" ")
              .append("fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;

        default:
          {
            float w = sizePx, h = sizePx;
            sb.append("<rect x=\"").append(fmt.apply(-w * 0.5f)).append("\" y=\"").append(fmt.apply(-h * 0.5f))
              .append("\" width=\"").append(fmt.apply(w)).append("\" height=\"").append(fmt.apply(h))
              .append("\" fill=\"").append(fill).append("\" fill-opacity=\"").append(fmt.apply(st.alpha01))
              .append("\" stroke=\"#000\" stroke-width=\"").append(fmt.apply(strokePx)).append("\"/>");
          }
          break;
      }

      sb.append("</g>\n");
    }
  }
  sb.append("  </g>\n");

  // --- Labels
  sb.append("  <g id=\"labels\">\n");

  // compute per-type label sizes from RenderSettings, fallback
  float baseLabelSize = (renderSettings != null && renderSettings.labelSizeZonePx > 0) ? renderSettings.labelSizeZonePx : labelSizeDefault();
  float pathLabelSize = (renderSettings != null && renderSettings.labelSizePathPx > 0) ? renderSettings.labelSizePathPx : baseLabelSize;
  float structLabelSize = (renderSettings != null && renderSettings.labelSizeStructPx > 0) ? renderSettings.labelSizeStructPx : baseLabelSize;
  float arbLabelSize = (renderSettings != null && renderSettings.labelSizeArbPx > 0) ? renderSettings.labelSizeArbPx : labelSizeDefault();

  // Zone labels at centroid
  if (s.showLabelsZones && mapModel.zones != null) {
    for (MapModel.MapZone z : mapModel.zones) {
      if (z == null || z.cells == null || z.cells.isEmpty()) continue;

      float cx = 0f, cy = 0f;
      int count = 0;
      for (int ci : z.cells) {
        if (ci < 0 || ci >= mapModel.cells.size()) continue;
        Cell c = mapModel.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
        PVector cen = mapModel.cellCentroid(c);
        cx += cen.x;
        cy += cen.y;
        count++;
      }
      if (count <= 0) continue;
      cx /= count;
      cy /= count;

      PVector sp = worldToSvg.apply(new PVector(cx, cy));
      String name = (z.name != null && z.name.length() > 0) ? z.name : "Zone";

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(baseLabelSize)).append("\" class=\"label zone\"")
        .append(" data-name=\"").append(esc.apply(name)).append("\" data-comment=\"").append(esc.apply(z.comment != null ? z.comment : "")).append("\">")
        .append(esc.apply(name)).append("</text>\n");
    }
  }

  // Path labels at midpoint of the longest segment
  if (s.showLabelsPaths && mapModel.paths != null) {
    for (int pi = 0; pi < mapModel.paths.size(); pi++) {
      Path p = mapModel.paths.get(pi);
      if (p == null || p.routes == null || p.routes.isEmpty()) continue;

      String txt = (p.name != null && p.name.length() > 0) ? p.name : "Path";

      // find rough midpoint of longest segment
      PVector bestA = null, bestB = null;
      float bestLenSq = -1;
      for (ArrayList<PVector> route : p.routes) {
        if (route == null || route.size() < 2) continue;
        for (int i = 0; i < route.size() - 1; i++) {
          PVector a = route.get(i), b = route.get(i + 1);
          float dx = b.x - a.x, dy = b.y - a.y;
          float lenSq = dx * dx + dy * dy;
          if (lenSq > bestLenSq) {
            bestLenSq = lenSq;
            bestA = a;
            bestB = b;
          }
        }
      }
      if (bestA == null || bestB == null || bestLenSq <= 1e-8f) continue;

      float angle = degrees(atan2(bestB.y - bestA.y, bestB.x - bestA.x));
      // keep text roughly upright-ish for weird angles
      if (angle > 90 || angle < -90) angle += 180;

      float mx = (bestA.x + bestB.x) * 0.5f;
      float my = (bestA.y + bestB.y) * 0.5f;
      PVector sp = worldToSvg.apply(new PVector(mx, my));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(pathLabelSize))
        .append("\" transform=\"rotate(").append(fmt.apply(angle)).append(" ").append(fmt.apply(sp.x)).append(" ").append(fmt.apply(sp.y)).append(")\" class=\"label path\" data-path-id=\"").append(pi).append("\"")
        .append(" data-name=\"").append(esc.apply(txt)).append("\" data-comment=\"").append(esc.apply(p.comment != null ? p.comment : "")).append("\">")
        .append(esc.apply(txt)).append("</text>\n");
    }
  }

  // Structure labels
  if (s.showLabelsStructures && mapModel.structures != null) {
    for (int si = 0; si < mapModel.structures.size(); si++) {
      Structure st = mapModel.structures.get(si);
      if (st == null) continue;
      String txt = (st.name != null && st.name.length() > 0) ? st.name : "Structure";
      PVector sp = worldToSvg.apply(new PVector(st.x, st.y));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(structLabelSize))
        .append("\" class=\"label structure\" data-structure-id=\"").append(si).append("\"")
        .append(" data-name=\"").append(esc.apply(txt)).append("\" data-comment=\"").append(esc.apply(st.comment != null ? st.comment : "")).append("\">")
        .append(esc.apply(txt)).append("</text>\n");
    }
  }

  // Arbitrary labels
  if (s.showLabelsArbitrary && mapModel.labels != null) {
    for (int li = 0; li < mapModel.labels.size(); li++) {
      MapLabel l = mapModel.labels.get(li);
      if (l == null || l.text == null || l.text.length() == 0) continue;
      PVector sp = worldToSvg.apply(new PVector(l.x, l.y));

      sb.append("    <text x=\"").append(fmt.apply(sp.x)).append("\" y=\"").append(fmt.apply(sp.y))
        .append("\" text-anchor=\"middle\" dominant-baseline=\"middle\" font-size=\"").append(fmt.apply(arbLabelSize))
        .append("\" class=\"label arbitrary\" data-label-id=\"").append(li).append("\"")
        .append(" data-comment=\"").append(esc.apply(l.comment != null ? l.comment : "")).append("\">")
        .append(esc.apply(l.text)).append("</text>\n");
    }
  }

  sb.append("  </g>\n");

  // --- Legend (minimal)
  sb.append("  <g id=\"legend\">\n");
  float legendX = 12f, legendY = 18f;
  sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
    .append("\" font-size=\"12\" text-anchor=\"start\" dominant-baseline=\"hanging\">Legend</text>\n");

  legendY += 16f;
  if (mapModel.pathTypes != null) {
    for (int i = 0; i < mapModel.pathTypes.size(); i++) {
      PathType pt = mapModel.pathTypes.get(i);
      if (pt == null) continue;
      sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
        .append("\" font-size=\"11\" text-anchor=\"start\" dominant-baseline=\"hanging\" class=\"legend-path type-").append(i).append("\" data-type-id=\"").append(i).append("\">")
        .append("Path type ").append(i).append(": ").append(esc.apply(pt.name != null ? pt.name : "")).append("</text>\n");
      legendY += 14f;
    }
  }

  if (mapModel.structures != null && !mapModel.structures.isEmpty()) {
    sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
      .append("\" font-size=\"12\" text-anchor=\"start\" dominant-baseline=\"hanging\">Structures</text>\n");
    legendY += 14f;
    for (int i = 0; i < mapModel.structures.size(); i++) {
      Structure st = mapModel.structures.get(i);
      if (st == null) continue;
      sb.append("    <text x=\"").append(fmt.apply(legendX)).append("\" y=\"").append(fmt.apply(legendY))
        .append("\" font-size=\"11\" text-anchor=\"start\" dominant-baseline=\"hanging\" class=\"legend-structure type-").append(st.typeId).append("\" data-type-id=\"").append(st.typeId).append("\" data-structure-id=\"").append(i).append("\">")
        .append(esc.apply(st.name != null ? st.name : "Structure")).append("</text>\n");
      legendY += 14f;
    }
  }
  sb.append("  </g>\n");

  sb.append("</svg>\n");

  // --- save
  String dir = "exports";
  File folder = new File(dir);
  folder.mkdirs();

  String ts = (nf(year(),4,0) + nf(month(),2,0) + nf(day(),2,0) + "_" + nf(hour(),2,0) + nf(minute(),2,0) + nf(second(),2,0));
  String path = dir + File.separator + "map_" + ts + ".svg";

  PrintWriter writer = createWriter(path);
  writer.print(sb.toString());
  writer.flush();
  writer.close();

  return path;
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
    java.util.ArrayList<IntRect> swatches = new java.util.ArrayList<IntRect>();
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
    if (mouseButton == LEFT && activeSlider != SLIDER_NONE) {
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
        int newCount = round(t * MAX_SITE_COUNT);
        siteTargetCount = constrain(newCount, 0, MAX_SITE_COUNT);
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
        // map seaLevel range ==> -1.2..1.2, as the click does
        seaLevel = lerp(-1.2f, 1.2f, t);
        markRenderDirty();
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

          activeSlider = SLIDER_BIOME_HUE; // biome hue
          return;
        }

        if (layout.satSlider != null && layout.satSlider.contains(mouseX, mouseY)) {
          float t = (float)(mouseX - layout.satSlider.x) / layout.satSlider.w;
          t = constrain(t, 0, 1);

          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.sat01 = t;
          active.updateColorFromHSB();

          activeSlider = SLIDER_BIOME_SAT; // biome saturation
          return;
        }

        if (layout.briSlider != null && layout.briSlider.contains(mouseX, mouseY)) {
          float t = (float)(mouseX - layout.briSlider.x) / layout.briSlider.w;
          t = constrain(t, 0, 1);

          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.bri01 = t;
          active.updateColorFromHSB();

          activeSlider = SLIDER_BIOME_BRI; // biome brightness
          return;
        }
      }

      // Brush size slider
      if (layout.brushSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.brushSlider, mouseX);
        zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
        activeSlider = SLIDER_BIOME_BRUSH; // reuse brush slider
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
        activeSlider = SLIDER_ZONES_BRUSH; // zones brush size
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
    activeSlider = SLIDER_NONE;
    }
  }

  class ZonesListLayout {
    IntRect panel; int titleY;
    IntRect deselectBtn, newBtn; java.util.ArrayList<ZoneRowLayout> rows = new java.util.ArrayList<ZoneRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class ZoneRowLayout {
    int index;
    IntRect selectRect, nameRect, hueSlider, colorRect;
  }

  class StructuresLayout {
    IntRect panel; int titleY;
    // Section headers (dropdowns)
    IntRect headerGen, headerSnap, headerAttr;
    // Snapping checkbox options
    ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
    IntRect snapElevationSlider; // slider controlling elevation quantization when "Elevation" snap is enabled
    // Attributes
    IntRect nameField, commentField, sizeSlider, angleSlider, ratioSlider, shapeSelector, alignmentSelector;
    IntRect hueSlider, alphaSlider, satSlider, strokeSlider;
    // Generator
    IntRect genTownSlider, genBuildingSlider, genButton;
  }

  // Updates the currently dragged slider value based on mouse position.
  public void updateActiveSlider(int mx, int my) {
    switch (activeSlider) {
      case SLIDER_SITES_DENSITY: { // Sites target count
        SitesLayout l = buildSitesLayout();
        float t = sliderNorm(l.densitySlider, mx);
        int newCount = round(t * MAX_SITE_COUNT);
        siteTargetCount = constrain(newCount, 0, MAX_SITE_COUNT);
        break;
      }
      case SLIDER_SITES_FUZZ: { // Sites fuzz slider: map 0–1 to 0–0.3
        SitesLayout l = buildSitesLayout();
        float t = sliderNorm(l.fuzzSlider, mx);
        t = constrain(t, 0, 1);
        siteFuzz = t * 0.3f;
        break;
      }
      case SLIDER_SITES_MODE: { // Placement mode slider: map to discrete index
        SitesLayout l = buildSitesLayout();
        int modeCount = placementModes.length;
        float t = sliderNorm(l.modeSlider, mx);
        t = constrain(t, 0, 1);
        int idx = round(t * max(1, modeCount - 1));
        placementModeIndex = constrain(idx, 0, placementModes.length - 1);
        break;
      }
      case SLIDER_BIOME_HUE: { // Biomes: Hue slider (active biome)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.hueSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          // Preserve sat/bri while changing hue
          active.hue01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_BIOME_BRUSH: { // Biomes settings brush radius
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.brushSlider, mx);
        t = constrain(t, 0, 1);
        zoneBrushRadius = constrain(0.01f + t * (0.15f - 0.01f), 0.01f, 0.15f);
        break;
      }
      case SLIDER_ELEV_SEA: { // Sea level drag
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.seaSlider, mx);
        t = constrain(t, 0, 1);
        float newSea = lerp(-1.2f, 1.2f, t);
        if (abs(newSea - seaLevel) > 1e-6f) {
          seaLevel = newSea;
          markRenderDirty();
        }
        break;
      }
      case SLIDER_ELEV_RADIUS: { // Elevation brush radius
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.radiusSlider, mx);
        t = constrain(t, 0, 1);
        elevationBrushRadius = constrain(0.01f + t * (0.20f - 0.01f), 0.01f, 0.20f);
        break;
      }
      case SLIDER_ELEV_STRENGTH: { // Elevation brush strength
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.strengthSlider, mx);
        t = constrain(t, 0, 1);
        elevationBrushStrength = constrain(0.005f + t * (0.20f - 0.005f), 0.005f, 0.20f);
        break;
      }
      case SLIDER_ELEV_NOISE: { // Noise scale slider
        ElevationLayout l = buildElevationLayout();
        float t = sliderNorm(l.noiseSlider, mx);
        t = constrain(t, 0, 1);
        // Map 0..1 to 1..12
        elevationNoiseScale = constrain(1.0f + t * (12.0f - 1.0f), 1.0f, 12.0f);
        break;
      }
      case SLIDER_PATH_TYPE_HUE: { // Paths: Hue (active type)
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeHueSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.hue01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_PATH_TYPE_SAT: { // Paths: Sat
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeSatSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.sat01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_PATH_TYPE_BRI: { // Paths: Bri
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeBriSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.bri01 = t;
          pt.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_PATH_TYPE_WEIGHT: { // Paths: Max weight
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeWeightSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          // Map 0..1 to 0.5..8.0 px
          pt.weightPx = constrain(0.5f + t * (8.0f - 0.5f), 0.5f, 8.0f);
        }
        break;
      }
      case SLIDER_PATH_TYPE_MIN_WEIGHT: { // Paths: Min weight
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.typeMinWeightSlider, mx);
        t = constrain(t, 0, 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          float minW = constrain(0.5f + t * (pt.weightPx - 0.5f), 0.5f, pt.weightPx);
          pt.minWeightPx = minW;
        }
        break;
      }
      case SLIDER_FLATTEST_BIAS: { // Paths: flattest slope bias
        PathsLayout l = buildPathsLayout();
        float t = sliderNorm(l.flattestSlider, mx);
        t = constrain(t, 0, 1);
        flattestSlopeBias = constrain(lerp(FLATTEST_BIAS_MIN, FLATTEST_BIAS_MAX, t), FLATTEST_BIAS_MIN, FLATTEST_BIAS_MAX);
        break;
      }
      // === Render tab parallel light sliders ===
      case SLIDER_RENDER_LIGHT_AZIMUTH: { // Azimuth 0..360
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAzimuthSlider, mx);
        renderSettings.elevationLightAzimuthDeg = constrain(t * 360.0f, 0, 360);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_LIGHT_ALTITUDE: { // Altitude 5..80
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAltitudeSlider, mx);
        renderSettings.elevationLightAltitudeDeg = constrain(5 + t * 75.0f, 5, 80);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_STRUCT_SIZE:
      case SLIDER_STRUCT_SELECTED_SIZE: { // Structures: Size sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.sizeSlider, mx);
        t = constrain(t, 0, 1);
        float newSize = constrain(0.01f + t * (0.20f - 0.01f), 0.01f, 0.20f);
        structureSize = newSize;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).size = newSize;
        } 
        break;
      }
      case SLIDER_ZONES_BRUSH: { // Zones brush radius
        ZonesLayout l = buildZonesLayout();
        float t = sliderNorm(l.brushSlider, mx);
        zoneBrushRadius = constrain(0.01f + t * (0.15f - 0.01f), 0.01f, 0.15f);
        break;
      }
      case SLIDER_STRUCT_ANGLE: // Structures: Angle offset
      case SLIDER_STRUCT_SELECTED_ANGLE: { // Structures: Angle offset
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.angleSlider, mx);
        t = constrain(t, 0, 1);
        float angDeg = -180.0f + t * 360.0f;
        float angRad = radians(angDeg);
        structureAngleOffsetRad = angRad;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
            for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).angle = angRad;
          } 
        break;
      }
      case SLIDER_STRUCT_RATIO: { // Structures: Aspect ratio
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.ratioSlider, mx);
        // Map 0..1 to 0.3..3.0 (width/height)
        float newRatio = constrain(0.3f + t * (3.0f - 0.3f), 0.3f, 3.0f);
        structureAspectRatio = newRatio;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).aspect = newRatio;
        } 
        break;
      }
      case SLIDER_ZONES_ROW_HUE: { // Zones: hue slider for active rect on Zones tab
        ZonesListLayout l = buildZonesListLayout();
        populateZonesRows(l);
        for (ZoneRowLayout row : l.rows) if (row.index == activeZoneIndex) {
          float t = sliderNorm(row.hueSlider, mx);
          MapModel.MapZone az = mapModel.zones.get(activeZoneIndex);
          az.hue01 = t;
          az.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_STRUCT_SELECTED_HUE: { // Structures: Hue sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.hueSlider, mx);
        structureHue01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).setHue(t);
        } 
        break;
      }
      case SLIDER_STRUCT_SELECTED_ALPHA: { // Structures: Alpha sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.alphaSlider, mx);
        structureAlpha01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
           for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())   mapModel.structures.get(idx).setAlpha(t);
        } 
        break;
      }
      case SLIDER_STRUCT_SELECTED_SAT: { // Structures: Saturation sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.satSlider, mx);
        structureSat01 = t;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).setSaturation(t);
        } 
        break;
      }
      case SLIDER_STRUCT_SELECTED_STROKE: { // Structures: Stroke sliders
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.strokeSlider, mx);
        float w = constrain(0.5f + t * (4.0f - 0.5f), 0.5f, 4.0f);
        structureStrokePx = w;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size())  mapModel.structures.get(idx).strokeWeightPx = w;
        } 
        break;
      }
      case SLIDER_RENDER_PADDING: { // Render: Export Padding slider 0..10%
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.exportPaddingSlider, mx);
        t = constrain(t, 0, 1);
        renderSettings.exportPaddingPct = constrain(t * 0.10f, 0, 0.10f);
        renderPaddingPct = renderSettings.exportPaddingPct;
        break;
      }
      // === Render tab continuous controls ===
      case SLIDER_RENDER_LAND_H: { // Land Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.landHue01 = sliderNorm(l.landHSB[0], mx);
        break;
      }
      case SLIDER_RENDER_LAND_S: { // Land Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.landSat01 = sliderNorm(l.landHSB[1], mx);
        break;
      }
      case SLIDER_RENDER_LAND_B: { // Land Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.landBri01 = sliderNorm(l.landHSB[2], mx);
        break;
      }
      case SLIDER_RENDER_WATER_H: { // Water Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.waterHue01 = sliderNorm(l.waterHSB[0], mx);
        break;
      }
      case SLIDER_RENDER_WATER_S: { // Water Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.waterSat01 = sliderNorm(l.waterHSB[1], mx);
        break;
      }
      case SLIDER_RENDER_WATER_B: { // Water Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.waterBri01 = sliderNorm(l.waterHSB[2], mx);
        break;
      }
      case SLIDER_RENDER_CELL_BORDER_ALPHA: { // Cell borders Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.cellBordersAlphaSlider, mx);
        renderSettings.cellBorderAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_BIOME_FILL_ALPHA: { // Biome Fill Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeFillAlphaSlider, mx);
        renderSettings.biomeFillAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_BIOME_SAT: { // Biome Sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeSatSlider, mx);
        renderSettings.biomeSatScale01 = t;
        break;
      }
      case SLIDER_RENDER_BIOME_OUTLINE_SIZE: { // Biome Outline Size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeOutlineSizeSlider, mx);
        renderSettings.biomeOutlineSizePx = constrain(t * 5, 0, 5);
        break;
      }
      case SLIDER_RENDER_BIOME_OUTLINE_ALPHA: { // Biome Outline Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeOutlineAlphaSlider, mx);
        renderSettings.biomeOutlineAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_WATER_DEPTH_ALPHA: { // Water Depth Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterDepthAlphaSlider, mx);
        renderSettings.waterDepthAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_LIGHT_ALPHA: { // Elevation Lighting Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightAlphaSlider, mx);
        renderSettings.elevationLightAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_CONTOUR_SIZE: { // Water contour Size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterContourSizeSlider, mx);
        renderSettings.waterContourSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_RIPPLE_COUNT: { // Water ripple Count
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleCountSlider, mx);
        renderSettings.waterRippleCount = constrain(round(t * 5.0f), 0, 5);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_RIPPLE_DIST: { // Water ripple Distance
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleDistanceSlider, mx);
        renderSettings.waterRippleDistancePx = constrain(t * 40.0f, 0.0f, 40.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_CONTOUR_H: { // Water contour Hue
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourHue01 = sliderNorm(l.waterContourHSB[0], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_CONTOUR_S: { // Water contour Sat
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourSat01 = sliderNorm(l.waterContourHSB[1], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_CONTOUR_B: { // Water contour Bri
        RenderLayout l = buildRenderLayout();
        renderSettings.waterContourBri01 = sliderNorm(l.waterContourHSB[2], mx);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_CONTOUR_ALPHA: { // Water coast alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterContourCoastAlphaSlider, mx);
        renderSettings.waterCoastAlpha01 = t;  // keep new setting authoritative
        syncLegacyWaterContourAlpha(renderSettings);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_RIPPLE_ALPHA_START: { // Water ripple Alpha start
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleAlphaStartSlider, mx);
        renderSettings.waterRippleAlphaStart01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_RIPPLE_ALPHA_END: { // Water ripple Alpha end
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterRippleAlphaEndSlider, mx);
        renderSettings.waterRippleAlphaEnd01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_ELEV_LINES_COUNT: { // Elevation lines Count
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesCountSlider, mx);
        renderSettings.elevationLinesCount = constrain(round(t * 24.0f), 0, 24);
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_ELEV_LINES_ALPHA: { // Elevation lines Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesAlphaSlider, mx);
        renderSettings.elevationLinesAlpha01 = t;
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_PATH_SAT: { // Path sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.pathSatSlider, mx);
        renderSettings.pathSatScale01 = t;
        break;
      }
      case SLIDER_RENDER_ZONE_ALPHA: { // Zone stroke alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneAlphaSlider, mx);
        renderSettings.zoneStrokeAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_ZONE_SIZE: { // Zone stroke size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneSizeSlider, mx);
        renderSettings.zoneStrokeSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_ZONE_SAT: { // Zone stroke sat scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneSatSlider, mx);
        renderSettings.zoneStrokeSatScale01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_LABEL_OUTLINE_ALPHA: { // Labels outline alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsOutlineAlphaSlider, mx);
        renderSettings.labelOutlineAlpha01 = t;
        break;
      }
      
      case SLIDER_RENDER_BIOME_BRI: { // Biome Bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeBriSlider, mx);
        renderSettings.biomeBriScale01 = t;
        break;
      }
      case SLIDER_RENDER_ZONE_BRI: { // Zone stroke bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.zoneBriSlider, mx);
        renderSettings.zoneStrokeBriScale01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        break;
      }
      // Map the Preset slider position to the active preset index
      case SLIDER_RENDER_PRESET_SELECT: { // Preset array slider
        RenderLayout l = buildRenderLayout();
        if (renderPresets != null && renderPresets.length > 0) {
          int n = max(1, renderPresets.length - 1);
          float t = sliderNorm(l.presetSelector, mx);
          int idx = constrain(round(t * n), 0, renderPresets.length - 1);
          renderSettings.activePresetIndex = idx;
        }
        break;
      }
      case SLIDER_BIOME_GEN_MODE: { // Biomes: Generate Mode (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        int modeCount = biomeGenerateModes.length;
        float t = sliderNorm(l.genModeSelector, mx);
        t = constrain(t, 0, 1);
        int idx = round(t * max(1, modeCount - 1));
        biomeGenerateModeIndex = constrain(idx, 0, modeCount - 1);
        break;
      }
      case SLIDER_BIOME_GEN_VALUE: { // Biomes: Generate Value (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.genValueSlider, mx);
        t = constrain(t, 0, 1);
        biomeGenerateValue01 = t;
        break;
      }
      case SLIDER_RENDER_BIOME_UNDERWATER_ALPHA: { // Biome Underwater Alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.biomeUnderwaterAlphaSlider, mx);
        renderSettings.biomeUnderwaterAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_STRUCT_SHADOW_ALPHA: { // Structures shadow alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.structuresShadowAlphaSlider, mx);
        renderSettings.structureShadowAlpha01 = t;
        break;
      }
      case SLIDER_BIOME_SAT: { // Biomes: Zone Sat (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.satSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.sat01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_BIOME_BRI: { // Biomes: Zone Bri (mini-slider)
        BiomesLayout l = buildBiomesLayout();
        float t = sliderNorm(l.briSlider, mx);
        t = constrain(t, 0, 1);
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
          active.bri01 = t;
          active.updateColorFromHSB();
        }
        break;
      }
      case SLIDER_RENDER_BACKGROUND_NOISE: { // Background noise alpha
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.backgroundNoiseSlider, mx);
        renderSettings.backgroundNoiseAlpha01 = t;
        break;
      }
      case SLIDER_RENDER_WATER_HATCH_ANGLE: { // Water hatch angle (-90..90)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchAngleSlider, mx);
        renderSettings.waterHatchAngleDeg = constrain(-90f + t * 180f, -90f, 90f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_HATCH_LENGTH: { // Water hatch length (0..400)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchLengthSlider, mx);
        renderSettings.waterHatchLengthPx = constrain(t * 400f, 0f, 400f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_HATCH_SPACING: { // Water hatch spacing (0..120)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchSpacingSlider, mx);
        renderSettings.waterHatchSpacingPx = constrain(t * 120f, 0f, 120f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_HATCH_ALPHA: { // Water hatch alpha (0..1)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterHatchAlphaSlider, mx);
        renderSettings.waterHatchAlpha01 = t;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_LIGHT_DITHER: { // Elevation lighting dither (0..10)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.lightDitherSlider, mx);
        renderSettings.elevationLightDitherPx = constrain(t * 10f, 0f, 10f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_PATH_BRI: { // Paths: bri scale
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.pathBriSlider, mx);
        renderSettings.pathBriScale01 = t;
        break;
      }
      case SLIDER_RENDER_LABEL_OUTLINE_SIZE: { // Labels outline size (0..16 px)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsOutlineSizeSlider, mx);
        renderSettings.labelOutlineSizePx = round(constrain(t * 16.0f, 0, 16));
        break;
      }
      case SLIDER_RENDER_LABEL_SIZE_ARBITRARY: { // Labels general size (8..40 px)
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsArbSizeSlider, mx);
        renderSettings.labelSizeArbPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case SLIDER_RENDER_LABEL_SIZE_ZONES: { // Labels zone size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsZoneSizeSlider, mx);
        renderSettings.labelSizeZonePx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case SLIDER_RENDER_LABEL_SIZE_PATHS: { // Labels path size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsPathSizeSlider, mx);
        renderSettings.labelSizePathPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case SLIDER_RENDER_LABEL_SIZE_STRUCTS: { // Labels structure size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.labelsStructSizeSlider, mx);
        renderSettings.labelSizeStructPx = round(constrain(8.0f + t * 32.0f, 4.0f, 80.0f));
        break;
      }
      case SLIDER_RENDER_LABEL_FONT: { // Labels font
        RenderLayout l = buildRenderLayout();
        int options = LABEL_FONT_OPTIONS != null ? LABEL_FONT_OPTIONS.length : 0;
        if (options < 1) break;
        float t = sliderNorm(l.labelsFontSelector, mx);
        int idx = constrain(round(t * max(1, options - 1)), 0, options - 1);
        renderSettings.labelFontIndex = idx;
        break;
      }
      case SLIDER_BIOME_PATTERN: { // Biome: Pattern selector
        BiomesLayout l = buildBiomesLayout();
        if (mapModel.biomeTypes != null && activeBiomeIndex >= 0 && activeBiomeIndex < mapModel.biomeTypes.size()) {
          int patCount = max(1, mapModel.biomePatternCount);
          float t = sliderNorm(l.patternSlider, mx);
          int idx = (patCount > 1) ? round(t * (patCount - 1)) : 0;
          idx = constrain(idx, 0, patCount - 1);
          mapModel.biomeTypes.get(activeBiomeIndex).patternIndex = idx;
        }
        break;
      }
      case SLIDER_PATH_ROUTE_MODE: { // Path: route mode
        PathsLayout l = buildPathsLayout();
        String[] modes = new String[] { "Ends", "Pathfind" };
        int modeCount = modes.length;
        float t = sliderNorm(l.routeSlider, mx);
        int idx = round(t * max(1, modeCount - 1));
        pathRouteModeIndex = constrain(idx, 0, modeCount - 1);
        if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
          PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
          pt.routeMode = PathRouteMode.values()[pathRouteModeIndex];
        }
        break;
      }
      case SLIDER_STRUCT_GEN_TOWN: { // Structures: generator town count (0..8)
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.genTownSlider, mx);
        structGenTownCount = constrain(round(t * 8.0f), 0, 8);
        break;
      }
      case SLIDER_STRUCT_GEN_BUILDING: { // Structures: generator building density (0..1)
        StructuresLayout l = buildStructuresLayout();
        float t = sliderNorm(l.genBuildingSlider, mx);
        structGenBuildingDensity = constrain(t, 0, 1);
        break;
      }
      case SLIDER_STRUCT_SNAP_DIV: { // Structures: snap Elevation divisions
        StructuresLayout l = buildStructuresLayout();
        int divMin = 2, divMax = 24;
        float t = sliderNorm(l.snapElevationSlider, mx);
        snapElevationDivisions = round(lerp(divMin, divMax, t));
        break;
      }
      case SLIDER_STRUCT_SHAPE: { // Structures: shape selector
        StructuresLayout l = buildStructuresLayout();
        StructureShape[] shapes = StructureShape.values();
        float t = sliderNorm(l.shapeSelector, mx);
        int idx = round(t * max(0, shapes.length - 1));
        idx = constrain(idx, 0, shapes.length - 1);
        structureShape = shapes[idx];
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size())  mapModel.structures.get(si).shape = structureShape;
        } 
        break;
      }
      case SLIDER_STRUCT_ALIGNMENT: { // Structures: snapping mode selector
        StructuresLayout l = buildStructuresLayout();
        StructureSnapMode[] snaps = StructureSnapMode.values();
        float t = sliderNorm(l.alignmentSelector, mx);
        int idx = round(t * max(0, snaps.length - 1));
        idx = constrain(idx, 0, snaps.length - 1);
        structureSnapMode = snaps[idx];
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size())  mapModel.structures.get(si).alignment = structureSnapMode;
        } 
        break;
      }
      case SLIDER_RENDER_CELL_BORDER_SIZE: { // Render: Cell borders size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.cellBordersSizeSlider, mx);
        renderSettings.cellBorderSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
          markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_ELEV_LINES_SIZE: { // Render: Elevation lines size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.elevationLinesSizeSlider, mx);
        renderSettings.elevationLinesSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
          markRenderVisualChange();
        break;
      }
      case SLIDER_RENDER_WATER_COAST_SIZE: { // Render: Water coast size
        RenderLayout l = buildRenderLayout();
        float t = sliderNorm(l.waterCoastSizeSlider, mx);
        renderSettings.waterCoastSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
          markRenderVisualChange();
        break;
      }
      default:
        // no-op for non-slider controls
        break;
    }
  }

  class PathsListLayout {
    IntRect panel;
    int titleY;
    IntRect newBtn;
    IntRect deselectBtn;
    ArrayList<PathRowLayout> rows = new ArrayList<PathRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class LabelsLayout {
    IntRect panel;
    int titleY;
    IntRect genButton;
    IntRect commentField;
  }

  class LabelsListLayout {
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    ArrayList<LabelRowLayout> rows = new ArrayList<LabelRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  class StructuresListLayout {
    IntRect panel;
    int titleY;
    IntRect deselectBtn;
    ArrayList<StructureRowLayout> rows = new ArrayList<StructureRowLayout>();
    int rowsStartY;
    int rowsViewH;
    float contentH;
    IntRect scrollbar;
  }

  public boolean scrollListIfHovered(float wheelCount) {
    int deltaPx = round(wheelCount * SCROLL_STEP_PX);
    if (deltaPx == 0) return false;

    // Zones list
    if (currentTool == Tool.EDIT_ZONES && isInZonesListPanel(mouseX, mouseY)) {
      ZonesListLayout l = buildZonesListLayout();
      int startY = l.newBtn.y + l.newBtn.h + 12;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 28;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.zones != null) ? mapModel.zones.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        zonesListScroll = clampScroll(zonesListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Paths list
    if (currentTool == Tool.EDIT_PATHS && isInPathsListPanel(mouseX, mouseY)) {
      PathsListLayout l = buildPathsListLayout();
      int startY = l.newBtn.y + l.newBtn.h + 12;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int textH = ceil(textAscent() + textDescent());
      int nameH = max(20, textH + 8);
      int typeH = max(16, textH + 6);
      int statsH = max(14, textH);
      int rowGap = 10;
      int rowTotal = nameH + 6 + typeH + 4 + statsH + rowGap;
      int total = (mapModel != null && mapModel.paths != null) ? mapModel.paths.size() : 0;
      int contentH = total > 0 ? total * rowTotal : 0;
      if (contentH > viewH && viewH > 0) {
        pathsListScroll = clampScroll(pathsListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Structures list
    if (currentTool == Tool.EDIT_STRUCTURES && isInStructuresListPanel(mouseX, mouseY)) {
      StructuresListLayout l = buildStructuresListLayout();
      int startY = layoutStructureDetails(l);
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 24;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.structures != null) ? mapModel.structures.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        structuresListScroll = clampScroll(structuresListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    // Labels list
    if (currentTool == Tool.EDIT_LABELS && isInLabelsListPanel(mouseX, mouseY)) {
      LabelsListLayout l = buildLabelsListLayout();
      int startY = l.deselectBtn.y + l.deselectBtn.h + 12 + 6;
      int viewH = max(0, (l.panel.y + l.panel.h - 12) - startY);
      int rowH = 24;
      int rowGap = 6;
      int total = (mapModel != null && mapModel.labels != null) ? mapModel.labels.size() : 0;
      int contentH = total > 0 ? total * (rowH + rowGap) - rowGap : 0;
      if (contentH > viewH && viewH > 0) {
        labelsListScroll = clampScroll(labelsListScroll + deltaPx, contentH, viewH);
        return true;
      }
    }

    return false;
  }

  public void mouseWheel(MouseEvent event) {
    float count = event.getCount();
    if (scrollListIfHovered(count)) return;
    float factor = pow(1.1f, -count);
    viewport.zoomAt(factor, mouseX, mouseY);
  }

  public void keyPressed() {
    if (key == CODED) return; // Shift, arrows and other coded keys type nothing
    // Biomes rename editing
    if (editingBiomeNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingBiomeNameIndex < mapModel.biomeTypes.size()) {
          mapModel.biomeTypes.get(editingBiomeNameIndex).name = biomeNameDraft;
        }
        editingBiomeNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (biomeNameDraft.length() > 0) biomeNameDraft = biomeNameDraft.substring(0, biomeNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        biomeNameDraft += key;
        return;
      }
    }

    // Zones rename editing
    if (editingZoneNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingZoneNameIndex < mapModel.zones.size()) mapModel.zones.get(editingZoneNameIndex).name = zoneNameDraft;
        editingZoneNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (zoneNameDraft.length() > 0) zoneNameDraft = zoneNameDraft.substring(0, zoneNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        zoneNameDraft += key;
        return;
      }
    }

    // Zones comment editing
    if (editingZoneComment) {
      if (key == ENTER || key == RETURN) {
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        editingZoneComment = false;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (zoneCommentDraft.length() > 0) zoneCommentDraft = zoneCommentDraft.substring(0, zoneCommentDraft.length() - 1);
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        return;
      } else if (key >= 32) {
        zoneCommentDraft += key;
        if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) mapModel.zones.get(activeZoneIndex).comment = zoneCommentDraft;
        return;
      }
    }

    // Labels edit
    if (editingLabelIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        editingLabelIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (labelDraft.length() > 0) labelDraft = labelDraft.substring(0, labelDraft.length() - 1);
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        return;
      } else if (key >= 32) {
        labelDraft += key;
        if (editingLabelIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelIndex).text = labelDraft;
        return;
      }
    }

    // Labels comment editing
    if (editingLabelCommentIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        editingLabelCommentIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (labelCommentDraft.length() > 0) labelCommentDraft = labelCommentDraft.substring(0, labelCommentDraft.length() - 1);
        if (editingLabelCommentIndex >= 0 && editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        return;
      } else if (key >= 32) {
        labelCommentDraft += key;
        if (editingLabelCommentIndex >= 0 && editingLabelCommentIndex < mapModel.labels.size()) mapModel.labels.get(editingLabelCommentIndex).comment = labelCommentDraft;
        return;
      }
    }

    // Structure name editing
    if (editingStructureName) {
      if (key == ENTER || key == RETURN) {
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        editingStructureName = false;
        editingStructureNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (structureNameDraft.length() > 0) structureNameDraft = structureNameDraft.substring(0, structureNameDraft.length() - 1);
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        return;
      } else if (key >= 32) {
        structureNameDraft += key;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).name = structureNameDraft;
          }
        }
        return;
      }
    }

    // Structure comment editing
    if (editingStructureComment) {
      if (key == ENTER || key == RETURN) {
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        editingStructureComment = false;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (structureCommentDraft.length() > 0) structureCommentDraft = structureCommentDraft.substring(0, structureCommentDraft.length() - 1);
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        return;
      } else if (key >= 32) {
        structureCommentDraft += key;
        if (selectedStructureIndices != null && !selectedStructureIndices.isEmpty()) {
          for (int idx : selectedStructureIndices) {
            if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).comment = structureCommentDraft;
          }
        }
        return;
      }
    }

    // Structure size slider under the mouse while the left button is held
    if (mouseButton == LEFT && currentTool == Tool.EDIT_STRUCTURES && isInStructuresPanel(mouseX, mouseY)) {
      StructuresLayout layout = buildStructuresLayout();
      if (layout.sizeSlider.contains(mouseX, mouseY)) {
        float t = sliderNorm(layout.sizeSlider, mouseX);
        structureSize = constrain(0.01f + t * 0.19f, 0.01f, 0.2f);
        return;
      }
    }

    // Path type name editing intercepts
    if (editingPathTypeNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathTypeNameIndex < mapModel.pathTypes.size()) mapModel.pathTypes.get(editingPathTypeNameIndex).name = pathTypeNameDraft;
        editingPathTypeNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathTypeNameDraft.length() > 0) pathTypeNameDraft = pathTypeNameDraft.substring(0, pathTypeNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        pathTypeNameDraft += key;
        return;
      }
    }

    // Path name editing intercepts
    if (editingPathNameIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathNameIndex < mapModel.paths.size()) mapModel.paths.get(editingPathNameIndex).name = pathNameDraft;
        editingPathNameIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathNameDraft.length() > 0) pathNameDraft = pathNameDraft.substring(0, pathNameDraft.length() - 1);
        return;
      } else if (key >= 32) {
        pathNameDraft += key;
        return;
      }
    }

    // Path comment editing intercepts (single-line)
    if (editingPathCommentIndex >= 0) {
      if (key == ENTER || key == RETURN) {
        if (editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        editingPathCommentIndex = -1;
        return;
      } else if (key == BACKSPACE || key == DELETE) {
        if (pathCommentDraft.length() > 0) pathCommentDraft = pathCommentDraft.substring(0, pathCommentDraft.length() - 1);
        if (editingPathCommentIndex >= 0 && editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        return;
      } else if (key >= 32) {
        pathCommentDraft += key;
        if (editingPathCommentIndex >= 0 && editingPathCommentIndex < mapModel.paths.size()) mapModel.paths.get(editingPathCommentIndex).comment = pathCommentDraft;
        return;
      }
    }

    // Delete/Backspace behavior
    if (key == DELETE || key == BACKSPACE) {
      if (currentTool == Tool.EDIT_SITES) {
        mapModel.deleteSelectedSites();
        return;
      }
      if (currentTool == Tool.EDIT_PATHS && pendingPathStart != null) {
        // Cancel pending path drawing
        pendingPathStart = null;
        return;
      }
    }

    // Path tool shortcuts
    if (currentTool == Tool.EDIT_PATHS) {
      if (key == 'c' || key == 'C') {
        mapModel.clearAllPaths();
        selectedPathIndex = -1;
        pendingPathStart = null;
        return;
      }
    }
  }

  public boolean isInSitesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_SITES) return false;
    SitesLayout layout = buildSitesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInBiomesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_BIOMES) return false;
    BiomesLayout layout = buildBiomesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInZonesPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ZONES) return false;
    ZonesLayout layout = buildZonesLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInZonesListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ZONES) return false;
    ZonesListLayout layout = buildZonesListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInElevationPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_ELEVATION) return false;
    ElevationLayout layout = buildElevationLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInPathsPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_PATHS) return false;
    PathsLayout layout = buildPathsLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInPathsListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_PATHS) return false;
    PathsListLayout layout = buildPathsListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInStructuresPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_STRUCTURES) return false;
    StructuresLayout layout = buildStructuresLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInStructuresListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_STRUCTURES) return false;
    StructuresListLayout layout = buildStructuresListLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInLabelsPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_LABELS) return false;
    LabelsLayout layout = buildLabelsLayout();
    return layout.panel.contains(mx, my);
  }

  public boolean isInLabelsListPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_LABELS) return false;
    LabelsListLayout layout = buildLabelsListLayout();
    return layout.panel.contains(mx, my);
  }

  // DOCK: export/render interaction
  public boolean isInRenderPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_RENDER) return false;
    RenderLayout l = buildRenderLayout();
    return l.panel.contains(mx, my);
  }

  public boolean isInExportPanel(int mx, int my) {
    if (currentTool != Tool.EDIT_EXPORT) return false;
    ExportLayout l = buildExportLayout();
    return l.panel.contains(mx, my);
  }

  public boolean isInActivePanel(int mx, int my) {
    IntRect rr = getActivePanelRect();
    return rr != null && rr.contains(mx, my);
  }

  // Tool selection buttons along the top of the window.
  // DOCK: top toolbar
  public boolean handleToolButtonClick(int my) {
    int barY = TOP_BAR_TOTAL;
    int barH = TOOL_BAR_HEIGHT;
    if (mapModel.isVoronoiBuilding()) {
      showNotice("Please wait for generation to finish...");
      return true;
    }
    if (my >= barY && my <= barY+barH) {
      int x = 10;
      int w = 90;
      String[] labels = new String[] {"Cells", "Elevation", "Biomes", "Zones", "Paths", "Structures", "Labels", "Rendering", "Export"};
      Tool[] tools = new Tool[] {Tool.EDIT_SITES, Tool.EDIT_ELEVATION, Tool.EDIT_BIOMES, Tool.EDIT_ZONES, Tool.EDIT_PATHS, Tool.EDIT_STRUCTURES, Tool.EDIT_LABELS, Tool.EDIT_RENDER, Tool.EDIT_EXPORT};
      for (int i = 0; i < labels.length; i++) {
        final int idx = i;
        IntRect btn = new IntRect(x + i * (w + 5), barY + 2, w, barH - 4);
        if (queueButtonAction(btn, new Runnable() { public void run() {
          selectedPathIndex = -1;
          pendingPathStart = null;
          clearStructureSelection();
          currentTool = tools[idx];
        } })) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  // Handles interaction with the Sites panel sliders, buttons and checkbox.
  // DOCK: sites interaction
  public boolean handleSitesPanelClick(int mx, int my) {
    if (!isInSitesPanel(mx, my)) return false;
    SitesLayout l = buildSitesLayout();
    if (l.densitySlider.contains(mx, my)) {
      float t = (mx - l.densitySlider.x) / (float)l.densitySlider.w;
      int v = round(t * MAX_SITE_COUNT);
      siteTargetCount = constrain(v, 0, MAX_SITE_COUNT);
      activeSlider = SLIDER_SITES_DENSITY; // density slider
      return true;
    }
    if (l.fuzzSlider.contains(mx, my)) {
      float t = (mx - l.fuzzSlider.x) / (float)l.fuzzSlider.w;
      t = constrain(t, 0, 1);
      siteFuzz = t * 0.30f;
      activeSlider = SLIDER_SITES_FUZZ; // fuzz slider
      return true;
    }
    if (l.modeSlider.contains(mx, my)) {
      int S = max(1, placementModes.length);
      float t = (mx - l.modeSlider.x) / (float)l.modeSlider.w;
      t = constrain(t, 0, 1);
      int modeIdx = round(t * (S - 1));
      placementModeIndex = constrain(modeIdx, 0, placementModes.length - 1);
      activeSlider = SLIDER_SITES_MODE; // mode slider
      return true;
    }
    if (queueButtonAction(l.resetBtn, new Runnable() { public void run() { resetAllMapData(); } })) return true;
    if (queueButtonAction(l.generateBtn, new Runnable() { public void run() { mapModel.generateSites(currentPlacementMode(), siteTargetCount, keepPropertiesOnGenerate); } })) return true;
    if (queueButtonAction(l.fullGenerateBtn, new Runnable() { public void run() { startFullGenerateFromCells(); } })) return true;
    if (l.keepCheckbox.contains(mx, my)) {
      keepPropertiesOnGenerate = !keepPropertiesOnGenerate;
      return true;
    }
    return false;
  }

  // Handles interactions within the Biomes panel (paint/fill, generate, select biome, name, colors, etc.).
  public boolean handleBiomesPanelClick(int mx, int my) {
    if (!isInBiomesPanel(mx, my)) return false;
    if (mapModel == null || mapModel.biomeTypes == null) return false;
    BiomesLayout l = buildBiomesLayout();

    // Paint/Fill buttons (current paint mode).
    if (queueButtonAction(l.paintBtn, new Runnable() { public void run() { currentBiomePaintMode = ZonePaintMode.ZONE_PAINT; } })) return true;
    if (queueButtonAction(l.fillBtn, new Runnable() { public void run() { currentBiomePaintMode = ZonePaintMode.ZONE_FILL; } })) return true;

    // Generation controls (mode selector, apply, water-value).
    if (l.genModeSelector.contains(mx, my)) {
      int S = biomeGenerateModes.length;
      int denom = max(1, S - 1);
      float t = sliderNorm(l.genModeSelector, mx);
      int idx = round(t * denom);
      idx = constrain(idx, 0, S - 1);
      biomeGenerateModeIndex = idx;
      activeSlider = SLIDER_BIOME_GEN_MODE;
      return true;
    }
    if (queueButtonAction(l.genApplyBtn, new Runnable() { public void run() { applyBiomeGeneration(); } })) return true;
    if (queueButtonAction(l.genValueWaterBtn, new Runnable() { public void run() {
      // Water button: snap the generation value to the current sea level.
      float sl = constrain(seaLevel, -1.0f, 1.0f);
      biomeGenerateValue01 = map(sl, -1.0f, 1.0f, 0.0f, 1.0f);
      activeSlider = SLIDER_BIOME_GEN_VALUE;
    } })) return true;

    // Add / Remove controls for biomes (remove only when removable).
    int N = mapModel.biomeTypes.size();

    if (queueButtonAction(l.addBtn, new Runnable() { public void run() {
      mapModel.addBiomeType();
      activeBiomeIndex = mapModel.biomeTypes.size() - 1;
    } })) return true;

    boolean showRemoveBtn = (N > 1 && activeBiomeIndex > 0);
    if (showRemoveBtn && queueButtonAction(l.removeBtn, new Runnable() { public void run() {
      int removeIndex = activeBiomeIndex;
      mapModel.removeBiomeType(removeIndex);
      int nowCount = mapModel.biomeTypes.size();
      if (nowCount == 0) {
        activeBiomeIndex = 0;
      } else {
        activeBiomeIndex = min(removeIndex - 1, nowCount - 1);
        if (activeBiomeIndex < 0) activeBiomeIndex = 0;
      }
    } })) return true;
    // Biome list: clicking selects.
    N = mapModel.biomeTypes.size();

    if (N == 0) return false;

    for (int i = 0; i < N; i++) {
      IntRect sw = l.swatches.get(i);
      if (sw.contains(mx, my)) {
        activeBiomeIndex = i;
        return true;
      }
    }
    if (l.nameField.contains(mx, my) && activeBiomeIndex >= 0 && activeBiomeIndex < N) {
      editingBiomeNameIndex = activeBiomeIndex;
      biomeNameDraft = mapModel.biomeTypes.get(activeBiomeIndex).name;
      return true;
    }
    if (activeBiomeIndex >= 0 && activeBiomeIndex < N && l.hueSlider.contains(mx, my)) {
      float t = (mx - l.hueSlider.x) / (float)l.hueSlider.w;
      t = constrain(t, 0, 1);
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      active.hue01 = t;
      active.updateColorFromHSB();
      activeSlider = SLIDER_BIOME_HUE;
      return true;
    }
    if (activeBiomeIndex >= 0 && activeBiomeIndex < N && (l.satSlider.contains(mx, my) || l.briSlider.contains(mx, my))) {
      activeSlider = l.satSlider.contains(mx, my) ? SLIDER_BIOME_SAT : SLIDER_BIOME_BRI;
      updateActiveSlider(mx, my);
      return true;
    }
    if (activeBiomeIndex >= 0 && activeBiomeIndex < N && l.patternSlider.contains(mx, my)) {
      int S = max(1, mapModel.biomePatternCount);
      float t = sliderNorm(l.patternSlider, mx);
      int idx = (S > 1) ? round(t * (S - 1)) : 0;
      idx = constrain(idx, 0, S - 1);
      ZoneType active = mapModel.biomeTypes.get(activeBiomeIndex);
      active.patternIndex = idx;
      activeSlider = SLIDER_BIOME_PATTERN;
      return true;
    }
    if (l.brushSlider.contains(mx, my)) {
      float t = sliderNorm(l.brushSlider, mx);
      zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
      activeSlider = SLIDER_BIOME_BRUSH;
      return true;
    }

    if (l.genValueSlider.contains(mx, my)) {
      float t = sliderNorm(l.genValueSlider, mx);
      biomeGenerateValue01 = t;
      activeSlider = SLIDER_BIOME_GEN_VALUE;
      return true;
    }

    return false;
  }

  // Handles interactions in the Zones editor panel.
  // DOCK: zones interaction
  public boolean handleZonesPanelClick(int mx, int my) {
    if (!isInZonesPanel(mx, my)) return false;
    if (mapModel == null || mapModel.zones == null) return false;
    ZonesLayout l = buildZonesLayout();

    if (l.brushSlider.contains(mx, my)) {
      float t = sliderNorm(l.brushSlider, mx);
      zoneBrushRadius = constrain(0.01f + t * 0.14f, 0.01f, 0.15f);
      activeSlider = SLIDER_ZONES_BRUSH;
      return true;
    }

    if (queueButtonAction(l.excludeWaterBtn, new Runnable() { public void run() {
      if (activeZoneIndex >= 0) {
        mapModel.removeUnderwaterCellsFromZone(activeZoneIndex, seaLevel);
      } else {
        mapModel.removeUnderwaterCellsFromZone(-1, seaLevel);
      }
    } })) return true;
    if (queueButtonAction(l.exclusiveBtn, new Runnable() { public void run() { mapModel.enforceZoneExclusivity(activeZoneIndex); } })) return true;
    if (queueButtonAction(l.fourColorBtn, new Runnable() { public void run() { mapModel.recolorZonesWithFourColors(); } })) return true;
    if (queueButtonAction(l.resetBtn, new Runnable() { public void run() {
  mapModel.resetAllZonesToNone();
  activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;
    if (queueButtonAction(l.regenerateBtn, new Runnable() { public void run() {
  int desired = mapModel.zones.isEmpty() ? 5 : mapModel.zones.size();
  mapModel.regenerateRandomZones(desired);
  activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;

    if (l.commentField.contains(mx, my)) {
    if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) {
    MapModel.MapZone z = mapModel.zones.get(activeZoneIndex);
    zoneCommentDraft = (z != null && z.comment != null) ? z.comment : "";
    editingZoneComment = true;
    } else {
    zoneCommentDraft = "";
    editingZoneComment = false;
    }
      return true;
    }

    editingZoneComment = false;

    return false;
  }

  // Handles clicks in the Zones list panel.
  // DOCK: zones list
  public boolean handleZonesListPanelClick(int mx, int my) {
    if (!isInZonesListPanel(mx, my)) return false;
    ZonesListLayout l = buildZonesListLayout();
    populateZonesRows(l);
    if (queueButtonAction(l.deselectBtn, new Runnable() { public void run() {
      activeZoneIndex = -1;
  editingZoneNameIndex = -1;
  editingZoneComment = false;
    } })) return true;
    if (queueButtonAction(l.newBtn, new Runnable() { public void run() {
      mapModel.addZone();
      activeZoneIndex = mapModel.zones.size() - 1;
    } })) return true;

    for (int i = 0; i < l.rows.size(); i++) {
      ZoneRowLayout r = l.rows.get(i);
      if (r.index < 0 || r.index >= mapModel.zones.size()) continue;
      final MapModel.MapZone az = mapModel.zones.get(r.index);
      if (queueButtonAction(r.selectRect, new Runnable() { public void run() {
      activeZoneIndex = r.index;
      editingZoneNameIndex = -1;
      editingZoneComment = false;
      } })) return true;
      if (queueButtonAction(r.nameRect, new Runnable() { public void run() {
      activeZoneIndex = r.index;
      editingZoneNameIndex = r.index;
      zoneNameDraft = az.name;
      editingZoneComment = false;
      } })) return true;
      if (r.hueSlider.contains(mx, my)) {
        activeZoneIndex = r.index;
        float t = sliderNorm(r.hueSlider, mx);
        az.hue01 = t;
        az.updateColorFromHSB();
        activeSlider = SLIDER_ZONES_ROW_HUE;
        return true;
      }
    }
    return false;
  }

  public void paintBiomeAt(float wx, float wy) {
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    c.biomeId = activeBiomeIndex;
  }

  public void fillBiomeAt(float wx, float wy) {
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    mapModel.floodFillBiomeFromCell(c, activeBiomeIndex);
    mapModel.renderer.invalidateBiomeOutlineCache();
  }

  public void paintBiomeBrush(float wx, float wy) {
    if (mapModel.cells == null) return;
    float r2 = zoneBrushRadius * zoneBrushRadius;
    for (Cell c : mapModel.cells) {
      PVector cen = mapModel.cellCentroid(c);
      float dx = cen.x - wx;
      float dy = cen.y - wy;
      float d2 = dx*dx + dy*dy;
      if (d2 <= r2) c.biomeId = activeBiomeIndex;
    }
    mapModel.renderer.invalidateBiomeOutlineCache();
  }

  public void paintZoneAt(float wx, float wy) {
    if (mapModel.zones == null || activeZoneIndex < 0 || activeZoneIndex >= mapModel.zones.size()) return;
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    int idx = mapModel.indexOfCell(c);
    mapModel.addCellToZone(idx, activeZoneIndex);
  }

  public void fillZoneAt(float wx, float wy) {
    if (mapModel.zones == null) return;
    Cell c = mapModel.findCellContaining(wx, wy);
    if (c == null) return;
    if (activeZoneIndex >= 0 && activeZoneIndex < mapModel.zones.size()) {
      mapModel.floodFillZone(c, activeZoneIndex);
    } else {
      mapModel.removeCellFromAllZones(mapModel.indexOfCell(c));
    }
  }

  // Paint or clear zones within the brush radius.
  public void paintZoneBrush(float wx, float wy) {
    if (mapModel.zones == null || mapModel.cells == null) return;
    boolean erase = (activeZoneIndex < 0 || activeZoneIndex >= mapModel.zones.size());
    float r2 = zoneBrushRadius * zoneBrushRadius;
    for (int ci = 0; ci < mapModel.cells.size(); ci++) {
      Cell c = mapModel.cells.get(ci);
      PVector cen = mapModel.cellCentroid(c);
      float dx = cen.x - wx;
      float dy = cen.y - wy;
      float d2 = dx * dx + dy * dy;
      if (d2 <= r2) {
        if (erase) mapModel.removeCellFromAllZones(ci);
        else mapModel.addCellToZone(ci, activeZoneIndex);
      }
    }
  }

  // Snap Settings panel click handling
  // DOCK: snap settings
  public boolean handleSnapSettingsClick(int mx, int my) {
    SnapSettingsLayout l = buildSnapSettingsLayout();
    if (!l.panel.contains(mx, my)) return false;
    for (int i = 0; i < l.checks.size(); i++) {
      IntRect b = l.checks.get(i);
      if (b.contains(mx, my)) {
        switch(i) {
          case 0: snapWaterEnabled = !snapWaterEnabled; break;
          case 1: snapBiomesEnabled = !snapBiomesEnabled; break;
          case 2: snapUnderwaterBiomesEnabled = !snapUnderwaterBiomesEnabled; break;
          case 3: snapZonesEnabled = !snapZonesEnabled; break;
          case 4: snapPathsEnabled = !snapPathsEnabled; break;
          case 5: snapStructuresEnabled = !snapStructuresEnabled; break;
          case 6: snapElevationEnabled = !snapElevationEnabled; break;
        }
        return true;
      }
    }
    // Range used for elevation snapping.
    if (l.elevationSlider.contains(mx, my)) {
      int minDiv = 2;
      int maxDiv = 24;
      float t = sliderNorm(l.elevationSlider, mx);
      snapElevationDivisions = round(lerp(minDiv, maxDiv, t));
      return true;
    }
    return false;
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
    ArrayList<IntRect> typeSwatches = new ArrayList<IntRect>();
        IntRect nameField;
        IntRect commentField;
        IntRect typeHueSlider;
        IntRect typeSatSlider;
        IntRect typeBriSlider;
        IntRect typeWeightSlider;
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
                    cx /= count;
                    cy /= count;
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
            activeSlider = SLIDER_PATH_ROUTE_MODE;
            return true;
        }
        if (layout.flattestSlider.contains(mx, my)) {
            float t = sliderNorm(layout.flattestSlider, mx);
            flattestSlopeBias = constrain(lerp(FLATTEST_BIAS_MIN, FLATTEST_BIAS_MAX, t), FLATTEST_BIAS_MIN, FLATTEST_BIAS_MAX);
            if (activePathTypeIndex >= 0 && activePathTypeIndex < mapModel.pathTypes.size()) {
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.slopeBias = flattestSlopeBias;
            }
            activeSlider = SLIDER_FLATTEST_BIAS;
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
                activeSlider = SLIDER_PATH_TYPE_HUE;
                return true;
            }
            if (layout.typeSatSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeSatSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.sat01 = t;
                pt.updateColorFromHSB();
                activeSlider = SLIDER_PATH_TYPE_SAT;
                return true;
            }
            if (layout.typeBriSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeBriSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.bri01 = t;
                pt.updateColorFromHSB();
                activeSlider = SLIDER_PATH_TYPE_BRI;
                return true;
            }
            if (layout.typeWeightSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeWeightSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                pt.weightPx = constrain(0.5F + t * 7.5F, 0.5F, 8.0F);
                activeSlider = SLIDER_PATH_TYPE_WEIGHT;
                return true;
            }
            if (layout.typeMinWeightSlider.contains(mx, my)) {
                float t = sliderNorm(layout.typeMinWeightSlider, mx);
                PathType pt = mapModel.pathTypes.get(activePathTypeIndex);
                // Minimum weight ranges from 0.5 up to the current weight
                pt.minWeightPx = constrain(0.5F + t * (pt.weightPx - 0.5F), 0.5F, pt.weightPx);
                activeSlider = SLIDER_PATH_TYPE_MIN_WEIGHT;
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

  class LabelRowLayout {
    int index;
    IntRect selectRect;
    IntRect nameRect;
    IntRect delRect;
  }

  class PathRowLayout {
    int index;
    IntRect selectRect; // whole clickable row
    IntRect nameRect;   // text click region
    IntRect delRect;
    IntRect typeRect;
    int statsY;         // y position to draw stats line
    int statsH;         // height reserved for stats line
  }

  public boolean handleLabelsListPanelClick(int mx, int my) {
    if (!isInLabelsListPanel(mx, my)) return false;
    LabelsListLayout layout = buildLabelsListLayout();
    populateLabelsListRows(layout);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        selectedLabelIndex = -1;
        editingLabelIndex = -1;
        editingLabelCommentIndex = -1;
        labelDraft = "label";
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final LabelRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.labels.size()) continue;
      final MapLabel lbl = mapModel.labels.get(row.index);

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          selectedLabelIndex = row.index;
          editingLabelIndex = -1;
          editingLabelCommentIndex = -1;
          labelDraft = lbl.text;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectedLabelIndex = row.index;
          editingLabelIndex = row.index;
          editingLabelCommentIndex = -1;
          labelDraft = lbl.text;
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.labels.remove(row.index);
          if (selectedLabelIndex == row.index) selectedLabelIndex = -1;
          else if (selectedLabelIndex > row.index) selectedLabelIndex--;
          if (editingLabelIndex == row.index) { editingLabelIndex = -1; labelDraft = "label"; }
          else if (editingLabelIndex > row.index) editingLabelIndex--;
          if (editingLabelCommentIndex == row.index) editingLabelCommentIndex = -1;
          else if (editingLabelCommentIndex > row.index) editingLabelCommentIndex--;
        }
      })) return true;
    }

    return false;
  }

  public LabelTarget nextLabelTarget(LabelTarget lt) {
    switch (lt) {
      case FREE:
        return LabelTarget.BIOME;
      case BIOME:
        return LabelTarget.ZONE;
      case ZONE:
        return LabelTarget.STRUCTURE;
      default:
        return LabelTarget.FREE;
    }
  }

  public boolean handlePathsListPanelClick(int mx, int my) {
    if (!isInPathsListPanel(mx, my)) return false;
    PathsListLayout layout = buildPathsListLayout();
    populatePathsListRows(layout);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        selectedPathIndex = -1;
        pendingPathStart = null;
        editingPathNameIndex = -1;
      }
    })) return true;

    if (queueButtonAction(layout.newBtn, new Runnable() {
      public void run() {
        Path np = new Path();
        np.typeId = activePathTypeIndex;
        np.name = mapModel.defaultPathNameForType(np.typeId);
        mapModel.paths.add(np);
        selectedPathIndex = mapModel.paths.size() - 1;
        activePathTypeIndex = (np.typeId >= 0 && np.typeId < mapModel.pathTypes.size()) ? np.typeId : activePathTypeIndex;
        syncActivePathTypeGlobals();
        editingPathNameIndex = selectedPathIndex;
        pathNameDraft = np.name;
        pendingPathStart = null;
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final PathRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.paths.size()) continue;
      final Path p = mapModel.paths.get(row.index);
      if (p == null) continue;

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          selectedPathIndex = row.index;
          if (p.typeId >= 0 && p.typeId < mapModel.pathTypes.size()) {
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
          editingPathNameIndex = -1;
          editingPathCommentIndex = -1;
          pendingPathStart = null;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectedPathIndex = row.index;
          if (p.typeId >= 0 && p.typeId < mapModel.pathTypes.size()) {
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
          editingPathNameIndex = row.index;
          pathNameDraft = (p.name != null) ? p.name : "";
          editingPathCommentIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.paths.remove(row.index);
          if (selectedPathIndex == row.index) {
            selectedPathIndex = -1;
            pendingPathStart = null;
          } else if (selectedPathIndex > row.index) {
            selectedPathIndex--;
          }
          if (editingPathNameIndex == row.index) editingPathNameIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.typeRect, new Runnable() {
        public void run() {
          if (!mapModel.pathTypes.isEmpty()) {
            p.typeId = (p.typeId + 1) % mapModel.pathTypes.size();
            activePathTypeIndex = p.typeId;
            syncActivePathTypeGlobals();
          }
        }
      })) return true;
    }

    return false;
  }

  // ------------------------------------------------------------
  // Structures panel click handling (header toggles, fields, sliders, snap options)
  // ------------------------------------------------------------
  public boolean handleStructuresPanelClick(int mx, int my) {
    if (!isInStructuresPanel(mx, my)) return false;

    StructuresLayout layout = buildStructuresLayout();
    StructureSelectionInfo info = gatherStructureSelectionInfo();
    boolean hasSelection = info.hasSelection;

    // Header toggles
    if (queueButtonAction(layout.headerGen, new Runnable() { public void run() { structSectionGenOpen = !structSectionGenOpen; } })) return true;
    if (queueButtonAction(layout.headerSnap, new Runnable() { public void run() { structSectionSnapOpen = !structSectionSnapOpen; } })) return true;
    if (queueButtonAction(layout.headerAttr, new Runnable() { public void run() { structSectionAttrOpen = !structSectionAttrOpen; } })) return true;

    // Generator section interactions
    if (structSectionGenOpen) {
      // Town count slider (0..8)
      if (layout.genTownSlider.contains(mx, my)) {
        float t = sliderNorm(layout.genTownSlider, mx);
        structGenTownCount = constrain(round(t * 8.0f), 0, 8);
        activeSlider = SLIDER_STRUCT_GEN_TOWN;
        return true;
      }
      // Building density slider (0..1)
      if (layout.genBuildingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.genBuildingSlider, mx);
        structGenBuildingDensity = constrain(t, 0.0f, 1.0f);
        activeSlider = SLIDER_STRUCT_GEN_BUILDING;
        return true;
      }
      // Generate button
      if (queueButtonAction(layout.genButton, new Runnable() {
        public void run() {
          mapModel.generateStructuresAuto(structGenTownCount, structGenBuildingDensity, seaLevel);
          clearStructureSelection();
        }
      })) return true;
    }

    // Snap checkboxes
    if (structSectionSnapOpen) {
      for (int i = 0; i < layout.snapChecks.size(); i++) {
        IntRect b = layout.snapChecks.get(i);
        if (b.contains(mx, my)) {
          switch (i) {
            case 0: snapWaterEnabled = !snapWaterEnabled; break;
            case 1: snapBiomesEnabled = !snapBiomesEnabled; break;
            case 2: snapUnderwaterBiomesEnabled = !snapUnderwaterBiomesEnabled; break;
            case 3: snapZonesEnabled = !snapZonesEnabled; break;
            case 4: snapPathsEnabled = !snapPathsEnabled; break;
            case 5: snapStructuresEnabled = !snapStructuresEnabled; break;
            case 6: snapElevationEnabled = !snapElevationEnabled; break;
          }
          return true;
        }
      }
      // Elevation steps slider
      if (layout.snapElevationSlider != null && layout.snapElevationSlider.contains(mx, my)) {
        final int divMin = 2;
        final int divMax = 24;
        float t = sliderNorm(layout.snapElevationSlider, mx);
        snapElevationDivisions = round(lerp(divMin, divMax, t));
        activeSlider = SLIDER_STRUCT_SNAP_DIV;
        return true;
      }
    }

    // Attributes section
    if (!structSectionAttrOpen) return false;

    // Name field: a click elsewhere ends name editing
    if (!layout.nameField.contains(mx, my)) {
      editingStructureName = false;
      editingStructureNameIndex = -1;
    }

    // Name field: set shared name (when nothing item-focused)
    if (layout.nameField.contains(mx, my)) {
      editingStructureName = true;
      editingStructureNameIndex = -1;
      // Prefill draft with shared value if all same
      if (hasSelection && !info.nameMixed) structureNameDraft = info.sharedName; 
      else if (hasSelection && info.nameMixed) structureNameDraft = "";
      return true;
    }
    // Comment field: set shared comment
    if (layout.commentField.contains(mx, my)) {
      editingStructureComment = true;
      if (hasSelection && !info.commentMixed) structureCommentDraft = info.sharedComment; else structureCommentDraft = "";
      return true;
    }
    // Any other click closes shared comment editing
    editingStructureComment = false;

    // Size slider
    if (layout.sizeSlider.contains(mx, my)) {
      float t = sliderNorm(layout.sizeSlider, mx);
      float newSize = constrain(0.01f + t * 0.19f, 0.01f, 0.20f);
      structureSize = newSize;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).size = newSize;
        activeSlider = SLIDER_STRUCT_SELECTED_SIZE;
        return true;
      }
      activeSlider = SLIDER_STRUCT_SIZE;
      return true;
    }
    // Angle slider
    if (layout.angleSlider.contains(mx, my)) {
      float t = sliderNorm(layout.angleSlider, mx);
      float angDeg = -180 + t * 360;
      float angRad = radians(angDeg);
      structureAngleOffsetRad = angRad;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).angle = angRad;
        activeSlider = SLIDER_STRUCT_SELECTED_ANGLE;
        return true;
      }
      activeSlider = SLIDER_STRUCT_ANGLE;
      return true;
    }
    // Aspect ratio
    if (layout.ratioSlider.contains(mx, my)) {
      float t = sliderNorm(layout.ratioSlider, mx);
      float newRatio = constrain(0.3f + t * 2.7f, 0.3f, 3.0f);
      structureAspectRatio = newRatio;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).aspect = newRatio;
        activeSlider = SLIDER_STRUCT_RATIO;
        return true;
      }
      activeSlider = SLIDER_STRUCT_RATIO;
      return true;
    }
    // Shape selector
    if (layout.shapeSelector.contains(mx, my)) {
      final StructureShape[] shapes = StructureShape.values();
      float t = sliderNorm(layout.shapeSelector, mx);
      int idx = round(t * max(0, shapes.length - 1));
      idx = constrain(idx, 0, shapes.length - 1);
      structureShape = shapes[idx];
      if (hasSelection) {
        for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size()) mapModel.structures.get(si).shape = structureShape;
      }
      activeSlider = SLIDER_STRUCT_SHAPE;
      return true;
    }
    // Alignment selector
    if (layout.alignmentSelector.contains(mx, my)) {
      final StructureSnapMode[] snaps = StructureSnapMode.values();
      float t = sliderNorm(layout.alignmentSelector, mx);
      int idx = round(t * max(0, snaps.length - 1));
      idx = constrain(idx, 0, snaps.length - 1);
      structureSnapMode = snaps[idx];
      if (hasSelection) {
        for (int si : selectedStructureIndices) if (si >= 0 && si < mapModel.structures.size()) mapModel.structures.get(si).alignment = structureSnapMode;
      }
      activeSlider = SLIDER_STRUCT_ALIGNMENT;
      return true;
    }
    // Hue
    if (layout.hueSlider.contains(mx, my)) {
      float t = sliderNorm(layout.hueSlider, mx);
      structureHue01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setHue(t);
        activeSlider = SLIDER_STRUCT_SELECTED_HUE;
        return true;
      }
      activeSlider = SLIDER_STRUCT_SELECTED_HUE;
      return true;
    }
    // Saturation
    if (layout.satSlider.contains(mx, my)) {
      float t = sliderNorm(layout.satSlider, mx);
      structureSat01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setSaturation(t);
        activeSlider = SLIDER_STRUCT_SELECTED_SAT;
        return true;
      }
      activeSlider = SLIDER_STRUCT_SELECTED_SAT;
      return true;
    }
    // Alpha
    if (layout.alphaSlider.contains(mx, my)) {
      float t = sliderNorm(layout.alphaSlider, mx);
      structureAlpha01 = t;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).setAlpha(t);
        activeSlider = SLIDER_STRUCT_SELECTED_ALPHA;
        return true;
      }
      activeSlider = SLIDER_STRUCT_SELECTED_ALPHA;
      return true;
    }
    // Stroke
    if (layout.strokeSlider.contains(mx, my)) {
      float t = sliderNorm(layout.strokeSlider, mx);
      float w = constrain(0.5f + t * 3.5f, 0.5f, 4.0f);
      structureStrokePx = w;
      if (hasSelection) {
        for (int idx : selectedStructureIndices) if (idx >= 0 && idx < mapModel.structures.size()) mapModel.structures.get(idx).strokeWeightPx = w;
        activeSlider = SLIDER_STRUCT_SELECTED_STROKE;
        return true;
      }
      activeSlider = SLIDER_STRUCT_SELECTED_STROKE;
      return true;
    }
    return false;
  }

  public boolean handleStructuresListPanelClick(int mx, int my) {
    if (!isInStructuresListPanel(mx,my)) return false;
    StructuresListLayout layout = buildStructuresListLayout();
    int listStartY = layoutStructureDetails(layout);
    populateStructuresListRows(layout, listStartY);

    if (queueButtonAction(layout.deselectBtn, new Runnable() {
      public void run() {
        clearStructureSelection();
      }
    })) return true;

    for (int i = 0; i < layout.rows.size(); i++) {
      final StructureRowLayout row = layout.rows.get(i);
      if (row.index < 0 || row.index >= mapModel.structures.size()) continue;

      if (queueButtonAction(row.selectRect, new Runnable() {
        public void run() {
          toggleStructureSelection(row.index);
          editingStructureName = false;
          editingStructureNameIndex = -1;
        }
      })) return true;

      if (queueButtonAction(row.nameRect, new Runnable() {
        public void run() {
          selectStructureExclusive(row.index);
          editingStructureName = true;
          editingStructureNameIndex = row.index;
          Structure target = mapModel.structures.get(row.index);
          structureNameDraft = (target != null && target.name != null) ? target.name : "";
        }
      })) return true;

      if (queueButtonAction(row.delRect, new Runnable() {
        public void run() {
          mapModel.structures.remove(row.index);
          shiftStructureSelectionAfterRemoval(row.index);
          if (editingStructureNameIndex == row.index) editingStructureNameIndex = -1; 
          else if (editingStructureNameIndex > row.index) editingStructureNameIndex--;
          if (selectedStructureIndices.isEmpty()) editingStructureName = false;
        }
      })) return true;
    }
    return false;
  }

  // ===================== Обработчики мыши для панели RENDER =====================

  /**
   * Нажатие мыши по панели рендера.
   */
  public boolean handleRenderPanelClick(int mx, int my) {
    if (!isInRenderPanel(mx, my)) return false;

    RenderLayout layout = buildRenderLayout();

    if (queueButtonAction(layout.headerBase, new Runnable() { public void run() { renderSectionBaseOpen = !renderSectionBaseOpen; } })) return true;
    if (queueButtonAction(layout.headerBiomes, new Runnable() { public void run() { renderSectionBiomesOpen = !renderSectionBiomesOpen; } })) return true;
    if (queueButtonAction(layout.headerShading, new Runnable() { public void run() { renderSectionShadingOpen = !renderSectionShadingOpen; } })) return true;
    if (queueButtonAction(layout.headerCoastlines, new Runnable() { public void run() { renderSectionCoastlinesOpen = !renderSectionCoastlinesOpen; } })) return true;
    if (queueButtonAction(layout.headerElevation, new Runnable() { public void run() { renderSectionElevationOpen = !renderSectionElevationOpen; } })) return true;
    if (queueButtonAction(layout.headerPaths, new Runnable() { public void run() { renderSectionPathsOpen = !renderSectionPathsOpen; } })) return true;
    if (queueButtonAction(layout.headerZones, new Runnable() { public void run() { renderSectionZonesOpen = !renderSectionZonesOpen; } })) return true;
    if (queueButtonAction(layout.headerStructures, new Runnable() { public void run() { renderSectionStructuresOpen = !renderSectionStructuresOpen; } })) return true;
    if (queueButtonAction(layout.headerLabels, new Runnable() { public void run() { renderSectionLabelsOpen = !renderSectionLabelsOpen; } })) return true;
    if (queueButtonAction(layout.headerGeneral, new Runnable() { public void run() { renderSectionGeneralOpen = !renderSectionGeneralOpen; } })) return true;

    // ----- BASE -----
    if (renderSectionBaseOpen) {
      if (layout.landHSB[0].contains(mx, my)) { renderSettings.landHue01 = sliderNorm(layout.landHSB[0], mx); activeSlider = SLIDER_RENDER_LAND_H; return true; }
      if (layout.landHSB[1].contains(mx, my)) { renderSettings.landSat01 = sliderNorm(layout.landHSB[1], mx); activeSlider = SLIDER_RENDER_LAND_S; return true; }
      if (layout.landHSB[2].contains(mx, my)) { renderSettings.landBri01 = sliderNorm(layout.landHSB[2], mx); activeSlider = SLIDER_RENDER_LAND_B; return true; }

      if (layout.waterHSB[0].contains(mx, my)) { renderSettings.waterHue01 = sliderNorm(layout.waterHSB[0], mx); activeSlider = SLIDER_RENDER_WATER_H; return true; }
      if (layout.waterHSB[1].contains(mx, my)) { renderSettings.waterSat01 = sliderNorm(layout.waterHSB[1], mx); activeSlider = SLIDER_RENDER_WATER_S; return true; }
      if (layout.waterHSB[2].contains(mx, my)) { renderSettings.waterBri01 = sliderNorm(layout.waterHSB[2], mx); activeSlider = SLIDER_RENDER_WATER_B; return true; }

      if (layout.cellBordersAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.cellBordersAlphaSlider, mx);
        renderSettings.cellBorderAlpha01 = t;
        activeSlider = SLIDER_RENDER_CELL_BORDER_ALPHA;
        return true;
      }
      if (layout.cellBordersSizeSlider != null && layout.cellBordersSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.cellBordersSizeSlider, mx);
        renderSettings.cellBorderSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_CELL_BORDER_SIZE;
        markRenderVisualChange();
        return true;
      }
      if (layout.cellBordersScaleCheckbox != null && layout.cellBordersScaleCheckbox.contains(mx, my)) {
        renderSettings.cellBorderScaleWithZoom = !renderSettings.cellBorderScaleWithZoom;
        if (renderSettings.cellBorderScaleWithZoom) {
          renderSettings.cellBorderRefZoom = 600.0f;
        }
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }

      if (layout.backgroundNoiseSlider.contains(mx, my)) {
        float t = sliderNorm(layout.backgroundNoiseSlider, mx);
        renderSettings.backgroundNoiseAlpha01 = t;
        activeSlider = SLIDER_RENDER_BACKGROUND_NOISE;
        return true;
      }

    }

    // ----- BIOMES -----
    if (renderSectionBiomesOpen) {
      if (layout.biomeFillAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeFillAlphaSlider, mx);
        renderSettings.biomeFillAlpha01 = t;
        activeSlider = SLIDER_RENDER_BIOME_FILL_ALPHA;
        return true;
      }

      if (layout.biomeSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeSatSlider, mx);
        renderSettings.biomeSatScale01 = t;
        activeSlider = SLIDER_RENDER_BIOME_SAT;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.biomeBriSlider != null && layout.biomeBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeBriSlider, mx);
        renderSettings.biomeBriScale01 = t;
        activeSlider = SLIDER_RENDER_BIOME_BRI;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }

      for (int i = 0; i < layout.biomeFillTypeButtons.size(); i++) {
        IntRect b = layout.biomeFillTypeButtons.get(i);
        if (b.contains(mx, my)) {
          if (i == 0) renderSettings.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
          else if (i == 1) renderSettings.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
          else renderSettings.biomeFillType = RenderFillType.RENDER_FILL_PATTERN_BG;
          if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
          markRenderVisualChange();
          return true;
        }
      }

      if (layout.biomeOutlineSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeOutlineSizeSlider, mx);
        renderSettings.biomeOutlineSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_BIOME_OUTLINE_SIZE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.biomeOutlineAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeOutlineAlphaSlider, mx);
        renderSettings.biomeOutlineAlpha01 = t;
        activeSlider = SLIDER_RENDER_BIOME_OUTLINE_ALPHA;
        return true;
      }
      if (layout.biomeOutlineScaleCheckbox != null && layout.biomeOutlineScaleCheckbox.contains(mx, my)) {
        renderSettings.biomeOutlineScaleWithZoom = !renderSettings.biomeOutlineScaleWithZoom;
        if (renderSettings.biomeOutlineScaleWithZoom) renderSettings.biomeOutlineRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateBiomeCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.biomeUnderwaterAlphaSlider != null && layout.biomeUnderwaterAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.biomeUnderwaterAlphaSlider, mx);
        renderSettings.biomeUnderwaterAlpha01 = t;
        activeSlider = SLIDER_RENDER_BIOME_UNDERWATER_ALPHA;
        return true;
      }
    }

    // ----- SHADING -----
    if (renderSectionShadingOpen) {
      if (layout.waterDepthAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterDepthAlphaSlider, mx);
        renderSettings.waterDepthAlpha01 = t;
        activeSlider = SLIDER_RENDER_WATER_DEPTH_ALPHA;
        return true;
      }

      if (layout.lightAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAlphaSlider, mx);
        renderSettings.elevationLightAlpha01 = t;
        activeSlider = SLIDER_RENDER_LIGHT_ALPHA;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightAzimuthSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAzimuthSlider, mx);
        renderSettings.elevationLightAzimuthDeg = constrain(t * 360.0f, 0.0f, 360.0f);
        activeSlider = SLIDER_RENDER_LIGHT_AZIMUTH;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightAltitudeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightAltitudeSlider, mx);
        renderSettings.elevationLightAltitudeDeg = constrain(5.0f + t * 75.0f, 5.0f, 80.0f);
        activeSlider = SLIDER_RENDER_LIGHT_ALTITUDE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightDitherSlider != null && layout.lightDitherSlider.contains(mx, my)) {
        float t = sliderNorm(layout.lightDitherSlider, mx);
        renderSettings.elevationLightDitherPx = constrain(t * 10.0f, 0.0f, 10.0f);
        activeSlider = SLIDER_RENDER_LIGHT_DITHER;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.lightDitherScaleCheckbox != null && layout.lightDitherScaleCheckbox.contains(mx, my)) {
        renderSettings.elevationLightDitherScaleWithZoom = !renderSettings.elevationLightDitherScaleWithZoom;
        if (renderSettings.elevationLightDitherScaleWithZoom) renderSettings.elevationLightDitherRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateLightCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
    }

    // ----- COASTLINES -----
    if (renderSectionCoastlinesOpen) {
      if (layout.waterCoastSizeSlider != null && layout.waterCoastSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterCoastSizeSlider, mx);
        renderSettings.waterCoastSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_WATER_COAST_SIZE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterCoastScaleCheckbox != null && layout.waterCoastScaleCheckbox.contains(mx, my)) {
        renderSettings.waterCoastScaleWithZoom = !renderSettings.waterCoastScaleWithZoom;
        if (renderSettings.waterCoastScaleWithZoom) renderSettings.waterContourRefZoom = 600.0f;
        markRenderVisualChange();
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markExportPreviewDirty();
        return true;
      }

      if (layout.waterCoastAboveZonesCheckbox != null && layout.waterCoastAboveZonesCheckbox.contains(mx, my)) {
        renderSettings.waterCoastAboveZones = !renderSettings.waterCoastAboveZones;
        markRenderVisualChange();
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markExportPreviewDirty();
        return true;
      }
      if (layout.waterContourCoastAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterContourCoastAlphaSlider, mx);
        renderSettings.waterCoastAlpha01 = t;
        syncLegacyWaterContourAlpha(renderSettings);
        activeSlider = SLIDER_RENDER_WATER_CONTOUR_ALPHA;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterContourSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterContourSizeSlider, mx);
        renderSettings.waterContourSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_WATER_CONTOUR_SIZE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterContourScaleCheckbox != null && layout.waterContourScaleCheckbox.contains(mx, my)) {
        renderSettings.waterContourScaleWithZoom = !renderSettings.waterContourScaleWithZoom;
        if (renderSettings.waterContourScaleWithZoom) renderSettings.waterContourRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.waterContourHSB[0].contains(mx, my)) { renderSettings.waterContourHue01 = sliderNorm(layout.waterContourHSB[0], mx); activeSlider = SLIDER_RENDER_WATER_CONTOUR_H; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }
      if (layout.waterContourHSB[1].contains(mx, my)) { renderSettings.waterContourSat01 = sliderNorm(layout.waterContourHSB[1], mx); activeSlider = SLIDER_RENDER_WATER_CONTOUR_S; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }
      if (layout.waterContourHSB[2].contains(mx, my)) { renderSettings.waterContourBri01 = sliderNorm(layout.waterContourHSB[2], mx); activeSlider = SLIDER_RENDER_WATER_CONTOUR_B; if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache(); markRenderVisualChange(); return true; }

      if (layout.waterRippleCountSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleCountSlider, mx);
        renderSettings.waterRippleCount = constrain(round(t * 5.0f), 0, 5);
        activeSlider = SLIDER_RENDER_WATER_RIPPLE_COUNT;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleDistanceSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleDistanceSlider, mx);
        renderSettings.waterRippleDistancePx = constrain(t * 40.0f, 0.0f, 40.0f);
        activeSlider = SLIDER_RENDER_WATER_RIPPLE_DIST;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleAlphaStartSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleAlphaStartSlider, mx);
        renderSettings.waterRippleAlphaStart01 = t;
        activeSlider = SLIDER_RENDER_WATER_RIPPLE_ALPHA_START;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterRippleAlphaEndSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterRippleAlphaEndSlider, mx);
        renderSettings.waterRippleAlphaEnd01 = t;
        activeSlider = SLIDER_RENDER_WATER_RIPPLE_ALPHA_END;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchAngleSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchAngleSlider, mx);
        renderSettings.waterHatchAngleDeg = constrain(-90.0f + t * 180.0f, -90.0f, 90.0f);
        activeSlider = SLIDER_RENDER_WATER_HATCH_ANGLE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchLengthSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchLengthSlider, mx);
        renderSettings.waterHatchLengthPx = constrain(t * 400.0f, 0.0f, 400.0f);
        activeSlider = SLIDER_RENDER_WATER_HATCH_LENGTH;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchSpacingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchSpacingSlider, mx);
        renderSettings.waterHatchSpacingPx = constrain(t * 120.0f, 0.0f, 120.0f);
        activeSlider = SLIDER_RENDER_WATER_HATCH_SPACING;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.waterHatchAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.waterHatchAlphaSlider, mx);
        renderSettings.waterHatchAlpha01 = t;
        activeSlider = SLIDER_RENDER_WATER_HATCH_ALPHA;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateCoastCache();
        markRenderVisualChange();
        return true;
      }
    }

    // ----- ELEVATION -----
    if (renderSectionElevationOpen) {
      if (layout.elevationLinesCountSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesCountSlider, mx);
        renderSettings.elevationLinesCount = constrain(round(t * 24.0f), 0, 24);
        activeSlider = SLIDER_RENDER_ELEV_LINES_COUNT;
        markRenderVisualChange();
        return true;
      }
      if (layout.elevationLinesAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesAlphaSlider, mx);
        renderSettings.elevationLinesAlpha01 = t;
        activeSlider = SLIDER_RENDER_ELEV_LINES_ALPHA;
        return true;
      }

      if (layout.elevationLinesSizeSlider != null && layout.elevationLinesSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.elevationLinesSizeSlider, mx);
        renderSettings.elevationLinesSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_ELEV_LINES_SIZE;
        markRenderVisualChange();
        return true;
      }
      if (layout.elevationLinesScaleCheckbox != null && layout.elevationLinesScaleCheckbox.contains(mx, my)) {
        renderSettings.elevationLinesScaleWithZoom = !renderSettings.elevationLinesScaleWithZoom;
        if (renderSettings.elevationLinesScaleWithZoom) renderSettings.elevationLinesRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
    }
// ----- PATHS -----
    if (renderSectionPathsOpen) {
      if (layout.pathsShowCheckbox.contains(mx, my)) {
        renderSettings.showPaths = !renderSettings.showPaths;
        return true;
      }
       if (layout.pathsScaleWithZoomCheckbox != null && layout.pathsScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.pathScaleWithZoom = !renderSettings.pathScaleWithZoom;
        if (renderSettings.pathScaleWithZoom) renderSettings.pathScaleRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.pathSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.pathSatSlider, mx);
        renderSettings.pathSatScale01 = t;
        activeSlider = SLIDER_RENDER_PATH_SAT;
        return true;
      }
      if (layout.pathBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.pathBriSlider, mx);
        renderSettings.pathBriScale01 = t;
        activeSlider = SLIDER_RENDER_PATH_BRI;
        return true;
      }
    }

    // ----- ZONES -----
    if (renderSectionZonesOpen) {
      if (layout.zoneAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneAlphaSlider, mx);
        renderSettings.zoneStrokeAlpha01 = t;
        activeSlider = SLIDER_RENDER_ZONE_ALPHA;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneSizeSlider != null && layout.zoneSizeSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneSizeSlider, mx);
        renderSettings.zoneStrokeSizePx = constrain(t * 5.0f, 0.0f, 5.0f);
        activeSlider = SLIDER_RENDER_ZONE_SIZE;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneScaleWithZoomCheckbox != null && layout.zoneScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.zoneStrokeScaleWithZoom = !renderSettings.zoneStrokeScaleWithZoom;
        if (renderSettings.zoneStrokeScaleWithZoom) renderSettings.zoneStrokeRefZoom = 600.0f;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.zoneSatSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneSatSlider, mx);
        renderSettings.zoneStrokeSatScale01 = t;
        activeSlider = SLIDER_RENDER_ZONE_SAT;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
      if (layout.zoneBriSlider.contains(mx, my)) {
        float t = sliderNorm(layout.zoneBriSlider, mx);
        renderSettings.zoneStrokeBriScale01 = t;
        activeSlider = SLIDER_RENDER_ZONE_BRI;
        if (mapModel != null && mapModel.renderer != null) mapModel.renderer.invalidateZoneCache();
        markRenderVisualChange();
        return true;
      }
    }
// ----- STRUCTURES -----
    if (renderSectionStructuresOpen) {
      if (layout.structuresShowCheckbox.contains(mx, my)) {
        renderSettings.showStructures = !renderSettings.showStructures;
        return true;
      }
      if (layout.structuresMergeCheckbox.contains(mx, my)) {
        renderSettings.mergeStructures = !renderSettings.mergeStructures;
        return true;
      }
      if (layout.structuresScaleWithZoomCheckbox != null && layout.structuresScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.structureStrokeScaleWithZoom = !renderSettings.structureStrokeScaleWithZoom;
        if (renderSettings.structureStrokeScaleWithZoom) renderSettings.structureStrokeRefZoom = 600.0f;
        markRenderVisualChange();
        markExportPreviewDirty();
        return true;
      }
      if (layout.structuresShadowAlphaSlider.contains(mx, my)) {
        float t = sliderNorm(layout.structuresShadowAlphaSlider, mx);
        renderSettings.structureShadowAlpha01 = t;
        activeSlider = SLIDER_RENDER_STRUCT_SHADOW_ALPHA;
        return true;
      }
    }

    // ----- LABELS -----
    if (renderSectionLabelsOpen) {
      // Arbitrary
      if (layout.labelsArbitraryCheckbox.contains(mx, my)) { renderSettings.showLabelsArbitrary = !renderSettings.showLabelsArbitrary; return true; }
      if (layout.labelsArbSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsArbSizeSlider,mx); renderSettings.labelSizeArbPx = round(constrain(8 + t*32, 4, 80)); activeSlider = SLIDER_RENDER_LABEL_SIZE_ARBITRARY; return true; }

      // Zones
      if (layout.labelsZonesCheckbox.contains(mx, my)) { renderSettings.showLabelsZones = !renderSettings.showLabelsZones; return true; }
      if (layout.labelsZoneSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsZoneSizeSlider,mx); renderSettings.labelSizeZonePx = round(constrain(8 + t*32, 4, 80)); activeSlider = SLIDER_RENDER_LABEL_SIZE_ZONES; return true; }

      // Paths
      if (layout.labelsPathsCheckbox.contains(mx, my)) { renderSettings.showLabelsPaths = !renderSettings.showLabelsPaths; return true; }
      if (layout.labelsPathSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsPathSizeSlider,mx); renderSettings.labelSizePathPx = round(constrain(8 + t*32, 4, 80)); activeSlider = SLIDER_RENDER_LABEL_SIZE_PATHS; return true; }

      // Structures
      if (layout.labelsStructuresCheckbox.contains(mx, my)) { renderSettings.showLabelsStructures = !renderSettings.showLabelsStructures; return true; }
      if (layout.labelsScaleWithZoomCheckbox != null && layout.labelsScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.labelScaleWithZoom = !renderSettings.labelScaleWithZoom;
        if (renderSettings.labelScaleWithZoom) renderSettings.labelScaleRefZoom = 600f;
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsOutlineScaleWithZoomCheckbox != null && layout.labelsOutlineScaleWithZoomCheckbox.contains(mx, my)) {
        renderSettings.labelOutlineScaleWithZoom = !renderSettings.labelOutlineScaleWithZoom;
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsScaleWithZoomCheckbox != null &&
          mx >= layout.labelsScaleWithZoomCheckbox.x + layout.labelsScaleWithZoomCheckbox.w + 8 &&
          mx <= layout.labelsScaleWithZoomCheckbox.x + layout.labelsScaleWithZoomCheckbox.w + 8 + 80 &&
          my >= layout.labelsScaleWithZoomCheckbox.y && my <= layout.labelsScaleWithZoomCheckbox.y + 14) {
        // Toggle between 1.0 and current Zoom
        if (renderSettings.labelScaleRefZoom != 1.0f) {
          renderSettings.labelScaleRefZoom = 1.0f; // 1:1
        } else {
          renderSettings.labelScaleRefZoom = max(0.1f, viewport.zoom);
        }
        markExportPreviewDirty();
        return true;
      }
      if (layout.labelsStructSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsStructSizeSlider,mx); renderSettings.labelSizeStructPx = round(constrain(8 + t*32, 4, 80)); activeSlider = SLIDER_RENDER_LABEL_SIZE_STRUCTS; return true; }

      // Outline
      if (layout.labelsOutlineAlphaSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsOutlineAlphaSlider,mx); renderSettings.labelOutlineAlpha01 = t; activeSlider = SLIDER_RENDER_LABEL_OUTLINE_ALPHA; return true; }
      if (layout.labelsOutlineSizeSlider.contains(mx, my)) { float t=sliderNorm(layout.labelsOutlineSizeSlider,mx); renderSettings.labelOutlineSizePx = round(constrain(t*16, 0, 16)); activeSlider = SLIDER_RENDER_LABEL_OUTLINE_SIZE;
        return true; }

      if (layout.labelsFontSelector != null && layout.labelsFontSelector.contains(mx, my)) {
        if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) {
          int n = max(1, LABEL_FONT_OPTIONS.length - 1);
          float t = sliderNorm(layout.labelsFontSelector, mx);
          int idx = constrain(round(t * n), 0, LABEL_FONT_OPTIONS.length - 1);
          renderSettings.labelFontIndex = idx;
          activeSlider = SLIDER_RENDER_LABEL_FONT;
          if (mapModel != null && mapModel.renderer != null) mapModel.renderer.fontPrepNeeded = true;
          return true;
        }
      }

    }

    // ----- GENERAL -----
    if (renderSectionGeneralOpen) {
      if (layout.exportPaddingSlider.contains(mx, my)) {
        float t = sliderNorm(layout.exportPaddingSlider, mx);
        renderSettings.exportPaddingPct = constrain(t * 0.10f, 0.0f, 0.10f);
        renderPaddingPct = renderSettings.exportPaddingPct;
        activeSlider = SLIDER_RENDER_PADDING;
        markExportPreviewDirty();
        return true;
      }
      if (layout.antialiasCheckbox.contains(mx, my)) {
        renderSettings.antialiasing = !renderSettings.antialiasing;
        // Force cache rebuild
        if (mapModel != null && mapModel.renderer != null) {
          mapModel.renderer.invalidateCoastCache();
          mapModel.renderer.invalidateBiomeCache();
          mapModel.renderer.invalidateZoneCache();
          mapModel.renderer.invalidateLightCache();
        }
        markRenderDirty();
        return true;
      }
      if (layout.presetSelector.contains(mx, my) && renderPresets != null && renderPresets.length > 0) {
        int n = max(1, renderPresets.length - 1);
        float t = sliderNorm(layout.presetSelector, mx);
        int idx = constrain(round(t * n), 0, renderPresets.length - 1);
        renderSettings.activePresetIndex = idx;
        activeSlider = SLIDER_RENDER_PRESET_SELECT;
        return true;
      }
      if (queueButtonAction(layout.presetApplyBtn, new Runnable() { public void run() { applyRenderPreset(renderSettings.activePresetIndex); } })) {
        return true;
      }

    }

    return false;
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
            exportScale = max(0.1f, viewport.zoom / DEFAULT_VIEW_ZOOM);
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
            activeSlider = SLIDER_ELEV_SEA;
            return true;
        }
        if (layout.radiusSlider.contains(mx, my)) {
            float t = sliderNorm(layout.radiusSlider, mx);
            elevationBrushRadius = constrain(0.01f + t * (0.2f - 0.01f), 0.01f, 0.20f);
            activeSlider = SLIDER_ELEV_RADIUS; return true;
        }
        if (layout.strengthSlider.contains(mx, my)) {
            float t = sliderNorm(layout.strengthSlider, mx);
            elevationBrushStrength = constrain(0.005f + t * (0.2f - 0.005f), 0.005f, 0.20f);
            activeSlider = SLIDER_ELEV_STRENGTH; return true;
        }
        if (queueButtonAction(layout.raiseBtn, new Runnable() { public void run() { elevationBrushRaise = true; }})) return true;
        if (queueButtonAction(layout.lowerBtn, new Runnable() { public void run() { elevationBrushRaise = false; }})) return true;
        if (layout.noiseSlider.contains(mx, my)) {
            float t = sliderNorm(layout.noiseSlider, mx);
            elevationNoiseScale = constrain(1.0f + t * (12.0f - 1.0f), 1.0f, 12.0f);
            activeSlider = SLIDER_ELEV_NOISE; return true;
        }
        if (queueButtonAction(layout.perlinBtn, new Runnable() { public void run() {
            noiseSeed((int) random(Integer.MAX_VALUE));
            mapModel.generateElevationNoise(elevationNoiseScale, 1.0f, seaLevel);
        }})) return true;
        if (queueButtonAction(layout.varyBtn, new Runnable() { public void run() {
            noiseSeed((int) random(Integer.MAX_VALUE));
            mapModel.addElevationVariation(elevationNoiseScale, 0.2f, seaLevel);
        }})) return true;
        if (queueButtonAction(layout.plateauBtn, new Runnable() { public void run() {
            mapModel.makePlateaus(seaLevel);
        }})) return true;
        return false;
    }

  public RenderPreset[] buildDefaultRenderPresets() {
    ArrayList<RenderPreset> presets = new ArrayList<RenderPreset>();

    RenderSettings s;

    s = new RenderSettings();
    // Default
    s.landHue01 = 0.0f;
    s.landSat01 = 0.0f;
    s.landBri01 = 0.85f;
    s.waterHue01 = 0.55f;
    s.waterSat01 = 0.55f;
    s.waterBri01 = 0.55f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.1f;
    s.biomeFillAlpha01 = 0.5f;
    s.biomeSatScale01 = 1.0f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.5f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.1f;
    s.waterDepthAlpha01 = 0.75f;
    s.elevationLightAlpha01 = 0.75f;
    s.elevationLightAzimuthDeg = 220;
    s.elevationLightAltitudeDeg = 45;
    s.elevationLightDitherPx = 3;
    s.elevationLightDitherScaleWithZoom = true;
    s.elevationLightDitherRefZoom = 600;
    s.waterContourSizePx = 2;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 5;
    s.waterContourHue01 = 0.6f;
    s.waterContourSat01 = 0.0f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = true;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 1;
    s.waterRippleAlphaEnd01 = 0.3f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 5.0f;
    s.waterHatchSpacingPx = 4.0f;
    s.waterHatchAlpha01 = 0.0f;
    s.elevationLinesCount = 0;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.3f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 1;
    s.pathBriScale01 = 1;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 0.75f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0.75f;
    s.zoneStrokeBriScale01 = 1;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = true;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.2f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = true;
    s.labelOutlineAlpha01 = 1;
    s.labelOutlineSizePx = 2;
    s.labelSizeArbPx = 19;
    s.labelSizeZonePx = 17;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 14;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 4;
    s.exportPaddingPct = 0.015f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Default", s));

    s = new RenderSettings();
    // Satellite
    s.landHue01 = 0.2f;
    s.landSat01 = 0.1f;
    s.landBri01 = 0.9f;
    s.waterHue01 = 0.6f;
    s.waterSat01 = 0.2f;
    s.waterBri01 = 0.4f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 0.8f;
    s.biomeSatScale01 = 0.4f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 0.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.8f;
    s.elevationLightAlpha01 = 0.6f;
    s.elevationLightAzimuthDeg = 200;
    s.elevationLightAltitudeDeg = 60;
    s.elevationLightDitherPx = 3;
    s.elevationLightDitherScaleWithZoom = true;
    s.elevationLightDitherRefZoom = 600;
    s.waterContourSizePx = 5;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 0;
    s.waterContourHue01 = 0.6f;
    s.waterContourSat01 = 0.3f;
    s.waterContourBri01 = 0.6f;
    s.waterContourAlpha01 = 0.3f;
    s.waterCoastAlpha01 = 0.3f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.25f;
    s.waterRippleAlphaEnd01 = 0.08f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 0;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.0f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0.7f;
    s.pathBriScale01 = 1.0f;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 0.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0;
    s.zoneStrokeBriScale01 = 0;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = false;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.2f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = false;
    s.showLabelsZones = false;
    s.showLabelsPaths = false;
    s.showLabelsStructures = false;
    s.labelOutlineAlpha01 = 0;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.01f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Satellite", s));

    s = new RenderSettings();
    // Geographic
    s.landHue01 = 0.2f;
    s.landSat01 = 0.0f;
    s.landBri01 = 1.0f;
    s.waterHue01 = 0.6f;
    s.waterSat01 = 0.7f;
    s.waterBri01 = 0.6f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 1.0f;
    s.biomeSatScale01 = 0.75f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.3f;
    s.elevationLightAlpha01 = 0.3f;
    s.elevationLightAzimuthDeg = 280;
    s.elevationLightAltitudeDeg = 15;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 2.5f;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 0;
    s.waterContourHue01 = 0.6f;
    s.waterContourSat01 = 0.25f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.9f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 10;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.6f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 1.0f;
    s.pathBriScale01 = 1.0f;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 0.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0;
    s.zoneStrokeBriScale01 = 0;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = false;
    s.mergeStructures = false;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.2f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = false;
    s.labelOutlineAlpha01 = 1;
    s.labelOutlineSizePx = 2;
    s.labelSizeArbPx = 16;
    s.labelSizeZonePx = 17;
    s.labelSizePathPx = 15;
    s.labelSizeStructPx = 14;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 2;
    s.exportPaddingPct = 0.02f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Geographic", s));

    s = new RenderSettings();
    // Grey
    s.landHue01 = 0.1f;
    s.landSat01 = 0.0f;
    s.landBri01 = 1.0f;
    s.waterHue01 = 0.0f;
    s.waterSat01 = 0.0f;
    s.waterBri01 = 0.25f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 1.0f;
    s.biomeSatScale01 = 0.0f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.5f;
    s.elevationLightAlpha01 = 0.25f;
    s.elevationLightAzimuthDeg = 220;
    s.elevationLightAltitudeDeg = 25;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 3;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 0;
    s.waterContourHue01 = 0.0f;
    s.waterContourSat01 = 0.0f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.8f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 4;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.25f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0;
    s.pathBriScale01 = 1;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 0.7f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0;
    s.zoneStrokeBriScale01 = 0;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = false;
    s.structureSatScale01 = 0;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.25f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = true;
    s.labelOutlineAlpha01 = 0.8f;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.015f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Grey", s));

    s = new RenderSettings();
    // Bitmap
    s.landHue01 = 0.1f;
    s.landSat01 = 0.0f;
    s.landBri01 = 1.0f;
    s.waterHue01 = 0.0f;
    s.waterSat01 = 0.0f;
    s.waterBri01 = 1.0f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 1.0f;
    s.biomeSatScale01 = 0.0f;
    s.biomeBriScale01 = 0.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.0f;
    s.elevationLightAlpha01 = 0.0f;
    s.elevationLightAzimuthDeg = 220;
    s.elevationLightAltitudeDeg = 45;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 2;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 4;
    s.waterContourHue01 = 0.0f;
    s.waterContourSat01 = 0.0f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.8f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = -40.0f;
    s.waterHatchLengthPx = 8.0f;
    s.waterHatchSpacingPx = 4.0f;
    s.waterHatchAlpha01 = 1.0f;
    s.elevationLinesCount = 2;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 1.0f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0;
    s.pathBriScale01 = 1;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 1.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0;
    s.zoneStrokeBriScale01 = 0;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = false;
    s.structureSatScale01 = 0;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 1.0f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = true;
    s.labelOutlineAlpha01 = 1.0f;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.015f;
    s.antialiasing = false;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Bitmap", s));

    s = new RenderSettings();
    // Much
    s.landHue01 = 0.1f;
    s.landSat01 = 0.1f;
    s.landBri01 = 0.8f;
    s.waterHue01 = 0.6f;
    s.waterSat01 = 0.7f;
    s.waterBri01 = 0.2f;
    s.cellBorderAlpha01 = 0.05f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 0.3f;
    s.biomeSatScale01 = 0.9f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
    s.biomeOutlineSizePx = 2.0f;
    s.biomeOutlineAlpha01 = 0.9f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 1.0f;
    s.waterDepthAlpha01 = 1.0f;
    s.elevationLightAlpha01 = 0.4f;
    s.elevationLightAzimuthDeg = 250;
    s.elevationLightAltitudeDeg = 10;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 2;
    s.waterRippleCount = 4;
    s.waterRippleDistancePx = 6;
    s.waterContourHue01 = 0.6f;
    s.waterContourSat01 = 1.0f;
    s.waterContourBri01 = 0.3f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.8f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 16;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.3f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = false;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 1;
    s.pathBriScale01 = 1;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 0.5f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0.8f;
    s.zoneStrokeBriScale01 = 0.2f;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = true;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.4f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = true;
    s.labelOutlineAlpha01 = 0.9f;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.02f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Much", s));

    s = new RenderSettings();
    // Administrative
    s.landHue01 = 0.2f;
    s.landSat01 = 0.0f;
    s.landBri01 = 1.0f;
    s.waterHue01 = 0.6f;
    s.waterSat01 = 0.7f;
    s.waterBri01 = 0.5f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 0.3f;
    s.biomeSatScale01 = 0.3f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 1.0f;
    s.waterDepthAlpha01 = 0.0f;
    s.elevationLightAlpha01 = 0.0f;
    s.elevationLightAzimuthDeg = 0;
    s.elevationLightAltitudeDeg = 10;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 2;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 0;
    s.waterContourHue01 = 0.5f;
    s.waterContourSat01 = 0.25f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 0.5f;
    s.waterCoastAlpha01 = 0.5f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.35f;
    s.waterRippleAlphaEnd01 = 0.15f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 0;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 0.1f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0.8f;
    s.pathBriScale01 = 1.0f;
    s.showPaths = true;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 1.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 1;
    s.zoneStrokeBriScale01 = 1;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = true;
    s.mergeStructures = true;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.2f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = true;
    s.showLabelsZones = true;
    s.showLabelsPaths = true;
    s.showLabelsStructures = true;
    s.labelOutlineAlpha01 = 1;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.015f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Administrative", s));

    s = new RenderSettings();
    // Simple
    s.landHue01 = 0.1f;
    s.landSat01 = 0.1f;
    s.landBri01 = 1.0f;
    s.waterHue01 = 0.6f;
    s.waterSat01 = 0.7f;
    s.waterBri01 = 0.5f;
    s.cellBorderAlpha01 = 0.0f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = true;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 1.0f;
    s.biomeSatScale01 = 1.0f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_COLOR;
    s.biomeOutlineSizePx = 1.0f;
    s.biomeOutlineAlpha01 = 0.0f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.0f;
    s.elevationLightAlpha01 = 0.0f;
    s.elevationLightAzimuthDeg = 0;
    s.elevationLightAltitudeDeg = 10;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 3;
    s.waterRippleCount = 0;
    s.waterRippleDistancePx = 0;
    s.waterContourHue01 = 0.5f;
    s.waterContourSat01 = 0.25f;
    s.waterContourBri01 = 0.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.8f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 0;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 1.0f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0.8f;
    s.pathBriScale01 = 1.0f;
    s.showPaths = false;
    s.pathScaleWithZoom = true;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 1.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 1;
    s.zoneStrokeBriScale01 = 1;
    s.zoneStrokeScaleWithZoom = true;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = false;
    s.mergeStructures = true;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.2f;
    s.structureStrokeScaleWithZoom = true;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = false;
    s.showLabelsZones = false;
    s.showLabelsPaths = false;
    s.showLabelsStructures = false;
    s.labelOutlineAlpha01 = 1;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.015f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Simple", s));

    s = new RenderSettings();
    // Rocky
    s.landHue01 = 0.7f;
    s.landSat01 = 1.0f;
    s.landBri01 = 0.4f;
    s.waterHue01 = 0.1f;
    s.waterSat01 = 1.0f;
    s.waterBri01 = 1.0f;
    s.cellBorderAlpha01 = 0.8f;
    s.cellBorderSizePx = 1;
    s.cellBorderScaleWithZoom = false;
    s.cellBorderRefZoom = 600;
    s.backgroundNoiseAlpha01 = 0.0f;
    s.biomeFillAlpha01 = 0.7f;
    s.biomeSatScale01 = 1.0f;
    s.biomeBriScale01 = 1.0f;
    s.biomeFillType = RenderFillType.RENDER_FILL_PATTERN;
    s.biomeOutlineSizePx = 4.0f;
    s.biomeOutlineAlpha01 = 0.3f;
    s.biomeOutlineScaleWithZoom = true;
    s.biomeOutlineRefZoom = 600;
    s.biomeUnderwaterAlpha01 = 0.0f;
    s.waterDepthAlpha01 = 0.6f;
    s.elevationLightAlpha01 = 1.0f;
    s.elevationLightAzimuthDeg = 300;
    s.elevationLightAltitudeDeg = 70;
    s.elevationLightDitherPx = 0;
    s.waterContourSizePx = 4;
    s.waterRippleCount = 5;
    s.waterRippleDistancePx = 20;
    s.waterContourHue01 = 0.1f;
    s.waterContourSat01 = 1.0f;
    s.waterContourBri01 = 1.0f;
    s.waterContourAlpha01 = 1.0f;
    s.waterCoastAlpha01 = 1.0f;
    s.waterCoastSizePx = 2.0f;
    s.waterCoastScaleWithZoom = true;
    s.waterCoastAboveZones = false;
    s.waterContourScaleWithZoom = true;
    s.waterContourRefZoom = 600;
    s.waterRippleAlphaStart01 = 0.8f;
    s.waterRippleAlphaEnd01 = 0.25f;
    s.waterHatchAngleDeg = 0;
    s.waterHatchLengthPx = 0;
    s.waterHatchSpacingPx = 12;
    s.waterHatchAlpha01 = 0;
    s.elevationLinesCount = 24;
    s.elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
    s.elevationLinesAlpha01 = 1.0f;
    s.elevationLinesSizePx = 1.0f;
    s.elevationLinesScaleWithZoom = true;
    s.elevationLinesRefZoom = 600;
    s.pathSatScale01 = 0.3f;
    s.pathBriScale01 = 1.0f;
    s.showPaths = false;
    s.pathScaleWithZoom = false;
    s.pathScaleRefZoom = 600;
    s.zoneStrokeAlpha01 = 1.0f;
    s.zoneStrokeSizePx = 2;
    s.zoneStrokeSatScale01 = 0.3f;
    s.zoneStrokeBriScale01 = 0.5f;
    s.zoneStrokeScaleWithZoom = false;
    s.zoneStrokeRefZoom = 600;
    s.showStructures = false;
    s.mergeStructures = true;
    s.structureSatScale01 = 1;
    s.structureAlphaScale01 = 1;
    s.structureShadowAlpha01 = 0.25f;
    s.structureStrokeScaleWithZoom = false;
    s.structureStrokeRefZoom = 600;
    s.showLabelsArbitrary = false;
    s.showLabelsZones = false;
    s.showLabelsPaths = false;
    s.showLabelsStructures = false;
    s.labelOutlineAlpha01 = 0.3f;
    s.labelOutlineSizePx = 1;
    s.labelSizeArbPx = 12;
    s.labelSizeZonePx = 14;
    s.labelSizePathPx = 12;
    s.labelSizeStructPx = 12;
    s.labelScaleWithZoom = true;
    s.labelScaleRefZoom = 600;
    s.labelOutlineScaleWithZoom = true;
    s.labelFontIndex = 0;
    s.exportPaddingPct = 0.0f;
    s.antialiasing = true;
    s.activePresetIndex = 0;
    presets.add(new RenderPreset("Rocky", s));

    RenderPreset[] result = new RenderPreset[presets.size()];
    presets.toArray(result);
    return result;
  }

    public void initTooltipTexts() {
        TOOLTIP_TEXTS.clear();
        // workspace buttons (main tool tabs)
        TOOLTIP_TEXTS.put("tool_cells", "Work on cells placement.");
        TOOLTIP_TEXTS.put("tool_elevation", "Work on topography.");
        TOOLTIP_TEXTS.put("tool_biomes", "Work on natural regions.");
        TOOLTIP_TEXTS.put("tool_zones", "Work on arbitrary administrative regions.");
        TOOLTIP_TEXTS.put("tool_paths", "Work on routes and rivers.");
        TOOLTIP_TEXTS.put("tool_structures", "Work on constructed elements.");
        TOOLTIP_TEXTS.put("tool_labels", "Work on additional texts.");
        TOOLTIP_TEXTS.put("tool_rendering", "Work on colors, style, display rules.");
        TOOLTIP_TEXTS.put("tool_export", "Export as a file.");

        // cells panel
        TOOLTIP_TEXTS.put("site_density", "Number of cells to place to seed the world space.");
        TOOLTIP_TEXTS.put("site_fuzz", "Add random jitter to the placement.");
        TOOLTIP_TEXTS.put("site_mode", "Choose the placement algorithm:\n- grid: simple squares\n- poisson-disc: evenly spaced but organic\n- hexagonal: honeycomb layout.");
        TOOLTIP_TEXTS.put("sites_generate", "Rebuild all site seeds using the chosen parameters.");
        TOOLTIP_TEXTS.put("sites_keep", "Keep properties preserves properties such as biome assignement while regenerating cells.");
        TOOLTIP_TEXTS.put("sites_reset_all", "Clear all data: cells, zones, biomes, paths, structures, labels.");

        // elevation panel
        TOOLTIP_TEXTS.put("elevation_water_level", "Sets sea level.");
        TOOLTIP_TEXTS.put("elevation_brush_radius", "Brush radius.");
        TOOLTIP_TEXTS.put("elevation_brush_strength", "Brush strength.");
        TOOLTIP_TEXTS.put("elevation_raise", "Brush adds altitude. \nWill normalize emerged lands if maximum is exeeded.");
        TOOLTIP_TEXTS.put("elevation_lower", "Brush lowers altitude.  \nWill normalize submerged lands if minimum is exeeded.");
        TOOLTIP_TEXTS.put("elevation_noise", "Change frequency of Perlin noise when using Generate or Vary. \nHigh values = more details.");
        TOOLTIP_TEXTS.put("elevation_generate_perlin", "Generate terrain from Perlin noise.");
        TOOLTIP_TEXTS.put("elevation_vary", "Apply subtle random offsets to the current elevation.");
        TOOLTIP_TEXTS.put("elevation_plateau", "Create random flatter areas on the current elevation set.");

        // biomes panel
        TOOLTIP_TEXTS.put("biome_gen_mode",
            "Choose generation modes: "
                + "\n- Propagation: expand seeds from every biome using a set of rules "
                + "\n- Reset: fills entire map with selected biome "
                + "\n- Fill gaps: replaces regions set to None by extending nearby regions "
                + "\n- Replace gaps: replaces None reginos by new biomes "
                + "\n- Fill under: sets cells under value threshold to selected biome "
                + "\n- Fill above: sets cells above value threshold to selected biome "
                + "\n- Extend: increases selected biome sizes "
                + "\n- Shrink: decreases selected biome sizes "
                + "\n- Spots: adds a spot of selected biome somewhere "
                + "\n- Vary: move some cells around "
                + "\n- Beaches : set selected biome region somewhere near coastlines "
                + "\n- Full : arbitrary multiphase generation process"
        );
        TOOLTIP_TEXTS.put("biome_gen_apply", "Execute the selected generation method using the chosen value.");
        TOOLTIP_TEXTS.put("biome_value_water", "Sync the value slider with the current sea level.");
        TOOLTIP_TEXTS.put("biome_paint", "Paint selected biome while dragging with the brush.");
        TOOLTIP_TEXTS.put("biome_fill", "Fill the clicked region with the selected biome type.");
        TOOLTIP_TEXTS.put("biome_add", "Add a new biome type.");
        TOOLTIP_TEXTS.put("biome_remove", "Remove the selected biome type.");
        TOOLTIP_TEXTS.put("biome_name", "Edit biome name.");
        TOOLTIP_TEXTS.put("biome_hue", "Adjust hue for selected biome type.");
        TOOLTIP_TEXTS.put("biome_brush", "Brush radius.");
        TOOLTIP_TEXTS.put("biome_palette", "Select this biome type.");

        // zones panel
        TOOLTIP_TEXTS.put("zones_reset", "Remove all zones.");
        TOOLTIP_TEXTS.put("zones_regenerate", "Generated a new arrangement of zones.");
        TOOLTIP_TEXTS.put("zones_brush", "Brush radius.");
        TOOLTIP_TEXTS.put("zones_exclude_water", "Exclude water from the selected zone. \nExclude from all zones if no zone selected.");
        TOOLTIP_TEXTS.put("zones_exclusive", "Prevent any zone to overlap selected one. \nKeep each cell assigned to a single zone if no zone selected.");
        TOOLTIP_TEXTS.put("zones_four_color", "Attempt to recolor the graph so touching zones use four distinct colors. \nMight not succeed in overlapping scenarios.");
        TOOLTIP_TEXTS.put("zones_list_new", "Create a new zone entry.");
        TOOLTIP_TEXTS.put("zones_list_deselect", "Deselect any active zone.");

        // paths panel
        TOOLTIP_TEXTS.put("paths_route_mode", "Route mode: \n- Ends : straight lines \n- Pathfind : terrain-aware routes");
        TOOLTIP_TEXTS.put("paths_flattest", "Set how much to prefer flat routes over slopes when pathfinding.");
        TOOLTIP_TEXTS.put("paths_avoid_water", "Avoid going through seas when pathfinding.");
        TOOLTIP_TEXTS.put("paths_eraser", "Remove segments by dragging the brush.");
        TOOLTIP_TEXTS.put("paths_list_new", "Create a new path using selected path type.");
        TOOLTIP_TEXTS.put("paths_list_deselect", "Deselect any path.");

        // render panel > paths
        TOOLTIP_TEXTS.put("render_paths_bri", "Scale path brightness for rendering/export.");
        TOOLTIP_TEXTS.put("render_paths_sat", "Scale path saturation for rendering/export.");
        TOOLTIP_TEXTS.put("render_paths_show", "Toggle rendering/export of all paths.");

        // render panel > topography
        TOOLTIP_TEXTS.put("render_light_dither", "Add slight dithering to elevation light to break banding.");
        TOOLTIP_TEXTS.put("render_land_h", "Adjust land hue (HSB).");
        TOOLTIP_TEXTS.put("render_land_s", "Adjust land saturation (HSB).");
        TOOLTIP_TEXTS.put("render_land_b", "Adjust land brightness (HSB).");
        TOOLTIP_TEXTS.put("render_water_h", "Adjust water hue (HSB).");
        TOOLTIP_TEXTS.put("render_water_s", "Adjust water saturation (HSB).");
        TOOLTIP_TEXTS.put("render_water_b", "Adjust water brightness (HSB).");
        TOOLTIP_TEXTS.put("render_cell_borders",  "Alpha for cell borders in rendering/export.");
        TOOLTIP_TEXTS.put("render_noise_alpha","Alpha of background noise texture.");

        TOOLTIP_TEXTS.put("render_biome_fill_alpha", "Opacity of biome fills on land.");
        TOOLTIP_TEXTS.put("render_biome_underwater_alpha", "Opacity of underwater biome fills.");
        TOOLTIP_TEXTS.put("render_biome_sat", "Scale biome saturation.");
        TOOLTIP_TEXTS.put("render_biome_bri", "Scale biome brightness.");
        TOOLTIP_TEXTS.put("render_biome_fill_type", "Choose biome fill: flat color, pattern, or pattern over color.");
        TOOLTIP_TEXTS.put("render_biome_outline_size", "Stroke width for biome outlines.");
        TOOLTIP_TEXTS.put("render_biome_outline_alpha", "Alpha for biome outlines.");

        TOOLTIP_TEXTS.put("render_water_depth_alpha", "Alpha for water depth shading.");

        TOOLTIP_TEXTS.put("render_light_alpha", "Alpha for elevation light overlay.");
        TOOLTIP_TEXTS.put("render_light_azimuth","Azimuth (0-360 deg) of elevation light.");
        TOOLTIP_TEXTS.put("render_light_altitude","Altitude (5-80 deg) of elevation light.");

        TOOLTIP_TEXTS.put("render_water_contour_size", "Stroke width for coastline outline.");
        TOOLTIP_TEXTS.put("render_water_ripple_count",  "Number of water ripples.");
        TOOLTIP_TEXTS.put("render_water_ripple_dist", "Spacing between water ripples (px).");
        TOOLTIP_TEXTS.put("render_water_contour_h", "Water contour hue.");
        TOOLTIP_TEXTS.put("render_water_contour_s", "Water contour saturation.");
        TOOLTIP_TEXTS.put("render_water_contour_b", "Water contour brightness.");
        TOOLTIP_TEXTS.put("render_water_coast_alpha","Alpha for immediate coastline stroke.");
        TOOLTIP_TEXTS.put("render_water_hatch_angle", "Angle for water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_length", "Length of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_spacing", "Spacing of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_alpha","Alpha of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_ripple_alpha_start", "Alpha near shore ripple.");
        TOOLTIP_TEXTS.put("render_water_ripple_alpha_end","Alpha for farthest ripple.");

        TOOLTIP_TEXTS.put("render_elev_lines_count", "Number of elevation contour lines.");
        TOOLTIP_TEXTS.put("render_elev_lines_alpha", "Alpha of elevation contour lines.");

        // render panel > zones
        TOOLTIP_TEXTS.put("render_zone_alpha",  "Alpha of zone outlines.");
        TOOLTIP_TEXTS.put("render_zone_size",  "Stroke width of zone outlines.");
        TOOLTIP_TEXTS.put("render_zone_sat",  "Zone outline saturation scale.");
        TOOLTIP_TEXTS.put("render_zone_bri",  "Zone outline brightness scale.");

        // render panel > structures
        TOOLTIP_TEXTS.put("render_struct_show", "Toggle rendering/export of structures.");
        TOOLTIP_TEXTS.put("render_struct_merge", "Merge structures (if supported).");
        TOOLTIP_TEXTS.put("render_struct_shadow",  "Alpha of structure shadows.");

        // render panel > labels
        TOOLTIP_TEXTS.put("render_labels_arbitrary", "Toggle arbitrary labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_zones", "Toggle zone labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_paths", "Toggle path labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_structures", "Toggle structure labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_arbitrary", "Pixel size for arbitrary labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_zone", "Pixel size for zone labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_path", "Pixel size for path labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_struct", "Pixel size for structure labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_font", "Font used for all labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_outline", "Alpha of label outlines.");
        TOOLTIP_TEXTS.put("render_labels_outline_size", "Pixel size of label outlines.");

        // render panel > export/antialias
        TOOLTIP_TEXTS.put("render_export_padding", "Padding ratio used for render/export crops.");
        TOOLTIP_TEXTS.put("render_antialias", "Toggle antialiasing for rendering/export.");
        TOOLTIP_TEXTS.put("render_preset_apply", "Apply the selected render preset.");

        // paths panel extras
        TOOLTIP_TEXTS.put("paths_type_add", "Add another path type palette entry.");
        TOOLTIP_TEXTS.put("paths_type_remove", "Remove the selected path type. \nExisting paths keep their parameters.");
        TOOLTIP_TEXTS.put("paths_palette", "Select a path type preset.");
        TOOLTIP_TEXTS.put("paths_type_name", "Edit name of active path type.");
        TOOLTIP_TEXTS.put("paths_type_hue", "Set hue for the active path type.");
        TOOLTIP_TEXTS.put("paths_type_weight", "Set stroke width for active path type.");
        TOOLTIP_TEXTS.put("paths_min_weight", "Clamp how thin the tapered path can become.");
        TOOLTIP_TEXTS.put("paths_taper", "End of path touching the sea will appear with a bigger stroke width than the other end.");
        TOOLTIP_TEXTS.put("paths_generate", "Auto-generate rivers, roads, and bridges.");

        // structures panel
        TOOLTIP_TEXTS.put("snap_water", "Snap to sea when placing new structures.");
        TOOLTIP_TEXTS.put("snap_biomes", "Snap to frontiers bewteen biomes when placing new structures.");
        TOOLTIP_TEXTS.put("snap_underwater_biomes", "Snap to underwater biomes when placing new structures.");

        TOOLTIP_TEXTS.put("snap_zones", "Snap to zone lines when placing new structures.");
        TOOLTIP_TEXTS.put("snap_paths", "Snap to paths when placing new structures.");
        TOOLTIP_TEXTS.put("snap_structures", "Snap to other structures when placing new structures.");
        TOOLTIP_TEXTS.put("snap_elevation", "Snap to the elevation contours defined by the divisions slider.");
        TOOLTIP_TEXTS.put("snap_elevation_divisions",  "Number of elevation grid lines for snapping.");

        TOOLTIP_TEXTS.put("structures_size", "Structure size of upcoming structures.");
        TOOLTIP_TEXTS.put("structures_angle", "Angle offset for placed structure.");
        TOOLTIP_TEXTS.put("structures_ratio",  "Ratio bewteen vertical and horizontal dimensions, when applicable.");
        TOOLTIP_TEXTS.put("structures_shape",  "Shape of upcoming structures.");
        TOOLTIP_TEXTS.put("structures_snap_mode", "Define how structures are snapped: "
                + "\n- none : no snapping "
                + "\n- next : like houses next to a road "
                + "\n- center : right in the middle of snapping guide");

        TOOLTIP_TEXTS.put("structures_deselect", "Deselect any selected structure.");
        TOOLTIP_TEXTS.put("structures_detail_name", "Click to rename selected structure.");
        TOOLTIP_TEXTS.put("structures_detail_size", "Selected structure's size.");
        TOOLTIP_TEXTS.put("structures_detail_angle", "Selected structure's angle.");
        TOOLTIP_TEXTS.put("structures_detail_hue", "Selected structure hue.");
        TOOLTIP_TEXTS.put("structures_detail_alpha", "Selected structure transparency.");
        TOOLTIP_TEXTS.put("structures_detail_sat", "Selected structure saturation.");
        TOOLTIP_TEXTS.put("structures_detail_stroke", "Selected structure's outlines width.");

        // labels panel
        TOOLTIP_TEXTS.put("labels_deselect", "Deselect currently edited label.");
        TOOLTIP_TEXTS.put("labels_size", "Text height.");

        // render preset and export
        TOOLTIP_TEXTS.put("render_preset",  "Drag the slider to pick a preset and hit Apply to swap render.");
        TOOLTIP_TEXTS.put("export_png", "Export the current view as a PNG.");
        TOOLTIP_TEXTS.put("export_scale", "Multiply the output raster size.");
        TOOLTIP_TEXTS.put("export_map_json", "Export full map data to JSON (exports/map_latest.json).");
        TOOLTIP_TEXTS.put("import_map_json", "Import map data from exports/map_latest.json.");
        TOOLTIP_TEXTS.put("export_svg", "Export a simplified layered SVG (background, borders, paths, structures, labels, legend).");
        TOOLTIP_TEXTS.put("export_geojson", "Export map features (zones, paths, structures, labels) as GeoJSON FeatureCollection.");


    }
    public String tooltipFor(String key) {
        if (key == null) return null;
        if ("biome_gen_value".equals(key)) {
            return tooltipForBiomeValue();
        }
        return TOOLTIP_TEXTS.get(key);
    }

    public String tooltipForBiomeValue() {
        int idx = constrain(biomeGenerateModeIndex, 0, biomeGenerateModes.length - 1);
        switch (idx) {
            case 0: return "Propagation: number of starting seeds (from few to many).";
            case 1: return "Reset: (no use).";
            case 2: return "Fill gaps: (no use).";
            case 3: return "Replace gaps: number of seeds scaled to empty area.";
            case 4: return "Fill under: sets elevation threshold.";
            case 5: return "Fill above: sets elevation threshold.";
            case 6: return "Extend: how many outward growth passes.";
            case 7: return "Shrink: how many erosion passes.";
            case 8: return "Spots: number of spots to paint.";
            case 9: return "Vary: strength/iterations of variation.";
            case 10: return "Slice spot: thickness around the chosen elevation (value slider).";
            case 11: return "Full: (no use).";
            default: return "Value slider meaning depends on chosen generation mode.";
        }
    }

    public void rgbToHSB01(int argb, float[] outHSB) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float maxc = max(rf, max(gf, bf));
        float minc = min(rf, min(gf, bf));
        float delta = maxc - minc;
        float h;
        if (delta < 1e-6f) {
            h = 0f;
        } else if (maxc == rf) {
            h = ((gf - bf) / delta) % 6f;
        } else if (maxc == gf) {
            h = ((bf - rf) / delta) + 2f;
        } else {
            h = ((rf - gf) / delta) + 4f;
        }
        h /= 6f;
        if (h < 0f) h += 1f;
        float s = (maxc <= 0f) ? 0f : (delta / maxc);
        float v = maxc;
        outHSB[0] = constrain(h, 0f, 1f);
        outHSB[1] = constrain(s, 0f, 1f);
        outHSB[2] = constrain(v, 0f, 1f);
    }

    public int hsb01ToARGB(float hue, float saturation, float brightness, float alpha) {
        hue = constrain(hue, 0f, 1f);
        saturation = constrain(saturation, 0f, 1f);
        brightness = constrain(brightness, 0f, 1f);
        alpha = constrain(alpha, 0f, 1f);
        float hh = hue * 6f % 6f;
        int sector = floor(hh);
        float f = hh - sector;
        float low = brightness * (1f - saturation);
        float fall = brightness * (1f - saturation * f);
        float rise = brightness * (1f - saturation * (1f - f));
        float rf = 0f;
        float gf = 0f;
        float bf = 0f;

        switch (sector) {
            case 0:
                rf = brightness;
                gf = rise;
                bf = low;
                break;
            case 1:
                rf = fall;
                gf = brightness;
                bf = low;
                break;
            case 2:
                rf = low;
                gf = brightness;
                bf = rise;
                break;
            case 3:
                rf = low;
                gf = fall;
                bf = brightness;
                break;
            case 4:
                rf = rise;
                gf = low;
                bf = brightness;
                break;
            default:
                rf = brightness;
                gf = low;
                bf = fall;
                break;
        }

        int ri = constrain(round(rf * 255f), 0, 255);
        int gi = constrain(round(gf * 255f), 0, 255);
        int bi = constrain(round(bf * 255f), 0, 255);
        int ai = constrain(round(alpha * 255f), 0, 255);
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    public int hsb01ToRGB(float h, float s, float b) {
        return hsb01ToARGB(h, s, b, 1f);
    }

    public StructureAttributes structureAttributesFromStructure(Structure structure) {
        StructureAttributes attrs = new StructureAttributes();
        if (structure == null) {
            return attrs;
        }
        attrs.name = structure.name;
        attrs.comment = structure.comment;
        attrs.size = structure.size;
        attrs.angleRad = structure.angle;
        attrs.shape = structure.shape;
        attrs.alignment = structure.alignment;
        attrs.aspectRatio = structure.aspect;
        attrs.hue01 = structure.hue01;
        attrs.sat01 = structure.sat01;
        attrs.alpha01 = structure.alpha01;
        attrs.strokeWeightPx = structure.strokeWeightPx;
        return attrs;
    }

    public int panelTop() {
        return snapPanelTop();
    }

    public int snapPanelTop() {
        return 60;
    }

    public int snapSettingsPanelHeight() {
        int h = 40;
        int rows = 7;
        h += rows * 24;
        h += 40;
        h += 10;
        return h;
    }

    public void drawPanelBackground(IntRect frame) {
        rectMode(CORNER);
        ellipseMode(CENTER);
        noStroke();
        fill(232);
        rect(frame.x, frame.y, frame.w, frame.h);
        // light top/left edge, dark bottom/right edge for a bevel look
        stroke(255);
        line(frame.x, frame.y, frame.x + frame.w, frame.y);
        line(frame.x, frame.y, frame.x, frame.y + frame.h);
        stroke(120);
        line(frame.x, frame.y + frame.h - 1, frame.x + frame.w, frame.y + frame.h - 1);
        line(frame.x + frame.w - 1, frame.y, frame.x + frame.w - 1, frame.y + frame.h);
    }

    public boolean rectEquals(IntRect first, IntRect second) {
        if (first == null || second == null) return false;
        if (first.x == second.x && first.y == second.y && first.w == second.w && first.h == second.h) return true;
        return false;
    }

    public boolean queueButtonAction(IntRect rect, Runnable action) {
        if (rect == null || action == null) return false;
        if (!rect.contains(mouseX, mouseY)) return false;
        pressedButtonRect = new IntRect(rect.x, rect.y, rect.w, rect.h);
        pendingButtonAction = action;
        return true;
    }

    public boolean isButtonHeld(IntRect rect) {
        if (rect == null || pressedButtonRect == null) return false;
        if (!rectEquals(rect, pressedButtonRect)) return false;
        return pressedButtonRect.contains(mouseX, mouseY);
    }

    public void runPendingButtonAction(int mx, int my) {
        if (pendingButtonAction != null && pressedButtonRect != null && pressedButtonRect.contains(mx, my)) {
            pendingButtonAction.run();
        }
        pressedButtonRect = null;
        pendingButtonAction = null;
    }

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
        int thumbH = max(SCROLLBAR_THUMB_MIN, round(track.h * track.h / contentH));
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
        int h = TOP_BAR_TOTAL;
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
        int y = TOP_BAR_TOTAL, h = TOOL_BAR_HEIGHT, margin = 10, btnW = 90;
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
        l.panel = new IntRect(PANEL_X, snapPanelTop(), PANEL_W, snapSettingsPanelHeight());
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

    public SitesLayout buildSitesLayout() {
        SitesLayout l = new SitesLayout();
        l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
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
        float t = constrain(siteTargetCount / (float) MAX_SITE_COUNT, 0, 1);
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
        l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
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
    registerUiTooltip(brush, tooltipFor("biome_brush"));

    drawControlsHint(layout.panel,
      "left-click: paint/fill",
      "right-click: pan",
      "wheel: zoom.");
  }

  public ZonesListLayout buildZonesListLayout() {
    ZonesListLayout l = new ZonesListLayout();
    int w = RIGHT_PANEL_W;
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
    layout.scrollbar = new IntRect(layout.panel.x + layout.panel.w - SCROLLBAR_W, startY, SCROLLBAR_W, viewH);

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
    int panelW = PANEL_W;
    int padding = 10;
    l.panel = new IntRect(PANEL_X, panelTop(), panelW, 0);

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
    l.listPanel = new IntRect(width - RIGHT_PANEL_W - padding, panelTop(), RIGHT_PANEL_W, height - panelTop() - padding);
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

  public PathsLayout buildPathsLayout() {
    PathsLayout l = new PathsLayout();
    // Use a fixed width to match the elevation panel, but allow height to follow the contents.
    l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);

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
    int w = RIGHT_PANEL_W;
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
    if (editingPathCommentIndex >= 0 && editingPathCommentIndex == selectedPathIndex) {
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
    float fNorm = constrain(map(flattestSlopeBias, FLATTEST_BIAS_MIN, FLATTEST_BIAS_MAX, 0, 1), 0, 1);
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
      registerUiTooltip(hue, tooltipFor("paths_type_hue"));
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

  // ---- Primary tab panels ----

  public ElevationLayout buildElevationLayout() {
    ElevationLayout l = new ElevationLayout();
    l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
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

   class StructureRowLayout {
     int index;
     IntRect selectRect;
     IntRect nameRect;
     IntRect delRect;
   }
 
   public void drawElevationPanel() {
    ElevationLayout layout = buildElevationLayout();
    drawPanelBackground(layout.panel);
    int labelX = layout.panel.x + 10;
    fill(0);
    textAlign(LEFT, TOP);
    text("Elevation", labelX, layout.titleY);
    IntRect sea = layout.seaSlider;
    float seaNorm = constrain(map(seaLevel, -1.2f, 1.2f, 0, 1), 0, 1);
    drawSlider(sea, seaNorm, "Water level: " + nf(seaLevel, 1, 2), true);
    registerUiTooltip(sea, tooltipFor("elevation_water_level"));
    IntRect rad = layout.radiusSlider;
    float rNorm = constrain(map(elevationBrushRadius, 0.01f, 0.2f, 0, 1), 0, 1);
    drawSlider(rad, rNorm, "Brush radius");
    registerUiTooltip(rad, tooltipFor("elevation_brush_radius"));
    IntRect str = layout.strengthSlider;
    float sNorm = constrain(map(elevationBrushStrength, 0.005f, 0.2f, 0, 1), 0, 1);
    drawSlider(str, sNorm, "Brush strength");
    registerUiTooltip(str, tooltipFor("elevation_brush_strength"));
    drawBevelButton(layout.raiseBtn.x, layout.raiseBtn.y, layout.raiseBtn.w, layout.raiseBtn.h, elevationBrushRaise);
    drawBevelButton(layout.lowerBtn.x, layout.lowerBtn.y, layout.lowerBtn.w, layout.lowerBtn.h, !elevationBrushRaise);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Raise", layout.raiseBtn.x + layout.raiseBtn.w/2, layout.raiseBtn.y + layout.raiseBtn.h/2);
    text("Lower", layout.lowerBtn.x + layout.lowerBtn.w/2, layout.lowerBtn.y + layout.lowerBtn.h/2);
    registerUiTooltip(layout.raiseBtn, tooltipFor("elevation_raise"));
    registerUiTooltip(layout.lowerBtn, tooltipFor("elevation_lower"));
    IntRect noise = layout.noiseSlider;
    float nNorm = constrain(map(elevationNoiseScale, 1.0f, 12.0f, 0, 1), 0, 1);
    drawSlider(noise, nNorm, "Noise scale");
    registerUiTooltip(noise, tooltipFor("elevation_noise"));
    drawBevelButton(layout.perlinBtn.x, layout.perlinBtn.y, layout.perlinBtn.w, layout.perlinBtn.h, false);
    drawBevelButton(layout.varyBtn.x, layout.varyBtn.y, layout.varyBtn.w, layout.varyBtn.h, false);
    drawBevelButton(layout.plateauBtn.x, layout.plateauBtn.y, layout.plateauBtn.w, layout.plateauBtn.h, false);
    fill(10);
    textAlign(CENTER, CENTER);
    text("Generate", layout.perlinBtn.x + layout.perlinBtn.w/2, layout.perlinBtn.y + layout.perlinBtn.h/2);
    text("Vary", layout.varyBtn.x + layout.varyBtn.w/2, layout.varyBtn.y + layout.varyBtn.h/2);
    text("Make plateaux", layout.plateauBtn.x + layout.plateauBtn.w/2, layout.plateauBtn.y + layout.plateauBtn.h/2);
    registerUiTooltip(layout.perlinBtn, tooltipFor("elevation_generate_perlin"));
    registerUiTooltip(layout.varyBtn, tooltipFor("elevation_vary"));
    registerUiTooltip(layout.plateauBtn, tooltipFor("elevation_plateau"));
    drawControlsHint(layout.panel, "left-click: raise/lower", "right-click: pan", "wheel: zoom");
  }

  public String structureShapeLabel(StructureShape sh){
    switch(sh){
      case RECTANGLE: return "Rect";
      case CIRCLE: return "Circle";
      case TRIANGLE: return "Triangle";
      case HEXAGON: return "Hex";
      default: return "Rect";
    }
  }
  public String structureAlignmentLabel(StructureSnapMode mode){
    switch(mode){
      case NONE: return "None";
      case NEXT_TO_PATH: return "Next";
      case ON_PATH: return "Center";
      default: return "Next";
    }
  }

   public StructuresLayout buildStructuresLayout() {
     StructuresLayout l = new StructuresLayout();
     l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
    int innerX = l.panel.x + 10; int curY = l.panel.y + 10; int fullW = l.panel.w - 20;
     l.titleY = curY; curY += 30;
    // Generate section
    l.headerGen = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionGenOpen) {
      l.genButton = new IntRect(innerX, curY, 140, 22); curY += 30;
      l.genTownSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.genBuildingSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
    }
    // Snap settings
    l.headerSnap = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionSnapOpen) {
      String[] snapLabels = {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
      for (int i=0;i<snapLabels.length;i++){
        l.snapChecks.add(new IntRect(innerX, curY, 16, 16));
        curY += 24;
      }
      l.snapElevationSlider = new IntRect(innerX + 16 + 8, curY+14, 160, 16); curY += 42;
    }
    // Attributes
    l.headerAttr = new IntRect(innerX, curY, fullW, 18); curY += 26;
    if (structSectionAttrOpen) {
      l.nameField = new IntRect(innerX, curY+14, fullW, 22); curY += 44;
      l.commentField = new IntRect(innerX, curY+14, fullW, 22); curY += 44;
      l.sizeSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.angleSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.ratioSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
      l.shapeSelector = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.alignmentSelector = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
      l.hueSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.satSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.alphaSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 38;
      l.strokeSlider = new IntRect(innerX, curY+14, fullW, 16); curY += 42;
    }
    curY += hintHeight(3);
    l.panel.h = (curY - l.panel.y);
     return l;
   }

  public void drawStructuresPanelUI() {
    StructuresLayout layout = buildStructuresLayout();
    drawPanelBackground(layout.panel);
    int labelX = layout.panel.x + 10;
    StructureSelectionInfo info = gatherStructureSelectionInfo();
    fill(0);
    textAlign(LEFT, TOP);
    text("Structures", labelX, layout.titleY);
    drawSectionHeader(layout.headerGen, "Generate", structSectionGenOpen);
    if (structSectionGenOpen) {
      IntRect gb = layout.genButton;
      drawBevelButton(gb.x, gb.y, gb.w, gb.h, false);
      fill(10);
      textAlign(CENTER, CENTER);
      text("Generate", gb.x + gb.w/2, gb.y + gb.h/2);
      IntRect ts = layout.genTownSlider;
      float tNorm = constrain(structGenTownCount / 8.0f, 0, 1);
      drawSlider(ts, tNorm, "Circle count (" + structGenTownCount + ")");
      IntRect bs = layout.genBuildingSlider;
      drawSlider(bs, structGenBuildingDensity, "Rectangle density (" + nf(structGenBuildingDensity * 100.0f, 1, 0) + "%)");
    }
    drawSectionHeader(layout.headerSnap, "Snapping guides", structSectionSnapOpen);
    if (structSectionSnapOpen) {
      String[] labels = {"Water", "Biomes", "Underwater biomes", "Zones", "Paths", "Other structures", "Elevation"};
      String[] snapKeys = {"snap_water", "snap_biomes", "snap_underwater_biomes", "snap_zones", "snap_paths", "snap_structures", "snap_elevation"};
      boolean[] values = {snapWaterEnabled, snapBiomesEnabled, snapUnderwaterBiomesEnabled, snapZonesEnabled, snapPathsEnabled, snapStructuresEnabled, snapElevationEnabled};
      for (int i=0;i<labels.length && i<layout.snapChecks.size();i++){
        IntRect b = layout.snapChecks.get(i);
        drawCheckbox(b.x, b.y, b.w, values[i], labels[i]);
        if (i < snapKeys.length) {
          // tooltip spans the checkbox and its label
          int hintW = layout.panel.w - 20;
          registerUiTooltip(new IntRect(b.x, b.y, hintW, b.h), tooltipFor(snapKeys[i]));
        }
      }
      IntRect es = layout.snapElevationSlider;
      int divMin = 2; int divMax = 24;
      float t = constrain((float)(snapElevationDivisions - divMin) / (divMax - divMin), 0, 1);
      drawSlider(es, t, "Elevation divisions: " + snapElevationDivisions);
      registerUiTooltip(es, tooltipFor("snap_elevation_divisions"));
    }
    drawSectionHeader(layout.headerAttr, "Attributes", structSectionAttrOpen);
    if (!structSectionAttrOpen) return;
    // Name field
    IntRect nf = layout.nameField;
    fill(0);
    textAlign(LEFT, BOTTOM);
    text("Name", nf.x, nf.y - 4);
    stroke(80);
    fill(255);
    rect(nf.x, nf.y, nf.w, nf.h);
    fill(0);
    textAlign(LEFT, CENTER);
    String shownName = (info.nameMixed && !editingStructureName) ? "" : structureNameDraft;
    if (!info.hasSelection && !editingStructureName) shownName = structureNameDraft;
    if (info.hasSelection && !info.nameMixed && !editingStructureName) shownName = info.sharedName;
    text(shownName, nf.x + 6, nf.y + nf.h/2);
    if (editingStructureName) {
      float caretX = nf.x + 6 + textWidth(structureNameDraft);
      stroke(0);
      line(caretX, nf.y + 4, caretX, nf.y + nf.h - 4);
    }
    registerUiTooltip(nf, tooltipFor("structures_detail_name"));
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
    if (info.hasSelection && !info.commentMixed && !editingStructureComment) {
      shown = info.sharedComment;
    } else if (editingStructureComment) {
      shown = structureCommentDraft;
    }
    text(shown, cf.x + 6, cf.y + cf.h/2);
    if (editingStructureComment) {
      float caretX = cf.x + 6 + textWidth(structureCommentDraft);
      stroke(0);
      line(caretX, cf.y + 4, caretX, cf.y + cf.h - 4);
    }
    // Size
    IntRect sz = layout.sizeSlider;
    float sNorm = constrain(map(info.sharedSize, 0.01f, 0.2f, 0, 1), 0, 1);
    String sizeLabel = info.sizeMixed ? "Size" : "Size (" + nf(info.sharedSize, 1, 3) + ")";
    drawSlider(sz, sNorm, sizeLabel, false, !info.sizeMixed);
    registerUiTooltip(sz, tooltipFor("structures_size"));
    // Angle
    IntRect ang = layout.angleSlider;
    float angDeg = degrees(info.sharedAngleRad);
    float aNorm = constrain(map(angDeg, -180, 180, 0, 1), 0, 1);
    String angLabel = info.angleMixed ? "Angle" : "Angle (" + nf(angDeg, 1, 1) + " deg)";
    drawSlider(ang, aNorm, angLabel, true, !info.angleMixed);
    registerUiTooltip(ang, tooltipFor("structures_angle"));
    // Aspect ratio
    IntRect ratio = layout.ratioSlider;
    float rNorm = constrain(map(info.sharedRatio, 0.3f, 3.0f, 0, 1), 0, 1);
    String ratioLabel = info.ratioMixed ? "Aspect ratio (W/H)" : "Aspect ratio (W/H): " + nf(info.sharedRatio, 1, 2);
    drawSlider(ratio, rNorm, ratioLabel, false, !info.ratioMixed);
    registerUiTooltip(ratio, tooltipFor("structures_ratio"));
    // Shape selector
    IntRect shSel = layout.shapeSelector;
    StructureShape[] shapes = StructureShape.values();
    int shapeIdx = max(0, min(shapes.length - 1, info.sharedShape.ordinal()));
    float shNorm = shapes.length > 1 ? (float) shapeIdx / (shapes.length - 1) : 0;
    String shapeLabel = info.shapeMixed ? "Shape" : "Shape: " + structureShapeLabel(info.sharedShape);
    drawSelectorSlider(shSel, shNorm, shapeLabel, shapes.length, !info.shapeMixed);
    registerUiTooltip(shSel, tooltipFor("structures_shape"));
    // Alignment selector
    IntRect snapSel = layout.alignmentSelector;
    StructureSnapMode[] snaps = StructureSnapMode.values();
    int snapIdx = max(0, min(snaps.length - 1, info.sharedAlignment.ordinal()));
    float snapNorm = snaps.length > 1 ? (float) snapIdx / (snaps.length - 1) : 0;
    String snapLabel = info.alignmentMixed ? "Alignment" : "Alignment: " + structureAlignmentLabel(info.sharedAlignment);
    drawSelectorSlider(snapSel, snapNorm, snapLabel, snaps.length, !info.alignmentMixed);
    registerUiTooltip(snapSel, tooltipFor("structures_snap_mode"));
    // Styling
    IntRect hue = layout.hueSlider;
    float hNorm = constrain(info.sharedHue, 0, 1);
    drawSlider(hue, hNorm, "Hue", false, !info.hueMixed);
    registerUiTooltip(hue, tooltipFor("structures_detail_hue"));
    IntRect sat = layout.satSlider;
    float satNorm = constrain(info.sharedSat, 0, 1);
    drawSlider(sat, satNorm, "Saturation", false, !info.satMixed);
    registerUiTooltip(sat, tooltipFor("structures_detail_sat"));
    IntRect alp = layout.alphaSlider;
    float aNorm2 = constrain(info.sharedAlpha, 0, 1);
    String alphaLabel = info.alphaMixed ? "Alpha" : "Alpha (" + nf(info.sharedAlpha * 100.0f, 1, 0) + "%)";
    drawSlider(alp, aNorm2, alphaLabel, false, !info.alphaMixed);
    registerUiTooltip(alp, tooltipFor("structures_detail_alpha"));
    IntRect st = layout.strokeSlider;
    float stNorm = constrain(map(info.sharedStroke, 0.5f, 4.0f, 0, 1), 0, 1);
    String strokeLabel = info.strokeMixed ? "Stroke weight (px)" : "Stroke weight (" + nf(info.sharedStroke, 1, 2) + " px)";
    drawSlider(st, stNorm, strokeLabel, false, !info.strokeMixed);
    registerUiTooltip(st, tooltipFor("structures_detail_stroke"));
    drawControlsHint(layout.panel, "left-click: place/move", "right-click: pan", "wheel: zoom");
  }

  // Structures list (right) panel layout
  public StructuresListLayout buildStructuresListLayout() {
    StructuresListLayout l = new StructuresListLayout();
    int w = RIGHT_PANEL_W; int x = width - w - 10; int y = snapPanelTop();
    l.panel = new IntRect(x, y, w, height - y - 10);
    l.titleY = y + 10;
    int btnY = l.titleY + 18 + 12; l.deselectBtn = new IntRect(x + 10, btnY, 90, 22);
    return l;
  }

  // Y where the list rows start, below the deselect button
  public int layoutStructureDetails(StructuresListLayout layout) {
    return layout.deselectBtn.y + layout.deselectBtn.h + 12;
  }

  // Lays out the visible list rows starting at startY
   public void populateStructuresListRows(StructuresListLayout layout, int startY) {
     layout.rows.clear();
     int labelX = layout.panel.x + 10;
     int maxY = layout.panel.y + layout.panel.h - 12;
     int viewH = max(0, maxY - startY);
     int curY = startY - round(structuresListScroll);
     int rowH = 24; int rowGap = 6;
    // compute content height
    int totalRows = (mapModel!=null && mapModel.structures!=null) ? mapModel.structures.size() : 0;
     int contentH = totalRows>0 ? (totalRows*(rowH+rowGap) - rowGap) : 0;
    layout.rowsStartY = startY; layout.rowsViewH = viewH; layout.contentH = contentH;
     layout.scrollbar = new IntRect(layout.panel.x + layout.panel.w - SCROLLBAR_W, startY, SCROLLBAR_W, viewH);
     // clamp using helper
     structuresListScroll = clampScroll(structuresListScroll, contentH, viewH);
     // recompute with clamped
     curY = startY - round(structuresListScroll);
    for (int i=0;i<totalRows && curY<=maxY;i++){
       if (curY + rowH < startY) { curY+=rowH+rowGap; continue; }
       StructureRowLayout row = new StructureRowLayout(); row.index=i;
      int selectW = 18; row.selectRect = new IntRect(labelX, curY, selectW, rowH);
      row.nameRect = new IntRect(labelX + selectW + 6, curY, layout.panel.w - 20 - 14 - selectW - 6 - 30, rowH);
      row.delRect = new IntRect(row.nameRect.x + row.nameRect.w + 6, curY, 24, rowH);
       layout.rows.add(row);
       curY += rowH + rowGap;
     }
   }

    public void drawStructuresListPanel() {
        StructuresListLayout layout = buildStructuresListLayout();
        int listStartY = layoutStructureDetails(layout);
        populateStructuresListRows(layout, listStartY);

        drawPanelBackground(layout.panel);

        int labelX = layout.panel.x + 10;
        int curY = layout.titleY;
        fill(0);
        textAlign(LEFT, TOP);
        text("Structures", labelX, curY);
        curY += 30;
        drawBevelButton(layout.deselectBtn.x, layout.deselectBtn.y, layout.deselectBtn.w, layout.deselectBtn.h, false);
        fill(10);
        textAlign(CENTER, CENTER);
        text("Deselect", layout.deselectBtn.x + layout.deselectBtn.w / 2, layout.deselectBtn.y + layout.deselectBtn.h / 2);

        for (int i = 0; i < layout.rows.size(); i++) {
            StructureRowLayout row = layout.rows.get(i);
            Structure s = (row.index >= 0 && row.index < mapModel.structures.size()) ? mapModel.structures.get(row.index) : null;
            if (s == null) continue;
            boolean selected = isStructureSelected(row.index);
            drawRadioButton(row.selectRect, selected);
            drawBevelButton(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h, selected);
            fill(10);
            textAlign(LEFT, CENTER);
            String base = (s.name != null && s.name.length() > 0) ? s.name : ("Struct " + (row.index + 1));
            text(base + " - " + structureShapeLabel(s.shape), row.nameRect.x + 6, row.nameRect.y + row.nameRect.h / 2);
            drawBevelButton(row.delRect.x, row.delRect.y, row.delRect.w, row.delRect.h, false);
            fill(10);
            textAlign(CENTER, CENTER);
            text("X", row.delRect.x + row.delRect.w / 2, row.delRect.y + row.delRect.h / 2);
        }

        drawScrollbar(layout.scrollbar, layout.contentH, structuresListScroll);
    }

    public RenderLayout buildRenderLayout() {
        RenderLayout l = new RenderLayout();
        l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
        int innerX = l.panel.x + 10;
        int curY = l.panel.y + 10;

        l.titleY = curY;
        curY += 30;

        int headerW = 300;
        int shortSliderW = 90;
        int longSliderW = 200;
        int hsbGap = 8;

        l.headerBase = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionBaseOpen) {

            int yHue = curY + 14;
            l.landHSB[0] = new IntRect(innerX, yHue + 14, shortSliderW, 16);
            l.landHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yHue + 14, shortSliderW, 16);
            l.landHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yHue + 14, shortSliderW, 16);
            curY += 14 + 38;

            curY += 14;
            int yWater = curY;
            l.waterHSB[0] = new IntRect(innerX, yWater + 14, shortSliderW, 16);
            l.waterHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yWater + 14, shortSliderW, 16);
            l.waterHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yWater + 14, shortSliderW, 16);
            curY += 14 + 38;

            l.cellBordersAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.cellBordersSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.cellBordersScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            l.backgroundNoiseSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerBiomes = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionBiomesOpen) {
            l.biomeFillAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeUnderwaterAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            int btnW = 90;
            for (int i = 0; i < 3; i++) {
                l.biomeFillTypeButtons.add(new IntRect(innerX + i * (btnW + 8), curY, btnW, 22));
            }
            curY += 30;

            l.biomeOutlineSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeOutlineAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeOutlineScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerShading = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionShadingOpen) {
            l.waterDepthAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAzimuthSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAltitudeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightDitherSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;

            l.lightDitherScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerCoastlines = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionCoastlinesOpen) {
            l.waterCoastSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterCoastScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.waterCoastAboveZonesCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.waterContourCoastAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterContourSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterContourScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            int yColor = curY + 14;
            l.waterContourHSB[0] = new IntRect(innerX, yColor + 14, shortSliderW, 16);
            l.waterContourHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yColor + 14, shortSliderW, 16);
            l.waterContourHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yColor + 14, shortSliderW, 16);
            curY += 14 + 38;

            l.waterRippleCountSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleDistanceSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleAlphaStartSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleAlphaEndSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchAngleSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchLengthSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchSpacingSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerElevation = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionElevationOpen) {
            l.elevationLinesCountSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.elevationLinesAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.elevationLinesSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.elevationLinesScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerPaths = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionPathsOpen) {
            l.pathsShowCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.pathsScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.pathSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.pathBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerZones = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionZonesOpen) {
            l.zoneAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.zoneSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerStructures = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionStructuresOpen) {
            l.structuresShowCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.structuresMergeCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.structuresScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
            l.structuresShadowAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerLabels = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionLabelsOpen) {
            l.labelsArbitraryCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsArbSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsZonesCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsZoneSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsPathsCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsPathSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsStructuresCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsStructSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsOutlineAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsOutlineSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24 + 16 + 6;
            l.labelsOutlineScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsFontSelector = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerGeneral = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionGeneralOpen) {
            l.exportPaddingSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.antialiasCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            l.presetSelector = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.presetApplyBtn = new IntRect(innerX, curY, 110, 22);
            curY += 34;
        }

        curY += 10 + hintHeight(2);

        l.panel.h = curY - l.panel.y;
        return l;
    }

  // Render panel UI

  public void drawRenderPanel() {
    RenderLayout layout = buildRenderLayout();
    drawPanelBackground(layout.panel);
    int x = layout.panel.x + 10;
    fill(0); textAlign(LEFT, TOP); text("Rendering", x, layout.titleY);
    textAlign(LEFT, CENTER);
    drawControlsHint(layout.panel, "right-click: pan", "wheel: zoom");
    // Base
    drawSectionHeader(layout.headerBase, "Base", renderSectionBaseOpen);
    if (renderSectionBaseOpen) {
      drawHSBRow(layout.landHSB, "Land base", renderSettings.landHue01, renderSettings.landSat01, renderSettings.landBri01);
      registerUiTooltip(layout.landHSB[0], tooltipFor("render_land_h"));
      registerUiTooltip(layout.landHSB[1], tooltipFor("render_land_s"));
      registerUiTooltip(layout.landHSB[2], tooltipFor("render_land_b"));
      drawHSBRow(layout.waterHSB, "Water base", renderSettings.waterHue01, renderSettings.waterSat01, renderSettings.waterBri01);
      registerUiTooltip(layout.waterHSB[0], tooltipFor("render_water_h"));
      registerUiTooltip(layout.waterHSB[1], tooltipFor("render_water_s"));
      registerUiTooltip(layout.waterHSB[2], tooltipFor("render_water_b"));
      drawSlider(layout.cellBordersAlphaSlider, renderSettings.cellBorderAlpha01,
        "Cell borders alpha (" + nf(renderSettings.cellBorderAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.cellBordersAlphaSlider, tooltipFor("render_cell_borders"));
      drawSlider(layout.cellBordersSizeSlider, constrain(renderSettings.cellBorderSizePx / 5.0f, 0, 1),
        "Cell borders size (" + nf(renderSettings.cellBorderSizePx, 1, 1) + " px)");
      if (layout.cellBordersScaleCheckbox != null) {
        drawCheckbox(layout.cellBordersScaleCheckbox.x, layout.cellBordersScaleCheckbox.y, layout.cellBordersScaleCheckbox.w,
          renderSettings.cellBorderScaleWithZoom, "Scale cell borders with zoom");
      }
      drawSlider(layout.backgroundNoiseSlider, renderSettings.backgroundNoiseAlpha01,
        "Background noise (" + nf(renderSettings.backgroundNoiseAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.backgroundNoiseSlider, tooltipFor("render_noise_alpha"));
    }

    // Biomes
    drawSectionHeader(layout.headerBiomes, "Biomes", renderSectionBiomesOpen);
    if (renderSectionBiomesOpen) {
      drawSlider(layout.biomeFillAlphaSlider, renderSettings.biomeFillAlpha01,
        "Emerged biomes alpha (" + nf(renderSettings.biomeFillAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.biomeFillAlphaSlider, tooltipFor("render_biome_fill_alpha"));
      drawSlider(layout.biomeUnderwaterAlphaSlider, renderSettings.biomeUnderwaterAlpha01,
        "Underwater biomes alpha (" + nf(renderSettings.biomeUnderwaterAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.biomeUnderwaterAlphaSlider, tooltipFor("render_biome_underwater_alpha"));
      drawSlider(layout.biomeSatSlider, renderSettings.biomeSatScale01,
        "Biomes saturation (" + nf(renderSettings.biomeSatScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.biomeSatSlider, tooltipFor("render_biome_sat"));
      drawSlider(layout.biomeBriSlider, renderSettings.biomeBriScale01,
        "Biomes brightness (" + nf(renderSettings.biomeBriScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.biomeBriSlider, tooltipFor("render_biome_bri"));

      // Fill type tabs
      String[] fillLabels = new String[] { "Color", "Pattern", "P-Background" };
      for (int i = 0; i < layout.biomeFillTypeButtons.size(); i++) {
        IntRect b = layout.biomeFillTypeButtons.get(i);
        RenderFillType mode = RenderFillType.RENDER_FILL_COLOR;
        if (i == 1) mode = RenderFillType.RENDER_FILL_PATTERN;
        else if (i == 2) mode = RenderFillType.RENDER_FILL_PATTERN_BG;
        boolean active = (renderSettings.biomeFillType == mode);
        drawBevelButton(b.x, b.y, b.w, b.h, active);
        fill(10); textAlign(CENTER, CENTER);
        text(fillLabels[i], b.x + b.w / 2, b.y + b.h / 2);
        registerUiTooltip(b, tooltipFor("render_biome_fill_type"));
      }

      // Biome outlines
      drawSlider(layout.biomeOutlineSizeSlider, constrain(renderSettings.biomeOutlineSizePx / 5.0f, 0, 1),
        "Biomes outlines size (" + nf(renderSettings.biomeOutlineSizePx, 1, 1) + " px)");
      registerUiTooltip(layout.biomeOutlineSizeSlider, tooltipFor("render_biome_outline_size"));
      drawSlider(layout.biomeOutlineAlphaSlider, renderSettings.biomeOutlineAlpha01,
        "Biomes outlines alpha (" + nf(renderSettings.biomeOutlineAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.biomeOutlineAlphaSlider, tooltipFor("render_biome_outline_alpha"));
      if (layout.biomeOutlineScaleCheckbox != null) {
        drawCheckbox(layout.biomeOutlineScaleCheckbox.x, layout.biomeOutlineScaleCheckbox.y, layout.biomeOutlineScaleCheckbox.w,
          renderSettings.biomeOutlineScaleWithZoom, "Scale biome outlines with zoom");
      }
    }

    // Shading
    drawSectionHeader(layout.headerShading, "Shading", renderSectionShadingOpen);
    if (renderSectionShadingOpen) {
      drawSlider(layout.waterDepthAlphaSlider, renderSettings.waterDepthAlpha01,
        "Water depth alpha (" + nf(renderSettings.waterDepthAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.waterDepthAlphaSlider, tooltipFor("render_water_depth_alpha"));
      drawSlider(layout.lightAlphaSlider, renderSettings.elevationLightAlpha01,
        "Elevation light alpha (" + nf(renderSettings.elevationLightAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.lightAlphaSlider, tooltipFor("render_light_alpha"));
      float tAz = constrain(renderSettings.elevationLightAzimuthDeg / 360.0f, 0, 1);
      drawSlider(layout.lightAzimuthSlider, tAz,
        "Light azimuth (" + nf(renderSettings.elevationLightAzimuthDeg, 1, 0) + " deg)");
      registerUiTooltip(layout.lightAzimuthSlider, tooltipFor("render_light_azimuth"));
      float tAlt = constrain(map(renderSettings.elevationLightAltitudeDeg, 5.0f, 80.0f, 0.0f, 1.0f), 0, 1);
      drawSlider(layout.lightAltitudeSlider, tAlt,
        "Light altitude (" + nf(renderSettings.elevationLightAltitudeDeg, 1, 0) + " deg)");
      registerUiTooltip(layout.lightAltitudeSlider, tooltipFor("render_light_altitude"));
      drawSlider(layout.lightDitherSlider,
                 constrain(renderSettings.elevationLightDitherPx / 10.0f, 0, 1),
                 "Light dither (" + nf(renderSettings.elevationLightDitherPx, 1, 1) + ")");
      registerUiTooltip(layout.lightDitherSlider, tooltipFor("render_light_dither"));
      if (layout.lightDitherScaleCheckbox != null) {
        drawCheckbox(layout.lightDitherScaleCheckbox.x, layout.lightDitherScaleCheckbox.y, layout.lightDitherScaleCheckbox.w,
          renderSettings.elevationLightDitherScaleWithZoom, "Scale dither with zoom");
      }
    }

    // Coastlines
    drawSectionHeader(layout.headerCoastlines, "Coastlines", renderSectionCoastlinesOpen);
    if (renderSectionCoastlinesOpen) {
      drawSlider(layout.waterCoastSizeSlider, constrain(renderSettings.waterCoastSizePx / 5.0f, 0, 1),
        "Coastline size (" + nf(renderSettings.waterCoastSizePx, 1, 1) + " px)");
      if (layout.waterCoastScaleCheckbox != null) {
        drawCheckbox(layout.waterCoastScaleCheckbox.x, layout.waterCoastScaleCheckbox.y, layout.waterCoastScaleCheckbox.w,
          renderSettings.waterCoastScaleWithZoom, "Scale coastline with zoom");
      }
      if (layout.waterCoastAboveZonesCheckbox != null) {
        drawCheckbox(layout.waterCoastAboveZonesCheckbox.x, layout.waterCoastAboveZonesCheckbox.y, layout.waterCoastAboveZonesCheckbox.w,
          renderSettings.waterCoastAboveZones, "Draw coastlines above zones");
      }
      drawSlider(layout.waterContourCoastAlphaSlider, renderSettings.waterCoastAlpha01,
        "Coastline alpha (" + nf(renderSettings.waterCoastAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.waterContourCoastAlphaSlider, tooltipFor("render_water_coast_alpha"));
      drawSlider(layout.waterContourSizeSlider, constrain(renderSettings.waterContourSizePx / 5.0f, 0, 1),
        "Water contour size (" + nf(renderSettings.waterContourSizePx, 1, 1) + " px)");
      registerUiTooltip(layout.waterContourSizeSlider, tooltipFor("render_water_contour_size"));
      if (layout.waterContourScaleCheckbox != null) {
        drawCheckbox(layout.waterContourScaleCheckbox.x, layout.waterContourScaleCheckbox.y, layout.waterContourScaleCheckbox.w,
          renderSettings.waterContourScaleWithZoom, "Scale water strokes with zoom");
      }
      drawHSBRow(layout.waterContourHSB, "Water contours", renderSettings.waterContourHue01, renderSettings.waterContourSat01, renderSettings.waterContourBri01);
      registerUiTooltip(layout.waterContourHSB[0], tooltipFor("render_water_contour_h"));
      registerUiTooltip(layout.waterContourHSB[1], tooltipFor("render_water_contour_s"));
      registerUiTooltip(layout.waterContourHSB[2], tooltipFor("render_water_contour_b"));
      drawSlider(layout.waterRippleCountSlider,
                 constrain(renderSettings.waterRippleCount / 5.0f, 0, 1),
                 "Number of ripples (" + renderSettings.waterRippleCount + ")");
      registerUiTooltip(layout.waterRippleCountSlider, tooltipFor("render_water_ripple_count"));
      drawSlider(layout.waterRippleDistanceSlider,
                 constrain(renderSettings.waterRippleDistancePx / 40.0f, 0, 1),
                 "Ripple distance (" + nf(renderSettings.waterRippleDistancePx, 1, 1) + " px)");
      registerUiTooltip(layout.waterRippleDistanceSlider, tooltipFor("render_water_ripple_dist"));
      drawSlider(layout.waterRippleAlphaStartSlider, renderSettings.waterRippleAlphaStart01,
                 "Ripple near shore alpha (" + nf(renderSettings.waterRippleAlphaStart01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.waterRippleAlphaStartSlider, tooltipFor("render_water_ripple_alpha_start"));
      drawSlider(layout.waterRippleAlphaEndSlider, renderSettings.waterRippleAlphaEnd01,
                 "Ripple far alpha (" + nf(renderSettings.waterRippleAlphaEnd01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.waterRippleAlphaEndSlider, tooltipFor("render_water_ripple_alpha_end"));
      float tAngle = constrain((renderSettings.waterHatchAngleDeg + 90.0f) / 180.0f, 0, 1);
      drawSlider(layout.waterHatchAngleSlider, tAngle, "Hatching angle (" + nf(renderSettings.waterHatchAngleDeg, 1, 1) + " deg)");
      registerUiTooltip(layout.waterHatchAngleSlider, tooltipFor("render_water_hatch_angle"));
      drawSlider(layout.waterHatchLengthSlider, constrain(renderSettings.waterHatchLengthPx / 400.0f, 0, 1),
        "Hatching length (" + nf(renderSettings.waterHatchLengthPx, 1, 1) + " px)");
      registerUiTooltip(layout.waterHatchLengthSlider, tooltipFor("render_water_hatch_length"));
      float spacingNorm = constrain(renderSettings.waterHatchSpacingPx / 120.0f, 0, 1);
      drawSlider(layout.waterHatchSpacingSlider, spacingNorm,
        "Hatching spacing (" + nf(renderSettings.waterHatchSpacingPx, 1, 1) + " px)");
      registerUiTooltip(layout.waterHatchSpacingSlider, tooltipFor("render_water_hatch_spacing"));
      drawSlider(layout.waterHatchAlphaSlider, renderSettings.waterHatchAlpha01,
        "Hatching alpha (" + nf(renderSettings.waterHatchAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.waterHatchAlphaSlider, tooltipFor("render_water_hatch_alpha"));
    }

    // Elevation
    drawSectionHeader(layout.headerElevation, "Elevation", renderSectionElevationOpen);
    if (renderSectionElevationOpen) {
      float elevCountNorm = constrain(renderSettings.elevationLinesCount / 24.0f, 0, 1);
      drawSlider(layout.elevationLinesCountSlider, elevCountNorm,
        "Elevation lines (" + renderSettings.elevationLinesCount + ")");
      registerUiTooltip(layout.elevationLinesCountSlider, tooltipFor("render_elev_lines_count"));
      drawSlider(layout.elevationLinesAlphaSlider, renderSettings.elevationLinesAlpha01,
        "Elevation lines alpha (" + nf(renderSettings.elevationLinesAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.elevationLinesAlphaSlider, tooltipFor("render_elev_lines_alpha"));
      drawSlider(layout.elevationLinesSizeSlider, constrain(renderSettings.elevationLinesSizePx / 5.0f, 0, 1),
        "Elevation lines size (" + nf(renderSettings.elevationLinesSizePx, 1, 1) + " px)");
      if (layout.elevationLinesScaleCheckbox != null) {
        drawCheckbox(layout.elevationLinesScaleCheckbox.x, layout.elevationLinesScaleCheckbox.y, layout.elevationLinesScaleCheckbox.w,
          renderSettings.elevationLinesScaleWithZoom, "Scale elevation lines with zoom");
      }
    }

    // Paths
    drawSectionHeader(layout.headerPaths, "Paths", renderSectionPathsOpen);
    if (renderSectionPathsOpen) {
      drawCheckbox(layout.pathsShowCheckbox.x, layout.pathsShowCheckbox.y, layout.pathsShowCheckbox.w,
        renderSettings.showPaths, "Show paths");
      registerUiTooltip(layout.pathsShowCheckbox, tooltipFor("render_paths_show"));
      drawCheckbox(layout.pathsScaleWithZoomCheckbox.x, layout.pathsScaleWithZoomCheckbox.y, layout.pathsScaleWithZoomCheckbox.w,
        renderSettings.pathScaleWithZoom, "Scale stroke with zoom");
      drawSlider(layout.pathSatSlider, renderSettings.pathSatScale01,
        "Paths saturation (" + nf(renderSettings.pathSatScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.pathSatSlider, tooltipFor("render_paths_sat"));
      drawSlider(layout.pathBriSlider, renderSettings.pathBriScale01,
        "Paths brightness (" + nf(renderSettings.pathBriScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.pathBriSlider, tooltipFor("render_paths_bri"));
    }

    // Zones
    drawSectionHeader(layout.headerZones, "Zones", renderSectionZonesOpen);
    if (renderSectionZonesOpen) {
      drawSlider(layout.zoneAlphaSlider, renderSettings.zoneStrokeAlpha01,
        "Zone lines alpha (" + nf(renderSettings.zoneStrokeAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.zoneAlphaSlider, tooltipFor("render_zone_alpha"));
      drawSlider(layout.zoneSizeSlider, constrain(renderSettings.zoneStrokeSizePx / 5.0f, 0, 1),
        "Zone line width (" + nf(renderSettings.zoneStrokeSizePx, 1, 1) + " px)");
      registerUiTooltip(layout.zoneSizeSlider, tooltipFor("render_zone_size"));
      if (layout.zoneScaleWithZoomCheckbox != null) {
        drawCheckbox(layout.zoneScaleWithZoomCheckbox.x, layout.zoneScaleWithZoomCheckbox.y, layout.zoneScaleWithZoomCheckbox.w,
          renderSettings.zoneStrokeScaleWithZoom, "Scale zone lines with zoom");
      }
      drawSlider(layout.zoneSatSlider, renderSettings.zoneStrokeSatScale01,
        "Zone lines saturation (" + nf(renderSettings.zoneStrokeSatScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.zoneSatSlider, tooltipFor("render_zone_sat"));
      drawSlider(layout.zoneBriSlider, renderSettings.zoneStrokeBriScale01,
        "Zone lines brightness (" + nf(renderSettings.zoneStrokeBriScale01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.zoneBriSlider, tooltipFor("render_zone_bri"));
    }

    // Structures
    drawSectionHeader(layout.headerStructures, "Structures", renderSectionStructuresOpen);
    if (renderSectionStructuresOpen) {
      drawCheckbox(layout.structuresShowCheckbox.x, layout.structuresShowCheckbox.y, layout.structuresShowCheckbox.w,
        renderSettings.showStructures, "Show structures");
      drawCheckbox(layout.structuresMergeCheckbox.x, layout.structuresMergeCheckbox.y, layout.structuresMergeCheckbox.w,
        renderSettings.mergeStructures, "Merge structures");
      if (layout.structuresScaleWithZoomCheckbox != null) {
        drawCheckbox(layout.structuresScaleWithZoomCheckbox.x, layout.structuresScaleWithZoomCheckbox.y, layout.structuresScaleWithZoomCheckbox.w,
          renderSettings.structureStrokeScaleWithZoom, "Scale structure strokes with zoom");
      }
      drawSlider(layout.structuresShadowAlphaSlider, renderSettings.structureShadowAlpha01,
        "Shadow alpha (" + nf(renderSettings.structureShadowAlpha01 * 100, 1, 0) + "%)");
      registerUiTooltip(layout.structuresShowCheckbox, tooltipFor("render_struct_show"));
      registerUiTooltip(layout.structuresMergeCheckbox, tooltipFor("render_struct_merge"));
      registerUiTooltip(layout.structuresShadowAlphaSlider, tooltipFor("render_struct_shadow"));
    }

    // Labels
    drawSectionHeader(layout.headerLabels, "Labels", renderSectionLabelsOpen);
    if (renderSectionLabelsOpen) {
      drawCheckbox(layout.labelsArbitraryCheckbox.x, layout.labelsArbitraryCheckbox.y, layout.labelsArbitraryCheckbox.w,
        renderSettings.showLabelsArbitrary, "Show arbitrary");
      float arbSizeNorm = constrain((renderSettings.labelSizeArbPx - 8) / 32.0f, 0, 1);
      drawSlider(layout.labelsArbSizeSlider, arbSizeNorm,
        "Arbitrary size (" + nf(renderSettings.labelSizeArbPx, 1, 0) + " px)");

      drawCheckbox(layout.labelsZonesCheckbox.x, layout.labelsZonesCheckbox.y, layout.labelsZonesCheckbox.w,
        renderSettings.showLabelsZones, "Show zones");
      float zoneSizeNorm = constrain((renderSettings.labelSizeZonePx - 8) / 32.0f, 0, 1);
      drawSlider(layout.labelsZoneSizeSlider, zoneSizeNorm,
        "Zones size (" + nf(renderSettings.labelSizeZonePx, 1, 0) + " px)");

      drawCheckbox(layout.labelsPathsCheckbox.x, layout.labelsPathsCheckbox.y, layout.labelsPathsCheckbox.w,
        renderSettings.showLabelsPaths, "Show paths");
      float pathSizeNorm = constrain((renderSettings.labelSizePathPx - 8) / 32.0f, 0, 1);
      drawSlider(layout.labelsPathSizeSlider, pathSizeNorm,
        "Paths size (" + nf(renderSettings.labelSizePathPx, 1, 0) + " px)");

      drawCheckbox(layout.labelsStructuresCheckbox.x, layout.labelsStructuresCheckbox.y, layout.labelsStructuresCheckbox.w,
        renderSettings.showLabelsStructures, "Show structures");
      float structSizeNorm = constrain((renderSettings.labelSizeStructPx - 8) / 32.0f, 0, 1);
      drawSlider(layout.labelsStructSizeSlider, structSizeNorm,
        "Structures size (" + nf(renderSettings.labelSizeStructPx, 1, 0) + " px)");

      drawSlider(layout.labelsOutlineAlphaSlider, renderSettings.labelOutlineAlpha01,
        "Label outline alpha (" + nf(renderSettings.labelOutlineAlpha01 * 100, 1, 0) + "%)");
      drawSlider(layout.labelsOutlineSizeSlider, constrain(renderSettings.labelOutlineSizePx / 16.0f, 0, 1),
        "Label outline size (" + nf(renderSettings.labelOutlineSizePx, 1, 0) + " px)");
      drawCheckbox(layout.labelsScaleWithZoomCheckbox.x, layout.labelsScaleWithZoomCheckbox.y, layout.labelsScaleWithZoomCheckbox.w,
        renderSettings.labelScaleWithZoom, "Scale with zoom");
      fill(60); textAlign(LEFT, CENTER);
      text("Ref zoom: " + nf(renderSettings.labelScaleRefZoom, 1, 2),
           layout.labelsScaleWithZoomCheckbox.x, layout.labelsScaleWithZoomCheckbox.y + 16 + 8);
      if (layout.labelsOutlineScaleWithZoomCheckbox != null) {
        drawCheckbox(layout.labelsOutlineScaleWithZoomCheckbox.x, layout.labelsOutlineScaleWithZoomCheckbox.y, layout.labelsOutlineScaleWithZoomCheckbox.w,
          renderSettings.labelOutlineScaleWithZoom, "Scale outline with zoom");
      }

      // Font selector (slider-style cycle)
      if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0 && layout.labelsFontSelector != null) {
        int idx = constrain(renderSettings.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1);
        float tFont = (LABEL_FONT_OPTIONS.length > 1) ? constrain(idx / (float)(LABEL_FONT_OPTIONS.length - 1), 0, 1) : 0.0f;
        drawSelectorSlider(layout.labelsFontSelector, tFont,
          "Font: " + LABEL_FONT_OPTIONS[idx],
          LABEL_FONT_OPTIONS.length);
      }
      
      // Register tooltips for label controls
      registerUiTooltip(layout.labelsArbitraryCheckbox, tooltipFor("render_labels_arbitrary"));
      registerUiTooltip(layout.labelsZonesCheckbox, tooltipFor("render_labels_zones"));
      registerUiTooltip(layout.labelsPathsCheckbox, tooltipFor("render_labels_paths"));
      registerUiTooltip(layout.labelsStructuresCheckbox, tooltipFor("render_labels_structures"));
      registerUiTooltip(layout.labelsArbSizeSlider, tooltipFor("render_labels_size_arbitrary"));
      registerUiTooltip(layout.labelsZoneSizeSlider, tooltipFor("render_labels_size_zone"));
      registerUiTooltip(layout.labelsPathSizeSlider, tooltipFor("render_labels_size_path"));
      registerUiTooltip(layout.labelsStructSizeSlider, tooltipFor("render_labels_size_struct"));
      registerUiTooltip(layout.labelsOutlineAlphaSlider, tooltipFor("render_labels_outline"));
      registerUiTooltip(layout.labelsOutlineSizeSlider, tooltipFor("render_labels_outline_size"));
      if (layout.labelsFontSelector != null) {
        registerUiTooltip(layout.labelsFontSelector, tooltipFor("render_labels_font"));
      }
    }

    // General
    drawSectionHeader(layout.headerGeneral, "General", renderSectionGeneralOpen);
    if (renderSectionGeneralOpen) {
      drawSlider(layout.exportPaddingSlider, constrain(renderSettings.exportPaddingPct / 0.10f, 0, 1),
        "Export padding (" + nf(renderSettings.exportPaddingPct * 100, 1, 1) + "%)");
      drawCheckbox(layout.antialiasCheckbox.x, layout.antialiasCheckbox.y, layout.antialiasCheckbox.w,
        renderSettings.antialiasing, "Antialiasing");
      registerUiTooltip(layout.exportPaddingSlider, tooltipFor("render_export_padding"));
      registerUiTooltip(layout.antialiasCheckbox, tooltipFor("render_antialias"));
      
      // Preset selector slider
      if (renderPresets != null && renderPresets.length > 0) {
        IntRect ps = layout.presetSelector;
        int n = renderPresets.length;
        int maxIdx = max(1, n - 1);
        float t = constrain(renderSettings.activePresetIndex / (float)maxIdx, 0, 1);
        String presetName = renderPresets[renderSettings.activePresetIndex].name;
        drawSelectorSlider(ps, t, "Preset: " + presetName, n);
        registerUiTooltip(ps, tooltipFor("render_preset"));
      }

      if (layout.presetApplyBtn != null) {
        drawBevelButton(layout.presetApplyBtn.x, layout.presetApplyBtn.y, layout.presetApplyBtn.w, layout.presetApplyBtn.h, false);
        fill(10); textAlign(CENTER, CENTER);
        text("Apply preset", layout.presetApplyBtn.x + layout.presetApplyBtn.w / 2,
             layout.presetApplyBtn.y + layout.presetApplyBtn.h / 2);
        registerUiTooltip(layout.presetApplyBtn, tooltipFor("render_preset_apply"));
      }

    }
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
    l.panel = new IntRect(PANEL_X, panelTop(), PANEL_W, 0);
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
    int w = RIGHT_PANEL_W;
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
    l.scrollbar = new IntRect(l.panel.x + l.panel.w - SCROLLBAR_W, startY, SCROLLBAR_W, viewH);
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
      case STRUCTURE: return "S";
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

public void drawUiTooltipPanel() {
  // Compact, text-only panel in bottom-left.
  if (currentUiTooltip == null || currentUiTooltip.length() == 0) return;

  // Panel box
  int padding = 10;
  int panelW = min(TOOLTIP_PANEL_WIDTH, width - 20);
  if (panelW < 100) { return; }
  String[] lines = currentUiTooltip.split("\\n");
  int lineCount = lines.length;
  float lineHeight = 16;
  float panelH = padding*2 + lineHeight*max(TOOLTIP_PANEL_BASE_LINES, lineCount);

  int x = 10;
  int y = height - 10 - round(panelH);

  noStroke();
  fill(255, 255, 255, 230);
  rect(x, y, panelW, panelH, 6);

  fill(20);
  textAlign(LEFT, TOP);
  float ty = y + padding;
  for (String line : lines) {
    text(line, x + padding, ty);
    ty += lineHeight;
  }
}

public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "Main" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

// ==============================
// TOOLS & VIEWPORT
// ==============================

class Viewport {
  float centerX = 0.5F, centerY = 0.5F;
  float zoom = DEFAULT_VIEW_ZOOM;      

  public void applyTransform(PGraphics g) {
    applyTransform(g, g.width, g.height);
  }

  public void applyTransform(PGraphics g, float canvasW, float canvasH) {
    g.translate(canvasW*0.5F, canvasH*0.5F);
    g.scale(zoom);
    g.translate(-centerX, -centerY);
  }

  public void panScreen(float dxPixels, float dyPixels) {
    centerX -= dxPixels / zoom;
    centerY -= dyPixels / zoom;
  }

  public void zoomAt(float factor, float screenX, float screenY) {
    float wxBefore = (screenX - width*0.5F) / zoom + centerX;
    float wyBefore = (screenY - height*0.5F) / zoom + centerY;

    zoom *= factor;
    zoom = constrain(zoom, 50, 5000);

    float wxAfter = (screenX - width*0.5F) / zoom + centerX;
    float wyAfter = (screenY - height*0.5F) / zoom + centerY;

    centerX += (wxBefore - wxAfter);
    centerY += (wyBefore - wyAfter);
  }

  public PVector screenToWorld(float sx, float sy) {
    float wx = (sx - width*0.5F) / zoom + centerX;
    float wy = (sy - height*0.5F) / zoom + centerY;
    return new PVector(wx, wy);
  }
  
  public PVector worldToScreen(float wx, float wy) {
    return worldToScreen(wx, wy, width, height);
  }
  
  public PVector worldToScreen(float wx, float wy, float canvasW, float canvasH) {
    float sx = (wx - centerX) * zoom + canvasW * 0.5F;
    float sy = (wy - centerY) * zoom + canvasH * 0.5F;
    return new PVector(sx, sy);
  }
}

class StructureAttributes{
String name = "";
String comment = "";
float size = 0.02F;
float angleRad = 0;
StructureShape shape = StructureShape.RECTANGLE;
StructureSnapMode alignment = StructureSnapMode.NEXT_TO_PATH;
float aspectRatio = 1.0F;
float hue01 = 0;
float sat01 = 0;
float alpha01 = 1.0F;
float strokeWeightPx = 1.4F;

public StructureAttributes copy(){
  StructureAttributes c = new StructureAttributes();
  c.name = this.name;
  c.comment = this.comment;
  c.size = this.size;
  c.angleRad = this.angleRad;
  c.shape = this.shape;
  c.alignment = this.alignment;
  c.aspectRatio = this.aspectRatio;
  c.hue01 = this.hue01;
  c.sat01 = this.sat01;
  c.alpha01 = this.alpha01;
  c.strokeWeightPx = this.strokeWeightPx;
  return c;
}

public void applyTo(Structure s){
  if (s == null) return;
  s.name = (name != null) ? name : "";
  s.comment = (comment != null) ? comment : "";
  s.size = size;
  s.angle = angleRad;
  s.shape = shape;
  s.aspect = aspectRatio;
  s.alignment = alignment;
  s.setHue(hue01);
  s.setSaturation(sat01);
  s.setAlpha(alpha01);
  s.strokeWeightPx = strokeWeightPx;
}
}

// Simple world-space structure
class Structure {
  float x, y;          // world coordinates
  int typeId = 0;

   float angle = 0;     // radians
   float size = 0.02F;  // uniform size (world units)

   StructureShape shape = StructureShape.RECTANGLE;
   float aspect = 1.0F; // 1.0 => square; <1 taller (for rect/tri), >1 wider
   StructureSnapMode alignment = StructureSnapMode.NEXT_TO_PATH;
   String name = "";
   float hue01 = 0;
   float sat01 = 0;
   float bri01 = 0.9F;
   float alpha01 = 0.7F;
   float strokeWeightPx = 1.4F;
   int fillCol = color(245, 245, 235, 180);
   StructureSnapBinding snapBinding = new StructureSnapBinding();

   String comment = "";

  Structure(float x, float y) {
    this.x = x;
    this.y = y;
    setColor(color(245, 245, 235), 180.0F / 255.0F);
  }

  public void setColor(int c, float alpha) {
    float[] hsb = new float[3];
    rgbToHSB01(c, hsb);
    this.hue01 = hsb[0];
    this.sat01 = hsb[1];
    this.bri01 = hsb[2];
    this.alpha01 = constrain(alpha, 0, 1);
    updateFillColor();
  }

  public void setHue(float h) {
    hue01 = constrain(h, 0, 1);
    updateFillColor();
  }

  public void setSaturation(float s) {
    sat01 = constrain(s, 0, 1);
    updateFillColor();
  }

  public void setAlpha(float a) {
    alpha01 = constrain(a, 0, 1);
    updateFillColor();
  }

  public void updateFillColor() {
    int argb = hsb01ToARGB(hue01, sat01, bri01, alpha01);
    fillCol = argb;
  }

  public void draw(PApplet app) {
    app.pushMatrix();
    app.translate(x, y);
    app.rotate(angle);

    app.stroke(0);
    app.strokeWeight(strokeWeightPx / viewport.zoom);
    app.fill(fillCol);

    float r = size;
    float asp = max(0.1F, aspect);

    switch (shape) {
      case RECTANGLE: {
        float w = r;
        float h = r / asp;
        app.rectMode(CENTER);
        app.rect(0, 0, w, h);
        break;
      }
      case CIRCLE: {
        // Use aspect to stretch an ellipse
        float w = r;
        float h = r / asp;
        app.ellipse(0, 0, w, h);
        break;
      }
      case TRIANGLE: {
        // Simple isoceles-ish triangle, influenced by aspect
        float h = (r / asp) * 0.866F; // 0.866=sin(60deg)
        app.beginShape();
        app.vertex(-r * 0.5F, h * 0.333F);
        app.vertex( r * 0.5F, h * 0.333F);
        app.vertex( 0, -h * 0.666F);
        app.endShape(CLOSE);
        break;
      }
      case HEXAGON: {
        // Regular hexagon centered, influenced by aspect
        float rad = r * 0.5F;
        app.beginShape();
        for (int i = 0; i < 6; i++) {
          float a = radians(60 * i);
          app.vertex(cos(a) * rad, (sin(a) * rad) / asp);
        }
        app.endShape(CLOSE);
        break;
      }
      default: {
        app.rectMode(CENTER);
        app.rect(0, 0, r, r / asp);
        break;
      }
    }

    app.popMatrix();
  }
}

    class RenderSettings {
        float landHue01 = 0f;
        float landSat01 = 0f;
        float landBri01 = 0.85f;

        float waterHue01 = 0.58f;
        float waterSat01 = 0.28f;
        float waterBri01 = 0.35f;

        float cellBorderAlpha01 = 0f;
        float cellBorderSizePx = 1f;
        boolean cellBorderScaleWithZoom = false;
        float cellBorderRefZoom = 600.0f;

        float backgroundNoiseAlpha01 = 0f;

        float biomeFillAlpha01 = 0.5f;
        float biomeSatScale01 = 1f;
        float biomeBriScale01 = 1f;
        RenderFillType biomeFillType = RenderFillType.RENDER_FILL_COLOR;
        String biomePatternName = "";

        // Global biome outline
        float biomeOutlineSizePx = 0f;
        float biomeOutlineAlpha01 = 1f;
        boolean biomeOutlineScaleWithZoom = false;
        float biomeOutlineRefZoom = 600.0f;

        // Underwater fill alpha (0..1)
        float biomeUnderwaterAlpha01 = 0f;

        // Water depth shading
        float waterDepthAlpha01 = 0.5f;

        // Light source for elevation shading
        float elevationLightAlpha01 = 0.5f;
        float elevationLightAzimuthDeg = 220f;
        float elevationLightAltitudeDeg = 45f;
        float elevationLightDitherPx = 0f;
        boolean elevationLightDitherScaleWithZoom = false;
        float elevationLightDitherRefZoom = 600.0f;

        // Shoreline contour and ripples
        float waterContourSizePx = 2f;
        int   waterRippleCount = 0;
        float waterRippleDistancePx = 5f;
        float waterContourHue01 = 0f;
        float waterContourSat01 = 0f;
        float waterContourBri01 = 0f;
        float waterContourAlpha01 = 1f;

        // Coastline
        float waterCoastAlpha01 = 1f;
        float waterCoastSizePx = 2f;
        boolean waterCoastScaleWithZoom = false;
        boolean waterCoastAboveZones = false;
        boolean waterContourScaleWithZoom = false;
        float waterContourRefZoom = 600.0f;
        float waterRippleAlphaStart01 = 1f;
        float waterRippleAlphaEnd01 = 0.3f;

        // Water hatch (global)
        float waterHatchAngleDeg = 0f;
        float waterHatchLengthPx = 0f;
        float waterHatchSpacingPx = 12f;
        float waterHatchAlpha01 = 0f;

        // Elevation lines
        int elevationLinesCount = 0;
        ElevationLinesStyle elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
        float elevationLinesAlpha01 = 0.3f;
        float elevationLinesSizePx = 1f;
        boolean elevationLinesScaleWithZoom = false;
        float elevationLinesRefZoom = 600.0f;

        float pathSatScale01 = 1f;
        float pathBriScale01 = 1f;
        boolean showPaths = true;
        boolean pathScaleWithZoom = false;
        float pathScaleRefZoom = 600.0f;

        // Zones (closed shapes)
        float zoneStrokeAlpha01 = 0.5f;
        float zoneStrokeSizePx = 2f;
        float zoneStrokeSatScale01 = 0.5f;
        float zoneStrokeBriScale01 = 1f;
        boolean zoneStrokeScaleWithZoom = false;
        float zoneStrokeRefZoom = 600.0f;

        boolean showStructures = true;
        boolean mergeStructures = false;
        float structureSatScale01 = 1f;
        float structureAlphaScale01 = 1f;
        float structureShadowAlpha01 = 0f;
        boolean structureStrokeScaleWithZoom = false;
        float structureStrokeRefZoom = 600.0f;

        boolean showLabelsArbitrary = true;
        boolean showLabelsZones = true;
        boolean showLabelsPaths = true;
        boolean showLabelsStructures = true;
        float labelOutlineAlpha01 = 0f;
        float labelOutlineSizePx = 1f;
        float labelSizeArbPx = 12f;
        float labelSizeZonePx = 14f;
        float labelSizePathPx = 12f;
        float labelSizeStructPx = 12f;
        boolean labelScaleWithZoom = false;
        float labelScaleRefZoom = 1.0f;
        boolean labelOutlineScaleWithZoom = false;
        int labelFontIndex = 0;

        // Global
        float exportPaddingPct = 0.015f;
        boolean antialiasing = true;

        int activePresetIndex = 0;

        public RenderSettings copy() {
            RenderSettings c = new RenderSettings();

            c.landHue01 = landHue01;
            c.landSat01 = landSat01;
            c.landBri01 = landBri01;

            c.waterHue01 = waterHue01;
            c.waterSat01 = waterSat01;
            c.waterBri01 = waterBri01;

            c.cellBorderAlpha01 = cellBorderAlpha01;
            c.cellBorderSizePx = cellBorderSizePx;
            c.cellBorderScaleWithZoom = cellBorderScaleWithZoom;
            c.cellBorderRefZoom = cellBorderRefZoom;
            c.backgroundNoiseAlpha01 = backgroundNoiseAlpha01;

            c.biomeFillAlpha01 = biomeFillAlpha01;
            c.biomeSatScale01 = biomeSatScale01;
            c.biomeBriScale01 = biomeBriScale01;
            c.biomeFillType = biomeFillType;
            c.biomePatternName = biomePatternName;
            c.biomeOutlineSizePx = biomeOutlineSizePx;
            c.biomeOutlineAlpha01 = biomeOutlineAlpha01;
            c.biomeOutlineScaleWithZoom = biomeOutlineScaleWithZoom;
            c.biomeOutlineRefZoom = biomeOutlineRefZoom;

            c.biomeUnderwaterAlpha01 = biomeUnderwaterAlpha01;

            c.waterDepthAlpha01 = waterDepthAlpha01;

            c.elevationLightAlpha01 = elevationLightAlpha01;
            c.elevationLightAzimuthDeg = elevationLightAzimuthDeg;
            c.elevationLightAltitudeDeg = elevationLightAltitudeDeg;
            c.elevationLightDitherPx = elevationLightDitherPx;
            c.elevationLightDitherScaleWithZoom = elevationLightDitherScaleWithZoom;
            c.elevationLightDitherRefZoom = elevationLightDitherRefZoom;

            c.waterContourSizePx = waterContourSizePx;
            c.waterRippleCount = waterRippleCount;
            c.waterRippleDistancePx = waterRippleDistancePx;
            c.waterContourHue01 = waterContourHue01;
            c.waterContourSat01 = waterContourSat01;
            c.waterContourBri01 = waterContourBri01;
            c.waterContourAlpha01 = waterContourAlpha01;

            c.waterCoastAlpha01 = waterCoastAlpha01;
            c.waterCoastSizePx = waterCoastSizePx;
            c.waterCoastScaleWithZoom = waterCoastScaleWithZoom;
            c.waterCoastAboveZones = waterCoastAboveZones;
            c.waterContourScaleWithZoom = waterContourScaleWithZoom;
            c.waterContourRefZoom = waterContourRefZoom;
            c.waterRippleAlphaStart01 = waterRippleAlphaStart01;
            c.waterRippleAlphaEnd01 = waterRippleAlphaEnd01;

            c.waterHatchAngleDeg = waterHatchAngleDeg;
            c.waterHatchLengthPx = waterHatchLengthPx;
            c.waterHatchSpacingPx = waterHatchSpacingPx;
            c.waterHatchAlpha01 = waterHatchAlpha01;

            c.elevationLinesCount = elevationLinesCount;
            c.elevationLinesStyle = elevationLinesStyle;
            c.elevationLinesAlpha01 = elevationLinesAlpha01;
            c.elevationLinesSizePx = elevationLinesSizePx;
            c.elevationLinesScaleWithZoom = elevationLinesScaleWithZoom;
            c.elevationLinesRefZoom = elevationLinesRefZoom;

            c.pathSatScale01 = pathSatScale01;
            c.pathBriScale01 = pathBriScale01;
            c.showPaths = showPaths;
            c.pathScaleWithZoom = pathScaleWithZoom;
            c.pathScaleRefZoom = pathScaleRefZoom;

            c.zoneStrokeAlpha01 = zoneStrokeAlpha01;
            c.zoneStrokeSizePx = zoneStrokeSizePx;
            c.zoneStrokeSatScale01 = zoneStrokeSatScale01;
            c.zoneStrokeBriScale01 = zoneStrokeBriScale01;
            c.zoneStrokeScaleWithZoom = zoneStrokeScaleWithZoom;
            c.zoneStrokeRefZoom = zoneStrokeRefZoom;

            c.showStructures = showStructures;
            c.mergeStructures = mergeStructures;
            c.structureSatScale01 = structureSatScale01;
            c.structureAlphaScale01 = structureAlphaScale01;
            c.structureShadowAlpha01 = structureShadowAlpha01;
            c.structureStrokeScaleWithZoom = structureStrokeScaleWithZoom;
            c.structureStrokeRefZoom = structureStrokeRefZoom;

            c.showLabelsArbitrary = showLabelsArbitrary;
            c.showLabelsZones = showLabelsZones;
            c.showLabelsPaths = showLabelsPaths;
            c.showLabelsStructures = showLabelsStructures;
            c.labelOutlineAlpha01 = labelOutlineAlpha01;
            c.labelOutlineSizePx = labelOutlineSizePx;
            c.labelSizeArbPx = labelSizeArbPx;
            c.labelSizeZonePx = labelSizeZonePx;
            c.labelSizePathPx = labelSizePathPx;
            c.labelSizeStructPx = labelSizeStructPx;
            c.labelScaleWithZoom = labelScaleWithZoom;
            c.labelScaleRefZoom = labelScaleRefZoom;
            c.labelOutlineScaleWithZoom = labelOutlineScaleWithZoom;
            c.labelFontIndex = labelFontIndex;

            c.exportPaddingPct = exportPaddingPct;
            c.antialiasing = antialiasing;
            c.activePresetIndex = activePresetIndex;
            return c;
        }

        public void applyFrom(RenderSettings other) {
            if (other == null) return;

            RenderSettings o = other;

            this.landHue01 = o.landHue01;
            this.landSat01 = o.landSat01;
            this.landBri01 = o.landBri01;

            this.waterHue01 = o.waterHue01;
            this.waterSat01 = o.waterSat01;
            this.waterBri01 = o.waterBri01;

            this.cellBorderAlpha01 = o.cellBorderAlpha01;
            this.cellBorderSizePx = o.cellBorderSizePx;
            this.cellBorderScaleWithZoom = o.cellBorderScaleWithZoom;
            this.cellBorderRefZoom = o.cellBorderRefZoom;
            this.backgroundNoiseAlpha01 = o.backgroundNoiseAlpha01;

            this.biomeFillAlpha01 = o.biomeFillAlpha01;
            this.biomeSatScale01 = o.biomeSatScale01;
            this.biomeBriScale01 = o.biomeBriScale01;
            this.biomeFillType = o.biomeFillType;
            this.biomePatternName = o.biomePatternName;
            this.biomeOutlineSizePx = o.biomeOutlineSizePx;
            this.biomeOutlineAlpha01 = o.biomeOutlineAlpha01;
            this.biomeOutlineScaleWithZoom = o.biomeOutlineScaleWithZoom;
            this.biomeOutlineRefZoom = o.biomeOutlineRefZoom;

            this.biomeUnderwaterAlpha01 = o.biomeUnderwaterAlpha01;

            this.waterDepthAlpha01 = o.waterDepthAlpha01;

            this.elevationLightAlpha01 = o.elevationLightAlpha01;
            this.elevationLightAzimuthDeg = o.elevationLightAzimuthDeg;
            this.elevationLightAltitudeDeg = o.elevationLightAltitudeDeg;
            this.elevationLightDitherPx = o.elevationLightDitherPx;
            this.elevationLightDitherScaleWithZoom = o.elevationLightDitherScaleWithZoom;
            this.elevationLightDitherRefZoom = o.elevationLightDitherRefZoom;

            this.waterContourSizePx = o.waterContourSizePx;
            this.waterRippleCount = o.waterRippleCount;
            this.waterRippleDistancePx = o.waterRippleDistancePx;
            this.waterContourHue01 = o.waterContourHue01;
            this.waterContourSat01 = o.waterContourSat01;
            this.waterContourBri01 = o.waterContourBri01;
            this.waterContourAlpha01 = o.waterContourAlpha01;

            this.waterCoastAlpha01 = o.waterCoastAlpha01;
            this.waterCoastSizePx = o.waterCoastSizePx;
            this.waterCoastScaleWithZoom = o.waterCoastScaleWithZoom;
            this.waterCoastAboveZones = o.waterCoastAboveZones;
            this.waterContourScaleWithZoom = o.waterContourScaleWithZoom;
            this.waterContourRefZoom = o.waterContourRefZoom;
            this.waterRippleAlphaStart01 = o.waterRippleAlphaStart01;
            this.waterRippleAlphaEnd01 = o.waterRippleAlphaEnd01;

            this.waterHatchAngleDeg = o.waterHatchAngleDeg;
            this.waterHatchLengthPx = o.waterHatchLengthPx;
            this.waterHatchSpacingPx = o.waterHatchSpacingPx;
            this.waterHatchAlpha01 = o.waterHatchAlpha01;

            this.elevationLinesCount = o.elevationLinesCount;
            this.elevationLinesStyle = o.elevationLinesStyle;
            this.elevationLinesAlpha01 = o.elevationLinesAlpha01;
            this.elevationLinesSizePx = o.elevationLinesSizePx;
            this.elevationLinesScaleWithZoom = o.elevationLinesScaleWithZoom;
            this.elevationLinesRefZoom = o.elevationLinesRefZoom;

            this.pathSatScale01 = o.pathSatScale01;
            this.pathBriScale01 = o.pathBriScale01;
            this.showPaths = o.showPaths;
            this.pathScaleWithZoom = o.pathScaleWithZoom;
            this.pathScaleRefZoom = o.pathScaleRefZoom;

            this.zoneStrokeAlpha01 = o.zoneStrokeAlpha01;
            this.zoneStrokeSizePx = o.zoneStrokeSizePx;
            this.zoneStrokeSatScale01 = o.zoneStrokeSatScale01;
            this.zoneStrokeBriScale01 = o.zoneStrokeBriScale01;
            this.zoneStrokeScaleWithZoom = o.zoneStrokeScaleWithZoom;
            this.zoneStrokeRefZoom = o.zoneStrokeRefZoom;

            this.showStructures = o.showStructures;
            this.mergeStructures = o.mergeStructures;
            this.structureSatScale01 = o.structureSatScale01;
            this.structureAlphaScale01 = o.structureAlphaScale01;
            this.structureShadowAlpha01 = o.structureShadowAlpha01;
            this.structureStrokeScaleWithZoom = o.structureStrokeScaleWithZoom;
            this.structureStrokeRefZoom = o.structureStrokeRefZoom;

            this.showLabelsArbitrary = o.showLabelsArbitrary;
            this.showLabelsZones = o.showLabelsZones;
            this.showLabelsPaths = o.showLabelsPaths;
            this.showLabelsStructures = o.showLabelsStructures;
            this.labelOutlineAlpha01 = o.labelOutlineAlpha01;
            this.labelOutlineSizePx = o.labelOutlineSizePx;
            this.labelSizeArbPx = o.labelSizeArbPx;
            this.labelSizeZonePx = o.labelSizeZonePx;
            this.labelSizePathPx = o.labelSizePathPx;
            this.labelSizeStructPx = o.labelSizeStructPx;
            this.labelScaleWithZoom = o.labelScaleWithZoom;
            this.labelScaleRefZoom = o.labelScaleRefZoom;
            this.labelOutlineScaleWithZoom = o.labelOutlineScaleWithZoom;
            this.labelFontIndex = o.labelFontIndex;

            // Clamp the font index into the available font options.
            if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) {
                this.labelFontIndex = constrain(this.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1);
            } else {
                this.labelFontIndex = 0;
            }

            this.exportPaddingPct = o.exportPaddingPct;
            this.antialiasing = o.antialiasing;
            this.activePresetIndex = o.activePresetIndex;
        }
    }

    class RenderLayout {
        IntRect panel;
        int titleY;

        // Section headers
        IntRect headerBase, headerBiomes, headerShading, headerCoastlines, headerElevation, headerPaths, headerZones, headerStructures, headerLabels, headerGeneral;

        // Colors
        IntRect[] landHSB = new IntRect[3];
        IntRect[] waterHSB = new IntRect[3];

        // Base
        IntRect cellBordersAlphaSlider;
        IntRect cellBordersSizeSlider;
        IntRect cellBordersScaleCheckbox;
        IntRect backgroundNoiseSlider;

        // Elevation / water (base)
        IntRect waterDepthAlphaSlider;

        IntRect lightAlphaSlider;
        IntRect lightAzimuthSlider;
        IntRect lightAltitudeSlider;
        IntRect lightDitherSlider;
        IntRect lightDitherScaleCheckbox;

        IntRect waterContourSizeSlider;
        IntRect waterRippleCountSlider;
        IntRect waterRippleDistanceSlider;
        IntRect[] waterContourHSB = new IntRect[3];
        IntRect waterContourCoastAlphaSlider;
        IntRect waterCoastSizeSlider;
        IntRect waterCoastScaleCheckbox;
        IntRect waterCoastAboveZonesCheckbox;

        IntRect waterHatchAngleSlider;
        IntRect waterHatchLengthSlider;
        IntRect waterHatchSpacingSlider;
        IntRect waterHatchAlphaSlider;
        IntRect waterContourScaleCheckbox;
        IntRect waterRippleAlphaStartSlider;
        IntRect waterRippleAlphaEndSlider;

        // Elevation lines
        IntRect elevationLinesCountSlider;
        IntRect elevationLinesAlphaSlider;
        IntRect elevationLinesSizeSlider;
        IntRect elevationLinesScaleCheckbox;

        // Paths / zones
        IntRect pathsShowCheckbox;
        IntRect pathsScaleWithZoomCheckbox;
        IntRect pathSatSlider;
        IntRect pathBriSlider;
        IntRect zoneAlphaSlider;
        IntRect zoneSizeSlider;
        IntRect zoneSatSlider;
        IntRect zoneBriSlider;
        IntRect zoneScaleWithZoomCheckbox;

        // Biomes
        IntRect biomeFillAlphaSlider;
        IntRect biomeSatSlider;
        IntRect biomeBriSlider;
        ArrayList<IntRect> biomeFillTypeButtons = new ArrayList<IntRect>();

        IntRect biomeOutlineSizeSlider;
        IntRect biomeOutlineAlphaSlider;
        IntRect biomeUnderwaterAlphaSlider;
        IntRect biomeOutlineScaleCheckbox;

        // Structures
        IntRect structuresShowCheckbox;
        IntRect structuresMergeCheckbox;
        IntRect structuresShadowAlphaSlider;
        IntRect structuresScaleWithZoomCheckbox;

        // Labels
        IntRect labelsArbitraryCheckbox;
        IntRect labelsZonesCheckbox;
        IntRect labelsPathsCheckbox;
        IntRect labelsStructuresCheckbox;
        IntRect labelsOutlineAlphaSlider;
        IntRect labelsOutlineSizeSlider;
        IntRect labelsArbSizeSlider;
        IntRect labelsZoneSizeSlider;
        IntRect labelsPathSizeSlider;
        IntRect labelsStructSizeSlider;
        IntRect labelsFontSelector;
        IntRect labelsScaleWithZoomCheckbox;
        IntRect labelsOutlineScaleWithZoomCheckbox;

        // Global
        IntRect exportPaddingSlider;
        IntRect antialiasCheckbox;
        IntRect presetSelector;
        IntRect presetApplyBtn;
    }

//==========================

class PathType {
  String name;
  int col;
  float hue01, sat01, bri01;

  float weightPx;
  float minWeightPx;
  boolean taperOn=false;

  PathRouteMode routeMode = PathRouteMode.PATHFIND;

  // routing params
  float slopeBias = 0.0f;
  boolean avoidWater = true;

  PathType(String name, int col, float weightPx, float minWeightPx, PathRouteMode routeMode, float slopeBias, boolean avoidWater, boolean taperOn) {
    this.name = name;
    this.weightPx = weightPx;
    this.minWeightPx = max(0.5f, minWeightPx);
    this.routeMode = (routeMode != null) ? routeMode : PathRouteMode.PATHFIND;
    this.slopeBias = slopeBias;
    this.avoidWater = avoidWater;
    this.taperOn = taperOn;
    setFromColor(col);
  }

  public void setFromColor(int c) {
    this.col = c;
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

class Path {
  ArrayList<ArrayList<PVector>> routes = new ArrayList<ArrayList<PVector>>(); // each route: polyline (>=2 points)
  int typeId=0;
  String name="";
  String comment="";
  // Add a committed route (polyline, >=2 points).

  public void addRoute(ArrayList<PVector> pts) {
    if (pts == null || pts.size() < 2) return;
    ArrayList<PVector> copy = new ArrayList<PVector>();
    for (PVector v : pts) copy.add(v.copy());
    routes.add(copy);
  }

  public void draw(PApplet app, float baseWeight, boolean taper, HashMap<String, Float> segWeights, int pathIndex, boolean showNodes, float sat) {
    if (routes.isEmpty()) return;

    float baseAlpha = app.alpha(app.g.strokeColor) / 255.0f;
    float alphaScale = sat;
    for (int ri=0; ri<routes.size(); ri++) {
      ArrayList<PVector> seg = routes.get(ri);
      if (seg == null || seg.isEmpty()) continue;
      if (seg.size() == 1) {
        // Just a node.
        if (showNodes) {
          float r = 3.0f / viewport.zoom;
          app.pushStyle();
          app.fill(app.g.strokeColor);
          PVector a = seg.get(0);
          app.ellipse(a.x, a.y, r, r);
          app.popStyle();
        }
        continue;
      }
      // Draw segment-by-segment (each small edge) with round joins.
      for (int i = 0; i < seg.size() - 1; i++) {
        PVector a = seg.get(i);
        PVector b = seg.get(i + 1);
        String key = pathIndex + ":" + ri + ":" + i;
        float w = baseWeight;
        if (taper && segWeights != null && segWeights.containsKey(key)) {
          w = segWeights.get(key);
        }
        app.pushStyle();
        // Opacity for lines.
        int rgb = app.g.strokeColor;
        float alpha = constrain(baseAlpha * alphaScale, 0.0f, 1.0f);
        int col = app.color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha * 255.0f);
        app.stroke(col);
        app.strokeCap(ROUND);
        app.strokeJoin(ROUND);
        // Add disc joins at each endpoint to smooth squared corners.

        float sw = max(1.5f, w) / viewport.zoom;  // keep at least ~1.5px on screen for visibility at low zooms
        app.strokeWeight(sw); 
        app.line(a.x, a.y, b.x, b.y);
        float rad = sw * 0.5f;
        app.noStroke(); 
        app.fill(col);
        app.ellipse(a.x, a.y, rad*2, rad*2);
        app.ellipse(b.x, b.y, rad*2, rad*2); 
        app.popStyle();
      }
      // Route endpoints are attachment nodes.
      if (showNodes) {
        float r = 2.0f / viewport.zoom;
        app.pushStyle();
        app.noStroke();
        app.fill(app.g.strokeColor);
        PVector a = seg.get(0), b=seg.get(seg.size()-1);
        app.ellipse(a.x, a.y, r, r);
        app.ellipse(b.x, b.y, r, r);
        app.popStyle();
      }
    }
  }

  public void drawPreview(PApplet app, ArrayList<PVector> seg, int strokeCol, float weightPx) {
    if (seg == null || seg.isEmpty()) return;

    if (seg.size() == 1) {
      float r = 3.0f / viewport.zoom;
      app.pushStyle();
      app.noStroke();
      app.fill(strokeCol);
      PVector a = seg.get(0);
      app.ellipse(a.x, a.y, r, r);
      app.popStyle();
      return;
    }

    app.pushStyle();
    app.noFill();
    app.stroke(strokeCol);
    app.strokeCap(ROUND);
    app.strokeJoin(ROUND);
    app.strokeWeight(max(2.0f, weightPx) / viewport.zoom);
    for (int i = 0; i < seg.size() - 1; i++) {
      PVector a = seg.get(i);
      PVector b = seg.get(i + 1);
      app.line(a.x, a.y, b.x, b.y);
    }
    // draw node markers at ends of polyline
    app.pushStyle();
    app.noStroke();
    app.fill(strokeCol);
    float r = 3.0f / viewport.zoom;
    PVector start = seg.get(0);
    PVector end = seg.get(seg.size()-1);
    app.ellipse(start.x, start.y, r, r);
    app.ellipse(end.x, end.y, r, r);
    app.popStyle();
    app.popStyle();
  }

  public int routeCount() { return routes.size(); }

  public int segmentCount() {
    int count = 0;
    for (ArrayList<PVector> r : routes) {
      if (r == null) continue;
      count += max(0, r.size() - 1);
    }
    return count;
  }

  public float totalLength() {
    float len = 0;
    for (ArrayList<PVector> seg : routes) {
      if (seg == null) continue;
      for (int i = 0; i < seg.size() - 1; i++) {
        PVector a = seg.get(i);
        PVector b = seg.get(i + 1);
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        len += sqrt(dx * dx + dy * dy);
      }
    }
    return len;
  }
}

//==========================
// Centralized 2D rendering for the map.
// Keeps cached PGraphics layers (coast, biomes, zones, light, outlines, ...).
class MapRenderer {

  // Computes an on-screen-stable stroke width in *world units* for PGraphics.
  // basePx is the desired thickness in screen pixels.
  // If scaleWithZoom is true, the width is additionally scaled by zoom / refZoom.
  public float strokeWorldPx(float basePx, boolean scaleWithZoom, float refZoom) {
    float b = max(0.01f, basePx);
    if (scaleWithZoom) {
      float ref = max(1e-6f, refZoom);
      b *= (viewport.zoom / ref);
    }
    return b / max(1e-6f, viewport.zoom);
  }
  // Intersection of the infinite lines p1-p2 and p3-p4, or null if parallel.
  private PVector lineIntersection(PVector p1, PVector p2, PVector p3, PVector p4) {
    float x1 = p1.x, y1 = p1.y;
    float x2 = p2.x, y2 = p2.y;
    float x3 = p3.x, y3 = p3.y;
    float x4 = p4.x, y4 = p4.y;

    float denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
    if (abs(denom) < 1e-6f) return null;

    float ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denom;
    float ix = x1 + ua * (x2 - x1);
    float iy = y1 + ua * (y2 - y1);
    return new PVector(ix, iy);
  }

  public void invalidateCoastCache() {
    coastDirty = true;
    waterDetailDirty = true;
  }

  public void invalidateWaterDetailLayer() {
    waterDetailDirty = true;
  }

  public void invalidateBiomeCache() {
    biomeDirty = true;
    biomeOutlineDirty = true;
  }

  public void invalidateBiomeOutlineLayer() {
    biomeOutlineDirty = true;
  }

  public void invalidateZoneCache() {
    zoneDirty = true;
  }

  public void invalidateLightCache() {
    lightDirty = true;
  }

  public void invalidateCellBorderLayer() {
    cellBorderDirty = true;
  }

  public void invalidateElevationLineLayer() {
    elevationLineDirty = true;
  }

  // Primary layers
  private PGraphics coastLayer;
  private int coastLayerHash = 0;
  private float coastLayerZoom = -1;
  private float coastLayerCenterX = Float.MAX_VALUE, coastLayerCenterY = Float.MAX_VALUE;
  private int coastLayerW = -1, coastLayerH = -1;

  private float coastLayerSeaLevel = Float.MAX_VALUE;
  private int coastLayerCellCount = -1;

  private PGraphics zoneLayer;
  private int zoneLayerHash = 0;
  private float zoneLayerZoom = -1;

  private float zoneLayerCenterX = Float.MAX_VALUE, zoneLayerCenterY = Float.MAX_VALUE;
  private int zoneLayerW = -1, zoneLayerH = -1;

  private int zoneLayerCellCount = -1;
  private int zoneLayerZoneCount = -1;

  private PGraphics biomeLandLayer;
  private PGraphics biomeWaterLayer;

  private int biomeLayerHash = 0;
        private float biomeLayerZoom = -1.0f;
  private float biomeLayerCenterX = Float.MAX_VALUE, biomeLayerCenterY = Float.MAX_VALUE;
  private int biomeLayerW = -1, biomeLayerH = -1;
  private int biomeLayerCellCount = -1;
  private int biomeLayerBiomeCount = -1;
    private java.util.ArrayList<PVector[]> cachedBiomeOutlineEdges = new java.util.ArrayList<PVector[]>();
    private java.util.ArrayList<Integer> cachedBiomeOutlineBiomes = new java.util.ArrayList<Integer>();
    private java.util.ArrayList<Boolean> cachedBiomeOutlineUnderwater = new java.util.ArrayList<Boolean>();

  private int cachedBiomeOutlineCellCount = -1;
  private int cachedBiomeOutlineChecksum = 0;
  private float cachedBiomeOutlineSeaLevel = Float.MAX_VALUE;

  private boolean drawRoundCaps = true;

  private PGraphics biomeOutlineLayerLand;
  private PGraphics biomeOutlineLayerWater;

  private int biomeOutlineHash = 0;
  private float biomeOutlineZoom = -1;
  private float biomeOutlineCenterX = Float.MAX_VALUE, biomeOutlineCenterY = Float.MAX_VALUE;

  private int biomeOutlineW = -1, biomeOutlineH = -1;
  private int biomeOutlineCellCount = -1;
  private float biomeOutlineSeaLevel = Float.MAX_VALUE;

  private PGraphics cellBorderLayer;
  private int cellBorderHash = 0;
  private float cellBorderZoom = -1;

  private float cellBorderCenterX = Float.MAX_VALUE, cellBorderCenterY = Float.MAX_VALUE;
  private int cellBorderW = -1, cellBorderH = -1;
  private int cellBorderCellCount = -1;

  private PGraphics elevationLightLayer;
  private int elevationLightHashVal = 0;
        private float elevationLightZoom = -1.0f;

  private float elevationLightCenterX = Float.MAX_VALUE, elevationLightCenterY = Float.MAX_VALUE;
  private int elevationLightW = -1, elevationLightH = -1;
  private float elevationLightSeaLevel = Float.MAX_VALUE;
  private int elevationLightCellCount = -1;

  private PGraphics elevationLineLayer;
  private int elevationLineHash = 0;
  private float elevationLineZoom = -1;

  private float elevationLineCenterX = Float.MAX_VALUE, elevationLineCenterY = Float.MAX_VALUE;
  private int elevationLineW = -1, elevationLineH = -1;
  private float elevationLineSeaLevel = Float.MAX_VALUE;
  private int elevationLineCellCount = -1;

  private PGraphics waterDetailLayer;
  private int waterDetailLayerHash = 0;
  private float waterDetailLayerZoom = -1;

  private float waterDetailLayerCenterX = Float.MAX_VALUE, waterDetailLayerCenterY = Float.MAX_VALUE;
  private int waterDetailLayerW = -1, waterDetailLayerH = -1;
  private float waterDetailLayerSeaLevel = Float.MAX_VALUE;
  private int waterDetailLayerCellCount = -1;

  private PImage noiseTex;
  private final int NOISE_TEX_SIZE = 1024;


  // Cached scaled biome colors and zone stroke colors.
  private int[] cachedBiomeScaledColors=null;
  private int[] cachedBiomeSrcCols=null;
  private float cachedBiomeSatScale=-1;
  private float cachedBiomeBriScale=-1;
  private int[] cachedZoneStrokeColors=null;
  private int[] cachedZoneSrcCols=null;
  private float cachedZoneSatScale=-1;
  private float cachedZoneBriScale=-1;

  private final float[] hsbScratch = new float[3];

  // Dirty flags set by the invalidate...() helpers above.
  boolean coastDirty = true;
  boolean biomeDirty = true;
  boolean zoneDirty = true;
  boolean lightDirty = true;
  boolean biomeOutlineDirty = true;
  boolean waterDetailDirty = true;
  boolean cellBorderDirty = true;
  boolean elevationLineDirty = true;
  boolean fontPrepNeeded = true;

  private int renderPrepCompleted = 0;
  private int renderPrepTotal = 0;
    private java.util.HashMap<String, PImage> patternCache = new java.util.HashMap<String, PImage>();

  // Render preparation stages.
  private static final int STAGE_FONTS = 0;
  private static final int STAGE_COAST = 1;
  private static final int STAGE_BIOMES = 2;
  private static final int STAGE_ZONES = 3;
  private static final int STAGE_LIGHT = 4;

  private final MapModel model;
  private final LabelRenderer labelRenderer;

  MapRenderer(MapModel model) {
    this.model = model;
    this.labelRenderer = new LabelRenderer(model);
  }

  // ------------------------------------------------------------
  // Layered coast rendering interface
  // ------------------------------------------------------------
  // Returns the cached coast layer (null until it has been built).
  public PGraphics getCoastLayer() {
    return coastLayer;
  }
  public void drawDebugWorldBounds(PApplet app) {
    app.pushStyle();
    app.noFill();
    app.stroke(0);
    app.strokeWeight(1.5f / viewport.zoom);
    app.rect(model.minX, model.minY, model.maxX - model.minX, model.maxY - model.minY);
    app.popStyle();
  }

  // --- Generic draw passes ---
  public void drawSites(PApplet app) {
    if (model.sites == null) return;
    for (Site s : model.sites) s.draw(app);
  }

  public void drawCells(PApplet app) {
    drawCells(app, true); // default: draw cell polygon borders (interactive editing view)
  }

  // Interactive cell drawing.
  // showBorders=true  -> draw polygon outlines (handy for selecting/inspecting cells)
  // showBorders=false -> hide polygon outlines
  public void drawCells(PApplet app, boolean showBorders) {
    if (model.cells == null) return;
    for (Cell c : model.cells) {
      c.draw(app, showBorders);
    }
  }


  // Static map render view.
  // Kept deliberately simple: biomes + cell borders, optionally desaturated.
  public void drawCellsRender(PApplet app, boolean showBorders) {
    drawCellsRender(app, showBorders, false);
  }

  public void drawCellsRender(PApplet app, boolean showBorders, boolean desaturate) {
    if (model.cells == null) return;

    app.pushStyle();

    float biomeAlphaScale = (currentTool == Tool.EDIT_ELEVATION) ? 0.80f : 1.0f;

    // Optional per-biome HSB, computed once per call.
    float[][] biomeHSB = null;
    if (desaturate && model.biomeTypes != null && !model.biomeTypes.isEmpty()) {
      int nb = model.biomeTypes.size();
      biomeHSB = new float[nb][3];
      for (int i = 0; i < nb; i++) {
        ZoneType zt = model.biomeTypes.get(i);
        if (zt == null) continue;
        rgbToHSB01(zt.col, biomeHSB[i]);
      }
    }

    for (Cell c : model.cells) {
      if (c.vertices == null || c.vertices.size() < 3) continue;

      int col = color(230);

      if (model.biomeTypes != null && c.biomeId >= 0 && c.biomeId < model.biomeTypes.size()) {
        ZoneType zt = model.biomeTypes.get(c.biomeId);
        col = zt.col;
      }

      // Underwater cells: slightly push toward a sea blue
      if (c.elevation < seaLevel) {
        col = lerpColor(col, color(30, 70, 120), 0.15f);
      }

      if (desaturate) {
        float[] hsb;
        if (biomeHSB != null && c.biomeId >= 0 && c.biomeId < biomeHSB.length && biomeHSB[c.biomeId] != null) {
          hsb = biomeHSB[c.biomeId];
        } else {
          hsb = hsbScratch;
          rgbToHSB01(col, hsb);
        }

        float sat = constrain(hsb[1] * 0.82f, 0.0f, 1.0f);
        float bri = constrain(hsb[2] * 1.05f, 0.0f, 1.0f);
        col = hsb01ToARGB(hsb[0], sat, bri, 1.0f);
      }

      app.fill(col, 255.0f * biomeAlphaScale);

      if (showBorders) {
        app.stroke(180);
        app.strokeWeight(1.0f / viewport.zoom);
      } else {
        app.stroke(col);
        app.strokeWeight(0.35f / viewport.zoom);
      }

      app.beginShape();
      for (PVector v : c.vertices) app.vertex(v.x, v.y);
      app.endShape(CLOSE);
    }

    app.popStyle();
  }

  public void drawStructures(PApplet app) {
    if (model.structures == null) return;
    app.pushStyle();
    for (int i = 0; i < model.structures.size(); i++) {
      Structure s = model.structures.get(i);
      s.draw(app);
      if (isStructureSelected(i)) {
        app.pushStyle();
        app.noFill();
        app.stroke(255, 180, 0, 200);
        app.strokeWeight(3.0f / viewport.zoom);
        app.rectMode(CENTER);
        float pad = s.size * 0.15f;
        app.pushMatrix();
        app.translate(s.x, s.y);
        app.rotate(s.angle);
        float w = s.size;
        float h = (s.shape == StructureShape.RECTANGLE && s.aspect != 0.0f) ? (s.size / max(0.1f, s.aspect)) : s.size;
        switch (s.shape) {
        case RECTANGLE:
          app.rect(0, 0, w + pad * 2.0f, h + pad * 2.0f);
          break;
        case CIRCLE:
          {
            float eh = s.size / max(0.1f, s.aspect);
            app.ellipse(0, 0, w + pad * 2.0f, eh + pad * 2.0f);
          }
          break;
        case TRIANGLE:
        case HEXAGON:{
			  	// Triangle/hexagon: draw selection as slightly scaled outline of the shape.
		  	app.scale(1.05f);
		  	app.rotate(-s.angle); // s.draw() translates and rotates again
		  	app.translate(-s.x, -s.y);
		  	s.draw(app);
		  	break;
		  }
        default:
          app.rect(0, 0, w + pad * 2.0f, w + pad * 2.0f);
          break;
        }
        app.popMatrix();
        app.popStyle();
      }
    }
    app.popStyle();
  }

    MapRenderer(MapModel model, LabelRenderer labelRenderer) {
      this.model = model;
      this.labelRenderer = labelRenderer;
    }

    public void drawStructuresRender(PApplet app, RenderSettings s) {
      if (model.structures == null || s == null) return;

      app.pushStyle();

      float az = radians(s.elevationLightAzimuthDeg);
      float altRad = radians(s.elevationLightAltitudeDeg);
      PVector shadowDir = new PVector(-cos(az), -sin(az));
      float tanAlt = max(0.1f, tan(altRad));
      final float shadowLenFactor = constrain(0.10f / tanAlt, 0.01f, 0.50f);

      for (int i = 0; i < model.structures.size(); i++) {
        Structure st = model.structures.get(i);
        if (st == null) continue;

        float baseAlpha = st.alpha01 * s.structureAlphaScale01;

        if (baseAlpha <= 0.0001f) continue;

        rgbToHSB01(st.fillCol, hsbScratch);
        // Apply structureSatScale01 to the fill colour and convert it to ARGB.
        float sat = constrain(hsbScratch[1] * s.structureSatScale01, 0f, 1f);
        int col = hsb01ToARGB(hsbScratch[0], sat, hsbScratch[2], 1.0f);

        float shadowAlpha = (baseAlpha * s.structureShadowAlpha01);
        float shadowLen = st.size * shadowLenFactor;
        if (s.structureStrokeScaleWithZoom) {
          float ref = (s.structureStrokeRefZoom > 1e-6f) ? s.structureStrokeRefZoom : 600.0f;
          shadowLen *= (max(1e-6f, viewport.zoom) / ref);
        }

        if (shadowAlpha > 0.0001f && shadowLen > 1e-6f) {
          PVector off = PVector.mult(shadowDir, shadowLen);

          app.pushMatrix();
          app.translate(st.x + off.x, st.y + off.y);
          app.rotate(st.angle);

          app.noStroke();
          app.fill(0.0f, 0.0f, 0.0f, shadowAlpha * 255.0f);
          drawStructureShape(app, st);

          app.popMatrix();
        }

        app.pushMatrix();
        app.translate(st.x, st.y);
        app.rotate(st.angle);

        app.stroke(0.0f, 0.0f, 0.0f, baseAlpha * 255.0f);
        float stW = strokeWorldPx(max(0.1f, st.strokeWeightPx), s.structureStrokeScaleWithZoom, s.structureStrokeRefZoom);
        app.strokeWeight(stW);

        app.fill(col, baseAlpha * 255.0f);
        drawStructureShape(app, st);

        app.popMatrix();
      }

      app.popStyle();
    }
    private void drawStructureShape(PApplet app, Structure st) {
      if (st == null) return;
      float r = st.size;
      float aspect = max(0.1f, st.aspect);
      switch (st.shape) {
        case RECTANGLE: {
          float w = r;
          float h = r / aspect;
          app.rectMode(app.CENTER);
          app.rect(0, 0, w, h);
          break;
        }
        case CIRCLE: {
          float w = r;
          float h = r / aspect;
          app.ellipse(0, 0, w, h);
          break;
        }
        case TRIANGLE: {
          float h = (r / max(0.001f, sqrt(aspect))) * 0.866f;
          app.beginShape();
          app.vertex(-r * 0.5f, h * 0.333f);
          app.vertex(+r * 0.5f, h * 0.333f);
          app.vertex(0f, -h * 0.666f);
          app.endShape(CLOSE);
          break;
        }
        case HEXAGON: {
          float rad = r * 0.5f;
          float sx = 1f;
          float sy = 1f / max(0.001f, sqrt(aspect));
          app.beginShape();
          for (int v = 0; v < 6; v++) {
            float a = radians(60 * v);
            app.vertex(cos(a) * rad * sx, sin(a) * rad * sy);
          }
          app.endShape(CLOSE);
          break;
        }
        default: {
          float sHalf = r * 0.5f;
          app.rectMode(app.CENTER);
          app.rect(0, 0, sHalf * 2f, (sHalf * 2f) / aspect);
          break;
        }
      }
    }
    public void drawLabels(PApplet app) {
      labelRenderer.drawLabels(app);
    }

    public void drawLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawLabelsRender(app, s);
    }

    public void drawZoneLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawZoneLabelsRender(app, s);
    }

    public void drawPathLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawPathLabelsRender(app, s);
    }

    public void drawStructureLabelsRender(PApplet app, RenderSettings s) {
      labelRenderer.drawStructureLabelsRender(app, s);
    }

    public PGraphics buildLabelLayer(PApplet app, RenderSettings s) {
      return labelRenderer.buildLabelLayer(app, s);
    }

    public void warmLabelFonts(PApplet app, RenderSettings s) {
      labelRenderer.warmLabelFonts(app, s);
    }

    public void drawZoneOutlines(PApplet app) {
      if (model.cells == null || model.zones == null) return;
      model.ensureCellNeighborsComputed();
      final int n = model.cells.size();
      if (n == 0 || model.zones.isEmpty()) return;

      ArrayList<ArrayList<Integer>> zoneForCell = new ArrayList<ArrayList<Integer>>(n);
      for (int i = 0; i < n; i++) {
        zoneForCell.add(new ArrayList<Integer>());
      }
      for (int zi = 0; zi < model.zones.size(); zi++) {
        MapModel.MapZone z = model.zones.get(zi);
        if (z == null || z.cells == null) continue;
        for (int ci : z.cells) {
          if (ci < 0 || ci >= n) continue;
          ArrayList<Integer> list = zoneForCell.get(ci);
          if (!list.contains(zi)) list.add(zi);
        }
      }

      final float eps2 = 1e-6f;

      final float baseW = 2.0f / viewport.zoom;

      final float laneGap = baseW * 0.6f;
      HashSet<String> drawn = new HashSet<String>();
      app.pushStyle();
      app.noFill();

      for (int ci = 0; ci < n; ci++) {
        Cell c = model.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
        ArrayList<Integer> zonesA = zoneForCell.get(ci);
        if (zonesA == null || zonesA.isEmpty()) continue;

        int vc = c.vertices.size();
        for (int e = 0; e < vc; e++) {
          PVector a = c.vertices.get(e);
          PVector b = c.vertices.get((e + 1) % vc);
          String key = undirectedEdgeKey(a, b);
          if (drawn.contains(key)) continue;

          ArrayList<Integer> zonesB = null;
          ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci) : null;
          if (nbs != null) {
            for (int nbIdx : nbs) {
              if (nbIdx < 0 || nbIdx >= n) continue;
              Cell nb = model.cells.get(nbIdx);
              if (nb == null || nb.vertices == null) continue;
              int nv = nb.vertices.size();
              boolean matched = false;
              for (int j = 0; j < nv; j++) {
                PVector na = nb.vertices.get(j);
                PVector nbp = nb.vertices.get((j + 1) % nv);
                boolean match = (model.distSq(a, na) < eps2 && model.distSq(b, nbp) < eps2);
                boolean matchRev = (model.distSq(a, nbp) < eps2 && model.distSq(b, na) < eps2);
                if (match || matchRev) {
                  zonesB = zoneForCell.get(nbIdx);
                  matched = true;
                  break;
                }
              }
              if (matched) break;
            }
          }

          HashSet<Integer> setA = new HashSet<Integer>(zonesA);
          HashSet<Integer> setB = (zonesB != null) ? new HashSet<Integer>(zonesB) : new HashSet<Integer>();

          HashSet<Integer> uniqueA = new HashSet<Integer>(setA); uniqueA.removeAll(setB);
          HashSet<Integer> uniqueB = new HashSet<Integer>(setB); uniqueB.removeAll(setA);

          if (uniqueA.isEmpty() && uniqueB.isEmpty()) {
            drawn.add(key);
            continue;
          }
          
          PVector cenA = model.cellCentroid(c);
          PVector mid = new PVector((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
          PVector edgeDir = new PVector(b.x - a.x, b.y - a.y);
          PVector nrm = new PVector(-edgeDir.y, edgeDir.x);
          float nLen = max(1e-6f, sqrt(nrm.x * nrm.x + nrm.y * nrm.y));
          nrm.mult(1.0f / nLen);
          if (cenA != null) {
            PVector toCenter = PVector.sub(cenA, mid);
            if (toCenter.dot(nrm) < 0) nrm.mult(-1);
          }
          ArrayList<Integer> listA = new ArrayList<Integer>(uniqueA);
          ArrayList<Integer> listB = new ArrayList<Integer>(uniqueB);
          Collections.sort(listA);
          Collections.sort(listB);
          float offsetA = 0f;
          for (int zId : listA) {
            if (zId < 0 || zId >= model.zones.size()) continue;
            float w = baseW;
            float lane = offsetA + (w * 0.5f);
            app.stroke(model.zones.get(zId).col, 255);
            app.strokeWeight(w);
            app.line(a.x + nrm.x * lane, a.y + nrm.y * lane, b.x + nrm.x * lane, b.y + nrm.y * lane);
            offsetA += w + laneGap;
          }

          float offsetB = 0f;
          for (int zId : listB) {
            if (zId < 0 || zId >= model.zones.size()) continue;
            float w = baseW;
            float lane = offsetB + (w * 0.5f);
            app.stroke(model.zones.get(zId).col, 255);
            app.strokeWeight(w);
            app.line(a.x - nrm.x * lane, a.y - nrm.y * lane, b.x - nrm.x * lane, b.y - nrm.y * lane);
            offsetB += w + laneGap;
          }

          drawn.add(key);
        }
      }

      app.popStyle();
    }

    public void drawStructureSnapGuides(PApplet app,
      boolean useWater, boolean useBiomes, boolean useUnderwaterBiomes, boolean useZones, boolean usePaths, boolean useStructures, boolean useElevation,
      int[] zoneMembership, int[] elevBuckets) {
      if (model.cells == null || model.cells.isEmpty()) return;
      model.ensureCellNeighborsComputed();
      app.pushStyle();
      int strokeCol = app.color(60, 120, 220, 190);
      app.stroke(strokeCol);
      app.strokeWeight(2.0f / viewport.zoom);
      app.noFill();

      if (useWater || useBiomes || useUnderwaterBiomes || useZones || useElevation) {
        int n = model.cells.size();
        for (int i = 0; i < n; i++) {
          Cell a = model.cells.get(i);
          ArrayList<Integer> nbs = model.cellNeighbors.get(i);
          if (nbs == null) continue;
          for (int nb : nbs) {
            if (nb <= i) continue;
            Cell b = model.cells.get(nb);
            if (!model.boundaryActiveForSnapping(a, b, i, nb, zoneMembership, elevBuckets,
              useWater, useBiomes, useUnderwaterBiomes, useZones, useElevation)) {
              continue;
            }
            ArrayList<PVector> va = a.vertices;
            ArrayList<PVector> vb = b.vertices;
            if (va == null || vb == null || va.size() < 2 || vb.size() < 2) continue;

            HashSet<String> edgesA = new HashSet<String>();
            int ac = va.size();
            for (int ai = 0; ai < ac; ai++) {
              PVector a0 = va.get(ai);
              PVector a1 = va.get((ai + 1) % ac);
              edgesA.add(undirectedEdgeKey(a0, a1));
            }

            int bc = vb.size();
            for (int bi = 0; bi < bc; bi++) {
              PVector b0 = vb.get(bi);
              PVector b1 = vb.get((bi + 1) % bc);
              String key = undirectedEdgeKey(b0, b1);
              if (edgesA.contains(key)) {
                app.line(b0.x, b0.y, b1.x, b1.y);
                edgesA.remove(key);
              }
            }
          }
        }
      }

      if (usePaths && model.paths != null) {
        app.stroke(strokeCol);
        app.strokeWeight(1.0f / viewport.zoom);
        for (Path p : model.paths) {
          if (p == null || p.routes == null) continue;
          for (ArrayList<PVector> seg : p.routes) {
            if (seg == null || seg.size() < 2) continue;
            for (int i = 0; i < seg.size() - 1; i++) {
              PVector a = seg.get(i);
              PVector b = seg.get(i + 1);
              app.line(a.x, a.y, b.x, b.y);
            }
          }
        }
      }

      if (useStructures && model.structures != null && !model.structures.isEmpty()) {
        app.stroke(strokeCol);
        app.strokeWeight(1.1f / viewport.zoom);
        app.noFill();
        for (Structure s : model.structures) {
          app.pushMatrix();
          app.translate(s.x, s.y);
          app.rotate(s.angle);
          float r = s.size;
          switch (s.shape) {
            case RECTANGLE: {
              float w = r;
              float h = (s.aspect != 0) ? (r / max(0.1f, s.aspect)) : r;
              app.rectMode(app.CENTER);
              app.rect(0, 0, w, h);
              break;
            }
            case CIRCLE:
              app.ellipse(0, 0, r, r);
              break;
            case TRIANGLE: {
              float h = r * 0.866f;
              app.beginShape();
              app.vertex(-r * 0.5f, h * 0.333f);
              app.vertex(r * 0.5f, h * 0.333f);
              app.vertex(0, -h * 0.666f);
              app.endShape(CLOSE);
              break;
            }
            case HEXAGON: {
              float rad = r * 0.5f;
              app.beginShape();
              for (int i = 0; i < 6; i++) {
                float a = radians(60 * i);
                app.vertex(cos(a) * rad, sin(a) * rad);
              }
              app.endShape(CLOSE);
              break;
            }
            default: {
              float sHalf = r * 0.5f;
              app.rectMode(app.CENTER);
              app.rect(0, 0, sHalf * 2f, sHalf * 2f);
              break;
            }
          }
          app.popMatrix();
        }
      }

      app.popStyle();
    }

    // Layered renderer: base colors, noise, biome fills, cell borders, water depth, elevation light,
    // coast, water details, elevation lines and biome outlines.
    public void drawRenderAdvanced(PApplet app, RenderSettings s, float seaLevel) {
      if (model == null || model.cells == null)
        return;
      app.pushStyle();
      if (s.antialiasing)
        app.smooth();
      // Use renderer settings directly
      int landBase = hsbColor(s.landHue01, s.landSat01, s.landBri01, 1);
      int waterBase = hsbColor(s.waterHue01, s.waterSat01, s.waterBri01, 1);
      // Precompute per-biome scaled colors for biome fills
      int[] biomeScaledCols = buildBiomeScaledColors(s);
      // Per-frame cache of patterns loaded from data/
      java.util.HashMap<String, PImage> framePatternCache = new java.util.HashMap<String, PImage>();

      // Backdrop: pure colors only
      app.noStroke();
      app.fill(waterBase);
      app.rect(model.minX, model.minY, model.maxX - model.minX, model.maxY - model.minY);
      for (Cell c : model.cells) {
        if (c == null || c.vertices == null || c.vertices.size() < 3)
          continue;
        if (c.elevation < seaLevel) continue;
        app.fill(landBase);
        drawPoly(app, c.vertices);
      }

      // Background noise on top of colors
      if (s.backgroundNoiseAlpha01 > 0.0001f) {
        PImage ntex = getNoiseTexture(app);
        if (ntex != null) {
          float a = s.backgroundNoiseAlpha01; // 0..1 as entered in UI
          app.pushStyle();
          app.textureMode(NORMAL);
          app.textureWrap(REPEAT);
          // Land noise
          for (Cell c : model.cells) {
            if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
            if (c.elevation < seaLevel) continue;
            drawPatternPoly(app, c.vertices, ntex, landBase, a);
          }
          // Water noise
          for (Cell c : model.cells) {
            if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
            if (c.elevation >= seaLevel) continue;
            drawPatternPoly(app, c.vertices, ntex, waterBase, a);
          }
          app.popStyle();
        }
      }

      // Biome fills on top of noise
      if (s.biomeFillAlpha01 > 0.0001f || s.biomeUnderwaterAlpha01 > 0.0001f) {
        app.noStroke();
        boolean usePattern = (s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN ||
          s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN_BG);
        // Choose a single fallback pattern name once per frame
        String fallbackPatternName = "";
        PImage fallbackPattern = null;
        // Per-biome pattern images (indexed by biomeId), cached for this frame
        PImage[] biomePatterns = null;
         if (usePattern) {
           fallbackPatternName = (s.biomePatternName != null && s.biomePatternName.length() > 0)
            ? s.biomePatternName
            : "";
          if (fallbackPatternName.length() == 0 && model.biomePatternFiles != null && !model.biomePatternFiles.isEmpty()) {
             fallbackPatternName = model.biomePatternFiles.get(0);
           }
          if (fallbackPatternName.length() > 0) {
            fallbackPattern = cachedPattern(framePatternCache, app, fallbackPatternName);
          }
          // If zones exist, cache per-biome patterns up front to avoid per-poly lookups
          if (model.biomeTypes != null && !model.biomeTypes.isEmpty()) {
            int n = model.biomeTypes.size();
            biomePatterns = new PImage[n];
            for (int i = 0; i < n; i++) {
              ZoneType zt = model.biomeTypes.get(i);
              String patName = (zt != null)
                ? model.biomePatternNameForIndex(zt.patternIndex, fallbackPatternName)
                : fallbackPatternName;
              biomePatterns[i] = cachedPattern(framePatternCache, app, patName);
            }
          }
        }
        for (Cell c : model.cells) {
          if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
          boolean isWater = c.elevation < seaLevel;
          float a = isWater ? s.biomeUnderwaterAlpha01 : s.biomeFillAlpha01;
          if (a <= 0.0001f) continue;

          int col = landBase;
          if (biomeScaledCols != null && c.biomeId >= 0 && c.biomeId < biomeScaledCols.length) {
            col = biomeScaledCols[c.biomeId];
          }

          PImage pattern = fallbackPattern;
          if (usePattern && biomePatterns != null && c.biomeId >= 0 && c.biomeId < biomePatterns.length) {
            pattern = biomePatterns[c.biomeId];
          }
          boolean canPattern = (usePattern && pattern != null);
          if (usePattern && canPattern && s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN) {
            // Pattern-only: draw the tinted pattern without a base fill
            drawPatternPoly(app, c.vertices, pattern, col, a);
          } else {
            // Color-only (and Pattern+Color): draw base fill; if pattern+color, draw the pattern over it at the same alpha
            app.fill(col, a * 255);
            drawPoly(app, c.vertices);
            if (usePattern && canPattern && s.biomeFillType == RenderFillType.RENDER_FILL_PATTERN_BG) {
              // Pattern tinted black on top of the color fill
              drawPatternPoly(app, c.vertices, pattern, color(0, 0, 0), a);
            }
          }
        }
      }

      // 1.8) Cell borders (per-Voronoi cell edges)
      if (s.cellBorderAlpha01 > 0.0001f && s.cellBorderSizePx > 0.0001f) {
        ensureCellBorderLayer(app, s);
        if (cellBorderLayer != null) {
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255, constrain(s.cellBorderAlpha01, 0f, 1f) * 255);
          app.image(cellBorderLayer, 0, 0);
          app.popMatrix();
        }
      } else {
        cellBorderLayer = null;
      }

      // 1.9) Water depth overlay (optional): subtle shading over water cells
      if (s.waterDepthAlpha01 > 0.0001f) {
        app.noStroke();
        for (Cell c : model.cells) {
          if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
          if (c.elevation >= seaLevel) continue;
          float depth = seaLevel - c.elevation;
          float t = constrain(depth, 0, 1);
          float a = s.waterDepthAlpha01 * t;
          app.fill(0f, 0f, 0f, a * 200f);
          drawPoly(app, c.vertices);
        }
      }

      // 2) Elevation light overlay (cached layer, on top of fills)
      if (s.elevationLightAlpha01 > 0.0001f) {
        ensureElevationLightLayer(app, s, seaLevel);
        if (elevationLightLayer != null) {
          app.pushStyle();
          app.pushMatrix();
          app.resetMatrix();
          // Multiply the light layer over the fills
          app.blendMode(MULTIPLY);
          app.image(elevationLightLayer, 0, 0);
          app.blendMode(BLEND);
          app.popMatrix();
          app.popStyle();
        }
      } else {
        elevationLightLayer = null;
      }

      // 3) Coast contour (conditionally poly layer; sizePx==0 disables)
      boolean wantCoast = (s.waterContourSizePx > 0.0001f) && (s.waterCoastAlpha01 > 0.0001f);
      if (wantCoast) {
        ensureCoastLayer(app, s, seaLevel);
        if (!s.waterCoastAboveZones && coastLayer != null) {
          app.pushStyle();
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255, constrain(s.waterCoastAlpha01, 0f, 1f) * 255);
          app.image(coastLayer, 0, 0);
          app.popMatrix();
          app.popStyle();
        }
      } else {
        coastLayer = null; // clear stale layer when disabled
      }

      // 4) Water details
      boolean drawRipples =
          (s.waterRippleCount > 0) && (s.waterRippleDistancePx > 0.0001f) &&
              ((s.waterRippleAlphaStart01 > 0.0001f) || (s.waterRippleAlphaEnd01 > 0.0001f));
      boolean drawHatching =
          (s.waterHatchAlpha01 > 0.0001f) && (s.waterHatchLengthPx > 0.0001f) && (s.waterHatchSpacingPx > 0.0001f);

      if (drawRipples || drawHatching) {
        ensureWaterDetailLayer(app, s, seaLevel, drawRipples, drawHatching);
        if (waterDetailLayer != null) {
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255);
          app.image(waterDetailLayer, 0, 0);
          app.popMatrix();
        }
      } else {
        waterDetailLayer = null;
      }

      // 5) Elevation line contours (cached layer)
      if (s.elevationLinesCount > 0 && s.elevationLinesAlpha01 > 0.0001f) {
        ensureElevationLineLayer(app, s, seaLevel);
        if (elevationLineLayer != null) {
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255, constrain(s.elevationLinesAlpha01, 0f, 1f) * 255);
          app.image(elevationLineLayer, 0, 0);
          app.popMatrix();
        }
      } else {
        elevationLineLayer = null;
        elevationLineDirty = true;
      }

      // 6) Biome outlines (cached layer, on top of fills)
      if (s.biomeOutlineSizePx > 0.0001f && (s.biomeOutlineAlpha01 > 0.0001f || s.biomeUnderwaterAlpha01 > 0.0001f)) {
        ensureBiomeOutlineLayer(app, s, seaLevel, landBase, biomeScaledCols);
        if (biomeOutlineLayerLand != null) {
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255, constrain(s.biomeOutlineAlpha01, 0f, 1f) * 255);
          app.image(biomeOutlineLayerLand, 0, 0);
          app.popMatrix();
        }
        if (biomeOutlineLayerWater != null) {
          app.pushMatrix();
          app.resetMatrix();
          app.tint(255, constrain(s.biomeUnderwaterAlpha01, 0f, 1f) * 255);
          app.image(biomeOutlineLayerWater, 0, 0);
          app.popMatrix();
        }
      } else {
        biomeOutlineLayerLand = null;
        biomeOutlineLayerWater = null;
      }

      app.popStyle();
    }

    // Overload: draw a polygon, optionally outline-only
    private void drawPoly(PApplet app, ArrayList<PVector> verts) {
      drawPoly(app, verts, false);
    }
    private void drawPoly(PApplet app, ArrayList<PVector> verts, boolean outlineOnly) {
      if (verts == null || verts.size() < 3) return;
      if (outlineOnly) {
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          PVector a = verts.get(i);
          PVector b = verts.get((i + 1) % n);
          app.line(a.x, a.y, b.x, b.y);
        }
        return;
      }
      app.beginShape();
      for (PVector v : verts)
        app.vertex(v.x, v.y);
      app.endShape(PApplet.CLOSE);
    }

    // PGraphics overload for drawing into cached layers
    private void drawPoly(PGraphics g, ArrayList<PVector> verts, boolean outlineOnly) {
      if (verts == null || verts.size() < 3 || g == null) return;
      if (outlineOnly) {
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          PVector a = verts.get(i);
          PVector b = verts.get((i + 1) % n);
          g.line(a.x, a.y, b.x, b.y);
        }
        return;
      }
      g.beginShape();
      for (PVector v : verts)
        g.vertex(v.x, v.y);
      g.endShape(PApplet.CLOSE);
    }

    private int hsbColor(float h, float s, float b, float a) {
      // Converts 0..1 HSB components to an ARGB color
      return hsb01ToARGB(h, s, b, a);
    }

    // Draw a polygon filled with a pattern using UV mapping in screen space
    private void drawPatternPoly(PApplet app, ArrayList<PVector> verts, PImage pattern, int tintCol, float alpha01) {
      if (verts == null || verts.size() < 3 || pattern == null) return;
      final int pw = pattern.width;
      final int ph = pattern.height;
      if (pw <= 0 || ph <= 0) return;
      app.pushStyle();
      app.noStroke();
      app.textureMode(NORMAL);
      app.textureWrap(REPEAT);
      app.tint(tintCol, constrain(alpha01, 0f, 1f) * 255);
      app.beginShape();
      app.texture(pattern);
      float pwf = max(1, pw);
      float phf = max(1, ph);
      float canvasW = (app.g != null) ? app.g.width : app.width;
      float canvasH = (app.g != null) ? app.g.height : app.height;
      for (PVector v : verts) {
        PVector s = viewport.worldToScreen(v.x, v.y, canvasW, canvasH);
        float u = s.x / pwf;
        float vv = s.y / phf;
        app.vertex(v.x, v.y, u, vv);
      }
      app.endShape(PApplet.CLOSE);
      app.popStyle();
    }

    // Internal: get a cached pattern PImage by name for the current draw frame
    private PImage cachedPattern(java.util.HashMap<String, PImage> cache, PApplet app, String name) {
      if (cache == null || app == null || name == null || name.length() == 0) return null;
      if (cache.containsKey(name)) return cache.get(name);
      PImage pattern = getPattern(app, name); // renderer-level cache handles actual caching of pixels
      cache.put(name, pattern);
      return pattern;
    }

    // Background noise texture cache (1024x1024)
    private PImage getNoiseTexture(PApplet app) {
      final int WNOISE = 1024;
      final int HNOISE = 1024;
      if (noiseTex != null && noiseTex.width == WNOISE && noiseTex.height == HNOISE)
        return noiseTex;
      noiseTex = app.createImage(WNOISE, HNOISE, PApplet.ARGB);
      noiseTex.loadPixels();
      for (int i = 0; i < noiseTex.pixels.length; i++) {
        int gray = (int) app.random(0, 256);
        noiseTex.pixels[i] = app.color(gray, gray, gray, 255);
      }
      noiseTex.updatePixels();
      return noiseTex;
    }

    // ----- Patterns: load and cache grayscale images from data/patterns -----
    public PImage getPattern(PApplet app, String name) {
      if (name == null || name.length() == 0) return null;
      if (patternCache.containsKey(name)) return patternCache.get(name);
      String path = "patterns/" + name;
      // Try multiple locations to be robust against running modes (IDE, export):
      // 1) Relative to sketch's data/ (works in many dev scenarios)
      PImage img = app.loadImage(path);
      // 2) Absolute path using sketchPath
      if (img == null || img.width <= 0 || img.height <= 0) {
        String abs = app.sketchPath(path);
        if (abs != null) img = app.loadImage(abs);
      }
      // 3) Try dataPath explicitly (may be provided by environment)
      if ((img == null || img.width <= 0 || img.height <= 0) && app.dataPath("") != null) {
        String dp = app.dataPath(path);
        img = app.loadImage(dp);
      }
      if (img == null || img.width <= 0 || img.height <= 0) {
        // cache null so we don't keep retrying each frame
        patternCache.put(name, null);
        return null;
      }
      // Convert dark -> opaque, light -> transparent:
      // Use format ARGB and set all pixels to white with per-pixel alpha = (255 - gray) scaled by source alpha
      img.format = PImage.ARGB;
      img.loadPixels();
      for (int i = 0; i < img.pixels.length; i++) {
        // Generate grayscale intensity from RGB
        int c = img.pixels[i];
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // source alpha
        int a0 = (c >> 24) & 0xFF;
        int gray = (r + g + b) / 3;
        // Dark (gray=0) -> alpha=255, white (gray=255) -> alpha=0
        int alpha = 255 - gray;
        // scale by original alpha
        alpha = (int) constrain(alpha * (a0 / 255.0f), 0, 255);
        img.pixels[i] = app.color(255, 255, 255, alpha);
      }
      img.updatePixels();
      patternCache.put(name, img);
      return img;
    }

    // ---- Cached biome outlines ----
    // Rebuilds boundary edges between differing biomes only when the cell count, biome assignments or sea level change;
    // stores each edge with its biome and underwater flag.
    private void ensureBiomeOutlineCache(float seaLevel) {
      if (model == null || model.cells == null)
        return;
      model.ensureCellNeighborsComputed();
      int cellCount = model.cells.size();
      int checksum = biomeChecksum();
      if (cellCount == cachedBiomeOutlineCellCount && checksum == cachedBiomeOutlineChecksum && Math.abs(cachedBiomeOutlineSeaLevel - seaLevel) < 1e-6f)
        return;
      // Rebuild
      cachedBiomeOutlineEdges.clear();
      cachedBiomeOutlineBiomes.clear();
      cachedBiomeOutlineUnderwater.clear();
      java.util.HashMap<String, Integer> edgeToIndex = new java.util.HashMap<String, Integer>();
      final float eps2 = 1e-6f;
      for (int ci = 0; ci < model.cells.size(); ci++) {
        Cell c = model.cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3)
          continue;
        int biomeId = c.biomeId;
        boolean cellUnderwater = c.elevation < seaLevel;
        int vc = c.vertices.size();
        for (int e = 0; e < vc; e++) {
          PVector a = c.vertices.get(e);
          PVector b = c.vertices.get((e + 1) % vc);
          // Undirected key for the edge
          String key = undirectedEdgeKey(a, b);
          boolean boundary = true;
          int nbBiome = biomeId;
          boolean nbUnderwater = cellUnderwater;
          ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci) : null;
          if (nbs != null) {
            for (int nbIdx : nbs) {
              if (nbIdx < 0 || nbIdx >= model.cells.size()) continue;
              Cell nb = model.cells.get(nbIdx);
              if (nb == null || nb.vertices == null) continue;
              int nv = nb.vertices.size();
              boolean match = false;
              for (int j = 0; j < nv; j++) {
                PVector na = nb.vertices.get(j);
                PVector nbp = nb.vertices.get((j + 1) % nv);
                if ((model.distSq(a, na) < eps2 && model.distSq(b, nbp) < eps2) ||
                    (model.distSq(a, nbp) < eps2 && model.distSq(b, na) < eps2)) {
                  match = true;
                  nbBiome = nb.biomeId;
                  nbUnderwater = (nb.elevation < seaLevel);
                  break;
                }
              }
              if (match) {
                if (nbBiome == biomeId) boundary = false;
                break;
              }
            }
          }
          if (boundary) {
            int chosenBiome = max(biomeId, nbBiome);
            boolean underwater = cellUnderwater || nbUnderwater;
            Integer existingIdx = edgeToIndex.get(key);
            if (existingIdx != null) {
              // If new biome is larger (and we already added this edge), update in place
              int currentBiome = (existingIdx < cachedBiomeOutlineBiomes.size()) ? cachedBiomeOutlineBiomes.get(existingIdx) : chosenBiome;
              if (chosenBiome > currentBiome) {
                cachedBiomeOutlineBiomes.set(existingIdx, chosenBiome);
                cachedBiomeOutlineUnderwater.set(existingIdx, underwater);
              }
              // If already higher, keep existing
            } else {
              // First time seeing this boundary: add exactly once
              edgeToIndex.put(key, cachedBiomeOutlineEdges.size());
              PVector[] ed = new PVector[] { a.copy(), b.copy() };
              cachedBiomeOutlineEdges.add(ed);
              cachedBiomeOutlineBiomes.add(chosenBiome);
              cachedBiomeOutlineUnderwater.add(underwater);
            }
          }
        }
      }
      cachedBiomeOutlineCellCount = cellCount;
      cachedBiomeOutlineChecksum = checksum;
      cachedBiomeOutlineSeaLevel = seaLevel;
    }

    // Compute a simple checksum of biome assignments to detect changes cheaply.
    private int biomeChecksum() {
      if (model == null || model.cells == null)
        return 0;
      int sum = 0;
      for (int i = 0; i < model.cells.size(); i++) {
        Cell c = model.cells.get(i);
        int v = (c != null) ? c.biomeId : -1;
        sum = 31 * sum + v;
      }
      return sum;
    }

    // Call when biome IDs change or global biome assignment occurs.
    public void invalidateBiomeOutlineCache() {
      cachedBiomeOutlineEdges.clear();
      cachedBiomeOutlineBiomes.clear();
      cachedBiomeOutlineUnderwater.clear();
      cachedBiomeOutlineCellCount = -1;
      cachedBiomeOutlineChecksum = 0;
      cachedBiomeOutlineSeaLevel = Float.MAX_VALUE;
      biomeOutlineDirty = true;
     }

     // Sample elevation on a grid across the map rectangle
     // Returns the grid with its value range
    public MapModel.ContourGrid sampleElevationGrid(int cols, int rows, float fallback) {
      MapModel.ContourGrid g = model.new ContourGrid();
      g.cols = max(2, cols);
      g.rows = max(2, rows);
      g.v = new float[g.rows][g.cols];
      g.ox = model.minX;
      g.oy = model.minY;
      g.dx = (model.maxX - model.minX) / (float) (g.cols - 1);
      g.dy = (model.maxY - model.minY) / (float) (g.rows - 1);
      g.min = Float.MAX_VALUE;
      g.max = -Float.MAX_VALUE;
      for (int j = 0; j < g.rows; j++) {
        float y = g.oy + j * g.dy;
        for (int i = 0; i < g.cols; i++) {
          float x = g.ox + i * g.dx;
          float val = model.sampleElevationAt(x, y, fallback);
          g.v[j][i] = val;
          g.min = min(g.min, val);
          g.max = max(g.max, val);
        }
      }
      return g;
    }

      public void drawContourSet(PApplet app,
      MapModel.ContourGrid g,
        float start, float end, float step,
        int strokeCol) {
        if (step == 0) return;
        if ((step > 0 && start > end) || (step < 0 && start < end)) return;

        app.pushStyle();
        app.noFill();
        app.stroke(strokeCol);

        // Size setting is the base stroke thickness in screen pixels, optionally scaled with zoom
        float elevW = strokeWorldPx(max(0.1f, renderSettings.elevationLinesSizePx), renderSettings.elevationLinesScaleWithZoom, renderSettings.elevationLinesRefZoom);
        app.strokeWeight(elevW);
        // Disjoint segments => use ROUND caps to hide square ends (looks rounder)
        app.strokeCap(ROUND);
        app.strokeJoin(ROUND);

        // Optional round joints: caps are drawn per-segment endpoint via ellipses.
        // One dedupe set for the whole contour set so each endpoint gets a single cap (prevents overpainting / dark dots).
        HashSet<String> caps = drawRoundCaps ? new HashSet<String>() : null;
        float capR = elevW * 0.5f;

        if (step > 0) {
          for (float iso = start; iso <= end + 1e-6f; iso += step) {
            drawIsoLine(app, g, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        } else {
          for (float iso = start; iso >= end - 1e-6f; iso += step) {
            drawIsoLine(app, g, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        }
        app.popStyle();
      }
  
      /** PGraphics overload. */
      public void drawContourSet(PApplet appCtx, PGraphics g,
        MapModel.ContourGrid grid,
        float start, float end, float step,
        int strokeCol) {
        if (grid == null || g == null || appCtx == null) return;
        if (step == 0) return;
        if ((step > 0 && start > end) || (step < 0 && start < end)) return;

        g.pushStyle();
        g.noFill();
        g.stroke(strokeCol);
        float elevW = strokeWorldPx(max(0.1f, renderSettings.elevationLinesSizePx), renderSettings.elevationLinesScaleWithZoom, renderSettings.elevationLinesRefZoom);
        g.strokeWeight(elevW);
        g.strokeCap(ROUND);
        g.strokeJoin(ROUND);

        HashSet<String> caps = drawRoundCaps ? new HashSet<String>() : null;
        float capR = elevW * 0.5f;

        if (step > 0) {
          for (float iso = start; iso <= end + 1e-6f; iso += step) {
            drawIsoLine(g, grid, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        } else {
          for (float iso = start; iso >= end - 1e-6f; iso += step) {
            drawIsoLine(g, grid, iso, drawRoundCaps, capR, strokeCol, caps);
          }
        }
        g.popStyle();
      }
  
      // Bilinear sample of the grid at a world position (clamped to the grid bounds).
      private float sampleGrid(MapModel.ContourGrid g, float x, float y) {
        if (g == null || g.v == null || g.cols < 2 || g.rows < 2) return 0;
        float fx = constrain((x - g.ox) / max(1e-6f, g.dx), 0, g.cols - 1.0001f);
        float fy = constrain((y - g.oy) / max(1e-6f, g.dy), 0, g.rows - 1.0001f);
        int ix = floor(fx);
        int iy = floor(fy);
        float tx = fx - ix;
        float ty = fy - iy;
  
        float v00 = g.v[iy][ix];
        float v10 = g.v[iy][ix + 1];
        float v01 = g.v[iy + 1][ix];
        float v11 = g.v[iy + 1][ix + 1];
  
        float a = lerp(v00, v10, tx);
        float b = lerp(v01, v11, tx);
        return lerp(a, b, ty);
      }
  
      /**
       * Subtle depth rings derived from the coast distance field.
       * Drawn as slightly transparent, thin contours.
       */
      public void drawWaterRipples(PApplet app, RenderSettings s, float seaLevel) {
        if (s == null) return;
        if (s.waterRippleCount <= 0) return;
        if (s.waterRippleDistancePx <= 0.0001f) return;
        if (s.waterRippleAlphaStart01 <= 0.0001f && s.waterRippleAlphaEnd01 <= 0.0001f) return;

        // Distance field grid
        int cols = max(80, min(200, (int)sqrt(max(1, model.cells.size()))));
        int rows = cols;
        MapModel.ContourGrid g = model.getCoastDistanceGrid(cols, rows, seaLevel);
        if (g == null) return;

        float spacingFactor = s.waterContourScaleWithZoom ? (max(1e-6f, viewport.zoom) / max(1e-6f, s.waterContourRefZoom)) : 1.0f;
        float spacingWorld = (s.waterRippleDistancePx * spacingFactor) / max(1e-6f, viewport.zoom);
        if (spacingWorld <= 1e-6f) return;

        float maxIso = spacingWorld * s.waterRippleCount;
        float strokePx = strokeWorldPx(max(0.8f, s.waterContourSizePx), s.waterContourScaleWithZoom, s.waterContourRefZoom);

        app.pushStyle();
        app.noFill();
        app.strokeWeight(strokePx);

        for (float iso = spacingWorld; iso <= maxIso + 1e-6f; iso += spacingWorld) {
          float t = (maxIso <= spacingWorld + 1e-6f) ? 0.0f : ((iso - spacingWorld) / max(1e-6f, (maxIso - spacingWorld)));
          t = constrain(t, 0.0f, 1.0f);
          float a = constrain(lerp(s.waterRippleAlphaStart01, s.waterRippleAlphaEnd01, t), 0.0f, 1.0f);
          if (a <= 0.0001f) continue;
          int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, a);
          app.stroke(strokeCol);
          HashSet<String> rippleCaps = drawRoundCaps ? new HashSet<String>() : null;
          float rippleCapR = strokePx * 0.5f;
          // Reuse the same contour extractor (keeps behaviour consistent with the elevation lines).
          drawIsoLine(app, g, iso, drawRoundCaps, rippleCapR, strokeCol, rippleCaps);
        }
        app.popStyle();
      }
  
      /**
       * Water hatching: subtle readability mode.
       * Uses the coast distance field and draws parallel segments at a fixed angle
       * wherever the distance to the coast is within the hatch length.
       */
      public void drawWaterHatching(PApplet app, RenderSettings s, float seaLevel) {
        if (s == null) return;
        if (s.waterHatchAlpha01 <= 0.0001f) return;
        if (s.waterHatchLengthPx <= 0.0001f) return;
        if (s.waterHatchSpacingPx <= 0.0001f) return;

        int cols = max(80, min(200, (int)sqrt(max(1, model.cells.size()))));
        MapModel.ContourGrid g = model.getCoastDistanceGrid(cols, cols, seaLevel);
        if (g == null) return;

        float angleRad = radians(s.waterHatchAngleDeg);
        PVector d = new PVector(cos(angleRad), sin(angleRad)); // hatch direction
        PVector n = new PVector(-d.y, d.x); // normal (spacing direction)

        float spacingFactor = s.waterContourScaleWithZoom ? (max(1e-6f, viewport.zoom) / max(1e-6f, s.waterContourRefZoom)) : 1.0f;
        float spacing = (s.waterHatchSpacingPx * spacingFactor) / max(1e-6f, viewport.zoom);
        float maxLen = (s.waterHatchLengthPx * spacingFactor) / max(1e-6f, viewport.zoom);
        if (spacing <= 1e-6f || maxLen <= 1e-6f) return;

        float minX = model.minX, minY = model.minY, maxX = model.maxX, maxY = model.maxY;

        // Cover map using projection ranges on n.
        float[] projs = new float[] {
          minX * n.x + minY * n.y,
          minX * n.x + maxY * n.y,
          maxX * n.x + minY * n.y,
          maxX * n.x + maxY * n.y
        };
        float minProj = min(min(projs[0], projs[1]), min(projs[2], projs[3]));
        float maxProj = max(max(projs[0], projs[1]), max(projs[2], projs[3]));
        float originProj = (minX * n.x + minY * n.y);
        float mapDiag = dist(minX, minY, maxX, maxY) + maxLen * 2.0f;

        // Sample resolution along direction
        float stepT = min(spacing * 0.2f, maxLen * 0.2f);
        stepT = max(stepT, maxLen * 0.05f);

        app.pushStyle();
        int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, s.waterHatchAlpha01);
        app.stroke(strokeCol);
        float hatchStroke = strokeWorldPx(max(0.6f, s.waterContourSizePx * 0.8f), s.waterContourScaleWithZoom, s.waterContourRefZoom);
        app.strokeWeight(hatchStroke);
        app.noFill();

        float startOff = floor((minProj - originProj) / spacing) * spacing + originProj;
        for (float off = startOff; off <= maxProj + spacing * 0.5f; off += spacing) {
          PVector base = new PVector(minX, minY);
          base.add(PVector.mult(n, (off - originProj)));
          PVector start = PVector.sub(base, PVector.mult(d, mapDiag));

          // Walk along the direction and break segments when field parameter leaves range.
          boolean inSeg = false;
          PVector segStart = null;
          PVector lastIn = null;

          for (float t = 0; t <= mapDiag * 2.0f; t += stepT) {
            PVector p = PVector.add(start, PVector.mult(d, t));
            if (p.x < minX || p.x > maxX || p.y < minY || p.y > maxY) {
              if (inSeg && segStart != null && lastIn != null) {
                app.line(segStart.x, segStart.y, lastIn.x, lastIn.y);
              }
              inSeg = false;
              segStart = null;
              lastIn = null;
              continue;
            }

            float f = sampleGrid(g, p.x, p.y);
            boolean inRange = (f > 0.0f) && (f <= maxLen);

            if (inRange && !inSeg) {
              inSeg = true;
              segStart = p.copy();
              lastIn = p.copy();
            } else if (inRange && inSeg) {
              lastIn = p.copy();
            } else if (!inRange && inSeg) {
              inSeg = false;
              if (segStart != null && lastIn != null) {
                app.line(segStart.x, segStart.y, lastIn.x, lastIn.y);
              }
              segStart = null;
              lastIn = null;
            }
          }

          if (inSeg && segStart != null) {
            PVector end = (lastIn != null) ? lastIn : PVector.add(start, PVector.mult(d, mapDiag * 2.0f));
            app.line(segStart.x, segStart.y, end.x, end.y);
          }
        }

        app.popStyle();
      }
  
      public void drawIsoLine(PApplet app, MapModel.ContourGrid g, float iso) {
        drawIsoLine(app, g, iso, false, 0, 0, null);
      }

      public void drawIsoLine(PApplet app, MapModel.ContourGrid g, float iso,
                              boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        // Marching-squares contour extraction; ambiguous cases (5/10) use a fixed split.
        for (int j = 0; j < g.rows - 1; j++) {
          float y0 = g.oy + j * g.dy;
          float y1 = y0 + g.dy;

          for (int i = 0; i < g.cols - 1; i++) {
            float x0 = g.ox + i * g.dx;
            float x1 = x0 + g.dx;

            float v00 = g.v[j][i];
            float v10 = g.v[j][i + 1];
            float v11 = g.v[j + 1][i + 1];
            float v01 = g.v[j + 1][i];

            int caseId = 0;
            if (v00 > iso) caseId |= 1;
            if (v10 > iso) caseId |= 2;
            if (v11 > iso) caseId |= 4;
            if (v01 > iso) caseId |= 8;
            if (caseId == 0 || caseId == 15) continue;

            PVector eTop    = interpIso(x0, y0, v00, x1, y0, v10, iso);
            PVector eRight  = interpIso(x1, y0, v10, x1, y1, v11, iso);
            PVector eBottom = interpIso(x0, y1, v01, x1, y1, v11, iso);
            PVector eLeft   = interpIso(x0, y0, v00, x0, y1, v01, iso);

            switch (caseId) {
              case 1:  drawSeg(app, eLeft, eTop, caps, capRadius, capCol, capsDrawn); break;
              case 2:  drawSeg(app, eTop, eRight, caps, capRadius, capCol, capsDrawn); break;
              case 3:  drawSeg(app, eLeft, eRight, caps, capRadius, capCol, capsDrawn); break;
              case 4:  drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn); break;

              case 5:
                drawSeg(app, eTop, eRight, caps, capRadius, capCol, capsDrawn);
                drawSeg(app, eLeft, eBottom, caps, capRadius, capCol, capsDrawn);
                break;

              case 6:  drawSeg(app, eTop, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 7:  drawSeg(app, eLeft, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 8:  drawSeg(app, eBottom, eLeft, caps, capRadius, capCol, capsDrawn); break;
              case 9:  drawSeg(app, eTop, eBottom, caps, capRadius, capCol, capsDrawn); break;

              case 10:
                drawSeg(app, eTop, eLeft, caps, capRadius, capCol, capsDrawn);
                drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn);
                break;

              case 11: drawSeg(app, eRight, eBottom, caps, capRadius, capCol, capsDrawn); break;
              case 12: drawSeg(app, eRight, eLeft, caps, capRadius, capCol, capsDrawn); break;
              case 13: drawSeg(app, eRight, eTop, caps, capRadius, capCol, capsDrawn); break;
              case 14: drawSeg(app, eTop, eLeft, caps, capRadius, capCol, capsDrawn); break;
            }
          }
        }
      }
  
      public void drawZoneOutlinesRender(PApplet app, RenderSettings s) {
        if (s == null) return;
        boolean drawZones = (s.zoneStrokeAlpha01 > 0.0001f) && (model.zones != null);
        if (!drawZones) {
            zoneLayer = null;
            return;
        }
        ensureZoneLayer(app, s);
        if (zoneLayer != null) {
            app.pushStyle();
            app.pushMatrix();
            app.resetMatrix();
            app.tint(255, constrain(s.zoneStrokeAlpha01, 0, 1) * 255);
            app.image(zoneLayer, 0, 0);
            app.popMatrix();
            app.popStyle();
        }
      }
  
      /* ================= segment render ================ */

      public void drawSeg(PApplet app, PVector a, PVector b) {
        if (a == null || b == null) return;
        app.line(a.x, a.y, b.x, b.y);
      }

      public void drawSeg(PApplet app, PVector a, PVector b,
                          boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        if (a == null || b == null) return;
        app.line(a.x, a.y, b.x, b.y);
        if (!caps || capRadius <= 1e-6f) return;

        // Draw round caps only ONCE per unique endpoint.
        app.pushStyle();
        app.noStroke();
        app.fill(capCol);
        if (capsDrawn != null) {
          String ka = capKey(a);
          if (!capsDrawn.contains(ka)) {
            capsDrawn.add(ka);
            app.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          }
          String kb = capKey(b);
          if (!capsDrawn.contains(kb)) {
            capsDrawn.add(kb);
            app.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
          }
        } else {
          app.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          app.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
        }
        app.popStyle();
      }

      public void drawSeg(PGraphics g, PVector a, PVector b,
                          boolean caps, float capRadius, int capCol, HashSet<String> capsDrawn) {
        if (a == null || b == null || g == null) return;
        g.line(a.x, a.y, b.x, b.y);
        if (!caps || capRadius <= 1e-6f) return;

        g.pushStyle();
        g.noStroke();
        g.fill(capCol);
        if (capsDrawn != null) {
          String ka = capKey(a);
          if (!capsDrawn.contains(ka)) {
            capsDrawn.add(ka);
            g.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          }
          String kb = capKey(b);
          if (!capsDrawn.contains(kb)) {
            capsDrawn.add(kb);
            g.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
          }
        } else {
          g.ellipse(a.x, a.y, capRadius * 2f, capRadius * 2f);
          g.ellipse(b.x, b.y, capRadius * 2f, capRadius * 2f);
        }
        g.popStyle();
      }

      public PVector interpIso(float x0, float y0, float v0, float x1, float y1, float v1, float iso) {
        float denom = (v1 - v0);
        if (abs(denom) < 1e-6f) return new PVector((x0 + x1) * 0.5f, (y0 + y1) * 0.5f);
        float t = (iso - v0) / denom;
        t = constrain(t, 0, 1);
        return new PVector(lerp(x0, x1, t), lerp(y0, y1, t));
      }

      private String undirectedEdgeKey(PVector a, PVector b) {
        int ax = round(a.x * 10000f), ay = round(a.y * 10000f);
        int bx = round(b.x * 10000f), by = round(b.y * 10000f);
        if (ax < bx || (ax == bx && ay <= by)) {
          return ax + "," + ay + "-" + bx + "," + by;
        }
        return bx + "," + by + "-" + ax + "," + ay;
      }

      private String capKey(PVector p) {
        if (p == null) return "";
        int px = round(p.x * 10000f);
        int py = round(p.y * 10000f);
        return px + ":" + py;
      }

      private int hashArray(int[] arr) {
        if (arr == null) return 0;
        int h = 1;
        for (int v : arr) h = 31 * h + v;
        return h;
      }

      // Cache key for the elevation line settings
      private int elevationLineSettingsHash(RenderSettings s) {
        int h = 13;
        h = 31 * h + round(s.elevationLinesCount);
        h = 31 * h + round(s.elevationLinesSizePx * 1000f);
        h = 31 * h + round(s.elevationLinesScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.elevationLinesRefZoom * 1000f);
        h = 31 * h + round(s.elevationLinesAlpha01 * 1000f);
        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((renderSettings != null && renderSettings.antialiasing) ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Cache key for the coast (land->water boundary) settings
      private int coastSettingsHash(RenderSettings s) {
        int h = 17;
        h = 31 * h + round(s.waterCoastSizePx * 1000f);
        h = 31 * h + round(s.waterContourHue01 * 1000f);
        h = 31 * h + round(s.waterContourSat01 * 1000f);
        h = 31 * h + round(s.waterContourBri01 * 1000f);
        h = 31 * h + round(s.waterCoastAlpha01 * 1000f);
        h = 31 * h + (s.waterCoastScaleWithZoom ? 1 : 0);
        h = 31 * h + (s.antialiasing ? 1 : 0);
        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Keep in sync with EVERYTHING drawWaterHatching/drawWaterRipples use:
      // - ripple knobs
      // - hatch knobs
      // - contour style (hue/sat/bri) + size + zoom scaling
      private int waterDetailSettingsHash(RenderSettings s) {
        int h = 29;
        h = 31 * h + round(s.waterRippleCount);
        h = 31 * h + round(s.waterRippleDistancePx * 1000f);
        h = 31 * h + round(s.waterRippleAlphaStart01 * 1000f);
        h = 31 * h + round(s.waterRippleAlphaEnd01 * 1000f);

        h = 31 * h + round(s.waterContourHue01 * 1000f);
        h = 31 * h + round(s.waterContourSat01 * 1000f);
        h = 31 * h + round(s.waterContourBri01 * 1000f);
        h = 31 * h + round(s.waterContourSizePx * 1000f);
        h = 31 * h + (s.waterContourScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.waterContourRefZoom * 1000f);

        h = 31 * h + round(s.waterHatchAngleDeg * 10f);
        h = 31 * h + round(s.waterHatchLengthPx * 1000f);
        h = 31 * h + round(s.waterHatchSpacingPx * 1000f);
        h = 31 * h + round(s.waterHatchAlpha01 * 1000f);

        h = 31 * h + (drawRoundCaps ? 1 : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }

      // Cache key for the biome outlines; covers both the land and underwater outline alphas.
      private int biomeOutlineHash(RenderSettings s) {
        int h = 23;
        h = 31 * h + round(s.biomeOutlineSizePx * 1000f);
        h = 31 * h + round(s.biomeOutlineAlpha01 * 1000f);
        h = 31 * h + round(s.biomeUnderwaterAlpha01 * 1000f);
        h = 31 * h + round(s.biomeOutlineScaleWithZoom ? 1 : 0);
        h = 31 * h + round(s.biomeOutlineRefZoom * 1000f);
        h = 31 * h + ((model != null && model.biomeTypes != null) ? model.biomeTypes.size() : 0);
        h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);
        return h;
      }


    

        private void ensureBiomeOutlineLayer(PApplet app, RenderSettings s, float seaLevel, int landBase, int[] biomeScaledCols) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                biomeOutlineLayerLand = null; biomeOutlineLayerWater = null; return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = biomeOutlineHash(s);
            boolean sizeChanged = (biomeOutlineLayerLand == null) || biomeOutlineW != targetW || biomeOutlineH != targetH;
            boolean viewChanged = (biomeOutlineLayerLand == null) ||
                abs(biomeOutlineZoom - viewport.zoom) > 1e-4f ||
                abs(biomeOutlineCenterX - viewport.centerX) > 1e-4f ||
                abs(biomeOutlineCenterY - viewport.centerY) > 1e-4f;
            // Detect if settings or model state have changed since cached layers were built
            boolean settingsChanged = (biomeOutlineLayerLand == null)
                || biomeOutlineHash != hash
                || biomeOutlineCellCount != (model.cells != null ? model.cells.size() : 0)
                || abs(biomeOutlineSeaLevel - seaLevel) > 1e-6f;

            boolean needLand = s.biomeOutlineAlpha01 > 1e-4f;
            boolean needWater = s.biomeUnderwaterAlpha01 > 1e-4f;

            // Create layers if needed (per-pass)
            if (sizeChanged || biomeOutlineLayerLand == null) {
                biomeOutlineLayerLand = needLand ? app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D") : null;
                biomeOutlineLayerWater = needWater ? app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D") : null;
                biomeOutlineW = targetW; biomeOutlineH = targetH;
            }
            // If a pass is not needed, free local reference
            if (!needLand) biomeOutlineLayerLand = null;
            if (!needWater) biomeOutlineLayerWater = null;
                if (!biomeOutlineDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

                // Ensure the cached edges are up-to-date for this sea level
                ensureBiomeOutlineCache(seaLevel);

                float boW = strokeWorldPx(max(0.1f, s.biomeOutlineSizePx), s.biomeOutlineScaleWithZoom, s.biomeOutlineRefZoom);

                if (biomeOutlineLayerLand != null) {
                    if (s.antialiasing) biomeOutlineLayerLand.smooth(8); else biomeOutlineLayerLand.noSmooth();
                    biomeOutlineLayerLand.beginDraw();
                    biomeOutlineLayerLand.clear();
                    biomeOutlineLayerLand.pushMatrix(); biomeOutlineLayerLand.pushStyle();
                    viewport.applyTransform(biomeOutlineLayerLand, targetW, targetH);
                    biomeOutlineLayerLand.strokeWeight(boW);
                    HashSet<String> caps = new HashSet<>();
                    for (int i = 0; i < cachedBiomeOutlineEdges.size(); i++) {
                        boolean isUnderwater = (i < cachedBiomeOutlineUnderwater.size()) ? cachedBiomeOutlineUnderwater.get(i) : false;
                        if (isUnderwater) continue; // skip underwater in the land pass
                        PVector[] seg = cachedBiomeOutlineEdges.get(i);
                        int biomeId = (i < cachedBiomeOutlineBiomes.size()) ? cachedBiomeOutlineBiomes.get(i) : -1;
                        int col = landBase;
                        if (model.biomeTypes != null && biomeId >= 0 && biomeId < model.biomeTypes.size()) {
                            if (biomeScaledCols != null) col = biomeScaledCols[biomeId];
                        }
                        biomeOutlineLayerLand.stroke(col, 255f);
                        biomeOutlineLayerLand.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
                        String k0 = undirectedEdgeKey(seg[0], seg[0]);
                        String k1 = undirectedEdgeKey(seg[1], seg[1]);
                        if (drawRoundCaps) {
                            float r = boW;
                            float d = r;
                            biomeOutlineLayerLand.noStroke(); biomeOutlineLayerLand.fill(col, 255f);
                            if (!caps.contains(k0)) { caps.add(k0); biomeOutlineLayerLand.ellipse(seg[0].x, seg[0].y, d, d); }
                            if (!caps.contains(k1)) { caps.add(k1); biomeOutlineLayerLand.ellipse(seg[1].x, seg[1].y, d, d); }
                            biomeOutlineLayerLand.stroke(col, 255f);
                        }
                    }
                    biomeOutlineLayerLand.popStyle(); biomeOutlineLayerLand.popMatrix();
                    biomeOutlineLayerLand.endDraw();
                }

                if (biomeOutlineLayerWater != null) {
                    if (s.antialiasing) biomeOutlineLayerWater.smooth(8); else biomeOutlineLayerWater.noSmooth();
                    biomeOutlineLayerWater.beginDraw();
                    biomeOutlineLayerWater.clear();
                    biomeOutlineLayerWater.pushMatrix(); biomeOutlineLayerWater.pushStyle();
                    viewport.applyTransform(biomeOutlineLayerWater, targetW, targetH);
                    biomeOutlineLayerWater.strokeWeight(boW);
                    HashSet<String> caps = new HashSet<>();
                    for (int i = 0; i < cachedBiomeOutlineEdges.size(); i++) {
                        boolean isUnderwater = (i < cachedBiomeOutlineUnderwater.size()) ? cachedBiomeOutlineUnderwater.get(i) : false;
                        if (!isUnderwater) continue; // only draw underwater features here
                        PVector[] seg = cachedBiomeOutlineEdges.get(i);
                        int biomeId = (i < cachedBiomeOutlineBiomes.size()) ? cachedBiomeOutlineBiomes.get(i) : -1;
                        int col = landBase;
                        if (model.biomeTypes != null && biomeId >= 0 && biomeId < model.biomeTypes.size()) {
                            if (biomeScaledCols != null) col = biomeScaledCols[biomeId];
                        }
                        biomeOutlineLayerWater.stroke(col, 255f);
                        biomeOutlineLayerWater.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
                        if (drawRoundCaps) {
                            float r = boW;
                            float d = r;
                                String k0 = undirectedEdgeKey(seg[0], seg[0]);
                                String k1 = undirectedEdgeKey(seg[1], seg[1]);
                            biomeOutlineLayerWater.noStroke(); biomeOutlineLayerWater.fill(col, 255f);
                            if (!caps.contains(k0)) { caps.add(k0); biomeOutlineLayerWater.ellipse(seg[0].x, seg[0].y, d, d); }
                            if (!caps.contains(k1)) { caps.add(k1); biomeOutlineLayerWater.ellipse(seg[1].x, seg[1].y, d, d); }
                            biomeOutlineLayerWater.stroke(col, 255f);
                        }
                    }
                    biomeOutlineLayerWater.popStyle(); biomeOutlineLayerWater.popMatrix();
                    biomeOutlineLayerWater.endDraw();
                }

                biomeOutlineHash = hash; biomeOutlineZoom = viewport.zoom; biomeOutlineCenterX = viewport.centerX; biomeOutlineCenterY = viewport.centerY;
            biomeOutlineCellCount = (model.cells != null) ? model.cells.size() : 0;
            biomeOutlineSeaLevel = seaLevel;
    biomeOutlineDirty = false;
        }

        private int cellBorderSettingsHash(RenderSettings s) {
            int h = 29;
            h = 31*h + round(s.cellBorderSizePx * 1000f);
            h = 31*h + (s.cellBorderScaleWithZoom ? 1 : 0);
            h = 31*h + round(s.cellBorderRefZoom * 1000f);
            h = 31*h + ((model != null && model.cells != null) ? model.cells.size() : 0);
            return h;
        }

        private void ensureCellBorderLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { cellBorderLayer = null; return; }

            if (s.cellBorderSizePx <= 1e-4f || s.cellBorderAlpha01 <= 1e-4f) {
                cellBorderLayer = null;
                return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = cellBorderSettingsHash(s);
            boolean sizeChanged = (cellBorderLayer == null) || cellBorderW != targetW || cellBorderH != targetH;
            boolean viewChanged = (cellBorderLayer == null) ||
                abs(cellBorderZoom - viewport.zoom) > 1e-4f ||
                abs(cellBorderCenterX - viewport.centerX) > 1e-4f ||
                abs(cellBorderCenterY - viewport.centerY) > 1e-4f;
                    boolean settingsChanged = (cellBorderLayer == null) || cellBorderHash != hash
                            || cellBorderCellCount != (model.cells != null ? model.cells.size() : 0);
                        if (!cellBorderDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            try {
                cellBorderLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                if (cellBorderLayer != null) {
                    cellBorderLayer.beginDraw();
                    if (s.antialiasing) cellBorderLayer.smooth(8); else cellBorderLayer.noSmooth();
                    cellBorderLayer.clear();
                    cellBorderLayer.pushMatrix(); cellBorderLayer.pushStyle();
                    viewport.applyTransform(cellBorderLayer, targetW, targetH);
                    cellBorderLayer.stroke(0,0,0,255);
                    float cbW = strokeWorldPx(max(0.1f, s.cellBorderSizePx), s.cellBorderScaleWithZoom, s.cellBorderRefZoom);
                    cellBorderLayer.strokeWeight(cbW);
                    cellBorderLayer.noFill();
                    for (Cell c : model.cells) {
                        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
                        drawPoly(cellBorderLayer, c.vertices, true);
                    }
                    cellBorderLayer.popStyle(); cellBorderLayer.popMatrix();
                    cellBorderLayer.endDraw();
                }
            } catch (Exception ex) {
                println("Cell border layer build failed: "+ex);
                cellBorderLayer = null;
            }
            cellBorderHash = hash; cellBorderZoom = viewport.zoom; cellBorderCenterX = viewport.centerX; cellBorderCenterY = viewport.centerY; cellBorderW = targetW; cellBorderH = targetH; cellBorderCellCount = (model.cells != null) ? model.cells.size() : 0; cellBorderDirty = false;
        }

        
        // Coast layer
        public void ensureCoastLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { coastLayer = null; return; }
            if (app == null) return;
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) { coastLayer = null; return; }

            int hash = coastSettingsHash(s);
            // Determine if the coast layer needs rebuilding
            boolean sizeChanged = (coastLayer == null) || coastLayerW != targetW || coastLayerH != targetH;
            boolean viewChanged = (coastLayer == null) ||
                abs(coastLayerZoom - viewport.zoom) > 1e-4f ||
                abs(coastLayerCenterX - viewport.centerX) > 1e-4f ||
                abs(coastLayerCenterY - viewport.centerY) > 1e-4f;
            boolean settingsChanged = (coastLayer == null) || coastLayerHash != hash || abs(coastLayerSeaLevel - seaLevel) > 1e-6f || coastLayerCellCount != (model.cells != null ? model.cells.size() : 0);

            // Reallocate the layer when the target size changes
            if (sizeChanged) {
                try {
                    coastLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                } catch (Exception ex) {
                    println("Coast layer alloc failed: " + ex);
                    coastLayer = null;
                }
                coastLayerW = targetW; coastLayerH = targetH;
                if (coastLayer != null) { 
                    if (s.antialiasing) coastLayer.smooth(8); else coastLayer.noSmooth(); 
                }
            } else if (coastLayer != null) {
                // apply AA toggle in case it changed
                if (s.antialiasing) coastLayer.smooth(8); else coastLayer.noSmooth();
            }

            if (coastLayer == null) return;

            if (!coastDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            // Build coast overlay into the layer with view transform applied
            try {
                coastLayer.beginDraw();
                coastLayer.clear();
                coastLayer.pushMatrix();
                coastLayer.pushStyle();
                viewport.applyTransform(coastLayer, coastLayer.width, coastLayer.height);
                drawCoastLayer(coastLayer, s, seaLevel);
                coastLayer.popStyle();
                coastLayer.popMatrix();
                coastLayer.endDraw();
            } catch (Exception ex) {
                println("Coast layer build failed: " + ex);
                coastLayer = null;
                return;
            }
            coastLayerHash = hash;
            coastLayerZoom = viewport.zoom;
            coastLayerCenterX = viewport.centerX;
            coastLayerCenterY = viewport.centerY;
            coastLayerSeaLevel = seaLevel;
            coastLayerCellCount = (model.cells != null) ? model.cells.size() : 0;
            coastDirty = false;
        }

        private void ensureElevationLineLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) { elevationLineLayer = null; return; }
            if (app == null) return;
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) { elevationLineLayer = null; return; }

            int hash = elevationLineSettingsHash(s);
            // Determine if the elevation-line layer needs rebuilding
            boolean sizeChanged = (elevationLineLayer == null) || elevationLineW != targetW || elevationLineH != targetH;
            boolean viewChanged = (elevationLineLayer == null) ||
                abs(elevationLineZoom - viewport.zoom) > 1e-4f ||
                abs(elevationLineCenterX - viewport.centerX) > 1e-4f ||
                abs(elevationLineCenterY - viewport.centerY) > 1e-4f;
            boolean settingsChanged = (elevationLineLayer == null) || elevationLineHash != hash
                || abs(elevationLineSeaLevel - seaLevel) > 1e-6f
                || elevationLineCellCount != (model.cells != null ? model.cells.size() : 0);

            if (sizeChanged) {
                try {
                    elevationLineLayer = app.createGraphics(targetW, targetH, "processing.awt.PGraphicsJava2D");
                } catch (Exception ex) {
                    println("Elevation line layer alloc failed: " + ex);
                    elevationLineLayer = null;
                }
                elevationLineW = targetW; elevationLineH = targetH;
                if (elevationLineLayer != null) { if (s.antialiasing) elevationLineLayer.smooth(8); else elevationLineLayer.noSmooth(); }
            } else if (elevationLineLayer != null) {
                if (s.antialiasing) elevationLineLayer.smooth(8); else elevationLineLayer.noSmooth();
            }

            if (elevationLineLayer == null) return;
            if (!elevationLineDirty && !sizeChanged && !viewChanged && !settingsChanged) return;

            // contour grid resolution
            int cols = 90, rows = 90;
            MapModel.ContourGrid grid = model.getElevationGridForRender(cols, rows, seaLevel);
            if (grid == null) { elevationLineLayer = null; return; }

            float range = max(1e-4f, grid.max - seaLevel);
            float step = range / max(1, s.elevationLinesCount);
            float minV = seaLevel + step;
            int strokeCol = app.color(0, 0, 0, 255);

            try {
                elevationLineLayer.beginDraw();
                elevationLineLayer.clear();
                elevationLineLayer.pushMatrix();
                elevationLineLayer.pushStyle();
                viewport.applyTransform(elevationLineLayer, elevationLineLayer.width, elevationLineLayer.height);

                // draw contour lines 
                drawContourSet(app, elevationLineLayer, grid, minV, grid.max, step, strokeCol);

                elevationLineLayer.popStyle();
                elevationLineLayer.popMatrix();
                elevationLineLayer.endDraw();
            } catch (Exception ex) {
                println("Elevation line layer build failed: " + ex);
                elevationLineLayer = null;
                return;
            }
            elevationLineHash = hash;
            elevationLineZoom = viewport.zoom;
            elevationLineCenterX = viewport.centerX;
            elevationLineCenterY = viewport.centerY;
            elevationLineSeaLevel = seaLevel;
            elevationLineCellCount = (model.cells != null) ? model.cells.size() : 0;
            elevationLineDirty = false;
        }

        // Adjusted segment draw info
        private class SegInfo {
            PVector a, b; // adjusted endpoints (stroke coordinates)
            PVector origA, origB; // original segment endpoints in world coordinates
            float w; // stroke weight in world units (centre-line)
            int col; // ARGB color
            int zoneId; // source zone id
            SegInfo(PVector a, PVector b, PVector origA, PVector origB, float w, int col, int zoneId) {
                this.a = a;
                this.b = b;
                this.origA = origA;
                this.origB = origB;
                this.w = w;
                this.col = col;
                this.zoneId = zoneId;
            }
        }
        // Cap info so we can draw a single circle per endpoint when desired
        private class CapInfo {
            SegInfo seg; boolean atStart; float r; int col;
            CapInfo(SegInfo seg, boolean atStart, float r, int col) {
                this.seg = seg; this.atStart = atStart; this.r = r; this.col = col;
            }
        }

        // Detail layer for water ripples + hatching (cache without changing
        // visuals)
        private void ensureWaterDetailLayer(PApplet app, RenderSettings s, float seaLevel, boolean wantRipples,
                boolean wantHatching) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                waterDetailLayer = null;
                return;
            }
            if (app == null) {
                return;
            }
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            if (targetW <= 0 || targetH <= 0) {
                waterDetailLayer = null;
                return;
            }
            int hash = waterDetailSettingsHash(s);
            boolean sizeChanged = (waterDetailLayer == null || waterDetailLayerW != targetW
                    || waterDetailLayerH != targetH);
            boolean viewChanged = (waterDetailLayer == null || abs(waterDetailLayerZoom - viewport.zoom) > 1e-4f
                    || abs(waterDetailLayerCenterX - viewport.centerX) > 1e-4f
                    || abs(waterDetailLayerCenterY - viewport.centerY) > 1e-4f);
            boolean settingsChanged = (waterDetailLayer == null || waterDetailLayerHash != hash
                    || abs(waterDetailLayerSeaLevel - seaLevel) > 1e-6f
                    || waterDetailLayerCellCount != model.cells.size());

            if (sizeChanged) {
                try {
                    waterDetailLayer = app.createGraphics(targetW, targetH, processing.core.PConstants.JAVA2D);
                } catch (Exception ex) {
                    println("Water detail layer alloc failed: " + ex);
                    waterDetailLayer = null;
                }
                waterDetailLayerW = targetW;
                waterDetailLayerH = targetH;
                if (waterDetailLayer != null) {
                    if (s.antialiasing) {
                        waterDetailLayer.smooth(8);
                    } else {
                        waterDetailLayer.noSmooth();
                    }
                }
            } else if (waterDetailLayer != null) {
                if (s.antialiasing) {
                    waterDetailLayer.smooth(8);
                } else {
                    waterDetailLayer.noSmooth();
                }
            }

            if (waterDetailLayer == null)
                return;
            if (!waterDetailDirty && !sizeChanged && !viewChanged && !settingsChanged) {
                return;
            }

            try {
                waterDetailLayer.beginDraw();
                waterDetailLayer.clear();
                PGraphics prev = app.g;
                app.g = waterDetailLayer;
                waterDetailLayer.pushMatrix();
                waterDetailLayer.pushStyle();
                viewport.applyTransform(waterDetailLayer, waterDetailLayer.width, waterDetailLayer.height);
                if (wantRipples) {
                    drawWaterRipples(app, s, seaLevel);
                }
                if (wantHatching) {
                    drawWaterHatching(app, s, seaLevel);
                }
                waterDetailLayer.popStyle();
                waterDetailLayer.popMatrix();
                app.g = prev;
                waterDetailLayer.endDraw();
            } catch (Exception ex) {
                println("Water detail layer build failed: " + ex);
                waterDetailLayer = null;
            }
            waterDetailLayerHash = hash;
            waterDetailLayerZoom = viewport.zoom;
            waterDetailLayerCenterX = viewport.centerX;
            waterDetailLayerCenterY = viewport.centerY;
            waterDetailLayerSeaLevel = seaLevel;
            waterDetailLayerCellCount = model.cells.size();
            // Stay dirty while the coast grid the ripples and hatching draw from is still being built
            waterDetailDirty = model.isContourJobRunning();
        }

        /**
         * Continuous coast stroke around the water/land boundary.
         */
        private void drawCoastLayer(PGraphics g, RenderSettings s, float seaLevel) {
            java.util.HashSet<String> drawn = new java.util.HashSet<String>();
            java.util.HashSet<String> capsDrawn = new java.util.HashSet<String>();
            int strokeCol = hsbColor(s.waterContourHue01, s.waterContourSat01, s.waterContourBri01, 1f);
            float strokeW = strokeWorldPx(max(0.1f, s.waterCoastSizePx), s.waterCoastScaleWithZoom,
                    s.waterContourRefZoom);
            float thisHalfWeight = strokeW * 0.5f;
            g.strokeWeight(strokeW);
            g.stroke(strokeCol);
            g.noFill();
            model.ensureCellNeighborsComputed();
            for (int ci = 0; ci < model.cells.size(); ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;
                boolean isWater = c.elevation < seaLevel;
                final int vc = c.vertices.size();
                for (int e = 0; e < vc; e++) {
                    PVector a = c.vertices.get(e);
                    PVector b = c.vertices.get((e + 1) % vc);
                    String key = undirectedEdgeKey(a, b);
                    if (drawn.contains(key))
                        continue;
                    boolean boundary = false;
                    boolean nbIsWater = false;
                    final ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci)
                            : null;
                    if (nbs != null) {
                        outer: for (Integer integer : nbs) {
                            int nbIdx = integer;
                            if (nbIdx < 0 || nbIdx >= model.cells.size())
                                continue;
                            Cell nb = model.cells.get(nbIdx);
                            if (nb == null || nb.vertices == null)
                                continue;
                            final int nv = nb.vertices.size();
                            for (int j = 0; j < nv; j++) {
                                PVector na = nb.vertices.get(j);
                                PVector nbp = nb.vertices.get((j + 1) % nv);
                                if ((model.distSq(a, na) < 1e-6f && model.distSq(b, nbp) < 1e-6f) ||
                                        (model.distSq(a, nbp) < 1e-6f && model.distSq(b, na) < 1e-6f)) {
                                    nbIsWater = nb.elevation < seaLevel;
                                    boundary = isWater ^ nbIsWater;
                                    break outer;
                                }
                            }
                        }
                    }
                    if (!boundary)
                        continue;
                    drawn.add(key);
                    // Draw if this is a coast (transition) or if we want to indicate the waterline
                    // from the water side; exclude land-land seams.
                    if (!isWater && !nbIsWater)
                        continue;
                    // Draw the segment
                    g.line(a.x, a.y, b.x, b.y);
                    // Optional round caps at endpoints (unique per globally-shared undirected
                    // vertex)
                    if (drawRoundCaps) {
                        // Build stable keys from both endpoints and draw a cap if either is unseen
                        String ka = undirectedEdgeKey(a, a);
                        String kb = undirectedEdgeKey(b, b);
                        g.noStroke();
                        g.fill(strokeCol);
                        if (!capsDrawn.contains(ka)) {
                            capsDrawn.add(ka);
                            g.ellipse(a.x, a.y, thisHalfWeight * 2f, thisHalfWeight * 2f);
                        }
                        if (!capsDrawn.contains(kb)) {
                            capsDrawn.add(kb);
                            g.ellipse(b.x, b.y, thisHalfWeight * 2f, thisHalfWeight * 2f);
                        }
                        g.stroke(strokeCol);
                    }
                }
            }
        }

        private int zoneSettingsHash(RenderSettings s, int[] zoneCols) {
            int h = 19;
            h = 31 * h + round(s.zoneStrokeSatScale01 * 1000f);
            h = 31 * h + round(s.zoneStrokeBriScale01 * 1000f);
            h = 31 * h + round(s.zoneStrokeSizePx * 1000f);
            h = 31 * h + hashArray(zoneCols);
            h = 31 * h + (drawRoundCaps ? 1 : 0);
            // Include map identity (so new maps force a rebuild)
            h = 31 * h + (model != null && model.cells != null ? model.cells.size() : 0);
            h = 31 * h + (model != null && model.zones != null ? model.zones.size() : 0);
            // Include zone membership (so painted cells show)
            if (model != null && model.zones != null) for (MapModel.MapZone z : model.zones) h = 31 * h + (z != null ? z.cells.hashCode() : 0);
            return h;
        }

        private void ensureZoneLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty() || model.zones == null) {
                zoneLayer = null;
                return;
            }
            if (app == null)
                return;
            int[] zoneStrokeCols = buildZoneStrokeColors(s);
            int targetW = (app.g != null) ? app.g.width : app.width;
            int targetH = (app.g != null) ? app.g.height : app.height;
            int hash = zoneSettingsHash(s, zoneStrokeCols);

            boolean sizeChanged = (zoneLayer == null || zoneLayerW != targetW || zoneLayerH != targetH);
            boolean viewChanged = (zoneLayer == null || abs(zoneLayerZoom - viewport.zoom) > 1e-4f
                    || abs(zoneLayerCenterX - viewport.centerX) > 1e-4f
                    || abs(zoneLayerCenterY - viewport.centerY) > 1e-4f);
            boolean settingsChanged = (zoneLayer == null || zoneLayerHash != hash
                    || zoneLayerCellCount != model.cells.size() || zoneLayerZoneCount != model.zones.size());

            if (sizeChanged) {
                try {
                    zoneLayer = app.createGraphics(targetW, targetH, processing.core.PConstants.JAVA2D);
                } catch (Exception ex) {
                    println("Zone layer alloc failed: " + ex);
                    zoneLayer = null;
                }
                zoneLayerW = targetW;
                zoneLayerH = targetH;
                if (zoneLayer != null) {
                    if (s.antialiasing) {
                        zoneLayer.smooth(8);
                    } else {
                        zoneLayer.noSmooth();
                    }
                }
            } else if (zoneLayer != null) {
                if (s.antialiasing) {
                    zoneLayer.smooth(8);
                } else {
                    zoneLayer.noSmooth();
                }
            }

            if (zoneLayer == null)
                return;
            if (!zoneDirty && !sizeChanged && !viewChanged && !settingsChanged) {
                return;
            }

            try {
                zoneLayer.beginDraw();
                zoneLayer.clear();
                zoneLayer.pushMatrix();
                zoneLayer.pushStyle();
                viewport.applyTransform(zoneLayer, zoneLayer.width, zoneLayer.height);
                float zoneW = strokeWorldPx(max(0.1f, s.zoneStrokeSizePx), s.zoneStrokeScaleWithZoom, s.zoneStrokeRefZoom);
                drawZoneLayer(zoneLayer, zoneStrokeCols, zoneW, s);
                zoneLayer.popStyle();
                zoneLayer.popMatrix();
                zoneLayer.endDraw();
            } catch (Exception ex) {
                println("Zone layer build failed: " + ex);
                zoneLayer = null;
                return;
            }
            zoneLayerHash = hash;
            zoneLayerZoom = viewport.zoom;
            zoneLayerCenterX = viewport.centerX;
            zoneLayerCenterY = viewport.centerY;
            zoneLayerCellCount = model.cells.size();
            zoneLayerZoneCount = model.zones.size();
            zoneDirty = false;
        }

        private void drawZoneLayer(PGraphics g, int[] zoneStrokeCols, float zoneW, RenderSettings s) {
            if (s == null || model.cells == null || model.cells.isEmpty())
                return;
            model.ensureCellNeighborsComputed();
            final int n = model.cells.size();
            // Map each cell -> list of zones that contain it
            ArrayList<ArrayList<Integer>> zoneForCell = new ArrayList<ArrayList<Integer>>(n);
            for (int i = 0; i < n; i++) {
                zoneForCell.add(new ArrayList<Integer>());
            }
            if (model.zones != null) {
                for (int zi = 0; zi < model.zones.size(); zi++) {
                    MapModel.MapZone mz = model.zones.get(zi);
                    if (mz == null || mz.cells == null)
                        continue;
                    for (Integer integer : mz.cells) {
                        int ci = integer;
                        if (ci >= 0 && ci < n) {
                            ArrayList<Integer> list = zoneForCell.get(ci);
                            if (!list.contains(zi))
                                list.add(zi);
                        }
                    }
                }
            }

            // Tolerance for colocated segments and per-lane gap in world units
            final float eps2 = 1e-6f;
            // Ensure a subtle, world-unit gap between adjacent lanes so colors don't touch
            // even at lofty zoom levels. Also scale with zoneW to keep proportions sane.
            final float laneGap = max(0.2f / viewport.zoom, zoneW * 0.4f);
            java.util.HashSet<String> drawn = new java.util.HashSet<String>();

            // Buffers
            ArrayList<Integer> listA = new ArrayList<Integer>();
            ArrayList<Integer> listB = new ArrayList<Integer>();

            ArrayList<SegInfo> allSegs = new ArrayList<SegInfo>();
            // Track caps to draw (one per endpoint, choose one color)
            HashMap<String, CapInfo> capMap = new HashMap<String, CapInfo>();

            for (int ci = 0; ci < n; ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;
                ArrayList<Integer> zonesA = zoneForCell.get(ci);
                final int vc = c.vertices.size();
                for (int e = 0; e < vc; e++) {
                    PVector a = c.vertices.get(e);
                    PVector b = c.vertices.get((e + 1) % vc);
                    String key = undirectedEdgeKey(a, b);
                    if (drawn.contains(key))
                        continue;
                    ArrayList<Integer> zonesB = null;
                    // Find the neighbor across this exact edge (consistent with canon edge key)
                    final ArrayList<Integer> nbs = (ci < model.cellNeighbors.size()) ? model.cellNeighbors.get(ci) : null;
                    if (nbs != null) {
                        outer: for (Integer integer : nbs) {
                            int nbIdx = integer;
                            if (nbIdx < 0 || nbIdx >= n) continue;
                            Cell nb = model.cells.get(nbIdx);
                            if (nb == null || nb.vertices == null) continue;
                            final int nv = nb.vertices.size();
                            for (int j = 0; j < nv; j++) {
                                PVector na = nb.vertices.get(j);
                                PVector nbp = nb.vertices.get((j + 1) % nv);
                                boolean match = (model.distSq(a, na) < eps2 && model.distSq(b, nbp) < eps2);
                                boolean matchRev = (model.distSq(a, nbp) < eps2 && model.distSq(b, na) < eps2);
                                if (match || matchRev) {
                                    zonesB = zoneForCell.get(nbIdx);
                                    break outer;
                                }
                            }
                        }
                    }
                    // Build set difference between zonesA and zonesB (edge belongs to zones that differ on either side)
                    HashSet<Integer> setA = (zonesA != null) ? new HashSet<Integer>(zonesA) : new HashSet<Integer>();
                    HashSet<Integer> setB = (zonesB != null) ? new HashSet<Integer>(zonesB) : new HashSet<Integer>();
                    HashSet<Integer> uniqueA = new HashSet<Integer>(setA); uniqueA.removeAll(setB);
                    HashSet<Integer> uniqueB = new HashSet<Integer>(setB); uniqueB.removeAll(setA);
                    boolean hasDiff = !uniqueA.isEmpty() || !uniqueB.isEmpty();
                    if (!hasDiff) {
                        drawn.add(key);
                        continue;
                    }

                    // Orientation: determine a perpendicular to offset lanes consistently.
                    PVector cenA = model.cellCentroid(c); // centroid of cell A
                    PVector mid  = new PVector((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
                    PVector edgeDir = new PVector(b.x - a.x, b.y - a.y);
                    // Offset direction (unit perpendicular to the edge)
                    PVector nrm = new PVector(-edgeDir.y, edgeDir.x);
                    float nLen = max(1e-6f, sqrt(nrm.x * nrm.x + nrm.y * nrm.y));
                    nrm.mult(1f / nLen);
                    // Orient normal roughly from midpoint to cellA centroid, signage stable across repeated passes
                    if (cenA != null) {
                        PVector toCenter = PVector.sub(cenA, mid);
                        if (toCenter.dot(nrm) < 0) nrm.mult(-1f);
                    }

                    // Build lane list from membership difference, keep each lane full width, apply symmetric gaps
                    class Lane { float width; int col; int zoneId; Lane(float w,int ccol,int zid){width=w;col=ccol;zoneId=zid;} }
                    ArrayList<Lane> lanesPos = new ArrayList<Lane>(); // offset + side (zones present on side A only)
                    ArrayList<Lane> lanesNeg = new ArrayList<Lane>(); // offset - side (zones present on side B only)
                    // Deterministic order by zone id
                    listA.clear(); listA.addAll(uniqueA); Collections.sort(listA);
                    listB.clear(); listB.addAll(uniqueB); Collections.sort(listB);
                    for (int zId : listA) {
                        if (zId < 0 || zId >= model.zones.size()) continue;
                        int colZ = (zoneStrokeCols != null && zId < zoneStrokeCols.length) ? zoneStrokeCols[zId] : 0xFFFFFFFF;
                        if (colZ == 0xFFFFFFFF) continue;
                        lanesPos.add(new Lane(zoneW, colZ, zId));
                    }
                    for (int zId : listB) {
                        if (zId < 0 || zId >= model.zones.size()) continue;
                        int colZ = (zoneStrokeCols != null && zId < zoneStrokeCols.length) ? zoneStrokeCols[zId] : 0xFFFFFFFF;
                        if (colZ == 0xFFFFFFFF) continue;
                        lanesNeg.add(new Lane(zoneW, colZ, zId));
                    }
                    // Place widest lanes nearest the boundary on each side
                    Comparator<Lane> cmp = new Comparator<Lane>() {
                        @Override
                        public int compare(Lane a, Lane b) {
                            return Float.compare(b.width, a.width);
                        }
                    };
                    Collections.sort(lanesPos, cmp);
                    Collections.sort(lanesNeg, cmp);

                    // Compute offsets so lanes sit side-by-side
                    float offsetPos = 0f; // for lanesPos (offset + nrm normal)
                    for (Lane l : lanesPos) {
                        if (l.width <= 1e-4f) continue;
                        float laneOff = offsetPos + l.width * 0.5f;
                        float ax = a.x + nrm.x * laneOff;
                        float ay = a.y + nrm.y * laneOff;
                        float bx = b.x + nrm.x * laneOff;
                        float by = b.y + nrm.y * laneOff;
                        SegInfo si = new SegInfo(new PVector(ax, ay), new PVector(bx, by), a, b, l.width, l.col, l.zoneId);
                        allSegs.add(si);
                        capMap.putIfAbsent(undirectedEdgeKey(a, a) + "#" + l.zoneId, new CapInfo(si, true, l.width * 0.5f, l.col));
                        capMap.putIfAbsent(undirectedEdgeKey(b, b) + "#" + l.zoneId, new CapInfo(si, false, l.width * 0.5f, l.col));
                        offsetPos += l.width + laneGap;
                    }
                    float offsetNeg = 0f; // for lanesNeg (offset - nrm normal)
                    for (Lane l : lanesNeg) {
                        if (l.width <= 1e-4f) continue;
                        float laneOff = offsetNeg + l.width * 0.5f;
                        float ax = a.x - nrm.x * laneOff;
                        float ay = a.y - nrm.y * laneOff;
                        float bx = b.x - nrm.x * laneOff;
                        float by = b.y - nrm.y * laneOff;
                        SegInfo si = new SegInfo(new PVector(ax, ay), new PVector(bx, by), a, b, l.width, l.col, l.zoneId);
                        allSegs.add(si);
                        capMap.putIfAbsent(undirectedEdgeKey(a, a) + "#" + l.zoneId, new CapInfo(si, true, l.width * 0.5f, l.col));
                        capMap.putIfAbsent(undirectedEdgeKey(b, b) + "#" + l.zoneId, new CapInfo(si, false, l.width * 0.5f, l.col));
                        offsetNeg += l.width + laneGap;
                    }
                    drawn.add(key);
                }
            }

            // Second pass: adjust lane endpoints at confluences so all joins align cleanly.
            adjustZoneSegmentIntersections(allSegs);

            g.strokeWeight(1f);
            // Draw final lane strokes
            for (SegInfo si : allSegs) {
                g.stroke(si.col);
                g.strokeWeight(si.w);
                g.line(si.a.x, si.a.y, si.b.x, si.b.y);
            }
            // Draw endpoint caps, one circle per zone at each original endpoint
            if (drawRoundCaps) {
                g.noStroke();
                for (CapInfo ci : capMap.values()) {
                    PVector p = ci.atStart ? ci.seg.a : ci.seg.b;
                    g.fill(ci.col);
                    float d = ci.r * 2f;
                    g.ellipse(p.x, p.y, d, d);
                }
            }
        }

        public void drawIsoLine(PGraphics g, MapModel.ContourGrid grid, float iso,
                boolean useSegmentCaps, float capRadiusPx,
                int capArgb, HashSet<String> roundCappedVertexKeys) {
            if (grid == null || g == null)
                return;

            for (int j = 0; j < grid.rows - 1; j++) {
                float y0 = grid.oy + j * grid.dy;
                float y1 = y0 + grid.dy;

                for (int i = 0; i < grid.cols - 1; i++) {
                    float x0 = grid.ox + i * grid.dx;
                    float x1 = x0 + grid.dx;

                    float v00 = grid.v[j][i];
                    float v10 = grid.v[j][i + 1];
                    float v11 = grid.v[j + 1][i + 1];
                    float v01 = grid.v[j + 1][i];

                    int caseId = 0;
                    if (v00 > iso)
                        caseId |= 1;
                    if (v10 > iso)
                        caseId |= 2;
                    if (v11 > iso)
                        caseId |= 4;
                    if (v01 > iso)
                        caseId |= 8;
                    if (caseId == 0 || caseId == 15)
                        continue;

                    PVector eTop = interpIso(x0, y0, v00, x1, y0, v10, iso);
                    PVector eRight = interpIso(x1, y0, v10, x1, y1, v11, iso);
                    PVector eBottom = interpIso(x0, y1, v01, x1, y1, v11, iso);
                    PVector eLeft = interpIso(x0, y0, v00, x0, y1, v01, iso);

                    switch (caseId) {
                        case 1:
                            drawSeg(g, eLeft, eTop, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 2:
                            drawSeg(g, eTop, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 3:
                            drawSeg(g, eLeft, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 4:
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 5:
                            drawSeg(g, eTop, eRight, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            drawSeg(g, eLeft, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 6:
                            drawSeg(g, eTop, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 7:
                            drawSeg(g, eLeft, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 8:
                            drawSeg(g, eBottom, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 9:
                            drawSeg(g, eTop, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 10:
                            drawSeg(g, eTop, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 11:
                            drawSeg(g, eRight, eBottom, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 12:
                            drawSeg(g, eRight, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 13:
                            drawSeg(g, eRight, eTop, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                        case 14:
                            drawSeg(g, eTop, eLeft, useSegmentCaps, capRadiusPx, capArgb, roundCappedVertexKeys);
                            break;
                    }
                }
            }
        }

        private void adjustZoneSegmentIntersections(ArrayList<SegInfo> segs) {
            if (segs == null || segs.isEmpty())
                return;

            class SegEndpoint {
                SegInfo s;
                boolean isStart; // true => uses s.a, false => uses s.b
                int zoneId;
                float ang; // direction of the segment leaving this endpoint

                SegEndpoint(SegInfo s, boolean isStart, int zoneId, float ang) {
                    this.s = s;
                    this.isStart = isStart;
                    this.zoneId = zoneId;
                    this.ang = ang;
                }
            }

            // Group by vertex (origA/origB) + zone
            HashMap<String, ArrayList<SegEndpoint>> byVertex = new HashMap<String, ArrayList<SegEndpoint>>();

            for (SegInfo s : segs) {
                if (s == null)
                    continue;
                PVector dirA = PVector.sub(s.b, s.a);
                PVector dirB = PVector.sub(s.a, s.b);
                String ka = undirectedEdgeKey(s.origA, s.origA) + "#" + s.zoneId;
                String kb = undirectedEdgeKey(s.origB, s.origB) + "#" + s.zoneId;

                float angA = atan2(dirA.y, dirA.x);
                float angB = atan2(dirB.y, dirB.x);

                byVertex.computeIfAbsent(ka, k -> new ArrayList<SegEndpoint>()).add(new SegEndpoint(s, true, s.zoneId, angA));
                byVertex.computeIfAbsent(kb, k -> new ArrayList<SegEndpoint>()).add(new SegEndpoint(s, false, s.zoneId, angB));
            }

            // For each vertex group, pair neighbouring endpoints and move both to their lines' intersection
            for (ArrayList<SegEndpoint> list : byVertex.values()) {
                if (list == null || list.size() < 2)
                    continue;

                // Sort by angle
                Collections.sort(list, new Comparator<SegEndpoint>() {
                    @Override
                    public int compare(SegEndpoint b1, SegEndpoint b2) {
                        return Float.compare(b1.ang, b2.ang);
                    }
                });

                int n = list.size();
                for (int i = 0; i < n; i += 2) {
                    SegEndpoint e0 = list.get(i);
                    SegEndpoint e1 = list.get((i + 1) % n);
                    if (e0.zoneId != e1.zoneId)
                        continue;

                    PVector p0a = e0.isStart ? e0.s.a : e0.s.b;
                    PVector p0b = e0.isStart ? e0.s.b : e0.s.a;

                    PVector p1a = e1.isStart ? e1.s.a : e1.s.b;
                    PVector p1b = e1.isStart ? e1.s.b : e1.s.a;

                    PVector inter = lineIntersection(p0a, p0b, p1a, p1b);

                    if (inter == null)
                        continue;

                    // Need a copy! Since we're updating coords all segments w/ same intersection point
                    // aliasing an object will alias the mutations.
                    if (e0.isStart) {
                        e0.s.a = inter.copy();
                    } else {
                        e0.s.b = inter.copy();
                    }

                    if (e1.isStart) {
                        e1.s.a = inter.copy();
                    } else {
                        e1.s.b = inter.copy();
                    }
                }
            }
        }

        // --- Render settings hash for biome layer caching ---
        // We derive directly from RenderSettings + model.biomeTypes (colors matter).
        private int biomeSettingsHash(RenderSettings s, int[] biomeCols) {
            int h = 23;
            h = 31 * h + Math.round(s.biomeOutlineSizePx * 1000f);

            h = 31 * h + Math.round(s.biomeSatScale01 * 1000f);
            h = 31 * h + Math.round(s.biomeBriScale01 * 1000f);
            h = 31 * h + (s.biomeFillType != null ? s.biomeFillType.ordinal() : -1);

            // biome palette size / ids
            h = 31 * h + ((model != null && model.biomeTypes != null) ? model.biomeTypes.size() : 0);

            // colors themselves
            h = 31 * h + hashArray(biomeCols);

            h = 31 * h + (drawRoundCaps ? 1 : 0);

            // also depend on model identity-ish (cell count is a decent proxy)
            h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);

            return h;
        }

        // We cache an offscreen layer that is expensive to generate (light pass).

        // hash that changes when elevation light rendering settings change
        private int elevationLightSettingsHash(RenderSettings s) {
            int h = 29;

            // light settings
            h = 31 * h + Math.round(s.elevationLightAzimuthDeg * 100f);
            h = 31 * h + Math.round(s.elevationLightAltitudeDeg * 100f);
            h = 31 * h + Math.round(s.elevationLightAlpha01 * 1000f);
            h = 31 * h + Math.round(s.elevationLightDitherPx * 1000f);
            h = 31 * h + (s.elevationLightDitherScaleWithZoom ? 1 : 0);
            h = 31 * h + (s.antialiasing ? 1 : 0);

            // model dependency
            h = 31 * h + ((model != null && model.cells != null) ? model.cells.size() : 0);

            return h;
        }

        private boolean allocBiomeLayers(PApplet app, RenderSettings s, int targetW, int targetH, boolean preferP2D) {
            if (app == null)
                return false;

            // Try preferred first (P2D usually!)
            PGraphics land = null;
            PGraphics water = null;
            Exception allocErr = null;

            // Without a proper OpenGL context, P2D can throw at allocation time. JAVA2D is the safe fallback.
            if (preferP2D) {
                try {
                    land = app.createGraphics(targetW, targetH, P2D);
                    water = app.createGraphics(targetW, targetH, P2D);
                } catch (Exception ex) {
                    allocErr = ex;
                }
            }

            // Fallback to JAVA2D
            if (land == null || water == null) {
                try {
                    land = app.createGraphics(targetW, targetH, JAVA2D);
                    water = app.createGraphics(targetW, targetH, JAVA2D);
                } catch (Exception ex) {
                    allocErr = ex;
                }
            }

            biomeLandLayer = land;
            biomeWaterLayer = water;

            if (allocErr != null && (land == null || water == null)) {
                println("Biome layer alloc failed: " + allocErr);
            }

            // Apply AA once on allocation
            if (biomeLandLayer != null) {
                if (s.antialiasing)
                    biomeLandLayer.smooth(8);
                else
                    biomeLandLayer.noSmooth();
            }
            if (biomeWaterLayer != null) {
                if (s.antialiasing)
                    biomeWaterLayer.smooth(8);
                else
                    biomeWaterLayer.noSmooth();
            }

            return (biomeLandLayer != null && biomeWaterLayer != null);
        }

        private void ensureBiomeLayer(PApplet app, RenderSettings s) {
            if (model == null || model.cells == null || model.cells.isEmpty()
                    || model.biomeTypes == null) {
                biomeLandLayer = null;
                biomeWaterLayer = null;
                return;
            }
            if (app == null)
                return;

            // Precompute scaled biome colors
            final int[] biomeScaledCols = buildBiomeScaledColors(s);

            int w = (app.g != null) ? app.g.width : app.width;
            int h = (app.g != null) ? app.g.height : app.height;

            // Cache identity
            final int hash = biomeSettingsHash(s, biomeScaledCols);
            final boolean sizeChanged = (biomeLandLayer == null || biomeWaterLayer == null || biomeLayerW != w || biomeLayerH != h);

            final boolean viewChanged = (biomeLandLayer == null
                    || PApplet.abs(biomeLayerZoom - viewport.zoom) > 1e-4f
                    || PApplet.abs(biomeLayerCenterX - viewport.centerX) > 1e-4f
                    || PApplet.abs(biomeLayerCenterY - viewport.centerY) > 1e-4f);

            final boolean settingsChanged = (biomeLandLayer == null
                    || biomeLayerHash != hash
                    || biomeLayerCellCount != model.cells.size()
                    || biomeLayerBiomeCount != model.biomeTypes.size());

            // (Re)allocate if size changed, preferring P2D
            if (sizeChanged) {
                boolean ok = allocBiomeLayers(app, s, w, h, true);
                biomeLayerW = w;
                biomeLayerH = h;

                if (!ok)
                    return;
            } else {
                // Layer exists but AA might have toggled
                if (biomeLandLayer != null) {
                    if (s.antialiasing)
                        biomeLandLayer.smooth(8);
                    else
                        biomeLandLayer.noSmooth();
                }
                if (biomeWaterLayer != null) {
                    if (s.antialiasing)
                        biomeWaterLayer.smooth(8);
                    else
                        biomeWaterLayer.noSmooth();
                }
            }

            if (biomeLandLayer == null || biomeWaterLayer == null)
                return;

            // Rebuild only when view/content/settings changed (this is the expensive part)
            if (!sizeChanged && !viewChanged && !settingsChanged)
                return;

            // ---- Build pass: transform matches main render coordinate system ----
            // On each layer:
            // beginDraw()
            // clear()
            // pushMatrix()
            // applyTransform(layer, layer.width, layer.height)
            // draw faces in world coords
            // popMatrix()
            // endDraw()

            // If the build fails, fall back to Java2D once.
            boolean built = false;
            boolean triedFallback = false;

            for (int attempt = 0; attempt < 2 && !built; attempt++) {
                try {
                    // ---- Build pass ----
                    biomeLandLayer.beginDraw();
                    biomeLandLayer.clear(); // transparent
                    biomeLandLayer.pushMatrix();
                    biomeLandLayer.pushStyle();
                    viewport.applyTransform(biomeLandLayer, biomeLandLayer.width, biomeLandLayer.height);

                    biomeWaterLayer.beginDraw();
                    biomeWaterLayer.clear(); // transparent
                    biomeWaterLayer.pushMatrix();
                    biomeWaterLayer.pushStyle();
                    viewport.applyTransform(biomeWaterLayer, biomeWaterLayer.width, biomeWaterLayer.height);

                    // Fill-only faces
                    drawBiomeLayer(biomeLandLayer, biomeWaterLayer, biomeScaledCols);

                    // ---- Build pass end ----
                    biomeLandLayer.popStyle();
                    biomeLandLayer.popMatrix();
                    biomeLandLayer.endDraw();

                    biomeWaterLayer.popStyle();
                    biomeWaterLayer.popMatrix();
                    biomeWaterLayer.endDraw();

                    built = true;
                } catch (Exception ex) {
                    println("Biome layer build failed: " + ex);

                    // Nuke broken buffers so we don't keep trying forever.
                    biomeLandLayer = null;
                    biomeWaterLayer = null;

                    // Try once more with JAVA2D.
                    if (!triedFallback) {
                        triedFallback = true;
                        boolean ok2 = allocBiomeLayers(app, s, w, h, false);
                        if (!ok2)
                            return;
                        continue;
                    }
                    return;
                }
            }

            if (!built)
                return;

            // Update identity
            biomeLayerHash = hash;
            biomeLayerZoom = viewport.zoom;
            biomeLayerCenterX = viewport.centerX;
            biomeLayerCenterY = viewport.centerY;
            biomeLayerCellCount = model.cells.size();
            biomeLayerBiomeCount = model.biomeTypes.size();
            biomeDirty = false;
        }

        private void drawBiomeLayer(PGraphics landG, PGraphics waterG, int[] biomeScaledCols) {
            if (model.cells == null || model.cells.isEmpty())
                return;
            model.ensureCellNeighborsComputed();

            int n = model.cells.size();

            landG.noStroke();
            waterG.noStroke();

            for (int ci = 0; ci < n; ci++) {
                Cell c = model.cells.get(ci);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;

                int biomeIdx = c.biomeId;
                if (biomeIdx < 0 || biomeIdx >= biomeScaledCols.length)
                    continue;

                int col = biomeScaledCols[biomeIdx];
                if (col == 0)
                    continue; // skip biomes without a color

                boolean underwater = c.elevation < seaLevel;
                PGraphics tgt = underwater ? waterG : landG;

                tgt.fill(col, 255);

                tgt.beginShape();
                for (PVector v : c.vertices) {
                    tgt.vertex(v.x, v.y);
                }
                tgt.endShape(PApplet.CLOSE);
            }
        }

        // =========================
        // Elevation light layer (matches viewport!)
        // =========================

        private void ensureElevationLightLayer(PApplet app, RenderSettings s, float seaLevel) {
            if (model == null || model.cells == null || model.cells.isEmpty()) {
                elevationLightLayer = null;
                return;
            }
            if (app == null)
                return;

            int w = (app.g != null) ? app.g.width : app.width;
            int h = (app.g != null) ? app.g.height : app.height;

            int hash = elevationLightSettingsHash(s);

            boolean sizeChanged = (elevationLightLayer == null || elevationLightW != w || elevationLightH != h);
            boolean viewChanged = (elevationLightLayer == null
                    || abs(elevationLightZoom - viewport.zoom) > 1e-4f
                    || abs(elevationLightCenterX - viewport.centerX) > 1e-4f
                    || abs(elevationLightCenterY - viewport.centerY) > 1e-4f);

            boolean settingsChanged = (elevationLightLayer == null
                    || elevationLightHashVal != hash
                    || abs(elevationLightSeaLevel - seaLevel) > 1e-6f
                    || elevationLightCellCount != model.cells.size()
                    || currentTool == Tool.EDIT_ELEVATION);

            // (Re)allocate if size changed
            if (sizeChanged) {
                try {
                    elevationLightLayer = app.createGraphics(w, h, JAVA2D);
                } catch (Exception ex) {
                    println("Elevation light layer alloc failed: " + ex);
                    elevationLightLayer = null;
                }
                elevationLightW = w;
                elevationLightH = h;
                if (elevationLightLayer != null) {
                    if (s.antialiasing)
                        elevationLightLayer.smooth(8);
                    else
                        elevationLightLayer.noSmooth();
                }
            } else {
                if (elevationLightLayer != null) {
                    if (s.antialiasing)
                        elevationLightLayer.smooth(8);
                    else
                        elevationLightLayer.noSmooth();
                }
            }

            if (elevationLightLayer == null)
                return;

            // Only rebuild when something that affects the bake changed
            if (!lightDirty && !sizeChanged && !viewChanged && !settingsChanged)
                return;

            // ---- Build pass: MUST match main transform (resetMatrix + applyTransform) ----
            try {
                elevationLightLayer.beginDraw();
                elevationLightLayer.clear();

                // Start from a white buffer
                elevationLightLayer.background(255);

                elevationLightLayer.pushMatrix();
                elevationLightLayer.pushStyle();

                // Guaranteed, correct alignment:
                viewport.applyTransform(elevationLightLayer, elevationLightLayer.width, elevationLightLayer.height);

                // draw light into this layer (buffer stays white)
                drawElevationLightLayer(elevationLightLayer, s, seaLevel);

                elevationLightLayer.popStyle();
                elevationLightLayer.popMatrix();
                elevationLightLayer.endDraw();

            } catch (Exception ex) {
                println("Elevation light layer build failed: " + ex);
                elevationLightLayer = null;
                return;
            }

            float dit = max(0f, s.elevationLightDitherPx);
            if (dit > 0.001f) {
                if (s.elevationLightDitherScaleWithZoom) {
                    float ref = (s.elevationLightDitherRefZoom > 1e-6f) ? s.elevationLightDitherRefZoom : 600f;
                    dit *= max(1e-6f, viewport.zoom) / ref;
                }
                applyLightDither(elevationLightLayer, dit);
            }

            // Update identity
            elevationLightHashVal = hash;
            elevationLightZoom = viewport.zoom;
            elevationLightCenterX = viewport.centerX;
            elevationLightCenterY = viewport.centerY;
            elevationLightSeaLevel = seaLevel;
            elevationLightCellCount = model.cells.size();
            lightDirty = false;
        }

        private void drawElevationLightLayer(PGraphics g, RenderSettings s, float seaLevel) {
            float az = radians(s.elevationLightAzimuthDeg);
            float alt = radians(s.elevationLightAltitudeDeg);

            PVector lightDir = new PVector(
                    PApplet.cos(alt) * PApplet.cos(az),
                    PApplet.cos(alt) * PApplet.sin(az),
                    PApplet.sin(alt));
            lightDir.normalize();

            // IMPORTANT: do NOT use noStroke() here.
            // Antialiasing is handled by g.smooth()/noSmooth() set in ensureElevationLightLayer().
            float seamW = (1.0f / max(0.1f, viewport.zoom));
            g.strokeWeight(seamW);

            // Draw each polygon filled + stroked in the same gray.
            // Stroking closes seams between neighbouring polygons.
            for (int i = 0; i < model.cells.size(); i++) {
                Cell c = model.cells.get(i);
                if (c == null || c.vertices == null || c.vertices.size() < 3)
                    continue;

                // only shade land
                if (c.elevation < seaLevel)
                    continue;

                float light = ElevationRenderer.computeLightForCell(model, i, lightDir);
                float a = s.elevationLightAlpha01 * (1.0f - light); // brighter => less gray

                if (a <= 0.0001f)
                    continue;

                float shade = constrain(255f - (a * 255f), 0f, 255f);

                g.stroke(shade);
                g.fill(shade);

                g.beginShape();
                for (PVector v : c.vertices) {
                    g.vertex(v.x, v.y);
                }
                g.endShape(CLOSE);
            }
        }

        private void applyLightDither(PGraphics g, float radiusPx) {
            if (g == null) {
                return;
            }
            if (radiusPx <= 0.0001f) {
                return;
            }

            g.loadPixels();
            final int w = g.width;
            final int h = g.height;
            final int total = w * h;
            if (total <= 0) {
                return;
            }

            // Swap count is the "smudge amount".
            final int swaps = (total / 2);

            for (int i = 0; i < swaps; i++) {
                int idx = (int) random(total);
                int x = idx % w;
                int y = idx / w;

                // Random local offset within a square of the given radius
                int dx = round(random(-radiusPx, radiusPx));
                int dy = round(random(-radiusPx, radiusPx));

                int x2 = constrain(x + dx, 0, w - 1);
                int y2 = constrain(y + dy, 0, h - 1);
                int idx2 = y2 * w + x2;

                int tmp = g.pixels[idx];
                g.pixels[idx] = g.pixels[idx2];
                g.pixels[idx2] = tmp;
            }

            g.updatePixels();
        }

    public PImage generateNoiseTexture() {
      PImage im = new PImage(1000, 1000);
      im.loadPixels();

      for (int x = 0; x < im.width; x++) {
        for (int y = 0; y < im.height; y++) {
          im.pixels[(y * im.width) + x] = color(random(256));
        }
      }
      im.updatePixels();
      return im;
    }

    public void resetRenderPrep(boolean forceAllDirty) {
      renderPrepCompleted = 0;
      renderPrepTotal = 0;
      if (forceAllDirty) {
        fontPrepNeeded = true;
        lightDirty = true;
        zoneDirty = true;
        biomeDirty = true;
        coastDirty = true;
      }
    }

    public boolean hasAnyRenderCache() {
      return !(coastLayer == null
        && biomeLandLayer == null
        && biomeWaterLayer == null
        && zoneLayer == null
        && elevationLightLayer == null);
    }

    public boolean isRenderWorkNeeded() {
      return (fontPrepNeeded || coastDirty || biomeDirty || zoneDirty || lightDirty || !hasAnyRenderCache());
    }

    // Make cheap geometry layers visible immediately.
    public boolean rebuildCheapLayersImmediate(PApplet app, RenderSettings s, float seaLevel) {
      if (app == null || s == null) return false;
      boolean did = false;
      if (biomeDirty) {
        ensureBiomeLayer(app, s);
        biomeDirty = false;
        did = true;
      }
      if (zoneDirty) {
        ensureZoneLayer(app, s);
        zoneDirty = false;
        did = true;
      }
      if (lightDirty) {
        ensureElevationLightLayer(app, s, seaLevel);
        lightDirty = false;
        did = true;
      }
      return did;
    }

    public int getRenderPrepStage() {
      return renderPrepCompleted;
    }

    public int getRenderPrepStageCount() {
      return max(renderPrepTotal, renderPrepCompleted + pendingStageCount());
    }

    public String getRenderPrepStageLabel() {
      int st = nextPendingStage();
      switch (st) {
      case STAGE_FONTS: return "fonts";
      case STAGE_COAST: return "coastlines";
      case STAGE_BIOMES: return "biomes";
      case STAGE_ZONES: return "zones";
      case STAGE_LIGHT: return "elevation light";
      default: return "";
      }
    }

    private int pendingStageCount() {
      int c = 0;
      if (fontPrepNeeded) c++;
      if (coastDirty) c++;
      if (biomeDirty) c++;
      if (zoneDirty) c++;
      if (lightDirty) c++;
      return c;
    }

    private int nextPendingStage() {
      if (fontPrepNeeded) return STAGE_FONTS;
      if (coastDirty) return STAGE_COAST;
      if (biomeDirty) return STAGE_BIOMES;
      if (zoneDirty) return STAGE_ZONES;
      if (lightDirty) return STAGE_LIGHT;
      return -1;
    }

    // Run one render-prep stage. Returns true when all work is complete.
    public boolean stepRenderPrep(PApplet app, RenderSettings s, float seaLevel) {
      if (!isRenderWorkNeeded()) {
        renderPrepTotal = 0;
        renderPrepCompleted = 0;
        return true;
      }

      renderPrepTotal = max(renderPrepTotal, renderPrepCompleted + pendingStageCount());
      int stage = nextPendingStage();
      if (stage == -1) {
        renderPrepCompleted = renderPrepTotal;
        return true;
      }

      switch (stage) {
      case STAGE_FONTS:
        warmLabelFonts(app, s);
        fontPrepNeeded = false;
        renderPrepCompleted++;
        break;
      case STAGE_COAST:
        ensureCoastLayer(app, s, seaLevel);
        coastDirty = false;
        renderPrepCompleted++;
        break;
      case STAGE_BIOMES:
        ensureBiomeLayer(app, s);
        biomeDirty = false;
        renderPrepCompleted++;
        break;
      case STAGE_ZONES:
        ensureZoneLayer(app, s);
        zoneDirty = false;
        renderPrepCompleted++;
        break;
      case STAGE_LIGHT:
        ensureElevationLightLayer(app, s, seaLevel);
        lightDirty = false;
        renderPrepCompleted++;
        break;
      default:
        break;
      }

      return (pendingStageCount() == 0);
    }

    public float renderPrepProgress() {
      int total = max(renderPrepTotal, renderPrepCompleted + pendingStageCount());
      if (total <= 0) return 1f;
      return constrain((float) renderPrepCompleted / total, 0f, 1f);
    }

    // Cached "scaled base" colors (HSB editing multipliers)
    private int[] buildBiomeScaledColors(RenderSettings s) {
      if (model == null || model.biomeTypes == null || model.biomeTypes.isEmpty()) return null;

      int n = model.biomeTypes.size();
      float satScale = (s != null) ? s.biomeSatScale01 : 1f;
      float briScale = (s != null) ? s.biomeBriScale01 : 1f;

      boolean needRebuild = false;

      if (cachedBiomeScaledColors == null || cachedBiomeScaledColors.length != n) needRebuild = true;
      if (cachedBiomeSrcCols == null || cachedBiomeSrcCols.length != n) needRebuild = true;

      if (!needRebuild && (abs(cachedBiomeSatScale - satScale) > 1e-6f || abs(cachedBiomeBriScale - briScale) > 1e-6f)) {
        needRebuild = true;
      }

      if (!needRebuild) {
        for (int i = 0; i < n; i++) {
          ZoneType zt = model.biomeTypes.get(i);
          int src = (zt != null) ? zt.col : -1;
          if (cachedBiomeSrcCols[i] != src) {
            needRebuild = true;
            break;
          }
        }
      }

      if (!needRebuild) return cachedBiomeScaledColors;

      cachedBiomeScaledColors = new int[n];
      cachedBiomeSrcCols = new int[n];
      cachedBiomeSatScale = satScale;
      cachedBiomeBriScale = briScale;

      for (int i = 0; i < n; i++) {
        ZoneType zt = model.biomeTypes.get(i);
        if (zt == null) {
          cachedBiomeScaledColors[i] = -1;
          cachedBiomeSrcCols[i] = -1;
          continue;
        }

        cachedBiomeSrcCols[i] = zt.col;
        rgbToHSB01(zt.col, hsbScratch);

        float sat = constrain(hsbScratch[1] * satScale, 0f, 1f);
        float bri = constrain(hsbScratch[2] * briScale, 0f, 1f);

        cachedBiomeScaledColors[i] = hsb01ToARGB(hsbScratch[0], sat, bri, 1f);
      }

      return cachedBiomeScaledColors;
    }

    private int[] buildZoneStrokeColors(RenderSettings s) {
      if (model == null || model.zones == null || model.zones.isEmpty() || s == null) return null;

      int n = model.zones.size();
      float satScale = s.zoneStrokeSatScale01;
      float briScale = s.zoneStrokeBriScale01;

      boolean needRebuild = false;

      if (cachedZoneStrokeColors == null || cachedZoneStrokeColors.length != n) needRebuild = true;
      if (cachedZoneSrcCols == null || cachedZoneSrcCols.length != n) needRebuild = true;

      if (!needRebuild && (abs(cachedZoneSatScale - satScale) > 1e-6f || abs(cachedZoneBriScale - briScale) > 1e-6f)) {
        needRebuild = true;
      }

      if (!needRebuild) {
        for (int i = 0; i < n; i++) {
          MapModel.MapZone z = model.zones.get(i);
          int src = (z != null) ? z.col : -1;
          if (cachedZoneSrcCols[i] != src) {
            needRebuild = true;
            break;
          }
        }
      }

      if (!needRebuild) return cachedZoneStrokeColors;

      cachedZoneStrokeColors = new int[n];
      cachedZoneSrcCols = new int[n];
      cachedZoneSatScale = satScale;
      cachedZoneBriScale = briScale;

      for (int i = 0; i < n; i++) {
        MapModel.MapZone z = model.zones.get(i);
        if (z == null) {
          cachedZoneStrokeColors[i] = -1;
          cachedZoneSrcCols[i] = -1;
          continue;
        }

        cachedZoneSrcCols[i] = z.col;
        rgbToHSB01(z.col, hsbScratch);

        float sat = constrain(hsbScratch[1] * satScale, 0f, 1f);
        float bri = constrain(hsbScratch[2] * briScale, 0f, 1f);

        cachedZoneStrokeColors[i] = hsb01ToARGB(hsbScratch[0], sat, bri, 1f);
      }

      return cachedZoneStrokeColors;
    }
}

  class MapModel {
    class MapZone {
      String name;
      int col;
      float hue01 = 0.0f;
      float sat01 = 0.5f;
      float bri01 = 0.9f;
      String comment = "";

      ArrayList<Integer> cells = new ArrayList<Integer>();

            MapZone(String name, int col) {
                this.cells = new ArrayList<Integer>();
                this.name = name;

                float[] hsb = rgbToHSB(col);
                float[] sb = zoneBaseSatBri();

                this.hue01 = hsb[0];
                this.sat01 = sb[0];
                this.bri01 = sb[1];

                this.col = hsb01ToARGB(hue01, sat01, bri01, 1.0f); // opaque
            }

            public void updateColorFromHSB() {
                this.col = hsb01ToARGB(this.hue01, ZONE_BASE_SAT, ZONE_BASE_BRI, 1.0f);
                this.sat01 = ZONE_BASE_SAT;
                this.bri01 = ZONE_BASE_BRI;
            }
    }

    // --- grid model for contouring ---
    class ContourGrid {
      float[][] v;
      int cols, rows;
      float dx, dy;
      float ox, oy;
      float min, max;
    }

    final float ZONE_BASE_SAT = 0.78f;
    final float ZONE_BASE_BRI = 0.90f;

    // World bounds
    float minX = 0, minY = 0, maxX = 1, maxY = 1;

    // Core content
    ArrayList<Site> sites = new ArrayList<Site>();
    ArrayList<Cell> cells = new ArrayList<Cell>();

    // Contour caches (coast/elevation)
    ContourGrid cachedCoastGrid = null;
    CoastSpatialIndex cachedCoastIndex = null;
    float cachedCoastSeaLevel = Float.MAX_VALUE;
    int cachedCoastCols = 0, cachedCoastRows = 0;
    int cachedCoastCellCount = -1;
    boolean coastCacheValid = false;

    ContourGrid cachedElevationGrid = null;
    float cachedElevationSeaLevel = Float.MAX_VALUE;
    int cachedElevationCols = 0, cachedElevationRows = 0;
    int cachedElevationCellCount = -1;
    boolean elevationCacheValid = false;

    ContourJob coastJob = null;
    ContourJob elevationJob = null;

    // Paths
    ArrayList<Path> paths = new ArrayList<Path>();
    ArrayList<PathType> pathTypes = new ArrayList<PathType>();

    // Biomes / zones
    ArrayList<ZoneType> biomeTypes = new ArrayList<ZoneType>();
    ArrayList<MapZone> zones = new ArrayList<MapZone>();
    ArrayList<String> biomePatternFiles = new ArrayList<String>();
    int biomePatternCount = 1;

    // Neighbors
    ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

    // Structures / labels
    ArrayList<Structure> structures = new ArrayList<Structure>();
    ArrayList<MapLabel> labels = new ArrayList<MapLabel>();

    // --- Path debug ---
    float lastPathfindMs = 0;
    int lastPathfindExpanded = 0;
    int lastPathfindLength = 0;
    boolean lastPathfindHit = false;

    // Snap-graph cache stats
    float lastSnapBuildMs = 0;
    int lastSnapNodeCount = 0;
    int lastSnapEdgeCount = 0;

    // Perf / batching state
    boolean voronoiDirty = true;
    boolean snapDirty = true;

    ArrayList<Cell> preservedCells = null;

    VoronoiJob voronoiJob = null;
        float voronoiProgress = 0.0f;
    final int VORONOI_BATCH = 120;

    HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();
    HashMap<String, ArrayList<String>> snapAdj = new HashMap<String, ArrayList<String>>();

    MapRenderer renderer;

        MapModel() {
            sites = new ArrayList<Site>();
            cells = new ArrayList<Cell>();
            zones = new ArrayList<MapZone>();
            cellNeighbors = new ArrayList<ArrayList<Integer>>();
            renderer = new MapRenderer(this);
        }

    public HashMap<String, Float> computeTaperWeightsForType(int typeId, float wTapered, float wMin) {
      HashMap<String, Float> outByKey = new HashMap<String, Float>();
      if (paths == null || paths.isEmpty()) return outByKey;

      PathType pt = getPathType(typeId);
      if (pt == null || !pt.taperOn) return outByKey;

      ensureCellNeighborsComputed();

      // --- build segment objects + adjacency ---
      class SegNode {
        int pIdx, rIdx, sIdx;
        PVector a, b;
      }

      ArrayList<SegNode> segs = new ArrayList<SegNode>();
      HashMap<String, ArrayList<SegNode>> adj = new HashMap<String, ArrayList<SegNode>>();
      HashSet<String> waterVerts = new HashSet<String>();

      for (int pi = 0; pi < paths.size(); pi++) {
        Path p = paths.get(pi);
        if (p == null || p.typeId != typeId || p.routes == null) continue;

        for (int ri = 0; ri < p.routes.size(); ri++) {
          ArrayList<PVector> route = p.routes.get(ri);
          if (route == null || route.size() < 2) continue;

          for (int si = 0; si < route.size()-1; si++) {
            PVector a = route.get(si);
            PVector b = route.get(si+1);

            SegNode sn = new SegNode();
            sn.pIdx = pi; 
            sn.rIdx = ri; 
            sn.sIdx = si;
            sn.a = a; 
            sn.b = b;
            segs.add(sn);

            String ka = keyFor(a.x, a.y);
            String kb = keyFor(b.x, b.y);

            if (pointTouchesWater(a.x, a.y, seaLevel)) waterVerts.add(ka);
            if (pointTouchesWater(b.x, b.y, seaLevel)) waterVerts.add(kb);

            adj.computeIfAbsent(ka, k -> new ArrayList<SegNode>()).add(sn);
            adj.computeIfAbsent(kb, k -> new ArrayList<SegNode>()).add(sn);
          }
        }
      }

      // multi-source BFS from water endpoints on segment-graph
      HashMap<SegNode, Integer> dist = new HashMap<SegNode, Integer>();
      ArrayDeque<SegNode> q = new ArrayDeque<SegNode>();

      for (SegNode sn : segs) {
        String ka = keyFor(sn.a.x, sn.a.y);
        String kb = keyFor(sn.b.x, sn.b.y);
        if (waterVerts.contains(ka) || waterVerts.contains(kb)) {
          dist.put(sn, 0);
          q.add(sn);
        }
      }

      while (!q.isEmpty()) {
        SegNode cur = q.removeFirst();
        int d0 = dist.get(cur);

        String[] keys = new String[]{ keyFor(cur.a.x, cur.a.y), keyFor(cur.b.x, cur.b.y) };
        for (String k : keys) {
          ArrayList<SegNode> nbrs = adj.get(k);
          if (nbrs == null) continue;
          for (SegNode nb : nbrs) {
            if (nb == cur) continue;
            int nd = d0 + 1;
            Integer old = dist.get(nb);
            if (old == null || nd < old) {
              dist.put(nb, nd);
              q.addLast(nb);
            }
          }
        }
      }

      int maxD = 0;
      for (Integer v : dist.values()) maxD = max(maxD, v);

      for (SegNode sn : segs) {
        int d = dist.containsKey(sn) ? dist.get(sn) : 100;
        // With no chain longer than zero, water segments keep the full weight and unreached ones the minimum.
        float t = (maxD > 0) ? constrain((float)d / (float)maxD, 0f, 1f) : (d > 0 ? 1f : 0f);
        float w = lerp(wTapered, wMin, t);
        String ek = sn.pIdx + ":" + sn.rIdx + ":" + sn.sIdx;
        outByKey.put(ek, w);
      }

      return outByKey;
    }

    public float[] rgbToHSB(int c) {
      float[] hsb = new float[3];
      rgbToHSB01(c, hsb);
      return hsb;
    }

    public float[] zoneBaseSatBri() {
      float[] sb = new float[2];
      sb[0] = ZONE_BASE_SAT; // saturation base
      sb[1] = ZONE_BASE_BRI; // brightness base
      return sb;
    }

    public int zoneColorForHue(float hue) {
      float[] sb = zoneBaseSatBri();
      return hsb01ToARGB(hue, sb[0], sb[1], 1f);
    }

    public float hueDistance01(float a, float b) {
      float d = abs(a - b);
      return min(d, 1f - d);
    }

		// Unified nearest segment query result
		class SegmentHit {
			PVector a, b, p;
			int pathIndex = -1, routeIndex = -1, segmentIndex = -1;
			int cellA = -1, cellB = -1;
		}

		// Pick the hue that maximizes the minimal circular distance (in 0..1 space) to existing zones
		public float pickMaxGapHue() {
			if (zones == null || zones.isEmpty()) return 0f;
			// collect hues
			ArrayList<Float> hs = new ArrayList<Float>();
			for (MapZone z : zones) {
				if (z == null) continue;
				float h = z.hue01 % 1f; if (h < 0) h += 1f; hs.add(h);
			}
			if (hs.isEmpty()) return 0f;
			int samples = 720; // fine sampling
			float bestHue = 0f; float bestScore = -1f;
			for (int i = 0; i < samples; i++) {
				float h = (float)i / (float)samples;
				// compute min circular distance to any zone hue
				float minD = 1f;
				for (float hz : hs) {
					minD = min(minD, hueDistance01(h, hz));
					if (minD < bestScore) break; // early out if already worse
				}
				if (minD > bestScore) { bestScore = minD; bestHue = h; }
			}
			return bestHue;
		}

		// Distributed hue sequence based on bit-reversal (van der Corput base-2)
		// Produces well-spread hues for increasing indices: H1, H2, ...
		public float distributedHueForIndex(int idx) {
			int n = max(0, idx);
			float v = 0f; float denom = 2f;
			while (n > 0) {
				v += (n & 1) * (1f / denom);
				denom *= 2f;
				n >>= 1;
			}
			return v; // 0..1
		}

		// ---- Rendering (delegated to MapRenderer) ----
		public void drawDebugWorldBounds(PApplet app) { renderer.drawDebugWorldBounds(app); }
		public void drawSites(PApplet app) { renderer.drawSites(app); }
		public void drawCells(PApplet app) { renderer.drawCells(app); }
		public void drawCells(PApplet app, boolean showBorders){ renderer.drawCells(app, showBorders); }
		public void drawCellsRender(PApplet app, boolean showBorders){ renderer.drawCellsRender(app, showBorders);}
		public void drawCellsRender(PApplet app, boolean showBorders, boolean desaturate) {renderer.drawCellsRender(app, showBorders, desaturate); }
		public void drawStructures(PApplet app) { renderer.drawStructures(app); }
		public void drawLabels(PApplet app) { renderer.drawLabels(app); }
		public void drawLabelsRender(PApplet app, RenderSettings s) { renderer.drawLabelsRender(app, s); }
		public void drawZoneLabelsRender(PApplet app, RenderSettings s){ renderer.drawZoneLabelsRender(app, s); }
		public void drawPathLabelsRender(PApplet app, RenderSettings s){ renderer.drawPathLabelsRender(app, s); }
		public void drawStructureLabelsRender(PApplet app, RenderSettings s){ renderer.drawStructureLabelsRender(app, s); }
		public void drawZoneOutlinesRender(PApplet app, RenderSettings s){ renderer.drawZoneOutlinesRender(app, s); }
		public void drawStructuresRender(PApplet app, RenderSettings s){ renderer.drawStructuresRender(app, s); }
		public void drawRenderAdvanced(PApplet app, RenderSettings settings, float seaLevel){ renderer.drawRenderAdvanced(app, settings, seaLevel); }
		public void drawZoneOutlines(PApplet app) { renderer.drawZoneOutlines(app); }

		// Draw the coastline and, when lines > 1, signed contour lines spaced relative to the world size.
		public void drawCoastContourLines(PApplet app, float seaLevel, int lines, float spacingFactor) {
			if (cells == null || cells.isEmpty()) return;
			// Ensure neighbors for boundary extraction
			ensureCellNeighborsComputed();
			// World size and dynamic spacing
			float worldW = (maxX - minX);
			float worldH = (maxY - minY);
			float desiredSpacing = max(1e-5f, min(worldW, worldH) * max(0f, spacingFactor));

			// Build grid resolution
			int cols = max(80, min(200, (int)sqrt(max(1,cells.size()))));
			int rows = cols;
			ContourGrid g = getCoastDistanceGrid(cols, rows, seaLevel);
			// Obtain coastline segments via cached coast-only index (if available)
			ArrayList<PVector[]> coastSegs = (cachedCoastIndex != null) ? cachedCoastIndex.segments : null;
			if (g == null) return;

			float maxWaterDist = g.max;
			if (maxWaterDist <= 1e-5f){
				app.pushStyle(); app.stroke(0);
				if (coastSegs != null) for (PVector[] seg : coastSegs) app.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
				app.popStyle(); return;
			}
			float spacing = min(desiredSpacing, maxWaterDist * 0.90f);
			spacing = max(spacing, maxWaterDist * 0.20f);

			app.pushStyle();
			app.stroke(0); app.noFill(); float strokeW = 1.5f / max(1e-6f, viewport.zoom); app.strokeWeight(strokeW);
			// Draw coast outline explicitly
			if (coastSegs != null) for (PVector[] seg : coastSegs) app.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
			if (lines > 1 && spacing > 1e-6f){
				drawSignedContourSet(app, g, spacing, spacing, spacing, app.color(0), 1.5f);
			}
			app.popStyle();
		}

		// ---- Structure snap guides preview ----
		public void drawStructureSnapGuides(PApplet app){
			boolean useWater = snapWaterEnabled;
			boolean useBiomes = snapBiomesEnabled;
			boolean useUnderwater = snapUnderwaterBiomesEnabled;
			boolean useZones = snapZonesEnabled;
			boolean usePaths = snapPathsEnabled;
			boolean useStructures = snapStructuresEnabled;
			boolean useElevation = snapElevationEnabled && snapElevationDivisions > 0;
			if (!(useWater || useBiomes || useUnderwater || useZones || usePaths || useStructures || useElevation)) return;

			int[] zoneMembership = useZones ? buildZoneMembershipForSnapping() : null;
			int[] elevBuckets = useElevation ? buildElevationBucketsForSnapping(snapElevationDivisions) : null;

			renderer.drawStructureSnapGuides(app, useWater, useBiomes, useUnderwater, useZones, usePaths, useStructures, useElevation, zoneMembership, elevBuckets);
		}

		// ---- helpers used by snapping preview ----
		public float distSq(PVector a, PVector b){ float dx=a.x-b.x, dy=a.y-b.y; return dx*dx+dy*dy; }

		public int[] buildZoneMembershipForSnapping(){
			if (cells == null || cells.isEmpty() || zones == null || zones.isEmpty()) return null;
			int n = cells.size(); int[] membership = new int[n]; Arrays.fill(membership, -1);
			for (int zi=0; zi<zones.size(); zi++){
				MapZone z = zones.get(zi); if (z == null || z.cells == null) continue;
				for (int ci : z.cells){ if (ci>=0 && ci<n) membership[ci] = zi; }
			}
			return membership;
		}

		public int[] buildElevationBucketsForSnapping(int divisions){
			if (cells == null || cells.isEmpty()) return null;
			int div = max(1, divisions);
			int n = cells.size(); int[] buckets = new int[n];
			for (int i=0;i<n;i++){
				Cell c = cells.get(i);
				float t = (c != null) ? ((c.elevation + 1.0f) * 0.5f) : 0.5f;
				t = constrain(t, 0, 1);
				int bucket = min(div-1, max(0, floor(t * div)));
				buckets[i] = bucket;
			}
			return buckets;
		}

		public boolean boundaryActiveForSnapping(Cell a, Cell b, int idxA, int idxB, int[] zoneMembership, int[] elevBuckets, boolean useWater, boolean useBiomes, boolean useUnderwaterBiomes, boolean useZones, boolean useElevation){
			if (a == null || b == null) return false;
			boolean aWater = a.elevation < seaLevel;
			boolean bWater = b.elevation < seaLevel;
			if (useWater && (aWater != bWater)) return true;
			if (useBiomes && (!aWater && !bWater) && (a.biomeId != b.biomeId)) return true;
			if (useUnderwaterBiomes && (aWater && bWater) && (a.biomeId != b.biomeId)) return true;
			if (useZones && (zoneMembership != null && idxA>=0 && idxA<zoneMembership.length && idxB>=0 && idxB<zoneMembership.length)){
				if (zoneMembership[idxA] >= 0 && zoneMembership[idxB] >= 0 && zoneMembership[idxA] != zoneMembership[idxB]) return true;
			}
			if (useElevation && (elevBuckets != null && idxA>=0 && idxA<elevBuckets.length && idxB>=0 && idxB<elevBuckets.length)){
				if (elevBuckets[idxA] != elevBuckets[idxB]) return true;
			}
			return false;
		}

		// Compute structure angle and position given attributes and world point. Updates lastStructureSnapAngle when snapped.
		// Snap preference order: paths -> frontiers -> structures -> none
		public Structure computeSnappedStructure(float wx, float wy, StructureAttributes attrs){
			StructureAttributes at = (attrs != null) ? attrs : new StructureAttributes();
			Structure s = new Structure(wx, wy); at.applyTo(s);
			if (s.name == null || s.name.length() == 0){
				s.name = useDefaultStructureNames ? ("Struct "+(structures.size()+1)) : "";
			}
			if (s.snapBinding == null) s.snapBinding = new StructureSnapBinding();
			s.snapBinding.clear();
			float snapRangePx = 20.0f; float snapRange = max(0.01f, snapRangePx / max(0.001f, viewport.zoom));
			StructureSnapMode align = at.alignment; float angleAbs = at.angleRad;
			if (align == StructureSnapMode.NONE){ s.snapBinding.type = StructureSnapTargetType.NONE; s.snapBinding.snapAngleRad = lastStructureSnapAngle; s.angle = angleAbs; return s; }
			boolean usePaths = snapPathsEnabled; boolean useFrontiers = (snapWaterEnabled||snapBiomesEnabled||snapUnderwaterBiomesEnabled||snapZonesEnabled||(snapElevationEnabled && snapElevationDivisions>0)); boolean useStructures = snapStructuresEnabled;
			int[] zoneMembership = (useFrontiers && snapZonesEnabled) ? buildZoneMembershipForSnapping() : null; int[] elevBuckets = (useFrontiers && snapElevationEnabled && snapElevationDivisions>0) ? buildElevationBucketsForSnapping(snapElevationDivisions) : null;
			// 1) Paths (unified)
			SegmentHit seg = usePaths ? nearestPathSegmentHit(wx, wy, snapRange) : null;
			if (seg != null){
				PVector a = seg.a, b = seg.b, p = seg.p;
				float dx = b.x - a.x, dy = b.y - a.y; float ang = atan2(dy, dx);
				if (align == StructureSnapMode.ON_PATH){ s.x = p.x; s.y = p.y; }
				else { float nx = -sin(ang), ny = cos(ang); float offset = s.size * 0.60f; float side = (wx - p.x)*nx + (wy - p.y)*ny; if (side < 0) offset = -offset; s.x = p.x + nx*offset; s.y = p.y + ny*offset; }
				lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.PATH; s.snapBinding.pathIndex = seg.pathIndex; s.snapBinding.routeIndex = seg.routeIndex; s.snapBinding.segmentIndex = seg.segmentIndex; s.snapBinding.segA = a.copy(); s.snapBinding.segB = b.copy(); s.snapBinding.snapPoint = p.copy(); s.snapBinding.snapAngleRad = ang; return s;
			}
			// 2) Frontiers between adjacent cells
			SegmentHit guide = useFrontiers ? nearestFrontierSegmentHit(wx, wy, snapRange, snapWaterEnabled, snapBiomesEnabled, snapUnderwaterBiomesEnabled, snapZonesEnabled, (snapElevationEnabled && elevBuckets!=null), zoneMembership, elevBuckets) : null;
			if (guide != null){
				PVector a = guide.a, b = guide.b, p = guide.p;
				float dx = b.x - a.x, dy = b.y - a.y; float ang = atan2(dy, dx);
				if (align == StructureSnapMode.ON_PATH){ s.x = p.x; s.y = p.y; }
				else { float nx = -sin(ang), ny = cos(ang); float offset = s.size * 0.60f; float side = (wx - p.x)*nx + (wy - p.y)*ny; if (side < 0) offset = -offset; s.x = p.x + nx*offset; s.y = p.y + ny*offset; }
				lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.FRONTIER; s.snapBinding.cellA = guide.cellA; s.snapBinding.cellB = guide.cellB; s.snapBinding.segA = a.copy(); s.snapBinding.segB = b.copy(); s.snapBinding.snapPoint = p.copy(); s.snapBinding.snapAngleRad = ang; return s;
			}
			// 3) Structures
			if (useStructures){
				Structure closest = null; float bestD2 = snapRange * snapRange;
				for (Structure o : structures){ float dx = o.x - wx, dy = o.y - wy; float d2 = dx*dx + dy*dy; if (d2 < bestD2){ bestD2 = d2; closest = o; } }
				if (closest != null){
					float ang = atan2(wy - closest.y, wx - closest.x);
					// Place flush against neighbor structure: center distance = halfA + halfB + margin
					float halfA = closest.size * 0.5f; float halfB = s.size * 0.5f; float margin = max(0.003f, min(halfA, halfB) * 0.12f);
					float targetDist = halfA + halfB + margin; s.x = closest.x + cos(ang) * targetDist; s.y = closest.y + sin(ang) * targetDist;
					lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.STRUCTURE; s.snapBinding.structureIndex = structures.indexOf(closest); s.snapBinding.snapAngleRad = ang; s.snapBinding.snapPoint = new PVector(closest.x, closest.y); return s;
				}
			}
			// 4) none
			s.snapBinding.type = StructureSnapTargetType.NONE; s.snapBinding.snapAngleRad = lastStructureSnapAngle; s.angle = angleAbs; return s;
		}

		public Structure computeSnappedStructure(float wx, float wy, float size){
			StructureAttributes attrs = new StructureAttributes();
			attrs.size = size;
			attrs.angleRad = structureAngleOffsetRad;
			attrs.shape = structureShape;
			attrs.alignment = structureSnapMode;
			attrs.aspectRatio = structureAspectRatio;
			attrs.hue01 = structureHue01; attrs.sat01 = structureSat01; attrs.alpha01 = structureAlpha01;
			attrs.strokeWeightPx = structureStrokePx;
			attrs.name = structureNameDraft;
			return computeSnappedStructure(wx, wy, attrs);
		}

		// ---- Elevation overlay drawing ----
		public void drawElevationOverlay(PApplet app, float seaLevel, boolean showElevationContours, boolean drawWater, boolean drawElevation, boolean showWaterContours, int quantSteps){
			drawElevationOverlay(app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, false, 135f, 45f, quantSteps);
		}

		// Dispatches to the new elevation renderer or the legacy overlay
		public void drawElevationOverlay(PApplet app, float seaLevel, boolean showElevationContours, boolean drawWater, boolean drawElevation, boolean showWaterContours, boolean useLighting, float lightAzimuthDeg, float lightAltitudeDeg, int quantSteps){
			if (useNewElevationShading){
				ElevationRenderer.drawOverlay(this, app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, useLighting, lightAzimuthDeg, lightAltitudeDeg, quantSteps);
			} else {
				drawElevationOverlayLegacy(app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, useLighting, lightAzimuthDeg, lightAltitudeDeg, quantSteps);
			}
		}

    public void drawElevationOverlayLegacy(PApplet app,
                                          float seaLevel,
                                          boolean showElevationContours,
                                          boolean drawWater,
                                          boolean drawElevation,
                                          boolean showWaterContours,
                                          boolean useLighting,
                                          float lightAzimuthDeg,
                                          float lightAltitudeDeg,
                                          int quantSteps) {
      if (cells == null) return;

      app.pushStyle();
      app.noStroke();

      // Light direction (optional)
      PVector lightDir = null;
      if (useLighting) {
        float az = radians(lightAzimuthDeg);
        float alt = radians(lightAltitudeDeg);
        lightDir = new PVector(cos(alt) * cos(az), cos(alt) * sin(az), sin(alt));
        lightDir.normalize();
      }

      int cellCount = cells.size();

      // Filled cell overlay (elevation land + water tint)
      for (int ci = 0; ci < cellCount; ci++) {
        Cell c = cells.get(ci);
        if (c.vertices == null || c.vertices.size() < 3) continue;
        float h = c.elevation;

        if (drawElevation) {
          // Base color from elevation
          float t = h + 0.5f;  // use map-space offset (-0.5..+0.5)
          float shade = constrain(t, 0, 1);

          // Optional lighting
          float light = 1.0f;
          if (useLighting && lightDir != null) {
            light = ElevationRenderer.computeLightForCell(this, ci, lightDir);
          }

          float litShade = constrain(shade * light, 0, 1);

          // Optional posterization
          if (quantSteps > 1) {
            float levels = (quantSteps - 1);
            litShade = round(litShade * levels) / levels;
          }

          int col;
          col = app.color(litShade * 255);

          // Fill cell
          app.fill(col, 140);
          app.beginShape();
          for (PVector v : c.vertices) app.vertex(v.x, v.y);
          app.endShape(CLOSE);
        }

        // Water fill
        if (drawWater && h < seaLevel) {
          float depth = (seaLevel - h);
          float depthNorm = constrain(depth / 1.0f, 0.0f, 1.0f);

          // Fixed shade when the terrain overlay is off
          float shade = drawElevation ? lerp(0.25f, 0.65f, 1 - depthNorm) : 0.55f;

          // Optional posterization (match terrain banding levels)
          if (quantSteps > 1) {
            float levels = (quantSteps - 1);
            shade = round(shade * levels) / levels;
          }

          float baseR = 30, baseG = 70, baseB = 120;
          int water = app.color(baseR * shade, baseG * shade, baseB * shade, 255);

          app.fill(water);
          app.beginShape();
          for (PVector v : c.vertices) app.vertex(v.x, v.y);
          app.endShape(CLOSE);
        }
      }

      // Elevation contours + water contours (grid based)
      if (showElevationContours || showWaterContours) {
        int cols = 90;
        int rows = 90;
        ContourGrid grid = sampleElevationGrid(cols, rows, seaLevel);

        float minElev = grid.min;
        float maxElev = grid.max;

        // Elevation contours (land)
        if (showElevationContours) {
          float range = max(0.0001f, (maxElev - seaLevel));
          float step = max(0.02f, range / 10.0f);

          float start = ceil(seaLevel / step) * step;

          // Dark grey
          int strokeCol = app.color(50, 50, 50, 180);
          drawContourSet(app, grid, start, maxElev, step, strokeCol);
        }

        // Water contours (bathymetry) — only show when water is visible
        if (showWaterContours && drawWater) {
          // Only draw below sea level (water areas)
          float minWater = minElev;
          if (minWater < seaLevel - 0.0001f) {
            float depthRange = (seaLevel - minWater);
            float step = max(0.02f, depthRange / 5.0f);
            float start = seaLevel - step;

            // Blue
            int strokeCol = app.color(30, 70, 140, 170);
            drawContourSet(app, grid, start, minWater, -step, strokeCol);
          }
        }
      }

      app.popStyle();
    }

    public ContourGrid sampleElevationGrid(int cols, int rows, float fallback) {
      return renderer.sampleElevationGrid(cols, rows, fallback);
    }

    public void drawContourSet(PApplet app, ContourGrid g, float start, float end, float step, int strokeCol) {
      renderer.drawContourSet(app, g, start, end, step, strokeCol);
    }

    public void drawIsoLine(PApplet app, ContourGrid g, float iso) {
      renderer.drawIsoLine(app, g, iso);
    }

    public void drawSeg(PApplet app, PVector a, PVector b) {
      renderer.drawSeg(app, a, b);
    }

    public PVector interpIso(float x0, float y0, float v0,
      float x1, float y1, float v1,
      float iso) {
      return renderer.interpIso(x0, y0, v0, x1, y1, v1, iso);
    }

    public HashMap<String, PVector[]> edgeMapForCell(Cell c) {
      HashMap<String, PVector[]> map = new HashMap<String, PVector[]>();
      if (c == null || c.vertices == null) return map;

      int vc = c.vertices.size();
      for (int i = 0; i < vc; i++) {
        PVector a = c.vertices.get(i);
        PVector b = c.vertices.get((i + 1) % vc);
        String k = undirectedEdgeKey(a, b);
        map.put(k, new PVector[] {a, b});
      }
      return map;
    }

    public String undirectedEdgeKey(PVector a, PVector b) {
      final int scale = 100000; // tolerance for float noise
      int ax = round(a.x * scale);
      int ay = round(a.y * scale);
      int bx = round(b.x * scale);
      int by = round(b.y * scale);
      if (ax < bx || (ax == bx && ay <= by)) {
        return ax + "," + ay + "-" + bx + "," + by;
      }
      return bx + "," + by + "-" + ax + "," + ay;
    }

    public PVector[] sharedEdgeBetweenCells(Cell a, Cell b) {
      if (a == null || b == null) return null;
      if (a.vertices == null || b.vertices == null) return null;

      int va = a.vertices.size();
      int vb = b.vertices.size();

      for (int i = 0; i < va; i++) {
        PVector a0 = a.vertices.get(i);
        PVector a1 = a.vertices.get((i + 1) % va);
        for (int j = 0; j < vb; j++) {
          PVector b0 = b.vertices.get(j);
          PVector b1 = b.vertices.get((j + 1) % vb);

          boolean match = (distSq(a0, b0) < 1e-10f && distSq(a1, b1) < 1e-10f) ||
            (distSq(a0, b1) < 1e-10f && distSq(a1, b0) < 1e-10f);

          if (match) {
            return new PVector[] { a0, a1 };
          }
        }
      }
      return null;
    }

    public float cross2d(PVector a, PVector b, PVector c) {
      return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    public boolean onSegment(PVector a, PVector b, PVector p, float eps) {
      float minx = min(a.x, b.x) - eps;
      float maxx = max(a.x, b.x) + eps;
      float miny = min(a.y, b.y) - eps;
      float maxy = max(a.y, b.y) + eps;
      return abs(cross2d(a, b, p)) <= eps && p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy;
    }

    public boolean segmentsIntersect(PVector a1, PVector a2, PVector b1, PVector b2, float eps) {
      float o1 = cross2d(a1, a2, b1);
      float o2 = cross2d(a1, a2, b2);
      float o3 = cross2d(b1, b2, a1);
      float o4 = cross2d(b1, b2, a2);

      if (((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0)) &&
        ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0))) {
        return true;
      }

      if (abs(o1) <= eps && onSegment(a1, a2, b1, eps)) return true;
      if (abs(o2) <= eps && onSegment(a1, a2, b2, eps)) return true;
      if (abs(o3) <= eps && onSegment(b1, b2, a1, eps)) return true;
      if (abs(o4) <= eps && onSegment(b1, b2, a2, eps)) return true;

      return false;
    }

    public ArrayList<PVector[]> collectCoastSegments(float seaLevel) {
      ArrayList<PVector[]> segs = new ArrayList<PVector[]>();
      if (cells == null || cells.isEmpty()) return segs;

      int n = cells.size();
      for (int ci = 0; ci < n; ci++) {
        Cell a = cells.get(ci);
        if (a == null || a.vertices == null) continue;

        boolean waterA = a.elevation < seaLevel;
        ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
        if (nbs == null) continue;

        HashSet<String> seen = new HashSet<String>();
        for (int nb : nbs) {
          // avoid duplicate adjacency processing
          if (nb < 0 || nb >= n || nb <= ci) continue;

          Cell b = cells.get(nb);
          if (b == null || b.vertices == null) continue;

          boolean waterB = b.elevation < seaLevel;
          if (waterA == waterB) continue;

          int va = a.vertices.size();
          for (int i = 0; i < va; i++) {
            PVector p0 = a.vertices.get(i);
            PVector p1 = a.vertices.get((i + 1) % va);
            String key = undirectedEdgeKey(p0, p1);
            if (seen.contains(key)) continue;

            int vb = b.vertices.size();
            for (int j = 0; j < vb; j++) {
              PVector q0 = b.vertices.get(j);
              PVector q1 = b.vertices.get((j + 1) % vb);
              boolean shared = (distSq(p0, q0) < 1e-10f && distSq(p1, q1) < 1e-10f) ||
                (distSq(p0, q1) < 1e-10f && distSq(p1, q0) < 1e-10f);
              if (shared) {
                segs.add(new PVector[] { p0.copy(), p1.copy() });
                seen.add(key);
                break;
              }
            }
          }
        }
      }
      return segs;
    }

    public ContourGrid sampleCoastDistanceGrid(int cols, int rows, float seaLevel, CoastSpatialIndex idx) {
      if (idx == null) return null;
      ContourGrid g = new ContourGrid();
      g.cols = max(2, cols);
      g.rows = max(2, rows);
      g.v = new float[g.rows][g.cols];

      g.ox = minX;
      g.oy = minY;
      g.dx = (maxX - minX) / (g.cols - 1);
      g.dy = (maxY - minY) / (g.rows - 1);

      g.min = Float.MAX_VALUE;
      g.max = -Float.MAX_VALUE;

      for (int j = 0; j < g.rows; j++) {
        float y = g.oy + j * g.dy;
        for (int i = 0; i < g.cols; i++) {
          float x = g.ox + i * g.dx;

          // Use the same elevation sampler as the main map path for consistent sea/land logic.
          float elev = sampleElevationAt(x, y, seaLevel);
          boolean water = elev < seaLevel;

          float d = idx.nearestDist(x, y);
          float val = water ? d : -d; // sea side positive, land side negative

          g.v[j][i] = val;
          g.min = min(g.min, val);
          g.max = max(g.max, val);
        }
      }
      return g;
    }

    public ContourGrid getCoastDistanceGrid(int cols, int rows, float seaLevel) {
      if (cells == null || cells.isEmpty()) return null;

      if (coastCacheValid &&
        cachedCoastSeaLevel == seaLevel &&
        cachedCoastCols == cols &&
        cachedCoastRows == rows &&
        cachedCoastCellCount == cells.size()) {
        return cachedCoastGrid;
      }

      // Non-blocking path: start async job if not already running for same params.
      if (coastJob != null && coastJob.matches(ContourJobType.COAST_DISTANCE, cols, rows, seaLevel)) {
        return null;
      }
      coastJob = new ContourJob(ContourJobType.COAST_DISTANCE, cols, rows, seaLevel);
      return null;
    }

    public ContourGrid getElevationGridForRender(int cols, int rows, float seaLevel) {
      if (cells == null || cells.isEmpty()) return null;

      if (elevationCacheValid &&
        cachedElevationSeaLevel == seaLevel &&
        cachedElevationCols == cols &&
        cachedElevationRows == rows &&
        cachedElevationCellCount == cells.size()) {
        return cachedElevationGrid;
      }

      // Non-blocking path: start async job if not already running for same params.
      if (elevationJob != null && elevationJob.matches(ContourJobType.ELEVATION_SAMPLE, cols, rows, seaLevel)) {
        return null;
      }
      elevationJob = new ContourJob(ContourJobType.ELEVATION_SAMPLE, cols, rows, seaLevel);
      return null;
    }

    public void stepContourJobs(int maxMillis) {
      int budget = max(1, maxMillis);
      if (coastJob != null) {
        coastJob.step(budget);
        if (coastJob.done) finalizeCoastJob();
      }
      if (elevationJob != null) {
        elevationJob.step(budget);
        if (elevationJob.done) finalizeElevationJob();
      }
    }

    public boolean isContourJobRunning() {
      return (coastJob != null && !coastJob.done) || (elevationJob != null && !elevationJob.done);
    }

    public float getContourJobProgress() {
      float p = 1.0f;
      if (coastJob != null && !coastJob.done) {
        p = min(p, coastJob.progress());
      }
      if (elevationJob != null && !elevationJob.done) {
        p = min(p, elevationJob.progress());
      }
      return p;
    }

    private void finalizeCoastJob() {
      if (coastJob == null) return;
      if (coastJob.failed || coastJob.grid == null || coastJob.cellCountSnapshot != (cells != null ? cells.size() : 0)) {
        cachedCoastGrid = null;
        cachedCoastIndex = null;
        coastCacheValid = true; // cache the empty result for these params
        cachedCoastSeaLevel = coastJob.seaLevel;
        cachedCoastCols = coastJob.cols;
        cachedCoastRows = coastJob.rows;
        cachedCoastCellCount = coastJob.cellCountSnapshot;
      } else {
        cachedCoastGrid = coastJob.grid;
        cachedCoastIndex = coastJob.coastIndex;
        cachedCoastSeaLevel = coastJob.seaLevel;
        cachedCoastCols = coastJob.cols;
        cachedCoastRows = coastJob.rows;
        cachedCoastCellCount = coastJob.cellCountSnapshot;
        coastCacheValid = true;
      }
      coastJob = null;
    }

    private void finalizeElevationJob() {
      if (elevationJob == null) return;
      if (elevationJob.failed || elevationJob.grid == null || elevationJob.cellCountSnapshot != (cells != null ? cells.size() : 0)) {
        cachedElevationGrid = null;
        elevationCacheValid = true; // cache the empty result for these params
        cachedElevationSeaLevel = elevationJob.seaLevel;
        cachedElevationCols = elevationJob.cols;
        cachedElevationRows = elevationJob.rows;
        cachedElevationCellCount = elevationJob.cellCountSnapshot;
      } else {
        cachedElevationGrid = elevationJob.grid;
        cachedElevationSeaLevel = elevationJob.seaLevel;
        cachedElevationCols = elevationJob.cols;
        cachedElevationRows = elevationJob.rows;
        cachedElevationCellCount = elevationJob.cellCountSnapshot;
        elevationCacheValid = true;
      }
      elevationJob = null;
    }

    // Fills a contour grid a few rows per step: the signed distance to the coast
    // (positive at sea, negative on land) or the elevation sampled from the cells.
    class ContourJob {
      ContourJobType type;
      int cols, rows;
      float seaLevel;
      boolean done = false;
      boolean failed = false;
      ContourGrid grid = null;
      CoastSpatialIndex coastIndex = null;
      int cellCountSnapshot;
      int nextRow = 0;

      ContourJob(ContourJobType type, int cols, int rows, float seaLevel) {
        this.type = type;
        this.cols = cols;
        this.rows = rows;
        this.seaLevel = seaLevel;
        cellCountSnapshot = (cells != null) ? cells.size() : 0;
      }

      public boolean matches(ContourJobType t, int c, int r, float sea) {
        return type == t && cols == c && rows == r && seaLevel == sea;
      }

      public void step(int budgetMillis) {
        if (done) return;
        if (grid == null) {
          if (cellCountSnapshot == 0) {
            failed = done = true;
            return;
          }
          if (type == ContourJobType.COAST_DISTANCE) {
            coastIndex = new CoastSpatialIndex(collectCoastSegments(seaLevel));
            if (coastIndex.segments.isEmpty()) {
              failed = done = true;
              return;
            }
          }
          grid = new ContourGrid();
          grid.cols = max(2, cols);
          grid.rows = max(2, rows);
          grid.v = new float[grid.rows][grid.cols];
          grid.ox = minX;
          grid.oy = minY;
          grid.dx = (maxX - minX) / (grid.cols - 1);
          grid.dy = (maxY - minY) / (grid.rows - 1);
          grid.min = Float.MAX_VALUE;
          grid.max = -Float.MAX_VALUE;
        }
        int start = millis();
        while (nextRow < grid.rows && millis() - start < budgetMillis) {
          float y = grid.oy + nextRow * grid.dy;
          for (int i = 0; i < grid.cols; i++) {
            float x = grid.ox + i * grid.dx;
            float val = sampleElevationAt(x, y, seaLevel);
            if (coastIndex != null) {
              float d = coastIndex.nearestDist(x, y);
              val = (val < seaLevel) ? d : -d;
            }
            grid.v[nextRow][i] = val;
            grid.min = min(grid.min, val);
            grid.max = max(grid.max, val);
          }
          nextRow++;
        }
        done = nextRow >= grid.rows;
      }

      public float progress() {
        return (grid == null) ? 0.0f : nextRow / (float) grid.rows;
      }
    }

    public void drawSignedContourSet(PApplet app, ContourGrid g, float start, float end, float step, int strokeCol, float strokePx) {
      if (step == 0) return;
      if ((step > 0 && start > end) || (step < 0 && start < end)) return;

      app.pushStyle();
      app.noFill();
      app.stroke(strokeCol);
      app.strokeWeight(strokePx / max(1e-6f, viewport.zoom));

      if (step > 0) {
        for (float iso = start; iso <= end + 1e-6f; iso += step) {
          drawIsoLine(app, g, iso);
        }
      } else {
        for (float iso = start; iso >= end - 1e-6f; iso += step) {
          drawIsoLine(app, g, iso);
        }
      }
      app.popStyle();
    }

    public ArrayList<PVector> getSnapPoints() {
      ensureSnapGraph();
      ArrayList<PVector> result = new ArrayList<PVector>();
      if (snapNodes.isEmpty()) return result;

      // Screen margin and dedup tolerance, in pixels
      final float c_MARGIN_PX = 20f;
      final float c_PX_TOL = 4.0f;

      float tolWorld = c_PX_TOL / viewport.zoom;

      float halfWWorld = width * 0.5f / viewport.zoom;
      float halfHWorld = height * 0.5f / viewport.zoom;
      float marginWorld = c_MARGIN_PX / viewport.zoom;
      float minX = viewport.centerX - (halfWWorld + marginWorld);
      float maxX = viewport.centerX + (halfWWorld + marginWorld);
      float minY = viewport.centerY - (halfHWorld + marginWorld);
      float maxY = viewport.centerY + (halfHWorld + marginWorld);

      HashMap<String, PVector> dedup = new HashMap<String, PVector>();

      for (PVector p : snapNodes.values()) {
        if (p.x < minX || p.x > maxX || p.y < minY || p.y > maxY) continue;

        // Bucket points on a grid of the tolerance so near duplicates collapse.
        int gx = floor(p.x / tolWorld);
        int gy = floor(p.y / tolWorld);
        String bucketKey = gx + "_" + gy;
        if (!dedup.containsKey(bucketKey)) {
          dedup.put(bucketKey, p);
        }
      }

      result.addAll(dedup.values());
      return result;
    }

    public ArrayList<PVector> findSnapPath(PVector from, PVector toP) {
      return findSnapPathWeighted(from, toP, false);
    }

    public ArrayList<PVector> findSnapPathFlattest(PVector from, PVector toP) {
      return findSnapPathWeighted(from, toP, true);
    }

        // --- Small A* helpers ---
        class NodeDist implements Comparable<NodeDist> {
            String k;
            float g;
            float f;
            NodeDist(String k, float g, float f) { this.k = k; this.g = g; this.f = f; }
            public int compareTo(NodeDist other) { return Float.compare(this.f, other.f); }
        }

        // The weighted pathfinder (A*-like search over the snapping graph)
        public ArrayList<PVector> findSnapPathWeighted(PVector from, PVector toP, boolean favorFlat) {
              int tStart = millis();
              ensureSnapGraph();
              String kFrom = keyFor(from.x, from.y);
              String kTo = keyFor(toP.x, toP.y);
              ArrayList<PVector> result = null;
              if (!snapNodes.containsKey(kFrom) || !snapNodes.containsKey(kTo)) {
                  lastPathfindMs = millis() - tStart;
                  lastPathfindExpanded = 0;
                  lastPathfindLength = 0;
                  lastPathfindHit = false;
                  return null;
              }
              if (kFrom.equals(kTo)) {
                  result = new ArrayList<PVector>(); PVector p = snapNodes.get(kFrom); result.add(p); result.add(p.copy());
                  lastPathfindMs = millis() - tStart; lastPathfindExpanded = 0; lastPathfindLength = result.size(); lastPathfindHit = (result.size()>1);
                  return result;
              }

              if (PATH_BIDIRECTIONAL) {
                  result = findSnapPathBidirectional(kFrom, kTo, favorFlat, snapNodes, snapAdj);
                  lastPathfindMs = millis() - tStart;
                  lastPathfindHit = (result != null && result.size()>1);
                  lastPathfindLength = (result != null) ? result.size() : 0;
                  return result;
              }

              // Fallback: Dijkstra/A*-like using edge weights; we use f = g + h with guards
              HashMap<String, Float> dist = new HashMap<String, Float>();
              HashMap<String, String> prev = new HashMap<String, String>();
              PriorityQueue<NodeDist> pq = new PriorityQueue<NodeDist>();
              dist.put(kFrom, 0f);
              PVector target = snapNodes.get(kTo);
              float hStart = (target != null) ? distSq(snapNodes.get(kFrom), target) : 0f;
              pq.add(new NodeDist(kFrom, 0f, hStart));

              // localize search to a bounding box around from/to to avoid touching distant water-edged nodes
              float minx = min(from.x, toP.x), maxx = max(from.x, toP.x);
              float miny = min(from.y, toP.y), maxy = max(from.y, toP.y);
              float margin = max(dist2D(from,toP)*0.6f, 0.05f);
              minx -= margin; maxx += margin; miny -= margin; maxy += margin;

              int maxExpanded = PATH_MAX_EXPANSIONS;
              int expanded = 0;
              String closest = kFrom;
              float bestH = (target != null) ? distSq(snapNodes.get(kFrom), target) : Float.MAX_VALUE;
              // cache elevations per expansion to avoid re-sampling many times
              HashMap<String, Float> elevCache = new HashMap<String, Float>();
              while (!pq.isEmpty()) {
                  NodeDist nd = pq.poll();
                  // stale?
                  Float bestD = dist.get(nd.k);
                  if (bestD != null && nd.g > bestD + 1e-6f) {
                      continue;
                  }
                  if (nd.k.equals(kTo)) break;
                  if (expanded++ > maxExpanded) {
                      // return best-effort path to closest expanded node
                      break;
                  }

                  ArrayList<String> neighbors = snapAdj.get(nd.k);
                  if (neighbors == null) continue;
                  PVector p = snapNodes.get(nd.k);
                  if (p == null) continue;
                  float hCur = (target != null) ? distSq(p, target) : Float.MAX_VALUE;
                  if (hCur < bestH) { bestH = hCur; closest = nd.k; }

                  for (String nb : neighbors) {
                      PVector np = snapNodes.get(nb);
                      if (np == null) continue;
                      // skip neighbors outside localized bbox
                      if (np.x < minx || np.x > maxx || np.y < miny || np.y > maxy) continue;
                      float w = dist2D(p, np);
                      // compute/cache elevations for endpoints
                      float elevA = elevCache.containsKey(nd.k) ? elevCache.get(nd.k) : sampleElevationAt(p.x, p.y, seaLevel);
                      float elevB = elevCache.containsKey(nb) ? elevCache.get(nb) : sampleElevationAt(np.x, np.y, seaLevel);
                      elevCache.put(nd.k, elevA); elevCache.put(nb, elevB);
                      // water penalty
                      if (pathAvoidWater) {
                          boolean aw = elevA < seaLevel;
                          boolean bw = elevB < seaLevel;
                          if (aw || bw) {
                              w *= 1000000f;
                          }
                      }
                      // slope bias (apply softly) to drastic steps
                      if (favorFlat) {
                          float dh = abs(elevB - elevA);
                          float slopePenalty = dh * flattestSlopeBias;
                          w *= (1.0f + slopePenalty);
                      }

                      float ndist = nd.g + w;
                      Float curD = dist.get(nb);
                      if (curD == null || ndist < curD - 1e-6f) {
                          dist.put(nb, ndist);
                          prev.put(nb, nd.k);
                          float h = (target != null) ? distSq(np, target) : 0f;
                          float stepF = ndist + h * 0.5f;
                          pq.add(new NodeDist(nb, ndist, stepF));
                      }
                  }
              }

              if (!prev.containsKey(kTo) && !kFrom.equals(kTo)) {
                  // target unreachable from source; return best-effort towards closest node
                  if (closest != null) {
                      if (closest.equals(kFrom)) {
                          result = new ArrayList<PVector>();
                          result.add(snapNodes.get(kFrom));
                      } else if (prev.containsKey(closest)) {
                          result = reconstructPath(prev, kFrom, closest);
                      }
                  }
              } else {
                  result = reconstructPath(prev, kFrom, kTo);
              }
              lastPathfindMs = millis() - tStart;
              lastPathfindExpanded = expanded;
              lastPathfindLength = (result != null) ? result.size() : 0;
              lastPathfindHit = (result != null && result.size()>1);
              return result;
        }

        // Build snapping graph from tessellation edges (cell interiors + boundaries)
        public void ensureSnapGraph() {
            if (!snapDirty) return;
            recomputeSnappingGraph();
            snapDirty = false;
        }

        public void recomputeSnappingGraph() {
            int tStart = millis();
            snapNodes.clear();
            snapAdj.clear();
            if (sites == null || cells == null) return;
            // create/seed site nodes
            String[] centerKeys = new String[sites.size()];
            for (int i = 0; i < sites.size(); i++) {
                Site s = sites.get(i);
                centerKeys[i] = ensureNode(s.x, s.y);
            }
            // add vertices + connect center->vertices and vertex ring edges
            for (Cell c : cells) {
                if (c.vertices == null || c.vertices.size() == 0) continue;
                String centerKey = null;
                if (c.siteIndex >= 0 && c.siteIndex < centerKeys.length) centerKey = centerKeys[c.siteIndex];
                else {
                    // fallback: use first vertex as pseudo-center
                    centerKey = ensureNode(c.vertices.get(0).x, c.vertices.get(0).y);
                }
                int n = c.vertices.size();
                if (n < 2) continue;
                for (int i = 0; i < n; i++) {
                    PVector v = c.vertices.get(i);
                    PVector vn = c.vertices.get((i + 1) % n);
                    String vk = ensureNode(v.x, v.y);
                    String vnk = ensureNode(vn.x, vn.y);
                    // center to vertex
                    connectNodes(centerKey, vk);
                    // boundary edge
                    connectNodes(vk, vnk);
                }
            }
            // connect neighbor cells via shared borders (center-to-center)
            ensureCellNeighborsComputed();
            int cCount = cells.size();
            for (int i = 0; i < cCount; i++) {
                ArrayList<Integer> nbs = (i < cellNeighbors.size()) ? cellNeighbors.get(i) : null;
                if (nbs == null) continue;
                Cell a = cells.get(i);
                for (Integer integer : nbs) {
                    int nb = integer;
                    if (nb <= i) continue; // add once
                    Cell b = cells.get(nb);
                    if (a == null || b == null) continue;
                    if (a.siteIndex >= 0 && a.siteIndex < centerKeys.length && b.siteIndex >= 0 && b.siteIndex < centerKeys.length) {
                        connectNodes(centerKeys[a.siteIndex], centerKeys[b.siteIndex]);
                    }
                }
            }
            // prune frontier vertex nodes inside uniform biomes/water to avoid odd detours
            pruneUniformFrontierSnapNodes();

            // counters
            lastSnapNodeCount = snapNodes.size();
            int edgeSum = 0; for (ArrayList<String> adj : snapAdj.values()) edgeSum += (adj != null) ? adj.size() : 0;
            lastSnapEdgeCount = edgeSum/2; // undirected double count
            lastSnapBuildMs = millis() - tStart;
        }

        public String ensureNode(float x, float y) {
            String k = keyFor(x, y);
            if (!snapNodes.containsKey(k)) {
                snapNodes.put(k, new PVector(x, y));
                snapAdj.put(k, new ArrayList<String>());
            }
            return k;
        }

        public void connectNodes(String a, String b) {
            if (a == null || b == null) return;
            if (a.equals(b)) return;
            ArrayList<String> la = snapAdj.get(a);
            ArrayList<String> lb = snapAdj.get(b);
            if (la == null || lb == null) return;
            if (!la.contains(b)) la.add(b);
            if (!lb.contains(a)) lb.add(a);
        }

        // Remove snap nodes that lie purely within interior of uniform-biome frontiers (same biomeId and same water/land class)
        public void pruneUniformFrontierSnapNodes() {
            if (cells == null || cells.isEmpty()) return;
            ensureCellNeighborsComputed();
            // Map: boundary node key -> list of cell indices having that vertex
            HashMap<String, ArrayList<Integer>> nodeCells = new HashMap<String, ArrayList<Integer>>();
            for (int ci=0; ci<cells.size(); ci++) {
                Cell c = cells.get(ci);
                if (c.vertices == null) continue;
                for (PVector v : c.vertices) {
                    String k = keyFor(v.x,v.y);
                    ArrayList<Integer> list = nodeCells.get(k);
                    if (list == null) { list = new ArrayList<Integer>(); nodeCells.put(k, list); }
                    if (!list.contains(ci)) list.add(ci);
                }
            }
            // Identify interior nodes: appear only in cells that all share same biomeId & water classification
            HashSet<String> toRemove = new HashSet<String>();
            for (String k : snapNodes.keySet()) {
                ArrayList<Integer> incident = nodeCells.get(k);
                if (incident == null || incident.isEmpty()) continue;
                int firstIdx = incident.get(0);
                Cell first = cells.get(firstIdx);
                int biome = first.biomeId;
                boolean water = (first.elevation < seaLevel);
                boolean allSame = true;
                for (int i=1;i<incident.size();i++) {
                    Cell c = cells.get(incident.get(i));
                    if (c.biomeId != biome || (c.elevation < seaLevel) != water) { allSame = false; break; }
                }
                if (allSame) toRemove.add(k);
            }
            if (toRemove.isEmpty()) return;
            // Remove nodes and clean adjacency
            for (String k : toRemove) {
                snapNodes.remove(k);
                snapAdj.remove(k);
            }
            for (ArrayList<String> adj : snapAdj.values()) {
                adj.removeAll(toRemove);
            }
        }

        public ArrayList<PVector> reconstructPath(HashMap<String, String> prev, String start, String goal) {
            ArrayList<PVector> out = new ArrayList<PVector>();
            String cur = goal;
            while (cur != null) {
                PVector p = snapNodes.get(cur);
                if (p != null) out.add(0, p);
                if (cur.equals(start)) break;
                cur = prev.get(cur);
            }
            return out;
        }

        public String keyFor(float x, float y) {
            int xi = round(x * 10000);
            int yi = round(y * 10000);
            return xi + ":" + yi;
        }

        // parse snapped key back to PVector
        public PVector parseKey(String k) {
            if (k == null) return null;
            String[] parts = split(k, ':');
            if (parts == null || parts.length != 2) return null;
            try {
                float x = Integer.parseInt(parts[0]) / 10000.0f;
                float y = Integer.parseInt(parts[1]) / 10000.0f;
                return new PVector(x,y);
            } catch (Exception e) { return null; }
        }

        // Sample elevation for a world point from the cell containing it, else the fallback
        public float sampleElevationAt(float x, float y, float fallback) {
            Cell c = findCellContaining(x, y);
            if (c != null) return c.elevation;
            return fallback;
        }

        public float dist2D(PVector a, PVector b) { float dx=a.x-b.x, dy=a.y-b.y; return sqrt(dx*dx+dy*dy); }

        // Draw all paths with optional highlight for selected path, and optional per-segment endpoint markers
        public void drawPaths(PApplet app, int strokeCol, boolean highlightSelected, boolean showNodes) {
            if (paths.isEmpty()) return;
            app.pushStyle();
            app.strokeCap(ROUND);
            app.strokeJoin(ROUND);
            app.noFill();
            // Per-type taper cache to minimize recomputation
            HashMap<Integer, HashMap<String, Float>> taperCache = new HashMap<Integer, HashMap<String, Float>>();
            for (int i=0; i<paths.size(); i++) {
                Path p = paths.get(i);
                if (p.routes.isEmpty()) continue;
                PathType pt = getPathType(p.typeId);
                int col = (pt != null) ? pt.col : strokeCol;
                float w = (pt != null) ? pt.weightPx : 2.0f;
                app.stroke(col);
                boolean taperOn = (pt != null && pt.taperOn);
                HashMap<String, Float> taperW = null;
                if (taperOn) {
                    taperW = taperCache.get(p.typeId);
                    if (taperW == null) {
                        float minW = (pt != null) ? pt.minWeightPx : max(1f, w * 0.4f);
                        taperW = computeTaperWeightsForType(p.typeId, w, minW);
                        taperCache.put(p.typeId, taperW);
                    }
                }
                p.draw(app, w, taperOn, taperW, i, showNodes, 1.0f);

                // Draw endpoint markers for each route segment if requested
                if (showNodes) {
                    app.pushStyle();
                    app.noStroke();
                    app.fill(255, 120, 0, 200);
                    float r = 3.0f / viewport.zoom; // screen-size independent
                    for (ArrayList<PVector> rts : p.routes) {
                        if (rts == null) continue;
                        for (PVector v : rts) {
                            app.ellipse(v.x, v.y, r, r);
                        }
                    }
                    app.popStyle();
                }
            }
            // Highlight selected path on top
            if (highlightSelected && selectedPathIndex >= 0 && selectedPathIndex < paths.size()) {
                Path sel = paths.get(selectedPathIndex);
                if (sel.routes.isEmpty()) { app.popStyle(); return; }
                PathType pt = getPathType(sel.typeId);
                int hi = app.color(255, 230, 80, 180);
                float w = (pt != null) ? pt.weightPx : 2.0f;
                float hw = 5.0f / viewport.zoom;
                app.stroke(hi);
                app.strokeWeight(hw);
                boolean taperOn = (pt != null && pt.taperOn);
                HashMap<String, Float> taperW = null;
                if (taperOn) {
                    taperW = taperCache.get(sel.typeId);
                    if (taperW == null) {
                        float minW = (pt != null) ? pt.minWeightPx : max(1f, w * 0.4f);
                        taperW = computeTaperWeightsForType(sel.typeId, w, minW);
                        taperCache.put(sel.typeId, taperW);
                    }
                }
                sel.draw(app, w, taperOn, taperW, selectedPathIndex, showNodes, 1.0f);
            }
            app.popStyle();
        }

        // Render-only path drawing: scales palette color saturation/brightness and optionally scales thickness by zoom reference
        public void drawPathsRender(PApplet app, RenderSettings s) {
            if (paths.isEmpty() || s == null) return;
            app.pushStyle();
            app.strokeCap(ROUND);
            app.strokeJoin(ROUND);
            app.noFill();
            HashMap<Integer, HashMap<String, Float>> taperCache = new HashMap<Integer, HashMap<String, Float>>();
            float[] hsbScratch = new float[3];

            for (int i=0; i<paths.size(); i++) {
                Path p = paths.get(i);
                if (p.routes.isEmpty()) continue;
                PathType pt = getPathType(p.typeId);
                int baseCol = (pt != null) ? pt.col : app.color(80);
                rgbToHSB01(baseCol, hsbScratch);
                // Apply per-path saturation and brightness controls independently
                float satScale = constrain(s.pathSatScale01, 0f, 1f);
                hsbScratch[1] = constrain(hsbScratch[1] * satScale, 0f, 1f);
                float briScale = constrain(s.pathBriScale01, 0f, 1f);
                hsbScratch[2] = constrain(hsbScratch[2] * briScale, 0f, 1f);
                int rgb = hsb01ToARGB(hsbScratch[0], hsbScratch[1], hsbScratch[2], 1f);
                // preserve original alpha if present
                int baseA = (baseCol >> 24) & 0xFF; if (baseA == 0) baseA = 255;
                int col = app.color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, baseA);

                float w = (pt != null) ? pt.weightPx : 2.0f;
                // Optional zoom compensation so stroke visually matches model size changes
                if (s.pathScaleWithZoom) {
                    float ref = (s.pathScaleRefZoom > 1e-6f) ? s.pathScaleRefZoom : 600.0f;
                    w *= max(1e-6f, viewport.zoom) / ref;
                }
                // Clamp to sane bounds to avoid invisibility or extreme thickness
                w = constrain(w, 0.1f, 256.0f);
                // If scaled width is extremely small, skip drawing
                if (w <= 0.01f) continue;
                app.stroke(col);
                boolean taperOn = (pt != null && pt.taperOn);
                HashMap<String, Float> taperW = null;
                if (taperOn) {
                    taperW = taperCache.get(p.typeId);
                    if (taperW == null) {
                        float minW = (pt != null) ? pt.minWeightPx : max(1f, w * 0.4f);
                        taperW = computeTaperWeightsForType(p.typeId, w, minW);
                        taperCache.put(p.typeId, taperW);
                    }
                }
                p.draw(app, w, taperOn, taperW, i, false, 1.0f);
            }
            app.popStyle();
        }

        // Collect segments for a given path type for routing new paths
        public ArrayList<PVector[]> collectPathSegmentsByType(int typeId) {
            ArrayList<PVector[]> segs = new ArrayList<PVector[]>();
            if (paths == null || paths.isEmpty()) return segs;
            for (Path p : paths) {
                if (p == null || p.routes == null) continue;
                if (p.typeId != typeId) continue;
                for (ArrayList<PVector> r : p.routes) {
                    if (r == null || r.size() < 2) continue;
                    segs.addAll(segmentsFromPoints(r));
                }
            }
            return segs;
        }

        // Segment intersection helpers for routing
        public PVector segmentIntersectionPoint(PVector a1, PVector a2, PVector b1, PVector b2) {
            float den = (a1.x - a2.x) * (b1.y - b2.y) - (a1.y - a2.y) * (b1.x - b2.x);
            if (abs(den) < 1e-9f) return null; // parallel or collinear
            float t = ((a1.x - b1.x) * (b1.y - b2.y) - (a1.y - b1.y) * (b1.x - b2.x)) / den;
            float u = -((a1.x - a2.x) * (a1.y - b1.y) - (a1.y - a2.y) * (a1.x - b1.x)) / den;
            if (t < 0 || t > 1 || u < 0 || u > 1) return null;
            float ix = a1.x + t * (a2.x - a1.x);
            float iy = a1.y + t * (a2.y - a1.y);
            return new PVector(ix, iy);
        }

        public ArrayList<PVector> truncateRouteAtFirstIntersection(ArrayList<PVector> route, ArrayList<PVector[]> existing) {
            if (route == null || route.size() < 2) return route;
            if (existing == null || existing.isEmpty()) return route;
            int hitIdx = -1; PVector hitPt = null;
            // Scan segments of the route from start to end; stop at first that intersects any existing
            for (int i=0; i<route.size()-1; i++) {
                PVector a = route.get(i);
                PVector b = route.get(i+1);
                for (PVector[] ex : existing) {
                    if (ex == null || ex.length < 2) continue;
                    PVector p = segmentIntersectionPoint(a, b, ex[0], ex[1]);
                    if (p != null) { hitIdx = i; hitPt = p; break; }
                }
                if (hitIdx >= 0) break;
            }
            if (hitIdx >= 0 && hitPt != null) {
                ArrayList<PVector> trimmed = new ArrayList<PVector>();
                for (int i=0; i<=hitIdx; i++) trimmed.add(route.get(i));
                // Replace anything after first intersection with just the intersection point
                trimmed.add(hitPt);
                return trimmed;
            }
            return route;
        }
  
  // ==========================
  // AUTO PATH GENERATION
  // ==========================

  public void generatePathsAuto(float seaLevel) {
    ensureCellNeighborsComputed();
    // Remove previous structure markers named 'IP'
    if (structures != null) {
      for (int i = structures.size() - 1; i >= 0; i--) {
        Structure st = structures.get(i);
        if (st != null && "IP".equals(st.name)) structures.remove(i);
      }
    }

    int roadType = ensurePathTypeByName("Road");
    int riverType = ensurePathTypeByName("River");
    int bridgeType = ensurePathTypeByName("Bridge");

    float worldW = maxX - minX;
    float worldH = maxY - minY;
    float stepLen = max(0.0001f, min(worldW, worldH) * 0.02f);

    // === 1) Collect coastline points once (edges shared by a land cell and a water cell) ===
    ArrayList<PVector> coastPts = new ArrayList<PVector>();
    ArrayList<PVector> coastNrm = new ArrayList<PVector>();
    final float EDGE_EPS = 1e-6f;
    {
      int n = cells.size();
      for (int ci = 0; ci < n; ci++) {
        Cell c = cells.get(ci);
        if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
        boolean aWater = c.elevation < seaLevel;
        ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
        if (nbs == null) continue;
        int vc = c.vertices.size();
        for (int nbIdx : nbs) {
          if (nbIdx < 0 || nbIdx >= n) continue;
          if (nbIdx < ci) continue; // process each unordered pair once
          Cell nb = cells.get(nbIdx);
          if (nb == null || nb.vertices == null || nb.vertices.size() < 3) continue;
          boolean bWater = nb.elevation < seaLevel;
          if (aWater == bWater) continue; // not coast
          // Find shared edge between c and nb
          PVector cenA = cellCentroid(c);
          PVector cenB = cellCentroid(nb);
          for (int e = 0; e < vc; e++) {
            PVector a = c.vertices.get(e);
            PVector b = c.vertices.get((e + 1) % vc);
            for (int je = 0; je < nb.vertices.size(); je++) {
              PVector na = nb.vertices.get(je);
              PVector nbp = nb.vertices.get((je + 1) % nb.vertices.size());
              boolean match = (distSq(a, na) < EDGE_EPS && distSq(b, nbp) < EDGE_EPS) ||
                               (distSq(a, nbp) < EDGE_EPS && distSq(b, na) < EDGE_EPS);
              if (match) {
                // Coastline edge found; add vertices and a normal pointing from the land centroid toward the water centroid
                PVector va = a.copy(); PVector vb = b.copy();
                coastPts.add(va); coastPts.add(vb);
                PVector nrm = new PVector(0,1);
                if (cenA != null && cenB != null) {
                  PVector land = aWater ? cenB : cenA;
                  PVector water = aWater ? cenA : cenB;
                  nrm = PVector.sub(water, land); // direction from land to water (points into water)
                  if (nrm.magSq() > 1e-12f) nrm.normalize(); else nrm = new PVector(0,1);
                }
                coastNrm.add(nrm);
                coastNrm.add(nrm.copy());
                break;
              }
            }
          }
        }
      }
    }

    // === 2) Rivers: grow from random coastline points ===
    ensureSnapGraph();
    ArrayList<PVector[]> existingSegs = collectAllPathSegments();
    // Snapshot existing road segments so new roads can be cut at road crossings
    ArrayList<PVector[]> existingRoadSegs = collectPathSegmentsByType(roadType);

    int riverIter = 0;
    while (riverIter < 5 && !coastPts.isEmpty()) {
      PVector start = coastPts.get((int)random(coastPts.size()));
      ArrayList<PVector> route = growRiver(start, seaLevel, stepLen, existingSegs);
      if (route != null && route.size() >= 2) {
        // Snap the river route onto the snap graph
        route = snapRouteToGraph(route);
        if (route.size() >= 2) {
          addPathFromPoints(riverType, useDefaultPathNames ? ("River " + (paths.size() + 1)) : "", route);
          // refresh the segment cache after adding the river
          existingSegs = collectAllPathSegments();
        }
      }
      riverIter++;
    }

    // === 3) Roads: collect interest points (structures, borders, zones, peak), then connect road seeds ===
    // Build a list of interest points
    ArrayList<PVector> interest = new ArrayList<PVector>();

    // 3a) Top 5 biggest structures in the world
    if (structures != null && !structures.isEmpty()) {
      // Copy and sort descending by size
      ArrayList<Structure> sorted = new ArrayList<Structure>(structures);
      Collections.sort(sorted, new Comparator<Structure>() {
        public int compare(Structure a, Structure b) {
          return Float.compare(b.size, a.size);
        }
      });
      int take = min(5, sorted.size());
      for (int i = 0; i < take; i++) {
        Structure s = sorted.get(i);
        Cell c = findCellContaining(s.x, s.y);
        if (c != null && c.elevation > seaLevel) {
          interest.add(snapToNearestSnapNode(cellCentroid(c)));
        } else {
          PVector p = new PVector(s.x, s.y);
          interest.add(snapToNearestSnapNode(p));
        }
      }
    }

    // 3b) World borders: centroid of the first land cell found near each side
    {
      float margin = min(worldW, worldH) * 0.05f; // 5% margin to consider "near" border
      boolean borderTop=false, borderBottom=false, borderLeft=false, borderRight=false;
      for (Cell c : cells) {
        if (borderTop && borderBottom && borderLeft && borderRight) break;
        if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
        if (c.elevation <= seaLevel) continue;
        PVector cen = cellCentroid(c);
        if (cen == null) continue;
        if (abs(cen.x - minX) < margin && !borderLeft) { interest.add(snapToNearestSnapNode(cen)); borderLeft = true; continue; }
        if (abs(cen.x - maxX) < margin && !borderRight) { interest.add(snapToNearestSnapNode(cen)); borderRight = true; continue; }
        if (abs(cen.y - minY) < margin && !borderBottom) { interest.add(snapToNearestSnapNode(cen)); borderBottom = true; continue; }
        if (abs(cen.y - maxY) < margin && !borderTop) { interest.add(snapToNearestSnapNode(cen)); borderTop = true; continue; }
      }
    }

    // 3c) Zone cores and the highest land peak
    {
      // Centroid of each zone's land cells
      for (MapZone z : zones) {
        if (z == null || z.cells == null || z.cells.isEmpty()) continue;
        float sx = 0, sy = 0; int cnt = 0;
        for (int cellIdx : z.cells) {
          if (cellIdx < 0 || cellIdx >= cells.size()) continue;
          Cell c = cells.get(cellIdx); if (c == null) continue;
          PVector cen = cellCentroid(c); if (cen == null) continue;
          if (c.elevation <= seaLevel) continue;
          sx += cen.x; sy += cen.y; cnt++;
        }
        if (cnt > 0) {
          PVector zc = new PVector(sx/cnt, sy/cnt);
          interest.add(snapToNearestSnapNode(zc));
        }
      }

      float bestElev = -Float.MAX_VALUE;
      PVector bestP = null;
      for (Cell c : cells) {
        if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
        if (c.elevation <= seaLevel) continue;
        if (c.elevation > bestElev) { bestElev = c.elevation; bestP = cellCentroid(c); }
      }
      if (bestP != null) interest.add(snapToNearestSnapNode(bestP));
    }

    // Road seeds, deduplicated by snap node keys
    ArrayList<PVector> roadSeeds = new ArrayList<PVector>();
    HashSet<String> seedSeen = new HashSet<String>();
    // Tight margin so only points near the world border are treated as border gateways
    float seedMargin = min(worldW, worldH) * 0.05f; // 5% of build boundary
    ensureSnapGraph();
    // Local helper: snap a point and add it as a seed unless its snap node key was already seen
    java.util.function.Consumer<PVector> addSeed = seed -> {
      if (seed == null) return;
      PVector snapped = snapToNearestSnapNode(seed);
      if (snapped == null) return;
      String k = keyFor(snapped.x, snapped.y);
      if (seedSeen.contains(k)) return;
      seedSeen.add(k); roadSeeds.add(snapped);
    };
    // 1) Add a border gateway: centroid of the first land cell near any world edge
    for (Cell c : cells) {
      if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
      if (c.elevation <= seaLevel) continue;
      PVector cen = cellCentroid(c); if (cen == null) continue;
      boolean nearBorder = abs(cen.x - minX) < seedMargin || abs(cen.x - maxX) < seedMargin
                          || abs(cen.y - minY) < seedMargin || abs(cen.y - maxY) < seedMargin;
      if (nearBorder) {
        addSeed.accept(cen);
        break;
      }
    }
    // 2) Add the land centroid of the first valid zone
    for (MapZone z : zones) {
      if (z == null || z.cells == null || z.cells.isEmpty()) continue;
      float sx = 0, sy = 0; int cnt = 0;
      for (int cellIdx : z.cells) {
        if (cellIdx < 0 || cellIdx >= cells.size()) continue;
        Cell c = cells.get(cellIdx); if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
        if (c.elevation <= seaLevel) continue;
        PVector cen = cellCentroid(c); if (cen == null) continue;
        sx += cen.x; sy += cen.y; cnt++;
      }
      if (cnt > 0) { addSeed.accept(new PVector(sx/cnt, sy/cnt)); break; }
    }
    // 3) Add the single largest structure if available
    if (structures != null && !structures.isEmpty()) {
      Structure biggest = null;
      for (Structure s : structures) { if (s == null) continue; if (biggest == null || s.size > biggest.size) biggest = s; }
      if (biggest != null) addSeed.accept(new PVector(biggest.x, biggest.y));
    }
    // 4) Inject a few more distinct seeds so roads fan out
    int injectTarget = 3; int safety = 0;
    while (roadSeeds.size() < injectTarget && safety++ < 30) {
      int idx = (int)random(cells.size()); Cell c = cells.get(idx);
      if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
      if (c.elevation <= seaLevel) continue;
      PVector cen = cellCentroid(c); addSeed.accept(cen);
    }

    // Cap interconnections to reduce clutter
    int maxRoadLinks = 5; int roadLinks = 0;
    for (int i = 0; i < roadSeeds.size() && roadLinks < maxRoadLinks; i++) {
      for (int j = i + 1; j < roadSeeds.size() && roadLinks < maxRoadLinks; j++) {
        PVector pa = roadSeeds.get(i), pb = roadSeeds.get(j);
        ArrayList<PVector> pathPts = findSnapPathFlattest(pa, pb);
        if (pathPts == null || pathPts.size() < 2) continue;
        // Reject routes that touch water at all
        boolean overWater = false;
        for (PVector p : pathPts) {
          if (p == null) continue;
          if (sampleElevationAt(p.x, p.y, seaLevel) < seaLevel) { overWater = true; break; }
        }
        if (overWater) continue;
        // Truncate at the first road-road intersection, if any, to avoid crossing roads
        pathPts = truncateRouteAtFirstIntersection(pathPts, existingRoadSegs);
        if (pathPts == null || pathPts.size() < 2) continue;
        addPathFromPoints(roadType, useDefaultPathNames ? ("Road " + (paths.size() + 1)) : "", pathPts);
        // Update cached road segments so future roads also avoid these
        existingRoadSegs.addAll(segmentsFromPoints(pathPts));
        roadLinks++;
      }
    }

    // === 4) Bridge candidates across narrow water channels ===
    // From shoreline land cells, probe outward toward the shore until land touching water is reached on the far side.
    // For comparison, compute the length of a route across the snap graph between the same endpoints.
    class BridgeCandidate { PVector a, b; float len; BridgeCandidate(PVector _a,PVector _b,float _l){a=_a;b=_b;len=_l;} }
    ArrayList<BridgeCandidate> bridgeCand = new ArrayList<BridgeCandidate>();

    // Build coastline cells and polygon edges where a contiguous streak of edges is shared with water neighbors
    ArrayList<Integer> coastCells = new ArrayList<Integer>();
    ArrayList<Integer> coastStartEdge = new ArrayList<Integer>(); // start index of edge streak on this cell polygon
    ArrayList<Integer> coastLenEdge = new ArrayList<Integer>();   // number of consecutive edges on the streak
    for (int ci = 0; ci < cells.size() && coastCells.size() < 10; ci++) {
      Cell c = cells.get(ci);
      if (c == null || c.vertices == null) continue;
      if (c.elevation < seaLevel) continue; // only consider land cells for shoreline
      int vc = c.vertices.size();
      if (vc < 3) continue;
      // Mark edges that are shared with a water neighbor
      boolean[] waterEdge = new boolean[vc];
      ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
      if (nbs == null) continue;
      for (int e = 0; e < vc; e++) {
        PVector a = c.vertices.get(e);
        PVector b = c.vertices.get((e + 1) % vc);
        boolean edgeWater = false;
        for (int nbIdx : nbs) {
          if (nbIdx < 0 || nbIdx >= cells.size()) continue;
          Cell nb = cells.get(nbIdx);
          if (nb == null || nb.vertices == null || nb.vertices.size() < 3) continue;
          if (nb.elevation >= seaLevel) continue; // must be water
          // If any neighbor edge matches our edge (in either direction), mark it as water-adjacent
          int nvc = nb.vertices.size();
          for (int je = 0; je < nvc; je++) {
            PVector na = nb.vertices.get(je);
            PVector nbp = nb.vertices.get((je + 1) % nvc);
            boolean match = (distSq(a, na) < EDGE_EPS && distSq(b, nbp) < EDGE_EPS)
                         || (distSq(a, nbp) < EDGE_EPS && distSq(b, na) < EDGE_EPS);
            if (match) { edgeWater = true; break; }
          }
          if (edgeWater) break;
        }
        waterEdge[e] = edgeWater;
      }
      // Find longest contiguous streak of water-adjacent edges (with wrap-around)
      int bestLen = 0, bestStart = -1;
      int curLen = 0, curStart = 0;
      for (int k = 0; k < vc * 2; k++) {
        int idx = k % vc;
        if (waterEdge[idx]) {
          if (curLen == 0) curStart = idx;
          curLen++;
          if (curLen > bestLen) { bestLen = curLen; bestStart = curStart; }
        } else {
          curLen = 0;
        }
      }
      // Only consider segments that cover at least 3 edges (to avoid tiny corners)
      if (bestLen >= 3) {
        if (bestLen > vc) bestLen = vc; // cap just in case
        coastCells.add(ci);
        coastStartEdge.add(bestStart);
        coastLenEdge.add(bestLen);
      }
    }

    for (int idx = 0; idx < coastCells.size(); idx++) {
      int cellI = coastCells.get(idx);
      Cell c = cells.get(cellI);
      if (c == null || c.vertices == null) continue;
      PVector cen = cellCentroid(c);
      if (cen == null) continue;
      int vc = c.vertices.size();
      int start = coastStartEdge.get(idx);
      int lenEdge = coastLenEdge.get(idx);
      // Pick a target on the polygon shore: edge midpoint if odd edges, else vertex
      int midEdge = (lenEdge % 2 == 1) ? ((start + lenEdge/2) % vc) : -1;
      int midVertex = (lenEdge % 2 == 0) ? ((start + lenEdge/2) % vc) : -1;
      PVector target;
      if (midEdge >= 0) {
        PVector a = c.vertices.get(midEdge);
        PVector b = c.vertices.get((midEdge+1) % vc);
        target = PVector.add(a, b).mult(0.5f);
      } else {
        target = c.vertices.get(midVertex).copy();
      }
      // Direction from centroid to chosen target
      PVector dir = PVector.sub(target, cen);
      if (dir.magSq() < 1e-8f) continue;
      dir.normalize();

      float travelMax = min(worldW, worldH) * 0.6f;
      float step = stepLen;
      PVector probe = cen.copy();
      PVector endPoint = null;
      for (int s = 0; s < 800 && s * step < travelMax; s++) {
        probe.add(PVector.mult(dir, step));
        Cell pc = findCellContaining(probe.x, probe.y);
        if (pc == null) continue;
        if (pc == c) continue;
        if (pc.elevation < seaLevel) continue; // still water; keep going
        // Ensure the land cell reached actually touches water: shares an edge with a water cell (elev < seaLevel)
        boolean touchesWater = false;
        int pcIdx = indexOfCell(pc);
        if (pcIdx >= 0 && pc.vertices != null && pc.vertices.size() >= 3) {
          int pvc = pc.vertices.size();
          ArrayList<Integer> nbs = (pcIdx < cellNeighbors.size()) ? cellNeighbors.get(pcIdx) : null;
          if (nbs != null) {
            for (int e = 0; e < pvc && !touchesWater; e++) {
              PVector a = pc.vertices.get(e);
              PVector b = pc.vertices.get((e + 1) % pvc);
              for (int nbIdx : nbs) {
                if (nbIdx < 0 || nbIdx >= cells.size()) continue;
                Cell nb = cells.get(nbIdx);
                if (nb == null || nb.elevation >= seaLevel || nb.vertices == null) continue; // must be water
                int nvc = nb.vertices.size();
                for (int je = 0; je < nvc; je++) {
                  PVector na = nb.vertices.get(je);
                  PVector nbp = nb.vertices.get((je + 1) % nvc);
                  boolean match = (distSq(a, na) < EDGE_EPS && distSq(b, nbp) < EDGE_EPS)
                               || (distSq(a, nbp) < EDGE_EPS && distSq(b, na) < EDGE_EPS);
                  if (match) { touchesWater = true; break; }
                }
                if (touchesWater) break;
              }
            }
          }
        }
        if (!touchesWater) continue;
        // Far shore reached; use its cell centroid as the bridge end
        PVector endCen = cellCentroid(pc);
        if (endCen == null) continue;
        endPoint = endCen;
        break;
      }
      if (endPoint == null) continue;

      float bridgeLen = dist2D(cen, endPoint);
      // quick alternative cost via road graph
      ArrayList<PVector> road = findSnapPath(cen, endPoint);
      float roadLen = 0;
      if (road != null) {
        for (int i = 0; i < road.size()-1; i++) roadLen += dist2D(road.get(i), road.get(i+1));
      }
      // bridge is worthwhile if there is no alternative route or it is much longer
      if (road == null || roadLen >= bridgeLen * 2.0f) {
        bridgeCand.add(new BridgeCandidate(cen.copy(), endPoint.copy(), bridgeLen));
      }
    }

    // Sort by shortest bridge length and add a few
    Collections.sort(bridgeCand, new Comparator<BridgeCandidate>() {
      public int compare(BridgeCandidate a, BridgeCandidate b) { return Float.compare(a.len, b.len); }
    });
    int bridges = 0;
    for (BridgeCandidate bc : bridgeCand) {
      if (bridges >= 3) break;
      // Validate that the bridge won't cross other roads or rivers
      ArrayList<PVector> bridgePts = new ArrayList<PVector>();
      bridgePts.add(bc.a.copy());
      bridgePts.add(bc.b.copy());
      ArrayList<PVector[]> segs = segmentsFromPoints(bridgePts);
      if (segmentsCross(segs, existingSegs)) continue; // would cross something
      addPathFromPoints(bridgeType, useDefaultPathNames ? ("Bridge " + (paths.size() + 1)) : "", bridgePts);
      existingSegs.addAll(segs);
      bridges++;
    }
    }

    // Ensure a path type exists by name; creates from presets when possible and returns its index.
  public int ensurePathTypeByName(String nm) {
    // Lookup existing by name (case-insensitive)
    if (pathTypes != null) {
      for (int i = 0; i < pathTypes.size(); i++) {
        PathType pt = pathTypes.get(i);
        if (pt != null && pt.name != null && pt.name.equalsIgnoreCase(nm)) return i;
      }
    }
    // Try to create from preset if exists
    int presetIdx = -1;
    for (int i = 0; i < PATH_TYPE_PRESETS.length; i++) {
      PathTypePreset p = PATH_TYPE_PRESETS[i];
      if (p != null && p.name != null && p.name.equalsIgnoreCase(nm)) { presetIdx = i; break; }
    }
    PathType created = (presetIdx >= 0) ? makePathTypeFromPreset(presetIdx) : new PathType(nm, color(60), 2.0f, 1.0f, PathRouteMode.PATHFIND, 0.0f, true, false);
    addPathType(created);
    return pathTypes.size() - 1;
  }

  // Grow a river path from start point using a directional random walk with clamp to sea level
  public ArrayList<PVector> growRiver(PVector start, float seaLevel, float stepLen, ArrayList<PVector[]> avoidSegs) {
    if (start == null) return null;
    ArrayList<PVector> pts = new ArrayList<PVector>();
    pts.add(start.copy());
    PVector dir = new PVector(0, 1); // default gravity-ish
    float lastElev = sampleElevationAt(start.x, start.y, seaLevel);
    int maxSeg = 60; // keep it short
    for (int i = 0; i < maxSeg; i++) {
      PVector cur = pts.get(pts.size() - 1);
      // choose 5 candidate steps: rotate dir by small angles
      ArrayList<PVector> candidates = new ArrayList<PVector>();
      for (int k = 0; k < 5; k++) {
        float ang = radians(random(-30, 30));
        PVector d = dir.copy(); d.rotate(ang);
        d.y = abs(d.y); // keep heading towards positive y
        d.normalize(); d.mult(stepLen);
        PVector np = PVector.add(cur, d);
        candidates.add(np);
      }
      // evaluate candidates: pick the highest one above sea
      PVector best = null; float bestElev = -Float.MAX_VALUE;
      for (PVector c : candidates) {
        float elev = sampleElevationAt(c.x, c.y, seaLevel);
        if (elev <= seaLevel) continue; // refuse under sea
        if (elev < lastElev - 0.02f) continue; // refuse dropping below the last elevation
        if (segmentTouches(c, pts, stepLen * 0.5f)) continue; // self-overlap guard
        // avoid crossing any avoided segments
        ArrayList<PVector[]> segs = segmentsFromPoints(Arrays.asList(cur, c));
        if (segmentsCross(segs, avoidSegs)) continue;
        if (elev > bestElev) { bestElev = elev; best = c; }
      }
      if (best == null) break; // no valid next
      pts.add(best);
      lastElev = max(lastElev, bestElev);
      dir = PVector.sub(best, cur); // update direction
      if (pts.size() > 80) break;
    }
    // branch from middle if long enough
    if (pts.size() < 2) return pts;
    if (pts.size() > 31) {
      int mid = pts.size() / 2;
      ArrayList<PVector> branch = growBranch(pts.get(mid), pts, seaLevel, stepLen * 0.8f, avoidSegs);
      if (branch != null && branch.size() > 1) {
        ArrayList<PVector> snappedBranch = snapRouteToGraph(branch);
        if (snappedBranch.size() > 1) {
          addPathFromPoints(ensurePathTypeByName("River"), "River Branch " + (paths.size() + 1), snappedBranch);
          avoidSegs.addAll(segmentsFromPoints(snappedBranch));
        }
      }
    }
    ArrayList<PVector> snapped = snapRouteToGraph(pts);
    avoidSegs.addAll(segmentsFromPoints(snapped));
    return snapped;
  }

// Grow a short branch from a point, avoiding main line and sea
public ArrayList<PVector> growBranch(PVector start, ArrayList<PVector> main, float seaLevel, float stepLen, ArrayList<PVector[]> avoidSegs) {
  ArrayList<PVector> pts = new ArrayList<PVector>();
  pts.add(start.copy());
  PVector dir = new PVector(0, 1);
  for (int i = 0; i < 40; i++) {
    PVector cur = pts.get(pts.size() - 1);
    PVector best = null; float bestElev = -Float.MAX_VALUE;
    for (int k = 0; k < 4; k++) {
      float ang = radians(random(-40, 40));
      PVector d = dir.copy(); d.rotate(ang);
      d.y = abs(d.y);
      d.normalize(); d.mult(stepLen);
      PVector np = PVector.add(cur, d);
      float elev = sampleElevationAt(np.x, np.y, seaLevel);
      if (elev <= seaLevel) continue;
      if (segmentTouches(np, main, stepLen * 0.5f)) continue;
      // avoid crossing
      ArrayList<PVector[]> segs = segmentsFromPoints(Arrays.asList(cur, np));
      if (segmentsCross(segs, avoidSegs)) continue;
      if (elev > bestElev) { bestElev = elev; best = np; }
    }
    if (best == null) break;
    pts.add(best);
    dir = PVector.sub(best, cur);
  }
  if (pts.size() < 3) return null;
  return pts;
}

// Check if point p is within minDist of any vertex or segment of poly
public boolean segmentTouches(PVector p, ArrayList<PVector> poly, float minDist) {
  float md2 = minDist * minDist;
  for (int i = 0; i < poly.size(); i++) {
    if (distSq(p, poly.get(i)) < md2) return true;
    if (i < poly.size() - 1) {
      // distance to segment
      float d2 = pointToSegmentSq(p, poly.get(i), poly.get(i + 1));
      if (d2 < md2) return true;
    }
  }
  return false;
}

// Convert polyline (List<PVector>) into segment array list [[seg_start, seg_end], ...]
public ArrayList<PVector[]> segmentsFromPoints(List<PVector> pts) {
  ArrayList<PVector[]> out = new ArrayList<PVector[]>();
  if (pts == null) return out;
  for (int i = 0; i < pts.size() - 1; i++) {
    out.add(new PVector[] { pts.get(i), pts.get(i + 1) });
  }
  return out;
}

// True when any segment of a intersects any segment of b
public boolean segmentsCross(ArrayList<PVector[]> a, ArrayList<PVector[]> b) {
  if (a == null || b == null) return false;
  for (PVector[] sa : a) {
    for (PVector[] sb : b) {
      if (segmentsIntersect(sa[0], sa[1], sb[0], sb[1])) return true;
    }
  }
  return false;
}

// Cut the polyline at its first crossing with an existing segment
public ArrayList<PVector> trimAtFirstIntersection(ArrayList<PVector> pts, ArrayList<PVector[]> existing) {
  if (pts == null || pts.size() < 2) return null;
  ArrayList<PVector> out = new ArrayList<PVector>();
  out.add(pts.get(0));

  for (int i = 0; i < pts.size() - 1; i++) {
    PVector a = pts.get(i);
    PVector b = pts.get(i + 1);

    PVector hit = null;
    for (PVector[] ex : existing) {
      if (segmentsIntersect(a, b, ex[0], ex[1])) {
        hit = segmentIntersection(a, b, ex[0], ex[1]);
        break;
      }
    }

    if (hit != null) {
      out.add(hit);
      break;
    } else {
      out.add(b);
    }
  }

  if (out.size() < 2) return null;
  return out;
}

  // Add a path from explicit points (typeId + name)
  public void addPathFromPoints(int typeId, String nm, ArrayList<PVector> pts) {
    if (pts == null || pts.size() < 2) return;
    Path p = new Path();
    p.typeId = constrain(typeId, 0, max(0, pathTypes.size() - 1));
    p.name = nm;
    p.addRoute(pts);
    paths.add(p);
    snapDirty = true;
  }

  // Intersection helpers and snapping
  public boolean segmentsIntersect(PVector a1, PVector a2, PVector b1, PVector b2) {
    float d = (a2.x - a1.x) * (b2.y - b1.y) - (a2.y - a1.y) * (b2.x - b1.x);
    if (abs(d) < 1e-6f) return false;
    float ua = ((b1.x - a1.x) * (b2.y - b1.y) - (b1.y - a1.y) * (b2.x - b1.x)) / d;
    float ub = ((b1.x - a1.x) * (a2.y - a1.y) - (b1.y - a1.y) * (a2.x - a1.x)) / d;
    return (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1);
  }

  public PVector segmentIntersection(PVector a1, PVector a2, PVector b1, PVector b2) {
    float d = (a2.x - a1.x) * (b2.y - b1.y) - (a2.y - a1.y) * (b2.x - b1.x);
    if (abs(d) < 1e-6f) return null;
    float ua = ((b1.x - a1.x) * (b2.y - b1.y) - (b1.y - a1.y) * (b2.x - b1.x)) / d;
    return new PVector(a1.x + ua * (a2.x - a1.x), a1.y + ua * (a2.y - a1.y));
  }

  public PVector snapToVertices(PVector p, ArrayList<PVector> meshVerts) {
    if (p == null) return null;
    if (meshVerts == null || meshVerts.isEmpty()) return p;
    float bestD = Float.MAX_VALUE; PVector best = p;
    for (PVector v : meshVerts) {
      float d2 = distSq(p, v);
      if (d2 < bestD) { bestD = d2; best = v; }
    }
    return best.copy();
  }

 public PVector snapToNearestSnapNode(PVector p) {
    if (p == null) return null;
    ensureSnapGraph();
    if (snapNodes == null || snapNodes.isEmpty()) return p.copy();
    PVector best = null;
    float bestD = Float.MAX_VALUE;
    for (PVector v : snapNodes.values()) {
      if (v == null) continue;
      float d2 = distSq(p, v);
      if (d2 < bestD) {
        bestD = d2;
        best = v;
      }
    }
    return best != null ? best.copy() : p.copy();
  }

  public ArrayList<PVector> snapRouteToGraph(ArrayList<PVector> pts) {
    ArrayList<PVector> out = new ArrayList<PVector>();
    if (pts == null || pts.isEmpty()) return out;
    ensureSnapGraph();

    for (PVector p : pts) {
      PVector s = snapToNearestSnapNode(p);
      if (s == null) continue;
      if (!out.isEmpty()) {
        PVector last = out.get(out.size() - 1);
        if (distSq(last, s) < 1e-12f) continue;
      }
      out.add(s);
    }

    if (out.size() == 1) out.add(out.get(0).copy());
    return out;
  }

  public float pointToSegmentSq(PVector p, PVector a, PVector b) {
    float dx = b.x - a.x;
    float dy = b.y - a.y;
    if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return distSq(p, a);
    float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
    t = constrain(t, 0f, 1f);
    float px = a.x + t * dx;
    float py = a.y + t * dy;
    float ddx = p.x - px;
    float ddy = p.y - py;
    return ddx * ddx + ddy * ddy;
  }

public String defaultPathNameForType(int typeId) {
  String base = useDefaultPathNames ? "Path" : "";
  if (pathTypes != null && typeId >= 0 && typeId < pathTypes.size()) {
    PathType pt = pathTypes.get(typeId);
    if (pt != null && pt.name != null && pt.name.trim().length() > 0) base = pt.name.trim();
  }
  if (base.length() == 0) base = useDefaultPathNames ? "Path" : "";
  String baseLower = base.toLowerCase();
  int maxIdx = 0;
  if (paths != null) {
    for (Path p : paths) {
      if (p == null || p.name == null) continue;
      String nm = p.name.trim();
      String nmLower = nm.toLowerCase();
      if (!nmLower.startsWith(baseLower)) continue;
      String tail = nm.substring(base.length()).trim();
      int idx = 0;
      try { idx = Integer.parseInt(tail); } catch (Exception e) { idx = 0; }
      if (idx > maxIdx) maxIdx = idx;
      if (tail.length() == 0 && maxIdx < 1) maxIdx = 1;
    }
  }
  int next = (maxIdx <= 0) ? 1 : (maxIdx + 1);
  return base + " " + next;
}

  // Paths lifecycle
  public void addFinishedPath(Path p) {
    if (p == null) return;
    if (p.routes.isEmpty()) return;
    if (p.name == null || p.name.length() == 0) p.name = defaultPathNameForType(p.typeId);
    if (p.typeId < 0 || p.typeId >= pathTypes.size()) p.typeId = 0;
    paths.add(p);
  }

  public void clearAllPaths() {
    paths.clear();
  }

  public void appendRouteToPath(Path p, ArrayList<PVector> pts) {
    if (p == null || pts == null || pts.size() < 2) return;
    ArrayList<PVector> cleaned = removeDuplicateSegments(p, pts);
    if (cleaned == null || cleaned.size() < 2) return;
    p.addRoute(cleaned);
    snapDirty = true;
  }

  public ArrayList<PVector> removeDuplicateSegments(Path p, ArrayList<PVector> pts) {
    if (pts == null || pts.size() < 2) return null;

    HashSet<String> existing = collectSegmentKeys(p);
    ArrayList<PVector> out = new ArrayList<PVector>();
    out.add(pts.get(0).copy());

    for (int i = 0; i < pts.size() - 1; i++) {
      PVector a = out.get(out.size() - 1);
      PVector b = pts.get(i + 1);

      String key = segmentKey(a, b);
      if (existing.contains(key)) continue;

      existing.add(key);
      out.add(b.copy());
    }

    if (out.size() < 2) return null;
    return out;
  }

  public HashSet<String> collectSegmentKeys(Path p) {
    HashSet<String> keys = new HashSet<String>();
    if (p == null || p.routes == null) return keys;
    for (ArrayList<PVector> seg : p.routes) {
      if (seg == null || seg.size() < 2) continue;
      for (int i = 0; i < seg.size() - 1; i++) {
        PVector a = seg.get(i);
        PVector b = seg.get(i + 1);
        keys.add(segmentKey(a, b));
      }
    }
    return keys;
  }

  public String segmentKey(PVector a, PVector b) {
    int ax = round(a.x * 10000f);
    int ay = round(a.y * 10000f);
    int bx = round(b.x * 10000f);
    int by = round(b.y * 10000f);

    if (ax < bx || (ax == bx && ay <= by)) {
      return ax + "," + ay + "-" + bx + "," + by;
    }
    return bx + "," + by + "-" + ax + "," + ay;
  }

  public ArrayList<PVector[]> collectAllPathSegments() {
    ArrayList<PVector[]> segs = new ArrayList<PVector[]>();
    if (paths == null || paths.isEmpty()) return segs;
    for (Path p : paths) {
      if (p == null || p.routes == null) continue;
      for (ArrayList<PVector> r : p.routes) {
        if (r == null || r.size() < 2) continue;
        for (int i = 0; i < r.size() - 1; i++) {
          PVector a = r.get(i);
          PVector b = r.get(i + 1);
          segs.add(new PVector[] {a, b});
        }
      }
    }
    return segs;
  }

  public boolean edgeCrossesAnyPath(PVector[] edge, ArrayList<PVector[]> pathSegs) {
    if (edge == null || pathSegs == null || pathSegs.isEmpty()) return false;
    PVector e0 = edge[0];
    PVector e1 = edge[1];

    float minEx = min(e0.x, e1.x);
    float maxEx = max(e0.x, e1.x);
    float minEy = min(e0.y, e1.y);
    float maxEy = max(e0.y, e1.y);

    float eps = 1e-6f;

    for (PVector[] seg : pathSegs) {
      if (seg == null) continue;
      PVector p0 = seg[0];
      PVector p1 = seg[1];

      float minPx = min(p0.x, p1.x);
      float maxPx = max(p0.x, p1.x);
      float minPy = min(p0.y, p1.y);
      float maxPy = max(p0.y, p1.y);

      if (maxEx + eps < minPx || minEx - eps > maxPx) continue;
      if (maxEy + eps < minPy || minEy - eps > maxPy) continue;

      if (segmentsIntersect(e0, e1, p0, p1, eps)) return true;
    }
    return false;
  }

  public void removePathsNear(float wx, float wy, float radius) {
    if (paths == null) return;
    float r2 = radius * radius;
    for (int i = paths.size() - 1; i >= 0; --i) {
      Path p = paths.get(i);
      boolean hit = false;
      for (ArrayList<PVector> seg : p.routes) {
        if (seg == null) continue;
        for (PVector v : seg) {
          float dx = v.x - wx;
          float dy = v.y - wy;
          if (dx * dx + dy * dy <= r2) { hit = true; break; }
        }
        if (hit) break;
      }
      if (hit) paths.remove(i);
    }
  }

  

  public void erasePathSegments(float wx, float wy, float radius) {
    if (paths == null || paths.isEmpty()) return;
    float r2 = radius * radius;
    for (int pi = paths.size() - 1; pi >= 0; --pi) {
      Path p = paths.get(pi);
      if (p == null || p.routes == null) continue;
      ArrayList<ArrayList<PVector>> newRoutes = new ArrayList<ArrayList<PVector>>();
      boolean modified = false;
      for (ArrayList<PVector> seg : p.routes) {
        if (seg == null || seg.size() < 2) continue;
        ArrayList<PVector> cur = new ArrayList<PVector>();
        cur.add(seg.get(0).copy());
        for (int i = 0; i < seg.size() - 1; i++) {
          PVector a = seg.get(i);
          PVector b = seg.get(i + 1);
          // check whether brush intersects this small segment
          PVector proj = closestPointOnSegment(wx, wy, a, b);
          float dx = proj.x - wx, dy = proj.y - wy;
          float d2 = dx*dx + dy*dy;
          boolean hit = d2 <= r2;
          // also treat endpoints inside brush as hit
          float dxA = a.x - wx, dyA = a.y - wy;
          float dxB = b.x - wx, dyB = b.y - wy;
          if (dxA*dxA + dyA*dyA <= r2 || dxB*dxB + dyB*dyB <= r2) hit = true;

          if (hit) {
            // finish current piece
            if (cur.size() >= 2) newRoutes.add(cur);
            cur = new ArrayList<PVector>();
            // start a new piece at end point
            cur.add(b.copy());
             // mark as modified and continue to next
             modified = true;
            continue;
          } else {
            // keep point in current piece
            cur.add(b.copy());
          }
        }
        if (cur.size() >= 2) newRoutes.add(cur);
      }
      // replace routes with pieces (or empty)
      if (modified) {
        p.routes = newRoutes;
        if (p.routes.isEmpty()) paths.remove(pi);
        snapDirty = true;
      }
    }
  }

  public SegmentHit nearestPathSegmentHit(float wx, float wy, float maxDist) {
    if (paths == null || paths.isEmpty()) return null;
    float best = maxDist;
    SegmentHit bestHit = null;
    for (int pi = 0; pi < paths.size(); pi++) {
      Path p = paths.get(pi);
      if (p == null || p.routes == null) continue;
      for (int ri = 0; ri < p.routes.size(); ri++) {
        ArrayList<PVector> seg = p.routes.get(ri);
        if (seg == null) continue;
        for (int si = 0; si < seg.size() - 1; si++) {
          PVector a = seg.get(si);
          PVector b = seg.get(si + 1);
          PVector proj = closestPointOnSegment(wx, wy, a, b);
          float d = dist(wx, wy, proj.x, proj.y);
          if (d < best) {
            best = d;
            bestHit = new SegmentHit();
            bestHit.a = a;
            bestHit.b = b;
            bestHit.p = proj;
            bestHit.pathIndex = pi;
            bestHit.routeIndex = ri;
            bestHit.segmentIndex = si;
          }
        }
      }
    }
    return bestHit;
  }

  
  // Robust projection: find closest point on segment AB to point P, return PVector
  public PVector closestPointOnSegment(float px, float py, PVector a, PVector b) {
    float ax = a.x, ay = a.y, bx = b.x, by = b.y;
    float abx = bx - ax, aby = by - ay;
    float t = ((px - ax) * abx + (py - ay) * aby) / (abx*abx + aby*aby + 1e-9f);
    t = constrain(t, 0f, 1f);
    return new PVector(ax + abx * t, ay + aby * t);
  }

        /**
         * Find nearest frontier segment using boundaries that match the ACTIVE visualization.
         */
        public SegmentHit nearestFrontierSegmentHit(
                float wx, float wy, float maxDist,
                boolean useWater,
                boolean useBiomes,
                boolean useUnderwaterBiomes,
                boolean useZones,
                boolean useElevation,
                int[] zoneMembership,
                int[] elevBuckets
        ) {
            if (cells == null || cells.isEmpty()) {
                return null;
            }

            boolean anyTerrainStyle = useWater || useBiomes || useUnderwaterBiomes || useZones || useElevation;
            if (!anyTerrainStyle) {
                return null;
            }

            // Ensure neighbor list is initialized
            ensureCellNeighborsComputed();
            float eps = 0.0001f;
            float eps2 = eps * eps;

            float best = maxDist;
            SegmentHit bestHit = null;

            // Brute-force search over neighbouring cell pairs
            int n = cells.size();
            for (int i = 0; i < n; i++) {
                Cell a = cells.get(i);

                ArrayList<Integer> nbs = cellNeighbors.get(i);
                if (nbs == null) continue;

                for (int nb : nbs) {
                    if (nb <= i) continue;

                    Cell b = cells.get(nb);
                    if (b == null) continue;

                    if (!boundaryActiveForSnapping(a, b, i, nb, zoneMembership, elevBuckets,
                            useWater, useBiomes, useUnderwaterBiomes, useZones, useElevation)) {
                        continue;
                    }

                    ArrayList<PVector> va = a.vertices;
                    ArrayList<PVector> vb = b.vertices;
                    if (va == null || vb == null || va.size() < 2 || vb.size() < 2) continue;

                    // Find shared edge
                    int ac = va.size();
                    for (int ai = 0; ai < ac; ai++) {
                        PVector a0 = va.get(ai);
                        PVector a1 = va.get((ai + 1) % ac);

                        for (int bi = 0; bi < vb.size(); bi++) {
                            PVector b0 = vb.get(bi);
                            PVector b1 = vb.get((bi + 1) % vb.size());

                            boolean matchForward = (distSq(a0, b0) < eps2) && (distSq(a1, b1) < eps2);
                            boolean matchBackward = (distSq(a0, b1) < eps2) && (distSq(a1, b0) < eps2);

                            if (!matchForward && !matchBackward) {
                                continue;
                            }

                            PVector proj = closestPointOnSegment(wx, wy, a0, a1);
                            float d = dist(wx, wy, proj.x, proj.y);

                            if (d < best) {
                                best = d;
                                SegmentHit hit = new SegmentHit();
                                hit.a = a0;
                                hit.b = a1;
                                hit.p = proj;
                                hit.cellA = i;
                                hit.cellB = nb;
                                bestHit = hit;
                            }

                            break;
                        }
                    }
                }
            }

            return bestHit;
        }

        public Site addSite(float x, float y) {
            Site s = new Site(x, y);
            sites.add(s);
            markVoronoiDirty();
            return s;
        }

        public void deleteSelectedSites() {
            boolean changed = false;
            for (int i = sites.size() - 1; i >= 0; --i) {
                if (sites.get(i).selected) {
                    sites.remove(i);
                    changed = true;
                }
            }
            if (changed) {
                markVoronoiDirty();
            }
        }

        public void clearSiteSelection() {
            for (Site s : sites) s.selected = false;
        }

        public void selectSite(Site s) {
            if (s != null) s.selected = true;
        }

        public Site findSiteNear(float wx, float wy, float maxDistWorld) {
            Site best = null;
            float bestSq = maxDistWorld * maxDistWorld;
            for (Site s : sites) {
                float dx = s.x - wx;
                float dy = s.y - wy;
                float d2 = dx * dx + dy * dy;
                if (d2 <= bestSq) {
                    bestSq = d2;
                    best = s;
                }
            }
            return best;
        }

        public void markVoronoiDirty() {
            voronoiDirty = true;
            snapDirty = true;
            voronoiJob = null;
            invalidateContourCaches();
            renderer.invalidateBiomeOutlineCache();
        }

        public void invalidateContourCaches() {
            coastCacheValid = false;
            cachedCoastGrid = null;
            cachedCoastIndex = null;
            cachedCoastSeaLevel = Float.MAX_VALUE;
            cachedCoastCols = 0;
            cachedCoastRows = 0;
            cachedCoastCellCount = -1;
            coastJob = null;

            elevationCacheValid = false;
            cachedElevationGrid = null;
            cachedElevationSeaLevel = Float.MAX_VALUE;
            cachedElevationCols = 0;
            cachedElevationRows = 0;
            cachedElevationCellCount = -1;
            elevationJob = null;
        }

        public void ensureVoronoiComputed() {
            if (voronoiDirty && voronoiJob == null) {
                startVoronoiJob();
            }
            if (voronoiJob != null) {
                stepVoronoiJob(VORONOI_BATCH, 10);
            }
        }

        public void startVoronoiJob() {
            if (sites == null || sites.isEmpty()) {
                cells.clear();
                cellNeighbors.clear();
                preservedCells = null;
                voronoiDirty = false;
                voronoiJob = null;
                voronoiProgress = 0.0f;
                return;
            }

            ArrayList<Cell> oldCells = (preservedCells != null) ? preservedCells : new ArrayList<Cell>();
            voronoiJob = new VoronoiJob(this, sites, oldCells, defaultElevation, preservedCells != null);
            voronoiProgress = 0.0f;
        }

        public void stepVoronoiJob(int maxSites, int maxMillis) {
            if (voronoiJob == null) return;

            voronoiJob.step(maxSites, maxMillis);
            voronoiProgress = voronoiJob.progress();

            if (voronoiJob.isDone()) {
                cells = voronoiJob.outCells;
                preservedCells = null;
                voronoiDirty = false;
                voronoiJob = null;
                voronoiProgress = 1.0f;

                rebuildCellNeighbors();

                // Voronoi rebuild invalidates snapping
                snapDirty = true;
            }
        }

        public boolean isVoronoiBuilding() {
            return voronoiJob != null;
        }

        public float getVoronoiProgress() {
            if (voronoiJob != null) {
                return voronoiJob.progress();
            }
            return voronoiDirty ? 0.0f : 1.0f;
        }

        public ArrayList<PVector> clipPolygonWithHalfPlane(ArrayList<PVector> poly, Site si, Site sj) {
            ArrayList<PVector> out = new ArrayList<PVector>();
            if (poly.isEmpty()) return out;

            float ax = sj.x - si.x;
            float ay = sj.y - si.y;
            float c = 0.5f * (sj.x * sj.x + sj.y * sj.y - si.x * si.x - si.y * si.y);

            int count = poly.size();
            for (int k = 0; k < count; ++k) {
                PVector current = poly.get(k);
                PVector next = poly.get((k + 1) % count);

                float fCurrent = ax * current.x + ay * current.y - c;
                float fNext = ax * next.x + ay * next.y - c;

                boolean insideCurrent = fCurrent <= 0.0f;
                boolean insideNext = fNext <= 0.0f;

                if (insideCurrent && insideNext) {
                    out.add(next.copy());
                } else if (insideCurrent && !insideNext) {
                    PVector inter = intersectSegmentWithLine(current, next, fCurrent, fNext);
                    if (inter != null) {
                        out.add(inter);
                    }
                } else if (!insideCurrent && insideNext) {
                    PVector inter = intersectSegmentWithLine(current, next, fCurrent, fNext);
                    if (inter != null) {
                        out.add(inter);
                    }
                    out.add(next.copy());
                }
            }

            return out;
        }

        public PVector intersectSegmentWithLine(PVector p1, PVector p2, float f1, float f2) {
            float denom = (f1 - f2);
            if (abs(denom) < 1e-6f) return null;

            float t = f1 / (f1 - f2);
            t = constrain(t, 0.0f, 1.0f);

            float x = lerp(p1.x, p2.x, t);
            float y = lerp(p1.y, p2.y, t);
            return new PVector(x, y);
        }

        public int sampleBiomeFromOldCells(ArrayList<Cell> oldCells, float x, float y, int fallbackBiome) {
            for (Cell c : oldCells) {
                if (pointInPolygon(x, y, c.vertices)) {
                    return c.biomeId;
                }
            }
            return fallbackBiome;
        }

        public int sampleZoneFromOldCells(int fallbackZone) {
            return fallbackZone; // always the fallback
        }

        public float sampleElevationFromOldCells(ArrayList<Cell> oldCells, float x, float y, float fallback) {
            for (Cell c : oldCells) {
                if (pointInPolygon(x, y, c.vertices)) {
                    return c.elevation;
                }
            }
            return fallback;
        }

        public void makePlateaus(float seaLevel) {
            if (cells == null || cells.isEmpty()) return;


            ensureCellNeighborsComputed();

            int nCells = cells.size();
            int targetCount = max(1, nCells / 100);
            int iterations = max(1, nCells / 1000);

            for (int iter = 0; iter < iterations; ++iter) {
                int startIdx = (int) random(nCells);
                Cell start = cells.get(startIdx);
                if (start == null || start.vertices == null || start.vertices.isEmpty()) continue;

                HashSet<Integer> visited = new HashSet<Integer>();
                visited.add(startIdx);
                float sum = start.elevation;
                int count = 1;

                while (count < targetCount) {
                    float avg = sum / max(1, count);
                    float bestDiff = Float.MAX_VALUE;
                    int bestIdx = -1;
                    for (int idx : visited) {
                        ArrayList<Integer> nbs = cellNeighbors.get(idx);
                        if (nbs == null) continue;
                        for (int nb : nbs) {
                            if (nb < 0 || nb >= nCells) continue;
                            if (visited.contains(nb)) continue;
                            Cell nc = cells.get(nb);
                            if (nc == null) continue;
                            float diff = abs(nc.elevation - avg);
                            if (diff < bestDiff) {
                                bestDiff = diff;
                                bestIdx = nb;
                            }
                        }
                    }

                    if (bestIdx < 0) break;
                    visited.add(bestIdx);
                    Cell added = cells.get(bestIdx);
                    if (added != null) {
                        sum += added.elevation;
                        ++count;
                    }
                }

                float avg = sum / max(1, count);
                for (int idx : visited) {
                    Cell c = cells.get(idx);
                    if (c == null) continue;
                    c.elevation = lerp(c.elevation, avg, 0.8f);
                }
            }

            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        public Cell findCellContaining(float wx, float wy) {
            for (Cell c : cells) {
                if (pointInPolygon(wx, wy, c.vertices)) return c;
            }
            return null;
        }

        public Cell nearestCell(float wx, float wy) {
            if (cells == null || cells.isEmpty()) return null;
            Cell best = null;
            float bestD2 = Float.MAX_VALUE;
            for (Cell c : cells) {
                if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
                PVector cen = cellCentroid(c);
                float dx = cen.x - wx;
                float dy = cen.y - wy;
                float d2 = dx * dx + dy * dy;
                if (d2 < bestD2) {
                    bestD2 = d2;
                    best = c;
                }
            }
            return best;
        }

        public int findCellIndexContaining(float wx, float wy) {
            if (cells == null) return -1;
            for (int i = 0; i < cells.size(); ++i) {
                Cell c = cells.get(i);
                if (c == null) continue;
                if (pointInPolygon(wx, wy, c.vertices)) return i;
            }
            return -1;
        }

        public boolean pointTouchesWater(float wx, float wy, float sea) {
            int ci = findCellIndexContaining(wx, wy);
            if (ci < 0 || ci >= cells.size()) return false;
            Cell c = cells.get(ci);
            if (c == null) return false;

            if (c.elevation <= sea) return true;

            ensureCellNeighborsComputed();
            ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
            if (nbs == null) return false;

            for (int nb : nbs) {
                if (nb < 0 || nb >= cells.size()) continue;
                Cell nc = cells.get(nb);
                if (nc == null) continue;
                if (nc.elevation <= sea) return true;
            }
            return false;
        }

        public float structureRadius(float size, float aspect) {
            return size * 0.5f * max(1.0f, aspect);
        }

        public boolean structuresOverlap(ArrayList<Structure> list, float x, float y, float size, float aspect, float slack) {
            float r = structureRadius(size, aspect);
            for (Structure s : list) {
                if (s == null) continue;
                float ra = structureRadius(s.size, s.aspect);
                float dx = s.x - x;
                float dy = s.y - y;
                float d2 = dx * dx + dy * dy;
                float rr = (r + ra);
                if (d2 < rr * rr * slack) return true;
            }
            return false;
        }

        public boolean pointInPolygon(float x, float y, ArrayList<PVector> poly) {
            if (poly == null || poly.size() < 3) return false;
            boolean inside = false;
            final float EPS = 1e-9f;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                PVector pi = poly.get(i);
                PVector pj = poly.get(j);
                boolean intersect = ((pi.y > y) != (pj.y > y))
                        && (x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y + EPS) + pi.x);
                if (intersect) inside = !inside;
            }
            return inside;
        }

        public int indexOfCell(Cell c) {
            for (int i = 0; i < cells.size(); ++i) {
                if (cells.get(i) == c) return i;
            }
            return -1;
        }

        public void floodFillBiomeFromCell(Cell start, int newBiomeId) {
            if (start == null) return;
            int startIndex = indexOfCell(start);
            if (startIndex < 0) return;

            int oldBiome = start.biomeId;
            if (oldBiome == newBiomeId) return;

            int n = cells.size();
            if (n == 0) return;

            boolean[] visited = new boolean[n];
            int[] stack = new int[n];
            int stackSize = 0;
            float eps = 1e-4f;

            stack[stackSize++] = startIndex;
            visited[startIndex] = true;

            while (stackSize > 0) {
                int idx = stack[--stackSize];
                Cell c = cells.get(idx);
                if (c.biomeId != oldBiome) continue;
                c.biomeId = newBiomeId;

                for (int j = 0; j < n; ++j) {
                    if (visited[j]) continue;
                    Cell other = cells.get(j);
                    if (cellsAreNeighbors(c, other, eps)) {
                        visited[j] = true;
                        stack[stackSize++] = j;
                    }
                }
            }

            renderer.invalidateBiomeOutlineCache();
        }

        public void addCellToZone(int cellIdx, int zoneIdx) {
            if (zones == null || zoneIdx < 0 || zoneIdx >= zones.size()) return;
            if (cellIdx < 0 || cellIdx >= cells.size()) return;
            MapZone az = zones.get(zoneIdx);
            if (az == null) return;
            if (!az.cells.contains(cellIdx)) az.cells.add(cellIdx);
        }

        public void removeCellFromAllZones(int cellIdx) {
            if (zones == null || cellIdx < 0 || cells == null || cellIdx >= cells.size()) return;
            for (MapZone az : zones) {
                if (az == null || az.cells == null) continue;
                az.cells.remove(Integer.valueOf(cellIdx));
            }
        }

        public ArrayList<ArrayList<Integer>> mapCellsToZones() {
            int n = (cells != null) ? cells.size() : 0;
            ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
            for (int i = 0; i < n; ++i) result.add(new ArrayList<Integer>());
            if (zones == null || zones.isEmpty() || n == 0) return result;

            for (int zi = 0; zi < zones.size(); ++zi) {
                MapZone z = zones.get(zi);
                if (z == null || z.cells == null) continue;
                for (int ci : z.cells) {
                    if (ci >= 0 && ci < n) result.get(ci).add(zi);
                }
            }
            return result;
        }

        public void pruneZoneUnderwater(MapZone zone, float sea) {
            if (zone == null || zone.cells == null || cells == null) return;
            ArrayList<Integer> kept = new ArrayList<Integer>();
            for (int ci : zone.cells) {
                if (ci < 0 || ci >= cells.size()) continue;
                Cell c = cells.get(ci);
                if (c == null) continue;
                if (c.elevation < sea) continue;
                kept.add(ci);
            }
            zone.cells.clear();
            zone.cells.addAll(kept);
        }

        public void removeUnderwaterCellsFromZone(int zoneIdx, float sea) {
            if (zones == null || zones.isEmpty()) return;
            if (zoneIdx < 0 || zoneIdx >= zones.size()) {
                for (int zi = 0; zi < zones.size(); ++zi) pruneZoneUnderwater(zones.get(zi), sea);
            } else {
                pruneZoneUnderwater(zones.get(zoneIdx), sea);
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }

        public void enforceZoneExclusivity(int zoneIdx) {
            if (zones == null || zones.isEmpty()) return;
            if (zoneIdx < 0 || zoneIdx >= zones.size()) {
                // No specific zone changed: produce a partition where each cell belongs to at most one zone.
                // Strategy: for each cell, let its current zone(s) vote; pick the owner with fewest current assignments.
                ArrayList<ArrayList<Integer>> cellZones = mapCellsToZones();
                int zoneCount = zones.size();
                int cellCount = cellZones.isEmpty() ? 0 : cellZones.size();
                if (cellCount == 0 || zoneCount == 0) return;

                int[] counts = new int[zoneCount];
                ArrayList<ArrayList<Integer>> newZoneCells = new ArrayList<>();
                for (int zi = 0; zi < zoneCount; zi++) newZoneCells.add(new ArrayList<Integer>());

                for (int ci = 0; ci < cellCount; ci++) {
                    ArrayList<Integer> owners = cellZones.get(ci);
                    if (owners == null || owners.isEmpty()) continue;
                    // Choose assignment: prefer the owner zone (among those that currently claim it) with the smallest current count.
                    int assign = -1;
                    for (int owner : owners) {
                        if (owner < 0 || owner >= zoneCount) continue;
                        if (assign < 0 || counts[owner] < counts[assign]) assign = owner;
                    }
                    if (assign >= 0) {
                        newZoneCells.get(assign).add(ci);
                        counts[assign]++;
                    }
                }

                // Apply ownership
                for (int zi = 0; zi < zoneCount; zi++) {
                    MapZone z = zones.get(zi);
                    if (z == null) continue;
                    z.cells.clear();
                    z.cells.addAll(newZoneCells.get(zi));
                }
            } else {
                // A specific zone was changed. Remove those cells from all other zones.
                MapZone target = zones.get(zoneIdx);
                java.util.HashSet<Integer> reserved = new java.util.HashSet<>();
                if (target != null && target.cells != null) {
                    reserved.addAll(target.cells);
                }
                for (int zi = 0; zi < zones.size(); zi++) {
                    if (zi == zoneIdx) continue;
                    MapZone other = zones.get(zi);
                    if (other == null || other.cells == null) continue;
                    ArrayList<Integer> filtered = new ArrayList<>();
                    for (int ci : other.cells) {
                        if (!reserved.contains(ci)) filtered.add(ci);
                    }
                    other.cells.clear();
                    other.cells.addAll(filtered);
                }
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }

        public void recolorZonesWithFourColors() {
            if (zones == null || zones.isEmpty()) return;
            // Ensure neighbors are available for inter-zone adjacency
            ensureCellNeighborsComputed();
            int zoneCount = zones.size();

            // Predefined four well-separated colors (RGB)
            final int[] palette = new int[] {
                color(200, 65, 65),   // red
                color(75, 160, 90),   // green
                color(85, 95, 190),   // blue
                color(215, 180, 80)   // amber
            };

            // Build inter-zone adjacency from cell adjacency
            ArrayList<ArrayList<Integer>> cellZones = mapCellsToZones();
            ArrayList<java.util.HashSet<Integer>> adjacency = new ArrayList<>();
            for (int zi = 0; zi < zoneCount; zi++) adjacency.add(new java.util.HashSet<Integer>());

            int n = cellZones.size();
            for (int ci = 0; ci < n; ci++) {
                ArrayList<Integer> owners = cellZones.get(ci);
                if (owners == null || owners.isEmpty()) continue;
                int ownerCount = owners.size();
                // Mutual adjacency among multiple owners (if overlaps exist)
                for (int aIdx = 0; aIdx < ownerCount; aIdx++) {
                    int a = owners.get(aIdx);
                    if (a < 0 || a >= zoneCount) continue;
                    for (int bIdx = aIdx + 1; bIdx < ownerCount; bIdx++) {
                        int b = owners.get(bIdx);
                        if (b < 0 || b >= zoneCount) continue;
                        adjacency.get(a).add(b);
                        adjacency.get(b).add(a);
                    }
                }
                // Neighbor cells' owner zones become adjacent
                ArrayList<Integer> neighbors = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
                if (neighbors == null) continue;
                for (int nb : neighbors) {
                    if (nb < 0 || nb >= cellZones.size()) continue;
                    ArrayList<Integer> nbOwners = cellZones.get(nb);
                    if (nbOwners == null || nbOwners.isEmpty()) continue;
                    // For each owner in ci, add adjacency to owners in nb and vice versa
                    for (int a : owners) {
                        if (a < 0 || a >= zoneCount) continue;
                        for (int b : nbOwners) {
                            if (b < 0 || b >= zoneCount) continue;
                            if (b == a) continue;
                            adjacency.get(a).add(b);
                            adjacency.get(b).add(a);
                        }
                    }
                }
            }

            // Greedy assignment using the four-color palette
            int[] assignment = new int[zoneCount];
            java.util.Arrays.fill(assignment, -1);

            // Order zones by decreasing adjacency degree
            ArrayList<Integer> order = new ArrayList<>();
            for (int zi = 0; zi < zoneCount; zi++) order.add(zi);
            java.util.Collections.sort(order, new java.util.Comparator<Integer>() {
                public int compare(Integer x, Integer y) {
                    return Integer.compare(adjacency.get(y).size(), adjacency.get(x).size());
                }
            });

            for (int idx : order) {
                boolean[] used = new boolean[palette.length];
                for (int neighbor : adjacency.get(idx)) {
                    if (neighbor < 0 || neighbor >= zoneCount) continue;
                    if (assignment[neighbor] >= 0 && assignment[neighbor] < palette.length) {
                        used[assignment[neighbor]] = true;
                    }
                }
                int pick = 0;
                for (int c = 0; c < palette.length; c++) {
                    if (!used[c]) { pick = c; break; }
                }
                assignment[idx] = pick;
                MapZone z = zones.get(idx);
                if (z != null) {
                    int col = palette[pick];
                    float[] hsb = rgbToHSB(col);
                    z.hue01 = hsb[0];
                    z.sat01 = hsb[1];
                    z.bri01 = hsb[2];
                    z.col = col;
                }
            }

            renderer.invalidateBiomeOutlineCache();
            snapDirty = true;
        }

        public boolean cellInZone(int cellIdx, int zoneIdx) {
            if (zones == null || zoneIdx < 0 || zoneIdx >= zones.size()) return false;
            MapZone az = zones.get(zoneIdx);
            if (az == null) return false;
            return az.cells.contains(cellIdx);
        }

        public void floodFillZone(Cell start, int zoneIdx) {
            if (start == null) return;
            int startIndex = indexOfCell(start);
            if (startIndex < 0) return;
            int n = cells.size();
            if (n == 0) return;
            ensureCellNeighborsComputed();
            // Stack-based flood fill over cell neighbors
            boolean[] visited = new boolean[n];
            int[] stack = new int[n];
            int stackSize = 0;
            stack[stackSize++] = startIndex;
            visited[startIndex] = true;
            while (stackSize > 0) {
                int idx = stack[--stackSize];
                addCellToZone(idx, zoneIdx);
                ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
                if (nbs == null) continue;
                for (int nb : nbs) {
                    if (nb < 0 || nb >= n) continue;
                    if (!visited[nb]) {
                        visited[nb] = true;
                        stack[stackSize++] = nb;
                    }
                }
            }
        }

        public boolean cellsAreNeighbors(Cell a, Cell b, float eps) {
            if (a.vertices == null || b.vertices == null) return false;
            int shared = 0;
            for (int i = 0; i < a.vertices.size(); i++) {
                PVector va = a.vertices.get(i);
                for (int j = 0; j < b.vertices.size(); j++) {
                    PVector vb = b.vertices.get(j);
                    float dx = va.x - vb.x, dy = va.y - vb.y;
                    if (dx*dx + dy*dy <= eps*eps) {
                        shared++;
                        if (shared >= 2) return true;
                    }
                }
            }
            return false;
        }

        public void rebuildCellNeighbors() {
            cellNeighbors.clear();
            int n = cells.size();
            for (int i = 0; i < n; i++) cellNeighbors.add(new ArrayList<Integer>());
            if (n == 0) return;

            float worldW = (maxX - minX);
            float worldH = (maxY - minY);
            float avgCellSize = sqrt((worldW * worldH) / max(1, n));
            float binSize = max(avgCellSize, 1e-3f);
            float invBin = 1.0f / binSize;

            float eps = 1e-4f;
            float[] minXs = new float[n];
            float[] minYs = new float[n];
            float[] maxXs = new float[n];
            float[] maxYs = new float[n];
            HashMap<Long, ArrayList<Integer>> bins = new HashMap<>();

            for (int i = 0; i < n; i++) {
                Cell c = cells.get(i);
                if (c == null || c.vertices == null || c.vertices.size() < 2) continue;
                float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
                float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
                for (PVector v : c.vertices) {
                    minx = min(minx, v.x); miny = min(miny, v.y);
                    maxx = max(maxx, v.x); maxy = max(maxy, v.y);
                }
                minXs[i] = minx; minYs[i] = miny; maxXs[i] = maxx; maxYs[i] = maxy;

                int gx0 = floor((minx - minX) * invBin);
                int gx1 = floor((maxx - minX) * invBin);
                int gy0 = floor((miny - minY) * invBin);
                int gy1 = floor((maxy - minY) * invBin);
                for (int gx = gx0; gx <= gx1; gx++) {
                    for (int gy = gy0; gy <= gy1; gy++) {
                        long key = (((long)gx) << 32) ^ ((long)gy & 0xffffffffL);
                        ArrayList<Integer> bucket = bins.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            bins.put(key, bucket);
                        }
                        bucket.add(i);
                    }
                }
            }

            int[] seen = new int[n];
            int stamp = 1;

            for (int i = 0; i < n; i++) {
                Cell a = cells.get(i);
                if (a == null || a.vertices == null || a.vertices.size() < 2) continue;

                int gx0 = floor((minXs[i] - minX) * invBin) - 1;
                int gx1 = floor((maxXs[i] - minX) * invBin) + 1;
                int gy0 = floor((minYs[i] - minY) * invBin) - 1;
                int gy1 = floor((maxYs[i] - minY) * invBin) + 1;

                for (int gx = gx0; gx <= gx1; gx++) {
                    for (int gy = gy0; gy <= gy1; gy++) {
                        long key = (((long)gx) << 32) ^ ((long)gy & 0xffffffffL);
                        ArrayList<Integer> bucket = bins.get(key);
                        if (bucket == null) continue;
                        for (int idx : bucket) {
                            if (idx <= i) continue;
                            if (seen[idx] == stamp) continue;
                            seen[idx] = stamp;

                            if (maxXs[i] + eps < minXs[idx]) continue;
                            if (minXs[i] - eps > maxXs[idx]) continue;
                            if (maxYs[i] + eps < minYs[idx]) continue;
                            if (minYs[i] - eps > maxYs[idx]) continue;

                            Cell b = cells.get(idx);
                            if (b == null) continue;
                            if (cellsAreNeighbors(a, b, eps)) {
                                cellNeighbors.get(i).add(idx);
                                cellNeighbors.get(idx).add(i);
                            }
                        }
                    }
                }
                stamp++;
            }
        }

        // ---- Sites ----
        public void generateSites(PlacementMode mode, int targetCount) {
            generateSites(mode, targetCount, false);
        }
        public void generateSites(PlacementMode mode, int targetCount, boolean preserveCellData) {
            int clampedCount = constrain(targetCount, 0, 50000); // Cap at some reasonable physical limit.
            this.preservedCells = preserveCellData ? new ArrayList<>(cells) : null;
            sites.clear();
            if (!preserveCellData && zones != null) {
                for (MapZone az : zones) if (az != null) az.cells.clear();
            }
            if (clampedCount <= 0) {
                markVoronoiDirty();
                snapDirty = true;
                return;
            }
            if (mode == PlacementMode.GRID) {
                generateGridSites(clampedCount);
            } else if (mode == PlacementMode.HEX) {
                generateHexSites(clampedCount);
            } else if (mode == PlacementMode.POISSON) {
                generatePoissonSites(clampedCount);
            }
            applyFuzz(siteFuzz);
            clearSiteSelection();
            if (!sites.isEmpty()) {
                sites.get(0).selected = true;
            }
            markVoronoiDirty();
            snapDirty = true;
        }

        // ---- Elevation painting and operations ----
        public void applyElevationBrush(float cx, float cy, float radius, float delta, float seaLevel) {
            if (cells == null || cells.isEmpty()) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            float r2 = radius * radius;
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float dx = cen.x - cx, dy = cen.y - cy;
                float d2 = dx*dx + dy*dy;
                if (d2 > r2) continue;
                float t = 1.0f - sqrt(d2 / r2); // 1 at center -> 0 at edge
                c.elevation += delta * t;
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }
        public PathType getPathType(int idx) {
            if (pathTypes == null) return null;
            return (idx >= 0 && idx < pathTypes.size()) ? pathTypes.get(idx) : null;
        }
        public PathType makePathTypeFromPreset(int presetIndex) {
            if (presetIndex < 0) return null;
            int idx = min(presetIndex, PATH_TYPE_PRESETS.length - 1);
            PathTypePreset p = PATH_TYPE_PRESETS[idx];
            return new PathType(p.name, p.col, p.weightPx, p.minWeightPx, p.routeMode, p.slopeBias, p.avoidWater, p.taperOn);
        }
        public void generateElevationNoise(float scale, float amplitude, float seaLevel) {
            if (cells == null) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float n = noise(cen.x * scale, cen.y * scale); // 0..1
                c.elevation = (n - 0.5f) * 2.0f * amplitude;   // -amp..+amp
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        public void addElevationVariation(float scale, float amplitude, float seaLevel) {
            if (cells == null) return;
            float preMin = Float.MAX_VALUE, preMax = -Float.MAX_VALUE;
            for (Cell c : cells) { preMin = min(preMin, c.elevation); preMax = max(preMax, c.elevation); }
            for (Cell c : cells) {
                PVector cen = cellCentroid(c);
                float n = noise(cen.x * scale, cen.y * scale); // 0..1
                float delta = (n - 0.5f) * 2.0f * amplitude;   // -amp..+amp
                c.elevation += delta;
            }
            normalizeElevationsIfOutOfBounds(seaLevel);
            invalidateContourCaches();
        }

        // PVector helper for cells (for brush / noise)
        public PVector cellCentroid(Cell c) {
            if (c.vertices == null || c.vertices.isEmpty()) return new PVector(0,0);
            float cx = 0, cy = 0;
            for (PVector v : c.vertices) { cx += v.x; cy += v.y; }
            cx /= c.vertices.size(); cy /= c.vertices.size();
            return new PVector(cx, cy);
        }

        public void normalizeElevationsIfOutOfBounds(float seaLevel) {
            float newMin = Float.MAX_VALUE, newMax = -Float.MAX_VALUE;
            for (Cell c : cells) { newMin = min(newMin, c.elevation); newMax = max(newMax, c.elevation); }
            final float maxLimit = 1.0f, minLimit = -1.0f;
            if (newMax > maxLimit) {
                float fromRange = newMax - seaLevel, toRange = maxLimit - seaLevel;
                if (fromRange > 1e-6f && toRange > 1e-6f) {
                    float scale = toRange / fromRange;
                    for (Cell c : cells) if (c.elevation > seaLevel) c.elevation = seaLevel + (c.elevation - seaLevel) * scale;
                }
            }
            if (newMin < minLimit) {
                float fromRange = seaLevel - newMin, toRange = seaLevel - minLimit;
                if (fromRange > 1e-6f && toRange > 1e-6f) {
                    float scale = toRange / fromRange;
                    for (Cell c : cells) if (c.elevation < seaLevel) c.elevation = seaLevel - (seaLevel - c.elevation) * scale;
                }
            }
        }

        public void generateZonesFromSeeds() { generateZonesFromSeeds(-1); }

    // ------------------------
    // Generate "game-like" zones from existing biome seeds using a weighted flood fill.
    // Weighted here means each step has a cost (steeper elevation changes, crossing sea
    // level, crossing zone borders, crossing paths). Zones expand until every reachable
    // cell has been claimed at its lowest cost.
    //
    // seedCountOverride:
    // - If > 0: use exactly N seeds for N zones.
    // - If <= 0: choose N automatically based on size.
    // ------------------------
    public void generateZonesFromSeeds(int seedCountOverride)
    {
      if (cells == null || cells.isEmpty()) return;

      // We need at least 1 real biome to have a meaningful game region split.
      // (biomeTypes[0] is typically the background / no-biome type.)
      int typeCount = biomeTypes.size()-1;
      if (typeCount <= 0) return;

      ensureCellNeighborsComputed();

      final int n = cells.size();

      // Map each cell to a zone id (or -1 if unassigned / ungrouped).
      int[] zoneMembership = null;
      if (zones != null && !zones.isEmpty()) {
        zoneMembership = new int[n];
        Arrays.fill(zoneMembership, -1);

        for (int zi = 0; zi < zones.size(); zi++) {
          MapZone z = zones.get(zi);
          if (z == null || z.cells == null) continue;
          for (int ci : z.cells) {
            if (ci < 0 || ci >= n) continue;
            zoneMembership[ci] = zi;
          }
        }
      }

      // If paths were drawn, use them as soft barriers (regions don't need to be path-bounded,
      // but it's nicer to avoid crossing obvious roads/rivers).
      final ArrayList<PVector[]> pathSegs = collectAllPathSegments();

      // --- Flood fill (true Dijkstra): each step costs 1.0 + penalties --------------
      // We treat existing biome IDs as seeds (cost 0). Unassigned cells get claimed by whichever
      // region reaches them with the lowest accumulated cost.
      //
      // Notes:
      // - Sea-level crossings are especially expensive (coastlines feel like natural borders).
      // - Zone borders are moderately expensive (keeps regions distinct, not a random mehclump).
      // - Path crossings are a soft constraint (prevents spills over obvious man-made/natural lines).

      final float ELEV_ALPHA = 60.0f;   // elevation difference scaler
      final float SEA_BETA   = 20.0f;   // penalty for crossing sea-level
      final float ZONE_BETA  = 6.0f;    // penalty for crossing existing zone membership
      final float PATH_BETA  = 10.0f;   // penalty for crossing a path edge

      int[] biomeForCell = new int[n];
      float[] biomeCost  = new float[n];
      Arrays.fill(biomeForCell, -1);
      Arrays.fill(biomeCost, Float.MAX_VALUE);

      // Frontier (Dijkstra): smallest accumulated cost first.
      PriorityQueue<Integer> frontier = new PriorityQueue<Integer>(n, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          return Float.compare(biomeCost[a], biomeCost[b]);
        }
      });

      // Seed from existing biome ids (game/zone paint) and collect free cells.
      ArrayList<Integer> noneIndices = new ArrayList<Integer>();
      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c.biomeId > 0) {
          biomeForCell[i] = c.biomeId;
          biomeCost[i] = 0.0f;
          frontier.add(i);
        } else {
          noneIndices.add(i);
        }
      }

      if (noneIndices.isEmpty()) return;
      Collections.shuffle(noneIndices);

      // Decide region count.
      // - If given a positive seedCountOverride, we just use that (clamped).
      // - Otherwise, we derive a region count from a random "desired subzone size".
      int seedCount;
      if (seedCountOverride > 0) {
        seedCount = min(seedCountOverride, noneIndices.size());
      } else {
        float avgBiomeSubzoneSize = random(10, 200);

        seedCount = floor(noneIndices.size() / avgBiomeSubzoneSize);
      }

      seedCount = max(1, min(seedCount, noneIndices.size()));

      // Seed new regions at random "none" cells (cost 0).
      for (int i = 0; i < seedCount; i++) {
        int idx = noneIndices.get(i);
        Cell c = cells.get(idx);
        int biomeId = 1+(int)random(typeCount); // 1..numCellTypes-1
        c.biomeId = biomeId;
        biomeForCell[idx] = biomeId;
        biomeCost[idx] = 0.0f;
        frontier.add(idx);
      }

      // Expand via Dijkstra until the frontier empties.
      while (!frontier.isEmpty()) {
        int idx = frontier.poll();
        if (idx < 0 || idx >= n) continue;

        int biomeId = biomeForCell[idx];
        if (biomeId <= 0) continue;

        float baseCost = biomeCost[idx];

        ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;

          Cell c = cells.get(idx);
          Cell nc = cells.get(nb);

          // Base step cost. Keep >= 1.0f so shorter paths dominate.
          float step = 1.0f;

          if (c != null && nc != null) {
            // Elevation gradient: slopes are harder to cross.
            float elevDiff = abs(c.elevation - nc.elevation);
            step += elevDiff * ELEV_ALPHA;

            // Sea-level boundary: coastlines are strong natural borders.
            boolean waterChange = (c.elevation < seaLevel) ^ (nc.elevation < seaLevel);
            if (waterChange) step += SEA_BETA;

            // Existing zone borders: if you drew zones, respect them as soft barriers.
            if (zoneMembership != null) {
              int za = zoneMembership[idx];
              int zb = zoneMembership[nb];
              if (za >= 0 && zb >= 0 && za != zb) step += ZONE_BETA;
            }

            // Path crossing penalty: roads/rivers become soft barriers.
            if (pathSegs != null && !pathSegs.isEmpty()) {
              PVector[] edge = sharedEdgeBetweenCells(c, nc);
              if (edge != null && edgeCrossesAnyPath(edge, pathSegs)) {
                step += PATH_BETA;
              }
            }
          }

          float newCost = baseCost + step;
          if (newCost < biomeCost[nb]) {
            biomeCost[nb] = newCost;
            biomeForCell[nb] = biomeId;
            frontier.add(nb);
          }
        }
      }

      // Commit results (overwrite where we managed to assign).
      for (int i = 0; i < n; i++) {
        int biomeId = biomeForCell[i];
        if (biomeId > 0) cells.get(i).biomeId = biomeId;
      }
    }

    // ------------------------
    // Helper tools
    // ------------------------

    public void resetAllBiomesToNone() {
      if (cells == null || cells.isEmpty()) return;
      for (Cell c : cells) c.biomeId = 0;
      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    public void setAllBiomesTo(int biomeId) {
      if (cells == null || cells.isEmpty()) return;
      int bid = max(0, min(biomeId, biomeTypes.size()-1));
      for (Cell c : cells) c.biomeId = bid;
      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    public void setUnderwaterToBiome(int biomeId, float sea) {
      if (cells == null || cells.isEmpty()) return;
      for (Cell c : cells) {
        if (c.elevation < sea) c.biomeId = biomeId;
      }
      snapDirty = true;
    }

    public void fillUnderThreshold(int biomeId, float threshold) {
      if (cells == null || cells.isEmpty()) return;
      for (Cell c : cells) {
        if (c.elevation < threshold) c.biomeId = biomeId;
      }
      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    public void fillAboveThreshold(int biomeId, float threshold) {
      if (cells == null || cells.isEmpty()) return;
      for (Cell c : cells) {
        if (c.elevation > threshold) c.biomeId = biomeId;
      }
      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    // Fill remaining cells (biomeId == 0) by flooding from existing biome cells.
    // Each empty cell takes the biomeId of a neighboring filled cell.
    public void fillGapsFromExistingBiomes() {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      final int n = cells.size();

      // >0 = biome id
      int[] biomeForCell = new int[n];
      Arrays.fill(biomeForCell, -1); // -1 = unassigned (so we can distinguish biomeId==0)

      ArrayDeque<Integer> q = new ArrayDeque<Integer>();

      // Seed from already-filled cells
      int seeds = 0;
      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c.biomeId > 0) {
          biomeForCell[i] = c.biomeId;
          q.add(i);
          seeds++;
        }
      }

      // If no seeds exist, nothing to propagate from.
      if (seeds == 0) {
        // Fallback: initialize biomes if nothing exists yet.
        generateZonesFromSeeds();
        return;
      }

      // BFS/flood-fill spread
      while (!q.isEmpty()) {
        int idx = q.poll();
        int bid = biomeForCell[idx];

        ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          if (biomeForCell[nb] != -1) continue; // already assigned/seen

          biomeForCell[nb] = bid;
          q.add(nb);
        }
      }

      // Write results back
      for (int i = 0; i < n; i++) {
        if (biomeForCell[i] > 0) cells.get(i).biomeId = biomeForCell[i];
      }

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }


    //Fill remaining cells (biomeId==0) by flooding outward from random seed cells,
    //assigning each seed's component a random real biome id.
    public void fillGapsWithNewBiomes(float avgSize)
    {
      fillGapsWithNewBiomesInternal(-1, avgSize);
    }

    /**
     * Fill remaining cells (biomeId==0) by flooding outward from a chosen number of seeds.
     * Each seed's component gets a random real biome id.
     */
    public void fillGapsWithNewBiomesByCount(int seedCount)
    {
      fillGapsWithNewBiomesInternal(max(1, seedCount), -1);
    }

    /**
     * Internal implementation.
     * If {@code desiredSeedCount > 0}, use that exact seed count.
     * Otherwise derive a seed count from the number of empty cells and {@code avgSize}.
     */
    public void fillGapsWithNewBiomesInternal(int desiredSeedCount, float avgSize)
    {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      final int n = cells.size();
      final int typeCount = biomeTypes.size() -1;
      if (typeCount <= 0) return; // no real biomes installed

      // Collect empty cells
      ArrayList<Integer> gaps = new ArrayList<Integer>();
      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c != null && c.biomeId == 0) gaps.add(i);
      }
      if (gaps.isEmpty()) return;

      // Shuffle so seeds are spread randomly
      Collections.shuffle(gaps);

      // assign[i] = new biome id for this gap cell (>0) or (-1) unassigned
      int[] assign = new int[n];
      Arrays.fill(assign, -1);

      ArrayDeque<Integer> q = new ArrayDeque<Integer>();

      // Decide how many seeds to place
      int seedCount;
      if (desiredSeedCount > 0) {
        seedCount = min(desiredSeedCount, gaps.size());
      } else {
        seedCount = max(1, min(gaps.size(), round(gaps.size() / avgSize)));
      }

      // Place seeds; each seed gets a random biome id
      for (int i = 0; i < seedCount; i++) {
        int idx = gaps.get(i);
        int bid = 1 + (int)random(typeCount); // 1..typeCount (avoid 0)
        assign[idx] = bid;
        q.add(idx);
      }

      // Flood fill within unassigned GAP cells only
      while (!q.isEmpty()) {
        int idx = q.poll();
        ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          if (assign[nb] != -1) continue;                 // already assigned/seen

          Cell nc = cells.get(nb);
          if (nc == null || nc.biomeId != 0) continue;    // stay within gaps only

          assign[nb] = assign[idx];
          q.add(nb);
        }
      }

      // Commit assignments
      for (int i = 0; i < n; i++) {
        if (assign[i] >= 0) cells.get(i).biomeId = assign[i];
      }

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    public void extendBiomeOnce(int biomeId) {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      int bid = max(0, min(biomeId, biomeTypes.size()-1));

      // Collect neighbors that are not already this biome (collect first, then apply)
      HashSet<Integer> toPaint = new HashSet<Integer>();

      int n = cells.size();
      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c == null || c.biomeId != bid) continue;

        ArrayList<Integer> nbs = cellNeighbors.get(i);
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          Cell nc = cells.get(nb);
          if (nc == null) continue;
          if (nc.biomeId == bid) continue;
          toPaint.add(nb);
        }
      }

      for (int idx : toPaint) cells.get(idx).biomeId = bid;

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    public void shrinkBiomeOnce(int biomeId) {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      int bid = max(0, min(biomeId, biomeTypes.size()-1));

      int n = cells.size();
      int[] newBiome = new int[n];
      for (int i = 0; i < n; i++) newBiome[i] = cells.get(i).biomeId;

      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c == null || c.biomeId != bid) continue;

        ArrayList<Integer> nbs = cellNeighbors.get(i);
        if (nbs == null) continue;

        boolean isBoundary = false;
        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          Cell nc = cells.get(nb);
          if (nc == null) continue;
          if (nc.biomeId != bid) { isBoundary = true; break; }
        }
        if (!isBoundary) continue;

        // Pick neighbor biome with closest elevation
        int bestBiome = 0;
        float bestDiff = Float.MAX_VALUE;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          Cell nc = cells.get(nb);
          if (nc == null) continue;
          if (nc.biomeId == bid) continue;

          float diff = abs(nc.elevation - c.elevation);
          if (diff < bestDiff) {
            bestDiff = diff;
            bestBiome = nc.biomeId;
          }
        }

        if (bestBiome != bid && bestBiome >= 0) newBiome[i] = bestBiome;
      }

      for (int i = 0; i < n; i++) cells.get(i).biomeId = newBiome[i];

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    /**
     * Grow one "blob" of the given biomeId from a random start cell.
     *
     * @param biomeId   target biome id (the start cell is preferably of another biome)
     * @param value01   0..1 -> target size of 0..2x the average non-zero biome region size
     * @return true if something was changed
     */
    public boolean placeBiomeSpotOnce(int biomeId, float value01)
    {
      if (cells == null || cells.isEmpty()) return false;
      ensureCellNeighborsComputed();

      int n = cells.size();

      // --- Compute average size of all NON-ZERO biomes (flood fill groups) ---
      boolean[] visited = new boolean[n];
      float total = 0;
      int regions = 0;

      for (int i = 0; i < n; i++) {
        if (visited[i]) continue;
        Cell c = cells.get(i);
        if (c == null) continue;
        if (c.biomeId <= 0) continue; // 0 is background

        int size = floodCountBiome(i, visited);
        if (size > 0) {
          total += size;
          regions++;
        }
      }

      float avg = (regions > 0) ? (total / regions) : 1;

      // --- Choose a target new biome size based on slider + average ---
      // value01: [0..1] -> multiplier [0..1]; then scale by avg and bias by 2x
      int targetSize = max(1, round(avg * value01 * 2));

      // --- Pick a random seed cell NOT already this biomeId (up to 200 retries) ---
      int startIdx = (int)random(n);
      for (int tries = 0; tries < 200; tries++) {
        Cell sc = (startIdx >= 0 && startIdx < n) ? cells.get(startIdx) : null;
        if (sc != null && sc.biomeId != biomeId) break;
        startIdx = (int)random(n);
      }
      if (startIdx < 0 || startIdx >= n) return false;

      ArrayDeque<Integer> q = new ArrayDeque<Integer>();
      HashSet<Integer> claimed = new HashSet<Integer>();

      q.add(startIdx);
      claimed.add(startIdx);

      while (!q.isEmpty() && claimed.size() < targetSize) {
        int idx = q.poll();
        ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
        if (nbs == null) continue;

        Collections.shuffle(nbs);

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          if (claimed.contains(nb)) continue;

          claimed.add(nb);
          q.add(nb);

          if (claimed.size() >= targetSize) break;
        }
      }

      // --- Apply change ---
      boolean changed = false;
      for (int idx : claimed) {
        Cell c = cells.get(idx);
        if (c == null) continue;
        if (c.biomeId != biomeId) {
          c.biomeId = biomeId;
          changed = true;
        }
      }
      return changed;
    }

    public void placeBiomeSpots(int biomeId, float value01) {
      boolean changed = placeBiomeSpotOnce(biomeId, value01);
      if (changed) {
        renderer.invalidateBiomeOutlineCache();
        snapDirty = true;
      }
    }

    public void placeBiomeSpots(int biomeId, int spotCount, float size01) {
      int count = max(1, spotCount);
      boolean changedAny = false;
      for (int i = 0; i < count; i++) {
        if (placeBiomeSpotOnce(biomeId, size01)) changedAny = true;
      }
      if (changedAny) {
        renderer.invalidateBiomeOutlineCache();
        snapDirty = true;
      }
    }

    public int floodCountBiome(int startIdx, boolean[] visited) {
      int n = cells.size();
      if (startIdx < 0 || startIdx >= n) return 0;

      int bid = cells.get(startIdx).biomeId;
      ArrayDeque<Integer> q = new ArrayDeque<Integer>();
      q.add(startIdx);
      visited[startIdx] = true;

      int count = 0;
      while (!q.isEmpty()) {
        int idx = q.poll();
        Cell c = cells.get(idx);
        if (c == null || c.biomeId != bid) continue;

        count++;

        // expand to neighbors via precomputed adjacency
        ArrayList<Integer> nbs = cellNeighbors.get(idx);
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          if (visited[nb]) continue;
          if (cells.get(nb) == null) continue;
          if (cells.get(nb).biomeId == bid) {
            visited[nb] = true;
            q.add(nb);
          }
        }
      }
      return count;
    }

    public void varyBiomesOnce() {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      int n = cells.size();
      int[] newBiome = new int[n];
      for (int i = 0; i < n; i++) newBiome[i] = cells.get(i).biomeId;

      for (int i = 0; i < n; i++) {
        // 10% chance per tile to keep current; otherwise repaint.
        if (random(1) < 0.1f) continue;

        ArrayList<Integer> nbs = cellNeighbors.get(i);
        if (nbs == null || nbs.isEmpty()) continue;

        // Count neighbor biomes (weighted by count)
        // Use a simple small array indexed by biome id (assumes ids are < biomeTypes.size()).
        int[] counts = new int[biomeTypes.size()];
        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          Cell nc = cells.get(nb);
          if (nc == null) continue;
          int bid = max(0, min(nc.biomeId, biomeTypes.size()-1));
          counts[bid]++;
        }

        // Pick the most common neighbor biome, with a tiny bit of randomness to avoid rigidity.
        float bestScore = -1;
        int best = cells.get(i).biomeId;
        for (int b = 0; b < counts.length; b++) {
          // 0..0.25 jitter
          float score = counts[b] + random(0, 0.25f);
          if (score > bestScore) {
            bestScore = score;
            best = b;
          }
        }

        // Occasionally flip to a random neighbor biome
        if (!nbs.isEmpty() && random(1) < 0.2f) {
          int nb = nbs.get((int)random(nbs.size()));
          if (nb >= 0 && nb < n && cells.get(nb) != null) {
            best = max(0, min(cells.get(nb).biomeId, biomeTypes.size()-1));
          }
        }

        newBiome[i] = best;
      }

      for (int i = 0; i < n; i++) cells.get(i).biomeId = newBiome[i];

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }

    // "Slice" placement (one stroke):
    // - Finds a cell near the requested elevation slice.
    // - Claims a size-controlled number of cells by flooding across neighbors,
    //   preferring cells closest to the slice elevation (so it hugs a contour).
    public void placeSliceSpot(int biomeId, float sizeParam, float level) {
      if (cells == null || cells.isEmpty()) return;
      ensureCellNeighborsComputed();

      int n = cells.size();

      // 1) Find a good seed cell near the level (prefer a different biome)
      int seedIdx = -1;
      float bestDiff = Float.MAX_VALUE;
      int fallbackIdx = -1;
      float bestAnyDiff = Float.MAX_VALUE;

      for (int i = 0; i < n; i++) {
        Cell c = cells.get(i);
        if (c == null) continue;
        float diff = abs(c.elevation - level);

        if (c.biomeId != biomeId && diff < bestDiff) {
          bestDiff = diff;
          seedIdx = i;
        }
        if (diff < bestAnyDiff) {
          bestAnyDiff = diff;
          fallbackIdx = i;
        }
      }
      if (seedIdx < 0) seedIdx = fallbackIdx;
      if (seedIdx < 0) return;

      // 2) Convert sizeParam (0..1) -> target cell count
      int targetCount = max(1, min(100, 1 + round(sizeParam * 99.0f)));

      // 3) Grow a contiguous spot (bounded by target count), following elevation slices
      //    by always expanding from the frontier cell whose elevation is closest to the level.
      HashSet<Integer> claimed = new HashSet<Integer>();

      PriorityQueue<Integer> frontier = new PriorityQueue<Integer>(new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          float da = abs(cells.get(a).elevation - level);
          float db = abs(cells.get(b).elevation - level);
          return Float.compare(da, db);
        }
      });

      claimed.add(seedIdx);
      frontier.add(seedIdx);

      while (!frontier.isEmpty() && claimed.size() < targetCount) {
        int idx = frontier.poll();
        ArrayList<Integer> nbs = (idx < cellNeighbors.size()) ? cellNeighbors.get(idx) : null;
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;
          if (claimed.contains(nb)) continue;

          Cell nc = cells.get(nb);
          if (nc == null) continue;

          claimed.add(nb);
          frontier.add(nb);

          if (claimed.size() >= targetCount) break;
        }
      }

      // 4) Apply
      for (int idx : claimed) {
        Cell c = cells.get(idx);
        if (c != null) c.biomeId = biomeId;
      }

      renderer.invalidateBiomeOutlineCache();
      snapDirty = true;
    }


    // Fast bilinear sampling for signed distance grids.
    public float sampleGridDistance(ContourGrid g, float x, float y) {
      if (g == null || g.cols < 2 || g.rows < 2) return Float.MAX_VALUE;
      float fx = constrain((x - g.ox) / max(1e-6f, g.dx), 0, g.cols - 1.0001f);
      float fy = constrain((y - g.oy) / max(1e-6f, g.dy), 0, g.rows - 1.0001f);
      int ix = floor(fx);
      int iy = floor(fy);
      float tx = fx - ix;
      float ty = fy - iy;

      float v00 = g.v[iy][ix];
      float v10 = g.v[iy][ix + 1];
      float v01 = g.v[iy + 1][ix];
      float v11 = g.v[iy + 1][ix + 1];

      float v0 = lerp(v00, v10, tx);
      float v1 = lerp(v01, v11, tx);
      float v = lerp(v0, v1, ty);
      return abs(v);
    }

    public boolean hasAnyNoneBiome() {
      if (cells == null || cells.isEmpty()) return false;
      for (Cell c : cells) {
        if (c.biomeId == 0) return true;
      }
      return false;
    }

    public void resetAllZonesToNone() {
      if (zones == null) return;
      zones.clear();
    }

    // Random voronoi-like clustering (multi-source BFS) with costs that avoid
    // crossing biome boundaries, elevation differences, and water/land boundaries.
    public void regenerateRandomZones(int targetZones) {
      if (cells == null || cells.isEmpty()) return;

      final int n = cells.size();
      final int zoneCount = max(1, targetZones);

      // Start fresh
      zones.clear();

      // Create zones (hue gaps + random label name).
      for (int i = 0; i < zoneCount; i++) {
        float h = pickMaxGapHue();
        int col = zoneColorForHue(h);
        MapZone z = new MapZone(randomLabelName(), col);
        z.hue01 = h;
        z.updateColorFromHSB();
        zones.add(z);
      }

      ensureCellNeighborsComputed();

      // Seeds: random distinct cell indices. Shuffle all indices to avoid bias.
      ArrayList<Integer> indices = new ArrayList<Integer>();
      for (int i = 0; i < n; i++) indices.add(i);
      Collections.shuffle(indices);

      final int[] zoneForCell = new int[n];
      final float[] zoneCost = new float[n];
      Arrays.fill(zoneForCell, -1);
      Arrays.fill(zoneCost, Float.MAX_VALUE);

      PriorityQueue<Integer> frontier = new PriorityQueue<Integer>(n, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          return Float.compare(zoneCost[a], zoneCost[b]);
        }
      });

      // Assign seeds
      int idx = 0;
      for (int z = 0; z < zoneCount && idx < indices.size(); z++) {
        int ci = indices.get(idx++);
        zoneForCell[ci] = z;
        zoneCost[ci] = 0.0f;
        frontier.add(ci);
      }

      // Growth constants (tune to taste)
      final float biomePenalty = 6.0f;       // makes borders align to biome borders
      final float elevationPenaltyScale = 60.0f;
      final float waterPenalty = 70.0f;

      while (!frontier.isEmpty()) {
        int ci = frontier.poll();
        float baseCost = zoneCost[ci];

        ArrayList<Integer> nbs = (ci < cellNeighbors.size()) ? cellNeighbors.get(ci) : null;
        if (nbs == null) continue;

        for (int nb : nbs) {
          if (nb < 0 || nb >= n) continue;

          float step = 1.0f;

          Cell ca = cells.get(ci);
          Cell cb = cells.get(nb);
          if (ca != null && cb != null) {
            if (ca.biomeId != cb.biomeId) step += biomePenalty;

            float de = abs(ca.elevation - cb.elevation);
            step += de * elevationPenaltyScale;

            boolean waterBoundary = ((ca.elevation < seaLevel) ^ (cb.elevation < seaLevel));
            if (waterBoundary) step += waterPenalty;
          }

          float newCost = baseCost + step;
          if (newCost < zoneCost[nb]) {
            zoneCost[nb] = newCost;
            zoneForCell[nb] = zoneForCell[ci];
            frontier.add(nb);
          }
        }
      }

      // Fill zones lists (clear old membership just in case)
      for (MapZone az : zones) {
        if (az != null) az.cells.clear();
      }
      for (int ci = 0; ci < n; ci++) {
        int z = zoneForCell[ci];
        if (z >= 0 && z < zones.size()) {
          zones.get(z).cells.add(ci);
        }
      }
    }

    public boolean hasAnyNoneZone() {
      if (zones == null || zones.isEmpty()) return true;
      for (MapZone az : zones) {
        if (az != null && az.cells.isEmpty()) return true;
      }
      return false;
    }

    public void ensureCellNeighborsComputed() {
      if (cellNeighbors == null || cellNeighbors.size() != cells.size()) {
        rebuildCellNeighbors();
      }
    }

    // Fuzz: jitter all site points by up to fuzz * shortestAxis / 10
    public void applyFuzz(float fuzz) {
      if (fuzz <= 0.0f) return;
      if (sites.isEmpty()) return;
      float w = maxX - minX;
      float h = maxY - minY;
      float d = min(w, h);
      float maxOffset = (fuzz * d) / 10.0f;

      for (Site s : sites) {
        float dx = random(-maxOffset, maxOffset);
        float dy = random(-maxOffset, maxOffset);
        s.x = constrain(s.x + dx, minX, maxX);
        s.y = constrain(s.y + dy, minY, maxY);
      }
    }

    // Auto points: regular grid (square layout)
    public void generateGridSites(int targetCount) {
      if (targetCount <= 0) return;
      int res = max(1, ceil(sqrt(max(1, targetCount))));
      int cols = res;
      int rows = res;
      float w = maxX - minX;
      float h = maxY - minY;
      float dx = w / cols;
      float dy = h / rows;
      for (int j = 0; j < rows; j++) {
        for (int i = 0; i < cols; i++) {
          // Place sites at cell centers
          float x = minX + (i + 0.5f) * dx;
          float y = minY + (j + 0.5f) * dy;
          sites.add(new Site(x, y));
        }
      }
    }

    // Auto points: regular hex grid (brick-like odd rows)
    public void generateHexSites(int targetCount) {
      if (targetCount <= 0) return;
      // Base resolution ~ sqrt(N) columns
      int res = max(1, ceil(sqrt(max(1, targetCount))));
      float w = maxX - minX;
      float h = maxY - minY;
      int cols = res;
      float dx = (cols > 1) ? (w / (cols - 1)) : w;    // horizontal spacing
      float dy = dx * sqrt(3) / 2.0f;                  // vertical spacing for regular hexes
      int rows = max(1, ceil(h / dy) + 1);

      for (int j = 0; j < rows; j++) {
        float offset = (j % 2 == 0) ? 0 : (dx * 0.5f); // odd rows offset
        for (int i = -1; i <= cols; i++) {
          float x = minX + i * dx + offset;
          if (x < minX || x > maxX) continue;
          float y = minY + j * dy;
          if (y < minY || y > maxY) continue;
          sites.add(new Site(x, y));
        }
      }
    }

    // Auto points: Poisson disc (blue-noise) sampling
    public void generatePoissonSites(int targetCount) {
      if (targetCount <= 0) return;

      float w = maxX - minX;
      float h = maxY - minY;
      float area = max(1e-6f, w * h);

      // Minimum distance a bit tighter than the uniform spacing.
      float r = sqrt(area / max(1, targetCount)) * 0.85f;

      float cellSize = r / sqrt(2);
      int gridW = ceil(w / cellSize);
      int gridH = ceil(h / cellSize);

      int[] grid = new int[gridW * gridH];
      for (int i = 0; i < grid.length; i++) grid[i] = -1;

      ArrayList<PVector> points = new ArrayList<PVector>();
      ArrayList<Integer> active = new ArrayList<Integer>();

      // Initial sample
      float x0 = random(minX, maxX);
      float y0 = random(minY, maxY);
      points.add(new PVector(x0, y0));
      active.add(0);
      int gx0 = (int)((x0 - minX) / cellSize);
      int gy0 = (int)((y0 - minY) / cellSize);
      if (gx0 >= 0 && gx0 < gridW && gy0 >= 0 && gy0 < gridH) grid[gy0 * gridW + gx0] = 0;

      int k = 30;
      int maxPoints = max(1, min(targetCount, 50000));
      while (!active.isEmpty() && points.size() < maxPoints) {
        int idx = active.get((int)random(active.size()));
        PVector p = points.get(idx);
        boolean found = false;

        for (int attempt = 0; attempt < k; attempt++) {
          float angle = random(TWO_PI);
          float radius = r * (1 + random(1));
          float nx = p.x + cos(angle) * radius;
          float ny = p.y + sin(angle) * radius;
          if (nx < minX || nx > maxX || ny < minY || ny > maxY) continue;
          int ngx = (int)((nx - minX) / cellSize);
          int ngy = (int)((ny - minY) / cellSize);
          boolean ok = true;
          // Check neighboring cells in grid
          for (int yy = max(0, ngy - 2); yy <= min(gridH - 1, ngy + 2) && ok; yy++) {
            for (int xx = max(0, ngx - 2); xx <= min(gridW - 1, ngx + 2) && ok; xx++) {
              int pi = grid[yy * gridW + xx];
              if (pi != -1) {
                PVector op = points.get(pi);
                float dx = op.x - nx;
                float dy = op.y - ny;
                if (dx * dx + dy * dy < r * r) {
                  ok = false;
                }
              }
            }
          }
          if (ok) {
            int newIndex = points.size();
            points.add(new PVector(nx, ny));
            active.add(newIndex);
            grid[ngy * gridW + ngx] = newIndex;
            found = true;
            break;
          }
        }

        if (!found) {
          active.remove((Integer)idx);
        }
      }

      // If Poisson sampling came out empty, fall back to a simple grid.
      if (points.isEmpty()) {
        generateGridSites(targetCount);
        return;
      }

      for (int i = 0; i < points.size(); i++) {
        PVector p = points.get(i);
        sites.add(new Site(p.x, p.y));
      }
    }


    // Biome type 0 is reserved as "no biome" (None).

    public int defaultPatternIndexForBiome(int biomeIdx) {
      if (biomePatternCount <= 0) return 0;
      return ((biomeIdx % biomePatternCount) + biomePatternCount) % biomePatternCount;
    }

    public void setBiomePatternFiles(ArrayList<String> files) {
      biomePatternFiles = (files != null) ? new ArrayList<String>(files) : new ArrayList<String>();
      biomePatternCount = max(1, biomePatternFiles.size());
      syncBiomePatternAssignments();
    }

    public void syncBiomePatternAssignments() {
      if (biomeTypes == null) return;
      for (int i = 0; i < biomeTypes.size(); i++) {
        ZoneType z = biomeTypes.get(i);
        if (z == null) continue;
        // Ensure patterns never go out of range; keep a sane default for the index.
        if (z.patternIndex < 0 || z.patternIndex >= biomePatternCount) {
          z.patternIndex = defaultPatternIndexForBiome(i);
        }
      }
    }

    public String biomePatternNameForIndex(int patternIdx, String fallback) {
      if (biomePatternFiles == null || biomePatternFiles.isEmpty() || biomePatternCount <= 0) return fallback;
      int idx = ((patternIdx % biomePatternFiles.size()) + biomePatternFiles.size()) % biomePatternFiles.size();
      idx = min(idx, biomePatternFiles.size() - 1);
      String name = biomePatternFiles.get(idx);
      return (name != null && name.length() != 0) ? name : fallback;
    }

    public boolean biomeNameExists(String name) {
      if (name == null || biomeTypes == null) return false;
      for (ZoneType zt : biomeTypes) {
        if (zt == null || zt.name == null) continue;
        if (zt.name.equalsIgnoreCase(name)) return true;
      }
      return false;
    }

    public void addBiomeType() {
      // Use preset names if available, skipping duplicates.
      int nonNoneCount = max(0, biomeTypes.size() - 1); // exclude None at index 0
      ZonePreset preset = null;
      for (int pi = nonNoneCount; pi < ZONE_PRESETS.length; pi++) {
        ZonePreset cand = ZONE_PRESETS[pi];
        if (cand == null || cand.name == null) continue;
        if (!biomeNameExists(cand.name)) {
          preset = cand;
          break;
        }
      }

      if (preset != null) {
        ZoneType z = new ZoneType(preset.name, preset.col);
        z.patternIndex = defaultPatternIndexForBiome(biomeTypes.size());
        biomeTypes.add(z);
      } else {
        // Fallback: auto-generated type if we run out of presets.
        int n = biomeTypes.size();
        float baseHue = 0.33f;
        float baseSat = 0.40f;
        float baseBri = 1.00f;

        if (n > 1) {
          ZoneType last = biomeTypes.get(n - 1);
          baseHue = (last.hue01 + 0.15f) % 1.0f;
          baseSat = last.sat01;
          baseBri = last.bri01;
        }

        int newIndex = n;
        String name = "Type " + newIndex;
        int col = hsb01ToARGB(baseHue, baseSat, baseBri, 1.0f);
        ZoneType z = new ZoneType(name, col);
        z.patternIndex = defaultPatternIndexForBiome(biomeTypes.size());
        biomeTypes.add(z);
      }
    }

    public void addZone() {
      // Hue gap + random label name.
      float baseHue = zones.isEmpty() ? distributedHueForIndex(0) : pickMaxGapHue();
      int col = zoneColorForHue(baseHue);
      MapZone z = new MapZone(randomLabelName(), col);
      z.hue01 = baseHue;
      z.updateColorFromHSB();
      zones.add(z);
    }

    public void addPathType(PathType pt) {
      if (pt == null) return;
      pathTypes.add(pt);
    }

    // Remove a path type by id. 0 (None) can never be removed.
    // Any paths using this type (or a higher id) will be remapped so they don't
    // accidentally point at the wrong type after the removal.
    public void removePathType(int idx) {
      if (idx <= 0) return;
      if (idx < 0 || idx >= pathTypes.size()) return;

      pathTypes.remove(idx);
      for (Path p : paths) {
        if (p.typeId == idx) {
          p.typeId = 0; // reset to None
        } else if (p.typeId > idx) {
          p.typeId--; // shift down to keep mapping stable
        }
      }
    }

    // Remove a biome type by index. 0 (None) can never be removed.
    public void removeBiomeType(int index) {
      if (index <= 0) return;
      if (index >= biomeTypes.size()) return;

      biomeTypes.remove(index);

      // Shift any cell assignments that pointed above this index.
      for (Cell c : cells) {
        if (c.biomeId == index) c.biomeId = 0;
        else if (c.biomeId > index) c.biomeId--;
      }

      renderer.invalidateBiomeOutlineCache();
    }

    public void removeZone(int index) {
      if (index < 0 || index >= zones.size()) return;
      zones.remove(index);
      renderer.invalidateBiomeOutlineCache();
    }


    // ---- Render cache helpers ----
    // Invalidates the biome outline and contour caches.
    public void markRenderCacheDirty() {
      renderer.invalidateBiomeOutlineCache();
      invalidateContourCaches();
    }
    // Bidirectional pathfinding with early termination
    public ArrayList<PVector> findSnapPathBidirectional(String kFrom, String kTo, boolean favorFlat,
        HashMap<String, PVector> snapNodes, HashMap<String, ArrayList<String>> snapAdj){
      PVector to = snapNodes.get(kTo);
      PVector from = snapNodes.get(kFrom);
      if (from == null || to == null) return null;

      // Forward search from start
      HashMap<String,Float> distF = new HashMap<String,Float>();
      HashMap<String,String> prevF = new HashMap<String,String>();
      HashSet<String> closedF = new HashSet<String>();
      PriorityQueue<NodeDist> pqF = new PriorityQueue<NodeDist>();
      
      // Backward search from end  
      HashMap<String,Float> distB = new HashMap<String,Float>();
      HashMap<String,String> prevB = new HashMap<String,String>();
      HashSet<String> closedB = new HashSet<String>();
      PriorityQueue<NodeDist> pqB = new PriorityQueue<NodeDist>();

      distF.put(kFrom, 0f);
      distB.put(kTo, 0f);
      pqF.add(new NodeDist(kFrom, 0f, distSq(from, to)));
      pqB.add(new NodeDist(kTo, 0f, distSq(to, from)));

      float bestCost = Float.MAX_VALUE;
      String bestMeet = null;
      int expanded = 0;
      HashMap<String,Float> elevCache = new HashMap<String,Float>();

      while (!pqF.isEmpty() || !pqB.isEmpty()) {
        // Expand whichever frontier has the lower priority
        float fMin = pqF.isEmpty() ? Float.MAX_VALUE : pqF.peek().f;
        float bMin = pqB.isEmpty() ? Float.MAX_VALUE : pqB.peek().f;
        
        boolean expandForward = (fMin <= bMin);
        PriorityQueue<NodeDist> pq = expandForward ? pqF : pqB;
        HashMap<String,Float> dist = expandForward ? distF : distB;
        HashMap<String,Float> distOther = expandForward ? distB : distF;
        HashMap<String,String> prev = expandForward ? prevF : prevB;
        HashSet<String> closed = expandForward ? closedF : closedB;
        
        if (pq.isEmpty()) break;
        NodeDist nd = pq.poll();
        
        Float bestD = dist.get(nd.k);
        if (bestD != null && nd.g > bestD + 1e-6f) continue;
        
        if (expanded++ > PATH_MAX_EXPANSIONS) break;
        
        closed.add(nd.k);
        
        // Check for meeting point
        Float otherCost = distOther.get(nd.k);
        if (otherCost != null) {
          float totalCost = nd.g + otherCost;
          if (totalCost < bestCost) {
            bestCost = totalCost;
            bestMeet = nd.k;
          }
        }
        
        // Early termination if we found a good connection
        if (nd.f >= bestCost) continue;

        // Expand neighbors
        ArrayList<String> nbrs = snapAdj.get(nd.k);
        if (nbrs == null) continue;
        
        PVector p = snapNodes.get(nd.k);
        if (p == null) continue;
        
        for (String nb : nbrs) {
          if (closed.contains(nb)) continue;
          PVector np = snapNodes.get(nb);
          if (np == null) continue;

          // Elevation lookups (cached per node)
          float elevA, elevB;
          if (elevCache.containsKey(nd.k)) elevA = elevCache.get(nd.k);
          else {
            elevA = sampleElevationAt(p.x, p.y, seaLevel);
            elevCache.put(nd.k, elevA);
          }
          if (elevCache.containsKey(nb)) elevB = elevCache.get(nb);
          else {
            elevB = sampleElevationAt(np.x, np.y, seaLevel);
            elevCache.put(nb, elevB);
          }

          float edgeLen = dist2D(p, np);
          
          if (pathAvoidWater) {
            boolean aWat = (elevA < seaLevel);
            boolean bWat = (elevB < seaLevel);
            if (aWat || bWat) edgeLen = edgeLen * 1e6f;
          }
          
          if (favorFlat) {
            float dh = abs(elevB - elevA);
            float slopePenalty = 1.0f + dh * flattestSlopeBias;
            edgeLen = edgeLen * slopePenalty;
          }

          float ng = nd.g + edgeLen;
          
          Float prevBest = dist.get(nb);
          if (prevBest == null || ng < prevBest - 1e-6f) {
            dist.put(nb, ng);
            prev.put(nb, nd.k);
            
            // Heuristic toward goal (forward) or start (backward)
            float h = expandForward ? distSq(np, to) : distSq(np, from);
            pq.add(new NodeDist(nb, ng, ng + h * 0.5f)); // Weighted heuristic for speed
          }
        }
      }

      // Reconstruct path
      ArrayList<PVector> path = null;
      if (bestMeet != null) {
        // Path from start to meeting point
        ArrayList<PVector> pathF = reconstructPath(prevF, kFrom, bestMeet);
        // Path from meeting point to end
        ArrayList<PVector> pathB = reconstructPath(prevB, kTo, bestMeet);
        
        if (pathF != null && pathB != null) {
          Collections.reverse(pathB);
          if (!pathB.isEmpty()) pathB.remove(0); // Remove duplicate meeting point
          pathF.addAll(pathB);
          path = pathF;
        }
      } else {
        // Fallback to the forward search tree if no meeting point found
        path = reconstructPath(prevF, kFrom, kTo);
      }
      
      lastPathfindExpanded = expanded;
      return path;
    }

    // ---- Automatic helpers: towns and building clusters ----
    // Place N town markers (large circle with optional satellite small circles).
    // buildingDensity [0..1] controls how many buildings are placed along paths and their size.
    public void generateStructuresAuto(int townCount, float buildingDensity, float sea) {

      townCount = max(0, townCount);
      buildingDensity = constrain(buildingDensity, 0f, 1f);
      if (structures == null) structures = new ArrayList<Structure>();

      // Determine a representative base size (median) from existing structures, fallback small
      float baseSize = 0.02f;
      if (!structures.isEmpty()) {
        ArrayList<Float> sizes = new ArrayList<Float>();
        for (Structure s : structures) if (s != null && s.size > 1e-6f) sizes.add(s.size);
        if (!sizes.isEmpty()) {
          Collections.sort(sizes);
          baseSize = sizes.get(sizes.size() / 2);
        }
      }

      // Town marker sizing
      float townSize = baseSize * 2.5f;
      // Building sizing (scaled down)
      float buildingSize = baseSize * (0.4f + 0.5f * (1f - buildingDensity));

      // Candidate locations: zone centroids, path junctions, coastline cells, and fallbacks
      class Cand { PVector p; float score; Cand(PVector pp, float s){ p = pp; score = s; } }
      ArrayList<Cand> cands = new ArrayList<Cand>();

      // 1) zone centroids
      if (zones != null && !zones.isEmpty()) {
        for (MapZone z : zones) {
          if (z == null || z.cells == null || z.cells.isEmpty()) continue;
          float cx = 0, cy = 0; int count = 0;
          for (int ci : z.cells) {
            if (ci < 0 || ci >= cells.size()) continue;
            Cell c = cells.get(ci);
            if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
            PVector cen = cellCentroid(c);
            cx += cen.x; cy += cen.y; count++;
          }
          if (count > 0) {
            cx /= count; cy /= count;
            // check land
            Cell cellAt = nearestCell(cx, cy);
            if (cellAt == null || cellAt.elevation >= sea) cands.add(new Cand(new PVector(cx, cy), 1.0f));
          }
        }
      }

      // 2) street junction vertices (path vertices with degree >=3)
      if (paths != null) {
        HashMap<String,Integer> deg = new HashMap<String,Integer>();
        for (Path p : paths) {
          if (p == null || p.routes == null) continue;
          for (ArrayList<PVector> seg : p.routes) {
            if (seg == null || seg.size() < 2) continue;
            for (int i = 0; i < seg.size(); i++) {
              PVector v = seg.get(i);
              String key = keyFor(v.x, v.y);
              deg.put(key, deg.getOrDefault(key, 0) + 1);
            }
          }
        }
        for (Map.Entry<String,Integer> e : deg.entrySet()) {
          if (e.getValue() >= 3) {
            PVector v = parseKey(e.getKey());
            if (v != null) {
              Cell c = nearestCell(v.x, v.y);
              if (c == null || c.elevation >= sea) cands.add(new Cand(v, 0.8f));
            }
          }
        }
      }

      // 3) coastal points: neighbored cells (land adjacent to water)
      if (cells != null) {
        ensureCellNeighborsComputed();
        for (int i = 0; i < cells.size(); i++) {
          Cell a = cells.get(i);
          if (a == null || a.vertices == null) continue;
          if (a.elevation < sea) continue; // only land
          ArrayList<Integer> nbs = (i < cellNeighbors.size() ? cellNeighbors.get(i) : null);
          if (nbs == null) continue;
          boolean coastal = false;
          for (int nb : nbs) {
            if (nb < 0 || nb >= cells.size()) continue;
            Cell b = cells.get(nb);
            if (b != null && b.elevation < sea) { coastal = true; break; }
          }
          if (coastal) {
            PVector cen = cellCentroid(a);
            cands.add(new Cand(cen, 0.6f));
          }
        }
      }

      // 4) fallback: sampled cell centroids, or the origin when there are no cells
      if (cands.isEmpty()) {
        if (cells != null && !cells.isEmpty()) {
          for (int i = 0; i < min(8, cells.size()); i++) {
            Cell c = cells.get((i * 997) % cells.size());
            if (c == null || c.vertices == null || c.vertices.isEmpty()) continue;
            PVector cen = cellCentroid(c);
            if (cen != null) cands.add(new Cand(cen, (c.elevation >= sea ? 0.8f : 0.4f)));
          }
        } else {
          cands.add(new Cand(new PVector(0, 0), 0.5f));
        }
      }

      // Score candidates by elevation (lower land near sea level scores higher)
      float elevMin = sea, elevMax = sea + 0.5f;
      for (Cand c : cands) {
        float e = elevMin;
        Cell cc = nearestCell(c.p.x, c.p.y);
        if (cc != null) e = cc.elevation;
        float elevScore = 1f - constrain(map(e, elevMin, elevMax, 0f, 1f), 0f, 1f);
        // still give some baseline so other points remain eligible
        c.score *= (0.4f + 0.6f * (elevScore));
      }

      // sort candidates descending by score
      Collections.sort(cands, new Comparator<Cand>() {
        public int compare(Cand a, Cand b) { return Float.compare(b.score, a.score); }
      });

      // Place towns greedily
      int placedTowns = 0;
      ArrayList<PVector> townCenters = new ArrayList<PVector>();
      ArrayList<Structure> newStructs = new ArrayList<Structure>();
      for (Cand c : cands) {
        if (placedTowns >= townCount) break;
        // avoid overlap with existing or new structures
        if (structuresOverlap(structures, c.p.x, c.p.y, townSize, 1f, 1.2f)) continue;
        if (structuresOverlap(newStructs, c.p.x, c.p.y, townSize, 1f, 1.2f)) continue;

        // create main town circle
        Structure main = new Structure(c.p.x, c.p.y);
        main.shape = StructureShape.CIRCLE;
        main.aspect = 1f;
        main.size = townSize;
        main.setColor(color(255), 1f);
        main.strokeWeightPx = 1.5f;
        main.alpha01 = 1f;
        // leave name empty (user can edit later)
        // Only set the default 'Town <n>' label when the global default-names flag is enabled
        main.name = "";
        if (useDefaultStructureNames) main.name = "Town " + (placedTowns + 1);
        newStructs.add(main);
        townCenters.add(new PVector(c.p.x, c.p.y));

        // add small satellite circles arranged around the city
        int satellites = (int)random(1, 6); // small cities: 1..5
        for (int i = 0; i < satellites; i++) {
          float ang = random(TWO_PI);
          float dist = townSize * random(0.8f, 1.6f);
          float sx = c.p.x + cos(ang) * dist;
          float sy = c.p.y + sin(ang) * dist;
          // avoid overlapping the main town or other big structures
          if (structuresOverlap(structures, sx, sy, townSize * 0.8f, 1f, 1.0f)) continue;
          if (structuresOverlap(newStructs, sx, sy, townSize * 0.8f, 1f, 1.0f)) continue;
          Structure sat = new Structure(sx, sy);
          sat.shape = StructureShape.CIRCLE;
          sat.aspect = 1f;
          sat.size = townSize * random(0.5f, 0.9f);
          sat.setColor(color(255), 1f);
          sat.strokeWeightPx = 1.5f;
          sat.alpha01 = 1f;
          sat.name = main.name; // reuse name for clarity
          newStructs.add(sat);
        }

        placedTowns++;
      }

      // Buildings along paths: frequency depends on buildingDensity.
      if (paths != null && buildingDensity > 0.0001f) {
        // spacing along paths controls the number of building seeds
        float spacing = buildingSize * map(1f - buildingDensity, 0f, 1f, 3.5f, 8.0f);
        // sample along each path
        for (int pi = 0; pi < paths.size(); pi++) {
          Path p = paths.get(pi);
          if (p == null || p.routes == null) continue;
          for (ArrayList<PVector> route : p.routes) {
            if (route == null || route.size() < 2) continue;
            for (int i = 0; i < route.size() - 1; i++) {
              PVector a = route.get(i);
              PVector b = route.get(i + 1);
              float dx = b.x - a.x, dy = b.y - a.y;
              float segLen = max(1e-6f, sqrt(dx*dx+dy*dy));
              int steps = max(1, floor(segLen / spacing));
              // path perpendicular used to push buildings off the path
              float nx = -dy / segLen;
              float ny = dx / segLen;
              for (int s = 0; s < steps; s++) {
                float t = (s + 0.5f) / steps;
                float px = lerp(a.x, b.x, t);
                float py = lerp(a.y, b.y, t);
                // bias buildings around towns: skip too far from any town
                boolean nearTown = townCenters.isEmpty();
                for (PVector tc : townCenters) {
                  float d2 = (tc.x - px)*(tc.x - px) + (tc.y - py)*(tc.y - py);
                  if (d2 < sq(townSize * 4f)) { nearTown = true; break; }
                }
                if (!nearTown) continue;

                // skip water-only seeds
                Cell cc = nearestCell(px, py);
                if (cc != null && cc.elevation < sea) continue;

                float offset = buildingSize * random(0.6f, 1.2f);
                float sx = px + nx * offset;
                float sy = py + ny * offset;
                float asp = random(0.8f, 1.4f);
                // skip if on water
                Cell scell = nearestCell(sx, sy);
                if (scell != null && scell.elevation < sea) continue;
                // skip overlapping others
                if (structuresOverlap(structures, sx, sy, buildingSize, asp, 0.9f)) continue;
                if (structuresOverlap(newStructs, sx, sy, buildingSize, asp, 0.9f)) continue;
                StructureAttributes at = new StructureAttributes();
                at.name = "";
                at.size = buildingSize;
                at.shape = StructureShape.RECTANGLE;
                at.aspectRatio = asp;
                at.alignment = StructureSnapMode.NEXT_TO_PATH;
                at.hue01 = 0f; at.sat01 = 0f;
                at.alpha01 = 1f;
                at.strokeWeightPx = 1.2f;
                Structure st = computeSnappedStructure(sx, sy, at);
                // ensure white fill and outline
                st.setColor(color(255), 1f);
                st.strokeWeightPx = 1.2f;
                st.alpha01 = 1f;
                st.aspect = asp;
                st.name = "";
                newStructs.add(st);
              }
            }
          }
        }
      }

      // commit
      structures.addAll(newStructs);
    }

    // Generate 1..10 random map labels, preferring land cells.
    public void generateArbitraryLabels(float sea) {
      if (labels == null) labels = new ArrayList<MapLabel>();
      int target = (int)random(1, 11); // 1..10 labels
      float baseSize = labelSizeDefault();
      float worldW = maxX - minX, worldH = maxY - minY;
      float spacing = max(worldW, worldH) * 0.01f; // spacing for collision check (1% of map)

      // candidate locations (prefer land cells, fallback to fixed points within map bounds)
      class LabelCand { PVector p; float score; boolean land; LabelCand(PVector pp, float s, boolean l){ p = pp; score = s; land = l; } }
      ArrayList<LabelCand> cands = new ArrayList<LabelCand>();
      boolean hasLand = false;
      if (cells != null && !cells.isEmpty()) {
        for (Cell c : cells) {
          if (c == null || c.vertices == null || c.vertices.size() < 3) continue;
          PVector cen = cellCentroid(c);
          if (cen == null) continue;
          boolean land = (c.elevation >= sea);
          if (land) hasLand = true;
          float elevScore = land ? 1.0f : 0.4f;
          cands.add(new LabelCand(cen, elevScore, land));
        }
      }
      // If no candidates, add fallback samples across map bounds
      if (cands.isEmpty()) {
        cands.add(new LabelCand(new PVector((minX + maxX) * 0.5f, (minY + maxY) * 0.5f), 1.0f, true));
        cands.add(new LabelCand(new PVector(minX + worldW * 0.25f, minY + worldH * 0.25f), 0.6f, true));
        cands.add(new LabelCand(new PVector(minX + worldW * 0.75f, minY + worldH * 0.75f), 0.6f, true));
      }

      // randomly order, then sort so land comes first
      Collections.shuffle(cands);
      // sort by score descending (land higher)
      Collections.sort(cands, new Comparator<LabelCand>() {
        public int compare(LabelCand a, LabelCand b) { return Float.compare(b.score, a.score); }
      });

      ArrayList<MapLabel> newLabels = new ArrayList<MapLabel>();
      for (LabelCand cand : cands) {
        if (newLabels.size() >= target) break;
        // prefer land; we require land if available
        if (hasLand && !cand.land) continue;
        String name = randomLabelName();
        // estimate bounding radius for the label
        float rad = estimateLabelRadius(name, baseSize) + spacing;
        // avoid overlapping existing labels
        if (!labelSpotFree(cand.p.x, cand.p.y, rad, labels)) continue;
        // also avoid placing directly on top of newly placed arbitrary labels
        if (!labelSpotFree(cand.p.x, cand.p.y, rad, newLabels)) continue;
        // accept
        MapLabel lbl = new MapLabel(cand.p.x, cand.p.y, name);
        lbl.size = baseSize;
        newLabels.add(lbl);
      }

      // If still short, try a few random positions in the central area of the map
      int attempts = 0;
      while (newLabels.size() < target && newLabels.size() < 3 && attempts < 200) {
        attempts++;
        float px = random(minX + worldW * 0.25f, maxX - worldW * 0.25f);
        float py = random(minY + worldH * 0.25f, maxY - worldH * 0.25f);
        String name = randomLabelName();
        float rad = estimateLabelRadius(name, baseSize) + spacing;
        if (!labelSpotFree(px, py, rad, labels)) continue;
        if (!labelSpotFree(px, py, rad, newLabels)) continue;
        MapLabel lbl = new MapLabel(px, py, name);
        lbl.size = baseSize;
        newLabels.add(lbl);
      }

      // append to labels list
      labels.addAll(newLabels);
    }

    // Half-width of a label in world units at the given pixel size (average glyph width estimate).
    public float estimateLabelRadius(String text, float sizePx) {
      return text.length() * sizePx * 0.3f / max(1e-6f, viewport.zoom);
    }

    // False when a label of the list stands within r of the point.
    public boolean labelSpotFree(float x, float y, float r, ArrayList<MapLabel> labels) {
      for (MapLabel l : labels) {
        if (dist(x, y, l.x, l.y) < r) return false;
      }
      return true;
    }

    // Random evocative name generator (short)
    public String randomLabelName() {
      String[] syll = {"an","bar","bel","cal","dun","el","fal","gal","hal","ir","jor","kel","lor","mor","nar","or","per","quil","ran","sar","tor","ur","val","wen","yor","zan","ther","lin","mon","ros","ith","del","mir","tash","glen","fen","sta","ver","dul","kri","sha"};
      int parts = 2 + (int)random(0,2); // 2..3 syllables
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < parts; i++) {
        sb.append(syll[(int)random(syll.length)]);
      }
      String raw = sb.toString();
      if (raw.length() == 0) return "Label";
      return raw.substring(0,1).toUpperCase() + raw.substring(1).toLowerCase();
    }
  }

  // A Voronoi cell: the polygon around one site, with its biome and elevation.
  class Cell {
    int siteIndex;
    ArrayList<PVector> vertices;
    int biomeId;
    float elevation;

    Cell(int siteIndex, ArrayList<PVector> vertices, int biomeId) {
      this.siteIndex = siteIndex;
      this.vertices = vertices;
      this.biomeId = biomeId;
    }

    public void draw(PApplet app, boolean showBorders) {
      if (vertices == null || vertices.size() < 3) return;
      int col = color(230);
      if (biomeId >= 0 && biomeId < mapModel.biomeTypes.size()) col = mapModel.biomeTypes.get(biomeId).col;
      app.pushStyle();
      app.fill(col);
      if (showBorders) {
        app.stroke(180);
        app.strokeWeight(1.0f / viewport.zoom);
      } else {
        app.noStroke();
      }
      app.beginShape();
      for (PVector v : vertices) app.vertex(v.x, v.y);
      app.endShape(CLOSE);
      app.popStyle();
    }
  }

  // Builds the Voronoi cells of the sites a slice at a time, so the UI stays responsive.
  // Each cell is the world rectangle clipped by the bisectors of the nearby sites, found
  // through a grid of sites by position, ring by ring until no farther site can cut the cell.
  class VoronoiJob {
    MapModel model;
    ArrayList<Site> sites;
    ArrayList<Cell> oldCells;
    float defaultElevation;
    boolean keepProperties;
    ArrayList<Cell> outCells = new ArrayList<Cell>();
    int next = 0;
    int gridCols, gridRows;
    float binW, binH;
    ArrayList<ArrayList<Integer>> bins = new ArrayList<ArrayList<Integer>>();
    ArrayList<ArrayList<Cell>> oldBins = new ArrayList<ArrayList<Cell>>();

    VoronoiJob(MapModel model, ArrayList<Site> sites, ArrayList<Cell> oldCells, float defaultElevation, boolean keepProperties) {
      this.model = model;
      this.sites = sites;
      this.oldCells = oldCells;
      this.defaultElevation = defaultElevation;
      this.keepProperties = keepProperties;
      gridCols = gridRows = max(1, (int)sqrt(sites.size()));
      binW = (model.maxX - model.minX) / gridCols;
      binH = (model.maxY - model.minY) / gridRows;
      for (int b = 0; b < gridCols * gridRows; b++) bins.add(new ArrayList<Integer>());
      for (int i = 0; i < sites.size(); i++) {
        Site s = sites.get(i);
        bins.get(binRow(s.y) * gridCols + binCol(s.x)).add(i);
      }
      // The old cells by the bins their bounds overlap, so a site's old cell is looked up nearby.
      for (int b = 0; b < gridCols * gridRows; b++) oldBins.add(new ArrayList<Cell>());
      for (Cell o : oldCells) {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (PVector v : o.vertices) {
          x0 = min(x0, v.x); x1 = max(x1, v.x);
          y0 = min(y0, v.y); y1 = max(y1, v.y);
        }
        for (int r = binRow(y0); r <= binRow(y1); r++) {
          for (int c = binCol(x0); c <= binCol(x1); c++) oldBins.get(r * gridCols + c).add(o);
        }
      }
    }

    int binCol(float x) { return constrain(floor((x - model.minX) / binW), 0, gridCols - 1); }
    int binRow(float y) { return constrain(floor((y - model.minY) / binH), 0, gridRows - 1); }

    public void step(int maxSites, int maxMillis) {
      int start = millis();
      int count = 0;
      while (next < sites.size() && count < maxSites && millis() - start <= maxMillis) {
        outCells.add(buildCell(next));
        next++;
        count++;
      }
    }

    Cell buildCell(int i) {
      Site si = sites.get(i);
      ArrayList<PVector> poly = new ArrayList<PVector>();
      poly.add(new PVector(model.minX, model.minY));
      poly.add(new PVector(model.maxX, model.minY));
      poly.add(new PVector(model.maxX, model.maxY));
      poly.add(new PVector(model.minX, model.maxY));
      int cc = binCol(si.x), cr = binRow(si.y);
      for (int ring = 0; ; ring++) {
        int c0 = cc - ring, c1 = cc + ring, r0 = cr - ring, r1 = cr + ring;
        for (int r = max(0, r0); r <= min(gridRows - 1, r1); r++) {
          for (int c = max(0, c0); c <= min(gridCols - 1, c1); c++) {
            if (max(abs(c - cc), abs(r - cr)) != ring) continue;
            for (int j : bins.get(r * gridCols + c)) {
              if (j != i && !poly.isEmpty()) poly = model.clipPolygonWithHalfPlane(poly, si, sites.get(j));
            }
          }
        }
        if (c0 <= 0 && r0 <= 0 && c1 >= gridCols - 1 && r1 >= gridRows - 1) break;
        // A site outside the rings searched so far lies at least 'reach' away; it can only
        // cut the cell if it is closer than twice the farthest vertex.
        float reach = Float.MAX_VALUE;
        if (c0 > 0) reach = min(reach, si.x - (model.minX + c0 * binW));
        if (c1 < gridCols - 1) reach = min(reach, model.minX + (c1 + 1) * binW - si.x);
        if (r0 > 0) reach = min(reach, si.y - (model.minY + r0 * binH));
        if (r1 < gridRows - 1) reach = min(reach, model.minY + (r1 + 1) * binH - si.y);
        float far = 0;
        for (PVector v : poly) far = max(far, dist(si.x, si.y, v.x, v.y));
        if (reach >= 2 * far) break;
      }
      Cell cell = new Cell(i, poly, 0);
      cell.elevation = defaultElevation;
      if (keepProperties) {
        ArrayList<Cell> near = oldBins.get(binRow(si.y) * gridCols + binCol(si.x));
        cell.biomeId = model.sampleBiomeFromOldCells(near, si.x, si.y, 0);
        cell.elevation = model.sampleElevationFromOldCells(near, si.x, si.y, defaultElevation);
      }
      return cell;
    }

    public float progress() {
      return sites.isEmpty() ? 1.0f : next / (float) sites.size();
    }

    public boolean isDone() {
      return next >= sites.size();
    }
  }

  // The coast segments kept in a uniform grid by position, for fast distance queries.
  class CoastSpatialIndex {
    ArrayList<PVector[]> segments;
    float ox, oy, binW, binH;
    int cols, rows;
    ArrayList<ArrayList<PVector[]>> bins = new ArrayList<ArrayList<PVector[]>>();

    CoastSpatialIndex(ArrayList<PVector[]> segments) {
      this.segments = segments;
      float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
      for (PVector[] s : segments) {
        x0 = min(x0, min(s[0].x, s[1].x)); x1 = max(x1, max(s[0].x, s[1].x));
        y0 = min(y0, min(s[0].y, s[1].y)); y1 = max(y1, max(s[0].y, s[1].y));
      }
      cols = rows = max(1, (int)sqrt(segments.size()));
      ox = x0;
      oy = y0;
      binW = max(1e-6f, (x1 - x0) / cols);
      binH = max(1e-6f, (y1 - y0) / rows);
      for (int b = 0; b < cols * rows; b++) bins.add(new ArrayList<PVector[]>());
      for (PVector[] s : segments) {
        for (int r = binRow(min(s[0].y, s[1].y)); r <= binRow(max(s[0].y, s[1].y)); r++) {
          for (int c = binCol(min(s[0].x, s[1].x)); c <= binCol(max(s[0].x, s[1].x)); c++) bins.get(r * cols + c).add(s);
        }
      }
    }

    int binCol(float x) { return constrain(floor((x - ox) / binW), 0, cols - 1); }
    int binRow(float y) { return constrain(floor((y - oy) / binH), 0, rows - 1); }

    // Distance from a point to the nearest coast segment (Float.MAX_VALUE when there is none).
    public float nearestDist(float x, float y) {
      float best = Float.MAX_VALUE;
      if (segments.isEmpty()) return best;
      int cc = binCol(x), cr = binRow(y);
      for (int ring = 0; ; ring++) {
        int c0 = cc - ring, c1 = cc + ring, r0 = cr - ring, r1 = cr + ring;
        for (int r = max(0, r0); r <= min(rows - 1, r1); r++) {
          for (int c = max(0, c0); c <= min(cols - 1, c1); c++) {
            if (max(abs(c - cc), abs(r - cr)) != ring) continue;
            for (PVector[] s : bins.get(r * cols + c)) best = min(best, pointSegmentDist(x, y, s[0], s[1]));
          }
        }
        // Segments not yet visited lie beyond one of the searched block's inner sides.
        float reach = Float.MAX_VALUE;
        if (c0 > 0) reach = min(reach, x - (ox + c0 * binW));
        if (c1 < cols - 1) reach = min(reach, ox + (c1 + 1) * binW - x);
        if (r0 > 0) reach = min(reach, y - (oy + r0 * binH));
        if (r1 < rows - 1) reach = min(reach, oy + (r1 + 1) * binH - y);
        if (best <= reach) return best;
      }
    }

    float pointSegmentDist(float x, float y, PVector a, PVector b) {
      float dx = b.x - a.x, dy = b.y - a.y;
      float len2 = dx * dx + dy * dy;
      float t = (len2 > 0) ? constrain(((x - a.x) * dx + (y - a.y) * dy) / len2, 0, 1) : 0;
      return dist(x, y, a.x + t * dx, a.y + t * dy);
    }
  }

  // Draws the map's labels: the editor's labels, and the render view's styled labels
  // (arbitrary, zone, path and structure names) in screen pixels, with font and outline.
  class LabelRenderer {
    final MapModel model;
    HashMap<String, PFont> fonts = new HashMap<String, PFont>();

    LabelRenderer(MapModel model) {
      this.model = model;
    }

    public void drawLabels(PApplet app) {
      for (MapLabel l : model.labels) l.draw(app);
    }

    public void drawLabelsRender(PApplet app, RenderSettings s) { drawOnScreen(app, s, true, false, false, false); }
    public void drawZoneLabelsRender(PApplet app, RenderSettings s) { drawOnScreen(app, s, false, true, false, false); }
    public void drawPathLabelsRender(PApplet app, RenderSettings s) { drawOnScreen(app, s, false, false, true, false); }
    public void drawStructureLabelsRender(PApplet app, RenderSettings s) { drawOnScreen(app, s, false, false, false, true); }

    // All label kinds that s shows, on a transparent layer the size of the current canvas.
    public PGraphics buildLabelLayer(PApplet app, RenderSettings s) {
      PGraphics layer = app.createGraphics(app.g.width, app.g.height);
      layer.beginDraw();
      drawKinds(app, layer, s, s.showLabelsArbitrary, s.showLabelsZones, s.showLabelsPaths, s.showLabelsStructures);
      layer.endDraw();
      return layer;
    }

    public void warmLabelFonts(PApplet app, RenderSettings s) {
      for (String name : LABEL_FONT_OPTIONS) {
        for (float px : new float[] { s.labelSizeArbPx, s.labelSizeZonePx, s.labelSizePathPx, s.labelSizeStructPx }) {
          font(app, name, labelPx(s, px));
        }
      }
    }

    void drawOnScreen(PApplet app, RenderSettings s, boolean arbitrary, boolean zones, boolean paths, boolean structures) {
      app.pushMatrix();
      app.resetMatrix();
      app.pushStyle();
      drawKinds(app, app.g, s, arbitrary, zones, paths, structures);
      app.popStyle();
      app.popMatrix();
    }

    void drawKinds(PApplet app, PGraphics g, RenderSettings s, boolean arbitrary, boolean zones, boolean paths, boolean structures) {
      if (zones) {
        for (MapModel.MapZone z : model.zones) {
          float cx = 0, cy = 0;
          int n = 0;
          for (int ci : z.cells) {
            if (ci < 0 || ci >= model.cells.size()) continue;
            PVector c = model.cellCentroid(model.cells.get(ci));
            cx += c.x;
            cy += c.y;
            n++;
          }
          if (n > 0) drawText(app, g, s, z.name, cx / n, cy / n, s.labelSizeZonePx, 0, CENTER);
        }
      }
      if (paths) {
        for (Path p : model.paths) {
          if (p.name == null || p.name.length() == 0) continue;
          float half = 0;
          for (ArrayList<PVector> r : p.routes) for (int i = 0; i + 1 < r.size(); i++) half += PVector.dist(r.get(i), r.get(i + 1)) * 0.5f;
          pathWalk:
          for (ArrayList<PVector> r : p.routes) {
            for (int i = 0; i + 1 < r.size(); i++) {
              PVector a = r.get(i), b = r.get(i + 1);
              float len = PVector.dist(a, b);
              if (len < half) {
                half -= len;
                continue;
              }
              float t = (len > 0) ? half / len : 0;
              float angle = atan2(b.y - a.y, b.x - a.x);
              if (angle > HALF_PI || angle < -HALF_PI) angle += PI; // keep the text upright
              drawText(app, g, s, p.name, lerp(a.x, b.x, t), lerp(a.y, b.y, t), s.labelSizePathPx, angle, CENTER);
              break pathWalk;
            }
          }
        }
      }
      if (structures) {
        for (Structure st : model.structures) {
          if (st.name != null && st.name.length() > 0) drawText(app, g, s, st.name, st.x + st.size * 0.6f, st.y, s.labelSizeStructPx, 0, LEFT);
        }
      }
      if (arbitrary) {
        for (MapLabel l : model.labels) drawText(app, g, s, l.text, l.x, l.y, s.labelSizeArbPx, 0, CENTER);
      }
    }

    // Label size in screen pixels, scaled with zoom when the settings say so.
    float labelPx(RenderSettings s, float sizePx) {
      float scale = s.labelScaleWithZoom ? viewport.zoom / max(1e-6f, s.labelScaleRefZoom) : 1.0f;
      return max(1, sizePx * scale);
    }

    void drawText(PApplet app, PGraphics g, RenderSettings s, String text, float wx, float wy, float sizePx, float angle, int alignX) {
      if (text == null || text.length() == 0) return;
      float size = labelPx(s, sizePx);
      PVector p = viewport.worldToScreen(wx, wy, g.width, g.height);
      g.textFont(font(app, LABEL_FONT_OPTIONS[constrain(s.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1)], size));
      g.textSize(size);
      g.textAlign(alignX, CENTER);
      g.pushMatrix();
      g.translate(p.x, p.y);
      g.rotate(angle);
      if (s.labelOutlineAlpha01 > 0.0001f) {
        float w = s.labelOutlineSizePx * (s.labelOutlineScaleWithZoom ? size / max(1e-6f, sizePx) : 1.0f);
        g.fill(255, 255 * s.labelOutlineAlpha01);
        for (int k = 0; k < 8; k++) g.text(text, cos(k * QUARTER_PI) * w, sin(k * QUARTER_PI) * w);
      }
      g.fill(0);
      g.text(text, 0, 0);
      g.popMatrix();
    }

    PFont font(PApplet app, String name, float size) {
      String key = name + "@" + round(size);
      PFont f = fonts.get(key);
      if (f == null) {
        f = app.createFont(name, round(size));
        fonts.put(key, f);
      }
      return f;
    }
  }

  // Light on the relief, shared by the rendered light layer and the elevation overlay.
  static class ElevationRenderer {
    // Brightness 0..1 of a cell under a light from lightDir: the cell's surface normal comes from
    // the least-squares slope of the elevation towards its neighbours' centroids.
    static float computeLightForCell(MapModel model, int cellIndex, PVector lightDir) {
      model.ensureCellNeighborsComputed();
      Cell c = model.cells.get(cellIndex);
      PVector p = model.cellCentroid(c);
      float sxx = 0, sxy = 0, syy = 0, sxh = 0, syh = 0;
      for (int nb : model.cellNeighbors.get(cellIndex)) {
        Cell n = model.cells.get(nb);
        PVector q = model.cellCentroid(n);
        float dx = q.x - p.x, dy = q.y - p.y, dh = n.elevation - c.elevation;
        sxx += dx * dx;
        sxy += dx * dy;
        syy += dy * dy;
        sxh += dx * dh;
        syh += dy * dh;
      }
      float det = sxx * syy - sxy * sxy;
      float gx = 0, gy = 0;
      if (det > 1e-6f * sxx * syy) {
        gx = (syy * sxh - sxy * syh) / det;
        gy = (sxx * syh - sxy * sxh) / det;
      }
      PVector normal = new PVector(-gx, -gy, 1);
      normal.normalize();
      return constrain(normal.dot(lightDir), 0, 1);
    }

    // The legacy overlay's shading and elevation lines, with the coast contour lines for the water.
    static void drawOverlay(MapModel model, PApplet app, float seaLevel, boolean showElevationContours, boolean drawWater, boolean drawElevation,
                            boolean showWaterContours, boolean useLighting, float lightAzimuthDeg, float lightAltitudeDeg, int quantSteps) {
      model.drawElevationOverlayLegacy(app, seaLevel, showElevationContours, drawWater, drawElevation, false, useLighting, lightAzimuthDeg, lightAltitudeDeg, quantSteps);
      if (showWaterContours && drawWater) model.drawCoastContourLines(app, seaLevel, 2, 0.02f);
    }
  }

  enum ContourJobType {
    COAST_DISTANCE,
    ELEVATION_SAMPLE
  }
}
