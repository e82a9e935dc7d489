/*
 * Starts the editor once through SketchHarness and checks that it keeps drawing frames. On the
 * sketch's thread it then checks the window size, the tool count, the generated sites and cells,
 * the type lists, the tooltips and the sketch path. After the class's tests, the sketch's thread
 * is stopped and the sketch disposed.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

// Job 1: the editor starts with its window, its tool bar and a generated map of cells.
public class StartTest {
  @Test
  void startsWithAGeneratedMapOfCells() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.frames(3); // frames keep coming: no exception stopped the sketch
    assertEquals(1300, m.width);
    assertEquals(800, m.height);
    assertEquals(9, Main.Tool.values().length);
    SketchHarness.run(() -> {
      assertTrue(m.mapModel.sites.size() > m.siteTargetCount / 2);
      assertEquals(m.mapModel.sites.size(), m.mapModel.cells.size());
      for (int i = 0; i < m.mapModel.cells.size(); i++) {
        // Cells must match sites by position: the cell at index i belongs to site i, and a polygon
        // needs at least three vertices.
        assertEquals(i, m.mapModel.cells.get(i).siteIndex);
        assertTrue(m.mapModel.cells.get(i).vertices.size() >= 3);
      }
      assertFalse(m.mapModel.biomeTypes.isEmpty());
      assertFalse(m.mapModel.pathTypes.isEmpty());
      assertFalse(m.TOOLTIP_TEXTS.isEmpty());
      assertEquals(new java.io.File("").getAbsolutePath(), m.sketchPath());
    });
  }

  @AfterAll
  static void close() throws Exception {
    Main m = SketchHarness.sketch();
    // Stopping the animation thread first means no frame is drawing while the surface is hidden
    // and the sketch disposed.
    m.getSurface().stopThread();
    m.getSurface().setVisible(false);
    m.dispose();
    assertTrue(m.getSurface().isStopped());
  }
}
