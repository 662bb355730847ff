package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): triangle strips over explicit vertex indices.
 */
public class TriangleStripArray extends IndexBuffer {

    private int[] indices;
    private int[] stripLengths;

    /**
     * Unlike M3G, null arrays and strips shorter than three are accepted.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
