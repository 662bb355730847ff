/*
 * Runs one race level as a screen whose integer state field picks what happens each frame: update
 * advances the logic, endFrame draws the scrolling backdrop and the nearby 3D track pieces, gates,
 * car and weather, and render draws the 2D HUD, menus and result screens on top. resetState loads
 * the level's images, scene nodes and track points, and restartRace must follow it to place a
 * fresh car, choose the weather and checkpoint table, and rewind the intro. A race moves from the
 * intro camera (state 2) to the sliding countdown (7) and then to driving (0), with an in-race
 * menu (1), a confirm screen (6), a won or lost screen (3), a scoring step (100) and a results
 * screen (4). The car and the camera rig are static, so other code reads the same instances.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Inherits graphics, graphics3D, background and cameraController from TimedScene; update, endFrame
 * and render override its per-frame methods, and the static values there (raceClock,
 * frameDeltaMillis, fontRenderer, hudRenderer) are read throughout.
 */
public class RaceScreen extends TimedScene {
    /**
     * Static, so one rig outlives each RaceScreen; updateCamera rewrites its offset and direction
     * on every intro frame but advances it over time only in phase 2.
     */
    public static CameraRig cameraRig = new CameraRig();
    public int mode;
    /**
     * Applied at the start of updateMenu and then reset to -1; opening the menu from driving sets
     * it to 0, the only mode handled, which rebuilds the item rows.
     */
    public int pendingMode;
    /**
     * Ascending segment indices that split the track into pieces: piece i covers checkpoints[i] up
     * to checkpoints[i + 1], so a table of n entries gives n - 1 pieces, which are also the child
     * indices renderTrack draws from the track, env and trees groups.
     */
    public int[] checkpoints;
    /**
     * Static so positionCamera and other code can reach it; resetState and restartRace each
     * replace it with a new Car and dispose sets it to null.
     */
    public static Car car;
    public Node trackNode;
    public Node treesNode;
    public Image backgroundImage;
    private Random random = new Random();
    /**
     * Blink clock in milliseconds shared by the wrong-way, intro and won messages: the message
     * shows while it is at most 500, is hidden until it reaches 1000, and then the clock resets to
     * 0.
     */
    private int animTimer;
    /**
     * Segment index walked by the intro camera; what it means depends on cameraPhase, as traced in
     * updateCamera.
     */
    public int trackIndex;
    public int cameraPhase;
    /**
     * Highlighted menu row, 0 to 4, wrapped at both ends by the up and down key bits.
     */
    private int selection;
    public ParticleSystem weather;
    public Image lens4Image;
    public Image lens0Image;
    public Image lens1Image;
    public Image lens2Image;
    public Image lens3Image;
    public Node envNode;
    public Image speedometerImage;
    public Image hudStripImage;
    /**
     * Used to turn degrees into radians as degrees / 180 * pi.
     */
    public float pi;
    /**
     * Both arrays are reallocated by every spawnParticles call, so only the latest burst is kept;
     * index [i][0] is x and [i][1] is y.
     */
    private short[][] particlePositions;
    private byte[][] particleVelocities;
    private int[] menuY;
    public int[] screenPoint;       // {screen x, screen y} of projected point
    private int[] menuX;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Half the screen in each dimension, filled with one ARGB value in resetState; render draws it
     * tiled 2 by 2 with alpha processing behind the menu and confirm screens, and drawWrongWay
     * draws part of it behind its text.
     */
    public int[] rgbBuffer;
    private Image backImage;
    private Image carDamageImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    public Image hudDigitsImage;
    private Image wonImage;
    private Image lostImage;
    private Image headingStripImage;
    private Image headingStrip1Image;
    private Image menuBgImage;
    private Image[] countdownImages;
    private int[] itemIds;
    /**
     * Stays at 1 while the current countdown image slides in, grows by 33 per render once the
     * image is near the centre, and above 200 makes the image slide out.
     */
    public int countdownStep;
    public int damagePercent;
    public int countdownIndex;
    /**
     * Set in the scoring step: 1 or 2 from savedStage % 3, 2 plus savedStage / 3 when too few
     * stages hold a 3, or 21 when enough do; the results screen uses 21 to choose menu state 6.
     */
    public int bonusState;
    public float headingAngle;
    /**
     * Left edge of each countdown image; each starts at minus its width, fully off the left edge,
     * and moves right until it passes screenWidth.
     */
    public int[] countdownX;
    /**
     * Index of the track piece renderTrack centres on, mirrored against the child count when the
     * track runs backward.
     */
    public int trackSegment;
    public boolean gameOver;
    public int bonusTimer;
    public float spinAngle;
    public boolean spinning;
    public Image hudRedDigitsImage;
    /**
     * finishing and stopped are set together while the car slips without a finish time;
     * finishTimer counts the milliseconds of that slip toward the 2000 ms reset in
     * updateFinishTimer.
     */
    public boolean finishing;
    public float finishTimer;
    public boolean stopped;
    private Image wrongWayImage;
    private int flashTimer;
    private Image okImage;
    private Image goldCupImage;
    private Image bronzeCupImage;
    private Image silverCupImage;
    /**
     * endFrame draws the start gate only while this is below 25 and the finish gate only while it
     * is above 75.
     */
    public int progress;
    private Image stripImage;
    private Image strip1Image;
    private Image strip2Image;
    public boolean scoreUpdated;
    /**
     * A new Transform, which M3G initialises to identity, passed to every render call in
     * renderTrack so each piece is drawn at its own node transform.
     */
    public Transform viewTransform;
    public int state;
    public Track track;
    public TransformedNode startGate;
    public TransformedNode finishGate;
    /**
     * Race timing in milliseconds on TimedScene.raceClock: startTime is taken when the countdown
     * ends, elapsedTime is measured from it, and lastTick is how far physics has been stepped in
     * 33 ms ticks.
     */
    public int startTime;
    public int elapsedTime;
    public int lastTick;
    /**
     * reachedEnd marks that the third intro camera phase has run out of segments; wrappedAround
     * marks that phase 0 has already jumped from segment 0 to the last segment.
     */
    public boolean reachedEnd;
    public boolean wrappedAround;
    /**
     * XZ dot product of the car segment's right vector with the tangent 20 segments ahead; its
     * sign picks which steering arrow drawSteerArrows shows.
     */
    public float steering;
    /**
     * Horizontal positions of the sliding steering arrows, parked just off screen when no turn is
     * ahead.
     */
    public int leftArrowX;
    public int rightArrowX;

    /**
     * Registers this instance as SceneMain.game, switches the music to track 2 and starts in intro
     * state 2. Images, nodes and the track are loaded by resetState, and checkpoints and weather
     * are set by restartRace, so both must run, in that order, before update or endFrame reads
     * them.
     */
    public RaceScreen() {
        this.screenPoint = new int[2];
        this.rgbBuffer = null;
        this.okImage = null;
        this.lens4Image = null;
        this.lens0Image = null;
        this.lens1Image = null;
        this.lens2Image = null;
        this.lens3Image = null;
        this.envNode = null;
        this.speedometerImage = null;
        this.hudStripImage = null;
        this.pi = 3.14159265f;
        this.trackNode = null;
        this.treesNode = null;
        this.backImage = null;
        this.carDamageImage = null;
        this.arrowLeftImage = null;
        this.arrowRightImage = null;
        this.hudDigitsImage = null;
        this.wonImage = null;
        this.lostImage = null;
        this.headingStripImage = null;
        this.headingStrip1Image = null;
        this.menuBgImage = null;
        // Overwritten with 10 by restartRace before the intro uses it.
        this.trackIndex = 40;
        this.cameraPhase = 0;
        this.trackSegment = 0;
        this.countdownImages = null;
        this.countdownX = null;
        this.countdownStep = 1;
        this.countdownIndex = 0;
        this.bonusState = 0;
        this.bonusTimer = 0;
        this.spinning = false;
        this.hudRedDigitsImage = null;
        this.finishing = false;
        this.finishTimer = 0.0f;
        this.stopped = false;
        this.wrongWayImage = null;
        this.flashTimer = 0;
        this.goldCupImage = null;
        this.silverCupImage = null;
        this.bronzeCupImage = null;
        this.stripImage = null;
        this.strip1Image = null;
        this.strip2Image = null;
        // The arrows start 20 pixels outside each edge so their first slide in starts off screen.
        this.leftArrowX = -20;
        this.rightArrowX = SceneMain.screenWidth + 20;
        this.viewTransform = new Transform();
        SceneMain.game = this;
        SceneMain.soundPlayer.stopTrack();
        SceneMain.soundPlayer.playTrack(2);
        state = 2;
    }

    /**
     * Loads everything the level needs from SceneMain.level and builds the first car; restartRace
     * then resets the per-attempt state.
     */
    public void resetState() {
        // Clears held key bits so a key still down from the previous screen does not act here.
        Input.pressedKeyBits = 0;
        // All image loads and the buffer and menu setup share this try: if any image fails to
        // load, everything after it up to the catch is skipped, including the menu arrays, and
        // only a message is printed.
        try {
            TimedScene.background.setImage(null);
            // level % 6 picks one of six backgrounds and scene sets, so levels 1 and 7 share
            // bg1.png; the track points below use the full level number.
            this.backgroundImage = Image.createImage("/bg" + (SceneMain.level % 6) + ".png");
            this.lens4Image = Image.createImage("/lens4.png");
            this.lens0Image = Image.createImage("/lens0.png");
            this.lens1Image = Image.createImage("/lens1.png");
            this.lens2Image = Image.createImage("/lens2.png");
            this.lens3Image = Image.createImage("/lens3.png");
            this.speedometerImage = Image.createImage("/7s_Speedometer.png");
            this.hudStripImage = Image.createImage("/7s_hudStrip.png");
            this.stripImage = Image.createImage("/Strip.png");
            this.strip1Image = Image.createImage("/7s_Strip1.png");
            this.strip2Image = Image.createImage("/7s_Strip2.png");
            this.backImage = Image.createImage("/7s_back.png");
            this.carDamageImage = Image.createImage("/7s_carDamage.png");
            this.arrowLeftImage = Image.createImage("/7s_Left.png");
            this.arrowRightImage = Image.createImage("/7s_Right.png");
            this.hudDigitsImage = Image.createImage("/7s_HudNumFont.png");
            this.wonImage = Image.createImage("/7s_Won.png");
            this.lostImage = Image.createImage("/7s_Lost.png");
            this.headingStripImage = Image.createImage("/7s_HeadingStrip.png");
            this.headingStrip1Image = Image.createImage("/7s_HeadingStrip1.png");
            this.menuBgImage = Image.createImage("/7s_MenuBG.png");
            this.hudRedDigitsImage = Image.createImage("/7s_HudNumFont_Red.png");
            this.wrongWayImage = Image.createImage("/worngWay.png");
            this.okImage = Image.createImage("/7s_ok.png");
            this.goldCupImage = Image.createImage("/7s_GoldCup.png");
            this.silverCupImage = Image.createImage("/7s_SilverCup.png");
            this.bronzeCupImage = Image.createImage("/7s_BronzeCup.png");
            this.countdownImages = new Image[4];
            this.countdownX = new int[4];
            // Each countdown image starts at minus its own width so it enters from just left of
            // the screen.
            for (int i = 0; i < this.countdownImages.length; ++i) {
                this.countdownImages[i] = Image.createImage("/7s_" + i + ".png");
                this.countdownX[i] = -this.countdownImages[i].getWidth();
            }
            try {
                // Halving keeps the overlay small; on a 240 by 320 screen the buffer is 120 by
                // 160, or 19,200 ints.
                this.bufferWidth = SceneMain.screenWidth >> 1;
                this.bufferHeight = SceneMain.screenHeight >> 1;
                this.rgbBuffer = new int[this.bufferWidth * this.bufferHeight];
                for (int i = 0; i < this.rgbBuffer.length; ++i) {
                    // Every pixel gets the same ARGB value, including its alpha byte, which render
                    // uses because it draws the buffer with processAlpha set to true.
                    this.rgbBuffer[i] = 1140850824;
                }
                Image.createRGBImage(this.rgbBuffer, this.bufferWidth, this.bufferHeight, true);
            } catch (Exception e) {
                System.out.println(" Image.createRGBImage problem ");
            }
            this.itemIds = new int[5];
            this.menuX = new int[5];
            this.menuY = new int[5];
            // Message ids for fontRenderer; updateMenu treats rows 2 and 3 as the volume and
            // vibration settings and acts on rows 0, 1 and 4 when confirmed.
            this.itemIds[0] = 35;
            this.itemIds[1] = 36;
            this.itemIds[4] = 15;
            this.itemIds[2] = 49;
            this.itemIds[3] = 50;
            for (int i = 0; i < this.itemIds.length; ++i) {
                // Rows share one x and are stacked upward from the bottom: on a 240 by 320 screen
                // x is 60 + 15 = 75 and the step is 320 / 8 + 10 = 50, so row 0 is at 320 - 30 -
                // 250 = 40 and row 4 at 320 - 30 - 50 = 240.
                this.menuX[i] = (SceneMain.screenWidth >> 2) + (SceneMain.screenWidth >> 4);
                this.menuY[i] = SceneMain.screenHeight - 30 - (this.itemIds.length - i) * ((SceneMain.screenHeight >> 3) + 10);
            }
            this.animTimer = 0;
            // With colour clearing off, graphics3D.clear in endFrame keeps the backdrop that
            // drawBackground has just painted instead of filling it with the background colour.
            TimedScene.background.setColorClearEnable(false);
            this.leftArrowX = -20;
            this.rightArrowX = SceneMain.screenWidth + 20;
        } catch (Exception e2) {
            System.out.println("game " + e2);
        }
        // 90 degree field of view with near and far planes at 0.1 and 800 units.
        cameraController.setPerspective(90.0f, 0.1f, 800.0f);
        this.trackNode = ResourceLoader.loadSceneNode("/track" + (SceneMain.level % 6) + ".m3g");
        this.treesNode = ResourceLoader.loadSceneNode("/trees" + (SceneMain.level % 6) + ".m3g");
        this.envNode = ResourceLoader.loadSceneNode("/env" + (SceneMain.level % 6) + ".m3g");
        // Track points are loaded per full level, unlike the six shared scene sets above.
        this.track = new Track(ResourceLoader.loadTrackPoints("/k2" + SceneMain.level + ".sp"));
        this.startGate = new TransformedNode(ResourceLoader.loadSceneNode("/7s_StartGate.m3g"));
        // Both gates sit 2 units below the first track point; restartRace later aligns their
        // orientation with that segment.
        this.startGate.setTranslation(this.track.segments[0].point.x, this.track.segments[0].point.y - 2.0f, this.track.segments[0].point.z);
        this.finishGate = new TransformedNode(ResourceLoader.loadSceneNode("/7s_FinishGate.m3g"));
        this.finishGate.setTranslation(this.track.segments[0].point.x, this.track.segments[0].point.y - 2.0f, this.track.segments[0].point.z);
        // Asks for garbage collection after the large level loads and before the car is built.
        System.gc();
        RaceScreen.car = new Car();
        TimedScene.background.setColor(7042575);
        RaceScreen.car.track = this.track;
    }

    /**
     * Resets one attempt of the race: new car at the start, weather and checkpoint table for the
     * level, intro camera and countdown rewound, damage cleared. Needs resetState first, since it
     * reads track, countdownImages, the gates and the countdown arrays.
     */
    public void restartRace() {
        // Input.steering stays true through the intro and countdown; the countdown end or a game
        // over sets it back to false.
        Input.steering = true;
        this.scoreUpdated = false;
        RaceScreen.car.handbrake = false;
        RaceScreen.car = new Car();
        RaceScreen.car.track = this.track;
        // The car starts 10 segments before the end of the point list, moved one unit along that
        // segment's right vector; with 1,600 segments that is segment 1,590.
        Vector3 startPoint = new Vector3(this.track.segments[this.track.segments.length - 10].point)
                .plus(this.track.segments[this.track.segments.length - 10].right.copy().scaled(1.0f));
        RaceScreen.car.placeAt(startPoint.x, startPoint.y, startPoint.z);
        // Levels 0, 3, 6 and 9 get dust in mode 1, levels 4, 5, 10 and 11 get snow in mode 2, and
        // all others get snow in the particle system's default mode.
        if (SceneMain.level == 0 || SceneMain.level == 6 || SceneMain.level == 3 || SceneMain.level == 9) {
            this.weather = new ParticleSystem("/dust.png");
            this.weather.mode = 1;
        } else if (SceneMain.level == 4 || SceneMain.level == 5 || SceneMain.level == 10 || SceneMain.level == 11) {
            this.weather = new ParticleSystem("/snow.png");
            this.weather.mode = 2;
        } else {
            this.weather = new ParticleSystem("/snow.png");
        }
        // Rewinds the intro: phase 0 walks back from segment 10, so it wraps to the end of the
        // track after ten frames.
        this.trackIndex = 10;
        this.wrappedAround = false;
        this.state = 2;
        this.cameraPhase = 0;
        // Copies segment 0's right vector into the first matrix column (elements 0, 4 and 8) of
        // each gate so both gates turn with the road at the start line.
        this.startGate.matrix[0] = this.track.segments[0].right.x;
        this.startGate.matrix[4] = this.track.segments[0].right.y;
        this.startGate.matrix[8] = this.track.segments[0].right.z;
        this.finishGate.matrix[0] = this.track.segments[0].right.x;
        this.finishGate.matrix[4] = this.track.segments[0].right.y;
        this.finishGate.matrix[8] = this.track.segments[0].right.z;
        this.reachedEnd = false;
        this.damagePercent = 0;
        this.finishing = false;
        this.stopped = false;
        this.finishTimer = 0.0f;
        // Rewinds the countdown to the first image with countdownStep back at 1, the sliding-in
        // value, and every image off the left edge again.
        this.countdownStep = this.countdownIndex = 0;
        this.countdownStep = 1;
        for (int i = 0; i < this.countdownImages.length; ++i) {
            this.countdownX[i] = -this.countdownImages[i].getWidth();
        }
        this.flashTimer = 0;
        // lives drives both damagePercent and the damage bar, so zero starts the attempt
        // undamaged.
        SceneMain.lives = 0;
        this.leftArrowX = -20;
        this.rightArrowX = SceneMain.screenWidth + 20;
        this.steering = 0.0f;
        // One table per level 0 to 11; each starts at segment 0 and its last value marks the end
        // of the last piece. Any other level keeps the table left from before.
        switch (SceneMain.level) {
            case 0: {
                checkpoints = new int[]{0, 101, 193, 287, 408, 510, 639, 744, 838, 922, 1021, 1114, 1216, 1319, 1407, 1523};
                break;
            }
            case 1: {
                checkpoints = new int[]{0, 95, 169, 250, 361, 496, 646, 751, 875, 1018, 1143, 1311, 1423, 1556};
                break;
            }
            case 2: {
                checkpoints = new int[]{0, 152, 310, 615, 719, 850, 955, 1120, 1242, 1376, 1484, 1602, 1722, 1839, 1946};
                break;
            }
            case 3: {
                checkpoints = new int[]{0, 126, 231, 330, 448, 560, 644, 750, 850, 925, 1012, 1113, 1215, 1323, 1449, 1562, 1712, 1872};
                break;
            }
            case 4: {
                checkpoints = new int[]{0, 128, 220, 312, 395, 483, 595, 715, 823, 933, 1034, 1110, 1215, 1314, 1424, 1514, 1602};
                break;
            }
            case 5: {
                checkpoints = new int[]{0, 112, 254, 372, 459, 546, 645, 709, 765, 877, 993, 1106, 1198, 1286, 1376};
                break;
            }
            case 6: {
                checkpoints = new int[]{0, 116, 204, 307, 409, 502, 601, 685, 779, 884, 1013, 1115, 1236, 1330, 1422, 1523};
                break;
            }
            case 7: {
                checkpoints = new int[]{0, 113, 245, 413, 538, 681, 805, 910, 1060, 1195, 1306, 1387, 1461, 1556};
                break;
            }
            case 8: {
                checkpoints = new int[]{0, 107, 224, 344, 462, 570, 704, 826, 991, 1096, 1227, 1331, 1636, 1794, 1946};
                break;
            }
            case 9: {
                checkpoints = new int[]{0, 160, 310, 423, 549, 657, 759, 860, 947, 1022, 1122, 1228, 1312, 1424, 1542, 1641, 1746, 1872};
                break;
            }
            case 10: {
                checkpoints = new int[]{0, 88, 178, 288, 387, 492, 568, 669, 779, 887, 1007, 1119, 1207, 1290, 1382, 1474, 1602};
                break;
            }
            case 11: {
                checkpoints = new int[]{0, 90, 178, 270, 383, 499, 611, 667, 731, 830, 917, 1004, 1122, 1264, 1376};
                break;
            }
            default: {
                break;
            }
        }
        // Music is resumed only when sound is on, so a player who muted it is not overridden.
        if (SoundPlayer.soundEnabled) {
            SceneMain.soundPlayer.resumeTrack();
        }
    }

    /**
     * Drives the intro fly-around in three phases chosen by cameraPhase: phase 0 looks from track
     * points walking backward, phase 1 slides sideways beside the car, and phase 2 looks from
     * points walking forward toward the car until reachedEnd is set. Each frame aims
     * cameraController at a point 10 units above the car.
     */
    public final void updateCamera() {
        // A skip is only accepted once phase 2 has run out of segments; key bit 0x10 or any bit of
        // 0x3E8 then moves to the countdown state 7.
        if (((Input.pressedKeyBits & 0x10) != 0 || (Input.pressedKeyBits & 0x3E8) != 0) && this.cameraPhase == 2 && this.reachedEnd) {
            this.state = 7;
        }
        Vector3 pos = new Vector3();
        switch (this.cameraPhase) {
            case 0: {
                // The point is read before the wrap check, so segment 0 is still used on the frame
                // that jumps to the last segment.
                --this.trackIndex;
                Vector3 point = this.track.segments[this.trackIndex].point;
                // From trackIndex 10 the walk reaches 0 after ten frames and jumps to the last
                // segment; four frames later it is at length - 5 and phase 1 starts from 20.
                if (!this.wrappedAround && this.trackIndex <= 0) {
                    this.trackIndex = this.track.segments.length - 1;
                    this.wrappedAround = true;
                } else if (this.wrappedAround && this.trackIndex <= this.track.segments.length - 5) {
                    this.trackIndex = 20;
                    this.cameraPhase = 1;
                }
                cameraController.lookAt(point.x, point.y + 10.0f, point.z, RaceScreen.car.posX, RaceScreen.car.posY + 10.0f, RaceScreen.car.posZ, 0.0f, 1.0f, 0.0f);
                cameraRig.setOffset(point.x - RaceScreen.car.posX, point.y + 10.0f - RaceScreen.car.posY, point.z - RaceScreen.car.posZ);
                // The rig is kept beside the car, 6 units along x and 8.5 up, facing along the
                // negated third column of car.rotationMatrix (elements 2, 6 and 10).
                cameraRig.setPosition(RaceScreen.car.posX + 6.0f, RaceScreen.car.posY + 8.5f, RaceScreen.car.posZ);
                cameraRig.setDirection(-RaceScreen.car.rotationMatrix[2], -RaceScreen.car.rotationMatrix[6], -RaceScreen.car.rotationMatrix[10]);
                break;
            }
            case 1: {
                --this.trackIndex;
                // The camera sits 20 units behind the car in z and trackIndex units to its side in
                // x, so it slides from 19 units to 0 as the index falls.
                pos.x = RaceScreen.car.posX - this.trackIndex;
                pos.y = RaceScreen.car.posY;
                pos.z = RaceScreen.car.posZ - 20.0f;
                // After index 0, phase 2 starts 20 segments before the end of the track, near the
                // car's start at length - 10.
                if (this.trackIndex < 0) {
                    this.trackIndex = this.track.segments.length - 20;
                    this.cameraPhase = 2;
                }
                cameraController.lookAt(pos.x, pos.y + 10.0f, pos.z, RaceScreen.car.posX, RaceScreen.car.posY + 10.0f, RaceScreen.car.posZ, 0.0f, 1.0f, 0.0f);
                cameraRig.setOffset(pos.x - RaceScreen.car.posX, pos.y + 10.0f - RaceScreen.car.posY, pos.z - RaceScreen.car.posZ);
                cameraRig.setPosition(RaceScreen.car.posX + 6.0f, RaceScreen.car.posY + 8.5f, RaceScreen.car.posZ);
                cameraRig.setDirection(-RaceScreen.car.rotationMatrix[2], -RaceScreen.car.rotationMatrix[6], -RaceScreen.car.rotationMatrix[10]);
                break;
            }
            case 2: {
                ++this.trackIndex;
                // Starting from length - 20, the camera uses segments length - 19 to length - 13
                // over seven frames; on the eighth, reachedEnd is set and the camera stays where
                // it was.
                if (this.trackIndex > this.track.segments.length - 13) {
                    this.reachedEnd = true;
                    break;
                }
                Vector3 point = this.track.segments[this.trackIndex].point;
                cameraController.lookAt(point.x, point.y + 10.0f, point.z, RaceScreen.car.posX, RaceScreen.car.posY + 10.0f,
                        RaceScreen.car.posZ, 0.0f, 1.0f, 0.0f);
                cameraRig.setOffset(point.x - RaceScreen.car.posX, point.y + 10.0f - RaceScreen.car.posY, point.z - RaceScreen.car.posZ);
                cameraRig.setDirection(-RaceScreen.car.rotationMatrix[2], -RaceScreen.car.rotationMatrix[6], -RaceScreen.car.rotationMatrix[10]);
                // Only this phase advances the rig over time, by the frame length in seconds.
                cameraRig.update(TimedScene.frameDeltaMillis * 0.001f);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Camera for the won or lost screen: orbits cameraController around a point one world-matrix
     * column behind the car's position, then looks at that point from 15 units above the camera's
     * current translation (matrix elements 3, 7 and 11).
     */
    public static void positionCamera() {
        cameraController.orbit(RaceScreen.car.posX - RaceScreen.car.worldMatrix[2],
                RaceScreen.car.posY - RaceScreen.car.worldMatrix[6],
                RaceScreen.car.posZ - RaceScreen.car.worldMatrix[10], 1.0f, 20);
        cameraController.lookAt(cameraController.getMatrixElement(3),
                cameraController.getMatrixElement(7) + 15.0f,
                cameraController.getMatrixElement(11),
                RaceScreen.car.posX - RaceScreen.car.worldMatrix[2],
                RaceScreen.car.posY - RaceScreen.car.worldMatrix[6],
                RaceScreen.car.posZ - RaceScreen.car.worldMatrix[10], 0.0f, 1.0f, 0.0f);
    }

    /**
     * Runs the in-race menu: applies any pending mode, moves the selection, adjusts volume or
     * vibration on rows 2 and 3, and on confirm resumes driving, restarts, or opens the confirm
     * screen.
     */
    public final void updateMenu() {
        // The music is paused on every menu frame; it is resumed only by a volume change or by
        // choosing to resume.
        SceneMain.soundPlayer.pauseTrack();
        if (this.pendingMode != -1) {
            switch (this.pendingMode) {
                case 0: {
                    this.itemIds[0] = 35;
                    this.itemIds[1] = 36;
                    this.itemIds[4] = 15;
                    this.itemIds[2] = 49;
                    this.itemIds[3] = 50;
                    for (int i = 0; i < this.itemIds.length; ++i) {
                        this.menuX[i] = (SceneMain.screenWidth >> 2) + (SceneMain.screenWidth >> 4);
                        this.menuY[i] = SceneMain.screenHeight - 30 - (this.itemIds.length - i) * ((SceneMain.screenHeight >> 3) + 10);
                    }
                    break;
                }
            }
            this.mode = this.pendingMode;
            this.pendingMode = -1;
        }
        // Either move bit starts the four-frame spin of the selection strip drawn by
        // drawRotatingStrip.
        if ((Input.pressedKeyBits & 0x1) != 0x0 || (Input.pressedKeyBits & 0x2) != 0x0) {
            this.spinning = true;
        }
        switch (this.mode) {
            case 0: {
                if ((Input.pressedKeyBits & 0x1) != 0x0) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = this.itemIds.length - 1;
                    }
                } else if ((Input.pressedKeyBits & 0x2) != 0x0) {
                    ++this.selection;
                    if (this.selection > this.itemIds.length - 1) {
                        this.selection = 0;
                    }
                }
                // Bit 0x4 lowers and bit 0x8 raises the setting on the selected row; other rows
                // ignore both.
                if ((Input.pressedKeyBits & 0x4) != 0x0) {
                    if (this.selection == 2) {
                        if (SoundPlayer.soundEnabled) {
                            // Volume moves in steps of 20 between 0 and 100; reaching 0 turns
                            // sound off, and from then on this key only keeps the track paused.
                            if (SoundPlayer.volume > 0) {
                                SoundPlayer.volume -= 20;
                            }
                            SceneMain.soundPlayer.resumeTrack();
                            if (SoundPlayer.volume == 0) {
                                SoundPlayer.soundEnabled = false;
                            }
                        } else {
                            SceneMain.soundPlayer.pauseTrack();
                        }
                    } else if (this.selection == 3 && SceneMain.vibration) {
                        // Vibration length moves in steps of 2 milliseconds between 0 and 10, and
                        // each change vibrates once so the new length can be felt.
                        if (MainMIDlet.vibrateMillis > 0) {
                            MainMIDlet.vibrateMillis -= 2;
                        }
                        MainMIDlet.vibrate();
                    }
                } else if ((Input.pressedKeyBits & 0x8) != 0x0) {
                    if (this.selection == 2) {
                        // Raising volume always turns sound back on first, so the check after it
                        // always takes the first branch.
                        if (!SoundPlayer.soundEnabled) {
                            SoundPlayer.soundEnabled = true;
                        }
                        if (SoundPlayer.soundEnabled) {
                            if (SoundPlayer.volume < 100) {
                                SoundPlayer.volume += 20;
                            }
                            SceneMain.soundPlayer.resumeTrack();
                        } else {
                            SceneMain.soundPlayer.pauseTrack();
                        }
                    } else if (this.selection == 3) {
                        if (!SceneMain.vibration) {
                            SceneMain.vibration = true;
                        }
                        if (SceneMain.vibration) {
                            if (MainMIDlet.vibrateMillis < 10) {
                                MainMIDlet.vibrateMillis += 2;
                            }
                            MainMIDlet.vibrate();
                        }
                    }
                }
                // A tap counts as confirm only when checkMenuHit finds the pointer over a row,
                // which also selects that row.
                if ((Input.pressedKeyBits & 0x10) != 0x0 || (Input.pressedKeyBits & 0x40) != 0x0 || this.checkMenuHit()) {
                    if (this.selection == 0) {
                        if (SoundPlayer.soundEnabled) {
                            SceneMain.soundPlayer.resumeTrack();
                        } else {
                            SceneMain.soundPlayer.pauseTrack();
                        }
                        // Resuming restores music to match the sound setting and returns to
                        // driving without changing the race clock.
                        this.state = 0;
                        return;
                    }
                    if (this.selection == 1) {
                        // restartRace also sets state 2, so the attempt restarts from the intro
                        // camera.
                        this.state = 2;
                        this.restartRace();
                        return;
                    }
                    if (this.selection == 4) {
                        this.state = 6;
                        return;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Advances the logic of the current state; only state 0 moves the race clock and steps the
     * car.
     */
    @Override
    public void update() {
        switch (this.state) {
            case 0: {
                // raceClock grows only while driving, so time spent in the menu does not count
                // toward the race time.
                TimedScene.raceClock += TimedScene.frameDeltaMillis;
                this.elapsedTime = TimedScene.raceClock - this.startTime;
                float deltaSeconds = 0.0f;
                // Physics runs in fixed 33 ms ticks until lastTick passes elapsedTime. With
                // lastTick 0 and elapsedTime 70, ticks run at 0, 33 and 66, deltaSeconds becomes
                // 0.099 and lastTick ends at 99, ahead of the clock, so the next frame may run
                // none.
                while (this.elapsedTime - this.lastTick > 0) {
                    RaceScreen.car.updatePhysics();
                    this.lastTick += 33;
                    deltaSeconds += 0.033f;
                    this.weather.update();
                }
                ParticleSystem weather;
                // Weather particles emit only while the car is on the ground and faster than 40;
                // below that they stop, and they restart once the car is fast again.
                if (!RaceScreen.car.onGround || RaceScreen.car.speed <= 40.0f) {
                    this.weather.stop();
                } else if (!this.weather.emitting) {
                    this.weather.reset();
                }
                // Frames that ran no physics tick also skip input, steering, track progress and
                // camera, so those stay in step with physics.
                if (deltaSeconds > 0.0f) {
                    RaceScreen.car.handleInput();
                    RaceScreen.car.updateSteering(deltaSeconds);
                    RaceScreen.car.updateTrackProgress();
                    RaceScreen.car.updateCamera();
                    // The segment 20 ahead wraps with % so the look-ahead works near the end of
                    // the track.
                    this.steering = Vector3.dotXZ(RaceScreen.car.track.segments[RaceScreen.car.trackSegment].right, RaceScreen.car.track.segments[(RaceScreen.car.trackSegment + 20) % RaceScreen.car.track.segments.length].tangent);
                }
                // A car that slips before it has a finish time starts the 2000 ms countdown in
                // updateFinishTimer; any frame without slipping, or after finishing, cancels it.
                if (RaceScreen.car.finishTime > 0 || !RaceScreen.car.isSlipping()) {
                    this.finishing = false;
                    this.stopped = false;
                    this.finishTimer = 0.0f;
                } else {
                    this.finishing = true;
                    this.stopped = true;
                    this.updateFinishTimer();
                }
                // Opens the menu at row 0 with mode 0 pending so updateMenu rebuilds its rows.
                if ((Input.pressedKeyBits & 0x40) != 0x0) {
                    this.state = 1;
                    this.pendingMode = 0;
                    this.selection = 0;
                }
                // Bits 0x200 and 0x800 change the weather trail length in steps of 0.2; it is only
                // lowered while above 0.
                if ((Input.pressedKeyBits & 0x200) != 0x0) {
                    weather = this.weather;
                    weather.trailScale += 0.2f;
                } else if ((Input.pressedKeyBits & 0x800) != 0x0) {
                    if (this.weather.trailScale > 0.0f) {
                        weather = this.weather;
                        weather.trailScale -= 0.2f;
                    }
                }

                // damagePercent is SceneMain.lives scaled by 1.2; for
                // example, 50 gives 60. The medal and the time bonus both use this value, and the
                // results screen shows it.
                this.damagePercent = (int) (SceneMain.lives * 1.2f);
                break;

            }
            case 1: {
                this.updateMenu();
                break;
            }
            case 2: {
                this.updateCamera();
                break;
            }
            // Won or lost screen: the orbiting camera runs each frame, and confirm either goes to
            // the scoring step (when gameOver is set) or restarts the race.
            case 3: {
                positionCamera();
                if ((Input.pressedKeyBits & 0x10) != 0x0 || (Input.pressedKeyBits & 0x40) != 0x0) {
                    if (this.gameOver) {
                        this.state = 100;
                        Input.steering = false;
                        return;
                    }
                    this.restartRace();
                    this.state = 2;
                    return;
                } else if ((Input.pressedKeyBits & 0x20) != 0x0) {
                    if (SceneMain.freeRace) {
                        RaceMenuScreen.state = 1;
                    } else {
                        RaceMenuScreen.state = 7;
                    }
                    SceneMain.canvas.setNextState(1);
                    return;
                }

                break;
            }
            // Results screen: confirm leaves to menu state 1 for a free race, otherwise to 6 when
            // bonusState is 21 or 7, and resets bonusState for the next race.
            case 4: {
                try {
                    if ((Input.pressedKeyBits & 0x10) != 0x0 || (Input.pressedKeyBits & 0x40) != 0x0) {
                        if (!SceneMain.freeRace) {
                            if (this.bonusState == 21) {
                                RaceMenuScreen.state = 6;
                            } else {
                                RaceMenuScreen.state = 7;
                            }
                        } else {
                            RaceMenuScreen.state = 1;
                        }
                        SceneMain.canvas.setNextState(1);
                        this.bonusState = 0;
                    }
                } catch (Exception e) {
                    System.out.println("    0000000000" + e);
                }
                break;
            }
            case 5: {
                break;
            }
            // Confirm screen reached from menu row 4: confirm leaves to menu state 0, bit 0x20
            // goes back to the in-race menu.
            case 6: {
                if ((Input.pressedKeyBits & 0x10) != 0x0 || (Input.pressedKeyBits & 0x40) != 0x0) {
                    RaceMenuScreen.state = 0;
                    SceneMain.canvas.setNextState(1);
                    return;
                } else if ((Input.pressedKeyBits & 0x20) != 0x0) {
                    this.state = 1;
                    return;
                }

                break;
            }
            // Waits until the last countdown image has slid past the right edge, then starts the
            // race clock, resets the physics tick, shows the car's shadow and clears pending input
            // and pointer so nothing carried over from the countdown acts on the first frame.
            case 7: {
                if (this.countdownX[3] > SceneMain.screenWidth) {
                    this.startTime = TimedScene.raceClock;
                    SceneMain.startTime = this.startTime;
                    this.lastTick = 0;
                    RaceScreen.car.shadowVisible = true;
                    Input.pressedKeyBits = 0;
                    Input.pointerX = Input.pointerY = -1;
                    this.state = 0;
                    Input.steering = false;
                    break;
                }
                break;
            }
            // Scoring step, entered once from the won screen: it moves to results state 4 and, the
            // first time a career stage is cleared, records its rating and unlocks the next stage.
            case 100: {
                try {
                    int timeBonus = 0;
                    if (this.gameOver) {
                        this.state = 4;
                        if (!SceneMain.freeRace) {
                            // Rating from damagePercent: at most 30 gives 3, up to 60 gives 2, up
                            // to 90 gives 1, above 90 gives 0. For example lives 40 makes
                            // damagePercent 48 and a rating of 2. A free race or an already
                            // recorded stage keeps 0.
                            if (this.damagePercent <= 30 && SaveData.savedCups[SceneMain.trackNumber - 1] == 0) {
                                timeBonus = 3;
                            } else if (this.damagePercent > 30 && this.damagePercent <= 60 && SaveData.savedCups[SceneMain.trackNumber - 1] == 0) {
                                timeBonus = 2;
                            } else if (this.damagePercent > 60 && this.damagePercent <= 90 && SaveData.savedCups[SceneMain.trackNumber - 1] == 0) {
                                timeBonus = 1;
                            }
                        }
                        // Progress is only recorded the first time a stage is cleared, meaning its
                        // saved slot is still 0, and while careerComplete is off.
                        if (SaveData.savedCups[SceneMain.trackNumber - 1] == 0 && !SceneMain.careerComplete) {
                            // Every third saved stage (savedStage % 3 == 0) gives bonusState 2,
                            // which triggers the gold count below; other stages give 1.
                            if (SaveData.savedStage % 3 == 0) {
                                this.bonusState = 2;
                            } else if (SaveData.savedStage % 3 <= 2) {
                                this.bonusState = 1;
                            }
                            if (!SceneMain.freeRace && SaveData.savedCups[SceneMain.trackNumber - 1] == 0) {
                                // The bonus goes to the stage raced; only the newest stage opens
                                // the next one.
                                SaveData.savedCups[SceneMain.trackNumber - 1] = timeBonus;
                                if (SceneMain.trackNumber == SaveData.savedStage) {
                                    ++SaveData.savedStage;
                                }
                                this.scoreUpdated = true;
                                // savedStage is capped at 12. Reaching the cap sets careerComplete,
                                // which blocks any further recording in the check above.
                                if (SaveData.savedStage > 12) {
                                    SaveData.savedStage = 12;
                                    SceneMain.careerComplete = true;
                                }
                            }
                            int goldNeeded;
                            // On a bonus stage, this counts how many saved stages scored 3. If
                            // there are fewer than savedStage / 3, that quotient is added to
                            // bonusState. Otherwise bonusState becomes 21, which routes the result
                            // screen to menu state 6, and savedCars goes up, capped at 4.
                            if (this.bonusState == 2 && (goldNeeded = SaveData.savedStage / 3) > 0) {
                                int goldCount = 0;
                                for (int j = 0; j < SaveData.savedStage; ++j) {
                                    if (SaveData.savedCups[j] == 3) {
                                        ++goldCount;
                                    }
                                }
                                if (goldCount < goldNeeded) {
                                    this.bonusState += goldNeeded;
                                } else {
                                    this.bonusState = 21;
                                    if (!SceneMain.freeRace) {
                                        ++SaveData.savedCars;
                                    }
                                    if (SaveData.savedCars > 4) {
                                        SaveData.savedCars = 4;
                                        SceneMain.careerComplete = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("100:" + e);
                    e.printStackTrace();
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Tiles the level backdrop across the screen, scrolled by the camera heading: one unit of
     * heading moves it screenWidth / 90 pixels.
     */
    public final void drawBackground(Graphics g) {
        this.headingAngle = ArcTable.toAngle(cameraController.matrix[2], cameraController.matrix[10]);
        // With screenWidth 240, heading 0 gives (0 + 180) * 240 / 90 = 480; with an image 300 wide
        // the start is 480 % 300 = 180, moved back one width to -120, so copies are drawn at -120
        // and 180.
        int bgOffset = (int) ((this.headingAngle + 180.0f) * SceneMain.screenWidth / 90.0f);
        int xPos = 0;
        xPos = bgOffset % this.backgroundImage.getWidth();
        g.setClip(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
        for (xPos -= this.backgroundImage.getWidth(); xPos < SceneMain.screenWidth; xPos += this.backgroundImage.getWidth()) {
            g.drawImage(this.backgroundImage, xPos, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the 3D frame: backdrop first, then the track pieces around the car. The gates and car
     * are skipped on the results screen, the gates also on the won or lost screen, and weather is
     * drawn only while driving.
     */
    @Override
    public void endFrame() {
        drawBackground(graphics);
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);
        this.renderTrack();
        if (this.state != 4) {
            if (this.state != 3) {
                if (this.progress < 25) {
                    this.startGate.render();
                }
                if (this.progress > 75) {
                    this.finishGate.render();
                }
            }
            RaceScreen.car.render();
        }
        if (this.state == 0) {
            this.weather.render();
        }
    }

    /**
     * Draws lens flare images placed from the car's projected screen position (world matrix
     * elements 3, 7 and 11), mirrored in x and following in y, so they move against the car
     * horizontally.
     */
    private void drawLensFlare() {
        this.screenPoint = SceneMain.projectToScreen(RaceScreen.car.worldMatrix[3], RaceScreen.car.worldMatrix[7], RaceScreen.car.worldMatrix[11]);
        graphics.drawImage(this.lens0Image, (this.screenPoint[0] < -50) ? -50 : (this.screenPoint[0] - 10), -80, 0);
        // 6 / i is integer division, giving 6, 3 and 2; with the car at screen (120, 60) the three
        // copies land at (-80, 100), (-20, 70) and (0, 60).
        for (int i = 1; i <= 3; ++i) {
            graphics.drawImage(this.lens4Image, -(this.screenPoint[0] * (6 / i)) / 6 + 40, this.screenPoint[1] * (6 / i) / 6 + 40, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(this.lens3Image, -(this.screenPoint[0] / 2) / 2 + 30, this.screenPoint[1] / 2 / 2 + 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.lens2Image, -(this.screenPoint[0] * 2) / 4 + 20, this.screenPoint[1] * 2 / 4 + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.lens1Image, -(this.screenPoint[0] * 2) / 2 + 10, this.screenPoint[1] * 2 / 2 + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.lens3Image, -(this.screenPoint[0] * 2) / 4 + 20, this.screenPoint[1] * 2 / 4 + 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the speedometer image in the bottom-right corner, a 16-pixel red needle from the given
     * centre, and the speed as digits. The needle angle is the start angle plus speed / 1.2
     * degrees, so from 135 a speed of 60 points it at 185 degrees.
     */
    private void drawSpeedometer(float angle, int centerX, int centerY) {
        float currentAngle = angle + RaceScreen.car.speed / 1.2f;
        float endX = centerX + 16.0f * (float) Math.cos(currentAngle / 180.0f * this.pi);
        float endY = centerY + 16.0f * (float) Math.sin(currentAngle / 180.0f * this.pi);
        graphics.drawImage(this.speedometerImage, SceneMain.screenWidth - this.speedometerImage.getWidth(), SceneMain.screenHeight - this.speedometerImage.getHeight(), 0);
        graphics.setColor(255, 0, 0);
        graphics.drawLine(centerX, centerY, (int) endX, (int) endY);
        this.drawNumber((int) RaceScreen.car.speed, SceneMain.screenWidth - this.speedometerImage.getWidth() + 70, SceneMain.screenHeight - 19);
    }

    /**
     * Slides an arrow 30 pixels per frame toward the centre while the road ahead turns (steering
     * beyond ±0.1); when it is nearly straight, both arrows are parked 60 pixels off screen so the
     * next turn slides in again.
     */
    private void drawSteerArrows() {
        if (this.steering < -0.1f) {
            if (this.leftArrowX < (SceneMain.screenWidth >> 1) - 12) {
                this.leftArrowX += 30;
            }
            graphics.drawImage(this.arrowLeftImage, this.leftArrowX, SceneMain.screenHeight >> 2, 0);
        } else if (this.steering > 0.1f) {
            if (this.rightArrowX > (SceneMain.screenWidth >> 1) - (this.arrowLeftImage.getWidth() >> 1)) {
                this.rightArrowX -= 30;
            }
            graphics.drawImage(this.arrowRightImage, this.rightArrowX, SceneMain.screenHeight >> 2, 0);
        } else {
            this.leftArrowX = -60;
            this.rightArrowX = SceneMain.screenWidth + 60;
        }
    }

    /**
     * Draws a spark burst from two projected car body points on the side given by contactSide, one
     * line in each of two colours; while stopped the side mapping is swapped and both bursts use
     * the same second colour.
     */
    private void drawCheckpointMarkers() {
        if (!this.stopped) {
            if (RaceScreen.car.contactSide == -1) {
                int[] topScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[32], RaceScreen.car.bodyPoints[33], RaceScreen.car.bodyPoints[34]);
                int[] bottomScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[28], RaceScreen.car.bodyPoints[29], RaceScreen.car.bodyPoints[30]);
                spawnParticles(bottomScreen[0], bottomScreen[1], 10, 0, topScreen[1] - bottomScreen[1], 16777215, 16776960);
                spawnParticles(topScreen[0], topScreen[1], 10, 0, topScreen[1] - bottomScreen[1], 16777215, 16764006);
            }
            if (RaceScreen.car.contactSide == 1) {
                int[] topScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[36], RaceScreen.car.bodyPoints[37], RaceScreen.car.bodyPoints[38]);
                int[] bottomScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[24], RaceScreen.car.bodyPoints[25], RaceScreen.car.bodyPoints[26]);
                spawnParticles(bottomScreen[0], bottomScreen[1], 10, 1, topScreen[1] - bottomScreen[1], 16777215, 16776960);
                spawnParticles(topScreen[0], topScreen[1], 10, 1, topScreen[1] - bottomScreen[1], 16777215, 16764006);
            }
        } else {
            if (RaceScreen.car.contactSide == 1) {
                int[] topScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[32], RaceScreen.car.bodyPoints[33], RaceScreen.car.bodyPoints[34]);
                int[] bottomScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[28], RaceScreen.car.bodyPoints[29], RaceScreen.car.bodyPoints[30]);
                spawnParticles(bottomScreen[0], bottomScreen[1], 10, 0, topScreen[1] - bottomScreen[1], 16777215, 16776960);
                spawnParticles(topScreen[0], topScreen[1], 10, 0, topScreen[1] - bottomScreen[1], 16777215, 16776960);
            }
            if (RaceScreen.car.contactSide == -1) {
                int[] topScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[36], RaceScreen.car.bodyPoints[37], RaceScreen.car.bodyPoints[38]);
                int[] bottomScreen = SceneMain.projectToScreen(RaceScreen.car.bodyPoints[24], RaceScreen.car.bodyPoints[25], RaceScreen.car.bodyPoints[26]);
                spawnParticles(bottomScreen[0], bottomScreen[1], 10, 1, topScreen[1] - bottomScreen[1], 16777215, 16776960);
                spawnParticles(topScreen[0], topScreen[1], 10, 1, topScreen[1] - bottomScreen[1], 16777215, 16776960);
            }
        }
        // Clearing contactSide means a burst is drawn only on frames after the car sets a new
        // contact.
        RaceScreen.car.contactSide = 0;
    }

    /**
     * Draws value right-aligned so its last digit ends at xPos, taking 10 by 14 glyphs from
     * hudDigitsImage by digit value. The leading space makes index 0 a stop marker: 42 becomes "
     * 42", drawing '2' at xPos - 10 and '4' at xPos - 20.
     */
    public final void drawNumber(int value, int xPos, int yPos) {
        int x = xPos;
        String numStr = null;
        numStr = " " + value;
        for (int i = numStr.length() - 1; i > 0; --i) {
            x -= 10;
            graphics.drawRegion(this.hudDigitsImage, (numStr.charAt(i) - '0') * 10, 0, 10, 14, Sprite.TRANS_NONE, x, yPos, 0);
        }
    }

    /**
     * Draws millis as minutes and seconds, right-aligned to x, from a digit strip of 10 by 14
     * glyphs. 125,000 ms gives 2 minutes 5 seconds, drawn right to left as 5, 0, a 4-pixel glyph
     * taken from column 98, 2 and 0. Minutes above 99 keep only their last two digits.
     */
    public static void drawTime(Image digitImage, int millis, int x, int y) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int secondsRem = totalSeconds % 60;
        int ones = secondsRem % 10;
        int tens = secondsRem / 10;
        x -= 10;
        graphics.drawRegion(digitImage, ones * 10, 0, 10, 14, Sprite.TRANS_NONE, x, y, 0);
        int sixes = tens % 10;
        x -= 10;
        graphics.drawRegion(digitImage, sixes * 10, 0, 10, 14, Sprite.TRANS_NONE, x, y, 0);
        x -= 10;
        // The glyph is drawn 2 pixels into its 10-pixel slot.
        graphics.drawRegion(digitImage, 98, 0, 4, 14, Sprite.TRANS_NONE, x + 2, y, 0);
        int minOnes = minutes % 10;
        int minTens = minutes / 10;
        x -= 10;
        graphics.drawRegion(digitImage, minOnes * 10, 0, 10, 14, Sprite.TRANS_NONE, x, y, 0);
        int minT = minTens % 10;
        x -= 10;
        graphics.drawRegion(digitImage, minT * 10, 0, 10, 14, Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * The bar width equals SceneMain.lives and grows leftward from 4 pixels inside the right edge;
     * lives 50 fills from screenWidth - 54 to screenWidth - 4, with carDamageImage drawn over it.
     */
    private void drawDamage() {
        graphics.setColor(15217408);
        graphics.fillRect(SceneMain.screenWidth - 4 - SceneMain.lives, 10, SceneMain.lives, this.carDamageImage.getHeight());
        graphics.drawImage(this.carDamageImage, SceneMain.screenWidth - this.carDamageImage.getWidth(), 10, 0);
    }

    /**
     * Uses the same damage thresholds as the scoring step; above 90 no cup is drawn.
     */
    private void drawMedal() {
        if (this.damagePercent <= 30) {
            graphics.drawImage(this.goldCupImage, (SceneMain.screenWidth >> 1) - (this.goldCupImage.getWidth() >> 1), (SceneMain.screenHeight >> 1) + 15, 0);
        } else if (this.damagePercent > 30 && this.damagePercent <= 60) {
            graphics.drawImage(this.silverCupImage, (SceneMain.screenWidth >> 1) - (this.silverCupImage.getWidth() >> 1), (SceneMain.screenHeight >> 1) + 15, 0);
        } else if (this.damagePercent > 60 && this.damagePercent <= 90) {
            graphics.drawImage(this.bronzeCupImage, (SceneMain.screenWidth >> 1) - (this.bronzeCupImage.getWidth() >> 1), (SceneMain.screenHeight >> 1) + 15, 0);
        }
    }

    /**
     * After 2000 ms of continuous slipping, puts the car back on the track point at
     * car.checkpointIndex, wrapped by the segment count, and clears the slip flags, held keys and
     * steering so the car starts straight.
     */
    private void updateFinishTimer() {
        if (this.finishing) {
            this.finishTimer += (float) TimedScene.frameDeltaMillis;
            if (this.finishTimer > 2000.0f) {
                try {
                    Vector3 target = RaceScreen.car.track.segments[RaceScreen.car.checkpointIndex % RaceScreen.car.track.segments.length].point;
                    RaceScreen.car.placeAt(target.x, target.y, target.z);
                } catch (Exception e) {
                    System.out.println("Here is the exception");
                }
                this.finishing = false;
                this.stopped = false;
                Input.pressedKeyBits = 0;
                RaceScreen.car.steerAngle = 0.0f;
                this.finishTimer = 0.0f;
            }
        }
    }

    /**
     * While stopped and still moving, blinks message 48 centred at a quarter of the screen height,
     * over a strip of rgbBuffer the width of the message and 20 rows tall, with wrongWayImage to
     * its left.
     */
    private void drawWrongWay() {
        if (this.stopped && RaceScreen.car.speed > 0.0f) {
            this.animTimer += TimedScene.frameDeltaMillis;
            if (this.animTimer <= 500) {
                graphics.drawRGB(this.rgbBuffer, 0, SceneMain.screenWidth, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(48) >> 1), SceneMain.screenHeight >> 2, TimedScene.fontRenderer.messageWidth(48), 20, true);
                TimedScene.fontRenderer.drawTextLine(48, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(48) >> 1), SceneMain.screenHeight >> 2);
                graphics.drawImage(this.wrongWayImage, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(48) >> 1) - (SceneMain.screenWidth >> 4) - 26, (SceneMain.screenHeight >> 2) - 10, 0);
            } else if (this.animTimer >= 1000) {
                this.animTimer = 0;
            }
        }
    }

    /**
     * Without a motion sensor, draws the touch steering line from the pointer to the drag point,
     * two black lines beside it and a circle at each end; it draws only when all four coordinates
     * are at least 0.
     */
    private void drawTargetLine() {
        if (SceneMain.canvas.dragX > -1 && SceneMain.canvas.dragY > -1 && Input.pointerX > -1 && Input.pointerY > -1) {
            graphics.setColor(16771443);
            graphics.drawLine(Input.pointerX, Input.pointerY, SceneMain.canvas.dragX, SceneMain.canvas.dragY);
            graphics.setColor(0);
            graphics.setStrokeStyle(0);
            if ((Input.steerAngle >= 50.0f && Input.steerAngle <= 130.0f) || (Input.steerAngle >= -130.0f && Input.steerAngle <= -50.0f)) {
                graphics.drawLine(Input.pointerX, Input.pointerY - 2, SceneMain.canvas.dragX, SceneMain.canvas.dragY - 2);
                graphics.drawLine(Input.pointerX, Input.pointerY + 2, SceneMain.canvas.dragX, SceneMain.canvas.dragY + 2);
            } else if (Input.steerAngle == 0.0f || Input.steerAngle == 180.0f) {
                graphics.drawLine(Input.pointerX - 2, Input.pointerY, SceneMain.canvas.dragX - 2, SceneMain.canvas.dragY);
                graphics.drawLine(Input.pointerX + 2, Input.pointerY, SceneMain.canvas.dragX + 2, SceneMain.canvas.dragY);
            } else {
                int[] lineArray = new int[8];
                // With an angle term of 0, cos is 1 and sin is 0, so these offsets are ±2 in x and
                // none in y.
                lineArray[0] = (int) (Input.pointerX + 2.0f * (float) Math.cos(0.0f * this.pi));
                lineArray[1] = (int) (Input.pointerY + 2.0f * (float) Math.sin(0.0f * this.pi));
                lineArray[2] = (int) (SceneMain.canvas.dragX + 2.0f * (float) Math.cos(0.0f * this.pi));
                lineArray[3] = (int) (SceneMain.canvas.dragY + 2.0f * (float) Math.sin(0.0f * this.pi));
                lineArray[4] = (int) (Input.pointerX + -2.0f * (float) Math.cos(0.0f * this.pi));
                lineArray[5] = (int) (Input.pointerY + -2.0f * (float) Math.sin(0.0f * this.pi));
                lineArray[6] = (int) (SceneMain.canvas.dragX + -2.0f * (float) Math.cos(0.0f * this.pi));
                lineArray[7] = (int) (SceneMain.canvas.dragY + -2.0f * (float) Math.sin(0.0f * this.pi));
                graphics.drawLine(lineArray[0], lineArray[1], lineArray[2], lineArray[3]);
                graphics.drawLine(lineArray[4], lineArray[5], lineArray[6], lineArray[7]);
            }
            graphics.setColor(16771443);
            graphics.fillArc(Input.pointerX - 5, Input.pointerY - 5, 10, 10, 0, 360);
            graphics.fillArc(SceneMain.canvas.dragX - 5, SceneMain.canvas.dragY - 5, 10, 10, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(Input.pointerX - 5, Input.pointerY - 5, 10, 10, 0, 360);
            graphics.drawArc(SceneMain.canvas.dragX - 5, SceneMain.canvas.dragY - 5, 10, 10, 0, 360);
        }
    }

    /**
     * Draws a banner behind message textId: a 22-pixel left cap, one 2-pixel slice of
     * headingStrip1Image per 2 pixels of text width, then the cap's first 22 by 28 pixels rotated
     * 180 degrees as the right end. Text 60 wide gives 30 slices and a right cap at xPos + 82.
     */
    public final void drawHeadingStrip(int textId, int xPos, int yPos) {
        graphics.drawImage(this.headingStripImage, xPos, yPos, 0);
        int textWidth = TimedScene.hudRenderer.messageWidth(textId);
        int repeatCount = textWidth / 2;
        for (int i = 0; i < repeatCount; ++i) {
            graphics.drawRegion(this.headingStrip1Image, 0, 0, 2, 28, Sprite.TRANS_NONE, xPos + 22 + i * 2, yPos, 0);
        }
        graphics.drawRegion(this.headingStripImage, 0, 0, 22, 28, Sprite.TRANS_ROT180, xPos + 22 + repeatCount * 2, yPos, 0);
    }

    /**
     * Draws the 2D layer for the current state over the 3D frame from endFrame.
     */
    @Override
    public void render() {
        switch (this.state) {
            case 0: {
                // Touch steering is drawn only when no motion sensor was found.
                if (!MainMIDlet.sensorFound) {
                    this.drawTargetLine();
                }
                this.drawLensFlare();
                this.drawSpeedometer(135.0f, SceneMain.screenWidth - this.speedometerImage.getWidth() + 30, SceneMain.screenHeight - (this.speedometerImage.getHeight() - 28));
                graphics.drawImage(this.hudStripImage, 0, 10, 0);
                this.drawSteerArrows();
                this.drawDamage();
                this.drawCheckpointMarkers();
                this.drawWrongWay();
                break;

            }
            case 1: {
                try {
                    // screenWidth / bufferWidth is 2 for any width of at least 2, so the half-size
                    // buffer covers all four quadrants.
                    for (int i = 0; i < SceneMain.screenWidth / this.bufferWidth; ++i) {
                        graphics.drawRGB(this.rgbBuffer, 0, this.bufferWidth, this.bufferWidth * i, 0, this.bufferWidth, this.bufferHeight, true);
                        graphics.drawRGB(this.rgbBuffer, 0, this.bufferWidth, this.bufferWidth * i, this.bufferHeight, this.bufferWidth, this.bufferHeight, true);
                    }
                } catch (Exception e) {
                    System.out.println("problem in drawRGB method");
                }
                for (int i = 0; i < this.itemIds.length; ++i) {
                    if (this.selection == i) {
                        this.drawRotatingStrip(this.menuX[i] + 6, this.menuY[i] + 3, TimedScene.fontRenderer.messageWidth(this.itemIds[i]));
                    }
                    TimedScene.fontRenderer.drawTextLine(this.itemIds[i], this.menuX[i] + 8, this.menuY[i]);
                }
                graphics.setColor(16776960);
                graphics.drawRect(SceneMain.screenWidth >> 1, this.menuY[2], 100, 20);
                graphics.setColor(5407248);
                // The boxes are 100 pixels wide: volume (0 to 100) fills it directly, and
                // vibration length (0 to 10 ms) is scaled by 10.
                graphics.fillRect((SceneMain.screenWidth >> 1) + 1, this.menuY[2] + 1, SoundPlayer.volume - 1, 19);
                graphics.setColor(16776960);
                graphics.drawRect(SceneMain.screenWidth >> 1, this.menuY[3], 100, 20);
                graphics.setColor(5407248);
                graphics.fillRect((SceneMain.screenWidth >> 1) + 1, this.menuY[3] + 1, MainMIDlet.vibrateMillis * 10 - 1, 19);
                graphics.drawRegion(this.stripImage, 0, 0, this.stripImage.getWidth(), this.stripImage.getHeight(), Sprite.TRANS_MIRROR, SceneMain.screenWidth - this.stripImage.getWidth(), SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                graphics.drawImage(this.okImage, SceneMain.screenWidth - (this.stripImage.getWidth() >> 1) - (this.okImage.getWidth() >> 1), SceneMain.screenHeight - (this.stripImage.getHeight() >> 1) - (this.okImage.getHeight() >> 1), 0);
                // On the volume and vibration rows, two triangles blink using 33 ms per render:
                // shown while flashTimer is below 200, hidden until above 400, then the timer
                // drops by 400.
                if (this.selection == 2 || this.selection == 3) {
                    graphics.setColor(255, 255, 0);
                    this.flashTimer += 33;
                    if (this.flashTimer < 200) {
                        graphics.fillTriangle((SceneMain.screenWidth >> 1) + 30, SceneMain.screenHeight - 10, (SceneMain.screenWidth >> 1) + 20, SceneMain.screenHeight - 15, (SceneMain.screenWidth >> 1) + 20, SceneMain.screenHeight - 5);
                        graphics.fillTriangle((SceneMain.screenWidth >> 1) - 30, SceneMain.screenHeight - 10, (SceneMain.screenWidth >> 1) - 20, SceneMain.screenHeight - 15, (SceneMain.screenWidth >> 1) - 20, SceneMain.screenHeight - 5);
                    } else if (this.flashTimer > 400) {
                        this.flashTimer -= 400;
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.animTimer += TimedScene.frameDeltaMillis;
                // Once the intro camera has stopped, blinks message 8 at the centre over a filled
                // box; text wider than the screen is wrapped with a margin of screenWidth / 16 and
                // centred by its layout height.
                if (this.cameraPhase == 2 && this.reachedEnd) {
                    if (this.animTimer <= 500) {
                        graphics.setColor(11287840);
                        graphics.fillRect((SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1) - 2, (SceneMain.screenHeight >> 1) - (SceneMain.screenHeight >> 3) + 3, TimedScene.fontRenderer.messageWidth(8) + 4, 25);
                        if (TimedScene.fontRenderer.messageWidth(8) < SceneMain.screenWidth) {
                            TimedScene.fontRenderer.drawTextLine(8, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1), (SceneMain.screenHeight >> 1) - (SceneMain.screenHeight >> 3));
                        } else {
                            int dh = TimedScene.fontRenderer.layoutHeight(8, SceneMain.screenWidth >> 4);
                            TimedScene.fontRenderer.drawText(8, SceneMain.screenWidth >> 4, (SceneMain.screenHeight >> 1) - (dh >> 1), SceneMain.screenWidth >> 4);
                        }
                    } else if (this.animTimer >= 1000) {
                        this.animTimer = 0;
                    }
                }
                break;
            }
            case 3: {
                // Won: the cup image and blinking message 8 in the lower quarter, with the same
                // wrapping fallback as the intro.
                if (this.gameOver) {
                    graphics.drawImage(this.wonImage, (SceneMain.screenWidth >> 1) - (this.wonImage.getWidth() >> 1), SceneMain.screenHeight >> 4, 0);
                    this.animTimer += TimedScene.frameDeltaMillis;
                    if (this.animTimer <= 500) {
                        if (TimedScene.fontRenderer.messageWidth(8) < SceneMain.screenWidth) {
                            TimedScene.fontRenderer.drawTextLine(8, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1), (SceneMain.screenHeight >> 1) + (SceneMain.screenHeight >> 2));
                        } else {
                            int dh = TimedScene.fontRenderer.layoutHeight(8, SceneMain.screenWidth >> 4);
                            TimedScene.fontRenderer.drawText(8, SceneMain.screenWidth >> 4, (SceneMain.screenHeight >> 1) - (dh >> 1), SceneMain.screenWidth >> 4);
                        }
                    } else if (this.animTimer >= 1000) {
                        this.animTimer = 0;
                    }
                } else {

                    // Lost: the lost image, message 9, and the ok and back buttons in the bottom
                    // corners.
                    graphics.drawImage(this.lostImage, (SceneMain.screenWidth >> 1) - (this.lostImage.getWidth() >> 1), SceneMain.screenHeight >> 4, 0);
                    TimedScene.hudRenderer.drawTextLine(9, (SceneMain.screenWidth >> 1) - (TimedScene.hudRenderer.messageWidth(9) >> 1), SceneMain.screenHeight - (SceneMain.screenHeight >> 2));
                    graphics.drawRegion(this.stripImage, 0, 0, this.stripImage.getWidth(), this.stripImage.getHeight(), Sprite.TRANS_MIRROR, SceneMain.screenWidth - this.stripImage.getWidth(), SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                    graphics.drawImage(this.okImage, SceneMain.screenWidth - (this.stripImage.getWidth() >> 1) - (this.okImage.getWidth() >> 1), SceneMain.screenHeight - (this.stripImage.getHeight() >> 1) - (this.okImage.getHeight() >> 1), 0);
                    graphics.drawImage(this.stripImage, 0, SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                    graphics.drawImage(this.backImage, (this.backImage.getWidth() >> 1) + (this.stripImage.getWidth() >> 2) - 8, SceneMain.screenHeight - (this.stripImage.getHeight() >> 1) - (this.backImage.getHeight() >> 1), 0);
                }
                break;
            }
            // Results: finish time, damage percentage, medal, a blinking message 40 when the
            // scoring step recorded this stage, the heading banner and the ok button. It then
            // falls into case 5, which draws nothing.
            case 4: {
                try {
                    graphics.drawImage(this.menuBgImage, 0, 0, 0);
                    TimedScene.fontRenderer.drawTextLine(38, (SceneMain.screenWidth >> 1) - (SceneMain.screenWidth >> 3) - TimedScene.fontRenderer.messageWidth(38), SceneMain.screenHeight >> 2);
                    TimedScene.fontRenderer.drawDuration(RaceScreen.car.finishTime, SceneMain.screenWidth - (SceneMain.screenWidth >> 2) - 20, SceneMain.screenHeight >> 2);
                    TimedScene.fontRenderer.drawTextLine(39, (SceneMain.screenWidth >> 1) - (SceneMain.screenWidth >> 3) - TimedScene.fontRenderer.messageWidth(39), (SceneMain.screenHeight >> 2) + 45);
                    TimedScene.fontRenderer.drawNumber(this.damagePercent, SceneMain.screenWidth - (SceneMain.screenWidth >> 2) - 40, (SceneMain.screenHeight >> 2) + 45);
                    TimedScene.fontRenderer.drawTextLine(41, SceneMain.screenWidth - (SceneMain.screenWidth >> 2) - 40, (SceneMain.screenHeight >> 2) + 45);
                    this.drawMedal();
                    // bonusTimer blinks this like animTimer does elsewhere: shown up to 500 ms,
                    // hidden until past 1000, then reset.
                    if (!SceneMain.freeRace && !SceneMain.careerComplete && this.scoreUpdated) {
                        this.bonusTimer += TimedScene.frameDeltaMillis;
                        if (this.bonusTimer <= 500) {
                            TimedScene.fontRenderer.drawTextLine(40, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(40) >> 1), SceneMain.screenHeight - 50);
                        } else if (this.bonusTimer > 1000) {
                            this.bonusTimer = 0;
                        }
                    }
                    this.drawHeadingStrip(6, (SceneMain.screenWidth >> 1) - (TimedScene.hudRenderer.messageWidth(6) >> 1) - 22, 40);
                    TimedScene.hudRenderer.drawTextLine(6, (SceneMain.screenWidth >> 1) - (TimedScene.hudRenderer.messageWidth(6) >> 1), 36);
                    graphics.drawRegion(this.stripImage, 0, 0, this.stripImage.getWidth(), this.stripImage.getHeight(), Sprite.TRANS_MIRROR, SceneMain.screenWidth - this.stripImage.getWidth(), SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                    graphics.drawImage(this.okImage, SceneMain.screenWidth - this.okImage.getWidth() - 18, SceneMain.screenHeight - this.okImage.getHeight() - 6, 0);
                } catch (Exception e) {
                    System.out.println("       display 2d" + e);
                }
            }
            case 5: {
                break;
            }
            case 6: {
                for (int i = 0; i < SceneMain.screenWidth / this.bufferWidth; ++i) {
                    graphics.drawRGB(this.rgbBuffer, 0, this.bufferWidth, this.bufferWidth * i, 0, this.bufferWidth, this.bufferHeight, true);
                    graphics.drawRGB(this.rgbBuffer, 0, this.bufferWidth, this.bufferWidth * i, this.bufferHeight, this.bufferWidth, this.bufferHeight, true);
                }
                TimedScene.fontRenderer.drawTextLine(18, (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(18) >> 1), SceneMain.screenHeight >> 2);
                graphics.drawImage(this.stripImage, 0, SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                graphics.drawImage(this.backImage, (this.backImage.getWidth() >> 1) + (this.stripImage.getWidth() >> 2) - 8, SceneMain.screenHeight - (this.stripImage.getHeight() >> 1) - (this.backImage.getHeight() >> 1), 0);
                graphics.drawRegion(this.stripImage, 0, 0, this.stripImage.getWidth(), this.stripImage.getHeight(), Sprite.TRANS_MIRROR, SceneMain.screenWidth - this.stripImage.getWidth(), SceneMain.screenHeight - this.stripImage.getHeight(), 0);
                graphics.drawImage(this.okImage, SceneMain.screenWidth - (this.stripImage.getWidth() >> 1) - (this.okImage.getWidth() >> 1), SceneMain.screenHeight - (this.stripImage.getHeight() >> 1) - (this.okImage.getHeight() >> 1), 0);
                break;
            }
            case 7: {
                // Draws the current countdown image at its x, centred vertically.
                graphics.drawImage(this.countdownImages[this.countdownIndex], this.countdownX[this.countdownIndex], (SceneMain.screenHeight >> 1) - (this.countdownImages[this.countdownIndex].getHeight() >> 1), 0);
                // Once the image is within 10 pixels of its centred position, countdownStep grows
                // by 33 per render; the first increase happens before the check below, so the
                // image stops on that same frame.
                if (this.countdownX[this.countdownIndex] >= (SceneMain.screenWidth >> 1) - (this.countdownImages[this.countdownIndex].getWidth() >> 1) - 10) {
                    this.countdownStep += 33;
                }
                // Slides in at 0.3 px per ms, holds while countdownStep is 2 to 200 (seven
                // renders: 34, 67 and so on up to 232), then slides out at 0.5 px per ms.
                if (this.countdownStep == 1) {
                    int[] countdownX = this.countdownX;
                    int countdownIndex = this.countdownIndex;
                    countdownX[countdownIndex] = (int) (countdownX[countdownIndex] + TimedScene.frameDeltaMillis * 0.3f);
                }
                if (this.countdownStep > 200) {
                    int[] countdownX = this.countdownX;
                    int countdownIndex = this.countdownIndex;
                    countdownX[countdownIndex] = (int) (countdownX[countdownIndex] + TimedScene.frameDeltaMillis * 0.5f);
                }
                // Past the right edge, the next image starts sliding in; the last image keeps its
                // index, so its x keeps growing, which is what update state 7 waits for.
                if (this.countdownX[this.countdownIndex] > SceneMain.screenWidth) {
                    this.countdownStep = 1;
                    if (this.countdownIndex < this.countdownImages.length - 1) {
                        ++this.countdownIndex;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the selection strip with a vertical hop: while spinning, each call adds 90 degrees and
     * the offset is 5 * sin, so four frames place it at +5, 0, -5 and then back at 0 with the spin
     * ended.
     */
    public final void drawRotatingStrip(int centerX, int centerY, int length) {
        if (this.spinning) {
            this.spinAngle += 90.0f;
        }
        if (this.spinAngle >= 360.0f) {
            this.spinning = false;
            this.spinAngle = 0.0f;
        }
        Math.cos(this.spinAngle / 180.0f * 3.14159265f);
        float offsetY = 5.0f * (float) Math.sin(this.spinAngle / 180.0f * 3.14159265f);
        this.drawStrip(centerX, (int) (centerY + offsetY), length);
    }

    /**
     * Builds a strip of the given length: a left cap 8 pixels before x, whole middle tiles, and
     * the cap rotated 180 degrees at x + length - 15. With length 100, a cap 10 wide and tiles 4
     * wide, 22 tiles are drawn.
     */
    private void drawStrip(int x, int y, int length) {
        graphics.drawImage(this.strip1Image, x - 8, y, 0);
        int segments = (length - this.strip1Image.getWidth()) / this.strip2Image.getWidth();
        for (int idx = 0; idx < segments; ++idx) {
            graphics.drawImage(this.strip2Image, x - 8 + this.strip1Image.getWidth() + idx * this.strip2Image.getWidth(), y, 0);
        }
        graphics.drawRegion(this.strip1Image, 0, 0, this.strip1Image.getWidth(), this.strip1Image.getHeight(), Sprite.TRANS_ROT180, x + length - 15, y, 0);
    }

    /**
     * Returns 0 to |max| - 1; a max of 0 is treated as 1 so it returns 0 instead of dividing by
     * zero, and Math.abs keeps negative remainders and negative max values in that range.
     */
    private int randomBelow(int max) {
        if (max == 0) {
            max = 1;
        }
        return Math.abs(this.random.nextInt() % max);
    }

    /**
     * Returns -(max - 1) to max - 1, since % keeps the sign of nextInt; a max of 0 would throw,
     * and the callers here pass 9 and 10.
     */
    private int nextRandom(int max) {
        return this.random.nextInt() % max;
    }

    /**
     * Creates count sparks around (startX, startY), moves them one step and draws them. dirMode 0
     * gives x velocities -3 to -14, mode 1 gives 3 to 14, mode 2 gives -8 to 8; y velocities are 0
     * to -9. The start y is spread upward by up to yVar plus 1 to 19 pixels.
     */
    private void spawnParticles(int startX, int startY, int count, int dirMode, int yVar, int topColor, int bottomColor) {
        this.particlePositions = new short[count][2];
        this.particleVelocities = new byte[count][2];
        for (int i = 0; i < count; ++i) {
            if (dirMode == 0) {
                this.particleVelocities[i][0] = (byte) (-3 - this.randomBelow(12));
            } else if (dirMode == 1) {
                this.particleVelocities[i][0] = (byte) (3 + this.randomBelow(12));
            } else if (dirMode == 2) {
                this.particleVelocities[i][0] = (byte) this.nextRandom(9);
            }
            this.particleVelocities[i][1] = (byte) (-this.randomBelow(10));
            this.particlePositions[i][0] = (short) (startX + this.particleVelocities[i][0]);
            this.particlePositions[i][1] = (short) (startY + this.particleVelocities[i][1] + (this.nextRandom(10) - 10 - this.randomBelow(yVar)));
        }
        // The velocities produced above lie within ±14, so each component drops by 1 before being
        // added once; an x velocity of -5 becomes -6 and the spark ends at startX - 11.
        for (int i = 0; i < this.particlePositions.length; ++i) {
            if (this.particleVelocities[i][0] > -100) {
                --this.particleVelocities[i][0];
            } else if (this.particleVelocities[i][0] < 100) {
                ++this.particleVelocities[i][0];
            }
            if (this.particleVelocities[i][1] > -100) {
                --this.particleVelocities[i][1];
            } else if (this.particleVelocities[i][1] < 100) {
                ++this.particleVelocities[i][1];
            }
            if (this.particleVelocities[i][0] != 0 || this.particleVelocities[i][1] != 0) {
                short[] array = this.particlePositions[i];
                array[0] += this.particleVelocities[i][0];
                short[] array2 = this.particlePositions[i];
                array2[1] += this.particleVelocities[i][1];
            }
        }
        this.drawParticles(topColor, bottomColor);
    }

    /**
     * Each moving spark draws a trail back along its velocity in topColor, and a second line
     * starting one pixel lower in bottomColor.
     */
    private void drawParticles(int topColor, int bottomColor) {
        for (int i = 0; i < this.particlePositions.length; ++i) {
            if (this.particleVelocities[i][0] != 0 || this.particleVelocities[i][1] != 0) {
                graphics.setColor(topColor);
                graphics.drawLine(this.particlePositions[i][0], this.particlePositions[i][1], this.particlePositions[i][0] - this.particleVelocities[i][0], this.particlePositions[i][1] - this.particleVelocities[i][1]);
                graphics.setColor(bottomColor);
                graphics.drawLine(this.particlePositions[i][0], this.particlePositions[i][1] + 1, this.particlePositions[i][0] - this.particleVelocities[i][0], this.particlePositions[i][1] - this.particleVelocities[i][1]);
            }
        }
    }

    /**
     * The hit box of row i spans its text width and from 10 pixels above menuY to 35 below; a hit
     * selects the row and clears the pointer so one tap confirms only once.
     */
    private boolean checkMenuHit() {
        for (int i = 0; i < 5; ++i) {
            if (Input.pointerX >= this.menuX[i] && Input.pointerX <= this.menuX[i] + TimedScene.fontRenderer.messageWidth(this.itemIds[i]) && Input.pointerY >= this.menuY[i] - 10 && Input.pointerY <= this.menuY[i] + 25 + 10) {
                this.selection = i;
                Input.pointerX = Input.pointerY = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the references below so the garbage collector can reclaim them; car is static, so it
     * is cleared for all readers. Fields not listed here keep their values.
     */
    public void dispose() {
        if (this.trackNode != null) {
            this.trackNode = null;
        }
        if (this.treesNode != null) {
            this.treesNode = null;
        }
        if (this.backgroundImage != null) {
            this.backgroundImage = null;
        }
        if (this.track != null) {
            this.track = null;
        }
        if (RaceScreen.car != null) {
            RaceScreen.car = null;
        }
        if (this.speedometerImage != null) {
            this.speedometerImage = null;
        }
        if (this.hudStripImage != null) {
            this.hudStripImage = null;
        }
        if (this.strip1Image != null) {
            this.strip1Image = null;
        }
        if (this.strip2Image != null) {
            this.strip2Image = null;
        }
        if (this.backImage != null) {
            this.backImage = null;
        }
        if (this.carDamageImage != null) {
            this.carDamageImage = null;
        }
        if (this.arrowLeftImage != null) {
            this.arrowLeftImage = null;
        }
        if (this.arrowRightImage != null) {
            this.arrowRightImage = null;
        }
        if (this.hudDigitsImage != null) {
            this.hudDigitsImage = null;
        }
        if (this.startGate != null) {
            this.startGate = null;
        }
        if (this.wonImage != null) {
            this.wonImage = null;
        }
        if (this.lostImage != null) {
            this.lostImage = null;
        }
        if (this.headingStripImage != null) {
            this.headingStripImage = null;
        }
        if (this.menuBgImage != null) {
            this.menuBgImage = null;
        }
        if (this.countdownImages != null) {
            this.countdownImages = null;
        }
        if (this.wrongWayImage != null) {
            this.wrongWayImage = null;
        }
        if (this.okImage != null) {
            this.okImage = null;
        }
        if (this.goldCupImage != null) {
            this.goldCupImage = null;
        }
        if (this.silverCupImage != null) {
            this.silverCupImage = null;
        }
        if (this.bronzeCupImage != null) {
            this.bronzeCupImage = null;
        }
        if (this.finishGate != null) {
            this.finishGate = null;
        }
    }

    /**
     * Draws only three neighbouring pieces of the track, environment and trees groups: the piece
     * holding the car, the one after and the one before, with wrapSegment turning indices -1 and n
     * - 1 into the last and first piece.
     */
    private void renderTrack() {
        // A segment equal to a boundary matches the lower piece first: on level 0, segment 101
        // gives piece 0. If no piece matches, the previous trackSegment is kept.
        for (int i = 0; i < this.checkpoints.length - 1; ++i) {
            if (RaceScreen.car.trackSegment >= this.checkpoints[i] && RaceScreen.car.trackSegment <= this.checkpoints[i + 1]) {
                this.trackSegment = i;
                break;
            }
        }
        // For a reversed track, the piece index is mirrored against the group's child count: with
        // 15 children, piece 2 becomes 12.
        if (!SceneMain.trackForward) {
            this.trackSegment = ((Group) this.trackNode).getChildCount() - this.trackSegment - 1;
        }
        int trackIdx = this.wrapSegment(this.trackSegment);
        int trackIdxPlus = this.wrapSegment(this.trackSegment + 1);
        int trackIdxMinus = this.wrapSegment(this.trackSegment - 1);
        graphics3D.render(((Group) this.trackNode).getChild(trackIdx), this.viewTransform);
        graphics3D.render(((Group) this.trackNode).getChild(trackIdxPlus), this.viewTransform);
        graphics3D.render(((Group) this.trackNode).getChild(trackIdxMinus), this.viewTransform);
        graphics3D.render(((Group) this.envNode).getChild(trackIdx), this.viewTransform);
        graphics3D.render(((Group) this.envNode).getChild(trackIdxPlus), this.viewTransform);
        graphics3D.render(((Group) this.envNode).getChild(trackIdxMinus), this.viewTransform);
        graphics3D.render(((Group) this.treesNode).getChild(trackIdx), this.viewTransform);
        graphics3D.render(((Group) this.treesNode).getChild(trackIdxMinus), this.viewTransform);
        graphics3D.render(((Group) this.treesNode).getChild(trackIdxPlus), this.viewTransform);
    }

    /**
     * Wraps a piece index that is at most one step out of range: with 14 checkpoints the pieces
     * are 0 to 12, so -1 becomes 12 and 13 becomes 0. Values further out are clamped the same way.
     */
    public final int wrapSegment(int i) {
        if (i < 0) {
            i = this.checkpoints.length - 2;
        } else if (i > this.checkpoints.length - 2) {
            i = 0;
        }
        return i;
    }

}
