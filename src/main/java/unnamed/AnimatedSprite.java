/*
 * Plays frame-based animations from an AnimData table set and draws each frame as a list of image
 * and shape elements. setSequence picks a sequence and setFrame picks a frame within it. advance
 * counts ticks, steps frames, then loops or stops at the end, and reports each new frame's
 * displacement through move. paint walks the current frame's command list. Subclasses supply the
 * position, the movement and a transform (0 none, 1 mirror along x, 2 mirror along y); both
 * advance and paint use it to flip offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedSprite {
   private AnimData data;  // Reference to AnimData containing animation data
   private int sequence;  // The ID of the current animation sequence
   public int frame;      // The current frame within the current sequence
   public int frameCount; // Number of frames in the current sequence
   /**
    * Frame index that advance goes back to after the sequence's last frame. A negative value makes
    * the sprite stop on its last frame, which callers detect by comparing frame with frameCount -
    * 1.
    */
   public int loopFrame;
   private int tick;      // Ticks spent on the current frame (the frame advances once it reaches the frame's duration)
   /**
    * Index of the current frame's pair in data.commandRanges. setFrame copies it from the frame's
    * first frameTable entry, and paint reads it.
    */
   private int frameStart;
   int fadePercent;  // When > 0, images are drawn faded by this amount
   /**
    * Last faded image made by GraphicsUtil.fadeImage during image-based drawing.
    */
   private Image fadedImage = null;
   

   public AnimatedSprite(AnimData data) {
      this.data = data;
   }

   public final void setSequence(int s) {
      sequence = s;
      // Doubling s gives the offset of the sequence's pair in sequenceRanges, which holds its
      // first and last absolute frame indices, both inclusive; e.g. a pair 3, 7 gives frameCount
      // 5.
      s <<= 1;
      frameCount = (data.sequenceRanges[s + 1] - data.sequenceRanges[s]) + 1;
      setFrame(0);
   }

   public final int getFrameCount() {
      return frameCount;
   }

   public final int getFrame() {
      return frame;
   }

   /**
    * Takes a frame index relative to the current sequence and resets the tick count. No range
    * check is made, so f has to lie within 0 to frameCount - 1.
    */
   public final void setFrame(int f) {
      frame = f;
      tick = 0;
      // frameTable has four entries per absolute frame: command-range index, duration in ticks,
      // and the x and y displacement applied on entering the frame. E.g. sequence start 3 and f 2
      // give absolute frame 5, whose first entry is frameTable[20].
      f = data.sequenceRanges[(sequence << 1)] + f;
      frameStart = data.frameTable[f << 2];
   }

   /**
    * Each call is one tick. It only counts until the current frame's duration is reached, then
    * moves to the next frame (or the loop frame) and calls move with that new frame's
    * displacement.
    */
   public final void advance() {
	   int f = data.sequenceRanges[(sequence << 1)] + frame;
	   int duration = data.frameTable[(f << 2) + 1];
	   
	   /* If it haven't been at least {frame duration} ticks, we're done. */
	   if (tick < duration) {
	      ++tick;
	      return;
	   }

	   /* Reached the end of the sequence: loop back to loopFrame, or stay on the last frame if it is negative. */
	   if ((frame >= (frameCount - 1))) {
		   
		   // Returning here also skips the tick increment. Once the last frame's time is up, every
		   // later call ends at this line and the sprite stays on that frame.
		   if(loopFrame<0) return;
		   
	      frame = loopFrame - 1; // -1, to take into account the increment following this block
	   }

	   // With frameCount 4 and loopFrame 1, leaving frame 3 sets frame to 0 above and then calls
	   // setFrame(1). setFrame also loads the new frame's frameStart for paint.
	   setFrame(frame + 1);

	   // frame now holds the new frame, so the displacement read here belongs to the frame just
	   // entered, not the one left.
	   int offset = data.sequenceRanges[(sequence << 1)] + frame;
	   short xIncrement = data.frameTable[(offset << 2) + 2];
	   short yIncrement = data.frameTable[(offset << 2) + 3];
	   // Displacements follow the mirroring: transform 1 negates x and transform 2 negates y, so a
	   // mirrored sprite moves the opposite way.
	   this.move(getTransform() == 1 ? -xIncrement : xIncrement, getTransform() == 2 ? -yIncrement : yIncrement);

	   // setFrame zeroed tick, so this counts the advancing call as the new frame's first tick.
	   ++tick;
	}

   /**
    * Draws the elements listed for the current frame, each placed relative to getX and getY and
    * mirrored by getTransform. The caller's clip is saved first.
    */
   public final void paint(Graphics g) {
      // commandRanges holds a start and end offset into commands for each frame. Each element
      // takes four entries: part index, x offset, y offset and flags.
      int cmdOffset = data.commandRanges[(frameStart << 1)];
      int cmdEnd = data.commandRanges[(frameStart << 1) + 1];
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldWidth = g.getClipWidth();
      int oldHeight = g.getClipHeight();
      while (cmdOffset < cmdEnd) {
         short part = data.commands[cmdOffset++];
         int xoff = data.commands[cmdOffset++];
         int yoff = data.commands[cmdOffset++];
         byte flags = (byte) data.commands[cmdOffset++];
         // Bit 0 clear marks an image element. When it is set, the whole flags value names a shape
         // kind, handled in the switch below.
         if ((flags & 0x01) == 0) {
            /* Image element: bits 3-7 select the image set, bits 1-2 hold the element's own flip */
            byte imageSet = (byte) ((flags & 0xF8) >> 3);
            byte origFlip = (byte) ((flags & 0x7) >> 1);
			// imageRegions has four entries per part: the region's x, y, width and height within
			// its source sheet.
			int tableOffset = part << 2;
			int x = data.imageRegions[tableOffset++];
			int y = data.imageRegions[tableOffset++];
			short width = data.imageRegions[tableOffset++];
			short height = data.imageRegions[tableOffset];
			byte transform = this.getTransform();
			byte flip;
			// Equal flips cancel out, including both being zero. When exactly one is nonzero,
			// their sum equals that one, so flip stays within 0 to 2.
			if (origFlip == transform) {
			   flip = 0;
			} else if (origFlip != 0 && transform != 0) {
			   System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
			   // continue bypasses the clip restore at the end of the loop, so it is done here
			   // before skipping the element.
			   g.setClip(oldClipX, oldClipY, oldWidth, oldHeight);
			   continue;
			} else {
			   flip = (byte) (origFlip + transform);
			}
			// Mirrors the element's whole box about the sprite origin, not just its corner: xoff 5
			// with width 10 covers 5 to 15, and after the flip covers -15 to -5.
			if (transform == 1)
			       xoff = -xoff - width;
			    else if (transform == 2)
			       yoff = -yoff - height;

			    if (data.imageBased) {
			       // In image-based data each set holds one entry per part, indexed by part minus
			       // the set's first part; only the first image of each entry is drawn.
			       Image[][] images = (Image[][]) data.imageSets.elementAt(imageSet);
			       Image image = images[part - data.imageSetStart[imageSet]][0];
			       int drawX = xoff + getX();
			       int drawY = yoff + getY();
			       if (fadePercent > 0) {
			          // When the stored faded image is not this element's image, a faded copy is
			          // made, stored in fadedImage and drawn in place of the original.
			          if (fadedImage != image) {
			             fadedImage = GraphicsUtil.fadeImage(image, fadePercent);
			             image = fadedImage;
			          }
			          switch (flip) {
			          case 0:
			             g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			             break;
			          case 1:
			             GraphicsUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, drawY, 0);
			             break;
			          case 2:
			             GraphicsUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, drawX, drawY, 0);
			             break;
			          }
			       } else {
			          switch (flip) {
			          case 0:
			             g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			             break;
			          case 1:
			             GraphicsUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, drawY, 0);
			             break;
			          case 2:
			             GraphicsUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, drawX, drawY, 0);
			             break;
			          }
			       }
			    } else {
			       /* Non-image based, regions */
			       Image[] setImages = (Image[]) data.imageSets.elementAt(imageSet);
			       
			       // Non-image data cuts regions from one sheet per set. For a flipped region the
			       // origin is mirrored within the sheet, e.g. sheet width 100, x 10 and width 20
			       // give x 70.
			       if (flip == 1) {
			          x = setImages[0].getWidth() - width - x;
			       } else if (flip == 2) {
			          y = setImages[0].getHeight() - height - y;
			       }
			       int drawX = xoff + getX();
			       int drawY = yoff + getY();
			       if (fadePercent > 0) {
			          // When fading, the set's image at index flip is drawn whole, shifted up and
			          // left by the region's origin so the region's top-left corner lands at
			          // drawX, drawY.
			          GraphicsUtil.drawFadedImage(g, drawX - x, drawY - y, setImages[flip], fadePercent, Graphics.TOP | Graphics.LEFT);
			       } else {
			          Image src = setImages[0];
			          switch (flip) {
			          case 0:
			             GraphicsUtil.drawImageAnchored(g, drawX, drawY, src, x, y, width, height, 0);
			             break;
			          case 1:
			             GraphicsUtil.drawImageRegion(g, src, src.getWidth() - x - width, y, width, height, 2, drawX, drawY, 0);
			             break;
			          case 2:
			             GraphicsUtil.drawImageRegion(g, src, x, src.getHeight() - y - height, width, height, 1, drawX, drawY, 0);
			             break;
			          }
			       }
			    }
            
         } else {
            // Shape kinds are the odd flag values, and each filled variant is its outline code
            // plus 2. part indexes the matching data array with a fixed stride: 5 for arcs and
            // round rectangles, 3 for lines and rectangles.
            switch (flags) {
            case 1: /* Arc */
            case 3: /* Filled Arc */ {
                        // Per part: width, height, start angle, arc angle and color, passed
                        // straight to drawArc or fillArc.
                        int offset = part * 5;
                        int w = data.arcData[offset];
                        int h = data.arcData[offset + 1];
                        int start = data.arcData[offset + 2];
                        int arc = data.arcData[offset + 3];
                        int c = data.arcData[offset + 4];
                        boolean filled = (flags == 3);
                        int x1 = xoff;
                        int y1 = yoff;

                        if (this.getTransform() == 1) {
                           x1 = -x1 - w;
                        } else if (this.getTransform() == 2) {
                           y1 = -y1 - h;
                        }

                        x1 += getX();
                        y1 += getY();
                        g.setColor(c);
                        if (filled) {
                           g.fillArc(x1, y1, w, h, start, arc);
                        } else {
                           g.drawArc(x1, y1, w, h, start, arc);
                        }
                     }
                     break;

            case 5: /* Line */ {
                        // lineData gives the second endpoint relative to the sprite position (not
                        // to xoff) plus a color. Mirroring negates both endpoints, since a line
                        // has no width to shift by.
                        int offset = part * 3;
                        int x2 = data.lineData[offset];
                        int y2 = data.lineData[offset + 1];
                        int c = data.lineData[offset + 2];
                        int x1 = xoff;
                        int y1 = yoff;

                        if (this.getTransform() == 1) {
                           x1 = -x1;
                           x2 = -x2;
                        } else if (this.getTransform() == 2) {
                           y1 = -y1;
                           y2 = -y2;
                        }

                        x1 += getX();
                        x2 += getX();
                        y1 += getY();
                        y2 += getY();
                        g.setColor(c);
                        g.drawLine(x1, y1, x2, y2);
                     }
                     break;

            case 7: /* Rect */
            case 9: /* Filled Rect */ {
                        int offset = part * 3;
                        int w = data.rectData[offset];
                        int h = data.rectData[offset + 1];
                        int c = data.rectData[offset + 2];
                        boolean filled = (flags == 9);
                        int x1 = xoff;
                        int y1 = yoff;

                        g.setColor(c);
                        if (this.getTransform() == 1) {
                           x1 = -x1 - w;
                        } else if (this.getTransform() == 2) {
                           y1 = -y1 - h;
                        }

                        x1 += getX();
                        y1 += getY();
                        if (filled) {
                           g.fillRect(x1, y1, w, h);
                        } else {
                           g.drawRect(x1, y1, w, h);
                        }
                     }
                     break;

            case 11: /* Round Rect */
            case 13: /* Filled Round Rect */ {
                         int offset = part * 5;
                         int w = data.roundRectData[offset];
                         int h = data.roundRectData[offset + 1];
                         int aw = data.roundRectData[offset + 2];
                         int ah = data.roundRectData[offset + 3];
                         int c = data.roundRectData[offset + 4];
                         boolean filled = (flags == 13);
                         int x1 = xoff;
                         int y1 = yoff;

                         if (this.getTransform() == 1) {
                            x1 = -x1 - w;
                         } else if (this.getTransform() == 2) {
                            y1 = -y1 - h;
                         }

                         x1 += getX();
                         y1 += getY();
                         g.setColor(c);
                         if (filled) {
                            g.fillRoundRect(x1, y1, w, h, aw, ah);
                         } else {
                            g.drawRoundRect(x1, y1, w, h, aw, ah);
                         }
                      }
                      break;
            }
         }
         // Restores the clip after every element, so a clip changed while drawing one element does
         // not cut off the next.
         g.setClip(oldClipX, oldClipY, oldWidth, oldHeight);
      }
   }

   // Abstract methods
   protected abstract int getX();
   protected abstract int getY();
   /**
    * Receives the frame displacement from advance, already negated for the transform.
    */
   protected abstract void move(int xoff, int yoff);
   /**
    * advance and paint act on 1 (negate x) and 2 (negate y). In paint, an element with its own
    * different nonzero flip is skipped.
    */
   protected abstract byte getTransform();
}
