/*
 * Set and get with fewer than 16 elements throw IndexOutOfBoundsException here, where M3G throws
 * IllegalArgumentException.
 */
package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): a 4x4 matrix, row-major, in M3G's post-multiplying order. The
 * maths is exact, as the game's physics depends on it.
 */
public class Transform {

    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void transpose() {
        for (int row = 0; row < 4; row++) {
            for (int col = row + 1; col < 4; col++) {
                float swap = m[row * 4 + col];
                m[row * 4 + col] = m[col * 4 + row];
                m[col * 4 + row] = swap;
            }
        }
    }

    /**
     * Gauss-Jordan elimination with partial pivoting.
     */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0) {
                throw new ArithmeticException("matrix cannot be inverted");
            }
            for (int k = 0; k < 4; k++) {
                double swap = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = swap;
                swap = inv[col * 4 + k];
                inv[col * 4 + k] = inv[pivot * 4 + k];
                inv[pivot * 4 + k] = swap;
            }
            double scale = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= scale;
                inv[col * 4 + k] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                double factor = a[row * 4 + col];
                if (row != col && factor != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inv[row * 4 + k] -= factor * inv[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /**
     * this = this * transform
     */
    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    private void postMultiply(float[] b) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        m = result;
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    /**
     * A rotation of angle degrees about the axis (ax, ay, az), counter-clockwise looking down the
     * axis towards the origin.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0.0F) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double radians = Math.toRadians(angle);
        postRotateUnit((float) Math.sin(radians / 2.0) / length, ax, ay, az, (float) Math.cos(radians / 2.0));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float length = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (length == 0.0F) {
            throw new IllegalArgumentException("quaternion is zero");
        }
        postRotateUnit(1.0F / length, qx, qy, qz, qw / length);
    }

    private void postRotateUnit(float s, float qx, float qy, float qz, float w) {
        float x = qx * s;
        float y = qy * s;
        float z = qz * s;
        postMultiply(new float[] {
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
                0, 0, 0, 1 });
    }

    /**
     * Multiplies each 4-element column vector (x, y, z, w) of vectors by this matrix, in place.
     */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            multiply(vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3], vectors, i);
        }
    }

    /**
     * Writes (x, y, z, w) for each vertex of the array, taken with w 1 if W is true, else 0. The
     * array's components are used as they are, without a scale or bias.
     */
    public void transform(VertexArray in, float[] out, boolean W) {
        int count = in.getVertexCount();
        if (out.length < count * 4) {
            throw new IllegalArgumentException("out holds fewer than 4 elements per vertex");
        }
        for (int i = 0; i < count; i++) {
            multiply(in.getComponent(i, 0), in.getComponent(i, 1), in.getComponent(i, 2), W ? 1.0F : 0.0F, out, i * 4);
        }
    }

    private void multiply(float x, float y, float z, float w, float[] out, int offset) {
        for (int row = 0; row < 4; row++) {
            out[offset + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
        }
    }
}
