package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): a node of vertices drawn with one appearance per submesh.
 */
public class Mesh extends Node {

    VertexBuffer vertices;
    Appearance[] appearances;

    /**
     * A null vertex buffer or submesh passes here and the submesh is dropped. M3G throws on either
     * null.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.appearances = new Appearance[] { appearance };
    }

    Mesh(VertexBuffer vertices, Appearance[] appearances) {
        this.vertices = vertices;
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
