import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import processing.core.PApplet;

// Starts the sketch through its real entry once per test JVM (Surefire forks one JVM per
// test class) and runs test code on the sketch's own thread, where the P2D GL calls belong.
public class SketchHarness {
  static Main sketch;
  /**
   * Tests add from their own thread while the sketch thread polls, hence a concurrent queue.
   */
  static final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

  public static class Pump {
    /**
     * Called before each draw on the sketch thread; runs every queued task, so a task waits at
     * most one frame.
     */
    public void pre() {
      FutureTask<?> t;
      while ((t = tasks.poll()) != null) t.run();
    }
  }

  public interface Action {
    void run() throws Exception;
  }

  /**
   * Synchronized so only one sketch is ever launched, even if tests start together.
   */
  public static synchronized Main sketch() throws Exception {
    if (sketch == null) {
      Main m = new Main();
      PApplet.runSketch(new String[] { "Main" }, m);
      long end = System.currentTimeMillis() + 120000;
      // Three drawn frames show setup finished; the wait gives up after two minutes.
      while (m.frameCount < 3) {
        if (System.currentTimeMillis() > end) throw new IllegalStateException("the sketch did not start");
        Thread.sleep(50);
      }
      // Registered only once the sketch runs, so every queued task runs on its thread.
      m.registerMethod("pre", new Pump());
      sketch = m;
      finishBuilding();
    }
    return sketch;
  }

  public static <T> T on(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<T>(c);
    tasks.add(t);
    try {
      // Throws TimeoutException after 300 s if the sketch stops drawing and nothing drains the
      // queue.
      return t.get(300, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // Unwraps the cause, so a failed assertion, which is an Error, surfaces as itself.
      if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
      throw (Error) e.getCause();
    }
  }

  public static void run(Action a) throws Exception {
    on(() -> { a.run(); return null; });
  }

  // Runs the background cell and contour jobs to their end.
  public static void finishBuilding() throws Exception {
    run(() -> {
      while (sketch.mapModel.voronoiDirty) sketch.mapModel.ensureVoronoiComputed();
      while (sketch.mapModel.isContourJobRunning()) sketch.mapModel.stepContourJobs(1000);
    });
  }

  // Waits for n more frames of the sketch's own drawing; a draw that threw stops the frames.
  public static void frames(int n) throws Exception {
    // Counts from the current frame, so n frames are drawn after the call.
    int target = sketch.frameCount + n;
    long end = System.currentTimeMillis() + 120000;
    while (sketch.frameCount < target) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException("the sketch stopped drawing");
      Thread.sleep(20);
    }
  }

  // Input as the user gives it; call these on the sketch's thread (inside run).
  public static void press(int x, int y, int button) {
    sketch.mouseX = x;
    sketch.mouseY = y;
    // The handlers read mouseX, mouseY and mouseButton, so these are set first.
    sketch.mouseButton = button;
    sketch.mousePressed();
  }

  public static void release() {
    sketch.mouseReleased();
  }

  public static void drag(int x, int y) {
    sketch.mouseX = x;
    sketch.mouseY = y;
    sketch.mouseDragged();
  }

  public static void click(int x, int y) {
    press(x, y, PApplet.LEFT);
    release();
  }

  public static void click(Main.IntRect r) {
    click(r.x + r.w / 2, r.y + r.h / 2);
  }

  // A click on the tool bar tab of the tool.
  public static void tool(Main.Tool t) {
    // Tabs are 95 px apart from x 55 at y 47; the tool with ordinal 2 is clicked at (245, 47).
    click(55 + t.ordinal() * 95, 47);
  }

  public static void type(String text) {
    // Each character goes in with keyCode 0; the tests end a name with '\n'.
    for (char c : text.toCharArray()) key(c, 0);
  }

  public static void key(char k, int code) {
    sketch.key = k;
    sketch.keyCode = code;
    sketch.keyPressed();
  }

  // Screen point of a world point.
  public static int[] screen(float wx, float wy) {
    processing.core.PVector p = sketch.viewport.worldToScreen(wx, wy);
    return new int[] { Math.round(p.x), Math.round(p.y) };
  }

  // A fresh map of about n sites in the given placement mode, its cells built.
  public static void newMap(Main.PlacementMode mode, int n) throws Exception {
    run(() -> {
      // Both seeds are reset so every new map of a given mode and size is the same.
      sketch.randomSeed(1);
      sketch.noiseSeed(1);
      sketch.mapModel.generateSites(mode, n);
    });
    finishBuilding();
  }
}
