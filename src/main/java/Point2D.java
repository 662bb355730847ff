/**
 * Stores no coordinates; the constructors discard their arguments.
 */
public final class Point2D {
    static {
        new Point2D(0.0F, 0.0F);
        new Point2D(1.0F, 1.0F);
        new Point2D(1.0F, 0.0F);
        new Point2D(0.0F, 1.0F);
    }

    public Point2D(float x, float y) {
    }

    public Point2D() {
    }
}
