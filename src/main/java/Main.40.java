import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import processing.core.PApplet;
import processing.core.PVector;

public class Main extends PApplet {

 boolean useDefaultPathNames = false;

// =============================================================================
// DATA STRUCTURE CLASSES
// Contains model/data types used by the simulation.
// =============================================================================

  // PathTypePreset: hardcoded path type baseline used to auto-populate MapModel.pathTypes.
  class PathTypePreset {
    String name;
    int col;
    float weightPx;
    float minWeightPx;
    PathRouteMode routeMode;
    float slopeBias;
    boolean avoidWater;
    boolean taperOn;

    // Preset holds route-mode/catalogue defaults.
    PathTypePreset(String nm, int c, float w, float minW, PathRouteMode m, float sb, boolean aw, boolean taper) {
      name = nm;
      col = c;
      weightPx = w;
      minWeightPx = minW;
      routeMode = m;
      slopeBias = sb;
      avoidWater = aw;
      taperOn = taper;
    }
  }

  // Routing mode used by path types.
  enum PathRouteMode { ENDS, PATHFIND }
  // MapModel: central store for paths and path types.

  class MapModel {
    // Path collections
    ArrayList<Path> paths = new ArrayList<Path>();
    ArrayList<PathType> pathTypes = new ArrayList<PathType>();

    // Snap cache
    boolean snapDirty = true;
    HashMap<String, PVector> snapNodes = new HashMap<String, PVector>();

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

      if (Main.this.segmentsIntersect(e0, e1, p0, p1, eps)) return true;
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

  class SegmentHit {
    PVector a;
    PVector b;
    PVector p;
    int pathIndex = -1;
    int routeIndex = -1;
    int segmentIndex = -1;
    int cellA = -1;
    int cellB = -1;
  }
}
}
