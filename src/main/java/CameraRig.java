// Smooth camera system with configurable stiffness, blend rate, and distance limits
public final class CameraRig {
    /**
     * Both the eye and the look-at point are shifted by this offset.
     */
    private Vector3 offset; // Viewpoint offset from car (relative)
    private float current;
    private float target; // Desired following distance
    private float stiffness; // Follow speed for distance changes
    private float blendRate; // Camera motion blend smoothness
    private float speed; // Current distance change rate
    private float blend; // Computed blend factor for current frame
    private float maxDistance; // Maximum camera distance
    private float minDistance; // Minimum camera distance
    private Vector3 smoothed; // Smoothed position (blended in-between)
    private Vector3 desired; // Desired position based on current distance
    private Vector3 direction; // View direction (normalized)
    private Vector3 cameraPos; // Current camera world position

    /**
     * Initializes the camera rig with default distance (minimum) and empty vectors.
     */
    public CameraRig() {
        this.stiffness = 4.0f;
        this.blendRate = 5.0f;
        this.minDistance = 5.0f;
        this.maxDistance = 30.0f;
        // Initialize follow target
        this.target = 20.0f;
        // Initialize camera offset vector
        this.offset = new Vector3();
        // Initialize direction vector
        this.direction = new Vector3();
        // Initialize position vectors
        this.smoothed = new Vector3();
        this.desired = new Vector3();
        this.cameraPos = new Vector3();
        // Start at minimum distance
        this.current = this.minDistance;
    }

    /**
     * Instantly positions the camera at the specified world coordinates.
     *
     * @param x X position
     * @param y Y position
     * @param z Z position
     */
    public final void setPosition(final float x, final float y, final float z) {
        this.cameraPos.x = x;
        this.cameraPos.y = y;
        this.cameraPos.z = z;
    }

    /**
     * Sets the target following distance (clamped to min/max limits).
     *
     * @param distance Desired camera distance from car
     */
    public final void setDistance(final float distance) {
        // Clamp to maximum distance limit
        if (distance > this.maxDistance) {
            this.target = this.maxDistance;
            return;
        }
        // Clamp to minimum distance limit
        else if (distance < this.minDistance) {
            this.target = this.minDistance;
            return;
        }
        // Set within valid range
        this.target = distance;
    }

    /**
     * Sets the viewpoint offset relative to the followed object.
     *
     * @param x Offset X component
     * @param y Offset Y component
     * @param z Offset Z component
     */
    public final void setOffset(final float x, final float y, final float z) {
        this.offset.set(x, y, z);
    }

    /**
     * Sets the view direction vector (automatically normalized).
     *
     * @param x Direction X component
     * @param y Direction Y component
     * @param z Direction Z component
     */
    public final void setDirection(final float x, final float y, final float z) {
        this.direction.set(x, y, z);
        this.direction.normalize();
    }

    /**
     * Updates camera position with smooth follow behavior and applies to camera controller.
     *
     * @param frameTime Elapsed time since the last frame
     */
    public final void update(final float frameTime) {
        // For example, at 0.1 s per frame the position blends half of the way; at 0.2 s or more it
        // snaps to the target.
        this.blend = frameTime * this.blendRate;
        // Clamp blend factor to maximum 1.0
        if (this.blend > 1.0F) {
            this.blend = 1.0F;
        }
        // Computed distance change rate (frame time * stiffness)
        this.speed = this.target - this.current;
        // The distance is not clamped. A frameTime above 1/stiffness (0.25 s) overshoots the
        // target.
        this.speed *= frameTime * this.stiffness;
        this.current += this.speed;
        // Calculate desired position at current distance along direction
        this.desired.x = this.current * this.direction.x;
        this.desired.y = this.current * this.direction.y;
        this.desired.z = this.current * this.direction.z;
        // Copy desired position to smoothed (target for lerp)
        this.smoothed.x = this.desired.x;
        this.smoothed.y = this.desired.y;
        this.smoothed.z = this.desired.z;
        // Smoothly blend current position toward smoothed position
        this.cameraPos.lerpTo(this.smoothed, this.blend);
        // Aim: eye at camera position raised above the offset, looking at the offset
        TimedScene.cameraController.lookAt(this.cameraPos.x + this.offset.x, 5.0F + this.offset.y, this.cameraPos.z + this.offset.z, this.offset.x,
                this.offset.y, this.offset.z, 0.0F, 1.0F, 0.0F);
    }
}
