import java.util.HashMap;

import processing.core.PApplet;

public class Main extends PApplet {
    int biomeGenerateModeIndex = 0;
    HashMap<String, String> TOOLTIP_TEXTS = new HashMap<String, String>();
    IntRect pressedButtonRect = null;
    Runnable pendingButtonAction = null;

    class IntRect {
        int x;
        int y;
        int w;
        int h;
        IntRect() {}
        IntRect(int x, int y, int w, int h) {this.x = x; this.y = y; this.w = w; this.h = h;}
        public boolean contains(int px, int py) {
            if (px >= x && px <= x + w && py >= y && py <= y + h) return true;
            return false;
        }
    }

    public void initTooltipTexts() {
        TOOLTIP_TEXTS.clear();
        // workspace buttons (main tool tabs)
        TOOLTIP_TEXTS.put("tool_cells", "Work on cells placement.");
        TOOLTIP_TEXTS.put("tool_elevation", "Work on topography.");
        TOOLTIP_TEXTS.put("tool_biomes", "Work on natural regions.");
        TOOLTIP_TEXTS.put("tool_zones", "Work on arbitrary administrative regions.");
        TOOLTIP_TEXTS.put("tool_paths", "Work on routes and rivers.");
        TOOLTIP_TEXTS.put("tool_structures", "Work on constructed elements.");
        TOOLTIP_TEXTS.put("tool_labels", "Work on additional texts.");
        TOOLTIP_TEXTS.put("tool_render", "Work on colors, style, display rules.");
        TOOLTIP_TEXTS.put("tool_export", "Export as a file.");

        // cells panel
        TOOLTIP_TEXTS.put("site_density", "Number of cells to place to seed the world space.");
        TOOLTIP_TEXTS.put("site_fuzz", "Add random jitter to the placement.");
        TOOLTIP_TEXTS.put("site_mode", "Choose the placement algorithm:\n- grid: simple squares\n- poisson-disc: evenly spaced but organic\n- hexagonal: honeycomb layout.");
        TOOLTIP_TEXTS.put("sites_generate", "Rebuild all site seeds using the chosen parameters.");
        TOOLTIP_TEXTS.put("sites_keep", "Keep properties preserves properties such as biome assignement while regenerating cells.");
        TOOLTIP_TEXTS.put("sites_reset_all", "Clear all data: cells, zones, biomes, paths, structures, labels.");

        // elevation panel
        TOOLTIP_TEXTS.put("elevation_water_level", "Sets sea level.");
        TOOLTIP_TEXTS.put("elevation_brush_radius", "Brush radius.");
        TOOLTIP_TEXTS.put("elevation_brush_strength", "Brush strength.");
        TOOLTIP_TEXTS.put("elevation_raise", "Brush adds altitude. \nWill normalize emerged lands if maximum is exeeded.");
        TOOLTIP_TEXTS.put("elevation_lower", "Brush lowers altitude.  \nWill normalize submerged lands if minimum is exeeded.");
        TOOLTIP_TEXTS.put("elevation_noise", "Change frequency of Perlin noise when using Generate or Vary. \nHigh values = more details.");
        TOOLTIP_TEXTS.put("elevation_generate_perlin", "Generate terrain from Perlin noise.");
        TOOLTIP_TEXTS.put("elevation_vary", "Apply subtle random offsets to the current elevation.");
        TOOLTIP_TEXTS.put("elevation_plateau", "Create random flatter areas on the current elevation set.");

        // biomes panel
        TOOLTIP_TEXTS.put("biome_gen_mode",
            "Choose generation modes: "
                + "\n- Propagation: expand seeds from every biome using a set of rules "
                + "\n- Reset: fills entire map with selected biome "
                + "\n- Fill gaps: replaces regions set to None by extending nearby regions "
                + "\n- Replace gaps: replaces None reginos by new biomes "
                + "\n- Fill under: sets cells under value threshold to selected biome "
                + "\n- Fill above: sets cells above value threshold to selected biome "
                + "\n- Extend: increases selected biome sizes "
                + "\n- Shrink: decreases selected biome sizes "
                + "\n- Spots: adds a spot of selected biome somewhere "
                + "\n- Vary: move some cells around "
                + "\n- Beaches : set selected biome region somewhere near coastlines "
                + "\n- Full : arbitrary multiphase generation process"
        );
        TOOLTIP_TEXTS.put("biome_gen_apply", "Execute the selected generation method using the chosen value.");
        TOOLTIP_TEXTS.put("biome_value_water", "Sync the value slider with the current sea level.");
        TOOLTIP_TEXTS.put("biome_paint", "Paint selected biome while dragging with the brush.");
        TOOLTIP_TEXTS.put("biome_fill", "Fill the clicked region with the selected biome type.");
        TOOLTIP_TEXTS.put("biome_add", "Add a new biome type.");
        TOOLTIP_TEXTS.put("biome_remove", "Remove the selected biome type.");
        TOOLTIP_TEXTS.put("biome_name", "Edit biome name.");
        TOOLTIP_TEXTS.put("biome_hue", "Adjust hue for selected biome type.");
        TOOLTIP_TEXTS.put("biome_brush", "Brush radius.");
        TOOLTIP_TEXTS.put("biome_palette", "Select this biome type.");

        // zones panel
        TOOLTIP_TEXTS.put("zones_reset", "Remove all zones.");
        TOOLTIP_TEXTS.put("zones_regenerate", "Generated a new arrangement of zones.");
        TOOLTIP_TEXTS.put("zones_brush", "Brush radius.");
        TOOLTIP_TEXTS.put("zones_exclude_water", "Exclude water from the selected zone. \nExclude from all zones if no zone selected.");
        TOOLTIP_TEXTS.put("zones_exclusive", "Prevent any zone to overlap selected one. \nKeep each cell assigned to a single zone if no zone selected.");
        TOOLTIP_TEXTS.put("zones_four_color", "Attempt to recolor the graph so touching zones use four distinct colors. \nMight not succeed in overlapping scenarios.");
        TOOLTIP_TEXTS.put("zones_list_new", "Create a new zone entry.");
        TOOLTIP_TEXTS.put("zones_list_deselect", "Deselect any active zone.");

        // paths panel
        TOOLTIP_TEXTS.put("paths_route_mode", "Route mode: \n- Ends : straight lines \n- Pathfind : terrain-aware routes");
        TOOLTIP_TEXTS.put("paths_flattest", "Set how much to prefer flat routes over slopes when pathfinding.");
        TOOLTIP_TEXTS.put("paths_avoid_water", "Avoid going through seas when pathfinding.");
        TOOLTIP_TEXTS.put("paths_eraser", "Remove segments by dragging the brush.");
        TOOLTIP_TEXTS.put("paths_list_new", "Create a new path using selected path type.");
        TOOLTIP_TEXTS.put("paths_list_deselect", "Deselect any path.");

        // render panel > paths
        TOOLTIP_TEXTS.put("render_paths_bri", "Scale path brightness for rendering/export.");
        TOOLTIP_TEXTS.put("render_paths_sat", "Scale path saturation for rendering/export.");
        TOOLTIP_TEXTS.put("render_paths_show", "Toggle rendering/export of all paths.");

        // render panel > topography
        TOOLTIP_TEXTS.put("render_light_dither", "Add slight dithering to elevation light to break banding.");
        TOOLTIP_TEXTS.put("render_land_h", "Adjust land hue (HSB).");
        TOOLTIP_TEXTS.put("render_land_s", "Adjust land saturation (HSB).");
        TOOLTIP_TEXTS.put("render_land_b", "Adjust land brightness (HSB).");
        TOOLTIP_TEXTS.put("render_water_h", "Adjust water hue (HSB).");
        TOOLTIP_TEXTS.put("render_water_s", "Adjust water saturation (HSB).");
        TOOLTIP_TEXTS.put("render_water_b", "Adjust water brightness (HSB).");
        TOOLTIP_TEXTS.put("render_cell_borders",  "Alpha for cell borders in rendering/export.");
        TOOLTIP_TEXTS.put("render_noise_alpha","Alpha of background noise texture.");

        TOOLTIP_TEXTS.put("render_biome_fill_alpha", "Opacity of biome fills on land.");
        TOOLTIP_TEXTS.put("render_biome_underwater_alpha", "Opacity of underwater biome fills.");
        TOOLTIP_TEXTS.put("render_biome_sat", "Scale biome saturation.");
        TOOLTIP_TEXTS.put("render_biome_bri", "Scale biome brightness.");
        TOOLTIP_TEXTS.put("render_biome_fill_type", "Choose biome fill: flat color, pattern, or pattern over color.");
        TOOLTIP_TEXTS.put("render_biome_outline_size", "Stroke width for biome outlines.");
        TOOLTIP_TEXTS.put("render_biome_outline_alpha", "Alpha for biome outlines.");

        TOOLTIP_TEXTS.put("render_water_depth_alpha", "Alpha for water depth shading.");

        TOOLTIP_TEXTS.put("render_light_alpha", "Alpha for elevation light overlay.");
        TOOLTIP_TEXTS.put("render_light_azimuth","Azimuth (0-360 deg) of elevation light.");
        TOOLTIP_TEXTS.put("render_light_altitude","Altitude (5-80 deg) of elevation light.");

        TOOLTIP_TEXTS.put("render_water_contour_size", "Stroke width for coastline outline.");
        TOOLTIP_TEXTS.put("render_water_ripple_count",  "Number of water ripples.");
        TOOLTIP_TEXTS.put("render_water_ripple_dist", "Spacing between water ripples (px).");
        TOOLTIP_TEXTS.put("render_water_contour_h", "Water contour hue.");
        TOOLTIP_TEXTS.put("render_water_contour_s", "Water contour saturation.");
        TOOLTIP_TEXTS.put("render_water_contour_b", "Water contour brightness.");
        TOOLTIP_TEXTS.put("render_water_coast_alpha","Alpha for immediate coastline stroke.");
        TOOLTIP_TEXTS.put("render_water_hatch_angle", "Angle for water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_length", "Length of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_spacing", "Spacing of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_hatch_alpha","Alpha of water hatching lines.");
        TOOLTIP_TEXTS.put("render_water_ripple_alpha_start", "Alpha near shore ripple.");
        TOOLTIP_TEXTS.put("render_water_ripple_alpha_end","Alpha for farthest ripple.");

        TOOLTIP_TEXTS.put("render_elev_lines_count", "Number of elevation contour lines.");
        TOOLTIP_TEXTS.put("render_elev_lines_alpha", "Alpha of elevation contour lines.");

        // render panel > zones
        TOOLTIP_TEXTS.put("render_zone_alpha",  "Alpha of zone outlines.");
        TOOLTIP_TEXTS.put("render_zone_size",  "Stroke width of zone outlines.");
        TOOLTIP_TEXTS.put("render_zone_sat",  "Zone outline saturation scale.");
        TOOLTIP_TEXTS.put("render_zone_bri",  "Zone outline brightness scale.");

        // render panel > structures
        TOOLTIP_TEXTS.put("render_struct_show", "Toggle rendering/export of structures.");
        TOOLTIP_TEXTS.put("render_struct_merge", "Merge structures (if supported).");
        TOOLTIP_TEXTS.put("render_struct_shadow",  "Alpha of structure shadows.");

        // render panel > labels
        TOOLTIP_TEXTS.put("render_labels_arbitrary", "Toggle arbitrary labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_zones", "Toggle zone labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_paths", "Toggle path labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_structures", "Toggle structure labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_arbitrary", "Pixel size for arbitrary labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_zone", "Pixel size for zone labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_path", "Pixel size for path labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_size_struct", "Pixel size for structure labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_font", "Font used for all labels in rendering/export.");
        TOOLTIP_TEXTS.put("render_labels_outline", "Alpha of label outlines.");
        TOOLTIP_TEXTS.put("render_labels_outline_size", "Pixel size of label outlines.");

        // render panel > export/antialias
        TOOLTIP_TEXTS.put("render_export_padding", "Padding ratio used for render/export crops.");
        TOOLTIP_TEXTS.put("render_antialias", "Toggle antialiasing for rendering/export.");
        TOOLTIP_TEXTS.put("render_preset_apply", "Apply the selected render preset.");

        // paths panel extras
        TOOLTIP_TEXTS.put("paths_type_add", "Add another path type palette entry.");
        TOOLTIP_TEXTS.put("paths_type_remove", "Remove the selected path type. \nExisting paths keep their parameters.");
        TOOLTIP_TEXTS.put("paths_palette", "Select a path type preset.");
        TOOLTIP_TEXTS.put("paths_type_name", "Edit name of active path type.");
        TOOLTIP_TEXTS.put("paths_type_hue", "Set hue for the active path type.");
        TOOLTIP_TEXTS.put("paths_type_weight", "Set stroke width for active path type.");
        TOOLTIP_TEXTS.put("paths_min_weight", "Clamp how thin the tapered path can become.");
        TOOLTIP_TEXTS.put("paths_taper", "End of path touching the sea will appear with a bigger stroke width than the other end.");
        TOOLTIP_TEXTS.put("paths_generate", "Auto-generate rivers, roads, and bridges.");

        // structures panel
        TOOLTIP_TEXTS.put("snap_water", "Snap to sea when placing new structures.");
        TOOLTIP_TEXTS.put("snap_biomes", "Snap to frontiers bewteen biomes when placing new structures.");
        TOOLTIP_TEXTS.put("snap_underwater_biomes", "Snap to underwater biomes when placing new structures.");

        TOOLTIP_TEXTS.put("snap_zones", "Snap to zone lines when placing new structures.");
        TOOLTIP_TEXTS.put("snap_paths", "Snap to paths when placing new structures.");
        TOOLTIP_TEXTS.put("snap_structures", "Snap to other structures when placing new structures.");
        TOOLTIP_TEXTS.put("snap_elevation", "Snap to the elevation contours defined by the divisions slider.");
        TOOLTIP_TEXTS.put("snap_elevation_divisions",  "Number of elevation grid lines for snapping.");

        TOOLTIP_TEXTS.put("structures_size", "Structure size of upcoming structures.");
        TOOLTIP_TEXTS.put("structures_angle", "Angle offset for placed structure.");
        TOOLTIP_TEXTS.put("structures_ratio",  "Ratio bewteen vertical and horizontal dimensions, when applicable.");
        TOOLTIP_TEXTS.put("structures_shape",  "Shape of upcoming structures.");
        TOOLTIP_TEXTS.put("structures_snap_mode", "Define how structures are snapped: "
                + "\n- none : no snapping "
                + "\n- next : like houses next to a road "
                + "\n- center : right in the middle of snapping guide");

        TOOLTIP_TEXTS.put("structures_deselect", "Deselect any selected structure.");
        TOOLTIP_TEXTS.put("structures_detail_name", "Click to rename selected structure.");
        TOOLTIP_TEXTS.put("structures_detail_size", "Selected structure's size.");
        TOOLTIP_TEXTS.put("structures_detail_angle", "Selected structure's angle.");
        TOOLTIP_TEXTS.put("structures_detail_hue", "Selected structure hue.");
        TOOLTIP_TEXTS.put("structures_detail_alpha", "Selected structure transparency.");
        TOOLTIP_TEXTS.put("structures_detail_sat", "Selected structure saturation.");
        TOOLTIP_TEXTS.put("structures_detail_stroke", "Selected structure's outlines width.");

        // labels panel
        TOOLTIP_TEXTS.put("labels_deselect", "Deselect currently edited label.");
        TOOLTIP_TEXTS.put("labels_size", "Text height.");

        // render preset and export
        TOOLTIP_TEXTS.put("render_preset",  "Drag the slider to pick a preset and hit Apply to swap render.");
        TOOLTIP_TEXTS.put("export_png", "Export the current view as a PNG.");
        TOOLTIP_TEXTS.put("export_scale", "Multiply the output raster size.");
        TOOLTIP_TEXTS.put("export_map_json", "Export full map data to JSON (exports/map_latest.json).");
        TOOLTIP_TEXTS.put("import_map_json", "Import map data from exports/map_latest.json.");
        TOOLTIP_TEXTS.put("export_svg", "Export a simplified layered SVG (background, borders, paths, structures, labels, legend).");
        TOOLTIP_TEXTS.put("export_geojson", "Export map features (zones, paths, structures, labels) as GeoJSON FeatureCollection.");


    }
    String[] biomeGenerateModes = {"Propagation", "Reset", "Fill gaps", "Replace gaps", "Fill under", "Fill above", "Extend", "Shrink", "Spots", "Vary", "Slice spot", "Full"};
    public String tooltipFor(String key) {
        if (key == null) return null;
        if ("biome_gen_value".equals(key)) {
            return tooltipForBiomeValue();
        }
        return TOOLTIP_TEXTS.get(key);
    }

    public String tooltipForBiomeValue() {
        int idx = constrain(biomeGenerateModeIndex, 0, biomeGenerateModes.length - 1);
        switch (idx) {
            case 0: return "Propagation: number of starting seeds (from few to many).";
            case 1: return "Reset: (no use).";
            case 2: return "Fill gaps: (no use).";
            case 3: return "Replace gaps: number of seeds scaled to empty area.";
            case 4: return "Fill under: sets elevation threshold.";
            case 5: return "Fill above: sets elevation threshold.";
            case 6: return "Extend: how many outward growth passes.";
            case 7: return "Shrink: how many erosion passes.";
            case 8: return "Spots: number of spots to paint.";
            case 9: return "Vary: strength/iterations of variation.";
            case 10: return "Slice spot: thickness around the chosen elevation (value slider).";
            case 11: return "Full: (no use).";
            default: return "Value slider meaning depends on chosen generation mode.";
        }
    }

    public void rgbToHSB01(int argb, float[] outHSB) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float maxc = max(rf, max(gf, bf));
        float minc = min(rf, min(gf, bf));
        float delta = maxc - minc;
        float h;
        if (delta < 1e-6f) {
            h = 0f;
        } else if (maxc == rf) {
            h = ((gf - bf) / delta) % 6f;
        } else if (maxc == gf) {
            h = ((bf - rf) / delta) + 2f;
        } else {
            h = ((rf - gf) / delta) + 4f;
        }
        h /= 6f;
        if (h < 0f) h += 1f;
        float s = (maxc <= 0f) ? 0f : (delta / maxc);
        float v = maxc;
        outHSB[0] = constrain(h, 0f, 1f);
        outHSB[1] = constrain(s, 0f, 1f);
        outHSB[2] = constrain(v, 0f, 1f);
    }

    public int hsb01ToARGB(float hue, float saturation, float brightness, float alpha) {
        hue = constrain(hue, 0f, 1f);
        saturation = constrain(saturation, 0f, 1f);
        brightness = constrain(brightness, 0f, 1f);
        alpha = constrain(alpha, 0f, 1f);
        float hh = hue * 6f % 6f;
        int sector = floor(hh);
        float f = hh - sector;
        float low = brightness * (1f - saturation);
        float fall = brightness * (1f - saturation * f);
        float rise = brightness * (1f - saturation * (1f - f));
        float rf = 0f;
        float gf = 0f;
        float bf = 0f;

        switch (sector) {
            case 0:
                rf = brightness;
                gf = rise;
                bf = low;
                break;
            case 1:
                rf = fall;
                gf = brightness;
                bf = low;
                break;
            case 2:
                rf = low;
                gf = brightness;
                bf = rise;
                break;
            case 3:
                rf = low;
                gf = fall;
                bf = brightness;
                break;
            case 4:
                rf = rise;
                gf = low;
                bf = brightness;
                break;
            default:
                rf = brightness;
                gf = low;
                bf = fall;
                break;
        }

        int ri = constrain(round(rf * 255f), 0, 255);
        int gi = constrain(round(gf * 255f), 0, 255);
        int bi = constrain(round(bf * 255f), 0, 255);
        int ai = constrain(round(alpha * 255f), 0, 255);
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    public int hsb01ToRGB(float h, float s, float b) {
        return hsb01ToARGB(h, s, b, 1f);
    }

    public StructureAttributes structureAttributesFromStructure(Structure structure) {
        StructureAttributes attrs = new StructureAttributes();
        if (structure == null) {
            return attrs;
        }
        attrs.name = structure.name;
        attrs.comment = structure.comment;
        attrs.size = structure.size;
        attrs.angleRad = structure.angle;
        attrs.shape = structure.shape;
        attrs.alignment = structure.alignment;
        attrs.aspectRatio = structure.aspect;
        attrs.hue01 = structure.hue01;
        attrs.sat01 = structure.sat01;
        attrs.alpha01 = structure.alpha01;
        attrs.strokeWeightPx = structure.strokeWeightPx;
        return attrs;
    }

    public int panelTop() {
        return snapPanelTop();
    }

    public int snapPanelTop() {
        return 60;
    }

    public int snapSettingsPanelHeight() {
        int h = 40;
        int rows = 7;
        h += rows * 24;
        h += 40;
        h += 10;
        return h;
    }

    public void drawPanelBackground(IntRect frame) {
        rectMode(CORNER);
        ellipseMode(CENTER);
        noStroke();
        fill(232);
        rect(frame.x, frame.y, frame.w, frame.h);
        // light top/left edge, dark bottom/right edge for a bevel look
        stroke(255);
        line(frame.x, frame.y, frame.x + frame.w, frame.y);
        line(frame.x, frame.y, frame.x, frame.y + frame.h);
        stroke(120);
        line(frame.x, frame.y + frame.h - 1, frame.x + frame.w, frame.y + frame.h - 1);
        line(frame.x + frame.w - 1, frame.y, frame.x + frame.w - 1, frame.y + frame.h);
    }

    public boolean rectEquals(IntRect first, IntRect second) {
        if (first == null || second == null) return false;
        if (first.x == second.x && first.y == second.y && first.w == second.w && first.h == second.h) return true;
        return false;
    }

    public boolean queueButtonAction(IntRect rect, Runnable action) {
        if (rect == null || action == null) return false;
        if (!rect.contains(mouseX, mouseY)) return false;
        pressedButtonRect = new IntRect(rect.x, rect.y, rect.w, rect.h);
        pendingButtonAction = action;
        return true;
    }

    public boolean isButtonHeld(IntRect rect) {
        if (rect == null || pressedButtonRect == null) return false;
        if (!rectEquals(rect, pressedButtonRect)) return false;
        return pressedButtonRect.contains(mouseX, mouseY);
    }

}
