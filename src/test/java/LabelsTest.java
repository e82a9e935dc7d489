/*
 * Tests label editing by clicks and typed keys, and the label generator's count and spacing. It
 * also tests the off-screen label layer, for which one zone, path, structure and free label are
 * placed at known world points. The test then counts pixels that are not fully transparent in a
 * 41×13 pixel box around each expected spot. A fifth spot, with no label near it, must stay empty.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

// Job 9: labels placed, typed and generated; their render layer (LabelRenderer).
public class LabelsTest {
  @Test
  void clickPlacesALabelThatTypingRenamesAndTheListDeletes() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_LABELS);
      int before = m.mapModel.labels.size();
      int[] p = SketchHarness.screen(0.5f, 0.5f);
      // A click with the Labels tool adds a label whose text is "label" and opens it for editing.
      SketchHarness.click(p[0], p[1]);
      assertEquals(before + 1, m.mapModel.labels.size());
      Main.MapLabel l = m.mapModel.labels.get(before);
      assertEquals("label", l.text);
      // Five backspaces remove the five characters of "label", and the newline then ends editing,
      // leaving editingLabelIndex at -1.
      for (int i = 0; i < 5; i++) SketchHarness.key((char) PApplet.BACKSPACE, 0);
      SketchHarness.type("Port\n");
      assertEquals("Port", l.text);
      assertEquals(-1, m.editingLabelIndex);
      Main.LabelsListLayout list = m.buildLabelsListLayout();
      // Fills list.rows, so the row of the new label and its delete rectangle can be found.
      m.populateLabelsListRows(list);
      for (Main.LabelRowLayout row : list.rows) if (row.index == before) SketchHarness.click(row.delRect);
      assertEquals(before, m.mapModel.labels.size());
    });
  }

  @Test
  void generatedLabelsAreOneToTenAndKeepTheirSpacing() throws Exception {
    Main m = SketchHarness.sketch();
    // Runs the generator five times, so its bounds must hold across several runs.
    for (int round = 0; round < 5; round++) {
      SketchHarness.run(() -> {
        m.mapModel.labels.clear();
        SketchHarness.tool(Main.Tool.EDIT_LABELS);
        SketchHarness.click(m.buildLabelsLayout().genButton);
        ArrayList<Main.MapLabel> ls = m.mapModel.labels;
        assertTrue(ls.size() >= 1 && ls.size() <= 10, "1..10 labels, got " + ls.size());
        // The spacing is 1% of the longer world side, for example 0.01 on a unit square.
        float spacing = Math.max(m.mapModel.maxX - m.mapModel.minX, m.mapModel.maxY - m.mapModel.minY) * 0.01f;
        for (int j = 0; j < ls.size(); j++) {
          for (int i = 0; i < j; i++) {
            // Each later label j must lie at least its own estimated radius plus the spacing away
            // from every earlier label i.
            float r = m.mapModel.estimateLabelRadius(ls.get(j).text, ls.get(j).size) + spacing;
            assertTrue(PApplet.dist(ls.get(i).x, ls.get(i).y, ls.get(j).x, ls.get(j).y) >= r, "labels keep their spacing");
          }
        }
      });
    }
  }

  @Test
  void labelLayerShowsZonePathStructureAndArbitraryLabels() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.GRID, 400);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      mm.labels.clear();
      Main.MapModel.MapZone z = mm.new MapZone("Northmark", m.color(200, 0, 0));
      for (int i = 0; i < mm.cells.size(); i++) {
        PVector c = mm.cellCentroid(mm.cells.get(i));
        // The zone takes the cells in the top-left 0.3×0.3 corner, so its label is looked for near
        // (0.15, 0.15).
        if (c.x < 0.3f && c.y < 0.3f) z.cells.add(i);
      }
      mm.zones.add(z);
      Main.Path path = m.new Path();
      path.name = "Kingsroad";
      ArrayList<PVector> route = new ArrayList<PVector>();
      route.add(new PVector(0.55f, 0.2f));
      route.add(new PVector(0.95f, 0.2f));
      path.addRoute(route);
      mm.paths.add(path);
      Main.Structure st = m.new Structure(0.2f, 0.8f);
      st.name = "Old Keep";
      mm.structures.add(st);
      mm.labels.add(m.new MapLabel(0.7f, 0.7f, "Eastwood"));
      m.renderSettings.labelOutlineAlpha01 = 1;
      PGraphics layer = mm.renderer.buildLabelLayer(m, m.renderSettings);
      // The layer has the sketch's width, so screen coordinates index its pixels directly.
      assertEquals(m.g.width, layer.width);
      layer.loadPixels();
      // Spots, in order: the zone's middle; the path's midpoint (0.75, 0.2); a point right of the
      // structure by 0.6 of its size plus 0.03; the free label; and a blank point at (0.5, 0.45).
      float[][] spots = { { 0.15f, 0.15f }, { 0.75f, 0.2f }, { 0.2f + st.size * 0.6f + 0.03f, 0.8f }, { 0.7f, 0.7f }, { 0.5f, 0.45f } };
      for (int k = 0; k < spots.length; k++) {
        PVector p = m.viewport.worldToScreen(spots[k][0], spots[k][1]);
        int inked = 0;
        for (int y = (int) p.y - 6; y <= p.y + 6; y++) {
          // Alpha is the top byte of the pixel, and the unsigned shift >>> 24 reads it without
          // sign extension.
          for (int x = (int) p.x - 20; x <= p.x + 20; x++) if ((layer.pixels[y * layer.width + x] >>> 24) > 0) inked++;
        }
        if (k < 4) assertTrue(inked > 10, "label " + k + " drawn on the layer");
        else assertEquals(0, inked, "nothing where no label stands");
      }
    });
  }
}
