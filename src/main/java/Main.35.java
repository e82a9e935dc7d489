import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Main extends PApplet {
  float seaLevel = -0.2f;

  class ZoneType {
    String name;
    int col;

    // Editable HSB (0..1)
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
      this.col = hsb01ToARGB(hue01, sat01, bri01, 1f);
    }
  }

  enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }

  class Site {
    float x, y; boolean selected;
    Site(float x, float y) { this.x=x; this.y=y; this.selected=false; }
    public void draw(PApplet app) {
      app.pushStyle();
      if (selected) {
        final float rPixels = 6.0f;
        float rWorld = rPixels / viewport.zoom;
        app.stroke(0);
        app.strokeWeight(1.0f / viewport.zoom);
        app.fill(240, 80, 80);
        app.ellipse(x, y, rWorld, rWorld);
      } else {
        final float rPixels = 1.0f;
        float rWorld = max(1.0f / viewport.zoom, rPixels / viewport.zoom);
        app.noStroke();
        app.fill(40);
        app.ellipse(x, y, rWorld, rWorld);
      }
      app.popStyle();
    }
  }

  class MapLabel {
    float x, y;
    String text;
    LabelTarget target = LabelTarget.FREE;
    float size = labelSizeDefault();
    String comment = "";

    MapLabel(float x, float y, String text) {
      this.x = x; this.y = y; this.text = text;
    }

    MapLabel(float x, float y, String text, LabelTarget target) {
      this(x, y, text);
      this.target = target;
    }

    public void draw(PApplet app) {
      if (app == null) return;
      if (text == null || text.length() == 0) return;
      float ts = size / max(0.000001f, viewport.zoom);
      app.pushStyle();
      app.fill(0);
      app.textAlign(CENTER, CENTER);
      app.textSize(ts);
      app.text(text, x, y);
      app.popStyle();
    }
  }

  class MapRenderer {
    private final MapModel model;

    private PGraphics coastLayer;
    private PGraphics zoneLayer;
    private PGraphics biomeLandLayer;
    private PGraphics biomeWaterLayer;
    private PGraphics elevationLightLayer;

    private final float[] hsbScratch = new float[3];

    // Invalidations
    boolean coastDirty = true;
    boolean biomeDirty = true;
    boolean zoneDirty = true;
    boolean lightDirty = true;

    boolean fontPrepNeeded = true;
    private int renderPrepCompleted = 0;
    private int renderPrepTotal = 0;

    private int[] cachedBiomeScaledColors = null;
    private int[] cachedBiomeSrcCols = null;
    private float cachedBiomeSatScale = -1f;
    private float cachedBiomeBriScale = -1f;

    private int[] cachedZoneStrokeColors = null;
    private int[] cachedZoneSrcCols = null;
    private float cachedZoneSatScale = -1f;
    private float cachedZoneBriScale = -1f;

    MapRenderer(MapModel model) {
      this.model = model;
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
      case 0: return "fonts";
      case 1: return "coastlines";
      case 2: return "biomes";
      case 3: return "zones";
      case 4: return "elevation light";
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
      if (fontPrepNeeded) return 0;
      if (coastDirty) return 1;
      if (biomeDirty) return 2;
      if (zoneDirty) return 3;
      if (lightDirty) return 4;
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
      case 0:
        warmLabelFonts(app, s);
        fontPrepNeeded = false;
        renderPrepCompleted++;
        break;
      case 1:
        ensureCoastLayer(app, s, seaLevel);
        coastDirty = false;
        renderPrepCompleted++;
        break;
      case 2:
        ensureBiomeLayer(app, s);
        biomeDirty = false;
        renderPrepCompleted++;
        break;
      case 3:
        ensureZoneLayer(app, s);
        zoneDirty = false;
        renderPrepCompleted++;
        break;
      case 4:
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

    private class SegInfo {
      PVector a, b;
      PVector origA, origB;
      float w;
      int col;
      int zoneId;
      SegInfo(PVector a, PVector b, PVector origA, PVector origB, float w, int col, int zoneId) {
        this.a = a; this.b = b; this.origA = origA; this.origB = origB; this.w = w; this.col = col; this.zoneId = zoneId;
      }
    }

    private class CapInfo {
      SegInfo seg;
      boolean atStart; // true = cap at seg.a, false = cap at seg.b
      float r;
      int col;
      CapInfo(SegInfo seg, boolean atStart, float r, int col) {
        this.seg = seg; this.atStart = atStart; this.r = r; this.col = col;
      }
    }
  }

  class MapModel {
    class MapZone {
      String name;
      int col;
      float hue01=0f;
      float sat01 = 0.5f;
      float bri01 = 0.9f;
      String comment = "";

      ArrayList<Integer> cells = new ArrayList<Integer>();

      MapZone(String name, int col) {
        this.name = name;

        float[] hsb = rgbToHSB(col);
        float[] hb  = zoneBaseSatBri();
        this.hue01 = hsb[0];
        this.sat01 = hb[0];
        this.bri01 = hb[1];

        this.col = hsb01ToARGB(this.hue01, this.sat01, this.bri01, 1f);
      }

      public void updateColorFromHSB() {
        this.col = hsb01ToARGB(hue01, ZONE_BASE_SAT, ZONE_BASE_BRI, 1f);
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
    float voronoiProgress = 0;
    final int VORONOI_BATCH = 120;

    HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();
    HashMap<String, ArrayList<String>> snapAdj = new HashMap<String, ArrayList<String>>();

    MapRenderer renderer;

    MapModel() {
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
  }
}
