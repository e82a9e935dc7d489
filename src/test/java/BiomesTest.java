/*
 * Drives the biome editor with simulated clicks on the panel rectangles that buildBiomesLayout
 * returns, then checks each cell's biomeId. Each test makes the sketch and, if it needs one, a
 * fresh map, and does its work inside SketchHarness.run. The paint test judges the brush by the
 * distance from each cell's centroid to the click. The fill test judges the fill against a
 * two-region split of the map. The generate test clicks the mode selector at even steps across its
 * width, and the removal test checks how cell ids are renumbered.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PVector;

// Job 5: the Biomes tool paints, fills, generates and edits biome types.
public class BiomesTest {
  @Test
  void paintAndFillSetTheBiomeOfTheCellsTheyReach() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      SketchHarness.tool(Main.Tool.EDIT_BIOMES);
      Main.BiomesLayout l = m.buildBiomesLayout();
      // Selecting swatch 2 before the paint button makes 2 the value that the assertion below
      // expects under the brush.
      SketchHarness.click(l.swatches.get(2));
      SketchHarness.click(l.paintBtn);
      // Blanking every cell first means any non-zero id afterwards came from this one click.
      for (Main.Cell c : mm.cells) c.biomeId = 0;
      int[] p = SketchHarness.screen(0.5f, 0.5f);
      SketchHarness.click(p[0], p[1]);
      for (Main.Cell c : mm.cells) {
        PVector cen = mm.cellCentroid(c);
        // A cell must carry 2 exactly when its centroid lies within zoneBrushRadius of the click
        // point, so the brush is judged by centroid distance, not by partial overlap.
        assertEquals(PApplet.dist(cen.x, cen.y, 0.5f, 0.5f) <= m.zoneBrushRadius ? 2 : 0, c.biomeId);
      }
      // Cells left of x = 0.5 get biome 1 and cells to the right get 0, so the fill started at x =
      // 0.2 has a connected biome-1 region bounded at the midline.
      for (Main.Cell c : mm.cells) c.biomeId = mm.cellCentroid(c).x < 0.5f ? 1 : 0;
      SketchHarness.click(l.swatches.get(3));
      SketchHarness.click(l.fillBtn);
      p = SketchHarness.screen(0.2f, 0.6f);
      SketchHarness.click(p[0], p[1]);
      // Left cells must turn from 1 to 3 and right cells must stay 0, which shows the fill stopped
      // at the biome boundary.
      for (Main.Cell c : mm.cells) assertEquals(mm.cellCentroid(c).x < 0.5f ? 3 : 0, c.biomeId, "the fill covers the connected region only");
    });
  }

  @Test
  void eachGenerationModeLeavesEveryCellWithAValidBiome() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      // Elevation noise is generated first, so the generation modes have relief to work from.
      m.mapModel.generateElevationNoise(4, 1, m.seaLevel);
      SketchHarness.tool(Main.Tool.EDIT_BIOMES);
      SketchHarness.click(m.buildBiomesLayout().swatches.get(1));
      int modes = m.biomeGenerateModes.length;
      assertEquals(12, modes);
      for (int i = 0; i < modes; i++) {
        Main.BiomesLayout l = m.buildBiomesLayout();
        // Clicks at fraction i/(modes-1) of the selector width, so with 12 modes i = 0 hits the
        // left edge and i = 11 hits x + w; the selector must map each position back to index i.
        SketchHarness.click(l.genModeSelector.x + Math.round(l.genModeSelector.w * i / (float) (modes - 1)), l.genModeSelector.y + l.genModeSelector.h / 2);
        assertEquals(i, m.biomeGenerateModeIndex);
        SketchHarness.click(l.genApplyBtn);
        for (Main.Cell c : m.mapModel.cells) {
          assertTrue(c.biomeId >= 0 && c.biomeId < m.mapModel.biomeTypes.size(), m.biomeGenerateModes[i] + " leaves valid biomes");
        }
      }
    });
  }

  @Test
  void addAndRemoveATypeKeepTheCellsOnValidTypes() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      SketchHarness.tool(Main.Tool.EDIT_BIOMES);
      int n = mm.biomeTypes.size();
      // Adding appends the new type at index n and makes it the active one.
      SketchHarness.click(m.buildBiomesLayout().addBtn);
      assertEquals(n + 1, mm.biomeTypes.size());
      assertEquals(n, m.activeBiomeIndex);
      // Spreads the cells over all n+1 ids by site index, so every type, the new one included,
      // owns some cells.
      for (Main.Cell c : mm.cells) c.biomeId = c.siteIndex % (n + 1);
      m.activeBiomeIndex = 2;
      // This is the type at index 3, which must slide down to index 2 once type 2 is removed.
      String third = mm.biomeTypes.get(3).name;
      SketchHarness.click(m.buildBiomesLayout().removeBtn);
      assertEquals(n, mm.biomeTypes.size());
      assertEquals(third, mm.biomeTypes.get(2).name);
      for (Main.Cell c : mm.cells) {
        int was = c.siteIndex % (n + 1);
        // Expected remapping: cells of the removed type 2 fall back to 0, ids above it drop by one
        // (4 becomes 3), and ids 0 and 1 stay.
        assertEquals(was == 2 ? 0 : (was > 2 ? was - 1 : was), c.biomeId, "cells follow their type");
      }
    });
  }
}
