/*
 * Takes any blending value; M3G rejects unknown ones with IllegalArgumentException.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): blending and depth buffer use.
 */
public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    private int blending;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
