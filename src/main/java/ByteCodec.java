/**
 * Converts ints and float arrays to and from byte arrays, four bytes per value with the high byte
 * first. Each float travels as its IEEE 754 bit pattern, so bytesToFloats undoes floatsToBytes.
 */
public final class ByteCodec {

    public static final byte[] intToBytes(int number) {
        byte result[] = new byte[4];
        for (byte b = 0; b <= 3; b++) {
            // b = 0 takes bits 31 to 24 and b = 3 the lowest byte; the cast keeps the low eight
            // bits.
            result[b] = (byte) (number >>> (3 - b) * 8);
        }
        return result;
    }

    public static final int bytesToInt(byte source[]) {
        int result = 0;
        for (byte b = 0; b <= 3; b++) {
            if (source[b] < 0) {
                // A negative byte comes back as 128 plus its low seven bits, so -1 counts as 255
                // without sign extension, and the caller's array is changed in place. Example: {0,
                // 0, 1, -1} gives 256 | 255 = 511.
                source[b] &= 127;
                result |= source[b] | 128;
            } else {
                result |= source[b];
            }
            if (b < 3) {
                result <<= 8;
            }
        }
        return result;
    }

    public static final byte[] floatsToBytes(float floats[]) {
        byte result[] = new byte[floats.length * 4];
        for (int i = 0; i < floats.length; i++) {
            byte buf[] = intToBytes(Float.floatToIntBits(floats[i]));
            result[i * 4 + 0] = buf[0];
            result[i * 4 + 1] = buf[1];
            result[i * 4 + 2] = buf[2];
            result[i * 4 + 3] = buf[3];
        }
        return result;
    }

    public static final float[] bytesToFloats(byte bytes[]) {
        // Bytes past the last full group of four are ignored.
        float result[] = new float[bytes.length / 4];
        for (int i = 0; i < result.length; i++) {
            byte buf[] = new byte[4];
            buf[0] = bytes[i * 4 + 0];
            buf[1] = bytes[i * 4 + 1];
            buf[2] = bytes[i * 4 + 2];
            buf[3] = bytes[i * 4 + 3];
            result[i] = Float.intBitsToFloat(bytesToInt(buf));
        }
        return result;
    }
}
