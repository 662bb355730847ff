/*
 * Steps the app's screen states and turns key and touch events into key bits. Each update call
 * advances state: 5 goes to 4, which creates the shared graphics, fonts, sound, save data and
 * loading screen, then 2 builds the scene chosen by nextState, 6 stops the loader, and 0 runs one
 * frame per call. setNextState sends it back through 1 and 2 to swap scenes, and pauseGame moves a
 * running game to 3 until any key or touch. Handlers set bits in keyBits while keys are held and
 * in pendingKeyBits, which the next frame hands to scenes as pressedKeyBits.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

// Game canvas: runs the screen state machine and maps keys and touches to key bits.
public final class Input extends GameCanvas {

    public static MainMIDlet midlet;
    private TimedScene scene;
    private LoadingScreen loader;
    /**
     * Bits of keys now held, set on press and cleared on release.
     */
    public static int keyBits = 0;
    /**
     * Keys pressed since the previous frame, copied from pendingKeyBits at the start of each
     * running frame; scenes may clear it.
     */
    public static int pressedKeyBits = 0;
    /**
     * Collects presses between frames and is cleared only by a running frame or a scene change,
     * never by a release, so a tap shorter than a frame still shows up once.
     */
    private int pendingKeyBits;
    public int state;
    private int nextState;
    private int buttonWidth;
    private int buttonHeight;
    /**
     * The last press or drag point, -1 when no touch is active.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    /**
     * The last drag sample; the next steering angle is measured against it.
     */
    public int dragX;
    public int dragY;
    /**
     * Drag direction in degrees; 400 after a release, which is outside every steering range.
     */
    public static float steerAngle = 0.0F;
    public static boolean steering = false;

    public Input(MainMIDlet hostMidlet) {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        pendingKeyBits = 0;
        nextState = 0;
        buttonWidth = 60;
        buttonHeight = 60;
        dragX = -1;
        dragY = -1;

        super.setFullScreenMode(true);
        midlet = hostMidlet;

        // The first update only moves on to 4, so setup runs on the second call; the first scene
        // built is MenuScreen2 because nextState is 0.
        state = 5;
        nextState = 0;
    }

    /**
     * State 1 makes the next update dispose the current scene, and the call after that builds the
     * scene for newState.
     */
    public final void setNextState(int newState) {
        nextState = newState;
        state = 1;
    }
// switch screen

    private void createScene() {
        switch (nextState) {
            case 0:
                scene = new MenuScreen2();
                break;
            case 1:
                scene = new RaceMenuScreen();
                break;
            case 3:
                scene = new TimeTrialScreen();
                break;
            case 4:
                scene = new CheckpointScreen();
                break;
            case 5:
                scene = new MenuScreen();
                break;
            case 6:
                scene = new CountdownScene(0);
        }
    }

    /**
     * GameCanvas hands out a new Graphics per call, so it is fetched again to match the new size,
     * and the fonts, once made, are pointed at it. They are not made anew, as a new ImageFont
     * empties the static message tables that the game thread may be drawing from.
     */
    public final void sizeChanged(int width, int height) {
        SceneMain.screenWidth = width;
        SceneMain.screenHeight = height;
        TimedScene.graphics = super.getGraphics();
        if (TimedScene.fontRenderer != null) {
            TimedScene.fontRenderer.graphics = TimedScene.graphics;
            TimedScene.hudRenderer.graphics = TimedScene.graphics;
        }
    }

    /**
     * Only a running game (state 0) pauses; in other states just the music is paused.
     */
    public final void pauseGame() {
        if (state == 0) {
            state = 3;
        }
        if (SceneMain.soundPlayer != null && SoundPlayer.soundEnabled) {
            SceneMain.soundPlayer.pauseTrack();
        }
    }

    /**
     * Called when the canvas leaves the screen, so a hidden game comes back paused.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void update() {
        switch (state) {
            case 0:
                // Hands over the presses gathered since the last frame and starts collecting anew,
                // so a press reaches only one running frame.
                pressedKeyBits = pendingKeyBits;
                pendingKeyBits = 0;
                try {
                    // Order per frame: timing, logic, 3D drawing, then 2D drawing; an exception is
                    // printed and the next call runs the next frame as usual.
                    scene.updateFrameTiming();
                    scene.update();
                    scene.endFrame();
                    scene.render();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;

            case 1:
                if (scene != null) {
                    // The loading screen starts before disposal, so it runs while the old scene is
                    // freed and the new one loads.
                    if (loader != null && !loader.running) {
                        loader.start();
                    }
                    scene.dispose();
                    System.gc();
                }
                state = 2;
                break;

            case 2:
                createScene();
                // The return skips the flushGraphics at the end for this call.
                scene.resetState();
                pendingKeyBits = 0;
                state = 6;
                return;

            case 3:
                // Paused screen: a black fill and message 8 centered 15 pixels above the middle,
                // redrawn on every call.
                TimedScene.graphics.setColor(0);
                TimedScene.graphics.fillRect(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
                TimedScene.fontRenderer.drawTextLine(
                        8,
                        (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1),
                        (SceneMain.screenHeight >> 1) - 15);
                break;

            case 4:
                // These objects are created once and shared through static fields; the fonts take
                // the Graphics fetched just before them.
                SceneMain.screenWidth = getWidth();
                SceneMain.screenHeight = getHeight();
                new ResourceLoader();
                SceneMain.saveData = new SaveData();
                SceneMain.soundPlayer = new SoundPlayer(); //sound player
                TimedScene.graphics = super.getGraphics();
                TimedScene.graphics3D = Graphics3D.getInstance();
                TimedScene.cameraController = new CameraController();
                TimedScene.cameraController.setPerspective(90.0F, 0.1F, 2000F);
                TimedScene.fontRenderer/*font small*/ = new ImageFont(TimedScene.graphics, "7s_Font", 1);
                TimedScene.hudRenderer/*font big*/ = new ImageFont(TimedScene.graphics, "7s_Head_Font", 2);
                // The loader is made once and reused by every later scene change.
                loader = new LoadingScreen(this);
                state = 2;
                break;

            case 5:
                state = 4;
                break;

            case 6:
                // Keys pressed during loading are dropped before the new scene's first frame.
                loader.stop();
                System.gc();
                pressedKeyBits = 0;
                pendingKeyBits = 0;
                state = 0;
                TimedScene.resetFrameTiming();
                break;
        }
        // Every state except 2 ends by pushing the off-screen buffer to the display.
        super.flushGraphics();
    }

    /**
     * The touch point stays in pointerX and pointerY so pointerReleased can tell which area the
     * touch started in.
     */
    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A touch on the paused screen only resumes the game; clearing the point makes its release
        // miss both soft-key corners.
        if (state == 3) {
            if (SoundPlayer.soundEnabled) {
                SceneMain.soundPlayer.resumeTrack();
            }
            state = 0;
            TimedScene.currentFrameTime = System.currentTimeMillis();
            pointerX = -1;
            pointerY = -1;
            return;
        } else if (!(!steering || pointerX < 0 || pointerX > SceneMain.screenWidth || pointerY < 0 || pointerY >= SceneMain.screenHeight - buttonHeight)) {
            keyBits |= 1000;
            pendingKeyBits |= 1000;
            return;
        } else if (pointerX >= 0 && pointerX <= buttonWidth && pointerY >= SceneMain.screenHeight - buttonHeight && pointerY <= SceneMain.screenHeight) {
            keyPressed(-6);
            return;
        } else if (pointerX >= SceneMain.screenWidth - buttonWidth && pointerX <= SceneMain.screenWidth && pointerY >= SceneMain.screenHeight - buttonHeight && pointerY <= SceneMain.screenHeight) {
            keyPressed(-7);
            return;
        } else {
            return;
        }
    }

    public final void pointerReleased(int x, int y) {
        // The touch ends wherever it was pressed: steering may have been turned off, or the
        // pointer cleared, since the press, as when a tap starts a race and is held into it.
        keyBits &= ~1000;
        if (steering && pointerX >= 0 && pointerX <= SceneMain.screenWidth && pointerY >= 0 && pointerY < SceneMain.screenHeight - buttonHeight) {
            // The steering area holds no soft key.
        } else if (pointerX >= 0 && pointerX <= buttonWidth && pointerY >= SceneMain.screenHeight - buttonHeight && pointerY <= SceneMain.screenHeight) {
            keyReleased(-6);
        } else if (pointerX >= SceneMain.screenWidth - buttonWidth && pointerX <= SceneMain.screenWidth && pointerY >= SceneMain.screenHeight - buttonHeight && pointerY <= SceneMain.screenHeight) {
            keyReleased(-7);
        }
        // When nextState is 3 or more and SceneMain.game is null or its state is not 1, drags
        // press no direction key, so none is released; otherwise the key picked by the last drag
        // angle is released, using the ranges in pointerDragged.
        if (nextState >= 3 && (SceneMain.game == null || SceneMain.game.state != 1)) {
        } else if (steerAngle > 40F && steerAngle < 140F) {
            keyReleased(-3);
        } else if (steerAngle < -40F && steerAngle > -140F) {
            keyReleased(-4);
        } else if ((steerAngle > 140F && steerAngle <= 180F) || (steerAngle < -140F && steerAngle >= -180F)) {
            keyReleased(-2);
        } else {
            // steerAngle 400, left by an earlier release, also lands here and releases UP.
            keyReleased(-1);
        }
        pointerX = -1;
        pointerY = -1;
        dragX = -1;
        dragY = -1;
        // 400 lies outside plus or minus 180, so until the next drag a release falls to the UP
        // branch.
        steerAngle = 400F;
    }

    public final void pointerDragged(int x, int y) {
        // Samples only when the stored point differs in both axes from the last drag sample, which
        // is -1, -1 after a release.
        if (pointerX != dragX && pointerY != dragY) {
            dragX = x;
            dragY = y;
            // The angle of the vector from the new point back to the stored point, converted from
            // radians to degrees on the next line.
            steerAngle = (float) Atan2Util.atan2(pointerX - dragX, pointerY - dragY);
            steerAngle = (float) ((steerAngle * 180.0F) / 3.1415926535897931);
            // Clamping comes after the angle, so it only limits the point kept for the next
            // sample.
            if (dragX <= 0) {
                dragX = 0;
            }
            if (dragX >= SceneMain.screenWidth) {
                dragX = SceneMain.screenWidth;
            }
            // Ranges: above 40 and below 140 degrees press -3, between -40 and -140 press -4,
            // beyond 140 either way press -2, and anything else presses -1. Example: 90 degrees
            // presses -3, which sets bit 4.
            if (nextState >= 3 && (SceneMain.game == null || SceneMain.game.state != 1)) {
            } else if (steerAngle > 40F && steerAngle < 140F) {
                keyPressed(-3);
            } else if (steerAngle < -40F && steerAngle > -140F) {
                keyPressed(-4);
            } else if ((steerAngle >= 140F && steerAngle <= 180F) || (steerAngle < -140F && steerAngle >= -180F)) {
                keyPressed(-2);
            } else {
                keyPressed(-1);
            }
        }
        // In that mode the stored point stays at the press and only the drag sample moves;
        // otherwise the stored point follows each sample.
        if (nextState >= 3 && (SceneMain.game == null || SceneMain.game.state != 1)) {
            dragX = x;
            dragY = y;
        } else {
            pointerX = dragX;
            pointerY = dragY;
        }
    }

    public final void keyPressed(int k) {
        // While paused, a nonzero key only resumes the game and is not recorded.
        if (state == 3 && k != 0) {
            if (SoundPlayer.soundEnabled) {
                SceneMain.soundPlayer.resumeTrack();
            }
            state = 0;
            TimedScene.currentFrameTime = System.currentTimeMillis();
            return;
        }
        switch (k) {
            case -22:
            case -7:
                // Bit 64 is the 0x40 that GameObject tests to pause the race or leave it.
                keyBits |= 64;
                pendingKeyBits |= 64;
                return;

            case -21:
            case -6:
                // Bit 32 is the 0x20 that returns a paused race to phase 0 in GameObject.
                keyBits |= 32;
                pendingKeyBits |= 32;
                return;

            case -5: // FIRE
            case 53: // '5'
                // Bit 16 is the 0x10 that GameObject and resetRun treat as fire.
                keyBits |= 16;
                pendingKeyBits |= 16;
                return;

            case -4: // RIGHT
            case 54: // '6'
                keyBits |= 8;
                pendingKeyBits |= 8;
                return;

            case -3: // LEFT
            case 52: // '4'
                keyBits |= 4;
                pendingKeyBits |= 4;
                return;

            case -2: // DOWN
            case 56: // '8'
                keyBits |= 2;
                pendingKeyBits |= 2;
                return;

            case -1: // UP
            case 50: // '2'
                keyBits |= 1;
                pendingKeyBits |= 1;
                return;

            case 35: // '#'
                keyBits |= 128;
                pendingKeyBits |= 128;
                return;

            case 42: // '*'
                keyBits |= 256;
                pendingKeyBits |= 256;
                return;

            case 48: // '0'
                keyBits |= 512;
                pendingKeyBits |= 512;
                return;

            case 49: // '1'
                keyBits |= 1024;
                pendingKeyBits |= 1024;
                return;

            case 51: // '3'
                keyBits |= 2048;
                pendingKeyBits |= 2048;
                return;

            case 55: // '7'
                keyBits |= 4096;
                pendingKeyBits |= 4096;
                return;

            case 57: // '9'
                keyBits |= 8192;
                pendingKeyBits |= 8192;
                return;
        }
    }

    /**
     * Repeats add nothing, since a held key stays in keyBits from its press.
     */
    public final void keyRepeated(int k) {
    }

    /**
     * Clears the key's bit, so a release whose press was not recorded (the press that resumed
     * from pause) leaves no key held.
     */
    public final void keyReleased(int k) {
        if (state == 3 && k != 0) {
            if (SoundPlayer.soundEnabled) {
                SceneMain.soundPlayer.resumeTrack();
            }
            state = 0;
            TimedScene.currentFrameTime = System.currentTimeMillis();
            return;
        }
        // Releases clear only keyBits; pendingKeyBits keeps the press until the next frame takes
        // it.
        switch (k) {
            case -22:
            case -7:
                keyBits &= ~64;
                return;

            case -21:
            case -6:
                keyBits &= ~32;
                return;

            case -5: // FIRE
            case 53: // '5'
                keyBits &= ~16;
                return;

            case -4: // RIGHT
            case 54: // '6'
                keyBits &= ~8;
                return;

            case -3: // LEFT
            case 52: // '4'
                keyBits &= ~4;
                return;

            case -2: // DOWN
            case 56: // '8'
                keyBits &= ~2;
                return;

            case -1: // UP
            case 50: // '2'
                keyBits &= ~1;
                return;

            case 35: // '#'
                keyBits &= ~128;
                return;

            case 42: // '*'
                keyBits &= ~256;
                return;

            case 48: // '0'
                keyBits &= ~512;
                return;

            case 49: // '1'
                keyBits &= ~1024;
                return;

            case 51: // '3'
                keyBits &= ~2048;
                return;

            case 55: // '7'
                keyBits &= ~4096;
                return;

            case 57: // '9'
                keyBits &= ~8192;
                return;
        }
    }
}
