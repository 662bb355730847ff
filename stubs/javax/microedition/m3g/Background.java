package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): how the frame is cleared. Nothing is drawn with it.
 */
public class Background extends Object3D {

    private int color;
    private boolean colorClearEnable = true;
    private Image2D image;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
