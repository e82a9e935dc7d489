import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class Main extends PApplet {

  Viewport viewport;
  MapModel mapModel;

  int selectedPathIndex = -1;



  RenderSettings renderSettings = new RenderSettings();
  float seaLevel = -0.20f;

  class ZoneType {
    String name; int col;

    float hue01 = 0, sat01 = 0, bri01 = 0;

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

  class MapLabel {
    float x, y;
    String text;
    LabelTarget target = LabelTarget.FREE;
    float size = labelSizeDefault();
    String comment = "";

    MapLabel(float x, float y, String text) {
      this.x = x;
      this.y = y;
      this.text = text;
    }

    MapLabel(float x, float y, String text, LabelTarget target) {
      this(x, y, text);
      this.target = target;
    }

    public void draw(PApplet app) {
      if (app == null) return;
      if (text == null || text.length() == 0) return;

      // keep the on-screen text size constant regardless of zoom
      float ts = size / max(0.000001f, viewport.zoom);

      app.pushStyle();
      app.fill(0);
      app.textAlign(CENTER, CENTER);
      app.textSize(ts);
      app.text(text, x, y);
      app.popStyle();
    }
  }

public ArrayList<PVector> structureOutline(Structure s) {
  ArrayList<PVector> pts = new ArrayList<PVector>();
  if (s == null) return pts;

  float r = s.size;
  float asp = max(0.1f, s.aspect);
  float cosA = cos(s.angle);
  float sinA = sin(s.angle);

  // rotates a local offset by the structure angle and moves it to the structure position
  class Rot {
    PVector pt(float dx, float dy) {
      float rx = dx * cosA - dy * sinA;
      float ry = dx * sinA + dy * cosA;
      return new PVector(s.x + rx, s.y + ry);
    }
  }
  Rot rot = new Rot();

  switch (s.shape) {
    case RECTANGLE: {
      float w = r;
      float h = r / asp;
      float[][] corners = {
        {-w * 0.5f, -h * 0.5f},
        { w * 0.5f, -h * 0.5f},
        { w * 0.5f,  h * 0.5f},
        {-w * 0.5f,  h * 0.5f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
    case ELLIPSE: {
      int segments = 24;
      float rx = r * 0.5f;
      float ry = (r / asp) * 0.5f;
      for (int i = 0; i < segments; i++) {
        float a = TWO_PI * i / segments;
        float cx = cos(a) * rx;
        float cy = sin(a) * ry;
        pts.add(rot.pt(cx, cy));
      }
      break;
    }
    case TRIANGLE: {
      float w = r;
      float h = (r / asp) * 0.866f;
      float[][] corners = {
        {-w * 0.5f, h * 0.333f},
        { w * 0.5f, h * 0.333f},
        { 0.0f,     -h * 0.666f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
    case HEXAGON: {
      float rad = r * 0.5f;
      for (int k = 0; k < 6; k++) {
        float a = radians(60 * k);
        float cx = cos(a) * rad;
        float cy = sin(a) * rad / asp;
        pts.add(rot.pt(cx, cy));
      }
      break;
    }
    default: {
      float w = r;
      float h = r / asp;
      float[][] corners = {
        {-w * 0.5f, -h * 0.5f},
        { w * 0.5f, -h * 0.5f},
        { w * 0.5f,  h * 0.5f},
        {-w * 0.5f,  h * 0.5f}
      };
      for (float[] c : corners) pts.add(rot.pt(c[0], c[1]));
      break;
    }
  }
  return pts;
}

  public float elevationAtPoint(float x, float y) {
    if (mapModel == null) return 0.0f;
    return mapModel.sampleElevationAt(x, y, seaLevel);
  }

  public JSONArray ringFromVertices(ArrayList<PVector> verts) {
    return ringFromVertices(verts, false);
  }

  public JSONArray ringFromVertices(ArrayList<PVector> verts, boolean includeZ) {
    JSONArray ring = new JSONArray();
    if (verts == null || verts.size() < 3) return ring;

    for (PVector v : verts) {
      JSONArray p = new JSONArray();
      p.append(v.x);
      p.append(v.y);
      if (includeZ) p.append(elevationAtPoint(v.x, v.y));
      ring.append(p);
    }

    // close the ring if the last vertex differs from the first
    PVector first = verts.get(0);
    PVector last = verts.get(verts.size() - 1);
    if (abs(first.x - last.x) > 0.000001f || abs(first.y - last.y) > 0.000001f) {
      JSONArray p = new JSONArray();
      p.append(first.x);
      p.append(first.y);
      if (includeZ) p.append(elevationAtPoint(first.x, first.y));
      ring.append(p);
    }

    return ring;
  }

  public boolean samePoint(PVector a, PVector b) {
    if (mapModel == null) return false;
    return mapModel.keyFor(a.x, a.y).equals(mapModel.keyFor(b.x, b.y));
  }

  public ArrayList<ArrayList<PVector>> mergedPolygonsFromCells(ArrayList<Integer> cellIdxs) {
    ArrayList<ArrayList<PVector>> rings = new ArrayList<ArrayList<PVector>>();
    if (mapModel == null || mapModel.cells == null || cellIdxs == null) return rings;

    class Edge { PVector a, b; Edge(PVector a, PVector b) { this.a = a; this.b = b; } }
    HashMap<String, Edge> boundary = new HashMap<String, Edge>();

    // edges shared by two selected cells cancel out, leaving only the outer boundary
    for (int ci : cellIdxs) {
      if (ci < 0 || ci >= mapModel.cells.size()) continue;
      Cell c = mapModel.cells.get(ci);
      if (c == null || c.vertices == null || c.vertices.size() < 2) continue;

      int vn = c.vertices.size();
      for (int i = 0; i < vn; i++) {
        PVector a = c.vertices.get(i);
        PVector b = c.vertices.get((i + 1) % vn);
        String ka = mapModel.keyFor(a.x, a.y);
        String kb = mapModel.keyFor(b.x, b.y);
        String key = (ka.compareTo(kb) <= 0) ? (ka + "|" + kb) : (kb + "|" + ka);
        if (boundary.containsKey(key)) boundary.remove(key);
        else boundary.put(key, new Edge(a, b));
      }
    }

    ArrayList<Edge> edges = new ArrayList<Edge>(boundary.values());
    boolean[] used = new boolean[edges.size()];

    // chain boundary edges into closed rings
    for (int ei = 0; ei < edges.size(); ei++) {
      if (used[ei]) continue;
      Edge e = edges.get(ei);
      ArrayList<PVector> ring = new ArrayList<PVector>();
      ring.add(e.a); ring.add(e.b);
      used[ei] = true;
      PVector start = e.a;
      PVector cur = e.b;

      boolean closed = false;
      while (!closed) {
        int nextIdx = -1; boolean reverse = false;
        for (int j = 0; j < edges.size(); j++) {
          if (used[j]) continue;
          Edge cand = edges.get(j);
          if (samePoint(cand.a, cur)) { nextIdx = j; reverse = false; break; }
          if (samePoint(cand.b, cur)) { nextIdx = j; reverse = true; break; }
        }
        if (nextIdx == -1) break;
        Edge ne = edges.get(nextIdx);
        used[nextIdx] = true;
        PVector nxt = reverse ? ne.a : ne.b;
        if (reverse) { PVector tmp = ne.a; ne.a = ne.b; ne.b = tmp; }
        if (samePoint(nxt, start)) closed = true;
        ring.add(nxt);
        cur = nxt;
        if (ring.size() > 100000) break;
      }
      if (ring.size() >= 4) rings.add(ring);
    }

    return rings;
  }

  public float[] elevationStatsForCells(ArrayList<Integer> cellIdxs) {
    if (cellIdxs == null || mapModel == null || mapModel.cells == null) return null;
    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    float sum = 0;
    int count = 0;
    for (int ci : cellIdxs) {
      if (ci < 0 || ci >= mapModel.cells.size()) continue;
      Cell c = mapModel.cells.get(ci);
      if (c == null) continue;
      float ev = c.elevation;
      minV = min(minV, ev);
      maxV = max(maxV, ev);
      sum += ev;
      count++;
    }
    if (count == 0) return null;
    return new float[] { minV, maxV, sum / count };
  }

  public float[] elevationStatsForPoints(ArrayList<PVector> pts) {
    if (pts == null || mapModel == null) return null;
    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    float sum = 0;
    int count = 0;
    for (PVector p : pts) {
      if (p == null) continue;
      float ev = elevationAtPoint(p.x, p.y);
      minV = min(minV, ev);
      maxV = max(maxV, ev);
      sum += ev;
      count++;
    }
    if (count == 0) return null;
    return new float[] { minV, maxV, sum / count };
  }

  public String exportGeoJson() {
    try {
      JSONObject root = new JSONObject();
      root.setString("type", "FeatureCollection");
      JSONArray features = new JSONArray();

      if (mapModel != null && mapModel.zones != null && mapModel.cells != null) {
        for (int zi = 0; zi < mapModel.zones.size(); zi++) {
          MapModel.MapZone z = mapModel.zones.get(zi);
          if (z == null || z.cells == null || z.cells.isEmpty()) continue;

          ArrayList<ArrayList<PVector>> rings = mergedPolygonsFromCells(z.cells);
          if (rings == null || rings.isEmpty()) continue;

          JSONArray polys = new JSONArray();
          for (ArrayList<PVector> r : rings) {
            JSONArray ring = ringFromVertices(r, true);
            if (ring.size() == 0) continue;
            JSONArray poly = new JSONArray();
            poly.append(ring);
            polys.append(poly);
          }
          if (polys.size() == 0) continue;

          float[] stats = elevationStatsForCells(z.cells);

          JSONObject geom = new JSONObject();
          geom.setString("type", "MultiPolygon");
          geom.setJSONArray("coordinates", polys);

          JSONObject props = new JSONObject();
          props.setString("category", "zone");
          props.setInt("zoneIndex", zi);
          props.setString("name", z.name != null ? z.name : "");
          props.setString("comment", z.comment != null ? z.comment : "");
          if (stats != null) {
            props.setFloat("elevMin", stats[0]);
            props.setFloat("elevMax", stats[1]);
            props.setFloat("elevMean", stats[2]);
          }

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.cells != null && mapModel.biomeTypes != null && !mapModel.biomeTypes.isEmpty()) {
        int biomeCount = mapModel.biomeTypes.size();
        for (int bid = 1; bid < biomeCount; bid++) {
          ArrayList<Integer> cellIdxs = new ArrayList<Integer>();
          for (int ci = 0; ci < mapModel.cells.size(); ci++) {
            Cell c = mapModel.cells.get(ci);
            if (c == null) continue;
            if (c.biomeId == bid) cellIdxs.add(ci);
          }
          if (cellIdxs.isEmpty()) continue;

          ArrayList<ArrayList<PVector>> rings = mergedPolygonsFromCells(cellIdxs);
          if (rings == null || rings.isEmpty()) continue;

          JSONArray polys = new JSONArray();
          for (ArrayList<PVector> r : rings) {
            JSONArray ring = ringFromVertices(r, true);
            if (ring.size() == 0) continue;
            JSONArray poly = new JSONArray();
            poly.append(ring);
            polys.append(poly);
          }
          if (polys.size() == 0) continue;

          float[] stats = elevationStatsForCells(cellIdxs);

          JSONObject geom = new JSONObject();
          geom.setString("type", "MultiPolygon");
          geom.setJSONArray("coordinates", polys);

          JSONObject props = new JSONObject();
          props.setString("category", "biome");
          props.setInt("biomeIndex", bid);
          ZoneType zt = mapModel.biomeTypes.get(bid);
          props.setString("name", zt != null && zt.name != null ? zt.name : "");
          props.setString("comment", "");
          if (stats != null) {
            props.setFloat("elevMin", stats[0]);
            props.setFloat("elevMax", stats[1]);
            props.setFloat("elevMean", stats[2]);
          }

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.paths != null) {
        for (int pi = 0; pi < mapModel.paths.size(); pi++) {
          Path p = mapModel.paths.get(pi);
          if (p == null || p.routes == null) continue;

          for (int ri = 0; ri < p.routes.size(); ri++) {
            ArrayList<PVector> seg = p.routes.get(ri);
            if (seg == null || seg.size() < 2) continue;

            JSONArray coords = new JSONArray();
            for (PVector v : seg) {
              if (v == null) continue;
              JSONArray pt = new JSONArray();
              pt.append(v.x);
              pt.append(v.y);
              pt.append(elevationAtPoint(v.x, v.y));
              coords.append(pt);
            }

            JSONObject geom = new JSONObject();
            geom.setString("type", "LineString");
            geom.setJSONArray("coordinates", coords);

            JSONObject props = new JSONObject();
            props.setString("category", "path");
            props.setInt("pathIndex", pi);
            props.setInt("routeIndex", ri);
            props.setInt("pathTypeId", p.typeId);
            props.setString("name", p.name != null ? p.name : "");
            props.setString("comment", p.comment != null ? p.comment : "");

            float[] stats = elevationStatsForPoints(seg);
            if (stats != null) {
              props.setFloat("elevMin", stats[0]);
              props.setFloat("elevMax", stats[1]);
              props.setFloat("elevMean", stats[2]);
            }

            JSONObject feat = new JSONObject();
            feat.setString("type", "Feature");
            feat.setJSONObject("geometry", geom);
            feat.setJSONObject("properties", props);
            features.append(feat);
          }
        }
      }

      if (mapModel != null && mapModel.structures != null) {
        for (int si = 0; si < mapModel.structures.size(); si++) {
          Structure s = mapModel.structures.get(si);
          if (s == null) continue;

          ArrayList<PVector> outline = structureOutline(s);
          JSONArray ring = ringFromVertices(outline, true);
          JSONObject geom = new JSONObject();
          if (ring.size() >= 4) {
            JSONArray poly = new JSONArray();
            poly.append(ring);
            geom.setString("type", "Polygon");
            geom.setJSONArray("coordinates", poly);
          } else {
            JSONArray pt = new JSONArray();
            pt.append(s.x);
            pt.append(s.y);
            geom.setString("type", "Point");
            geom.setJSONArray("coordinates", pt);
          }

          JSONObject props = new JSONObject();
          props.setString("category", "structure");
          props.setInt("structureIndex", si);
          props.setInt("typeId", s.typeId);
          props.setString("name", s.name != null ? s.name : "");
          props.setString("comment", s.comment != null ? s.comment : "");
          props.setString("shape", s.shape != null ? s.shape.name() : "RECTANGLE");
          props.setFloat("size", s.size);
          props.setFloat("aspect", s.aspect);
          props.setFloat("angleRad", s.angle);
          props.setFloat("elev", elevationAtPoint(s.x, s.y));

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      if (mapModel != null && mapModel.labels != null) {
        for (int li = 0; li < mapModel.labels.size(); li++) {
          MapLabel lbl = mapModel.labels.get(li);
          if (lbl == null || lbl.text == null) continue;

          JSONArray pt = new JSONArray();
          pt.append(lbl.x);
          pt.append(lbl.y);
          pt.append(elevationAtPoint(lbl.x, lbl.y));

          JSONObject geom = new JSONObject();
          geom.setString("type", "Point");
          geom.setJSONArray("coordinates", pt);

          JSONObject props = new JSONObject();
          props.setString("category", "label");
          props.setInt("labelIndex", li);
          props.setString("text", lbl.text);
          props.setString("comment", lbl.comment != null ? lbl.comment : "");
          props.setString("target", lbl.target != null ? lbl.target.name() : "FREE");
          props.setFloat("size", lbl.size);
          props.setFloat("elev", elevationAtPoint(lbl.x, lbl.y));

          JSONObject feat = new JSONObject();
          feat.setString("type", "Feature");
          feat.setJSONObject("geometry", geom);
          feat.setJSONObject("properties", props);
          features.append(feat);
        }
      }

      root.setJSONArray("features", features);

      File dir = new File(sketchPath("exports"));
      if (!dir.exists()) dir.mkdirs();

      String ts =
        nf(year(), 4, 0) +
        nf(month(), 2, 0) +
        nf(day(), 2, 0) +
        "_" +
        nf(hour(), 2, 0) +
        nf(minute(), 2, 0) +
        nf(second(), 2, 0);

      File target = new File(dir, "map_" + ts + ".geojson");
      File latest = new File(dir, "map_latest.geojson");

      saveJSONObject(root, target.getAbsolutePath());
      saveJSONObject(root, latest.getAbsolutePath());
      return target.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      return "Failed: " + e.getMessage();
    }
  }

  public String importMapJson() {
    try {
      File latest = new File(sketchPath("exports"), "map_latest.json");
      if (!latest.exists()) return "Failed: exports/map_latest.json not found";

      JSONObject root = loadJSONObject(latest.getAbsolutePath());
      if (root == null) return "Failed: invalid JSON";

      if (root.hasKey("types")) {
        JSONObject types = root.getJSONObject("types");
        mapModel.pathTypes = deserializePathTypes(types.getJSONArray("pathTypes"));
        mapModel.biomeTypes = deserializeZoneTypes(types.getJSONArray("biomeTypes"));
        mapModel.syncBiomePatternAssignments();
      }

      if (root.hasKey("sites")) {
        mapModel.sites = deserializeSites(root.getJSONArray("sites"));
      }

      if (root.hasKey("cells")) {
        mapModel.cells = deserializeCells(root.getJSONArray("cells"));
      }

      if (root.hasKey("zones")) {
        mapModel.zones = deserializeZones(root.getJSONArray("zones"));
      }

      if (root.hasKey("paths")) {
        mapModel.paths = deserializePaths(root.getJSONArray("paths"));
      }

      if (root.hasKey("structures")) {
        mapModel.structures = deserializeStructures(root.getJSONArray("structures"));
      }

      if (root.hasKey("labels")) {
        mapModel.labels = deserializeLabels(root.getJSONArray("labels"));
      }

      mapModel.cellNeighbors = new ArrayList<>();
      mapModel.snapNodes = new HashMap<>();
      mapModel.snapAdj = new HashMap<>();

      if (root.hasKey("settings")) {
        JSONObject settings = root.getJSONObject("settings");
        if (settings.hasKey("render")) {
          applyRenderSettingsFromJson(settings.getJSONObject("render"), renderSettings);
        }
      }

      if (root.hasKey("view")) {
        JSONObject view = root.getJSONObject("view");
        viewport.centerX = view.getFloat("centerX", viewport.centerX);
        viewport.centerY = view.getFloat("centerY", viewport.centerY);
        viewport.zoom = view.getFloat("zoom", viewport.zoom);
      }

      recomputeWorldBoundsFromData();

      mapModel.snapDirty = true;

      mapModel.voronoiDirty = false;

      selectedPathIndex = -1;

      return latest.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      return "Failed: " + e.getMessage();
    }
  }

}
