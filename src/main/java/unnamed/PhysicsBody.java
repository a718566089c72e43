package unnamed;

public class PhysicsBody {
    private FixedVector3 sideAxis = new FixedVector3(1048576L, 0L, 0L);
    public FixedVector3 position = new FixedVector3(0L, 0L, -1048576L);
    private static FixedVector3 up = new FixedVector3(0L, 1048576L, 0L);
    public FixedVector3 acceleration = new FixedVector3();
    public int lastTime = -1;
    private static Vector2 planar;

    static {
        new FixedVector3();
        new FixedVector3();
        new FixedVector3();
        planar = new Vector2();
    }

    public void onStep(long time) {
    }

    public final void advance(long ax, long ay, long az) {
        this.position.set(ax, ay, az);
        this.position.subtract(this.acceleration);
        this.position.normalize();
        this.sideAxis.set(this.position.cross(up));
        this.sideAxis.normalize();
        RandomUtil.angle(this.position.z, this.position.x);
        planar.set(this.position.x, this.position.z);
        long planarLength = planar.length();
        RandomUtil.angle(this.position.y, planarLength);
    }
}
