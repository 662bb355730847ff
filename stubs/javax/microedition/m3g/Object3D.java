package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G), which no registry serves: the base of every scene object.
 */
public abstract class Object3D implements Cloneable {

    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
