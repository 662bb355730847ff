/**
 * A mutable 3D vector of floats. Instance methods either change this vector in place (set, add,
 * addScaled, scale, normalize, lerpTo, setZero) or return a fresh one (copy, negate, plus, minus,
 * scaled, divided). Static helpers give dot and cross products, distance, interpolation and a
 * Matrix4 transform, each returning new results without changing their arguments.
 */
public final class Vector3 {

	public float x, y, z;

	public Vector3() {
		this(0, 0, 0);
	}

	public Vector3(Vector3 v) {
		this(v.x, v.y, v.z);
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public final Vector3 copy() {
		return new Vector3(x, y, z);
	}

	public final Vector3 negate() {
		Vector3 negated = new Vector3();
		negated.x = -x;
		negated.y = -y;
		negated.z = -z;
		return negated;
	}

	/**
	 * Components are compared with ==, so 0.0f matches -0.0f and a NaN component never matches.
	 */
	public final boolean equals(Object objec) {
		Vector3 vec3 = (Vector3)objec;
		if (vec3.x == x && vec3.y == y && vec3.z == z) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Built from the whole parts, so vectors that equals() matches, 0.0f and -0.0f included, share
	 * a hash code.
	 */
	public final int hashCode() {
		// Example: (1.7, 2.2, -0.5) truncates to 1, 2, 0, giving (1*31+2)*31+0 = 1023.
		return ((int) x * 31 + (int) y) * 31 + (int) z;
	}

	private void copyFrom(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	private void addComponents(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	public final void add(Vector3 v) {
		addComponents(v.x, v.y, v.z);
	}

	public final Vector3 plus(Vector3 v) {
		return new Vector3(x+v.x, y+v.y, z+v.z);
	}

	public final void addScaled(Vector3 v, float s) {
		x += v.x*s;
		y += v.y*s;
		z += v.z*s;
	}

	public final Vector3 minus(Vector3 v) {
		return new Vector3(x-v.x, y-v.y, z-v.z);
	}

	public final void scale(float scalar) {
		x *= scalar;
		y *= scalar;
		z *= scalar;
	}

	public final Vector3 scaled(float scalar) {
		return new Vector3(x*scalar, y*scalar, z*scalar);
	}

	private void divideInPlace(float scalar) {
		// A zero divisor leaves the vector unchanged rather than filling it with infinities or
		// NaN.
		if (scalar == 0) return;
		x /= scalar;
		y /= scalar;
		z /= scalar;
	}

	public final Vector3 divided(float scalar) {
		// There is no zero check here: a divisor of 0 follows float rules and gives infinities or
		// NaN.
		return new Vector3(x/scalar, y/scalar, z/scalar);
	}

   public final float length() {
		return (float)Math.sqrt(x*x+y*y+z*z);
   }

   /**
    * Example: (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8); a zero vector stays zero because
    * of the guard in divideInPlace.
    */
   public final void normalize() {
   	divideInPlace(length());
   }

	public final String toString() {
		return "("+x+", "+y+", "+z+")";
	}

	public static float dot(Vector3 lhs, Vector3 rhs) {
		return lhs.x*rhs.x + lhs.y*rhs.y + lhs.z*rhs.z;
	}

	public static Vector3 cross(Vector3 lhs, Vector3 rhs) {
		// Right-handed: (1,0,0) crossed with (0,1,0) gives (0,0,1).
		float crossX = (lhs.y * rhs.z) - (lhs.z * rhs.y);
		float crossY = (lhs.z * rhs.x) - (lhs.x * rhs.z);
		float crossZ = (lhs.x * rhs.y) - (lhs.y * rhs.x);
		return new Vector3(crossX, crossY, crossZ);
	}

	public final void setZero() {
	   z = y = x = 0f;
	}

	public static Vector3 catmullRom(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4, float amount) {
		Vector3 result = new Vector3();
		// Clamping keeps the curve between v2 and v3: amount 0 yields v2 and amount 1 yields v3,
		// with v1 and v4 only shaping the tangents.
		if (amount < 0) amount = 0;
		else if (amount > 1) amount = 1;

		float squared = amount * amount;
		float cubed = amount * amount * amount;

		result.x = 0.5f *
		((2.0f * v2.x) + (-v1.x + v3.x) *
		amount + (2.0f * v1.x - 5.0f * v2.x +
		4.0f * v3.x - v4.x) * squared + (-v1.x +
		3.0f * v2.x - 3.0f * v3.x + v4.x) * cubed);
		result.y = 0.5f *
		((2.0f * v2.y) + (-v1.y + v3.y) *
		amount + (2.0f * v1.y - 5.0f * v2.y +
		4.0f * v3.y - v4.y) * squared +
		(-v1.y + 3.0f * v2.y - 3.0f * v3.y +
		v4.y) * cubed);
		result.z = 0.5f *
		((2.0f * v2.z) + (-v1.z + v3.z) *
		amount + (2.0f * v1.z - 5.0f * v2.z +
		4.0f * v3.z - v4.z) * squared +
		(-v1.z + 3.0f * v2.z - 3.0f * v3.z +
		v4.z) * cubed);
		return result;
	}

	/**
	 * Transforms a Vector3 by a given Matrix4 (m) and returns the result as a
	 * new vector. Note: the multiplication is m*v not v*m
	 *
	 * @param v
	 *           the vector to transform
	 * @param m1
	 *           the matrix to transform by
	 * @return the transform vector
	 */
	public static Vector3 transform(Vector3 v, Matrix4 m1) {
		// Treats v as a point with w = 1, so m03, m13 and m23 add translation; the matrix's bottom
		// row is never read.
		return new Vector3(v.x * m1.m00 + v.y * m1.m01 + v.z * m1.m02 + m1.m03,
				v.x * m1.m10 + v.y * m1.m11 + v.z * m1.m12 + m1.m13, v.x * m1.m20
				+ v.y * m1.m21 + v.z * m1.m22 + m1.m23);
	}

	/**
	 * Returns the distance between 2 3D points
	 *
	 * @param a
	 *           vector as point1
	 * @param b
	 *           vector as point2
	 * @return the distance between the 2 points
	 */
	public static float distance(Vector3 a, Vector3 b) {
		return (float) java.lang.Math.sqrt((b.x - a.x) * (b.x - a.x)
				+ (b.y - a.y) * (b.y - a.y) + (b.z - a.z) * (b.z - a.z));
	}


	public static Vector3 lerp(Vector3 a, Vector3 b, float t) {
		Vector3 retval = new Vector3();
		lerpInto(a, b, t, retval);
		return retval;
	}

	private static void lerpInto(Vector3 a, Vector3 b, float t, Vector3 into) {
		Vector3 retval = new Vector3();
		// t is not clamped: a=(0,0,0), b=(10,0,0) and t=0.25 give (2.5,0,0), while t=1.5 gives
		// (15,0,0).
		retval.x = a.x + (b.x - a.x) * t;
		retval.y = a.y + (b.y - a.y) * t;
		retval.z = a.z + (b.z - a.z) * t;
		into.copyFrom(retval);
	}

   public final void lerpTo(Vector3 v, float l) {
      // The same blend done in place: l = 0 keeps this vector, and l = 1 makes it equal to v.
      x = x * (1 - l) + v.x * l;
      y = y * (1 - l) + v.y * l;
      z = z * (1 - l) + v.z * l;
   }

   public static float dotXZ(Vector3 lhs, Vector3 rhs) {
		// Ignores y, giving the dot product of the two vectors projected onto the XZ plane.
		return lhs.x*rhs.x + lhs.z*rhs.z;
	}

}
