/*
 * Holds no translation or scale, which M3G's Transformable has, with their setters.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): an object with an orientation and a general transform.
 */
public abstract class Transformable extends Object3D {

    Transform orientation = new Transform();
    Transform transform = new Transform();

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            transform.set(t);
        }
    }

    public Object3D duplicate() {
        Transformable copy = (Transformable) super.duplicate();
        copy.orientation = new Transform(orientation);
        copy.transform = new Transform(transform);
        return copy;
    }
}
