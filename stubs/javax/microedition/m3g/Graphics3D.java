package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G), a renderer that draws nothing: it keeps the bound target and the
 * camera, so that the game's calls run in the order the real renderer needs. A phone's renderer
 * takes most of a frame, and the game paces its frames by that cost: binding a target waits out
 * the rest of a 33 ms frame since the last one, as a device drawing 30 frames a second would.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private Transform cameraTransform = new Transform();
    private long frameStart;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Rebinding is allowed here. M3G throws IllegalStateException when a target is already bound.
     */
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        this.target = target;
        long wait = frameStart + 33 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        frameStart = System.currentTimeMillis();
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException("node is null");
        }
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform);
    }
}
