/**
 * Holds one particle's motion, lifetime, size and colour. update moves position with the old
 * velocity before velocity takes the acceleration, then damps velocity to 99% and ignores a
 * non-positive dt.
 */
public final class Particle {

    public Vector3 position;
    public Vector3 velocity;
    public Vector3 acceleration;
    public float maxLife = 2000.0F;
    public float age = 0.0F;
    public float scale = 2.0F;
    public int colour = -1;

    public Particle() {
        position = new Vector3();
        velocity = new Vector3();
        acceleration = new Vector3();
    }

    public final void update(float dt) {
        if (dt <= 0) {
            return;
        }

        position.addScaled(velocity, dt);
        velocity.addScaled(acceleration, dt);
        velocity.scale(0.99F);
    }
}
