package unnamed;

/** 3x3 rotation plus translation in 20.20 fixed point. */
public final class Matrix3x4 {

	public long m00 = 1048576L, m01, m02, tx;
	public long m10, m11 = 1048576L, m12, ty;
	public long m20, m21, m22 = 1048576L, tz;

	/** p = M * p + t, in place. */
	public final void transformPoint(FixedVector3 p) {
		long x = p.x;
		long y = p.y;
		long z = p.z;
		p.x = (this.m00 * x + this.m01 * y + this.m02 * z >> 20) + this.tx;
		p.y = (this.m10 * x + this.m11 * y + this.m12 * z >> 20) + this.ty;
		p.z = (this.m20 * x + this.m21 * y + this.m22 * z >> 20) + this.tz;
	}
}
