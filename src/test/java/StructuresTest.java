/*
 * Drives the Structures tool with simulated clicks and keys, always inside SketchHarness.run so
 * they reach the sketch on its own thread. The helpers rebuild the structures list the same way
 * the tool lays it out, so row rectangles follow the current selection and contents. The tests
 * cover snapping a placed structure beside or onto a hand-made straight path, a multi-row
 * selection taking the size slider, renaming and deleting, and town generation on a map with fresh
 * elevation.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import processing.core.PVector;

// Job 8: the Structures tool places snapped structures, edits a list selection and generates towns.
public class StructuresTest {
  /**
   * Rebuilt on every call because selecting, renaming and deleting shift the rows and their
   * rectangles.
   */
  static Main.StructuresListLayout list(Main m) {
    Main.StructuresListLayout l = m.buildStructuresListLayout();
    m.populateStructuresListRows(l, m.layoutStructureDetails(l));
    return l;
  }

  /**
   * Clicks the name area or the select box of the row showing that structure index; if no row has
   * that index, nothing is clicked.
   */
  static void clickRow(Main m, int index, boolean name) {
    for (Main.StructureRowLayout row : list(m).rows) if (row.index == index) SketchHarness.click(name ? row.nameRect : row.selectRect);
  }

  @Test
  void aClickPlacesAStructureSnappedToThePathBesideOrOnIt() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      // With both lists emptied, the only path is the one built below and the new structures land
      // at indices 0 and 1.
      mm.paths.clear();
      mm.structures.clear();
      Main.Path p = m.new Path();
      // A horizontal route at y 0.5 from x 0.2 to 0.8, so a structure aligned with it has angle 0.
      ArrayList<PVector> route = new ArrayList<PVector>();
      route.add(new PVector(0.2f, 0.5f));
      route.add(new PVector(0.8f, 0.5f));
      p.addRoute(route);
      mm.paths.add(p);
      SketchHarness.tool(Main.Tool.EDIT_STRUCTURES);
      assertTrue(m.snapPathsEnabled);
      Main.IntRect align = m.buildStructuresLayout().alignmentSelector;
      // A point 0.01 below the path picks that side; the expected y of 0.5 + size * 0.6 keeps the
      // structure on that side, e.g. a size of 0.02 gives 0.512.
      int[] at = SketchHarness.screen(0.5f, 0.51f);
      // The middle of the alignment selector chooses NEXT_TO_PATH, and its right end (clicked
      // further down) chooses ON_PATH.
      SketchHarness.click(align.x + align.w / 2, align.y + align.h / 2);
      assertEquals(Main.StructureSnapMode.NEXT_TO_PATH, m.structureSnapMode);
      SketchHarness.click(at[0], at[1]);
      Main.Structure beside = mm.structures.get(0);
      assertEquals(0.5f + beside.size * 0.6f, beside.y, 1e-4, "beside the path, on the clicked side");
      assertEquals(0, beside.angle, 1e-4, "aligned with the path");
      SketchHarness.click(align.x + align.w - 1, align.y + align.h / 2);
      assertEquals(Main.StructureSnapMode.ON_PATH, m.structureSnapMode);
      // This point lies 0.01 above the path; on the path, y snaps to exactly 0.5 while x stays
      // within 0.01 of the clicked 0.3.
      at = SketchHarness.screen(0.3f, 0.49f);
      SketchHarness.click(at[0], at[1]);
      Main.Structure on = mm.structures.get(1);
      assertEquals(0.5f, on.y, 1e-4, "on the path");
      assertEquals(0.3f, on.x, 0.01f);
    });
  }

  @Test
  void aListSelectionTakesTheAttributesAndTheListDeletes() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      mm.structures.clear();
      // Three structures at x 0.3, 0.5 and 0.7, all at y 0.3.
      for (int i = 0; i < 3; i++) mm.structures.add(m.new Structure(0.3f + 0.2f * i, 0.3f));
      SketchHarness.tool(Main.Tool.EDIT_STRUCTURES);
      clickRow(m, 0, false);
      clickRow(m, 2, false);
      assertTrue(m.isStructureSelected(0) && m.isStructureSelected(2) && !m.isStructureSelected(1), "multi-select");
      Main.IntRect size = m.buildStructuresLayout().sizeSlider;
      // A click at the slider's right end sets structureSize; only the two selected structures, 0
      // and 2, must take it.
      SketchHarness.click(size.x + size.w - 1, size.y + size.h / 2);
      float big = m.structureSize;
      assertEquals(big, mm.structures.get(0).size);
      assertEquals(big, mm.structures.get(2).size);
      assertNotEquals(big, mm.structures.get(1).size);
      clickRow(m, 1, true);
      while (m.structureNameDraft.length() > 0) SketchHarness.key((char) 8, 0);
      SketchHarness.type("Lighthouse\n");
      assertEquals("Lighthouse", mm.structures.get(1).name);
      SketchHarness.click(list(m).deselectBtn);
      assertFalse(m.isStructureSelected(1));
      // Deleting index 0 shifts the renamed structure from index 1 down to index 0.
      for (Main.StructureRowLayout row : list(m).rows) if (row.index == 0) SketchHarness.click(row.delRect);
      assertEquals(2, mm.structures.size());
      assertEquals("Lighthouse", mm.structures.get(0).name);
    });
  }

  @Test
  void generatePlacesTowns() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      mm.generateElevationNoise(3, 1, m.seaLevel);
      mm.structures.clear();
      SketchHarness.tool(Main.Tool.EDIT_STRUCTURES);
      Main.StructuresLayout l = m.buildStructuresLayout();
      // A click in the middle of the town-count slider is expected to set a count of 4.
      SketchHarness.click(l.genTownSlider.x + l.genTownSlider.w / 2, l.genTownSlider.y + l.genTownSlider.h / 2);
      assertEquals(4, m.structGenTownCount);
      SketchHarness.click(l.genButton);
      int towns = 0;
      // Counts circle-shaped structures; the check is only a lower bound, so extra circles do not
      // fail it.
      for (Main.Structure s : mm.structures) if (s.shape == Main.StructureShape.CIRCLE) towns++;
      assertTrue(towns >= 4, "four towns with their satellites, got " + towns);
    });
  }
}
