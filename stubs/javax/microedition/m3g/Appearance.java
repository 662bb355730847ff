/*
 * Offers two texture units; a real M3G device reports its own count.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): how a submesh looks.
 */
public class Appearance extends Object3D {

    private Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }
}
