/*
 * Builds a small map with elevation, biomes, zones, one path, one structure and one label. It then
 * clicks the Export panel's buttons and reads back the files whose paths the sketch reports in
 * lastExportStatus. The PNG is judged by its colour count, the SVG by text markers and the GeoJSON
 * by its feature categories. The map JSON is judged by a text snapshot taken before export and
 * again after a reset and an import. The missing-file test moves map_latest.json aside and
 * restores it in a finally block.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import org.junit.jupiter.api.Test;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;

// Job 11: the Export tool writes PNG, SVG, GeoJSON and map JSON to exports/, and imports map_latest.json.
public class ExportTest {
  // A small map holding one of everything.
  static void smallMap(Main m) throws Exception {
    SketchHarness.newMap(Main.PlacementMode.POISSON, 900);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      mm.generateElevationNoise(3, 1, m.seaLevel);
      // Biomes 1 to 3 cycle by site index, so no cell keeps biome 0 and the map shows several
      // colours.
      for (Main.Cell c : mm.cells) c.biomeId = 1 + c.siteIndex % 3;
      mm.regenerateRandomZones(3);
      mm.paths.clear();
      Main.Path p = m.new Path();
      p.name = "Kingsroad";
      ArrayList<PVector> route = new ArrayList<PVector>();
      route.add(new PVector(0.2f, 0.2f));
      route.add(new PVector(0.5f, 0.4f));
      route.add(new PVector(0.8f, 0.3f));
      // A three-point route, which the SVG is expected to hold as a polyline.
      p.addRoute(route);
      mm.paths.add(p);
      mm.structures.clear();
      Main.Structure st = m.new Structure(0.6f, 0.6f);
      st.name = "Old Keep";
      mm.structures.add(st);
      mm.labels.clear();
      mm.labels.add(m.new MapLabel(0.3f, 0.7f, "Eastwood"));
      // The Export tool is selected last, so buildExportLayout later returns that panel's buttons.
      SketchHarness.tool(Main.Tool.EDIT_EXPORT);
    });
  }

  /**
   * Clicks an export button and returns lastExportStatus; callers open that value as the written
   * file's path.
   */
  static String export(Main m, Main.IntRect btn) throws Exception {
    return SketchHarness.on(() -> {
      SketchHarness.click(btn);
      return m.lastExportStatus;
    });
  }

  @Test
  void pngSvgAndGeoJsonCarryTheMap() throws Exception {
    Main m = SketchHarness.sketch();
    smallMap(m);
    Main.ExportLayout l = SketchHarness.on(() -> m.buildExportLayout());

    // Relief and three biomes render many colours, and more than 20 rules out a flat sea.
    assertTrue(pngColours(m, l) > 20, "the PNG holds the rendered map");

    String svg = new String(Files.readAllBytes(new File(export(m, l.svgBtn)).toPath()), "UTF-8");
    // Path id 0 is the index of the only path on the map.
    assertTrue(svg.contains("<polyline") && svg.contains("data-path-id=\"0\""), "the SVG holds the path");
    assertTrue(svg.contains("class=\"structure") && svg.contains("Old Keep"), "the SVG holds the structure");
    assertTrue(svg.contains(">Eastwood</text>"), "the SVG holds the label");

    String geoPath = export(m, l.geoJsonBtn);
    JSONObject geo = SketchHarness.on(() -> m.loadJSONObject(geoPath));
    JSONArray features = geo.getJSONArray("features");
    HashSet<String> categories = new HashSet<String>();
    // Gathers every feature's properties.category, so each kind only has to appear once.
    for (int i = 0; i < features.size(); i++) categories.add(features.getJSONObject(i).getJSONObject("properties").getString("category"));
    for (String c : new String[] { "zone", "path", "structure", "label" }) assertTrue(categories.contains(c), "GeoJSON " + c + " features");
  }

  @Test
  void mapJsonExportThenImportAfterAResetBringsTheMapBack() throws Exception {
    Main m = SketchHarness.sketch();
    smallMap(m);
    // The snapshot is taken before export, so it can be compared after the round trip.
    String before = SketchHarness.on(() -> snapshot(m));
    Main.ExportLayout l = SketchHarness.on(() -> m.buildExportLayout());
    String saved = export(m, l.mapExportBtn);
    assertTrue(new File(saved).exists());
    SketchHarness.run(() -> {
      // The reset must empty the map, or else an unchanged snapshot after import would prove
      // nothing.
      m.resetAllMapData();
      assertTrue(m.mapModel.sites.isEmpty());
    });
    // Lets the Export tool finish its preview of the empty map, so the final PNG check shows
    // whether the import refreshed it.
    for (int i = 0; i < 200 && m.exportPreviewDirty; i++) SketchHarness.frames(1); // the Export tool draws its preview of the empty map
    assertFalse(m.exportPreviewDirty);
    SketchHarness.run(() -> {
      SketchHarness.click(l.mapImportBtn);
      // Equal snapshots mean sites, cells, zones, paths, structures and labels all came back to
      // four decimals.
      assertEquals(before, snapshot(m));
    });
    assertTrue(pngColours(m, l) > 20, "the PNG right after the import holds the imported map");
  }

  // Exports a PNG and counts its colours: a flat sea has one.
  static int pngColours(Main m, Main.ExportLayout l) throws Exception {
    File png = new File(export(m, l.pngBtn));
    // The PNG must lie inside the exports directory, resolved against the working directory.
    assertTrue(png.getAbsolutePath().startsWith(new File("exports").getAbsolutePath()) && png.exists());
    PImage img = SketchHarness.on(() -> m.loadImage(png.getAbsolutePath()));
    assertTrue(img.width > 100);
    img.loadPixels();
    HashSet<Integer> colours = new HashSet<Integer>();
    // Each distinct ARGB value counts once.
    for (int px : img.pixels) colours.add(px);
    return colours.size();
  }

  @Test
  void anImportWithoutTheFileReportsItAndLeavesTheMap() throws Exception {
    Main m = SketchHarness.sketch();
    File latest = new File("exports/map_latest.json"), aside = new File("exports/map_latest.json.aside");
    // renameTo runs only if the file exists, and had records whether it was moved, so the finally
    // block restores only a file that was really there.
    boolean had = latest.exists() && latest.renameTo(aside);
    try {
      SketchHarness.run(() -> {
        SketchHarness.tool(Main.Tool.EDIT_EXPORT);
        String before = snapshot(m);
        SketchHarness.click(m.buildExportLayout().mapImportBtn);
        assertEquals("Failed: exports/map_latest.json not found", m.lastExportStatus);
        // A failed import must leave the map exactly as it was.
        assertEquals(before, snapshot(m));
      });
    } finally {
      if (had) aside.renameTo(latest);
    }
  }

  // The map's content as text: sites, cells' elevations and biomes, zones, paths, structures, labels.
  static String snapshot(Main m) {
    // Each record starts with a letter tag, and floats are formatted to four decimals so tiny
    // drift from the JSON round trip does not break equality.
    StringBuilder sb = new StringBuilder();
    Main.MapModel mm = m.mapModel;
    for (Main.Site s : mm.sites) sb.append(String.format("s%.4f,%.4f;", s.x, s.y));
    for (Main.Cell c : mm.cells) sb.append(String.format("c%d,%.4f,%d;", c.siteIndex, c.elevation, c.biomeId));
    for (Main.MapModel.MapZone z : mm.zones) sb.append("z" + z.name + z.cells + ";");
    for (Main.Path p : mm.paths) {
      sb.append("p" + p.name + "," + p.typeId);
      for (ArrayList<PVector> r : p.routes) for (PVector v : r) sb.append(String.format(",%.4f,%.4f", v.x, v.y));
    }
    for (Main.Structure s : mm.structures) sb.append(String.format("t%s,%.4f,%.4f,%.4f;", s.name, s.x, s.y, s.size));
    for (Main.MapLabel l : mm.labels) sb.append(String.format("l%s,%.4f,%.4f;", l.text, l.x, l.y));
    return sb.toString();
  }
}
