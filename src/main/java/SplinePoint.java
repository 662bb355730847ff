// RoadSegment: Track position, orientation vectors, track data, and road width
public final class SplinePoint {
    // Segment center position in 3D space
    public Vector3 point;
    // Right vector (orientation)
    public Vector3 right;
    // Up vector (surface normal)
    public Vector3 up;
    // Forward vector (direction of travel)
    public Vector3 tangent;
    // X = Tracklength
    public Point2D curvature;
    // Road width
    public float width = 120.0f;

    /**
     * Creates a road segment with all orientation vectors and metadata.
     *
     * @param point Segment center position
     * @param right Right vector (orientation)
     * @param up Up vector (surface normal)
     * @param tangent Forward vector (direction of travel)
     * @param curvature Track data (track length in X)
     * @param width Road width in game units
     */
    public SplinePoint(Vector3 point, Vector3 right, Vector3 up, Vector3 tangent, Point2D curvature, float width) {
        this.point = point;
        this.right = right;
        this.up = up;
        this.tangent = tangent;
        this.curvature = curvature;
        this.width = width;
    }

    /**
     * Creates a simple road segment with only position.
     * All orientation vectors initialized to axis-aligned defaults.
     *
     * @param point Position in 3D space
     */
    public SplinePoint(Vector3 point) {
        this.point = point;
        this.right = new Vector3(1f, 0f, 0f);
        this.up = new Vector3(0f, 1f, 0f);
        this.tangent = new Vector3(0f, 0f, 1f); // Forward along Z-axis
        this.curvature = new Point2D();
    }
}
