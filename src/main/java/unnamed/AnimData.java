package unnamed;

import java.util.Vector;

/** Sprite animation data read by AnimationLoader from an .anu file and played by AnimatedSprite. */
public final class AnimData {
	public boolean imageBased;          // images cut per part (else one image per set, clipped when drawn)
	public short[] sequenceRanges;      // [first frame, last frame] per sequence
	public short[] frameTable;          // [command range, duration, dx, dy] per frame
	public short[] commandRanges;       // [first, last] command index per frame
	public short[] commands;            // [part, x, y, flags] per command
	public short[] imageRegions;        // [x, y, w, h] per part
	public short[] imageSetStart;       // first part index of each image set
	public Vector imageSets = new Vector(); // Image[] per set, or Image[][] when imageBased
	public int[] arcData;               // [w, h, start, arc, colour]
	public int[] lineData;              // [x2, y2, colour]
	public int[] rectData;              // [w, h, colour]
	public int[] roundRectData;         // [w, h, arcW, arcH, colour]

	public AnimData(boolean imageBased) {
		this.imageBased = imageBased;
	}
}
