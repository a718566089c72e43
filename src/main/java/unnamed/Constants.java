package unnamed;

/** Fixed-point (20.20) tables. */
public final class Constants {

	/** Extra half-width of the player's collision box for each steer sprite 0..6 (Car.steerDir). */
	public static final long[] steerHalfWidths = { 0L, 104857L, 209715L, 314572L, 419430L, 524288L, 629145L };
}
