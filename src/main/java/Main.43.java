import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {

  float seaLevel = -0.2f;

  // ============================================================
  // MapModel
  // ============================================================
  class MapModel {
    ArrayList<Cell> cells = new ArrayList<Cell>();       // indexed by cell id

    // region types
    ArrayList<ZoneType> biomeTypes = new ArrayList<ZoneType>();

    class MapZone {
      String name;
      int col;

      float hue01 = 0;
      float sat01 = 0.5f;
      float bri01 = 0.9f;

      String comment = "";

      ArrayList<Integer> cells = new ArrayList<Integer>();

      MapZone(String name, int col) {
        this.name = name;

        float[] hsb = rgbToHSB(col);
        float[] sb = zoneBaseSatBri();

        this.hue01 = hsb[0];
        this.sat01 = sb[0];
        this.bri01 = sb[1];

        this.col = hsb01ToARGB(hue01, sat01, bri01, 1);
      }

      public void updateColorFromHSB() {
        col = hsb01ToARGB(hue01, 0.78f, 0.9f, 1);
        sat01 = 0.78f;
        bri01 = 0.9f;
      }
    }

    ArrayList<MapZone> zones = new ArrayList<MapZone>();      // indexed by zone id

    // helpers (filled after neighbors computed)
    ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

    // set whenever biome data changes
    boolean snapDirty = true;

    MapRenderer renderer;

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

  }
}
