public final class Atan2Util {

	/*
	 * Rational approximation of the arc tangent for small arguments.
	 */
	private static double atanRational(double x) {
		double xsq = x*x;
		double num = (((16.15364129822302 * xsq + 268.42548195503974) * xsq + 1153.029351540485) * xsq + 1780.406316433197) * xsq + 896.7859740366387;
		double den = ((((xsq + 58.95697050844462) * xsq + 536.2653740312153) * xsq + 1666.7838148816338) * xsq + 2079.33497444541) * xsq + 896.7859740366387;
		return ((num/den)*x);
	}

	// Precondition: x >= 0
	private static double atanReduced(double x) {
		// The two cut-offs are tan(pi/8) and tan(3pi/8). Larger inputs are folded back into the
		// small range with the identities atan(x) = pi/2 - atan(1/x) and atan(x) = pi/4 +
		// atan((x-1)/(x+1)).
		if (x < 0.41421356237309503) {
			return atanRational(x);
		} else if (x > 2.414213562373095) {
			return (1.57079632679489662 - atanRational(1/x));
		} else {
			return (0.78539816339744830 + atanRational((x-1)/(x+1)));
		}
	}

	// Output in range 0 +- PI/2
	private static double atanSigned(double x) {
		if (x > 0) {
			return atanReduced(x);
		} else {
			return -atanReduced(-x);
		}
	}

	/**
	 *
	 * Computes the arc tangent of y/x in the correct quadrant.
	 *
	 * @param y
	 *           the y value
	 * @param x
	 *           the x value
	 * @return the arc tangent in radians
	 */
	public static double atan2(double y, double x) {
		// True when x is 0 or negligible next to y, so y/x is never taken. The result is +pi/2 or
		// -pi/2; atan2(0, 0) returns pi/2.
		if ((y + x) == y) {
			return (y >= 0) ?  (1.57079632679489661923132) : (-1.57079632679489661923132);
		} else {
			double atanSigned = atanSigned(y/x);
			// For x < 0 the result is shifted by pi into the left half-plane. Example: y = 1, x =
			// -1 gives atan = -pi/4, which becomes 3pi/4.
			if (x < 0) {
				if (atanSigned <= 0) {
					return (atanSigned + 3.141592653589793238462643);
				} else {
					return (atanSigned - 3.141592653589793238462643);
				}
			} else {
				return atanSigned;
			}
		}
	}

}
