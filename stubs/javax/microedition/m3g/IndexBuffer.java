package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): how the vertices of a submesh form triangles.
 */
public abstract class IndexBuffer extends Object3D {
}
