/*
 * Runs one two-car race scene: resetState loads the level's images, 3D models and track and puts
 * both cars side by side at the first track point. update then advances the race in 33 ms slices.
 * On the host it reads the other device's key bits, simulates both cars and queues a snapshot of
 * two values per car from position and two from the car matrix; the client queues its own key bits
 * and applies whatever snapshot arrives. endFrame paints a scrolling sky and draws the 3D scene
 * over it, render adds the HUD text, and phase chooses what update and render do.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObject extends TimedScene
{

    /**
     * Two-car race over Bluetooth. The host (SceneMain.host) simulates both cars and sends their
     * placements; the client sends its keys and shows what it receives.
     */
    public static CameraRig cameraRig = new CameraRig();
    /**
     * 0 runs the race; 1 waits on a centered message; 2 and 3 wait for fire through resetRun; 4
     * waits for fire or bit 0x40.
     */
    public int phase = 0;
    public int elapsed;
    /**
     * Milliseconds of elapsed race time already turned into steps, advanced 33 at a time by
     * update.
     */
    public int frameAccumulator;
    /**
     * raceClock value at the last restart by resetRun; elapsed is measured from it.
     */
    public int startTime;
    public int speedLimit;
    public ParticleSystem snow;
    public Image backgroundImage;
    private int[] barY;
    private int[] barX;
    private int halfWidth;
    private int halfHeight;
    public int[] bufferPixels;
    private Image[] rankImages;
    private int[] iconIds;
    public int[] rankOffsets;
    public int progress;
    public TransformedNode trackModel;
    public TransformedNode treeModel;
    public TransformedNode envModel;
    public Track track;
    public TransformedNode startGate;
    public TransformedNode finishGate;
    private CarModel[] cars;
    /**
     * This device's car: 0 on the host, 1 on the client; aiIndex is the other car, whose keys
     * reach the host over the link.
     */
    public int playerIndex;
    public int aiIndex;
    /**
     * Camera heading last computed by paintSky.
     */
    public float heading;

    public GameObject()
    {
        trackModel = null;
        treeModel = null;
        envModel = null;
        track = null;
        startGate = null;
        finishGate = null;
        // resetState raises this to 50.
        speedLimit = 40;
        snow = null;
        backgroundImage = null;
        bufferPixels = null;
        rankImages = null;
        rankOffsets = null;
        cars = new CarModel[2];
        phase = 0;
    }

    /**
     * Loads everything for SceneMain.level and places both cars; an image failure inside the try
     * is printed, and the 3D loading after it still runs.
     */
    public void resetState()
    {
        try
        {
            if(SoundPlayer.soundEnabled)
            {
                SceneMain.soundPlayer.resumeTrack();
            }
            TimedScene.background.setImage(null);
            // Sky images cycle through six files, so level 7 uses /bg1.png.
            backgroundImage = Image.createImage(new StringBuffer("/bg").append(SceneMain.level % 6).append(".png").toString());
            // These results are not kept; a missing file throws and skips the rest of this try
            // block, including the rank images and the bar arrays.
            Image.createImage("/lens4.png");
            Image.createImage("/lens0.png");
            Image.createImage("/lens1.png");
            Image.createImage("/lens2.png");
            Image.createImage("/lens3.png");
            Image.createImage("/7s_Speedometer.png");
            Image.createImage("/7s_hudStrip.png");
            Image.createImage("/7s_Strip1.png");
            Image.createImage("/7s_Strip2.png");
            Image.createImage("/7s_back.png");
            Image.createImage("/7s_carDamage.png");
            Image.createImage("/7s_Left.png");
            Image.createImage("/7s_Right.png");
            Image.createImage("/7s_HudNumFont.png");
            Image.createImage("/7s_Won.png");
            Image.createImage("/7s_Lost.png");
            Image.createImage("/7s_HeadingStrip.png");
            Image.createImage("/7s_MenuBG.png");
            Image.createImage("/7s_HudNumFont_Red.png");
            Image.createImage("/worngWay.png");
            Image.createImage("/7s_ok.png");
            Image.createImage("/7s_GoldCup.png");
            Image.createImage("/7s_SilverCup.png");
            Image.createImage("/7s_BronzeCup.png");
            rankImages = new Image[4];
            rankOffsets = new int[4];
            for(int i = 0; i < rankImages.length; i++)
            {
                rankImages[i] = Image.createImage(new StringBuffer("/7s_").append(i).append(".png").toString());
                // Each offset starts at minus its image's width.
                rankOffsets[i] = -rankImages[i].getWidth();
            }

            try
            {
                halfWidth = SceneMain.screenWidth >> 1;
                halfHeight = SceneMain.screenHeight >> 1;
                // A 240 by 320 screen gives a 120 by 160 buffer of 19200 pixels.
                bufferPixels = new int[halfWidth * halfHeight];
                int i = 0;
                for(; i < bufferPixels.length; i++)
                {
                    bufferPixels[i] = 0x44000088;
                }

                // true makes createRGBImage keep the alpha byte of each ARGB value; the image
                // itself is not kept, and a failure here is printed without leaving the outer try.
                Image.createRGBImage(bufferPixels, halfWidth, halfHeight, true);
            }
            catch(Exception innerException)
            {
                System.out.println(" Image.createRGBImage problem ");
            }
            iconIds = new int[5];
            barX = new int[5];
            barY = new int[5];
            iconIds[0] = 35;
            iconIds[1] = 36;
            iconIds[4] = 15;
            iconIds[2] = 49;
            iconIds[3] = 50;
            int i = 0;
            for(; i < iconIds.length; i++)
            {
                // Five bars stack upward: x is 2, 7, 12, 17 and 22, and y runs from screenHeight -
                // 180 for i = 0 to screenHeight - 60 for i = 4.
                barX[i] = 2 + i * 5;
                barY[i] = SceneMain.screenHeight - 30 - (iconIds.length - i) * 30;
            }

            TimedScene.background.setColorClearEnable(false);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("game ").append(exception).toString());
        }
        // Field of view 90 degrees, near plane 0.1, far plane 800.
        TimedScene.cameraController.setPerspective(90F, 0.1F, 800F);

        trackModel = new TransformedNode(ResourceLoader.loadSceneNode(new StringBuffer("/track").append(SceneMain.level % 6).append(".m3g").toString()));
        treeModel = new TransformedNode(ResourceLoader.loadSceneNode(new StringBuffer("/trees").append(SceneMain.level % 6).append(".m3g").toString()));
        envModel = new TransformedNode(ResourceLoader.loadSceneNode(new StringBuffer("/env").append(SceneMain.level % 6).append(".m3g").toString()));
        // The point file uses the full level number while the models above use level % 6, so level
        // 7 reads /k27.sp but draws /track1.m3g.
        track = new Track(ResourceLoader.loadTrackPoints(new StringBuffer("/k2").append(SceneMain.level).append(".sp").toString()));
        startGate = new TransformedNode(ResourceLoader.loadSceneNode("/7s_StartGate.m3g"));
        // Both gates stand on the first track point, two units lower.
        startGate.setTranslation(track.segments[0].point.x, track.segments[0].point.y - 2F, track.segments[0].point.z);
        finishGate = new TransformedNode(ResourceLoader.loadSceneNode("/7s_FinishGate.m3g"));
        finishGate.setTranslation(track.segments[0].point.x, track.segments[0].point.y - 2F, track.segments[0].point.z);
        // Entries 0, 4 and 8 of each gate's matrix take the components of the first segment's
        // right vector.
        startGate.matrix[0] = track.segments[0].right.x;
        startGate.matrix[4] = track.segments[0].right.y;
        startGate.matrix[8] = track.segments[0].right.z;
        finishGate.matrix[0] = track.segments[0].right.x;
        finishGate.matrix[4] = track.segments[0].right.y;
        finishGate.matrix[8] = track.segments[0].right.z;
        System.gc();
        if(SceneMain.host)
        {
            playerIndex = 0;
            aiIndex = 1;
        } else
        {
            playerIndex = 1;
            aiIndex = 0;
        }
        TimedScene.background.setColor(0x636c06);
        // Index 0 always holds CarModel(1) and index 1 CarModel(2) on both devices, so cars[k]
        // names the same car on host and client and the snapshot can be indexed by k.
        if(SceneMain.host)
        {
            playerIndex = 0;
            aiIndex = 1;
            cars[playerIndex] = new CarModel(1);
            cars[aiIndex] = new CarModel(2);
        } else
        {
            playerIndex = 1;
            aiIndex = 0;
            cars[playerIndex] = new CarModel(2);
            cars[aiIndex] = new CarModel(1);
        }
        // Both cars share one Track instance.
        cars[playerIndex].track = track;
        cars[aiIndex].track = track;
        Vector3 start = new Vector3(track.segments[0].point);
        cars[playerIndex].respawn(start.x, start.y, start.z);
        Vector3 right = track.segments[0].right.copy();
        // second car starts beside the first one, offset along the track's side vector
        Vector3 aiStart = start.plus(right.scaled(-20));
        // right.scaled(-20) puts the second car 20 units against the first segment's side vector.
        cars[aiIndex].respawn(aiStart.x, aiStart.y, aiStart.z);
        snow = new ParticleSystem("/snow.png");
        speedLimit = 50;
        cars[playerIndex].resetState();
        cars[aiIndex].resetState();
        TimedScene.background.setColorClearEnable(false);
    }

    /**
     * Fire pressed this frame restarts the race clock and returns to phase 0. pressedKeyBits is
     * cleared so the same press is not handled again this frame.
     */
    public final void resetRun()
    {
        if((Input.pressedKeyBits & 0x10) != 0)
        {
            startTime = TimedScene.raceClock;
            SceneMain.startTime = startTime;
            frameAccumulator = 0;
            phase = 0;
            Input.pressedKeyBits = 0;
        }
    }

    public void update()
    {
        switch(phase)
        {
        case 0:
            // Only phase 0 advances raceClock in this class, so the race clock stands still in the
            // other phases.
            TimedScene.raceClock += TimedScene.frameDeltaMillis;
            elapsed = TimedScene.raceClock - startTime;
            float dt = 0.0F;
            // Each 33 ms not yet consumed adds 0.022 to dt. Example: elapsed 100 with
            // frameAccumulator 0 loops at 0, 33, 66 and 99, leaving frameAccumulator at 132 and dt
            // at 0.088; a later frame at elapsed 120 adds nothing.
            for(; elapsed - frameAccumulator > 0; frameAccumulator += 33)
            {
                dt += 0.022F;
            }

            if(!snow.emitting)
            {
                snow.reset();
            }
            // With no new slice, dt stays 0 and neither side sends or simulates this frame.
            if(dt > 0.0F)
            {
                if(!SceneMain.host)
                {
                    // client: send local keys, apply car placements received from the host
                    byte keyBytes[] = null;
                    // The keys pressed since the last frame go out on every step, four bytes with
                    // the high byte first.
                    keyBytes = ByteCodec.intToBytes(Input.pressedKeyBits);
                    BluetoothClient.sender.queue(keyBytes);
                    byte stateBytes[];
                    // Without a snapshot the cars keep their last placement and the camera is not
                    // moved this frame.
                    if((stateBytes = BluetoothClient.receiver.take()) == null)
                    {
                        break;
                    }
                    float values[] = ByteCodec.bytesToFloats(stateBytes);
                    // The host sends twelve floats whose first eight carry four values per car;
                    // anything shorter is dropped.
                    if(values.length < 8)
                    {
                        break;
                    }
                    for(int i = 0; i < 2; i++)
                    {
                        // Per car these are posX, posZ, carMatrix[2] and carMatrix[10], in the
                        // host's snapshot order.
                        cars[i].setPlacement(values[i * 4 + 0], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
                        cars[i].integrate();
                    }

                    cars[playerIndex].updateCamera();
                    break;
                }
                if(phase == 1)
                {
                    break;
                }
                // host: simulate both cars and send their placements to the client
                byte remoteKeys[] = BluetoothServer.activeLink.takeBuffer();
                int remoteKeyBits = 0;
                if(remoteKeys != null && remoteKeys.length >= 4)
                {
                    remoteKeyBits = ByteCodec.bytesToInt(remoteKeys);
                }
                // Bit 0x40 from the client moves the host to phase 1; in Input that bit comes from
                // key codes -7 and -22.
                if((remoteKeyBits & 0x40) != 0)
                {
                    phase = 1;
                }
                // Both cars take the same order: integrate, apply keys, steer by dt, then update
                // track position; only the host's own car moves the camera.
                cars[playerIndex].integrate();
                cars[aiIndex].integrate();
                cars[playerIndex].applyInput(Input.pressedKeyBits);
                cars[aiIndex].applyInput(remoteKeyBits);
                cars[playerIndex].updateSteering(dt);
                cars[aiIndex].updateSteering(dt);
                cars[playerIndex].updateTrackPosition();
                cars[aiIndex].updateTrackPosition();
                cars[playerIndex].updateCamera();
                // Twelve slots of which 0 to 7 are filled, so slots 8 to 11 stay 0 and the message
                // is 48 bytes.
                float snapshot[] = new float[12];
                for(int k = 0; k < 2; k++)
                {
                    snapshot[k * 4 + 0] = cars[k].posX;
                    snapshot[k * 4 + 1] = cars[k].posZ;
                    snapshot[k * 4 + 2] = cars[k].carMatrix[2];
                    snapshot[k * 4 + 3] = cars[k].carMatrix[10];
                }

                byte snapshotBytes[] = ByteCodec.floatsToBytes(snapshot);
                BluetoothServer.activeSession.queue(snapshotBytes);
            }
            break;

        case 1:
            // Fire or bit 0x40 leaves for the race menu; bit 0x20 alone returns to the race; with
            // none of these the phase keeps waiting.
            if((Input.pressedKeyBits & 0x10) == 0 && (Input.pressedKeyBits & 0x40) == 0)
            {
                if((Input.pressedKeyBits & 0x20) != 0)
                {
                    phase = 0;
                }
                break;
            }
            // The menu state is set before setNextState so RaceMenuScreen starts in state 0 once
            // Input swaps scenes.
            RaceMenuScreen.state = 0;
            SceneMain.canvas.setNextState(1);
            return;

        case 2:
        case 3:
            // Until fire restarts the clock and returns to phase 0, the camera stays on the
            // player's car.
            resetRun();
            cars[playerIndex].updateCamera();
            break;

        case 4:
            if((Input.pressedKeyBits & 0x10) != 0 || (Input.pressedKeyBits & 0x40) != 0)
            {
                // The phase itself stays 4; only the race menu's state changes.
                RaceMenuScreen.state = 9;
            }
            break;
        }
    }

    public void endFrame()
    {
        // The sky goes down first, as 2D, and the 3D view is drawn over it.
        paintSky(TimedScene.graphics);
        try
        {
            TimedScene.graphics3D.bindTarget(TimedScene.graphics);
            // Color clearing was turned off in resetState, so this clear leaves the sky painted
            // above visible behind the models.
            TimedScene.graphics3D.clear(TimedScene.background);
            envModel.render();
            trackModel.render();
            // Both gates stand at the same spot; progress below 75 shows the start gate, 75 and
            // above the finish gate.
            if(progress < 75)
            {
                startGate.render();
            } else
            {
                finishGate.render();
            }
            cars[playerIndex].render();
            cars[aiIndex].render();
            treeModel.render();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("error:").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public void render()
    {
        // The frame rate is drawn at x 30, y 10 in every phase.
        TimedScene.fontRenderer.drawNumber(framesPerSecond, 30, 10);
        switch(phase)
        {
        case 0:
            break;

        case 1:
            // Message 18 is centered: x is half the screen width minus half the message width, y
            // is 10 pixels above the middle.
            TimedScene.fontRenderer.drawTextLine(18, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(18) >> 1), (SceneMain.screenHeight >> 1) - 10);
            break;
        }
    }

    public final void dispose()
    {
    }

    // scrolls the background image horizontally with the camera heading
    public final void paintSky(Graphics graphics)
    {
        // The heading comes from entries 2 and 10 of the camera matrix, the same pair of entries
        // the host sends for each car.
        heading = ArcTable.toAngle(TimedScene.cameraController.matrix[2], TimedScene.cameraController.matrix[10]);
        // Each 90 degrees of heading moves the sky one screen width. Example: heading 0 on a
        // 240-wide screen gives 480; with a 320-wide image x is 160, so copies go at -160 and 160
        // and the loop stops at 480.
        int offset = (int)((heading + 180F) * (float)SceneMain.screenWidth / 90F);
        int x = 0;
        x = offset % backgroundImage.getWidth();
        graphics.setClip(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
        // One copy left of x fills the gap, then copies tile rightwards to the screen edge.
        graphics.drawImage(backgroundImage, x - backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        for(; x < SceneMain.screenWidth; x += backgroundImage.getWidth())
        {
            graphics.drawImage(backgroundImage, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

}
