package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): a scene graph node, with at most one parent.
 */
public abstract class Node extends Transformable {

    Node parent;

    public Object3D duplicate() {
        Node copy = (Node) super.duplicate();
        copy.parent = null;
        return copy;
    }
}
