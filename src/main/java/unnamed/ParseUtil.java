package unnamed;

public final class ParseUtil {
	/** The number in the text, or def where the text is not a number. */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
