/*
 * Parallel arrays: each index pairs a bundled audio file name with its MIME type, so both must
 * keep the same order and length.
 */
package unnamed;

public interface AudioResources
{
	static String[] resourceNames =
	{	
		"logo.mid", 	// LogoTheme
		"background.mid", 	// BackgroundTheme
		"collision.wav",
		"slide.wav"
	};
	
	static String[] mimeTypes =
	{
		"audio/midi",		// LogoTheme
		"audio/midi",		// BackgroundTheme
		"audio/wav",
		"audio/wav"
	};
}
