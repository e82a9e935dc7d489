import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {
    
    // =========================================================
    // Shared Globals
    // =========================================================

    Viewport viewport;                  // camera/viewport manager

    // Path selection state
    int selectedPathIndex = -1;  // index of selected path in MapModel.paths (-1 = none)

    // Sea level threshold used to classify water
    float seaLevel = -0.2f;

    // Slope workflow (Path tool)
    float flattestSlopeBias = 0.0f;      // how strongly to prefer flat steps (applied to edge weights)

    // For snapping/pathing: penalize routes that cross deep water (elevation < seaLevel)
    // When true, edges touching water are heavily penalized so paths follow hills/land.
    boolean pathAvoidWater = false;   // default OFF

    // Path search safety controls (graph snapping)
    // Limit runaway expansions on very large graphs
    int PATH_MAX_EXPANSIONS = 4000;
    // Enable bidirectional search for long paths
    boolean PATH_BIDIRECTIONAL = true;

    // =========================================================
    // Geometry: Site (position and selection state)
    // =========================================================
    class Site {
        float x, y;
        boolean selected; // UI selection (red)

        Site(float x, float y) {
            this.x = x;
            this.y = y;
            this.selected = false;
        }

        // Draw in world space with zoom compensation to keep a minimum pixel size
        public void draw(PApplet app) {
            app.pushStyle();
            if (selected) {
                // Red, slightly larger when selected
                float rPixels = 6f;
                float rWorld = rPixels / viewport.zoom;
                app.stroke(0);
                app.strokeWeight(1.0f / viewport.zoom);
                app.fill(240, 80, 80);
                app.ellipse(x, y, rWorld, rWorld);
            } else {
                // Dark gray; keep a small min pixel size for visibility at low zoom
                float rPixels = 1f;
                float rWorld = max(1f / viewport.zoom, (float)rPixels / viewport.zoom);
                app.noStroke();
                app.fill(40);
                app.ellipse(x, y, rWorld, rWorld);
            }
            app.popStyle();
        }
    }

    class MapModel {
        // Core geometry
        ArrayList<Site> sites = new ArrayList<Site>();
        ArrayList<Cell> cells = new ArrayList<Cell>();
        ArrayList<Path> paths = new ArrayList<Path>();
        // Cell adjacency cache (by index)
        ArrayList<ArrayList<Integer>> cellNeighbors = new ArrayList<ArrayList<Integer>>();

        // Pathfinding performance counters
        float lastPathfindMs = 0f;
        int lastPathfindExpanded = 0;
        int lastPathfindLength = 0;
        boolean lastPathfindHit = false;
        float lastSnapBuildMs = 0f;
        int lastSnapNodeCount = 0;
        int lastSnapEdgeCount = 0;

        // Snapping graph: vertices keyed by quantized coords; simple adjacency
        boolean snapDirty = true;
        HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();
        HashMap<String, ArrayList<String>> snapAdj = new HashMap<String, ArrayList<String>>();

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
    }
}
