/*
 * Holds a 3D vector whose long components are fixed-point numbers with 20 fractional bits, so 1.0
 * is stored as 1048576. Most operations change the vector in place. Products are taken either
 * through RandomUtil.multiply or by multiplying raw longs and shifting right 20 bits. Two static
 * scratch vectors are shared by every instance: distance overwrites one, and cross writes its
 * answer into the other, so those results last only until the next call.
 */
package unnamed;

/**
 * Three-component vector in 20-bit fixed point.
 */
public final class FixedVector3 {
        /**
         * Raw fixed-point values: a component of 3 units is stored as 3 << 20 = 3145728.
         */
        public long x, y, z;
	/**
	 * Created once in the static block and shared by all instances; tempDelta holds the difference
	 * inside distance, and crossResult is the object every cross call returns.
	 */
	private static FixedVector3 tempDelta, crossResult;

        public FixedVector3() {
        }

        public FixedVector3(long x, long y, long z) {
                this.x = x;
                this.y = y;
                this.z = z;
        }

        public FixedVector3(FixedVector3 other) {
                x = other.x;
                y = other.y;
                z = other.z;
        }

        public final void set(FixedVector3 other) {
                x = other.x;
                y = other.y;
                z = other.z;
        }

        public final void set(long x, long y, long z) {
                this.x = x;
                this.y = y;
                this.z = z;
        }

        /**
         * Divides each component by length() to reach unit length (1 << 20); a zero-length vector
         * is left unchanged, which also avoids a division by zero.
         */
        public final void normalize() {
                long len;
                if ((len = length()) != 0L) {
                        long scaledX;
                        long scaledZ;
                        long scaledY;
                        // large components would overflow when shifted, so divide by the integer part of the length instead
                        if (((Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z)) > Math.abs(this.y) ? Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z) : Math.abs(this.y)) > 8796093022208L) {
                                scaledX = this.x;
                                scaledZ = this.z;
                                scaledY = this.y;
                                // len >> 20 is the whole-unit part of the length, so the quotient
                                // is already in fixed point; any fraction of the length below one
                                // unit is dropped.
                                this.x = scaledX / (len >> 20);
                                this.z = scaledZ / (len >> 20);
                                this.y = scaledY / (len >> 20);
                        } else {
                                // Shifting the numerator up keeps the quotient in fixed point:
                                // with x = 3 << 20 and len = 5 << 20, x becomes (3 << 40) / (5 <<
                                // 20) = 629145, about 0.6.
                                scaledX = this.x << 20;
                                scaledZ = this.z << 20;
                                scaledY = this.y << 20;
                                this.x = scaledX / len;
                                this.z = scaledZ / len;
                                this.y = scaledY / len;
                        }
                }
        }

        private long length() {
                long sum;
                if ((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)) > -2147483648L) {
                        // All components share one divisor so that their squares fit in a long,
                        // and the root is multiplied back by it; a sum below 2^31 gives 1, and a
                        // sum of 5000000000 gives 3.
                        long divisor = (sum >> 31) + 1L;
                        long reducedX = this.x / divisor;
                        long reducedZ = this.z / divisor;
                        long reducedY = this.y / divisor;
                        long squares = reducedX * reducedX + reducedZ * reducedZ + reducedY * reducedY;
                        return RandomUtil.sqrt(squares) * divisor;
                }
                sum = this.x * this.x + this.z * this.z + this.y * this.y;
                return RandomUtil.sqrt(sum);
        }

        /**
         * Returns the length of other minus this, overwriting whatever an earlier call left in
         * tempDelta.
         */
        public final long distance(FixedVector3 other) {
                tempDelta.set(other.x - this.x, other.y - this.y, other.z - this.z);
                return tempDelta.length();
        }

        public final void scale(long factor) {
                if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(factor) > -2147483648L) {
                        this.x = RandomUtil.multiply(this.x, factor);
                        this.y = RandomUtil.multiply(this.y, factor);
                        this.z = RandomUtil.multiply(this.z, factor);
                } else {
                        // The raw product has 40 fractional bits, and the shift drops 20 of them:
                        // x = 2 << 20 times 0.5 (1 << 19) gives (2 << 39) >> 20 = 1 << 20, i.e.
                        // 1.0.
                        this.x *= factor;
                        this.y *= factor;
                        this.z *= factor;
                        this.x >>= 20;
                        this.y >>= 20;
                        this.z >>= 20;
                }
        }

        public final long dot(FixedVector3 other) {
                long result;
                if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z) > -2147483648L) {
                        result = RandomUtil.multiply(this.x, other.x) + RandomUtil.multiply(this.y, other.y) + RandomUtil.multiply(this.z, other.z);
                } else {
                        // The three raw products are summed before a single shift, so truncation
                        // happens once rather than for each term.
                        result = this.x * other.x + this.y * other.y + this.z * other.z >> 20;
                }
                return result;
        }

        public final void add(FixedVector3 other) {
                this.x += other.x;
                this.y += other.y;
                this.z += other.z;
        }

        public final void subtract(FixedVector3 other) {
                this.x -= other.x;
                this.y -= other.y;
                this.z -= other.z;
        }

        /**
         * Returns this × other in the shared crossResult instead of a new object; a caller that
         * needs the answer after another cross call must copy it first, for example with set.
         */
        public final FixedVector3 cross(FixedVector3 other) {
                if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z) > -2147483648L) {
                        long crossX = RandomUtil.multiply(this.y, other.z) - RandomUtil.multiply(this.z, other.y);
                        long crossY = RandomUtil.multiply(this.z, other.x) - RandomUtil.multiply(this.x, other.z);
                        long crossZ = RandomUtil.multiply(this.x, other.y) - RandomUtil.multiply(this.y, other.x);
                        crossResult.set(crossX, crossY, crossZ);
                        return crossResult;
                }
                long crossX = this.y * other.z - this.z * other.y >> 20;
                long crossY = this.z * other.x - this.x * other.z >> 20;
                long crossZ = this.x * other.y - this.y * other.x >> 20;
                crossResult.set(crossX, crossY, crossZ);
                return crossResult;
        }

        static {
                new Vector2();
                tempDelta = new FixedVector3();
                crossResult = new FixedVector3();
        }
}
