/*
 * Checks viewport navigation: right-drag pans, the wheel zooms keeping the world point under the
 * cursor fixed, and the wheel over the zones list scrolls the list instead. The wheel helper sets
 * mouseX and mouseY as well as the event's own coordinates.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

// Job 2: right-drag pans, the wheel zooms about the cursor, and over a list the wheel scrolls it.
public class MoveTest {
  static void wheel(Main m, int x, int y, int count) {
    m.mouseX = x;
    m.mouseY = y;
    // The last argument is the wheel count; the test below uses a negative count to zoom in.
    m.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, x, y, 0, count));
  }

  @Test
  void rightDragPansAndWheelZoomsAboutTheCursor() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_SITES);
      float cx = m.viewport.centerX, cy = m.viewport.centerY, zoom = m.viewport.zoom;
      SketchHarness.press(800, 400, PApplet.RIGHT);
      SketchHarness.drag(850, 430);
      SketchHarness.release();
      // A drag of 50 px right and 30 px down moves the centre by -50/zoom and -30/zoom world
      // units, so the map follows the mouse.
      assertEquals(cx - 50 / zoom, m.viewport.centerX, 1e-5);
      assertEquals(cy - 30 / zoom, m.viewport.centerY, 1e-5);
      PVector under = m.viewport.screenToWorld(700, 300);
      wheel(m, 700, 300, -3);
      assertTrue(m.viewport.zoom > zoom * 1.3f, "zoomed in");
      PVector after = m.viewport.screenToWorld(700, 300);
      // The world point under (700, 300) must be the same before and after the zoom, to within
      // 1e-5.
      assertEquals(under.x, after.x, 1e-5);
      assertEquals(under.y, after.y, 1e-5);
    });
  }

  @Test
  void theWheelOverAListScrollsItInsteadOfZooming() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      // Forty zones make the list long enough to scroll.
      for (int i = 0; i < 40; i++) m.mapModel.addZone();
      Main.ZonesListLayout l = m.buildZonesListLayout();
      float zoom = m.viewport.zoom;
      wheel(m, l.panel.x + l.panel.w / 2, l.panel.y + l.panel.h / 2, 3);
      // The zoom must be exactly unchanged when the wheel turns over the list.
      assertEquals(zoom, m.viewport.zoom);
      assertTrue(m.zonesListScroll > 0, "the zones list scrolled");
    });
  }
}
