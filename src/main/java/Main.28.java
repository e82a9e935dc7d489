import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Main extends PApplet {

Viewport viewport;

Tool currentTool = Tool.EDIT_SITES;
float seaLevel = -0.20f;


class ZoneType {
  String name;
  int col;

  // Cached HSB in [0..1].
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
    rgbToHSB01(c, hsb);
    hue01 = hsb[0];
    sat01 = hsb[1];
    bri01 = hsb[2];
  }

  public void updateColorFromHSB() {
    col = hsb01ToARGB(hue01, sat01, bri01, 1.0f);
  }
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


// ------------------- Structures -------------------
enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }

class Site {

  float x, y;
  boolean selected;

  Site(float x, float y) {
    this.x = x;
    this.y = y;
    this.selected = false;
  }

  public void draw(PApplet app) {
    app.pushStyle();
    if (selected) {
      float rPixels = 6;
      float rWorld = rPixels / viewport.zoom;
      app.stroke(0);
      app.strokeWeight(1.0f / viewport.zoom);
      app.fill(240, 80, 80);
      app.ellipse(x, y, rWorld, rWorld);
    } else {
      float rPixels = 1;
      float rWorld = max(1.0f / viewport.zoom, rPixels / viewport.zoom);
      app.noStroke();
      app.fill(40);
      app.ellipse(x, y, rWorld, rWorld);
    }
    app.popStyle();
  }
}
class IntRect {
  int x, y, w, h;

  IntRect() {
  }
  IntRect(int x, int y, int w, int h) {
    this.x=x;
    this.y=y;
    this.w=w;
    this.h=h;
  }
  public boolean contains(int px, int py) {
    return px>=x && px<=x+w && py>=y && py<=y+h;
  }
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

class PathRowLayout {
  int index;
  IntRect selectRect;
  IntRect nameRect;
  IntRect delRect;
  IntRect typeRect;
  int statsY;
  int statsH;
}

enum PathRouteMode { ENDS, PATHFIND }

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
  private float biomeLayerZoom = -1;
  private float biomeLayerCenterX = Float.MAX_VALUE, biomeLayerCenterY = Float.MAX_VALUE;
  private int biomeLayerW = -1, biomeLayerH = -1;
  private int biomeLayerCellCount = -1;
  private int biomeLayerBiomeCount = -1;

  // Cached biome outline edges + separate border layers for water/land.
  private ArrayList<PVector[]> cachedBiomeOutlineEdges = new ArrayList<PVector[]>();
  private ArrayList<Integer> cachedBiomeOutlineBiomes = new ArrayList<Integer>();
  private ArrayList<Boolean> cachedBiomeOutlineUnderwater = new ArrayList<Boolean>();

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
  private float elevationLightZoom = -1;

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

  private HashMap<String, PImage> patternCache = new HashMap<String, PImage>();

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
}
}
