/*
 * Checks that every placement mode yields exactly one Voronoi cell per site, with the cells tiling
 * the world bounds. It also checks that regenerating with keep properties copies each new cell's
 * biome and elevation from the old cell that contains its site. The last two tests check that the
 * Sites panel and the full-generate button drive these steps. Tests that start a generation call
 * finishBuilding or step frames before they read the new cells. The area helper lets the first
 * test compare the summed cell areas with the area of the world rectangle.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PVector;

// Job 3: sites become cells (VoronoiJob), and the Sites tool edits them.
public class CellsTest {
  /**
   * Shoelace formula: sums the cross products of consecutive vertices, wrapping from the last
   * vertex back to the first, then halves the absolute value so winding order does not matter. For
   * example, the unit square (0,0),(1,0),(1,1),(0,1) sums to 2, giving an area of 1.
   */
  static float area(ArrayList<PVector> poly) {
    float a = 0;
    for (int i = 0; i < poly.size(); i++) {
      PVector p = poly.get(i), q = poly.get((i + 1) % poly.size());
      a += p.x * q.y - q.x * p.y;
    }
    return Math.abs(a) * 0.5f;
  }

  @Test
  void eachPlacementModeGivesOneCellPerSiteCoveringTheWorld() throws Exception {
    Main m = SketchHarness.sketch();
    for (Main.PlacementMode mode : Main.PlacementMode.values()) {
      SketchHarness.newMap(mode, 1500);
      SketchHarness.run(() -> {
        Main.MapModel mm = m.mapModel;
        assertTrue(mm.sites.size() > 500, mode + " sites");
        assertEquals(mm.sites.size(), mm.cells.size(), mode + " one cell per site");
        float total = 0;
        for (int i = 0; i < mm.cells.size(); i++) {
          Main.Cell c = mm.cells.get(i);
          // Cells must be stored in site order, so cell i belongs to site i.
          assertEquals(i, c.siteIndex);
          PVector cen = mm.cellCentroid(c);
          Main.Site own = mm.sites.get(i);
          for (Main.Site s : mm.sites) {
            // Tests the Voronoi property at the cell's centroid: no site may be nearer than the
            // cell's own site, with 1e-5 slack for float rounding; this is a pairwise check over
            // about 1500 sites.
            assertTrue(PApplet.dist(cen.x, cen.y, own.x, own.y) <= PApplet.dist(cen.x, cen.y, s.x, s.y) + 1e-5f, mode + " the cell is its site's region");
          }
          total += area(c.vertices);
        }
        // Cells cover the bounds without gaps or overlaps only if their areas add up to the
        // bounds' area, within 1e-3.
        assertEquals((mm.maxX - mm.minX) * (mm.maxY - mm.minY), total, 1e-3, mode + " cells cover the world");
      });
    }
  }

  @Test
  void keepPropertiesTakesBiomeAndElevationFromWhereEachNewSiteLies() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    ArrayList<Main.Cell> old = SketchHarness.on(() -> {
      for (Main.Cell c : m.mapModel.cells) {
        PVector cen = m.mapModel.cellCentroid(c);
        // Biome comes from the left or right half and elevation equals the centroid's y, so old
        // cells carry recognisable values to trace.
        c.biomeId = cen.x < 0.5f ? 1 : 2;
        c.elevation = cen.y;
      }
      // The final true asks to keep properties; preservedCells is copied here, while it still
      // reflects the cells painted above.
      m.mapModel.generateSites(Main.PlacementMode.POISSON, 1200, true);
      return new ArrayList<Main.Cell>(m.mapModel.preservedCells);
    });
    SketchHarness.finishBuilding();
    SketchHarness.run(() -> {
      for (Main.Cell c : m.mapModel.cells) {
        Main.Site s = m.mapModel.sites.get(c.siteIndex);
        Main.Cell under = null;
        // Finds the old cell that contains the new site; if the site lies on a shared edge, the
        // last match wins.
        for (Main.Cell o : old) if (m.mapModel.pointInPolygon(s.x, s.y, o.vertices)) under = o;
        assertNotNull(under);
        assertEquals(under.biomeId, c.biomeId);
        assertEquals(under.elevation, c.elevation, 1e-6);
      }
    });
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    SketchHarness.run(() -> {
      // A plain newMap afterwards must not carry the painted biomes over.
      for (Main.Cell c : m.mapModel.cells) assertEquals(0, c.biomeId, "without keep properties cells start blank");
    });
  }

  @Test
  void sitesToolGeneratesAddsAndDeletesSites() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_SITES);
      Main.SitesLayout l = m.buildSitesLayout();
      // Clicks at 1/50 of the density slider's width; the assertions below expect this to set a
      // target of 1000 sites.
      SketchHarness.click(l.densitySlider.x + l.densitySlider.w / 50, l.densitySlider.y + l.densitySlider.h / 2);
      // The left edge of the mode slider selects GRID, as checked after the build.
      SketchHarness.click(l.modeSlider.x, l.modeSlider.y + l.modeSlider.h / 2);
      SketchHarness.click(l.generateBtn);
    });
    SketchHarness.finishBuilding();
    int n = SketchHarness.on(() -> {
      assertEquals(Main.PlacementMode.GRID, m.currentPlacementMode());
      assertEquals(1000, m.siteTargetCount);
      assertEquals(m.mapModel.sites.size(), m.mapModel.cells.size());
      return m.mapModel.sites.size();
    });
    SketchHarness.run(() -> {
      PVector v = m.mapModel.cells.get(n / 2).vertices.get(0); // a cell corner, away from every site
      int[] p = SketchHarness.screen(v.x, v.y);
      SketchHarness.click(p[0], p[1]);
      assertEquals(n + 1, m.mapModel.sites.size());
      // Delete brings the count back to n, undoing the site the click added.
      SketchHarness.key((char) PApplet.DELETE, 0);
      assertEquals(n, m.mapModel.sites.size());
    });
  }

  @Test
  void fullGenerateRunsTheWholeChainBehindItsLoadingScreen() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      // With these lists cleared, any content in them at the end must have come from full
      // generate.
      m.mapModel.zones.clear();
      m.mapModel.paths.clear();
      m.mapModel.structures.clear();
      m.mapModel.labels.clear();
      SketchHarness.tool(Main.Tool.EDIT_SITES);
      SketchHarness.click(m.buildSitesLayout().fullGenerateBtn);
      // Both flags must be set straight after the click, before any frame has run.
      assertTrue(m.fullGenRunning && m.isLoading, "the loading screen shows");
    });
    // Steps one frame at a time until the chain ends, at most 200 frames, so a stuck generation
    // fails the assertion below instead of hanging.
    for (int i = 0; i < 200 && m.fullGenRunning; i++) SketchHarness.frames(1);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      assertFalse(m.fullGenRunning);
      // Starting min above max means the first cell updates both, so max > min then requires at
      // least two different elevations.
      float min = 1, max = -1;
      for (Main.Cell c : mm.cells) {
        min = Math.min(min, c.elevation);
        max = Math.max(max, c.elevation);
      }
      assertTrue(max > min, "elevation");
      assertFalse(mm.zones.isEmpty(), "zones");
      assertFalse(mm.paths.isEmpty(), "paths");
      assertFalse(mm.structures.isEmpty(), "structures");
      assertFalse(mm.labels.isEmpty(), "labels");
    });
  }
}
