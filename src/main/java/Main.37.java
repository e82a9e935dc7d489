import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
  // Canvas viewport
  Viewport viewport;

  enum ContourJobType {
    COAST_DISTANCE,
    ELEVATION_SAMPLE
  }

  
  // Contour drawing (legacy map data rendering)
  class MapModel {
    MapRenderer renderer;

    float minX = 0;
    float minY = 0;
    float maxX = 1;
    float maxY = 1;
    ArrayList<Cell> cells = new ArrayList<Cell>();

    // Cached coastline distance grid (recomputed only when dependencies change)
    ContourGrid cachedCoastGrid = null;
    CoastSpatialIndex cachedCoastIndex = null;
    float cachedCoastSeaLevel = Float.MAX_VALUE;
    int cachedCoastCols = 0, cachedCoastRows = 0;
    int cachedCoastCellCount = -1;

    boolean coastCacheValid = false;

    // Cached elevation grid (recomputed only when dependencies change)
    ContourGrid cachedElevationGrid = null;
    float cachedElevationSeaLevel = Float.MAX_VALUE;
    int cachedElevationCols = 0, cachedElevationRows = 0;
    int cachedElevationCellCount = -1;
    boolean elevationCacheValid = false;

    // Background/time-sliced contour jobs (non-blocking path)
    ContourJob coastJob = null;
    ContourJob elevationJob = null;

    // Adjacency based on shared edges
    ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

    // --- Snap graph nodes ---
    HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();

    class ContourGrid {
      float[][] v;
      int cols, rows;
      float dx, dy;
      float ox, oy;
      float min, max;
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

  }
  
}
