/*
 * Checks two editor controls. A biome name typed through a Shift key event must yield exactly the
 * typed letters. Dragging a zone's hue slider in a scrolled list must change that row's zone and
 * no other.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.core.PApplet;

// The editor's text fields and list sliders (issue 8).
public class PanelsTest {
  @Test
  void aNameTypedWithShiftKeepsExactlyTheTypedCharacters() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_BIOMES);
      m.activeBiomeIndex = 1;
      SketchHarness.click(m.buildBiomesLayout().nameField);
      // Clicking the name field starts editing the active biome, index 1.
      assertEquals(1, m.editingBiomeNameIndex);
      while (m.biomeNameDraft.length() > 0) SketchHarness.key((char) PApplet.BACKSPACE, 0);
      // A coded SHIFT event arrives before the capital 'S', and it must not add a character of its
      // own.
      SketchHarness.key((char) PApplet.CODED, PApplet.SHIFT);
      SketchHarness.key('S', 0);
      SketchHarness.type("ea\n");
      // The newline in the typed text commits the draft as the biome's name.
      assertEquals("Sea", m.mapModel.biomeTypes.get(1).name);
    });
  }

  @Test
  void draggingAZoneHueAfterScrollingChangesTheDraggedZone() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      for (int i = 0; i < 40; i++) m.mapModel.addZone();
      // Scrolling far past the end is expected to bring the last rows into view.
      m.zonesListScroll = 100000; // scrolled to the end
      Main.ZonesListLayout l = m.buildZonesListLayout();
      m.populateZonesRows(l);
      Main.ZoneRowLayout row = l.rows.get(l.rows.size() - 1);
      // A row index larger than the number of visible rows shows that the rows begin past the top
      // of the list.
      assertTrue(row.index > l.rows.size(), "the list is scrolled");
      float[] hues = new float[m.mapModel.zones.size()];
      for (int i = 0; i < hues.length; i++) hues[i] = m.mapModel.zones.get(i).hue01;
      int y = row.hueSlider.y + row.hueSlider.h / 2;
      // Pressing at the slider's left end selects the zone of that row.
      SketchHarness.press(row.hueSlider.x + 2, y, PApplet.LEFT);
      assertEquals(row.index, m.activeZoneIndex);
      int x = row.hueSlider.x + row.hueSlider.w * 3 / 4;
      SketchHarness.drag(x, y);
      SketchHarness.release();
      // The zone's hue must equal the slider value at the release point, three quarters of the way
      // across.
      assertEquals(m.sliderNorm(row.hueSlider, x), m.mapModel.zones.get(row.index).hue01, 1e-6f);
      for (int i = 0; i < hues.length; i++) if (i != row.index) assertEquals(hues[i], m.mapModel.zones.get(i).hue01, "zone " + i + " untouched");
    });
  }
}
