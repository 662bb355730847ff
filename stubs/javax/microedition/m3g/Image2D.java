/*
 * Keeps only format and size, with no pixels and none of M3G's argument checks.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): a 2D image. Only its format and size are kept.
 */
public class Image2D extends Object3D {

    public static final int RGBA = 100;

    private int format;
    private int width;
    private int height;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.format = format;
        javax.microedition.lcdui.Image source = (javax.microedition.lcdui.Image) image;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
