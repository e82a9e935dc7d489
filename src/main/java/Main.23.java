import java.util.ArrayList;

import processing.core.PApplet;

public class Main extends PApplet {
    MapModel mapModel;
    float structuresListScroll = 0.0F;
    boolean renderSectionBaseOpen = false;
    boolean renderSectionBiomesOpen = false;
    boolean renderSectionShadingOpen = false;
    boolean renderSectionCoastlinesOpen = false;
    boolean renderSectionElevationOpen = false;
    boolean renderSectionPathsOpen = false;
    boolean renderSectionZonesOpen = false;
    boolean renderSectionStructuresOpen = false;
    boolean renderSectionLabelsOpen = false;
    boolean renderSectionGeneralOpen = false;

    class StructuresListLayout {
        IntRect panel;
        int titleY;
        IntRect deselectBtn;
        ArrayList<StructureRowLayout> rows = new ArrayList<StructureRowLayout>();
        int rowsStartY;
        int rowsViewH;
        float contentH;
        IntRect scrollbar;
    }

    class StructureRowLayout {
        int index;
        IntRect selectRect;
        IntRect nameRect;
        IntRect delRect;
    }

    class IntRect {
        int x;
        int y;
        int w;
        int h;

        IntRect() {
        }

        IntRect(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public boolean contains(int px, int py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    public void drawStructuresListPanel() {
        StructuresListLayout layout = buildStructuresListLayout();
        int listStartY = layoutStructureDetails(layout);
        populateStructuresListRows(layout, listStartY);

        drawPanelBackground(layout.panel);

        int labelX = layout.panel.x + 10;
        int curY = layout.titleY;
        fill(0);
        textAlign(LEFT, TOP);
        text("Structures", labelX, curY);
        curY += 30;
        drawBevelButton(layout.deselectBtn.x, layout.deselectBtn.y, layout.deselectBtn.w, layout.deselectBtn.h, false);
        fill(10);
        textAlign(CENTER, CENTER);
        text("Deselect", layout.deselectBtn.x + layout.deselectBtn.w / 2, layout.deselectBtn.y + layout.deselectBtn.h / 2);

        for (int i = 0; i < layout.rows.size(); i++) {
            StructureRowLayout row = layout.rows.get(i);
            Structure s = (row.index >= 0 && row.index < mapModel.structures.size()) ? mapModel.structures.get(row.index) : null;
            if (s == null) continue;
            boolean selected = isStructureSelected(row.index);
            drawRadioButton(row.selectRect, selected);
            drawBevelButton(row.nameRect.x, row.nameRect.y, row.nameRect.w, row.nameRect.h, selected);
            fill(10);
            textAlign(LEFT, CENTER);
            String base = (s.name != null && s.name.length() > 0) ? s.name : ("Struct " + (row.index + 1));
            text(base + " - " + structureShapeLabel(s.shape), row.nameRect.x + 6, row.nameRect.y + row.nameRect.h / 2);
            drawBevelButton(row.delRect.x, row.delRect.y, row.delRect.w, row.delRect.h, false);
            fill(10);
            textAlign(CENTER, CENTER);
            text("X", row.delRect.x + row.delRect.w / 2, row.delRect.y + row.delRect.h / 2);
        }

        drawScrollbar(layout.scrollbar, layout.contentH, structuresListScroll);
    }

    public RenderLayout buildRenderLayout() {
        RenderLayout l = new RenderLayout();
        l.panel = new IntRect(0, panelTop(), 320, 0);
        int innerX = l.panel.x + 10;
        int curY = l.panel.y + 10;

        l.titleY = curY;
        curY += 30;

        int headerW = 300;
        int shortSliderW = 90;
        int longSliderW = 200;
        int hsbGap = 8;

        l.headerBase = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionBaseOpen) {

            int yHue = curY + 14;
            l.landHSB[0] = new IntRect(innerX, yHue + 14, shortSliderW, 16);
            l.landHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yHue + 14, shortSliderW, 16);
            l.landHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yHue + 14, shortSliderW, 16);
            curY += 14 + 38;

            curY += 14;
            int yWater = curY;
            l.waterHSB[0] = new IntRect(innerX, yWater + 14, shortSliderW, 16);
            l.waterHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yWater + 14, shortSliderW, 16);
            l.waterHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yWater + 14, shortSliderW, 16);
            curY += 14 + 38;

            l.cellBordersAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.cellBordersSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.cellBordersScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            l.backgroundNoiseSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerBiomes = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionBiomesOpen) {
            l.biomeFillAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeUnderwaterAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            int btnW = 90;
            for (int i = 0; i < 3; i++) {
                l.biomeFillTypeButtons.add(new IntRect(innerX + i * (btnW + 8), curY, btnW, 22));
            }
            curY += 30;

            l.biomeOutlineSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeOutlineAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.biomeOutlineScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerShading = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionShadingOpen) {
            l.waterDepthAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAzimuthSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightAltitudeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.lightDitherSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;

            l.lightDitherScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerCoastlines = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionCoastlinesOpen) {
            l.waterCoastSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterCoastScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.waterCoastAboveZonesCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.waterContourCoastAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterContourSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterContourScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            int yColor = curY + 14;
            l.waterContourHSB[0] = new IntRect(innerX, yColor + 14, shortSliderW, 16);
            l.waterContourHSB[1] = new IntRect(innerX + (shortSliderW + hsbGap), yColor + 14, shortSliderW, 16);
            l.waterContourHSB[2] = new IntRect(innerX + 2 * (shortSliderW + hsbGap), yColor + 14, shortSliderW, 16);
            curY += 14 + 38;

            l.waterRippleCountSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleDistanceSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleAlphaStartSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterRippleAlphaEndSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchAngleSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchLengthSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchSpacingSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.waterHatchAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerElevation = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionElevationOpen) {
            l.elevationLinesCountSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;

            l.elevationLinesAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.elevationLinesSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.elevationLinesScaleCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
        }

        l.headerPaths = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionPathsOpen) {
            l.pathsShowCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.pathsScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.pathSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.pathBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerZones = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionZonesOpen) {
            l.zoneAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.zoneSatSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.zoneBriSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerStructures = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionStructuresOpen) {
            l.structuresShowCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.structuresMergeCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.structuresScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 28;
            l.structuresShadowAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerLabels = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionLabelsOpen) {
            l.labelsArbitraryCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsArbSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsZonesCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsZoneSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsPathsCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsPathSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsStructuresCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsStructSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsOutlineAlphaSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsOutlineSizeSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.labelsScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24 + 16 + 6;
            l.labelsOutlineScaleWithZoomCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;
            l.labelsFontSelector = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 28;
        }

        l.headerGeneral = new IntRect(innerX, curY, headerW, 18);
        curY += 26;
        if (renderSectionGeneralOpen) {
            l.exportPaddingSlider = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.antialiasCheckbox = new IntRect(innerX, curY, 16, 16);
            curY += 24;

            l.presetSelector = new IntRect(innerX, curY + 14, longSliderW, 16);
            curY += 14 + 24;
            l.presetApplyBtn = new IntRect(innerX, curY, 110, 22);
            curY += 34;
        }

        curY += 10 + hintHeight(2);

        l.panel.h = curY - l.panel.y;
        return l;
    }
}
