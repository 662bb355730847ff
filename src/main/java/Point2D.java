/**
 * Both constructors discard their arguments, and the class keeps no coordinates.
 */
public final class Point2D {
    public Point2D(float x, float y) {
    }

    public Point2D() {
    }
}
