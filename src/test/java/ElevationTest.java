/*
 * Exercises the elevation brush, the Perlin, vary and plateau buttons, and the per-cell lighting
 * of ElevationRenderer. The brush test checks cells well inside and wholly outside the radius and
 * leaves a thin band at the rim unjudged. The generator test compares each button's result with
 * the snapshot left by the button before it, using the elevations helper. The light test builds
 * planar slopes along x and compares the light that one cell receives under each slope.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PVector;

// Job 4: the Elevation tool's brush and generators, and the light on the relief (ElevationRenderer).
public class ElevationTest {
  @Test
  void raiseBrushRaisesOnlyTheCellsUnderIt() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 900);
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ELEVATION);
      SketchHarness.click(m.buildElevationLayout().raiseBtn);
      // Zeroing every cell makes any positive value an effect of the brush.
      for (Main.Cell c : m.mapModel.cells) c.elevation = 0;
      int[] p = SketchHarness.screen(0.5f, 0.5f);
      // A press and release at one point, with no drag, applies a single dab.
      SketchHarness.press(p[0], p[1], PApplet.LEFT);
      SketchHarness.release();
      int raised = 0;
      for (Main.Cell c : m.mapModel.cells) {
        PVector cen = m.mapModel.cellCentroid(c);
        float d = PApplet.dist(cen.x, cen.y, 0.5f, 0.5f);
        // Cells between 0.99 and 1.0 of the radius are checked neither way.
        if (d < m.elevationBrushRadius * 0.99f) {
          assertTrue(c.elevation > 0, "raised under the brush");
          raised++;
        } else if (d > m.elevationBrushRadius) {
          assertEquals(0, c.elevation, 0.0, "untouched outside the brush");
        }
      }
      // More than five raised cells rules out a dab that reached only the centre cell.
      assertTrue(raised > 5);
    });
  }

  @Test
  void generateVaryAndPlateauKeepElevationsInBounds() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ELEVATION);
      Main.ElevationLayout l = m.buildElevationLayout();
      float[] before = elevations(m);
      // The buttons are applied in sequence, each compared with the state the one before it left.
      for (Main.IntRect btn : new Main.IntRect[] { l.perlinBtn, l.varyBtn, l.plateauBtn }) {
        SketchHarness.click(btn);
        float[] after = elevations(m);
        int changed = 0;
        for (int i = 0; i < after.length; i++) {
          // The 1e-4 margin beyond ±1 allows for float rounding.
          assertTrue(after[i] >= -1.0001f && after[i] <= 1.0001f, "elevation within -1..1");
          if (after[i] != before[i]) changed++;
        }
        assertTrue(changed > 0, "the button changed the elevations");
        before = after;
      }
    });
  }

  /**
   * Copies the elevations into a new array, so later edits to the cells leave the snapshot as it
   * was.
   */
  static float[] elevations(Main m) {
    float[] e = new float[m.mapModel.cells.size()];
    for (int i = 0; i < e.length; i++) e[i] = m.mapModel.cells.get(i).elevation;
    return e;
  }

  @Test
  void slopesFacingTheLightAreBrighterThanFlatGroundAndSlopesFacingAway() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 400);
    SketchHarness.run(() -> {
      float alt = PApplet.radians(45);
      // A unit vector tilted 45° up toward +x: (cos 45°, 0, sin 45°) ≈ (0.707, 0, 0.707).
      PVector lightFromEast = new PVector(PApplet.cos(alt), 0, PApplet.sin(alt));
      // An index just past the middle of the list, so the measured cell sits away from the map's
      // edges.
      int mid = m.mapModel.cells.size() / 2 + 10;
      float[] light = new float[3];
      float[] slope = { -0.5f, 0, 0.5f }; // falls towards the light (faces it), flat, rises towards it
      for (int k = 0; k < 3; k++) {
        // Elevation = slope·x makes a plane: -0.5 falls toward +x, where the light comes from, and
        // 0.5 rises toward it.
        for (Main.Cell c : m.mapModel.cells) c.elevation = slope[k] * m.mapModel.cellCentroid(c).x;
        light[k] = Main.ElevationRenderer.computeLightForCell(m.mapModel, mid, lightFromEast);
      }
      // Flat ground has normal (0,0,1), so its dot product with the light is sin 45° ≈ 0.707.
      assertEquals(PApplet.sin(alt), light[1], 1e-3, "flat ground gets the light's altitude share");
      assertTrue(light[0] > light[1] && light[1] > light[2], "facing the light > flat > facing away");
    });
  }

  @Test
  void theNewElevationOverlayDrawsWhenSwitchedOn() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ELEVATION);
      m.mapModel.generateElevationNoise(3, 1, m.seaLevel);
      m.useNewElevationShading = true;
    });
    SketchHarness.finishBuilding();
    // Three frames are drawn with the new shading switched on, and any exception during drawing
    // fails the test.
    SketchHarness.frames(3);
    SketchHarness.run(() -> m.useNewElevationShading = false);
  }
}
