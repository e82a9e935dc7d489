import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Consumer;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
  // ==========================
  // DATA MODEL
  // ==========================

  
  boolean useDefaultPathNames = false;

class MapModel {
  // current world bounds
  float minX = 0, minY = 0, maxX = 1, maxY = 1;

  ArrayList<Cell> cells = new ArrayList<Cell>();

  ArrayList<Path> paths = new ArrayList<Path>();
  // Named zones (groups of cells)
  ArrayList<MapZone> zones = new ArrayList<MapZone>();
  // Cached cell neighbors (shared-edge adjacency)
  ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();
  // POI/structure markers
  ArrayList<Structure> structures = new ArrayList<Structure>();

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
      // Take the hue from the incoming color, use the zone base saturation/brightness and sync the color
      float[] c = rgbToHSB(col);
      float[] sb = zoneBaseSatBri();
      this.hue01 = c[0];
      this.sat01 = sb[0];
      this.bri01 = sb[1];
      this.col = hsb01ToARGB(hue01, sat01, bri01, 1.0f);
    }

    public void updateColorFromHSB() {
      // Use locked saturation/brightness and regenerate col
      col = hsb01ToARGB(hue01, 0.78f, 0.90f, 1.0f);
      sat01 = 0.78f;
      bri01 = 0.90f;
    }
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
  }

}
