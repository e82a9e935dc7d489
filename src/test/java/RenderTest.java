/*
 * Exercises the Render tool through SketchHarness, covering five areas: the background contour job
 * behind the coast-distance and elevation grids, the shipped biome patterns, every preset and
 * biome fill type, outline layers after painting, and ripples enabled before the coast grid
 * exists. Each test edits the model on the sketch thread through run or on, then lets frames pass
 * until renderUntilReady finds no pending work. Layer contents are read by reflection through
 * layerPixels and compared before and after an edit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import processing.core.PGraphics;
import processing.core.PImage;

// Job 10: the Render tool; the coast and elevation grids behind it (ContourJob) and the biome patterns.
public class RenderTest {
  @Test
  void coastDistanceGridIsSignedByLandAndSeaAndGrowsAwayFromTheCoast() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    Main.MapModel.ContourGrid[] grids = SketchHarness.on(() -> {
      Main.MapModel mm = m.mapModel;
      // Elevation runs from about -0.5 to 0.5, so the coast is the vertical line where x - 0.5
      // equals the sea level.
      for (Main.Cell c : mm.cells) c.elevation = mm.cellCentroid(c).x - 0.5f; // sea in the west, land in the east
      // Dropping the caches makes the requests below start fresh jobs instead of returning grids
      // built earlier.
      mm.invalidateContourCaches();
      assertNull(mm.getCoastDistanceGrid(40, 30, m.seaLevel), "the grid is built in the background");
      assertNull(mm.getElevationGridForRender(20, 20, m.seaLevel));
      while (mm.isContourJobRunning()) mm.stepContourJobs(5);
      // The same arguments as the first requests, so these calls return the grids the job just
      // built.
      return new Main.MapModel.ContourGrid[] { mm.getCoastDistanceGrid(40, 30, m.seaLevel), mm.getElevationGridForRender(20, 20, m.seaLevel) };
    });
    SketchHarness.run(() -> {
      Main.MapModel.ContourGrid g = grids[0];
      assertNotNull(g);
      assertEquals(40, g.cols);
      assertEquals(30, g.rows);
      for (int j = 0; j < g.rows; j++) {
        for (int i = 0; i < g.cols; i++) {
          // Point (i, j) lies i steps of dx and j steps of dy from the origin, so i = 0 is the
          // grid's west edge at ox.
          float x = g.ox + i * g.dx, y = g.oy + j * g.dy;
          boolean sea = m.mapModel.sampleElevationAt(x, y, m.seaLevel) < m.seaLevel;
          assertEquals(sea, g.v[j][i] > 0, "positive at sea, negative on land at " + x);
        }
        if (j == 0 || j == g.rows - 1) continue; // the world's edge lies in no cell
        // Column 1 lies farther west, deeper into the sea, than column 5, so its positive distance
        // must be the larger; the land check mirrors this from the east edge, where values grow
        // more negative.
        assertTrue(g.v[j][1] > g.v[j][5], "the sea's distance grows away from the coast");
        assertTrue(g.v[j][g.cols - 2] < g.v[j][g.cols - 6], "the land's distance grows away from the coast");
      }
      Main.MapModel.ContourGrid e = grids[1];
      for (int j = 0; j < e.rows; j++) {
        for (int i = 0; i < e.cols; i++) {
          // The render elevation grid must equal a point sample of the model at each grid point,
          // to within 1e-6.
          assertEquals(m.mapModel.sampleElevationAt(e.ox + i * e.dx, e.oy + j * e.dy, m.seaLevel), e.v[j][i], 1e-6);
        }
      }
    });
  }

  @Test
  void shippedPatternsAreListedAssignedAndLoaded() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      // The directory is listed relative to the working directory and sorted because list() gives
      // no order, so the model's list must match in sorted order.
      String[] shipped = new File("data/patterns").list();
      Arrays.sort(shipped);
      assertEquals(Arrays.asList(shipped), m.mapModel.biomePatternFiles);
      for (Main.ZoneType z : m.mapModel.biomeTypes) {
        String name = m.mapModel.biomePatternNameForIndex(z.patternIndex, null);
        assertTrue(m.mapModel.biomePatternFiles.contains(name));
        // Every pattern assigned to a biome type must load through the renderer as a non-empty
        // image.
        PImage img = m.mapModel.renderer.getPattern(m, name);
        assertNotNull(img);
        assertTrue(img.width > 0);
      }
    });
  }

  @Test
  void everyPresetAndBiomeFillTypeDraws() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      m.mapModel.generateElevationNoise(4, 1, m.seaLevel);
      // Ids cycle from 1 to size - 1 and skip 0; with five types the cells take 1, 2, 3, 4, 1 and
      // so on.
      for (Main.Cell c : m.mapModel.cells) c.biomeId = 1 + (c.siteIndex % (m.mapModel.biomeTypes.size() - 1));
      SketchHarness.tool(Main.Tool.EDIT_RENDER);
      // Opening the General section puts the preset selector into the layout.
      SketchHarness.click(m.buildRenderLayout().headerGeneral);
      assertTrue(m.renderSectionGeneralOpen);
    });
    int presets = m.renderPresets.length;
    for (int p = 0; p < presets; p++) {
      final int idx = p;
      SketchHarness.run(() -> {
        Main.RenderLayout l = m.buildRenderLayout();
        // The click falls at fraction idx / (presets - 1) across the selector, so preset 0 is at
        // its left edge and the last preset at its right.
        SketchHarness.click(l.presetSelector.x + Math.round(l.presetSelector.w * idx / (float) (presets - 1)), l.presetSelector.y + l.presetSelector.h / 2);
        SketchHarness.click(l.presetApplyBtn);
        assertEquals(idx, m.renderSettings.activePresetIndex);
      });
      renderUntilReady(m);
    }
    SketchHarness.run(() -> {
      // General is closed and Biomes opened so that the fill-type buttons appear in the layout.
      SketchHarness.click(m.buildRenderLayout().headerGeneral);
      if (!m.renderSectionBiomesOpen) SketchHarness.click(m.buildRenderLayout().headerBiomes);
    });
    for (int t = 0; t < 3; t++) {
      final int type = t;
      SketchHarness.run(() -> SketchHarness.click(m.buildRenderLayout().biomeFillTypeButtons.get(type)));
      // The buttons follow the declaration order of RenderFillType.
      assertEquals(Main.RenderFillType.values()[t], m.renderSettings.biomeFillType);
      renderUntilReady(m);
    }
  }

  @Test
  void zoneAndBiomeOutlinesFollowPaintingInTheirTools() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      for (Main.Cell c : mm.cells) {
        // All cells are land with one biome, so only the painted cell can change either outline
        // layer.
        c.elevation = m.seaLevel + 0.5f;
        c.biomeId = 1;
      }
      mm.regenerateRandomZones(3);
      // Outlines at full alpha and a visible width, so a changed cell reaches the pixels.
      m.renderSettings.biomeOutlineSizePx = 3f;
      m.renderSettings.biomeOutlineAlpha01 = 1f;
      m.renderSettings.zoneStrokeAlpha01 = 1f;
      m.markRenderDirty();
      SketchHarness.tool(Main.Tool.EDIT_RENDER);
    });
    renderUntilReady(m);
    int[] zonesBefore = layerPixels(m, "zoneLayer");
    int[] biomesBefore = layerPixels(m, "biomeOutlineLayerLand");
    SketchHarness.run(() -> {
      int[] p = SketchHarness.screen(0.5f, 0.5f);
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      int ci = m.mapModel.findCellIndexContaining(0.5f, 0.5f);
      // The chosen zone is one that does not already hold the centre cell, so the click changes
      // the zone's membership.
      m.activeZoneIndex = m.mapModel.zones.get(0).cells.contains(ci) ? 1 : 0; // zones are seeded at random
      SketchHarness.click(p[0], p[1]);
      SketchHarness.tool(Main.Tool.EDIT_BIOMES);
      Main.BiomesLayout l = m.buildBiomesLayout();
      SketchHarness.click(l.swatches.get(2));
      SketchHarness.click(l.paintBtn);
      SketchHarness.click(p[0], p[1]);
      SketchHarness.tool(Main.Tool.EDIT_RENDER);
    });
    renderUntilReady(m);
    assertFalse(Arrays.equals(zonesBefore, layerPixels(m, "zoneLayer")), "the zone outlines show the painted cells");
    assertFalse(Arrays.equals(biomesBefore, layerPixels(m, "biomeOutlineLayerLand")), "the biome outlines show the painted cells");
  }

  @Test
  void ripplesTurnedOnBeforeTheCoastGridIsBuiltShowOnceItIs() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    SketchHarness.run(() -> {
      for (Main.Cell c : m.mapModel.cells) c.elevation = m.mapModel.cellCentroid(c).x - 0.5f;
      // Ripples start off, so the first render draws none and the coast grid is not needed yet.
      m.renderSettings.waterRippleCount = 0;
      m.markRenderDirty();
      SketchHarness.tool(Main.Tool.EDIT_RENDER);
    });
    renderUntilReady(m);
    SketchHarness.run(() -> {
      // Dropping the cache means the coast grid is missing at the moment ripples are turned on.
      m.mapModel.invalidateContourCaches();
      if (!m.renderSectionCoastlinesOpen) SketchHarness.click(m.buildRenderLayout().headerCoastlines);
      Main.IntRect r = m.buildRenderLayout().waterRippleCountSlider;
      // A click at the slider's right end sets its maximum, which the assertion expects to be 5.
      SketchHarness.click(r.x + r.w - 1, r.y + r.h / 2);
      assertEquals(5, m.renderSettings.waterRippleCount);
    });
    SketchHarness.frames(2); // the first draw with ripples asks for the coast grid
    renderUntilReady(m);
    int drawn = 0;
    // Pixels are counted as drawn when their alpha byte is non-zero.
    for (int px : layerPixels(m, "waterDetailLayer")) if ((px >>> 24) != 0) drawn++;
    assertTrue(drawn > 0, "the ripples are drawn");
  }

  // The pixels of one of the renderer's cached layers.
  static int[] layerPixels(Main m, String name) throws Exception {
    Field f = Main.MapRenderer.class.getDeclaredField(name);
    // setAccessible lets fields that are not public be read.
    f.setAccessible(true);
    return SketchHarness.on(() -> {
      PGraphics g = (PGraphics) f.get(m.mapModel.renderer);
      g.loadPixels();
      // The clone keeps later drawing from altering the snapshot.
      return g.pixels.clone();
    });
  }

  // Lets the sketch draw until the render preparation and the contour jobs are done.
  static void renderUntilReady(Main m) throws Exception {
    // The 400-frame cap turns a stalled job into a failed assertion instead of a hang.
    for (int i = 0; i < 400 && (m.mapModel.renderer.isRenderWorkNeeded() || m.mapModel.isContourJobRunning() || m.renderContoursDirty); i++) {
      SketchHarness.frames(1);
    }
    // Two more frames let the last draw land in the layers before they are read.
    SketchHarness.frames(2);
    assertFalse(m.mapModel.renderer.isRenderWorkNeeded());
  }
}
