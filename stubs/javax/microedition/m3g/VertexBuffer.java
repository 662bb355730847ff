package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): the vertex arrays of a mesh and its colour.
 */
public class VertexBuffer extends Object3D {

    private int defaultColor = 0xFFFFFFFF;
    private VertexArray positions;
    private VertexArray texCoords;

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    /**
     * Scale and bias are dropped here; M3G applies them to positions.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
    }
}
