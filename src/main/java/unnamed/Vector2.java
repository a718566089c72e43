/*
 * Mutable 2D vector in 20-bit fixed point, where 1 << 20 stands for 1.0, with arithmetic done in
 * place. Multiplications go through RandomUtil.multiply and lengths through RandomUtil.sqrt.
 */
package unnamed;

/** Two-dimensional vector in 20-bit fixed point. */
public final class Vector2  {

    public long x;
    public long y;
    /**
     * Shared result object for perpendicular, overwritten on each call.
     */
    private static Vector2 scratch;

    static {
        new Vector2();
        scratch = new Vector2();
    }


    public Vector2() {
        this.x = 0L;
        this.y = 0L;
    }

    public Vector2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 other) {
        this.y = other.y;
        this.x = other.x;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void assign(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void add(Vector2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    public final void subtract(Vector2 other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    public final long length() {
        long sum;
        if ((sum = Math.abs(this.x) + Math.abs(this.y)) > -2147483648L) {
            // Scale components down before squaring to limit overflow.
            long divisor = (sum >> 31) + 1L;
            long scaledX = this.x / divisor;
            long scaledY = this.y / divisor;
            return RandomUtil.sqrt(scaledX * scaledX + scaledY * scaledY) * divisor;
        }
        return RandomUtil.sqrt(this.x * this.x + this.y * this.y);
    }

    public final long dot(Vector2 other) {
        // Non-negative magnitude sums take the RandomUtil.multiply branch; the other branch forms
        // the same sum of products shifted right by 20 bits.
        return Math.abs(this.x) + Math.abs(this.y) + Math.abs(other.x) + Math.abs(other.y) > -2147483648L ? RandomUtil.multiply(this.x, other.x) + RandomUtil.multiply(this.y, other.y) : this.x * other.x + this.y * other.y >> 20;
    }

    public final long cross(Vector2 other) {
        // The sign convention is y·other.x − x·other.y.
        return Math.abs(this.x) + Math.abs(this.y) + Math.abs(other.x) + Math.abs(other.y) > -2147483648L ? RandomUtil.multiply(this.y, other.x) - RandomUtil.multiply(this.x, other.y) : other.x * this.y - other.y * this.x >> 20;
    }

    public final void normalize() {
        long length;
        if ((length = this.length()) != 0L) {
            // Above 2^43 the left shift by 20 would pass 2^63, so the code divides by the length
            // in whole units instead; a zero vector is left unchanged.
            if ((Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y)) > 8796093022208L) {
                this.x /= length >> 20;
                this.y /= length >> 20;
            } else {
                this.x = (this.x << 20) / length;
                this.y = (this.y << 20) / length;
            }

        }
    }

    public final void setLength(long newLength) {
        long length;
        if ((length = this.length()) != 0L) {
            // The ratio is in fixed point: a length of 2.0 and a new length of 1.0 give 524288
            // (0.5), which halves both components.
            long factor = (newLength << 20) / length;
            this.x = this.x * factor >> 20;
            this.y = this.y * factor >> 20;
        }
    }

    public final void scale(long factor) {
        if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(factor) > -2147483648L) {
            this.x = RandomUtil.multiply(this.x, factor);
            this.y = RandomUtil.multiply(this.y, factor);
        } else {
            this.x = this.x * factor >> 20;
            this.y = this.y * factor >> 20;
        }

    }

    public final Vector2 perpendicular() {
        // Rotates by 90 degrees, mapping (x, y) to (y, −x); callers must copy the result before
        // the next call overwrites it.
        scratch.set(this.y, -this.x);
        return scratch;
    }
}
