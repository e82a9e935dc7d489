import java.util.ArrayList;

import processing.core.PApplet;

public class Main extends PApplet {

// ------------------ Tuning knobs ------------------
final String[] LABEL_FONT_OPTIONS = {"SansSerif", "Serif", "Monospaced", "Arial", "Georgia"};

    class PathRowLayout {
        int index;

        IntRect selectRect;
        IntRect nameRect;
        IntRect delRect;
        IntRect typeRect;
        int statsY;
        int statsH;
    }

    enum PathRouteMode {
        ENDS,
        PATHFIND,
    }

    class IntRect {
        int x, y, w, h;

        IntRect() {}

        IntRect(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public boolean contains(int px, int py) {
            if (px >= x && px <= x + w && py >= y && py <= y + h) return true;
            return false;
        }
    }

    enum ElevationLinesStyle {
        ELEV_LINES_BASIC,
    }

    class RenderSettings {
        float landHue01 = 0f;
        float landSat01 = 0f;
        float landBri01 = 0.85f;

        float waterHue01 = 0.58f;
        float waterSat01 = 0.28f;
        float waterBri01 = 0.35f;

        float cellBorderAlpha01 = 0f;
        float cellBorderSizePx = 1f;
        boolean cellBorderScaleWithZoom = false;
        float cellBorderRefZoom = 600.0f;

        float backgroundNoiseAlpha01 = 0f;

        float biomeFillAlpha01 = 0.5f;
        float biomeSatScale01 = 1f;
        float biomeBriScale01 = 1f;
        RenderFillType biomeFillType = RenderFillType.RENDER_FILL_COLOR;
        String biomePatternName = "";

        // Global biome outline
        float biomeOutlineSizePx = 0f;
        float biomeOutlineAlpha01 = 1f;
        boolean biomeOutlineScaleWithZoom = false;
        float biomeOutlineRefZoom = 600.0f;

        // Underwater fill alpha (0..1)
        float biomeUnderwaterAlpha01 = 0f;

        // Water depth shading
        float waterDepthAlpha01 = 0.5f;

        // Light source for elevation shading
        float elevationLightAlpha01 = 0.5f;
        float elevationLightAzimuthDeg = 220f;
        float elevationLightAltitudeDeg = 45f;
        float elevationLightDitherPx = 0f;
        boolean elevationLightDitherScaleWithZoom = false;
        float elevationLightDitherRefZoom = 600.0f;

        // Shoreline contour and ripples
        float waterContourSizePx = 2f;
        int   waterRippleCount = 0;
        float waterRippleDistancePx = 5f;
        float waterContourHue01 = 0f;
        float waterContourSat01 = 0f;
        float waterContourBri01 = 0f;
        float waterContourAlpha01 = 1f;

        // Coastline
        float waterCoastAlpha01 = 1f;
        float waterCoastSizePx = 2f;
        boolean waterCoastScaleWithZoom = false;
        boolean waterCoastAboveZones = false;
        boolean waterContourScaleWithZoom = false;
        float waterContourRefZoom = 600.0f;
        float waterRippleAlphaStart01 = 1f;
        float waterRippleAlphaEnd01 = 0.3f;

        // Water hatch (global)
        float waterHatchAngleDeg = 0f;
        float waterHatchLengthPx = 0f;
        float waterHatchSpacingPx = 12f;
        float waterHatchAlpha01 = 0f;

        // Elevation lines
        int elevationLinesCount = 0;
        ElevationLinesStyle elevationLinesStyle = ElevationLinesStyle.ELEV_LINES_BASIC;
        float elevationLinesAlpha01 = 0.3f;
        float elevationLinesSizePx = 1f;
        boolean elevationLinesScaleWithZoom = false;
        float elevationLinesRefZoom = 600.0f;

        float pathSatScale01 = 1f;
        float pathBriScale01 = 1f;
        boolean showPaths = true;
        boolean pathScaleWithZoom = false;
        float pathScaleRefZoom = 600.0f;

        // Zones (closed shapes)
        float zoneStrokeAlpha01 = 0.5f;
        float zoneStrokeSizePx = 2f;
        float zoneStrokeSatScale01 = 0.5f;
        float zoneStrokeBriScale01 = 1f;
        boolean zoneStrokeScaleWithZoom = false;
        float zoneStrokeRefZoom = 600.0f;

        boolean showStructures = true;
        boolean mergeStructures = false;
        float structureSatScale01 = 1f;
        float structureAlphaScale01 = 1f;
        float structureShadowAlpha01 = 0f;
        boolean structureStrokeScaleWithZoom = false;
        float structureStrokeRefZoom = 600.0f;

        boolean showLabelsArbitrary = true;
        boolean showLabelsZones = true;
        boolean showLabelsPaths = true;
        boolean showLabelsStructures = true;
        float labelOutlineAlpha01 = 0f;
        float labelOutlineSizePx = 1f;
        float labelSizeArbPx = 12f;
        float labelSizeZonePx = 14f;
        float labelSizePathPx = 12f;
        float labelSizeStructPx = 12f;
        boolean labelScaleWithZoom = false;
        float labelScaleRefZoom = 1.0f;
        boolean labelOutlineScaleWithZoom = false;
        int labelFontIndex = 0;

        // Global
        float exportPaddingPct = 0.015f;
        boolean antialiasing = true;

        int activePresetIndex = 0;

        public RenderSettings copy() {
            RenderSettings c = new RenderSettings();

            c.landHue01 = landHue01;
            c.landSat01 = landSat01;
            c.landBri01 = landBri01;

            c.waterHue01 = waterHue01;
            c.waterSat01 = waterSat01;
            c.waterBri01 = waterBri01;

            c.cellBorderAlpha01 = cellBorderAlpha01;
            c.cellBorderSizePx = cellBorderSizePx;
            c.cellBorderScaleWithZoom = cellBorderScaleWithZoom;
            c.cellBorderRefZoom = cellBorderRefZoom;
            c.backgroundNoiseAlpha01 = backgroundNoiseAlpha01;

            c.biomeFillAlpha01 = biomeFillAlpha01;
            c.biomeSatScale01 = biomeSatScale01;
            c.biomeBriScale01 = biomeBriScale01;
            c.biomeFillType = biomeFillType;
            c.biomePatternName = biomePatternName;
            c.biomeOutlineSizePx = biomeOutlineSizePx;
            c.biomeOutlineAlpha01 = biomeOutlineAlpha01;
            c.biomeOutlineScaleWithZoom = biomeOutlineScaleWithZoom;
            c.biomeOutlineRefZoom = biomeOutlineRefZoom;

            c.biomeUnderwaterAlpha01 = biomeUnderwaterAlpha01;

            c.waterDepthAlpha01 = waterDepthAlpha01;

            c.elevationLightAlpha01 = elevationLightAlpha01;
            c.elevationLightAzimuthDeg = elevationLightAzimuthDeg;
            c.elevationLightAltitudeDeg = elevationLightAltitudeDeg;
            c.elevationLightDitherPx = elevationLightDitherPx;
            c.elevationLightDitherScaleWithZoom = elevationLightDitherScaleWithZoom;
            c.elevationLightDitherRefZoom = elevationLightDitherRefZoom;

            c.waterContourSizePx = waterContourSizePx;
            c.waterRippleCount = waterRippleCount;
            c.waterRippleDistancePx = waterRippleDistancePx;
            c.waterContourHue01 = waterContourHue01;
            c.waterContourSat01 = waterContourSat01;
            c.waterContourBri01 = waterContourBri01;
            c.waterContourAlpha01 = waterContourAlpha01;

            c.waterCoastAlpha01 = waterCoastAlpha01;
            c.waterCoastSizePx = waterCoastSizePx;
            c.waterCoastScaleWithZoom = waterCoastScaleWithZoom;
            c.waterCoastAboveZones = waterCoastAboveZones;
            c.waterContourScaleWithZoom = waterContourScaleWithZoom;
            c.waterContourRefZoom = waterContourRefZoom;
            c.waterRippleAlphaStart01 = waterRippleAlphaStart01;
            c.waterRippleAlphaEnd01 = waterRippleAlphaEnd01;

            c.waterHatchAngleDeg = waterHatchAngleDeg;
            c.waterHatchLengthPx = waterHatchLengthPx;
            c.waterHatchSpacingPx = waterHatchSpacingPx;
            c.waterHatchAlpha01 = waterHatchAlpha01;

            c.elevationLinesCount = elevationLinesCount;
            c.elevationLinesStyle = elevationLinesStyle;
            c.elevationLinesAlpha01 = elevationLinesAlpha01;
            c.elevationLinesSizePx = elevationLinesSizePx;
            c.elevationLinesScaleWithZoom = elevationLinesScaleWithZoom;
            c.elevationLinesRefZoom = elevationLinesRefZoom;

            c.pathSatScale01 = pathSatScale01;
            c.pathBriScale01 = pathBriScale01;
            c.showPaths = showPaths;
            c.pathScaleWithZoom = pathScaleWithZoom;
            c.pathScaleRefZoom = pathScaleRefZoom;

            c.zoneStrokeAlpha01 = zoneStrokeAlpha01;
            c.zoneStrokeSizePx = zoneStrokeSizePx;
            c.zoneStrokeSatScale01 = zoneStrokeSatScale01;
            c.zoneStrokeBriScale01 = zoneStrokeBriScale01;
            c.zoneStrokeScaleWithZoom = zoneStrokeScaleWithZoom;
            c.zoneStrokeRefZoom = zoneStrokeRefZoom;

            c.showStructures = showStructures;
            c.mergeStructures = mergeStructures;
            c.structureSatScale01 = structureSatScale01;
            c.structureAlphaScale01 = structureAlphaScale01;
            c.structureShadowAlpha01 = structureShadowAlpha01;
            c.structureStrokeScaleWithZoom = structureStrokeScaleWithZoom;
            c.structureStrokeRefZoom = structureStrokeRefZoom;

            c.showLabelsArbitrary = showLabelsArbitrary;
            c.showLabelsZones = showLabelsZones;
            c.showLabelsPaths = showLabelsPaths;
            c.showLabelsStructures = showLabelsStructures;
            c.labelOutlineAlpha01 = labelOutlineAlpha01;
            c.labelOutlineSizePx = labelOutlineSizePx;
            c.labelSizeArbPx = labelSizeArbPx;
            c.labelSizeZonePx = labelSizeZonePx;
            c.labelSizePathPx = labelSizePathPx;
            c.labelSizeStructPx = labelSizeStructPx;
            c.labelScaleWithZoom = labelScaleWithZoom;
            c.labelScaleRefZoom = labelScaleRefZoom;
            c.labelOutlineScaleWithZoom = labelOutlineScaleWithZoom;
            c.labelFontIndex = labelFontIndex;

            c.exportPaddingPct = exportPaddingPct;
            c.antialiasing = antialiasing;
            c.activePresetIndex = activePresetIndex;
            return c;
        }

        public void applyFrom(RenderSettings other) {
            if (other == null) return;

            RenderSettings o = other;

            this.landHue01 = o.landHue01;
            this.landSat01 = o.landSat01;
            this.landBri01 = o.landBri01;

            this.waterHue01 = o.waterHue01;
            this.waterSat01 = o.waterSat01;
            this.waterBri01 = o.waterBri01;

            this.cellBorderAlpha01 = o.cellBorderAlpha01;
            this.cellBorderSizePx = o.cellBorderSizePx;
            this.cellBorderScaleWithZoom = o.cellBorderScaleWithZoom;
            this.cellBorderRefZoom = o.cellBorderRefZoom;
            this.backgroundNoiseAlpha01 = o.backgroundNoiseAlpha01;

            this.biomeFillAlpha01 = o.biomeFillAlpha01;
            this.biomeSatScale01 = o.biomeSatScale01;
            this.biomeBriScale01 = o.biomeBriScale01;
            this.biomeFillType = o.biomeFillType;
            this.biomePatternName = o.biomePatternName;
            this.biomeOutlineSizePx = o.biomeOutlineSizePx;
            this.biomeOutlineAlpha01 = o.biomeOutlineAlpha01;
            this.biomeOutlineScaleWithZoom = o.biomeOutlineScaleWithZoom;
            this.biomeOutlineRefZoom = o.biomeOutlineRefZoom;

            this.biomeUnderwaterAlpha01 = o.biomeUnderwaterAlpha01;

            this.waterDepthAlpha01 = o.waterDepthAlpha01;

            this.elevationLightAlpha01 = o.elevationLightAlpha01;
            this.elevationLightAzimuthDeg = o.elevationLightAzimuthDeg;
            this.elevationLightAltitudeDeg = o.elevationLightAltitudeDeg;
            this.elevationLightDitherPx = o.elevationLightDitherPx;
            this.elevationLightDitherScaleWithZoom = o.elevationLightDitherScaleWithZoom;
            this.elevationLightDitherRefZoom = o.elevationLightDitherRefZoom;

            this.waterContourSizePx = o.waterContourSizePx;
            this.waterRippleCount = o.waterRippleCount;
            this.waterRippleDistancePx = o.waterRippleDistancePx;
            this.waterContourHue01 = o.waterContourHue01;
            this.waterContourSat01 = o.waterContourSat01;
            this.waterContourBri01 = o.waterContourBri01;
            this.waterContourAlpha01 = o.waterContourAlpha01;

            this.waterCoastAlpha01 = o.waterCoastAlpha01;
            this.waterCoastSizePx = o.waterCoastSizePx;
            this.waterCoastScaleWithZoom = o.waterCoastScaleWithZoom;
            this.waterCoastAboveZones = o.waterCoastAboveZones;
            this.waterContourScaleWithZoom = o.waterContourScaleWithZoom;
            this.waterContourRefZoom = o.waterContourRefZoom;
            this.waterRippleAlphaStart01 = o.waterRippleAlphaStart01;
            this.waterRippleAlphaEnd01 = o.waterRippleAlphaEnd01;

            this.waterHatchAngleDeg = o.waterHatchAngleDeg;
            this.waterHatchLengthPx = o.waterHatchLengthPx;
            this.waterHatchSpacingPx = o.waterHatchSpacingPx;
            this.waterHatchAlpha01 = o.waterHatchAlpha01;

            this.elevationLinesCount = o.elevationLinesCount;
            this.elevationLinesStyle = o.elevationLinesStyle;
            this.elevationLinesAlpha01 = o.elevationLinesAlpha01;
            this.elevationLinesSizePx = o.elevationLinesSizePx;
            this.elevationLinesScaleWithZoom = o.elevationLinesScaleWithZoom;
            this.elevationLinesRefZoom = o.elevationLinesRefZoom;

            this.pathSatScale01 = o.pathSatScale01;
            this.pathBriScale01 = o.pathBriScale01;
            this.showPaths = o.showPaths;
            this.pathScaleWithZoom = o.pathScaleWithZoom;
            this.pathScaleRefZoom = o.pathScaleRefZoom;

            this.zoneStrokeAlpha01 = o.zoneStrokeAlpha01;
            this.zoneStrokeSizePx = o.zoneStrokeSizePx;
            this.zoneStrokeSatScale01 = o.zoneStrokeSatScale01;
            this.zoneStrokeBriScale01 = o.zoneStrokeBriScale01;
            this.zoneStrokeScaleWithZoom = o.zoneStrokeScaleWithZoom;
            this.zoneStrokeRefZoom = o.zoneStrokeRefZoom;

            this.showStructures = o.showStructures;
            this.mergeStructures = o.mergeStructures;
            this.structureSatScale01 = o.structureSatScale01;
            this.structureAlphaScale01 = o.structureAlphaScale01;
            this.structureShadowAlpha01 = o.structureShadowAlpha01;
            this.structureStrokeScaleWithZoom = o.structureStrokeScaleWithZoom;
            this.structureStrokeRefZoom = o.structureStrokeRefZoom;

            this.showLabelsArbitrary = o.showLabelsArbitrary;
            this.showLabelsZones = o.showLabelsZones;
            this.showLabelsPaths = o.showLabelsPaths;
            this.showLabelsStructures = o.showLabelsStructures;
            this.labelOutlineAlpha01 = o.labelOutlineAlpha01;
            this.labelOutlineSizePx = o.labelOutlineSizePx;
            this.labelSizeArbPx = o.labelSizeArbPx;
            this.labelSizeZonePx = o.labelSizeZonePx;
            this.labelSizePathPx = o.labelSizePathPx;
            this.labelSizeStructPx = o.labelSizeStructPx;
            this.labelScaleWithZoom = o.labelScaleWithZoom;
            this.labelScaleRefZoom = o.labelScaleRefZoom;
            this.labelOutlineScaleWithZoom = o.labelOutlineScaleWithZoom;
            this.labelFontIndex = o.labelFontIndex;

            // Clamp the font index into the available font options.
            if (LABEL_FONT_OPTIONS != null && LABEL_FONT_OPTIONS.length > 0) {
                this.labelFontIndex = constrain(this.labelFontIndex, 0, LABEL_FONT_OPTIONS.length - 1);
            } else {
                this.labelFontIndex = 0;
            }

            this.exportPaddingPct = o.exportPaddingPct;
            this.antialiasing = o.antialiasing;
            this.activePresetIndex = o.activePresetIndex;
        }
    }

    class RenderPreset {
        String name;
        RenderSettings values;

        RenderPreset(String name, RenderSettings values) {
            this.name = name;
            this.values = values;
        }
    }

    class RenderLayout {
        IntRect panel;
        int titleY;

        // Section headers
        IntRect headerBase, headerBiomes, headerShading, headerCoastlines, headerElevation, headerPaths, headerZones, headerStructures, headerLabels, headerGeneral;

        // Colors
        IntRect[] landHSB = new IntRect[3];
        IntRect[] waterHSB = new IntRect[3];

        // Base
        IntRect cellBordersAlphaSlider;
        IntRect cellBordersSizeSlider;
        IntRect cellBordersScaleCheckbox;
        IntRect backgroundNoiseSlider;

        // Elevation / water (base)
        IntRect waterDepthAlphaSlider;

        IntRect lightAlphaSlider;
        IntRect lightAzimuthSlider;
        IntRect lightAltitudeSlider;
        IntRect lightDitherSlider;
        IntRect lightDitherScaleCheckbox;

        IntRect waterContourSizeSlider;
        IntRect waterRippleCountSlider;
        IntRect waterRippleDistanceSlider;
        IntRect[] waterContourHSB = new IntRect[3];
        IntRect waterContourCoastAlphaSlider;
        IntRect waterCoastSizeSlider;
        IntRect waterCoastScaleCheckbox;
        IntRect waterCoastAboveZonesCheckbox;

        IntRect waterHatchAngleSlider;
        IntRect waterHatchLengthSlider;
        IntRect waterHatchSpacingSlider;
        IntRect waterHatchAlphaSlider;
        IntRect waterContourScaleCheckbox;
        IntRect waterRippleAlphaStartSlider;
        IntRect waterRippleAlphaEndSlider;

        // Elevation lines
        IntRect elevationLinesCountSlider;
        IntRect elevationLinesAlphaSlider;
        IntRect elevationLinesSizeSlider;
        IntRect elevationLinesScaleCheckbox;

        // Paths / zones
        IntRect pathsShowCheckbox;
        IntRect pathsScaleWithZoomCheckbox;
        IntRect pathSatSlider;
        IntRect pathBriSlider;
        IntRect zoneAlphaSlider;
        IntRect zoneSizeSlider;
        IntRect zoneSatSlider;
        IntRect zoneBriSlider;
        IntRect zoneScaleWithZoomCheckbox;

        // Biomes
        IntRect biomeFillAlphaSlider;
        IntRect biomeSatSlider;
        IntRect biomeBriSlider;
        ArrayList<IntRect> biomeFillTypeButtons = new ArrayList<IntRect>();

        IntRect biomeOutlineSizeSlider;
        IntRect biomeOutlineAlphaSlider;
        IntRect biomeUnderwaterAlphaSlider;
        IntRect biomeOutlineScaleCheckbox;

        // Structures
        IntRect structuresShowCheckbox;
        IntRect structuresMergeCheckbox;
        IntRect structuresShadowAlphaSlider;
        IntRect structuresScaleWithZoomCheckbox;

        // Labels
        IntRect labelsArbitraryCheckbox;
        IntRect labelsZonesCheckbox;
        IntRect labelsPathsCheckbox;
        IntRect labelsStructuresCheckbox;
        IntRect labelsOutlineAlphaSlider;
        IntRect labelsOutlineSizeSlider;
        IntRect labelsArbSizeSlider;
        IntRect labelsZoneSizeSlider;
        IntRect labelsPathSizeSlider;
        IntRect labelsStructSizeSlider;
        IntRect labelsFontSelector;
        IntRect labelsScaleWithZoomCheckbox;
        IntRect labelsOutlineScaleWithZoomCheckbox;

        // Global
        IntRect exportPaddingSlider;
        IntRect antialiasCheckbox;
        IntRect presetSelector;
        IntRect presetApplyBtn;
    }

    enum RenderFillType {
        RENDER_FILL_COLOR,
        RENDER_FILL_PATTERN,
        RENDER_FILL_PATTERN_BG,
    }

    // Base placement shape for procedural points.
    enum PlacementMode { GRID, POISSON, HEX }

    class PathsListLayout {
        IntRect panel;
        int titleY;

        IntRect newBtn;
        IntRect deselectBtn;

        ArrayList<PathRowLayout> rows = new ArrayList<PathRowLayout>();

        int rowsStartY;
        int rowsViewH;

        float contentH;
        IntRect scrollbar;
    }

    class PathsLayout {
        IntRect panel;
        int titleY;

        IntRect generateBtn;
        IntRect typeAddBtn;
        IntRect typeRemoveBtn;

        IntRect routeSlider;
        IntRect flattestSlider;
        IntRect avoidWaterCheck;
        IntRect eraserBtn;
        IntRect taperCheck;


        IntRect typeMinWeightSlider;



        ArrayList<IntRect> typeSwatches = new ArrayList<IntRect>();

        IntRect nameField;
        IntRect commentField;
        IntRect typeHueSlider;
        IntRect typeSatSlider;
        IntRect typeBriSlider;
        IntRect typeWeightSlider;
    }

        class PathTypePreset {
        String name;
        int col;
        float weightPx;

        float minWeightPx;
        PathRouteMode routeMode;
        float slopeBias;
        boolean avoidWater;
        boolean taperOn;

        PathTypePreset(String name, int col, float weightPx,
                       float minWeightPx, PathRouteMode routeMode, float slopeBias, boolean avoidWater, boolean taperOn) {
            this.name = name;
            this.col = col;
            this.weightPx = weightPx;

            this.minWeightPx = minWeightPx;
            this.routeMode = routeMode;
            this.slopeBias = slopeBias;
            this.avoidWater = avoidWater;
            this.taperOn = taperOn;
        }
    }

}
