/*
 * Pairs a scene node with a row-major 4x4 matrix that starts as the identity, and draws the node
 * with it through one static Transform that every instance shares. Translation sits in entries 3,
 * 7 and 11. scale multiplies the matrix on the right by a scale, using that same shared Transform
 * as scratch space.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class TransformedNode {

    public static Transform scratch = new Transform();
    public float[] matrix = new float[16];
    public Node node = null;

    public TransformedNode(Node node) {
        this.node = node;
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[15] = 1.0F;
    }

    public TransformedNode() {
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[15] = 1.0F;
    }

    public final void render() {
        try {
            scratch.set(matrix);
            TimedScene.graphics3D.render(node, scratch);
        } catch (Exception e) {
            System.out.println("Render Exception " + e);
        }
    }

    public final void scale(float sx, float sy, float sz) {
        scratch.set(matrix);
        scratch.postScale(sx, sy, sz);
        scratch.get(matrix);
    }

    public final void setTranslation(float x, float y, float z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }
}
