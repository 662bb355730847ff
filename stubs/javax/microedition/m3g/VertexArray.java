package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): vertices of 2 to 4 components, one or two bytes each.
 */
public class VertexArray extends Object3D {

    private int componentCount;
    private int[] values;

    /**
     * Ignores componentSize and checks no argument; M3G throws IllegalArgumentException on bad
     * values.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.componentCount = numComponents;
        this.values = new int[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] source) {
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = source[i];
        }
    }

    int getVertexCount() {
        return values.length / componentCount;
    }

    int getComponent(int vertex, int component) {
        return component < componentCount ? values[vertex * componentCount + component] : 0;
    }
}
