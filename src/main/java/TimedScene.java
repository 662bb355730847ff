import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * Base scene with frame timing.
 *
 */
public abstract class TimedScene {

   public static Graphics graphics = null;
   public static Graphics3D graphics3D = null;

   public static Background background = new Background();

   // Milliseconds since the previous frame.
   public static int frameDeltaMillis = 0;

   // Race time in milliseconds: the frame deltas added up while a race runs.
   public static int raceClock = 0;

   public static long currentFrameTime = 0;
   public static long lastFrameTime = 0;

   public int framesPerSecond = 0;
   private int framesThisSecond = 0;
   private int elapsedMillis = 0;

   public static ImageFont fontRenderer;
   public static ImageFont hudRenderer;

   public static CameraController cameraController;

   /**
    * States
    */
   abstract public void update();
   abstract public void render();

   public abstract void resetState();

   /**
    * Called at the end of each frame.
    */
   public abstract void endFrame();

   public abstract void dispose();

   /**
    *
    * Updates the frame delta and the frames-per-second count; call once per frame.
    *
    */
   public final void updateFrameTiming() {
      // The first call after start measures from currentFrameTime 0, giving a huge delta unless
      // resetFrameTiming() ran first.
      lastFrameTime = currentFrameTime;
      currentFrameTime = System.currentTimeMillis();
      frameDeltaMillis = (int)(currentFrameTime - lastFrameTime);

      elapsedMillis += frameDeltaMillis;
      framesThisSecond++;

      if (elapsedMillis >= 1000) {
         framesPerSecond = framesThisSecond;
         // The remainder over 1000 is kept rather than zeroed, so the one-second windows do not
         // drift.
         elapsedMillis -= 1000;
         framesThisSecond = 0;
      }
   }

	/**
	 * For after scene changes, to stop the last frameDeltaMillis carrying over
	 * from the previous scene.
	 */
	public static void resetFrameTiming() {
	   frameDeltaMillis = 0;
	   currentFrameTime = System.currentTimeMillis();
	   lastFrameTime = currentFrameTime;
	}

}
