/*
 * Builds objects without pixels, materials, fog, index buffers, translations or scales, so a
 * loaded scene keeps only its node tree, matrices, orientations and texture links, where M3G loads
 * every field.
 */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Inflater;

/**
 * Stand-in for JSR 184 (M3G): reads the M3G file format for the object types the game's models
 * hold (Header, Appearance, Group, Image2D, Mesh, Texture2D, World) and returns the root-level
 * objects, those that no other object refers to. Objects of other types are read past.
 */
public class Loader {

    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private byte[] data;
    private int position;
    private Vector objects = new Vector();
    private Vector referenced = new Vector();

    private Loader() {
        // Object index 0 is null; the header is object 1.
        objects.addElement(new Object());
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no such resource: " + name);
        }
        DataInputStream file = new DataInputStream(in);
        byte[] identifier = new byte[IDENTIFIER.length];
        file.readFully(identifier);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (identifier[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file: " + name);
            }
        }
        Loader loader = new Loader();
        byte[] head = new byte[9];
        int read;
        while ((read = file.read(head)) > 0) {
            if (read < head.length) {
                file.readFully(head, read, head.length - read);
            }
            loader.data = head;
            loader.position = 0;
            int compression = loader.readByte();
            int totalLength = loader.readInt();
            int uncompressedLength = loader.readInt();
            byte[] section = new byte[totalLength - 13];
            file.readFully(section);
            // The Adler-32 checksum is read past and not checked, where the M3G format has a
            // loader reject a section whose checksum fails.
            file.readInt(); // the section's checksum
            loader.readSection(compression == 0 ? section : inflate(section, uncompressedLength));
        }
        file.close();
        Vector roots = new Vector();
        for (int i = 1; i < loader.objects.size(); i++) {
            Object object = loader.objects.elementAt(i);
            if (object instanceof Object3D && !loader.referenced.contains(object)) {
                roots.addElement(object);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static byte[] inflate(byte[] section, int length) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(section);
        byte[] result = new byte[length];
        try {
            inflater.inflate(result);
        } catch (Exception e) {
            throw new IOException("bad compressed section: " + e);
        }
        return result;
    }

    private void readSection(byte[] section) throws IOException {
        int sectionPosition = 0;
        while (sectionPosition < section.length) {
            data = section;
            position = sectionPosition;
            int type = readByte();
            int length = readInt();
            sectionPosition = position + length;
            objects.addElement(readObject(type));
        }
    }

    private Object readObject(int type) throws IOException {
        Object3D object;
        switch (type) {
            case 3:
                Appearance appearance = new Appearance();
                readObject3D();
                readByte(); // layer
                // These four references are not set on the Appearance, where M3G keeps them.
                reference(); // compositing mode
                reference(); // fog
                reference(); // polygon mode
                reference(); // material
                int textures = readInt();
                for (int i = 0; i < textures; i++) {
                    appearance.setTexture(i, (Texture2D) reference());
                }
                return appearance;
            case 9:
            case 22:
                Group group = type == 9 ? new Group() : new World();
                readNode(group);
                int children = readInt();
                for (int i = 0; i < children; i++) {
                    group.addChild((Node) reference());
                }
                if (type == 22) {
                    // The World's active camera and background are not kept, unlike in M3G.
                    reference(); // active camera
                    reference(); // background
                }
                return group;
            case 10:
                readObject3D();
                int format = readByte();
                readByte(); // mutable
                return new Image2D(format, readInt(), readInt());
            case 14:
                Mesh mesh = new Mesh(null, (Appearance[]) null);
                readNode(mesh);
                mesh.vertices = (VertexBuffer) reference();
                mesh.appearances = new Appearance[readInt()];
                for (int i = 0; i < mesh.appearances.length; i++) {
                    // Index buffers are dropped, so the mesh keeps no triangles.
                    reference(); // index buffer
                    mesh.appearances[i] = (Appearance) reference();
                }
                return mesh;
            case 17:
                readObject3D();
                Transformable placement = new Group();
                readTransformable(placement);
                Texture2D texture = new Texture2D((Image2D) reference());
                position += 3; // blend colour
                texture.setBlending(readByte());
                texture.orientation = placement.orientation;
                texture.transform = placement.transform;
                return texture;
            default:
                // The header and types the game's models do not hold.
                return new Object();
        }
    }

    private void readNode(Node node) throws IOException {
        readObject3D();
        readTransformable(node);
        readNodeFields();
    }

    private void readObject3D() throws IOException {
        readInt(); // user ID
        int tracks = readInt();
        for (int i = 0; i < tracks; i++) {
            reference();
        }
        int parameters = readInt();
        for (int i = 0; i < parameters; i++) {
            readInt();
            position += readInt();
        }
    }

    private void readTransformable(Transformable transformable) throws IOException {
        if (readByte() != 0) {
            float[] component = new float[10];
            for (int i = 0; i < component.length; i++) {
                component[i] = readFloat();
            }
            // Translation and scale, components 0 to 5, are read but not applied, where M3G sets
            // them on the object.
            transformable.setOrientation(component[6], component[7], component[8], component[9]);
        }
        if (readByte() != 0) {
            float[] matrix = new float[16];
            for (int i = 0; i < matrix.length; i++) {
                matrix[i] = readFloat();
            }
            transformable.transform.set(matrix);
        }
    }

    private void readNodeFields() throws IOException {
        readByte(); // rendering enabled
        readByte(); // picking enabled
        readByte(); // alpha factor
        readInt(); // scope
        if (readByte() != 0) {
            position += 2;
            reference();
            reference();
        }
    }

    private Object reference() throws IOException {
        int index = readInt();
        if (index == 0) {
            return null;
        }
        if (index >= objects.size()) {
            throw new IOException("reference to an object not yet read: " + index);
        }
        Object object = objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private int readByte() throws IOException {
        if (position >= data.length) {
            throw new IOException("M3G data ends early");
        }
        return data[position++] & 0xFF;
    }

    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }
}
