/*
 * Shows a scrollable page of wrapped white help text under a title image, with pulsing up and down
 * arrows and an animated right soft key for leaving. The constructor wraps the text once into at
 * most 300 lines and builds an off-screen soft key bar. Each paint call draws everything and steps
 * the sprites, then applies the pressed keys, so a key shows its effect on the next frame. Once
 * the soft key is pressed, its animation plays to its last frame and then finished is set. The
 * ImageLoader methods tell AnimationLoader which image file backs each animation path.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen implements ImageLoader {

    private int bottomMargin;
    private int marginLeft;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    /**
     * Pixel offset of the text from its top; it starts at 0 and changes only in steps of
     * scrollStep.
     */
    private int scrollY;
    private int lineHeight;
    private int totalLines;
    /**
     * Height of the whole lines that fit in the text area, used as one page of scrolling.
     */
    private int scrollStep;
    /**
     * 0 when idle, 1 after scrolling up and 2 after scrolling down; drives the arrow nudge in
     * paint.
     */
    private int scrollDirection;
    private int pulseCounter;
    public boolean finished;

    /**
     * When true, finishing does not change the scene, which leaves the caller to react to
     * finished.
     */
    private boolean autoClose;
    private boolean softKeyPressed;
    private Font font;
    private String[] lines;
    private Image softKeyBar;
    private Image helpTitle;
    private PositionedSprite upArrow;
    private PositionedSprite downArrow;
    private PositionedSprite rightSoftKey;


    public HelpScreen(boolean autoClose) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        this.autoClose = autoClose;
        this.lines = new String[300];
        this.helpTitle = ResourceStore.loadImage("help_title");
        AnimData upData = AnimationLoader.loadAnimation("/arrow_up.anu", true, this);
        this.upArrow = new PositionedSprite(upData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.upArrow.setSequence(0);
        this.upArrow.loopFrame = 0;
        AnimData downData = AnimationLoader.loadAnimation("/arrow_down.anu", true, this);
        this.downArrow = new PositionedSprite(downData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.downArrow.setSequence(0);
        this.downArrow.loopFrame = 0;
        this.bottomMargin = 36;
        this.marginLeft = 5;
        this.textX = 5;
        this.textY = 65;
        this.textWidth = MainCanvas.screenWidth - this.marginLeft * 2;
        this.textHeight = MainCanvas.screenHeight - this.bottomMargin - this.textY;
        // Wrapping stops at 300 lines, the size of the lines array.
        this.totalLines = this.wrapText("0000000", MainCanvas.screenWidth - this.marginLeft * 2, 0, this.lines);
        // Integer division keeps only whole lines: a 100-pixel area with 14-pixel lines gives 7
        // lines and a step of 98.
        this.scrollStep = this.textHeight / this.font.getHeight() * this.font.getHeight();
        AnimData softKeyData = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        this.rightSoftKey = new PositionedSprite(softKeyData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.rightSoftKey.setSequence(0);
        this.rightSoftKey.loopFrame = -1;
        Image background = ResourceStore.loadImage("softkeybg");
        // The bar is drawn once into an 83 by 16 image and reused every frame: first the
        // background with transform code 2, then the label placed 20 pixels in from the right
        // edge.
        this.softKeyBar = Image.createImage(83, 16);
        Graphics barGraphics = this.softKeyBar.getGraphics();
        GraphicsUtil.drawImageRegion(barGraphics, background, 0, 0, background.getWidth(), background.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        MainCanvas.bitmapFont.drawWrapped(barGraphics, "返回", this.softKeyBar.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("返回"), 2, 40, this.softKeyBar.getHeight() - 2, false, 16777215);
    }

    public final void paint(Graphics g, int keys) {
        g.setFont(this.font);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(this.helpTitle, MainCanvas.screenWidth / 2, 22, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.softKeyBar, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        this.rightSoftKey.drawAt(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
        if (this.softKeyPressed) {
            // The screen closes only after the soft key animation reaches its last frame, so the
            // whole press animation is seen.
            if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
                if (!this.autoClose) {
                    MainCanvas.setScene((byte)6);
                }

                this.finished = true;
            }

            this.rightSoftKey.advance();
        }

        g.setClip(this.textX, this.textY, this.textWidth, this.textHeight);

        for(int line = 0; line < this.totalLines; ++line) {
            // Lines whose bottom lies above the scroll offset are skipped, and the loop stops at
            // the first line that starts below the visible area; the clip trims lines that are
            // only partly visible.
            if (line * this.lineHeight + this.lineHeight >= this.scrollY) {
                if (line * this.lineHeight > this.textHeight + this.scrollY) {
                    break;
                }

                g.setColor(16777215);
                g.drawString(this.lines[line], this.textX, this.textY + line * this.lineHeight - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int centerX = MainCanvas.screenWidth / 2;
        // Each pair holds the nudged position first and the resting one second; the up arrow moves
        // 5 pixels up and the down arrow 5 pixels down.
        int[] upPositions = new int[]{40, 45};
        int[] downPositions = new int[]{185, 180};
        // The down arrow rests at y 180 by default, at 220 on 320-wide screens and at 305 on
        // 240-wide ones.
        if (MainCanvas.screenWidth == 320) {
            downPositions[0] = 225;
            downPositions[1] = 220;
        } else if (MainCanvas.screenWidth == 240) {
            downPositions[0] = 310;
            downPositions[1] = 305;
        }

        int downY = downPositions[1];
        int upY = upPositions[1];
        // The arrow of the last scroll direction is nudged for two frames.
        if (this.scrollDirection == 1) {
            upY = upPositions[0];
            // Counter trace: at 0 and 1 the nudged position is drawn; at 2 the rest position
            // returns, the direction clears and the increment below leaves the counter at 0.
            if (this.pulseCounter >= 2) {
                upY = upPositions[1];
                this.scrollDirection = 0;
                this.pulseCounter = -1;
            }

            ++this.pulseCounter;
        } else if (this.scrollDirection == 2) {
            downY = downPositions[0];
            if (this.pulseCounter >= 2) {
                downY = downPositions[1];
                this.scrollDirection = 0;
                this.pulseCounter = -1;
            }

            ++this.pulseCounter;
        }

        this.upArrow.drawAt(g, centerX, upY);
        this.downArrow.drawAt(g, centerX, downY);
        this.upArrow.advance();
        this.downArrow.advance();
        this.handleKeys(keys);
    }

    private void handleKeys(int keys) {
        // Bit 4096 scrolls up one page and never goes below offset 0, because offsets are
        // multiples of the step; the direction is set even at the top, so the arrow still nudges.
        if ((keys & 4096) != 0) {
            GameCanvasBase.resetKeys();
            if (this.scrollY > 0) {
                this.scrollY -= this.scrollStep;
            }

            this.scrollDirection = 1;
        }

        if ((keys & 8192) != 0) {
            GameCanvasBase.resetKeys();
            // Scrolls down only while the next offset still lies inside the text: with 20 lines of
            // 14 pixels (280) and a step of 98, the offsets go 0, 98, 196 and stop.
            if (this.scrollY + this.scrollStep < this.totalLines * this.lineHeight) {
                this.scrollY += this.scrollStep;
            }

            this.scrollDirection = 2;
        }

        // Bit 8388608 starts the soft key animation, and paint ends the screen once that animation
        // completes.
        if ((keys & 8388608) != 0) {
            GameCanvasBase.resetKeys();
            this.softKeyPressed = true;
        }

        // These other keys only trigger resetKeys and change nothing on this screen.
        if ((keys & 4259840) != 0) {
            GameCanvasBase.resetKeys();
        }

    }

    public final void onPointerPressed(int x, int y) {
        // Taps in fixed boxes (x 111 to 129, with y 31 to 54 or 296 to 319) act as the up and down
        // keys, whatever the screen size.
        if (x > 110 && x < 130 && y > 30 && y < 55) {
            this.handleKeys(4096);
        } else if (x > 110 && x < 130 && y > 295 && y < 320) {
            this.handleKeys(8192);
        }
    }

    /**
     * Grows a substring from start one character at a time and measures it with the screen font,
     * with carriage returns shown as spaces. A line is stored when it reaches maxWidth or a
     * newline follows, and the text left after the loop becomes the last line. Returns the number
     * of lines stored.
     */
    private int wrapText(String text, int maxWidth, int offset, String[] output) {
        int lineCount = 0;
        int width = 0;
        int end = 0;
        int start = 0;
        boolean newline = false;

        for(; end <= text.length() && end >= 0; ++end) {
            String line = text.substring(start, end).replace('\r', ' ');
            if ((width = this.font.stringWidth(line)) > maxWidth) {
                // When the new character overflows, it is dropped and end steps back so that it
                // starts the next line: with room for five characters, "abcdef" gives "abcde" and
                // then "f".
                --end;
                line = line.substring(0, line.length() - 1);
            }

            if (end < text.length()) {
                newline = text.substring(end, end + 1).equals("\n");
            }

            if (width >= maxWidth || newline) {
                output[lineCount] = line;
                start = end;
                ++lineCount;
            }

            // The newline itself is skipped, so it appears in neither line.
            if (newline) {
                ++start;
                ++end;
            }

            // Stops early once output is full, leaving the rest of the text unwrapped.
            if (lineCount >= output.length) {
                return lineCount;
            }
        }

        // The loop exits with end one past the text length, so end - 1 marks the text end; the
        // remainder is kept only when it is non-empty.
        if (width < maxWidth && end > start + 1) {
            output[lineCount] = text.substring(start, end - 1);
            ++lineCount;
        }

        return lineCount;
    }

    private static String resolveImagePath(String animPath) {
        String path = null;
        // Both arrow animations draw from the same image file; any other path returns null.
        if (animPath.equals("/arrow_up.anu") || animPath.equals("/arrow_down.anu")) {
            path = "/arrow_down.png";
        }

        if (animPath.equals("/UI_RightSoft.anu")) {
            path = "/softkey.png";
        }

        return path;
    }


    /**
     * Sequence and frame are ignored, and the whole image for the path is loaded.
     */
    public final Image[] loadImages(String animPath, int sequence, int frame) {
        String path = resolveImagePath(animPath);
        return AnimationLoader.loadImage(path);
    }

    /**
     * Loads only the given rectangle of the image behind the animation path.
     */
    public final Image[] loadImageTiles(String animPath, int sequence, int x, int y, int width, int height, int frame) {
        String filename = resolveImagePath(animPath);
        return AnimationLoader.loadCropped(filename, x, y, width, height);
    }
}
