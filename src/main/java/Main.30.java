import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Main extends PApplet {

  Viewport viewport;

  class ZoneType {
    String name;
    int col;
    // Cached HSB components in 0..1 ranges.
    float hue01, sat01, bri01;
    // Index of the pattern used for this zone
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
      this.col = hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }
  }
  enum RenderFillType { RENDER_FILL_COLOR, RENDER_FILL_PATTERN, RENDER_FILL_PATTERN_BG }
  class MapRenderer {
    private final MapModel model;
    private java.util.ArrayList<PVector[]> cachedBiomeOutlineEdges = new java.util.ArrayList<PVector[]>();
    private java.util.ArrayList<Integer> cachedBiomeOutlineBiomes = new java.util.ArrayList<Integer>();
    private java.util.ArrayList<Boolean> cachedBiomeOutlineUnderwater = new java.util.ArrayList<Boolean>();
    private int cachedBiomeOutlineCellCount = -1;
    private int cachedBiomeOutlineChecksum = 0;
    private float cachedBiomeOutlineSeaLevel = Float.MAX_VALUE;
    private PGraphics coastLayer;
    private PGraphics biomeOutlineLayerLand;
    private PGraphics biomeOutlineLayerWater;
    private PGraphics cellBorderLayer;
    private PGraphics elevationLightLayer;
    private PGraphics elevationLineLayer;
    private PGraphics waterDetailLayer;
    private PImage noiseTex;
    boolean elevationLineDirty = true;
    private java.util.HashMap<String, PImage> patternCache = new java.util.HashMap<String, PImage>();

    MapRenderer(MapModel model) {
      this.model = model;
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

  }
}
