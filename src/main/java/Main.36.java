import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PVector;

// Main
// - Main application.

public class Main extends PApplet {
	Viewport viewport;
	// Default style for newly created structures
	float structureAngleOffsetRad = 0.0f; // rotation used when the structure is not snapped
	float lastStructureSnapAngle = 0f;
	StructureSnapMode structureSnapMode = StructureSnapMode.NEXT_TO_PATH;
	StructureShape structureShape = StructureShape.RECTANGLE;
	float structureAspectRatio = 1.0f;
	float structureHue01 = 0.0f, structureSat01 = 0.0f, structureAlpha01 = 1.0f; // grayscale default
	float structureStrokePx = 1.4f;
	boolean useDefaultStructureNames = false;
	// Snap behavior toggles
	boolean snapWaterEnabled = true;
	boolean snapBiomesEnabled = false;
	boolean snapUnderwaterBiomesEnabled = false;
	boolean snapZonesEnabled = true;
	boolean snapPathsEnabled = true;
	boolean snapStructuresEnabled = true;
	boolean snapElevationEnabled = false;
	int snapElevationDivisions = 8;
	float seaLevel = -0.20f;
	boolean useNewElevationShading = false;
	String structureNameDraft = "";

	// ---- Structure snapping ----
	enum StructureSnapTargetType { NONE, PATH, FRONTIER, STRUCTURE }

	enum StructureSnapMode { NONE, NEXT_TO_PATH, ON_PATH }

	class StructureSnapBinding {
		StructureSnapTargetType type = StructureSnapTargetType.NONE;
		// Path binding
		int pathIndex = -1, routeIndex = -1, segmentIndex = -1;
		// Structure binding
		int structureIndex = -1;
		// Frontier binding
		int cellA = -1, cellB = -1;
		// Snapped geometry context
		float snapAngleRad = 0f;
		PVector segA = null, segB = null, snapPoint = null;

		public void clear() {
			type = StructureSnapTargetType.NONE;
			pathIndex = -1; routeIndex = -1; segmentIndex = -1;
			structureIndex = -1;
			cellA = -1; cellB = -1;
			snapAngleRad = 0f; segA = null; segB = null; snapPoint = null;
		}
	}

	// ---- Global map model ----
	class MapModel {
		float minX = 0, minY = 0, maxX = 1, maxY = 1;

		ArrayList<Cell> cells = new ArrayList<Cell>();
		// Cached coastline spatial index
		CoastSpatialIndex cachedCoastIndex = null;

		// Zones allow defining group of Cells
		ArrayList<MapZone> zones = new ArrayList<MapZone>();

		// Structures placed on the map
		ArrayList<Structure> structures = new ArrayList<Structure>();

		// Drawing/rendering helper
		MapRenderer renderer;

		// Unified nearest segment query result
		class SegmentHit {
			PVector a, b, p;
			int pathIndex = -1, routeIndex = -1, segmentIndex = -1;
			int cellA = -1, cellB = -1;
		}

		class MapZone {
			String name; // display name
			int col; // display color
			float hue01 = 0, sat01 = 0.5f, bri01 = 0.9f; // HSB-driven params
			String comment = "";
			ArrayList<Integer> cells = new ArrayList<Integer>();
			MapZone(String name, int col){
				this.name = name;
				// hue comes from the provided color, saturation/brightness from the zone defaults
				float[] hsb = rgbToHSB(col);
				float[] sb = zoneBaseSatBri();
				this.hue01 = hsb[0];
				this.sat01 = sb[0];
				this.bri01 = sb[1];
				this.col = hsb01ToARGB(hue01, sat01, bri01, 1f);
			}
			public void updateColorFromHSB() {
				this.col = hsb01ToARGB(hue01, 0.78f, 0.90f, 1f);
				this.sat01 = 0.78f; this.bri01 = 0.90f;
			}
		}

		// Scalar field container for contours and helpers
		class ContourGrid {
			float[][] v; // sampled values
			int cols, rows;
			float dx, dy; // grid spacing in world units
			float ox, oy; // grid origin
			float min, max;
		}

		// Pick the hue that maximizes the minimal circular distance (in 0..1 space) to existing zones
		public float pickMaxGapHue() {
			if (zones == null || zones.isEmpty()) return 0f;
			// collect hues
			ArrayList<Float> hs = new ArrayList<Float>();
			for (MapZone z : zones) {
				if (z == null) continue;
				float h = z.hue01 % 1f; if (h < 0) h += 1f; hs.add(h);
			}
			if (hs.isEmpty()) return 0f;
			int samples = 720; // fine sampling
			float bestHue = 0f; float bestScore = -1f;
			for (int i = 0; i < samples; i++) {
				float h = (float)i / (float)samples;
				// compute min circular distance to any zone hue
				float minD = 1f;
				for (float hz : hs) {
					minD = min(minD, hueDistance01(h, hz));
					if (minD < bestScore) break; // early out if already worse
				}
				if (minD > bestScore) { bestScore = minD; bestHue = h; }
			}
			return bestHue;
		}

		// Distributed hue sequence based on bit-reversal (van der Corput base-2)
		// Produces well-spread hues for increasing indices: H1, H2, ...
		public float distributedHueForIndex(int idx) {
			int n = max(0, idx);
			float v = 0f; float denom = 2f;
			while (n > 0) {
				v += (n & 1) * (1f / denom);
				denom *= 2f;
				n >>= 1;
			}
			return v; // 0..1
		}

		// ---- Rendering (delegated to MapRenderer) ----
		public void drawDebugWorldBounds(PApplet app) { renderer.drawDebugWorldBounds(app); }
		public void drawSites(PApplet app) { renderer.drawSites(app); }
		public void drawCells(PApplet app) { renderer.drawCells(app); }
		public void drawCells(PApplet app, boolean showBorders){ renderer.drawCells(app, showBorders); }
		public void drawCellsRender(PApplet app, boolean showBorders){ renderer.drawCellsRender(app, showBorders);}
		public void drawCellsRender(PApplet app, boolean showBorders, boolean desaturate) {renderer.drawCellsRender(app, showBorders, desaturate); }
		public void drawStructures(PApplet app) { renderer.drawStructures(app); }
		public void drawLabels(PApplet app) { renderer.drawLabels(app); }
		public void drawLabelsRender(PApplet app, RenderSettings s) { renderer.drawLabelsRender(app, s); }
		public void drawZoneLabelsRender(PApplet app, RenderSettings s){ renderer.drawZoneLabelsRender(app, s); }
		public void drawPathLabelsRender(PApplet app, RenderSettings s){ renderer.drawPathLabelsRender(app, s); }
		public void drawStructureLabelsRender(PApplet app, RenderSettings s){ renderer.drawStructureLabelsRender(app, s); }
		public void drawZoneOutlinesRender(PApplet app, RenderSettings s){ renderer.drawZoneOutlinesRender(app, s); }
		public void drawStructuresRender(PApplet app, RenderSettings s){ renderer.drawStructuresRender(app, s); }
		public void drawRenderAdvanced(PApplet app, RenderSettings settings, float seaLevel){ renderer.drawRenderAdvanced(app, settings, seaLevel); }
		public void drawZoneOutlines(PApplet app) { renderer.drawZoneOutlines(app); }

		// Draw the coastline and, when lines > 1, signed contour lines spaced relative to the world size.
		public void drawCoastContourLines(PApplet app, float seaLevel, int lines, float spacingFactor) {
			if (cells == null || cells.isEmpty()) return;
			// Ensure neighbors for boundary extraction
			ensureCellNeighborsComputed();
			// World size and dynamic spacing
			float worldW = (maxX - minX);
			float worldH = (maxY - minY);
			float desiredSpacing = max(1e-5f, min(worldW, worldH) * max(0f, spacingFactor));

			// Build grid resolution
			int cols = max(80, min(200, (int)(sqrt(max(1,cells.size())) * 1.0f)));
			int rows = cols;
			ContourGrid g = getCoastDistanceGrid(cols, rows, seaLevel);
			// Obtain coastline segments via cached coast-only index (if available)
			ArrayList<PVector[]> coastSegs = (cachedCoastIndex != null) ? cachedCoastIndex.segments : null;
			if (g == null) return;

			float maxWaterDist = g.max;
			if (maxWaterDist <= 1e-5f){
				app.pushStyle(); app.stroke(0);
				if (coastSegs != null) for (PVector[] seg : coastSegs) app.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
				app.popStyle(); return;
			}
			float spacing = min(desiredSpacing, maxWaterDist * 0.90f);
			spacing = max(spacing, maxWaterDist * 0.20f);

			app.pushStyle();
			app.stroke(0); app.noFill(); float strokeW = 1.5f / max(1e-6f, viewport.zoom); app.strokeWeight(strokeW);
			// Draw coast outline explicitly
			if (coastSegs != null) for (PVector[] seg : coastSegs) app.line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
			if (lines > 1 && spacing > 1e-6f){
				drawSignedContourSet(app, g, spacing, spacing, spacing, app.color(0), 1.5f);
			}
			app.popStyle();
		}

		// ---- Structure snap guides preview ----
		public void drawStructureSnapGuides(PApplet app){
			boolean useWater = snapWaterEnabled;
			boolean useBiomes = snapBiomesEnabled;
			boolean useUnderwater = snapUnderwaterBiomesEnabled;
			boolean useZones = snapZonesEnabled;
			boolean usePaths = snapPathsEnabled;
			boolean useStructures = snapStructuresEnabled;
			boolean useElevation = snapElevationEnabled && snapElevationDivisions > 0;
			if (!(useWater || useBiomes || useUnderwater || useZones || usePaths || useStructures || useElevation)) return;

			int[] zoneMembership = useZones ? buildZoneMembershipForSnapping() : null;
			int[] elevBuckets = useElevation ? buildElevationBucketsForSnapping(snapElevationDivisions) : null;

			renderer.drawStructureSnapGuides(app, useWater, useBiomes, useUnderwater, useZones, usePaths, useStructures, useElevation, zoneMembership, elevBuckets);
		}

		// ---- helpers used by snapping preview ----
		public float distSq(PVector a, PVector b){ float dx=a.x-b.x, dy=a.y-b.y; return dx*dx+dy*dy; }

		public int[] buildZoneMembershipForSnapping(){
			if (cells == null || cells.isEmpty() || zones == null || zones.isEmpty()) return null;
			int n = cells.size(); int[] membership = new int[n]; Arrays.fill(membership, -1);
			for (int zi=0; zi<zones.size(); zi++){
				MapZone z = zones.get(zi); if (z == null || z.cells == null) continue;
				for (int ci : z.cells){ if (ci>=0 && ci<n) membership[ci] = zi; }
			}
			return membership;
		}

		public int[] buildElevationBucketsForSnapping(int divisions){
			if (cells == null || cells.isEmpty()) return null;
			int div = max(1, divisions);
			int n = cells.size(); int[] buckets = new int[n];
			for (int i=0;i<n;i++){
				Cell c = cells.get(i);
				float t = (c != null) ? ((c.elevation + 1.0f) * 0.5f) : 0.5f;
				t = constrain(t, 0, 1);
				int bucket = min(div-1, max(0, floor(t * div)));
				buckets[i] = bucket;
			}
			return buckets;
		}

		public boolean boundaryActiveForSnapping(Cell a, Cell b, int idxA, int idxB, int[] zoneMembership, int[] elevBuckets, boolean useWater, boolean useBiomes, boolean useUnderwaterBiomes, boolean useZones, boolean useElevation){
			if (a == null || b == null) return false;
			boolean aWater = a.elevation < seaLevel;
			boolean bWater = b.elevation < seaLevel;
			if (useWater && (aWater != bWater)) return true;
			if (useBiomes && (!aWater && !bWater) && (a.biomeId != b.biomeId)) return true;
			if (useUnderwaterBiomes && (aWater && bWater) && (a.biomeId != b.biomeId)) return true;
			if (useZones && (zoneMembership != null && idxA>=0 && idxA<zoneMembership.length && idxB>=0 && idxB<zoneMembership.length)){
				if (zoneMembership[idxA] >= 0 && zoneMembership[idxB] >= 0 && zoneMembership[idxA] != zoneMembership[idxB]) return true;
			}
			if (useElevation && (elevBuckets != null && idxA>=0 && idxA<elevBuckets.length && idxB>=0 && idxB<elevBuckets.length)){
				if (elevBuckets[idxA] != elevBuckets[idxB]) return true;
			}
			return false;
		}

		// Compute structure angle and position given attributes and world point. Updates lastStructureSnapAngle when snapped.
		// Snap preference order: paths -> frontiers -> structures -> none
		public Structure computeSnappedStructure(float wx, float wy, StructureAttributes attrs){
			StructureAttributes at = (attrs != null) ? attrs : new StructureAttributes();
			Structure s = new Structure(wx, wy); at.applyTo(s);
			if (s.name == null || s.name.length() == 0){
				s.name = useDefaultStructureNames ? ("Struct "+(structures.size()+1)) : "";
			}
			if (s.snapBinding == null) s.snapBinding = new StructureSnapBinding();
			s.snapBinding.clear();
			float snapRangePx = 20.0f; float snapRange = max(0.01f, snapRangePx / max(0.001f, viewport.zoom));
			StructureSnapMode align = at.alignment; float angleAbs = at.angleRad;
			if (align == StructureSnapMode.NONE){ s.snapBinding.type = StructureSnapTargetType.NONE; s.snapBinding.snapAngleRad = lastStructureSnapAngle; s.angle = angleAbs; return s; }
			boolean usePaths = snapPathsEnabled; boolean useFrontiers = (snapWaterEnabled||snapBiomesEnabled||snapUnderwaterBiomesEnabled||snapZonesEnabled||(snapElevationEnabled && snapElevationDivisions>0)); boolean useStructures = snapStructuresEnabled;
			int[] zoneMembership = (useFrontiers && snapZonesEnabled) ? buildZoneMembershipForSnapping() : null; int[] elevBuckets = (useFrontiers && snapElevationEnabled && snapElevationDivisions>0) ? buildElevationBucketsForSnapping(snapElevationDivisions) : null;
			// 1) Paths (unified)
			SegmentHit seg = usePaths ? nearestPathSegmentHit(wx, wy, snapRange) : null;
			if (seg != null){
				PVector a = seg.a, b = seg.b, p = seg.p;
				float dx = b.x - a.x, dy = b.y - a.y; float ang = atan2(dy, dx);
				if (align == StructureSnapMode.ON_PATH){ s.x = p.x; s.y = p.y; }
				else { float nx = -sin(ang), ny = cos(ang); float offset = s.size * 0.60f; float side = (wx - p.x)*nx + (wy - p.y)*ny; if (side < 0) offset = -offset; s.x = p.x + nx*offset; s.y = p.y + ny*offset; }
				lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.PATH; s.snapBinding.pathIndex = seg.pathIndex; s.snapBinding.routeIndex = seg.routeIndex; s.snapBinding.segmentIndex = seg.segmentIndex; s.snapBinding.segA = a.copy(); s.snapBinding.segB = b.copy(); s.snapBinding.snapPoint = p.copy(); s.snapBinding.snapAngleRad = ang; return s;
			}
			// 2) Frontiers between adjacent cells
			SegmentHit guide = useFrontiers ? nearestFrontierSegmentHit(wx, wy, snapRange, snapWaterEnabled, snapBiomesEnabled, snapUnderwaterBiomesEnabled, snapZonesEnabled, (snapElevationEnabled && elevBuckets!=null), zoneMembership, elevBuckets) : null;
			if (guide != null){
				PVector a = guide.a, b = guide.b, p = guide.p;
				float dx = b.x - a.x, dy = b.y - a.y; float ang = atan2(dy, dx);
				if (align == StructureSnapMode.ON_PATH){ s.x = p.x; s.y = p.y; }
				else { float nx = -sin(ang), ny = cos(ang); float offset = s.size * 0.60f; float side = (wx - p.x)*nx + (wy - p.y)*ny; if (side < 0) offset = -offset; s.x = p.x + nx*offset; s.y = p.y + ny*offset; }
				lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.FRONTIER; s.snapBinding.cellA = guide.cellA; s.snapBinding.cellB = guide.cellB; s.snapBinding.segA = a.copy(); s.snapBinding.segB = b.copy(); s.snapBinding.snapPoint = p.copy(); s.snapBinding.snapAngleRad = ang; return s;
			}
			// 3) Structures
			if (useStructures){
				Structure closest = null; float bestD2 = snapRange * snapRange;
				for (Structure o : structures){ float dx = o.x - wx, dy = o.y - wy; float d2 = dx*dx + dy*dy; if (d2 < bestD2){ bestD2 = d2; closest = o; } }
				if (closest != null){
					float ang = atan2(wy - closest.y, wx - closest.x);
					// Place flush against neighbor structure: center distance = halfA + halfB + margin
					float halfA = closest.size * 0.5f; float halfB = s.size * 0.5f; float margin = max(0.003f, min(halfA, halfB) * 0.12f);
					float targetDist = halfA + halfB + margin; s.x = closest.x + cos(ang) * targetDist; s.y = closest.y + sin(ang) * targetDist;
					lastStructureSnapAngle = ang; s.angle = ang; s.snapBinding.type = StructureSnapTargetType.STRUCTURE; s.snapBinding.structureIndex = structures.indexOf(closest); s.snapBinding.snapAngleRad = ang; s.snapBinding.snapPoint = new PVector(closest.x, closest.y); return s;
				}
			}
			// 4) none
			s.snapBinding.type = StructureSnapTargetType.NONE; s.snapBinding.snapAngleRad = lastStructureSnapAngle; s.angle = angleAbs; return s;
		}

		public Structure computeSnappedStructure(float wx, float wy, float size){
			StructureAttributes attrs = new StructureAttributes();
			attrs.size = size;
			attrs.angleRad = structureAngleOffsetRad;
			attrs.shape = structureShape;
			attrs.alignment = structureSnapMode;
			attrs.aspectRatio = structureAspectRatio;
			attrs.hue01 = structureHue01; attrs.sat01 = structureSat01; attrs.alpha01 = structureAlpha01;
			attrs.strokeWeightPx = structureStrokePx;
			attrs.name = structureNameDraft;
			return computeSnappedStructure(wx, wy, attrs);
		}

		// ---- Elevation overlay drawing ----
		public void drawElevationOverlay(PApplet app, float seaLevel, boolean showElevationContours, boolean drawWater, boolean drawElevation, boolean showWaterContours, int quantSteps){
			drawElevationOverlay(app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, false, 135f, 45f, quantSteps);
		}

		// Dispatches to the new elevation renderer or the legacy overlay
		public void drawElevationOverlay(PApplet app, float seaLevel, boolean showElevationContours, boolean drawWater, boolean drawElevation, boolean showWaterContours, boolean useLighting, float lightAzimuthDeg, float lightAltitudeDeg, int quantSteps){
			if (useNewElevationShading){
				ElevationRenderer.drawOverlay(this, app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, useLighting, lightAzimuthDeg, lightAltitudeDeg, quantSteps);
			} else {
				drawElevationOverlayLegacy(app, seaLevel, showElevationContours, drawWater, drawElevation, showWaterContours, useLighting, lightAzimuthDeg, lightAltitudeDeg, quantSteps);
			}
		}
	}

}
