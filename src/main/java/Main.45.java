import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {

  // --- Global editor defaults ---
  // When true, newly-created structures will receive names like "Town <n>" by default.
  // Turn this off for arbitrary structures and rely on editing structures in-place.
  boolean useDefaultStructureNames = false;

  int PATH_MAX_EXPANSIONS = 4000;

  float seaLevel           = -0.20f;
  float flattestSlopeBias  =  0.0f;
  boolean pathAvoidWater   = false;

  enum StructureSnapMode { NONE, NEXT_TO_PATH, ON_PATH }

  // ---------------- Structure shapes ----------------
  enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }

  // Data
  class MapModel {
    float minX = 0, minY = 0, maxX = 1, maxY = 1;
    ArrayList<Cell> cells = new ArrayList<Cell>();
    ArrayList<Path> paths = new ArrayList<Path>();
    ArrayList<MapZone> zones = new ArrayList<MapZone>();
    // Precomputed neighbor adjacency: for each cell index, list of neighbor cell indices
    ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

    class MapZone {
      String   name;
      int      col;
      float    hue01 = 0f, sat01 = 0.5f, bri01 = 0.9f; // store zone color in HSB (0..1)
      String   comment = "";
      ArrayList<Integer> cells = new ArrayList<Integer>();

      MapZone(String nm, int c){
        name = nm;
        float[] hsb = rgbToHSB(c);
        float[] sb = zoneBaseSatBri();
        hue01 = hsb[0];
        sat01 = sb[0];
        bri01 = sb[1];
        // recompute color to match base mapping (so the swatch matches drawn zone fill)
        col = hsb01ToARGB(hue01, sat01, bri01, 1f);
      }

      // Recompute stored 'col' from HSB01 so swatches match shading during zone drawing.
      // Use a moderately strong saturation and a brighter value so the swatch reads clearly.
      public void updateColorFromHSB(){
        col = hsb01ToARGB(hue01, 0.78f, 0.9f, 1.0f);
        sat01 = 0.78f; bri01 = 0.9f;
      }
    }

    ArrayList<Structure> structures = new ArrayList<>();

    // Arbitrary (non-structure, non-path) labels
    ArrayList<MapLabel> labels = new ArrayList<MapLabel>();

    // Debug: last pathfinding approx steps count
    int lastPathfindExpanded = 0;

    // snapNodes: cleaned vertex set, snapAdj: adjacency built by snapping nearby vertices
    HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();
    HashMap<String, ArrayList<String>> snapAdj = new HashMap<String, ArrayList<String>>();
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

          float edgeLen = distSq(p, np);
          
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

    // Queue entry: g = cost so far, f = priority (g plus weighted heuristic)
    class NodeDist implements Comparable<NodeDist>{
      String k; float g; float f;
      NodeDist(String kk, float gg, float ff){ k = kk; g = gg; f = ff; }
      public int compareTo(NodeDist o){ return Float.compare(this.f, o.f); }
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
      String name = raw.substring(0,1).toUpperCase() + raw.substring(1).toLowerCase();
      return name;
    }
  }

  // MapLabel: point-anchored text label that can be rendered like structure labels
  class MapLabel {
    float x, y;
    String text;
    LabelTarget target = LabelTarget.FREE; // FREE for arbitrary, other values if attached
    float size = labelSizeDefault(); // text size (px)
    String comment = "";

    MapLabel(float x, float y, String text) {
      this.x = x; this.y = y; this.text = text;
    }

    // constructor used when attaching to specific targets
    MapLabel(float x, float y, String text, LabelTarget target) {
      this(x, y, text);
      this.target = target;
    }

    public void draw(PApplet parent) {
      if (parent == null) return;
      if (text == null || text.length() == 0) return;
      // convert desired label text size (px) into world units so text remains
      // the requested screen pixel size under current viewport.zoom
      float ts = size / max(1e-6f, viewport.zoom);
      parent.pushStyle();
      parent.fill(0);
      parent.textAlign(CENTER, CENTER);
      parent.textSize(ts);
      parent.text(text, x, y);
      parent.popStyle();
    }
  }

} // end Main
