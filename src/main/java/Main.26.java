import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class Main extends PApplet {

// ==============================
// STATE
// ==============================
Viewport viewport;

// ==============================
// POINTS & CLOUDS
// ==============================

enum PlacementMode {
  GRID, POISSON, HEX
}

enum LabelTarget {
  FREE, BIOME, ZONE, PATH, STRUCTURE
}

class IntRect{
int x,y,w,h;
IntRect(){}
IntRect(int x,int y,int w,int h){ this.x=x; this.y=y; this.w=w; this.h=h; }
public boolean contains(int px,int py){ return px>=x && px<=x+w && py>=y && py<=y+h; }
}

String currentUiTooltip = "";

public void drawUiTooltipPanel() {
  // Compact, text-only panel in bottom-left.
  if (currentUiTooltip == null || currentUiTooltip.length() == 0) return;

  // Panel box
  int padding = 10;
  int panelW = min(480, width - 20);
  if (panelW < 100) { return; }
  String[] lines = currentUiTooltip.split("\\n");
  int lineCount = lines.length;
  float lineHeight = 16;
  float panelH = padding*2 + lineHeight*max(3, lineCount);

  int x = 10;
  int y = height - 10 - round(panelH);

  noStroke();
  fill(255, 255, 255, 230);
  rect(x, y, panelW, panelH, 6);

  fill(20);
  textAlign(LEFT, TOP);
  float ty = y + padding;
  for (String line : lines) {
    text(line, x + padding, ty);
    ty += lineHeight;
  }
}

public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "Main" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

// ==============================
// ZONES
// ==============================

class ZonesListLayout{
IntRect panel;
int titleY;
IntRect deselectBtn;
IntRect newBtn;
ArrayList<ZoneRowLayout> rows = new ArrayList<ZoneRowLayout>();
int rowsStartY;
int rowsViewH;
float contentH;
IntRect scrollbar;
}

class ZonesLayout{
IntRect panel;
int titleY;
IntRect resetBtn;
IntRect regenerateBtn;
IntRect brushSlider;
IntRect excludeWaterBtn;
IntRect exclusiveBtn;
IntRect fourColorBtn;
IntRect listPanel;
IntRect commentField;
}

class ZoneType {
  String name;
  int col;
  float hue01;
  float sat01;
  float bri01;
  int patternIndex = 0;

  ZoneType(String name, int col) {
    this.name = name;
    setFromColor(col);
  }

  public void setFromColor(int c) {
    col = c;
    float[] hsb = new float[3];
    rgbToHSB01(c, hsb);
    hue01 = hsb[0];
    sat01 = hsb[1];
    bri01 = hsb[2];
  }

  public void updateColorFromHSB() {
    col = hsb01ToARGB(hue01, sat01, bri01, 1.0F);
  }
}

class ZoneRowLayout{
int index;
IntRect selectRect;
IntRect nameRect;
IntRect hueSlider;
IntRect colorRect;
}

class ZonePreset{
String name;
int col;
ZonePreset(String name, int col){ this.name = name; this.col = col; }
}

enum ZonePaintMode { ZONE_PAINT, ZONE_FILL }

// ==============================
// TOOLS & VIEWPORT
// ==============================

class Viewport {
  float centerX = 0.5F, centerY = 0.5F;
  float zoom = 600;      

  public void applyTransform(PGraphics g) {
    applyTransform(g, g.width, g.height);
  }

  public void applyTransform(PGraphics g, float canvasW, float canvasH) {
    g.translate(canvasW*0.5F, canvasH*0.5F);
    g.scale(zoom);
    g.translate(-centerX, -centerY);
  }

  public void panScreen(float dxPixels, float dyPixels) {
    centerX -= dxPixels / zoom;
    centerY -= dyPixels / zoom;
  }

  public void zoomAt(float factor, float screenX, float screenY) {
    float wxBefore = (screenX - width*0.5F) / zoom + centerX;
    float wyBefore = (screenY - height*0.5F) / zoom + centerY;

    zoom *= factor;
    zoom = constrain(zoom, 50, 5000);

    float wxAfter = (screenX - width*0.5F) / zoom + centerX;
    float wyAfter = (screenY - height*0.5F) / zoom + centerY;

    centerX += (wxBefore - wxAfter);
    centerY += (wyBefore - wyAfter);
  }

  public PVector screenToWorld(float sx, float sy) {
    float wx = (sx - width*0.5F) / zoom + centerX;
    float wy = (sy - height*0.5F) / zoom + centerY;
    return new PVector(wx, wy);
  }
  
  public PVector worldToScreen(float wx, float wy) {
    return worldToScreen(wx, wy, width, height);
  }
  
  public PVector worldToScreen(float wx, float wy, float canvasW, float canvasH) {
    float sx = (wx - centerX) * zoom + canvasW * 0.5F;
    float sy = (wy - centerY) * zoom + canvasH * 0.5F;
    return new PVector(sx, sy);
  }
}

class UITooltipArea{
IntRect rect;
String text;
UITooltipArea(IntRect r, String t){ rect=r; text=t; }
}

enum Tool { 
  EDIT_SITES, 
  EDIT_ELEVATION, 
  EDIT_BIOMES, EDIT_ZONES, 
  EDIT_PATHS, EDIT_STRUCTURES, 
  EDIT_LABELS, EDIT_RENDER, 
  EDIT_EXPORT }

class StructuresListLayout{
IntRect panel;
int titleY;
IntRect deselectBtn;
ArrayList<StructureRowLayout> rows = new ArrayList<StructureRowLayout>();
int rowsStartY;
int rowsViewH;
float contentH;
IntRect scrollbar;
}

class StructuresLayout{
IntRect panel;
int titleY;
IntRect headerGen;
IntRect headerSnap;
IntRect headerAttr;
ArrayList<IntRect> snapChecks = new ArrayList<IntRect>();
IntRect snapElevationSlider;
IntRect nameField;
IntRect commentField;
IntRect sizeSlider;
IntRect angleSlider;
IntRect ratioSlider;
IntRect shapeSelector;
IntRect alignmentSelector;
IntRect hueSlider;
IntRect alphaSlider;
IntRect satSlider; 
IntRect strokeSlider;
IntRect genTownSlider;
IntRect genBuildingSlider;
IntRect genButton;

}

enum StructureSnapTargetType{ NONE, PATH, FRONTIER, STRUCTURE }
enum StructureSnapMode{ NONE, NEXT_TO_PATH, ON_PATH }

class StructureSnapBinding{
StructureSnapTargetType type = StructureSnapTargetType.NONE;
int pathIndex = -1;
int routeIndex = -1;
int segmentIndex = -1;
int structureIndex = -1;
int cellA = -1;
int cellB = -1;
float snapAngleRad = 0;
PVector segA = null;
PVector segB = null;
PVector snapPoint = null;

public void clear(){
  type = StructureSnapTargetType.NONE;
  pathIndex = -1;
  routeIndex = -1;
  segmentIndex = -1;
  structureIndex = -1;
  cellA = -1;
  cellB = -1;
  snapAngleRad = 0;
  segA = null;
  segB = null;
  snapPoint = null;
}
}


enum StructureShape { RECTANGLE, CIRCLE, TRIANGLE, HEXAGON }

class StructureSelectionInfo{
boolean hasSelection = false;
boolean nameMixed = false;
boolean sizeMixed = false;
boolean angleMixed = false;
boolean ratioMixed = false;
boolean shapeMixed = false;
boolean alignmentMixed = false;
boolean hueMixed = false;
boolean satMixed = false;
boolean alphaMixed = false;
boolean strokeMixed = false;
boolean commentMixed = false;
String sharedName = "";
String sharedComment = "";
float sharedSize = 0.02F;
float sharedAngleRad = 0;
float sharedRatio = 1.0F;
StructureShape sharedShape = StructureShape.RECTANGLE;
StructureSnapMode sharedAlignment = StructureSnapMode.NEXT_TO_PATH;
float sharedHue = 0;
float sharedSat = 0;
float sharedAlpha = 1.0F;
float sharedStroke = 1.4F;
}

class StructureRowLayout{
int index;
IntRect selectRect;
IntRect nameRect;
IntRect delRect;
}

class StructureAttributes{
String name = "";
String comment = "";
float size = 0.02F;
float angleRad = 0;
StructureShape shape = StructureShape.RECTANGLE;
StructureSnapMode alignment = StructureSnapMode.NEXT_TO_PATH;
float aspectRatio = 1.0F;
float hue01 = 0;
float sat01 = 0;
float alpha01 = 1.0F;
float strokeWeightPx = 1.4F;

public StructureAttributes copy(){
  StructureAttributes c = new StructureAttributes();
  c.name = this.name;
  c.comment = this.comment;
  c.size = this.size;
  c.angleRad = this.angleRad;
  c.shape = this.shape;
  c.alignment = this.alignment;
  c.aspectRatio = this.aspectRatio;
  c.hue01 = this.hue01;
  c.sat01 = this.sat01;
  c.alpha01 = this.alpha01;
  c.strokeWeightPx = this.strokeWeightPx;
  return c;
}

public void applyTo(Structure s){
  if (s == null) return;
  s.name = (name != null) ? name : "";
  s.comment = (comment != null) ? comment : "";
  s.size = size;
  s.angle = angleRad;
  s.shape = shape;
  s.aspect = aspectRatio;
  s.alignment = alignment;
  s.setHue(hue01);
  s.setSaturation(sat01);
  s.setAlpha(alpha01);
  s.strokeWeightPx = strokeWeightPx;
}
}

// Simple world-space structure
class Structure {
  float x, y;          // world coordinates
  int typeId = 0;

   float angle = 0;     // radians
   float size = 0.02F;  // uniform size (world units)

   StructureShape shape = StructureShape.RECTANGLE;
   float aspect = 1.0F; // 1.0 => square; <1 taller (for rect/tri), >1 wider
   StructureSnapMode alignment = StructureSnapMode.NEXT_TO_PATH;
   String name = "";
   float hue01 = 0;
   float sat01 = 0;
   float bri01 = 0.9F;
   float alpha01 = 0.7F;
   float strokeWeightPx = 1.4F;
   int fillCol = color(245, 245, 235, 180);
   StructureSnapBinding snapBinding = new StructureSnapBinding();

   String comment = "";

  Structure(float x, float y) {
    this.x = x;
    this.y = y;
    setColor(color(245, 245, 235), 180.0F / 255.0F);
  }

  public void setColor(int c, float alpha) {
    float[] hsb = new float[3];
    rgbToHSB01(c, hsb);
    this.hue01 = hsb[0];
    this.sat01 = hsb[1];
    this.bri01 = hsb[2];
    this.alpha01 = constrain(alpha, 0, 1);
    updateFillColor();
  }

  public void setHue(float h) {
    hue01 = constrain(h, 0, 1);
    updateFillColor();
  }

  public void setSaturation(float s) {
    sat01 = constrain(s, 0, 1);
    updateFillColor();
  }

  public void setAlpha(float a) {
    alpha01 = constrain(a, 0, 1);
    updateFillColor();
  }

  public void updateFillColor() {
    int argb = hsb01ToARGB(hue01, sat01, bri01, alpha01);
    fillCol = argb;
  }

  public void draw(PApplet app) {
    app.pushMatrix();
    app.translate(x, y);
    app.rotate(angle);

    app.stroke(0);
    app.strokeWeight(strokeWeightPx / viewport.zoom);
    app.fill(fillCol);

    float r = size;
    float asp = max(0.1F, aspect);

    switch (shape) {
      case RECTANGLE: {
        float w = r;
        float h = r / asp;
        app.rectMode(CENTER);
        app.rect(0, 0, w, h);
        break;
      }
      case CIRCLE: {
        // Use aspect to stretch an ellipse
        float w = r;
        float h = r / asp;
        app.ellipse(0, 0, w, h);
        break;
      }
      case TRIANGLE: {
        // Simple isoceles-ish triangle, influenced by aspect
        float h = (r / asp) * 0.866F; // 0.866=sin(60deg)
        app.beginShape();
        app.vertex(-r * 0.5F, h * 0.333F);
        app.vertex( r * 0.5F, h * 0.333F);
        app.vertex( 0, -h * 0.666F);
        app.endShape(CLOSE);
        break;
      }
      case HEXAGON: {
        // Regular hexagon centered, influenced by aspect
        float rad = r * 0.5F;
        app.beginShape();
        for (int i = 0; i < 6; i++) {
          float a = radians(60 * i);
          app.vertex(cos(a) * rad, (sin(a) * rad) / asp);
        }
        app.endShape(CLOSE);
        break;
      }
      default: {
        app.rectMode(CENTER);
        app.rect(0, 0, r, r / asp);
        break;
      }
    }

    app.popMatrix();
  }
}

class SnapSettingsLayout {
  IntRect panel;
  ArrayList<IntRect> checks = new ArrayList<IntRect>();
  IntRect elevationSlider;
}

class SitesLayout {
  IntRect panel;
  int titleY;
  IntRect densitySlider;
  IntRect fuzzSlider;
  IntRect modeSlider;
  IntRect resetBtn;
  IntRect generateBtn;
  IntRect fullGenerateBtn;
  IntRect keepCheckbox;
}

class Site {
  float x, y;
  boolean selected;
  
  Site(float x, float y) {
    this.x = x;
    this.y = y;
    this.selected = false;
  }
  
  public void draw(PApplet app) {
    app.pushStyle();
    if (selected) {
        float rPixels = 6;
        float rWorld = rPixels / viewport.zoom;
        app.stroke(0);
        app.strokeWeight(1.0F / viewport.zoom);
        app.fill(240, 80, 80);
        app.ellipse(this.x, this.y, rWorld, rWorld);

    } else {
        float rPixels = 1.0F;
        float rWorld = max(1.0F / viewport.zoom, rPixels / viewport.zoom);
        app.noStroke();
        app.fill(40);
        app.ellipse(this.x, this.y, rWorld, rWorld);
    }
    app.popStyle();
  }
}
}
