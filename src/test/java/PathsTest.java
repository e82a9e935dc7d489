/*
 * Drives the Paths tool with clicks at world points, converted to screen points by
 * SketchHarness.screen, and checks the routes it builds. routeMode sets the route mode by clicking
 * one end of the slider. draw clears the selection so its two clicks start a new path, and it
 * returns that path's last route. assertJoins accepts a route in either direction, as long as its
 * ends are the snapping points nearest the clicks. The tests cover Ends and Pathfind routing,
 * avoiding water, the eraser cutting a route in two, and generated rivers and roads with renaming
 * and deleting in the list.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PVector;

// Job 7: the Paths tool draws routes in Ends and Pathfind modes, avoids water, erases and generates.
public class PathsTest {
  // Sets the active type's route mode through the panel's slider (0 = Ends, 1 = Pathfind).
  static void routeMode(Main m, int mode) {
    Main.IntRect r = m.buildPathsLayout().routeSlider;
    // The left edge gives Ends, and the rightmost pixel, x + w - 1, gives Pathfind.
    SketchHarness.click(mode == 0 ? r.x : r.x + r.w - 1, r.y + r.h / 2);
    assertEquals(mode == 0 ? Main.PathRouteMode.ENDS : Main.PathRouteMode.PATHFIND, m.currentPathRouteMode());
  }

  // Two clicks on the map draw a section; returns it.
  static ArrayList<PVector> draw(Main m, float ax, float ay, float bx, float by) {
    // With nothing selected, the first click starts a new path, which selectedPathIndex then
    // points at.
    m.selectedPathIndex = -1;
    int[] a = SketchHarness.screen(ax, ay), b = SketchHarness.screen(bx, by);
    SketchHarness.click(a[0], a[1]);
    SketchHarness.click(b[0], b[1]);
    Main.Path p = m.mapModel.paths.get(m.selectedPathIndex);
    // The newest section is the path's last route.
    return p.routes.get(p.routes.size() - 1);
  }

  static void assertJoins(Main m, ArrayList<PVector> route, float ax, float ay, float bx, float by) {
    // With an unlimited radius, the expected ends are the snapping points nearest the clicks,
    // however far away they are.
    PVector a = m.findNearestSnappingPoint(ax, ay, Float.MAX_VALUE), b = m.findNearestSnappingPoint(bx, by, Float.MAX_VALUE);
    PVector first = route.get(0), last = route.get(route.size() - 1);
    boolean forward = first.dist(a) < 1e-4f && last.dist(b) < 1e-4f;
    boolean backward = first.dist(b) < 1e-4f && last.dist(a) < 1e-4f;
    assertTrue(forward || backward, "the route joins the two clicked points");
  }

  @Test
  void twoClicksJoinTheirPointsInEndsAndPathfindModes() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_PATHS);
      routeMode(m, 0);
      ArrayList<PVector> ends = draw(m, 0.2f, 0.3f, 0.7f, 0.6f);
      // In Ends mode the section is just its two snapped end points.
      assertEquals(2, ends.size());
      assertJoins(m, ends, 0.2f, 0.3f, 0.7f, 0.6f);
      routeMode(m, 1);
      ArrayList<PVector> found = draw(m, 0.2f, 0.3f, 0.7f, 0.6f);
      assertTrue(found.size() > 3, "the pathfinder follows the cell edges");
      assertJoins(m, found, 0.2f, 0.3f, 0.7f, 0.6f);
      // Consecutive points closer than 0.1 world units show that the route steps between
      // neighbouring points instead of jumping.
      for (int i = 0; i + 1 < found.size(); i++) assertTrue(found.get(i).dist(found.get(i + 1)) < 0.1f, "a connected route");
    });
  }

  @Test
  void avoidWaterKeepsThePathfinderOnLand() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      for (Main.Cell c : mm.cells) {
        PVector cen = mm.cellCentroid(c);
        // The lake has radius 0.15 and elevation -0.8, and the land around it sits at 0.3.
        c.elevation = PApplet.dist(cen.x, cen.y, 0.5f, 0.5f) < 0.15f ? -0.8f : 0.3f; // a lake in the middle
      }
      SketchHarness.tool(Main.Tool.EDIT_PATHS);
      routeMode(m, 1);
      Main.IntRect flat = m.buildPathsLayout().flattestSlider;
      // Clicking the slider's left edge brings the slope bias near zero, within the assertion's
      // 0.5 tolerance.
      SketchHarness.click(flat.x, flat.y + flat.h / 2);
      assertEquals(0, m.flattestSlopeBias, 0.5f, "no slope bias: only water decides");
      int water = 0;
      for (boolean avoid : new boolean[] { false, true }) {
        // The checkbox toggles, so it is clicked only when its state differs from the wanted one.
        if (m.pathAvoidWater != avoid) SketchHarness.click(m.buildPathsLayout().avoidWaterCheck);
        assertEquals(avoid, m.pathAvoidWater);
        water = 0;
        // Counts the route points whose sampled elevation lies below sea level.
        for (PVector p : draw(m, 0.25f, 0.5f, 0.75f, 0.5f)) if (mm.sampleElevationAt(p.x, p.y, m.seaLevel) < m.seaLevel) water++;
        // With avoidance off, the route from x = 0.25 to x = 0.75 along y = 0.5 runs through the
        // lake's centre.
        if (!avoid) assertTrue(water > 0, "the straightest route crosses the lake");
      }
      // water holds the count from the last pass, the one made with avoidance on.
      assertEquals(0, water, "avoid water goes around the lake");
    });
  }

  @Test
  void theEraserRemovesTheSegmentsUnderIt() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_PATHS);
      routeMode(m, 1);
      m.mapModel.paths.clear();
      draw(m, 0.2f, 0.5f, 0.8f, 0.5f);
      SketchHarness.click(m.buildPathsLayout().eraserBtn);
      assertTrue(m.pathEraserMode);
      int[] p = SketchHarness.screen(0.5f, 0.5f);
      // One click with the eraser at the middle of the route, (0.5, 0.5).
      SketchHarness.click(p[0], p[1]);
      for (Main.Path path : m.mapModel.paths) {
        for (ArrayList<PVector> r : path.routes) {
          for (int i = 0; i + 1 < r.size(); i++) {
            PVector q = m.mapModel.closestPointOnSegment(0.5f, 0.5f, r.get(i), r.get(i + 1));
            // Every remaining segment's closest point to the click must lie beyond the eraser
            // radius.
            assertTrue(PApplet.dist(q.x, q.y, 0.5f, 0.5f) > m.pathEraserRadius, "no segment left under the eraser");
          }
        }
      }
      int pieces = 0;
      for (Main.Path path : m.mapModel.paths) pieces += path.routes.size();
      // Two pieces remain, one on each side of the erased gap.
      assertEquals(2, pieces, "the route is cut in two");
      SketchHarness.click(m.buildPathsLayout().eraserBtn);
    });
  }

  @Test
  void generateMakesRiversAndRoadsAndTheListRenamesAndDeletes() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 2000);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      // Elevation noise gives the generator terrain to work from.
      mm.generateElevationNoise(3, 1, m.seaLevel);
      mm.paths.clear();
      SketchHarness.tool(Main.Tool.EDIT_PATHS);
      SketchHarness.click(m.buildPathsLayout().generateBtn);
      ArrayList<String> kinds = new ArrayList<String>();
      // Only paths with at least one route count, and their type names must include River and
      // Road.
      for (Main.Path p : mm.paths) if (!p.routes.isEmpty()) kinds.add(mm.pathTypes.get(p.typeId).name);
      assertTrue(kinds.contains("River"), "rivers: " + kinds);
      assertTrue(kinds.contains("Road"), "roads: " + kinds);
      int n = mm.paths.size();
      Main.PathsListLayout l = m.buildPathsListLayout();
      SketchHarness.click(l.newBtn);
      assertEquals(n + 1, mm.paths.size());
      // The new path starts with its name open for editing.
      assertEquals(n, m.editingPathNameIndex);
      while (m.pathNameDraft.length() > 0) SketchHarness.key((char) 8, 0);
      SketchHarness.type("Old Road\n");
      assertEquals("Old Road", mm.paths.get(n).name);
      // Scrolling to the end puts the new path's row, the last one, among the populated rows.
      m.pathsListScroll = 100000;
      m.populatePathsListRows(l);
      for (Main.PathRowLayout row : l.rows) if (row.index == n) SketchHarness.click(row.delRect);
      assertEquals(n, mm.paths.size());
    });
  }
}
