package unnamed;

import java.util.Random;

/**
 * Static 20.20 fixed-point maths (1.0 = 1<<20, angles in radians: pi = 3294198) and random numbers.
 */
public final class RandomUtil {

	private static final long ONE = 1048576L;
	private static final long PI = 3294198L;
	private static final long HALF_PI = 1647099L;
	private static final Random rnd = new Random();

	/** 20.20 product a*b>>20; the larger operand is split, so it overflows only when the result does not fit a long. */
	public static long multiply(long a, long b) {
		// The larger-magnitude operand goes to a: its integer part times b, plus its 20-bit
		// fraction times b shifted back. Example: 3.0*0.5 = 3*(1<<19) + 0 = 3<<19.
		if (Math.abs(a) < Math.abs(b)) {
			long t = a;
			a = b;
			b = t;
		}
		return (a >> 20) * b + ((a & 0xFFFFFL) * b >> 20);
	}

	/** Integer square root (floor) of a non-negative long; of a sum of 20.20 squares it is a 20.20 length. */
	public static long sqrt(long v) {
		if (v <= 0L) {
			return 0L;
		}
		// The double result can be one off for large v; the two loops move it to the exact floor.
		long r = (long) Math.sqrt(v);
		while (r * r > v) {
			r--;
		}
		// Compares r+1 with v/(r+1) instead of squaring, so (r+1)^2 never overflows near
		// Long.MAX_VALUE.
		while (r + 1L <= v / (r + 1L)) {
			r++;
		}
		return r;
	}

	public static long sqrtLong(long v) {
		return sqrt(v);
	}

	/** Arc cosine: 20.20 cosine, clamped to +-1, to radians 20.20 in [0, pi]. */
	public static long acos(long c) {
		c = Math.max(-ONE, Math.min(ONE, c));
		// c is clamped first, so c*c is at most 2^40. sqrt(2^40*(1-c^2)) is sin in 20.20 because
		// the square root halves the 40-bit scale.
		return atan2(sqrt(ONE * ONE - c * c), c);
	}

	public static long sin(long rad) {
		return fix(Math.sin(rad / (double) ONE));
	}

	public static long cos(long rad) {
		return fix(Math.cos(rad / (double) ONE));
	}

	public static long sinFixed(long rad) {
		return sin(rad);
	}

	public static long cosFixed(long rad) {
		return cos(rad);
	}

	public static long tan(long rad) {
		return fix(Math.tan(rad / (double) ONE));
	}

	/** Nearest 20.20 value of a double (CLDC 1.1 has no Math.round). */
	private static long fix(double v) {
		// Adding 0.5 before floor rounds halves upwards, including for negative values.
		return (long) Math.floor(v * ONE + 0.5);
	}

	/** Angle of (x, y) in radians 20.20, in [-pi, pi]; 0 when both are 0. */
	public static long atan2(long y, long x) {
		long ax = Math.abs(x);
		long ay = Math.abs(y);
		if (ax == 0L && ay == 0L) {
			return 0L;
		}
		// Shifting both by 20 keeps their ratio, and a component of at most 2^42 shifted back up
		// by 20 fits a long.
		if (ax > 1L << 42 || ay > 1L << 42) {
			ax >>= 20;
			ay >>= 20;
		}
		// The argument of atan stays in [0, 1]; when |y| > |x| it uses pi/2 - atan(x/y).
		long a = ay <= ax ? atan((ay << 20) / ax) : HALF_PI - atan((ax << 20) / ay);
		if (x < 0L) {
			// For negative x the angle is reflected into the second quadrant, then y's sign is
			// applied.
			a = PI - a;
		}
		return y < 0L ? -a : a;
	}

	public static long angle(long y, long x) {
		return atan2(y, x);
	}

	/** atan of t in [0, 1] (20.20), odd polynomial of degree 9 (Abramowitz-Stegun 4.4.49, error 1e-5). */
	private static long atan(long t) {
		long t2 = t * t >> 20;
		long p = 21847L;
		p = (p * t2 >> 20) - 89268L;
		p = (p * t2 >> 20) + 188891L;
		p = (p * t2 >> 20) - 346345L;
		p = (p * t2 >> 20) + 1048436L;
		return p * t >> 20;
	}

	/** Uniform in [0, n); 0 when n <= 0. */
	public static int random(int n) {
		// Random.nextInt throws for n <= 0, so that case returns 0.
		return n > 0 ? rnd.nextInt(n) : 0;
	}

	public static int randomBelow(int n) {
		return random(n);
	}

	public static int nextInt(int n) {
		return random(n);
	}

	/** Uniform in [lo, hi], both inclusive. */
	public static int randRange(int lo, int hi) {
		// Example: randRange(-1, 1) is -1 + random(3). With hi < lo, random gets n <= 0 and the
		// result is lo.
		return lo + random(hi - lo + 1);
	}
}
