/*
 * Blending starts at FUNC_REPLACE, not M3G's FUNC_MODULATE; image sizes go unchecked.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): an image applied to a submesh.
 */
public class Texture2D extends Transformable {

    public static final int FUNC_BLEND = 225;
    public static final int FUNC_REPLACE = 228;

    private Image2D image;
    private int blending = FUNC_REPLACE;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
