import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The game's shared state: screen size, the race chosen in the menus, the car's damage, the
 * accelerometer readings and the objects every screen reaches.
 */
public final class SceneMain {

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * The track 0 to 11: its level's model, spline /k2<level>.sp and checkpoint table.
     */
    public static int level = 0;
    /**
     * The race scene Input opens for the track: 3 time trial, 4 checkpoint race.
     */
    public static int raceMode = 3;
    // Damage of the player's car, drawn as the damage bar.
    public static int lives = 0;
    public static int stageCount = 1;
    // The chosen car, 1 to 4, loaded as /car<n>.m3g.
    public static int carIndex = 1;
    public static int startTime = 0;
    // The chosen track, 1 to 12, as an index into SaveData.savedCups after subtracting 1.
    public static int trackNumber = 1;

    // Accelerometer readings; a tilt past steerTilt steers and one past brakeTilt brakes.
    public static float tiltX = 0.0F;
    public static float tiltY = 0.0F;
    public static float brakeTilt = 10.0F;
    public static float steerTilt = 10.0F;

    // The host of a two-player race.
    public static boolean host = false;
    // Vibration on.
    public static boolean vibration = true;
    // Free race: every car and track is open and no progress is recorded.
    public static boolean freeRace = false;
    // Progress is full (all tracks or all cars open), so no more is recorded.
    public static boolean careerComplete = false;
    // Tracks 1 to 6 run the sections forward, 7 to 12 mirror them.
    public static boolean trackForward = true;

    public static RaceScreen game = null;
    public static SaveData saveData = null;
    public static SoundPlayer soundPlayer = null;
    public static Input canvas = null;

    public static int getStageCount() {
        return stageCount;
    }

    /**
     * Race time in milliseconds since the race's start.
     */
    public static int getElapsedTime() {
        return TimedScene.raceClock - startTime;
    }

    /**
     * Projects a world point through the current camera to screen pixels.
     */
    public static int[] projectToScreen(float x, float y, float z) {
        Transform view = new Transform();
        TimedScene.cameraController.camera.getProjection(view);
        Transform inverseCamera = new Transform(CameraController.cameraTransform);
        inverseCamera.invert();
        view.postMultiply(inverseCamera);
        float[] point = { x, y, z, 1.0F };
        view.transform(point);
        float ndcX = point[0] / point[3];
        float ndcY = point[1] / point[3];
        return new int[] { (int) ((ndcX + 1.0F) * 0.5F * screenWidth), (int) ((1.0F - ndcY) * 0.5F * screenHeight) };
    }

    /**
     * A textured square of side 1 around the origin, facing +Z, for particles.
     */
    public static Mesh createBillboard(int blending, boolean depthTest, boolean depthWrite, int culling, int shading,
            boolean perspectiveCorrection, Image2D image) {
        VertexArray positions = new VertexArray(4, 3, 1);
        positions.set(0, 4, new byte[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
        VertexArray texCoords = new VertexArray(4, 2, 1);
        texCoords.set(0, 4, new byte[] { 0, 1, 1, 1, 0, 0, 1, 0 });
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 0.5F, null);
        vertices.setTexCoords(0, texCoords, 1.0F, null);

        CompositingMode compositing = new CompositingMode();
        compositing.setBlending(blending);
        compositing.setDepthTestEnable(depthTest);
        compositing.setDepthWriteEnable(depthWrite);
        PolygonMode polygons = new PolygonMode();
        polygons.setCulling(culling);
        polygons.setShading(shading);
        polygons.setPerspectiveCorrectionEnable(perspectiveCorrection);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(compositing);
        appearance.setPolygonMode(polygons);
        appearance.setTexture(0, new Texture2D(image));

        return new Mesh(vertices, new TriangleStripArray(new int[] { 0, 1, 2, 3 }, new int[] { 4 }), appearance);
    }
}
