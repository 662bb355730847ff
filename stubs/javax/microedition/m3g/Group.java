/*
 * Null children get IllegalArgumentException, not M3G's NullPointerException; World and ancestor
 * children pass.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Stand-in for JSR 184 (M3G): a node holding child nodes.
 */
public class Group extends Node {

    private Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null || child == this || child.parent != null) {
            throw new IllegalArgumentException("child is null, this group or has a parent");
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

}
