import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
  float seaLevel = -0.2f;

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

    ZonePreset(String name, int col) {
      this.name = name;
      this.col = col;
    }
  }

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


  class MapModel {
    // World bounds
    float minX = 0, minY = 0, maxX = 1, maxY = 1;

    // Data structures
    ArrayList<Site> sites = new ArrayList<Site>();
    ArrayList<Cell> cells = new ArrayList<Cell>();
    ArrayList<Path> paths = new ArrayList<Path>();
    ArrayList<PathType> pathTypes = new ArrayList<PathType>();
    // Biome types (terrain types). biomeTypes may be empty.
    // Biome type 0 is reserved as "no biome" (None).
    ArrayList<ZoneType> biomeTypes = new ArrayList<ZoneType>();
    // Political zones.
    ArrayList<MapZone> zones = new ArrayList<MapZone>();
    // Biome pattern file names.
    ArrayList<String> biomePatternFiles = new ArrayList<String>();
    int biomePatternCount = 1;


    // Cell adjacency. Used for zone generation.
    ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

    class MapZone {
      String name;
      int col;
      float hue01 = 0.0f;
      float sat01 = 0.50f;
      float bri01 = 0.90f;
      String comment = "";
      ArrayList<Integer> cells = new ArrayList<Integer>();

      MapZone(String name, int col) {
        this.name = name;
        float[] hsb = rgbToHSB(col);
        float[] sb = zoneBaseSatBri();
        this.hue01 = hsb[0];
        this.sat01 = sb[0];
        this.bri01 = sb[1];
        this.col = hsb01ToARGB(this.hue01, this.sat01, this.bri01, 1.0f);
      }

      public void updateColorFromHSB() {
        col = hsb01ToARGB(hue01, 0.78f, 0.90f, 1.0f);
        sat01 = 0.78f;
        bri01 = 0.90f;
      }
    }

    MapRenderer renderer;

// ---- Contour helpers (wiggly elevation contours) ----
class ContourGrid {
  float[][] v;
  int cols, rows;
  float dx, dy;
  float ox, oy;
  float min, max;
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
  }

}
