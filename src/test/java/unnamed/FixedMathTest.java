/*
 * Checks RandomUtil's fixed-point functions against known values within stated tolerances. It also
 * traces small cases through Vector2, FixedVector3, PhysicsBody and Matrix3x4 to pin down their
 * results. Each test stands alone and needs no emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RandomUtil's 20.20 maths and the vector rules the car physics rests on. */
public class FixedMathTest {

	/**
	 * Copies of RandomUtil's private constants, so the expected values are written in the same
	 * 20.20 scale.
	 */
	private static final long ONE = 1L << 20;
	private static final long PI = 3294198L;
	private static final long HALF_PI = 1647099L;

	@Test
	public void multiplyIsA2020ProductAndSurvivesOverflow() {
		// 3.0 times 0.5 is 1.5, which is 3 << 19.
		assertEquals(3L << 19, RandomUtil.multiply(3L << 20, ONE / 2));
		assertEquals(-(3L << 19), RandomUtil.multiply(ONE / 2, -(3L << 20)));
		// a*b alone would need 80 bits
		assertEquals(1L << 60, RandomUtil.multiply(1L << 40, 1L << 40));
		// Vector2.scale by a ratio far above 1.0, as RoadCurve's bend radius does
		Vector2 v = new Vector2(1000L << 20, -(2L << 20));
		v.scale(5000L << 20);
		assertEquals(5000000L << 20, v.x);
		assertEquals(-(10000L << 20), v.y);
	}

	@Test
	public void trigAndAtan2AtQuadrantEdges() {
		assertEquals(0L, RandomUtil.sin(0L));
		assertEquals(ONE, RandomUtil.sin(HALF_PI));
		assertEquals(-ONE, RandomUtil.cos(PI));
		assertEquals(-ONE, RandomUtil.sinFixed(-HALF_PI));
		assertEquals(0L, RandomUtil.cosFixed(3 * HALF_PI), 2L);
		assertEquals(434334L, RandomUtil.tan(PI / 8), 2L); // tan(pi/8) = 0.41421, RoadScene's field of view
		// Each case is { y, x, expected angle }.
		long[][] cases = { { 0, 1, 0 }, { 1, 0, HALF_PI }, { 0, -1, PI }, { -1, 0, -HALF_PI },
				{ 1, 1, PI / 4 }, { -1, -1, -3 * PI / 4 }, { 1, -1, 3 * PI / 4 }, { 1L << 30, 1L << 30, PI / 4 }, { 0, 0, 0 } };
		for (int i = 0; i < cases.length; i++) {
			// Inputs are shifted into 20.20, and the tolerance of 12 allows for the polynomial
			// atan. The 1 << 30 case becomes 1 << 50 and so takes atan2's downshift branch.
			assertEquals("atan2 case " + i, cases[i][2], RandomUtil.atan2(cases[i][0] << 20, cases[i][1] << 20), 12L);
		}
		assertEquals(RandomUtil.atan2(-3L, 4L), RandomUtil.angle(-3L, 4L));
	}

	@Test
	public void squareRootsAndSqrtFixedAsCarUsesIt() {
		assertEquals(0L, RandomUtil.sqrt(0L));
		assertEquals(3L, RandomUtil.sqrt(15L));
		assertEquals(4L, RandomUtil.sqrt(16L));
		// 3037000499 squared fits in a long while the next integer's square does not, so this is
		// the floor.
		assertEquals(3037000499L, RandomUtil.sqrt(Long.MAX_VALUE));
		// 9 shifted by 40 has the root 3 << 20.
		assertEquals(3L << 20, RandomUtil.sqrtLong((9L << 20) << 20)); // Car: sqrtLong(advance << 20)
		// acos: unit cosine -> radians in [0, pi], clamped
		assertEquals(0L, RandomUtil.acos(ONE + 5));
		assertEquals(HALF_PI, RandomUtil.acos(0L), 12L);
		assertEquals(PI, RandomUtil.acos(-ONE));
		// Car.java:563-573: two axles 30 degrees apart give a bend of 30 degrees
		FixedVector3 rear = new FixedVector3(0L, 0L, -ONE);
		FixedVector3 front = new FixedVector3(ONE / 2, 0L, -RandomUtil.cos(PI / 6));
		front.normalize();
		// Converts radians to 20.20 degrees: multiply by 180 and by one, then divide by PI.
		long degrees = (RandomUtil.acos(rear.dot(front)) * 180L << 20) / PI;
		assertEquals(30L << 20, degrees, ONE / 100);
	}

	@Test
	public void vectorsAsPhysicsBodyUsesThem() {
		Vector2 v = new Vector2(3L << 20, 4L << 20);
		assertEquals(5L << 20, v.length());
		assertEquals(25L << 20, v.dot(v));
		Vector2 big = new Vector2(3L << 44, 4L << 44); // normalize's large-component branch
		big.normalize();
		assertEquals(ONE * 3 / 5, big.x, 2L);
		assertEquals(ONE * 4 / 5, big.y, 2L);
		// advance(): heading = unit vector from the world position to the target
		PhysicsBody body = new PhysicsBody();
		body.worldPos.set(10L << 20, 0L, 10L << 20);
		// From (10, 0, 10) to (13, 0, 14) the step is (3, 0, 4), of length 5, so the heading is
		// (0.6, 0, 0.8).
		body.advance(13L << 20, 0L, 14L << 20);
		assertEquals(ONE * 3 / 5, body.heading.x, 2L);
		assertEquals(ONE * 4 / 5, body.heading.z, 2L);
		assertEquals(ONE, body.heading.dot(body.heading), 4L);
		// view matrix as RoadScene builds it: rotation then translation, in place
		Matrix3x4 m = new Matrix3x4();
		m.m00 = 0L;
		m.m02 = -ONE;
		m.m20 = ONE;
		m.m22 = 0L;
		m.tx = 5L << 20;
		FixedVector3 p = new FixedVector3(1L << 20, 2L << 20, 3L << 20);
		// Traced: x = 0*1 - 1*3 + 5 = 2, z = 1*1 + 0*3 = 1, and y stays 2.
		m.transformPoint(p);
		assertEquals(2L << 20, p.x);
		assertEquals(2L << 20, p.y);
		assertEquals(1L << 20, p.z);
	}

	@Test
	public void randomRangesStayInBounds() {
		boolean[] seen = new boolean[3];
		// 3000 draws make it all but certain that each of randRange's three values appears.
		for (int i = 0; i < 3000; i++) {
			int r = RandomUtil.random(5);
			int below = RandomUtil.randomBelow(9);
			int next = RandomUtil.nextInt(30);
			int dir = RandomUtil.randRange(-1, 1);
			assertTrue(r >= 0 && r < 5 && below >= 0 && below < 9 && next >= 0 && next < 30);
			assertTrue(dir >= -1 && dir <= 1);
			seen[dir + 1] = true;
		}
		assertTrue("randRange is inclusive at both ends", seen[0] && seen[1] && seen[2]);
		// A bound of 0 returns 0 rather than reaching Random.nextInt.
		assertEquals(0, RandomUtil.random(0));
	}
}
