/*
 * Plays frame animations built from rectangles cut out of one image, reading the rectangles,
 * frames and sequences from a binary file loaded alongside the image. The constructor loads and
 * parses everything, and setAnimation picks a sequence. Each draw call paints the current frame
 * and then advances a tick counter, moving to the next frame once that frame's duration is
 * reached. A frame is a list of parts, and each part names a source rectangle, flip flags and an
 * offset from the draw position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite2  {



    private Image image;
    /**
     * Number of frames in each animation sequence, indexed by animation.
     */
    private byte[] frameCount;
    /**
     * After loading, holds one array per animation of (frame index, duration in ticks) byte pairs.
     */
    private byte[][] frameData;
    /**
     * Per frame, four shorts per part: source rectangle index, flip flags, x offset and y offset.
     */
    private short[][] frameParts;
    /**
     * Four entries per rectangle (x, y, width, height), each read as 0 to 255.
     */
    private short[] sourceRects;
    private byte tick = 0;
    private byte frameIndex = 0;
    private int currentFrame = 0;
    public byte animation;
    /**
     * Starts at -1 so that the first setAnimation call, even with 0, resets the playback state.
     */
    private byte currentAnimation = -1;
    public boolean animationEnded;


    public final void setAnimation(int index) {
        // Repeating the same index leaves the playback position alone, so callers may set it on
        // every update without restarting the animation.
        if (this.currentAnimation != index) {
            this.animation = (byte)index;
            this.tick = 0;
            this.frameIndex = 0;
            this.currentFrame = this.getFrame(index, 0);
            this.currentAnimation = (byte)index;
            this.animationEnded = false;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        try {
            // An invalid frame, such as -1 from getFrame, throws here and the catch swallows it,
            // so nothing is drawn but the timing below still advances.
            short[] parts = this.frameParts[this.currentFrame];

            for(int i = 0; i < parts.length; i += 4) {
                // Rectangles are stored four shorts apart, so rectangle 3 reads entries 12 to 15.
                int rectIndex = (parts[i] & 0xffff) << 2;
                int flags = parts[i + 1] & 255;
                short srcX = this.sourceRects[rectIndex];
                short srcY = this.sourceRects[rectIndex + 1];
                short srcWidth = this.sourceRects[rectIndex + 2];
                short srcHeight = this.sourceRects[rectIndex + 3];
                boolean flipX = (flags & 1) != 0;
                boolean flipY = (flags & 2) != 0;
                int drawX = x + parts[i + 2];
                int drawY = y + parts[i + 3];
                // A flipped part is shifted back by its width or height so that the offset marks
                // its far edge: x 100, offset 10 and width 20 with flipX give drawX 90.
                drawX -= flipX ? srcWidth : 0;
                drawY -= flipY ? srcHeight : 0;
                // These codes equal the MIDP Sprite constants for mirror (2), mirror rotated 180
                // degrees (1, a vertical flip) and 180-degree rotation (3, both flips).
                int transform = 0;
                if (flipX && !flipY) {
                    transform = 2;
                } else if (!flipX && flipY) {
                    transform = 1;
                } else if (flipX && flipY) {
                    transform = 3;
                }

                GraphicsUtil.drawImageRegion(g, this.image, srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }

        byte anim = this.animation;
        // Stays true only for the one draw call in which the sequence wraps back to its first
        // frame.
        this.animationEnded = false;
        ++this.tick;
        // The second byte of each frame entry holds its duration in ticks.
        if (this.tick >= this.frameData[anim][(this.frameIndex << 1) + 1]) {
            // While the race is paused the index stays put, but the tick still resets below, so
            // the same frame starts its duration again.
            if (!RaceScene.racePaused) {
                ++this.frameIndex;
            }

            // Example: with 3 frames of duration 2, the wrap happens on the sixth draw after
            // setAnimation and returns to frame 0.
            if (this.frameIndex > this.frameCount[anim] - 1) {
                this.frameIndex = 0;
                this.animationEnded = true;
            }

            this.currentFrame = this.getFrame(anim, this.frameIndex);
            this.tick = 0;
        }
    }

    public AnimatedSprite2(String name) {
        try {
            // The image name gets ".png" appended, while the data path also gets a leading slash;
            // any failure leaves the fields unset.
            this.image = ResourceStore.loadImage((new StringBuffer()).append(name).append(".png").toString());
            ByteArrayInputStream stream = new ByteArrayInputStream(ResourceStore.loadBytes((new StringBuffer()).append("/").append(name).append(".bin").toString()));
            DataInputStream input = new DataInputStream(stream);
            this.load(input);
        } catch (Exception e) {
        }
    }

    private void load(DataInputStream input) {
        try {
            // Format: an unsigned 16-bit rectangle count, then four unsigned bytes per rectangle.
            int count = input.readUnsignedShort();
            this.sourceRects = new short[count << 2];

            for(int i = 0; i < count; ++i) {
                this.sourceRects[i * 4] = (short)(input.readByte() & 255);
                this.sourceRects[i * 4 + 1] = (short)(input.readByte() & 255);
                this.sourceRects[i * 4 + 2] = (short)(input.readByte() & 255);
                this.sourceRects[i * 4 + 3] = (short)(input.readByte() & 255);
            }

            // Next comes an unsigned 16-bit frame count, and for each frame an unsigned byte part
            // count followed by four signed 16-bit values per part.
            count = input.readUnsignedShort();
            this.frameParts = new short[count][];
            this.frameData = new byte[count][];

            for(int frame = 0; frame < count; ++frame) {
                int partCount = input.readUnsignedByte();
                this.frameParts[frame] = new short[partCount << 2];

                for(int j = 0; j < this.frameParts[frame].length; ++j) {
                    this.frameParts[frame][j] = input.readShort();
                }
            }

            // Last comes an unsigned 16-bit animation count, and for each animation an unsigned
            // byte frame count followed by two bytes per frame; frameData is rebuilt here with one
            // entry per animation.
            count = input.readUnsignedShort();
            this.frameCount = new byte[count];
            this.frameData = new byte[count][];

            for(int anim = 0; anim < count; ++anim) {
                int frames = input.readUnsignedByte();
                this.frameCount[anim] = (byte)frames;
                this.frameData[anim] = new byte[frames << 1];
                input.read(this.frameData[anim], 0, frames << 1);
            }
        } catch (Exception e) {
            // A read error stops parsing and keeps whatever arrays were filled up to that point.
            return;
        }
    }

    /**
     * Returns the frame number from the even byte of the pair, read unsigned as 0 to 255, or -1
     * when the animation or the position is out of range.
     */
    private int getFrame(int anim, int index) {
        if (anim >= 0 && anim < this.frameCount.length) {
            return index >= 0 && index < this.frameCount[anim] ? this.frameData[anim][index << 1] & 255 : -1;
        } else {
            return -1;
        }
    }
}
