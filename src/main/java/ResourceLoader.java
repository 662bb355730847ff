import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class ResourceLoader {

    /**
     * Returns the first child of the first World in the file, detached from it, because an M3G
     * node can have only one parent. Returns null when the file holds no World or cannot be loaded.
     */
    public static Node loadSceneNode(String name) {
        Object3D objects[] = new Object3D[0];
        try {
            objects = Loader.load(name);
        } catch (Exception ex) {
            System.out.println(" Loading  M3G  problem   " + name + "  " + ex);
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof World) {
                Node result = ((World) objects[i]).getChild(0);
                ((World) objects[i]).removeChild(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Layout: a big-endian short holding the float count, then the floats. Any leftover floats
     * beyond a multiple of three are not read. Returns null on any read error.
     */
    public static Vector3[] loadTrackPoints(String name) {
        try {
            // name.getClass() is String.class, so the name must start with '/' to resolve from the
            // jar root.
            InputStream inputStream = name.getClass().getResourceAsStream(name);
            DataInputStream dataStream = new DataInputStream(inputStream);
            // number of floats that follow, three per point
            short floatCount = dataStream.readShort();
            Vector3 result[] = new Vector3[floatCount / 3];
            for (int i = 0; i < result.length; i++) {
                result[i] = new Vector3(dataStream.readFloat(), dataStream.readFloat(), dataStream.readFloat());
            }
            dataStream.close();
            return result;
        } catch (Exception ex) {
            System.out.println("FileLoader load track");
            ex.printStackTrace();
            return null;
        }
    }
}
