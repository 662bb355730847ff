/*
 * Shading starts at 0, not M3G's SHADE_SMOOTH; the setters check nothing.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): culling and shading of polygons.
 */
public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    private int culling = CULL_BACK;
    private int shading;
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
