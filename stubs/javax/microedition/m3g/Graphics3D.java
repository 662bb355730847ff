package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G), a renderer that draws nothing: it keeps the bound target and the
 * camera, so that the game's calls run in the order the real renderer needs.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private Transform cameraTransform = new Transform();

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        this.target = target;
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
