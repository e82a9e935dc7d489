/*
 * Checks the tooltip chosen for the control under the mouse, and the notice shown when a click
 * arrives during cell building. hover sets the tool and mouse position directly, then lets two
 * frames draw before it reads currentUiTooltip. centre aims at the middle of a layout rectangle.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.core.PApplet;

// Job 12: tooltips of the hovered control, notices.
public class HelpTest {
  // The tooltip the sketch shows after drawing with the mouse at x, y.
  static String hover(Main m, Main.Tool tool, int x, int y) throws Exception {
    SketchHarness.run(() -> {
      m.currentTool = tool;
      m.mouseX = x;
      m.mouseY = y;
    });
    // Two frames are drawn so the tooltip worked out during drawing is in place before it is read.
    SketchHarness.frames(2);
    return SketchHarness.on(() -> m.currentUiTooltip);
  }

  static String centre(Main m, Main.Tool tool, Main.IntRect r) throws Exception {
    return hover(m, tool, r.x + r.w / 2, r.y + r.h / 2);
  }

  @Test
  void hoveringAControlShowsItsTooltipAndTheEmptyMapNone() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.finishBuilding();
    // The tool buttons sit 95 pixels apart on the row at y = 47: x = 55 hits the first button and
    // 55 + 7·95 = 720 hits the eighth.
    assertEquals(m.TOOLTIP_TEXTS.get("tool_cells"), hover(m, Main.Tool.EDIT_SITES, 55, 47));
    assertEquals(m.TOOLTIP_TEXTS.get("tool_rendering"), hover(m, Main.Tool.EDIT_SITES, 55 + 7 * 95, 47));
    assertEquals(m.TOOLTIP_TEXTS.get("biome_brush"), centre(m, Main.Tool.EDIT_BIOMES, SketchHarness.on(() -> m.buildBiomesLayout().brushSlider)));
    assertEquals(m.TOOLTIP_TEXTS.get("zones_list_deselect"), centre(m, Main.Tool.EDIT_ZONES, SketchHarness.on(() -> m.buildZonesListLayout().deselectBtn)));
    assertEquals(m.TOOLTIP_TEXTS.get("paths_type_hue"), centre(m, Main.Tool.EDIT_PATHS, SketchHarness.on(() -> m.buildPathsLayout().typeHueSlider)));
    // A point over the map with no control under it gives an empty tooltip.
    assertEquals("", hover(m, Main.Tool.EDIT_SITES, 700, 500));
  }

  @Test
  void aClickDuringGenerationShowsANoticeAndChangesNothing() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_SITES);
      // Sites are generated and the cell build started but not finished, so the click below lands
      // while isVoronoiBuilding is true.
      m.mapModel.generateSites(Main.PlacementMode.GRID, 2000);
      m.mapModel.ensureVoronoiComputed();
      assertTrue(m.mapModel.isVoronoiBuilding());
      int sites = m.mapModel.sites.size();
      SketchHarness.press(700, 500, PApplet.LEFT);
      SketchHarness.release();
      assertEquals("Generation in progress...", m.uiNotice);
      // The site count is unchanged, so the click was refused rather than adding a site.
      assertEquals(sites, m.mapModel.sites.size());
    });
    SketchHarness.finishBuilding();
    // Once building ends, two frames give the sketch time to clear the notice.
    SketchHarness.frames(2);
    assertEquals("", m.uiNotice, "the notice goes once the cells are built");
  }
}
