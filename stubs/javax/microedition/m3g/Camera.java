package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): a perspective camera.
 */
public class Camera extends Node {

    public static final int PERSPECTIVE = 50;

    private float fovy = 60.0F;
    private float aspectRatio = 1.0F;
    private float near = 0.1F;
    private float far = 1.0F;

    /**
     * Unchecked here. M3G throws on a non-positive argument or a fovy of 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /**
     * The perspective projection, row-major: the view volume is mapped to -1..1 on each axis.
     */
    public int getProjection(Transform transform) {
        float h = (float) Math.tan(Math.toRadians(fovy / 2.0F));
        float w = aspectRatio * h;
        float d = far - near;
        transform.set(new float[] { 1.0F / w, 0, 0, 0, 0, 1.0F / h, 0, 0, 0, 0, -(near + far) / d,
                -2.0F * near * far / d, 0, 0, -1.0F, 0 });
        return PERSPECTIVE;
    }
}
