import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class Main extends PApplet {

    // Runtime data bundle
    MapModel mapModel;
    RenderSettings renderSettings = new RenderSettings();

    class ZoneType {
        String name;
        int col;
        float hue01, sat01, bri01;
        int patternIndex = 0;

        ZoneType(String name, int col){
            this.name = name;
            setFromColor(col);
        }

        public void setFromColor(int c){
            col = c;
            float[] hsb = new float[3];
            rgbToHSB01(c, hsb);
            hue01 = hsb[0];
            sat01 = hsb[1];
            bri01 = hsb[2];
        }

        public void updateColorFromHSB(){
            col = hsb01ToARGB(hue01, sat01, bri01, 1f);
        }
    }

    enum StructureSnapTargetType {
    NONE,
    PATH,
    FRONTIER,
    STRUCTURE
    }

    enum StructureSnapMode {
    NONE,
    NEXT_TO_PATH,
    ON_PATH
    }

    class StructureSnapBinding {
        StructureSnapTargetType type = StructureSnapTargetType.NONE;
        int pathIndex = -1;
        int routeIndex = -1;
        int segmentIndex = -1;
        int structureIndex = -1;
        int cellA = -1;
        int cellB = -1;
        float snapAngleRad = 0f;
        PVector segA = null;
        PVector segB = null;
        PVector snapPoint = null;

        public void clear(){
            type = StructureSnapTargetType.NONE;
            pathIndex = -1;
            routeIndex = -1;
            segmentIndex = -1;
            structureIndex = -1;
            cellA = -1;
            cellB = -1;
            snapAngleRad = 0f;
            segA = null;
            segB = null;
            snapPoint = null;
        }
    }

    enum StructureShape {
    RECTANGLE,
    CIRCLE,
    TRIANGLE,
    HEXAGON
    }
    
    class Site {
        float x, y;
        boolean selected;
        Site(float x, float y){ this.x=x; this.y=y; this.selected=false; }
        public void draw(PApplet p){
            p.pushStyle();
            if (selected){
                float rPx = 6;
                float rWorld = rPx / viewport.zoom;
                p.stroke(0);
                p.strokeWeight(1f / viewport.zoom);
                p.fill(240, 80, 80);
                p.ellipse(x, y, rWorld, rWorld);
            } else {
                float rPx = 1;
                float rWorld = max(1f / viewport.zoom, rPx / viewport.zoom);
                p.noStroke();
                p.fill(40);
                p.ellipse(x, y, rWorld, rWorld);
            }
            p.popStyle();
        }
    }
      
    enum PathRouteMode {
    ENDS,
    PATHFIND
    }


    class MapLabel {
        float x, y;
        String text = "";
        LabelTarget target = LabelTarget.FREE; // free on-map by default
        float size = labelSizeDefault();
        String comment = "";

        MapLabel(float x, float y, String text){
            this.x = x; this.y = y; this.text = text;
        }
        MapLabel(float x, float y, String text, LabelTarget target){
            this(x,y,text);
            this.target = target;
        }

        public void draw(PApplet p){
            if (p == null) return;
            if (text == null || text.length()==0) return;
            float ts = size / max(0.000001f, viewport.zoom);
            p.pushStyle();
            p.fill(0);
            p.textAlign(CENTER, CENTER);
            p.textSize(ts);
            p.text(text, x, y);
            p.popStyle();
        }
    }

    enum LabelTarget {
    FREE,
    BIOME,
    ZONE,
    PATH,
    STRUCTURE
    }
    
    public JSONArray serializeCells(ArrayList<Cell> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++) {
            Cell c = list.get(i);
            if (c == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("siteIndex", c.siteIndex);
            o.setInt("biomeId",   c.biomeId);
            o.setFloat("elevation", c.elevation);

            JSONArray verts = new JSONArray();
            if (c.vertices != null) {
                for (PVector v : c.vertices) {
                    JSONObject pv = new JSONObject();
                    pv.setFloat("x", v.x);
                    pv.setFloat("y", v.y);
                    verts.append(pv);
                }
            }
            o.setJSONArray("vertices", verts);
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializeZones(ArrayList<MapModel.MapZone> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++) {
            MapModel.MapZone z = list.get(i);
            if (z == null) continue;

            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setString("name", z.name);
            o.setString("comment", z.comment != null ? z.comment : "");
            o.setInt("col", z.col);
            o.setFloat("hue01", z.hue01);
            o.setFloat("sat01", z.sat01);
            o.setFloat("bri01", z.bri01);

            JSONArray cellsArr = new JSONArray();
            if (z.cells != null) {
                for (Integer ci : z.cells) cellsArr.append(ci.intValue());
            }
            o.setJSONArray("cells", cellsArr);
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializePaths(ArrayList<Path> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;

        for (int i = 0; i < list.size(); i++) {
            Path p = list.get(i);
            if (p == null) continue;

            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("typeId", p.typeId);
            o.setString("name", p.name);
            o.setString("comment", p.comment != null ? p.comment : "");

            JSONArray routes = new JSONArray();
            if (p.routes != null) {
                for (ArrayList<PVector> seg : p.routes) {
                    JSONArray pts = new JSONArray();
                    if (seg != null) {
                        for (PVector v : seg) {
                            JSONObject pv = new JSONObject();
                            pv.setFloat("x", v.x);
                            pv.setFloat("y", v.y);
                            pts.append(pv);
                        }
                    }
                    routes.append(pts);
                }
            }
            o.setJSONArray("routes", routes);
            arr.append(o);
        }
        return arr;
    }

   public JSONArray serializeStructures(ArrayList<Structure> list){
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++){
            Structure s = list.get(i);
            if (s == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setInt("typeId", s.typeId);
            o.setString("name", s.name);
            o.setString("comment", s.comment != null ? s.comment : "");
            o.setFloat("x", s.x);
            o.setFloat("y", s.y);
            o.setFloat("angle", s.angle);
            o.setFloat("size", s.size);
            o.setString("shape", s.shape.name());
            o.setString("alignment", s.alignment.name());
            o.setFloat("aspect", s.aspect);
            o.setFloat("hue01", s.hue01);
            o.setFloat("sat01", s.sat01);
            o.setFloat("bri01", s.bri01);
            o.setFloat("alpha01", s.alpha01);
            o.setFloat("strokeWeightPx", s.strokeWeightPx);
            o.setInt("fillCol", s.fillCol);
            if (s.snapBinding != null){
                o.setString("snapTargetType", s.snapBinding.type.name());
                o.setInt("snapPathIndex", s.snapBinding.pathIndex);
                o.setInt("snapRouteIndex", s.snapBinding.routeIndex);
                o.setInt("snapSegmentIndex", s.snapBinding.segmentIndex);
                o.setInt("snapStructureIndex", s.snapBinding.structureIndex);
                o.setInt("snapCellA", s.snapBinding.cellA);
                o.setInt("snapCellB", s.snapBinding.cellB);
                o.setFloat("snapAngleRad", s.snapBinding.snapAngleRad);
                if (s.snapBinding.snapPoint != null){
                    o.setFloat("snapPointX", s.snapBinding.snapPoint.x);
                    o.setFloat("snapPointY", s.snapBinding.snapPoint.y);
                }
                if (s.snapBinding.segA != null){
                    o.setFloat("snapSegAx", s.snapBinding.segA.x);
                    o.setFloat("snapSegAy", s.snapBinding.segA.y);
                }
                if (s.snapBinding.segB != null){
                    o.setFloat("snapSegBx", s.snapBinding.segB.x);
                    o.setFloat("snapSegBy", s.snapBinding.segB.y);
                }
            }
            arr.append(o);
        }
        return arr;
    }

    public JSONArray serializeLabels(ArrayList<MapLabel> list){
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (int i = 0; i < list.size(); i++){
            MapLabel l = list.get(i);
            if (l == null) continue;
            JSONObject o = new JSONObject();
            o.setInt("id", i);
            o.setFloat("x", l.x);
            o.setFloat("y", l.y);
            o.setString("text", l.text != null ? l.text : "");
            o.setString("target", l.target.name());
            o.setFloat("size", l.size);
            o.setString("comment", l.comment != null ? l.comment : "");
            arr.append(o);
        }
        return arr;
    }

  
    public ArrayList<PathType> deserializePathTypes(JSONArray arr) {
        ArrayList<PathType> list = new ArrayList<PathType>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Path");
            int col = o.getInt("col", color(80));
            float weight = o.getFloat("weightPx", 2.0f);

            // Without minWeightPx, fall back to 60% of the weight
            float minWeight = o.getFloat("minWeightPx", weight * 0.6f);

            String mode = o.getString("routeMode", PathRouteMode.PATHFIND.name());
            PathRouteMode rm = mode.equals(PathRouteMode.ENDS.name()) ? PathRouteMode.ENDS : PathRouteMode.PATHFIND;

            float slope = o.getFloat("slopeBias", 0f);
            boolean avoidWater = o.getBoolean("avoidWater", true);

            boolean taper = o.getBoolean("taperOn", false);

            PathType pt = new PathType(name, col, weight, minWeight, rm, slope, avoidWater, taper);
            list.add(pt);
        }
        return list;
    }

    public ArrayList<ZoneType> deserializeZoneTypes(JSONArray arr) {
        ArrayList<ZoneType> list = new ArrayList<ZoneType>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Zone");
            int col = o.getInt("col", color(200));

            ZoneType z = new ZoneType(name, col);
            z.hue01 = o.getFloat("hue01", z.hue01);
            z.sat01 = o.getFloat("sat01", z.sat01);
            z.bri01 = o.getFloat("bri01", z.bri01);
            z.updateColorFromHSB();

            // Fall back to the model's default pattern for this biome index
            int defPat = (mapModel != null) ? mapModel.defaultPatternIndexForBiome(i) : 0;
            z.patternIndex = o.getInt("patternIndex", defPat);

            list.add(z);
        }
        return list;
    }
    
    // Load biome pattern filenames from data/patterns and sketch/patterns
    public void loadBiomePatternList(){
        ArrayList<String> names = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        String[] roots = new String[] { dataPath("patterns"), sketchPath("patterns") };
        for (String root : roots){
            try {
                if (root == null) continue;
                File dir = new File(root);
                if (!dir.exists() || !dir.isDirectory()) continue;
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File f : files){
                    if (f == null || !f.isFile()) continue;
                    if (f.isHidden()) continue;
                    String n = f.getName();
                    if (n == null) continue;
                    String nn = n.toLowerCase();
                    if (!nn.endsWith(".png")) continue;
                    if (seen.contains(n)) continue;
                    seen.add(n);
                    names.add(n);
                }
            } catch (Exception e){ e.printStackTrace(); }
        }
        Collections.sort(names);
        if (!names.isEmpty()){
            // Ensure renderSettings has a valid default
            if (renderSettings != null){
                String cur = renderSettings.biomePatternName;
                boolean keep = (cur != null && names.contains(cur));
                if (!keep) renderSettings.biomePatternName = names.get(0);
            }
        } else {
            println("No biome patterns found under data/sketch patterns directories.");
        }
        // Provide the list to the MapModel
        if (mapModel != null) mapModel.setBiomePatternFiles(names);
    }

    public ArrayList<Site> deserializeSites(JSONArray arr) {
        ArrayList<Site> list = new ArrayList<Site>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            Site s = new Site(x, y);
            s.selected = o.getBoolean("selected", false);
            list.add(s);
        }
        return list;
    }

    public ArrayList<Cell> deserializeCells(JSONArray arr) {
        ArrayList<Cell> list = new ArrayList<Cell>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            int siteIdx = o.getInt("siteIndex", -1);
            int biomeId = o.getInt("biomeId", 0);

            JSONArray vertsArr = o.getJSONArray("vertices");
            ArrayList<PVector> verts = new ArrayList<PVector>();
            if (vertsArr != null) {
                for (int vi = 0; vi < vertsArr.size(); vi++) {
                    JSONObject pv = vertsArr.getJSONObject(vi);
                    if (pv == null) continue;
                    verts.add(new PVector(pv.getFloat("x", 0f), pv.getFloat("y", 0f)));
                }
            }

            Cell c = new Cell(siteIdx, verts, biomeId);
            c.elevation = o.getFloat("elevation", 0f);
            list.add(c);
        }
        return list;
    }

    public ArrayList<MapModel.MapZone> deserializeZones(JSONArray arr) {
        ArrayList<MapModel.MapZone> list = new ArrayList<MapModel.MapZone>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            String name = o.getString("name", "Zone");
            int col = o.getInt("col", color(200));
            MapModel.MapZone z = mapModel.new MapZone(name, col);

            z.hue01 = o.getFloat("hue01", z.hue01);
            z.sat01 = o.getFloat("sat01", z.sat01);
            z.bri01 = o.getFloat("bri01", z.bri01);
            z.col = hsb01ToARGB(z.hue01, z.sat01, z.bri01, 1f);

            z.cells.clear();
            JSONArray cellsArr = o.getJSONArray("cells");
            if (cellsArr != null) {
                for (int ci = 0; ci < cellsArr.size(); ci++) {
                    z.cells.add(cellsArr.getInt(ci));
                }
            }

            list.add(z);
        }
        return list;
    }

    public ArrayList<Path> deserializePaths(JSONArray arr) {
        ArrayList<Path> list = new ArrayList<Path>();
        if (arr == null) return list;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;

            Path p = new Path();
            p.typeId = o.getInt("typeId", 0);
            p.name = o.getString("name", "Path");
            p.comment = o.getString("comment", "");

            JSONArray routesArr = o.getJSONArray("routes");
            if (routesArr != null) {
                for (int ri = 0; ri < routesArr.size(); ri++) {
                    JSONArray ptsArr = routesArr.getJSONArray(ri);
                    ArrayList<PVector> seg = new ArrayList<PVector>();
                    if (ptsArr != null) {
                        for (int pi = 0; pi < ptsArr.size(); pi++) {
                            JSONObject pv = ptsArr.getJSONObject(pi);
                            if (pv == null) continue;
                            seg.add(new PVector(pv.getFloat("x", 0f), pv.getFloat("y", 0f)));
                        }
                    }
                    p.routes.add(seg);
                }
            }

            list.add(p);
        }
        return list;
    }

   public ArrayList<Structure> deserializeStructures(JSONArray arr){
        ArrayList<Structure> list = new ArrayList<Structure>();
        if (arr == null) return list;
        for (int i = 0; i < arr.size(); i++){
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;
            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            Structure s = new Structure(x, y);
            s.typeId = o.getInt("typeId", 0);
            s.name = o.getString("name", "");
            s.comment = o.getString("comment", "");
            s.angle = o.getFloat("angle", 0f);
            s.size = o.getFloat("size", s.size);
            try {
                String sh = o.getString("shape", s.shape.name());
                if ("SQUARE".equals(sh)) sh = StructureShape.RECTANGLE.name();
                s.shape = StructureShape.valueOf(sh);
            } catch (Exception ignored){}
            try {
                s.alignment = StructureSnapMode.valueOf(o.getString("alignment", s.alignment.name()));
            } catch (Exception ignored){}
            s.aspect = o.getFloat("aspect", s.aspect);
            s.hue01 = o.getFloat("hue01", s.hue01);
            s.sat01 = o.getFloat("sat01", s.sat01);
            s.bri01 = o.getFloat("bri01", s.bri01);
            s.alpha01 = o.getFloat("alpha01", s.alpha01);
            s.strokeWeightPx = o.getFloat("strokeWeightPx", s.strokeWeightPx);
            s.fillCol = o.getInt("fillCol", s.fillCol);
            s.updateFillColor();
            if (s.snapBinding == null) s.snapBinding = new StructureSnapBinding();
            s.snapBinding.clear();
            try { s.snapBinding.type = StructureSnapTargetType.valueOf(o.getString("snapTargetType", s.snapBinding.type.name())); } catch (Exception ignored){}
            s.snapBinding.pathIndex = o.getInt("snapPathIndex", s.snapBinding.pathIndex);
            s.snapBinding.routeIndex = o.getInt("snapRouteIndex", s.snapBinding.routeIndex);
            s.snapBinding.segmentIndex = o.getInt("snapSegmentIndex", s.snapBinding.segmentIndex);
            s.snapBinding.structureIndex = o.getInt("snapStructureIndex", s.snapBinding.structureIndex);
            s.snapBinding.cellA = o.getInt("snapCellA", s.snapBinding.cellA);
            s.snapBinding.cellB = o.getInt("snapCellB", s.snapBinding.cellB);
            s.snapBinding.snapAngleRad = o.getFloat("snapAngleRad", s.snapBinding.snapAngleRad);
            if (o.hasKey("snapPointX") && o.hasKey("snapPointY")){
                s.snapBinding.snapPoint = new PVector(o.getFloat("snapPointX", 0f), o.getFloat("snapPointY", 0f));
            }
            if (o.hasKey("snapSegAx") && o.hasKey("snapSegAy")){
                s.snapBinding.segA = new PVector(o.getFloat("snapSegAx", 0f), o.getFloat("snapSegAy", 0f));
            }
            if (o.hasKey("snapSegBx") && o.hasKey("snapSegBy")){
                s.snapBinding.segB = new PVector(o.getFloat("snapSegBx", 0f), o.getFloat("snapSegBy", 0f));
            }
            list.add(s);
        }
        return list;
    }

    public ArrayList<MapLabel> deserializeLabels(JSONArray arr){
        ArrayList<MapLabel> list = new ArrayList<MapLabel>();
        if (arr == null) return list;
        for (int i = 0; i < arr.size(); i++){
            JSONObject o = arr.getJSONObject(i);
            if (o == null) continue;
            float x = o.getFloat("x", 0f);
            float y = o.getFloat("y", 0f);
            String t = o.getString("text", "");
            String targetStr = o.getString("target", LabelTarget.FREE.name());
            LabelTarget tg = LabelTarget.FREE;
            try { tg = LabelTarget.valueOf(targetStr); } catch (Exception ignored){}
            MapLabel l = new MapLabel(x, y, t, tg);
            l.size = o.getFloat("size", l.size);
            l.comment = o.getString("comment", "");
            list.add(l);
        }
        return list;
    }

    // Recompute world bounds from current cells and sites
    public void recomputeWorldBoundsFromData(){
        float minXLocal = Float.MAX_VALUE;
        float minYLocal = Float.MAX_VALUE;
        float maxXLocal = -Float.MAX_VALUE;
        float maxYLocal = -Float.MAX_VALUE;

        if (mapModel.cells != null){
            for (Cell c : mapModel.cells){
                if (c == null || c.vertices == null) continue;
                for (PVector v : c.vertices){
                    if (v == null) continue;
                    minXLocal = min(minXLocal, v.x);
                    minYLocal = min(minYLocal, v.y);
                    maxXLocal = max(maxXLocal, v.x);
                    maxYLocal = max(maxYLocal, v.y);
                }
            }
        }
        if (mapModel.sites != null){
            for (Site s : mapModel.sites){
                if (s == null) continue;
                minXLocal = min(minXLocal, s.x);
                minYLocal = min(minYLocal, s.y);
                maxXLocal = max(maxXLocal, s.x);
                maxYLocal = max(maxYLocal, s.y);
            }
        }

        if (minXLocal == Float.MAX_VALUE || maxXLocal == -Float.MAX_VALUE){
            // nothing to measure; fall back to unit bounds
            mapModel.minX = 0f; mapModel.maxX = 1f;
            mapModel.minY = 0f; mapModel.maxY = 1f;
        } else {
            mapModel.minX = minXLocal; mapModel.maxX = maxXLocal;
            mapModel.minY = minYLocal; mapModel.maxY = maxYLocal;
        }
    }    

}
