/*
 * Drives the Zones tool on the sketch's thread. Regenerated zones must each hold cells and leave
 * every cell in at most one zone. Painting all zones over the map's centre makes them overlap
 * until the exclusive button removes the overlap. The four-colour button is checked against a zone
 * adjacency built from neighbouring cells, and the list's new button and name editing are checked
 * last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

// Job 6: the Zones tool regenerates, paints, makes zones exclusive and four-coloured; its list names them.
public class ZonesTest {
  /**
   * Counts, for each cell index, how many zones list that cell; a cell listed twice by one zone
   * also counts twice.
   */
  static int[] ownersPerCell(Main.MapModel mm) {
    int[] owners = new int[mm.cells.size()];
    for (Main.MapModel.MapZone z : mm.zones) for (int ci : z.cells) owners[ci]++;
    return owners;
  }

  @Test
  void regeneratedZonesOverlapOnlyUntilMadeExclusive() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      Main.ZonesLayout l = m.buildZonesLayout();
      // Regenerating keeps the current zone count, or makes 5 when there are no zones.
      int want = mm.zones.isEmpty() ? 5 : mm.zones.size();
      SketchHarness.click(l.regenerateBtn);
      assertEquals(want, mm.zones.size());
      for (Main.MapModel.MapZone z : mm.zones) assertFalse(z.cells.isEmpty(), "each zone grows cells");
      for (int n : ownersPerCell(mm)) assertTrue(n <= 1);
      for (int k = 0; k < mm.zones.size(); k++) {
        m.activeZoneIndex = k; // paint every zone over the middle of the map
        // The same centre point is clicked once per active zone, so every zone paints the same
        // cells.
        int[] p = SketchHarness.screen(0.5f, 0.5f);
        SketchHarness.click(p[0], p[1]);
      }
      int overlapping = 0;
      for (int n : ownersPerCell(mm)) if (n > 1) overlapping++;
      assertTrue(overlapping > 0, "painting made zones overlap");
      m.activeZoneIndex = -1;
      SketchHarness.click(l.exclusiveBtn);
      for (int n : ownersPerCell(mm)) assertTrue(n <= 1, "exclusive: a cell in one zone at most");
    });
  }

  @Test
  void fourColoursGiveTouchingZonesDifferentColoursWhereAColourIsFree() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.newMap(Main.PlacementMode.POISSON, 1500);
    SketchHarness.run(() -> {
      Main.MapModel mm = m.mapModel;
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      // Twelve zones, more than four, so colours must repeat across the map.
      mm.regenerateRandomZones(12);
      SketchHarness.click(m.buildZonesLayout().fourColorBtn);
      ArrayList<ArrayList<Integer>> cellZones = mm.mapCellsToZones();
      ArrayList<HashSet<Integer>> touching = new ArrayList<HashSet<Integer>>();
      for (int i = 0; i < mm.zones.size(); i++) touching.add(new HashSet<Integer>());
      // Two zones touch when some cell in one neighbours a cell in the other; this also counts a
      // pair of cells that both belong to several zones.
      for (int ci = 0; ci < mm.cells.size(); ci++) {
        for (int nb : mm.cellNeighbors.get(ci)) {
          for (int a : cellZones.get(ci)) for (int b : cellZones.get(nb)) if (a != b) touching.get(a).add(b);
        }
      }
      HashSet<Integer> palette = new HashSet<Integer>();
      for (Main.MapModel.MapZone z : mm.zones) palette.add(z.col);
      assertTrue(palette.size() <= 4);
      for (int a = 0; a < mm.zones.size(); a++) {
        HashSet<Integer> around = new HashSet<Integer>();
        for (int b : touching.get(a)) around.add(mm.zones.get(b).col);
        // The rule holds only where the touching zones use fewer than four colours: if they
        // already use all four, e.g. three neighbours coloured 1, 2 and 3 plus one coloured 4, no
        // colour is free.
        if (around.size() < 4) assertFalse(around.contains(mm.zones.get(a).col), "zone " + a + " differs from the zones it touches");
      }
    });
  }

  @Test
  void theListMakesANewZoneThatTypingRenames() throws Exception {
    Main m = SketchHarness.sketch();
    SketchHarness.run(() -> {
      SketchHarness.tool(Main.Tool.EDIT_ZONES);
      int n = m.mapModel.zones.size();
      Main.ZonesListLayout l = m.buildZonesListLayout();
      SketchHarness.click(l.newBtn);
      assertEquals(n + 1, m.mapModel.zones.size());
      // The new zone is appended at index n and becomes the active zone.
      assertEquals(n, m.activeZoneIndex);
      // Filling the rows after the click is what makes a row exist for the new zone.
      m.populateZonesRows(l);
      for (Main.ZoneRowLayout row : l.rows) if (row.index == n) SketchHarness.click(row.nameRect);
      assertEquals(n, m.editingZoneNameIndex);
      while (m.zoneNameDraft.length() > 0) SketchHarness.key((char) 8, 0);
      SketchHarness.type("Westmarch\n");
      assertEquals("Westmarch", m.mapModel.zones.get(n).name);
    });
  }
}
