package unnamed;

/** The frame's key states, written by RaceScene and read by every Car. */
public final class CarSpec {

	public int keyState;
}
