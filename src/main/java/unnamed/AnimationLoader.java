/*
 * Loads images and a binary animation format for the LCDUI renderer. loadAnimation reads the
 * stream section by section into flat short and int arrays on an AnimData. For each image group it
 * asks the supplied ImageLoader for images, either once per region when loadImages is true or once
 * per group otherwise. Loaders may call back into loadCropped, which keeps decoded source images
 * in two parallel static Vectors keyed by path. Those caches are emptied at the end of each
 * successful loadAnimation, so reuse only spans the loader calls of one parse.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AnimationLoader {
    /**
     * Parallel to pathCache: the image at index i was loaded from the path at index i, so both
     * Vectors must be added to and cleared together.
     */
    private static Vector imageCache = new Vector();
    private static Vector pathCache = new Vector();

    /**
     * Returns a three-slot array whose slot 0 holds the given region of the source image and whose
     * other slots stay null. The source is decoded once per normalized path and then reused from
     * the cache, so "a.png" and "/a.png" share one entry.
     */
    public static Image[] loadCropped(String path, int x, int y, int width, int height) {
        int index;
        Image source = null;
        // Normalizes to an absolute resource path before both the cache lookup and the load, so
        // the cache key matches.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if ((index = indexOfPath(path)) != -1) {
            source = (Image) imageCache.elementAt(index);
        } else {
            source = ResourceStore.loadImage(path);
            pathCache.addElement(path);
            imageCache.addElement(source);
        }
        Image[] result = new Image[3];
        result[0] = Image.createImage(source, x, y, width, height, 0);
        return result;
    }

    /**
     * Linear search using equals; returns -1 when the path is not cached.
     */
    private static int indexOfPath(String path) {
        for (int index = 0; index < pathCache.size(); index++) {
            if (path.equals(pathCache.elementAt(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Unlike loadCropped, this skips the cache and loads on every call; the full image goes in
     * slot 0 of a three-slot array.
     */
    public static Image[] loadImage(String path) {
        Image source = null;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        source = ResourceStore.loadImage(path);
        Image[] result = new Image[3];
        result[0] = source;
        return result;
    }

    /**
     * Returns null if any read fails, and the stream is closed either way. AnimData fields are
     * filled only after every section has been read.
     */
    public static AnimData loadAnimation(String path, boolean loadImages, ImageLoader imageLoader) {
        if (imageLoader == null) {
            throw new IllegalArgumentException("Image Loader cannot be null");
        }
        AnimData data = new AnimData(loadImages);
        DataInputStream in = new DataInputStream(ResourceStore.openStream(path));
        short[] sequences;
        short[] frameEntries;
        short[] cells;
        short[] cellRanges;
        short[] imageRegions;
        short[] groupOffsets;
        int[] arcs;
        int[] lines;
        int[] rects;
        int[] roundRects;
        try {
            // Skips a leading short and a UTF string, neither of which is kept.
            in.readShort();
            in.readUTF();
            int sequenceCount = in.readByte();
            // Two shorts per sequence, stored as consecutive pairs.
            sequences = new short[sequenceCount << 1];
            for (int index = 0; index < sequenceCount; index++) {
                sequences[index * 2] = in.readShort();
                sequences[index * 2 + 1] = in.readShort();
            }
            int frameCount = in.readShort();
            // Each frame becomes four shorts: a short, a byte widened to short, then two shorts.
            frameEntries = new short[frameCount << 2];
            for (int index = 0; index < frameCount; index++) {
                frameEntries[index * 4] = in.readShort();
                frameEntries[index * 4 + 1] = in.readByte();
                frameEntries[index * 4 + 2] = in.readShort();
                frameEntries[index * 4 + 3] = in.readShort();
            }
            // This count is the total number of stored values, not of cells, so it sizes cells
            // directly.
            int cellValueCount = in.readShort();
            // each cell is stored as four values
            int cellTupleCount = cellValueCount >> 2;
            cells = new short[cellValueCount];
            int rangeCount = in.readShort();
            short cellCursor = 0;
            cellRanges = new short[rangeCount << 1];
            // cellRanges holds, per range, the first and last index into cells, both inclusive.
            // Example: ranges of 2 and 1 cells give the pairs (0,7) and (8,11). An empty range
            // gets an end one below its start.
            for (int rangeIndex = 0; rangeIndex < rangeCount; rangeIndex++) {
                cellRanges[rangeIndex * 2] = cellCursor;
                int cellCount = in.readShort();
                for (int index = 0; index < cellCount; index++) {
                    cells[cellCursor++] = in.readShort();
                    cells[cellCursor++] = in.readShort();
                    cells[cellCursor++] = in.readShort();
                    // The fourth value is the flag byte, read signed and then widened.
                    cells[cellCursor++] = in.readByte();
                }
                cellRanges[rangeIndex * 2 + 1] = (short) (cellCursor - 1);
            }
            // Cells must be fully read before this point, because the image masks below scan them.
            int regionCount = in.readShort();
            int groupCount = in.readByte();
            imageRegions = new short[regionCount << 2];
            short regionCursor = 0;
            groupOffsets = new short[groupCount];
            short partStart = 0;
            int groupIndex;
            for (groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                // groupOffsets records how many parts precede this group, so a global part number
                // minus the offset gives the part's index within its group.
                groupOffsets[groupIndex] = partStart;
                int partCount = in.readShort();
                Image[][] frameImages = new Image[partCount][];
                int partIndex;
                for (partIndex = 0; partIndex < partCount; partIndex++) {
                    short sourceU;
                    short sourceV;
                    short sourceW;
                    short sourceH;
                    sourceU = imageRegions[regionCursor++] = in.readShort();
                    sourceV = imageRegions[regionCursor++] = in.readShort();
                    sourceW = imageRegions[regionCursor++] = in.readShort();
                    sourceH = imageRegions[regionCursor++] = in.readShort();
                    if (loadImages) {
                        byte mask = 0;
                        // Builds this part's mask from every cell that draws it. Flag bits 3 to 7
                        // name the group, and only cells with bit 0 clear contribute bits 1 and 2.
                        // Example: flags 10 and 12 (group 1, low bits 010 and 100) give mask 6,
                        // which is passed as 3 after the shift.
                        for (int valueIndex = 0; valueIndex < cellTupleCount; valueIndex++) {
                            short part = cells[valueIndex * 4];
                            short flag = cells[valueIndex * 4 + 3];
                            byte imageSet = (byte) ((flag & 248) >> 3);
                            int adjustedPart = part - groupOffsets[imageSet];
                            if (adjustedPart == partIndex && (flag & 1) == 0 && imageSet == groupIndex) {
                                mask |= (byte) (flag & 7);
                            }
                        }
                        frameImages[partIndex] = imageLoader.loadImageTiles(path, groupIndex, sourceU, sourceV, sourceW, sourceH, (byte) (mask >> 1));
                    }
                }
                partStart += partCount;
                // Without per-region loading, one loader call per group gets a mask gathered from
                // all of that group's cells, regardless of part.
                if (!loadImages) {
                    byte mask = 0;
                    for (int valueIndex = 0; valueIndex < cellTupleCount; valueIndex++) {
                        short flag = cells[valueIndex * 4 + 3];
                        byte imageSet = (byte) ((flag & 248) >> 3);
                        if ((flag & 1) == 0 && imageSet == groupIndex) {
                            mask |= (byte) (flag & 7);
                        }
                    }
                    // imageSets gets exactly one element per group, in group order, so the group
                    // index doubles as the imageSets index.
                    data.imageSets.addElement(imageLoader.loadImages(path, groupIndex, (byte) (mask >> 1)));
                } else {
                    data.imageSets.addElement(frameImages);
                }
            }
            // groupIndex is reused here as a plain loop counter for the shape sections.
            int arcCount = in.readShort();
            // Arcs and rounded rectangles take five ints each (four shorts, then an int); lines
            // and rectangles take three (two shorts, then an int).
            arcs = new int[arcCount * 5];
            for (groupIndex = 0; groupIndex < arcCount; groupIndex++) {
                arcs[groupIndex * 5] = in.readShort();
                arcs[groupIndex * 5 + 1] = in.readShort();
                arcs[groupIndex * 5 + 2] = in.readShort();
                arcs[groupIndex * 5 + 3] = in.readShort();
                arcs[groupIndex * 5 + 4] = in.readInt();
            }
            int lineCount = in.readShort();
            lines = new int[lineCount * 3];
            for (groupIndex = 0; groupIndex < lineCount; groupIndex++) {
                lines[groupIndex * 3] = in.readShort();
                lines[groupIndex * 3 + 1] = in.readShort();
                lines[groupIndex * 3 + 2] = in.readInt();
            }
            int rectCount = in.readShort();
            rects = new int[rectCount * 3];
            for (groupIndex = 0; groupIndex < rectCount; groupIndex++) {
                rects[groupIndex * 3] = in.readShort();
                rects[groupIndex * 3 + 1] = in.readShort();
                rects[groupIndex * 3 + 2] = in.readInt();
            }
            int roundRectCount = in.readShort();
            roundRects = new int[roundRectCount * 5];
            for (groupIndex = 0; groupIndex < roundRectCount; groupIndex++) {
                roundRects[groupIndex * 5] = in.readShort();
                roundRects[groupIndex * 5 + 1] = in.readShort();
                roundRects[groupIndex * 5 + 2] = in.readShort();
                roundRects[groupIndex * 5 + 3] = in.readShort();
                roundRects[groupIndex * 5 + 4] = in.readInt();
            }
            short colorCount = in.readShort();
            short[] colors = new short[colorCount << 1];
            for (groupIndex = 0; groupIndex < colorCount; groupIndex++) {
                colors[groupIndex * 2] = in.readShort();
                colors[groupIndex * 2 + 1] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
        data.sequenceRanges = sequences;
        data.frameTable = frameEntries;
        data.commandRanges = cellRanges;
        data.commands = cells;
        data.imageRegions = imageRegions;
        data.arcData = arcs;
        data.lineData = lines;
        data.rectData = rects;
        data.roundRectData = roundRects;
        data.imageSetStart = groupOffsets;
        // Clearing here drops the source images that loadCropped cached during this parse.
        pathCache.removeAllElements();
        imageCache.removeAllElements();
        return data;
    }
}
