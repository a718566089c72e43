/*
 * Keeps a body's world position and a fixed-point orientation frame in which 1048576 stands for
 * 1.0. The frame starts with the heading along -Z and the side axis along +X.
 */
package unnamed;

public class PhysicsBody {
    private FixedVector3 sideAxis = new FixedVector3(1048576L, 0L, 0L);
    public FixedVector3 heading = new FixedVector3(0L, 0L, -1048576L);
    private static FixedVector3 up = new FixedVector3(0L, 1048576L, 0L);
    public FixedVector3 worldPos = new FixedVector3();
    public int spriteSlot = -1;
    /**
     * A single scratch vector shared by every instance.
     */
    private static Vector2 planar;

    static {
        new FixedVector3();
        new FixedVector3();
        new FixedVector3();
        planar = new Vector2();
    }

    /**
     * Empty per-step hook that subclasses may override.
     */
    public void onStep(long time) {
    }

    /**
     * Points the heading from worldPos toward (ax, ay, az), then rebuilds the side axis as heading
     * cross world up. Both are normalized so the frame stays unit length.
     */
    public final void advance(long ax, long ay, long az) {
        this.heading.set(ax, ay, az);
        this.heading.subtract(this.worldPos);
        this.heading.normalize();
        this.sideAxis.set(this.heading.cross(up));
        this.sideAxis.normalize();
        RandomUtil.angle(this.heading.z, this.heading.x);
        planar.set(this.heading.x, this.heading.z);
        long planarLength = planar.length();
        RandomUtil.angle(this.heading.y, planarLength);
    }
}
