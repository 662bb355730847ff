/**
 * Counts a level's time limit down and draws it as minutes and seconds while phase is 0.
 * resetState runs the base reset, then loads the limit for SceneMain.level and clears the
 * millisecond accumulator. Each update runs the base update, then tickTimer, which feeds
 * frameDeltaMillis into that accumulator and turns whole seconds into a lower secondsLeft,
 * borrowing from minutesLeft.
 */
public final class CountdownScene extends GameObject {

   // Remaining countdown time and the per-second accumulator.
   public int secondsLeft = 0;
   public int minutesLeft = 0;
   public int secondTimer;


   public CountdownScene(int level) {
     SceneMain.stageCount = 1;
     // Field of view 60 degrees, near plane 1 and far plane 1250; setPerspective takes the aspect
     // ratio from the screen size and also applies the camera.
     cameraController.setPerspective(60.0f, 1.0f, 1250f);
     background.setColor(0x4D2715);
   }

   public final void update() {
      super.update();
      tickTimer();
   }

   public final void endFrame() {
      super.endFrame();
      graphics3D.releaseTarget();
   }

   public final void render() {
      super.render();
      if (phase == 0) {
         // Drawn 10 pixels in from the right edge of the screen, at y 18.
         fontRenderer.drawTime(minutesLeft, secondsLeft, SceneMain.screenWidth - 10, 18);
      }
   }

   private void initLevelTimer() {
      // Levels outside 0 to 11 leave the previous secondsLeft and minutesLeft as they were.
      switch (SceneMain.level) {
         case 0:
            secondsLeft = 33;
            minutesLeft = 1;
            break;
         case 1:
            secondsLeft = 44;
            minutesLeft = 1;
            break;
         case 2:
            secondsLeft = 52;
            minutesLeft = 1;
            break;
         case 3:
            secondsLeft = 9;
            minutesLeft = 2;
            break;
         case 4:
            secondsLeft = 40;
            minutesLeft = 1;
            break;
         case 5:
            secondsLeft = 35;
            minutesLeft = 1;
            break;
         case 6:
            secondsLeft = 33;
            minutesLeft = 1;
            break;
         case 7:
            secondsLeft = 44;
            minutesLeft = 1;
            break;
         case 8:
            secondsLeft = 51;
            minutesLeft = 1;
            break;
         case 9:
            secondsLeft = 5;
            minutesLeft = 2;
            break;
         case 10:
            secondsLeft = 42;
            minutesLeft = 1;
            break;
         case 11:
            secondsLeft = 38;
            minutesLeft = 1;
            break;
      }
      secondTimer = 0;
   }

   private void tickTimer() {
      secondTimer += frameDeltaMillis;
      // Strictly greater, and at most one second per frame: 980 ms plus a 40 ms frame gives 1020,
      // so one second goes and 20 ms are kept; a 2500 ms frame takes one second and leaves 1500
      // for later frames.
      if (secondTimer > 1000) {
         secondTimer -= 1000;
         secondsLeft--;
      }

      // When secondsLeft drops below zero, one unit is taken from minutesLeft and the seconds
      // restart at 59, as on a minutes:seconds display. With none left, the time holds at 0.
      if (minutesLeft > 0) {
         if (secondsLeft < 0) {
            minutesLeft--;
            secondsLeft = 59;
         }
      } else {
         if (minutesLeft == 0) {
            if (secondsLeft <= 0) {
               minutesLeft = 0;
               secondsLeft = 0;
            }
         }
      }
   }

   public final void resetState() {
      super.resetState();
      initLevelTimer();
   }

}
