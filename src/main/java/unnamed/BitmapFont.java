/*
 * Draws text with a bitmap font loaded from a resource, where each glyph is a block of packed
 * one-bit pixels keyed by its character. The constructor fills glyphMap through load, and then
 * drawGlyphs plots a string pixel by pixel, falling back to the system font for characters that
 * have no glyph. drawWrapped splits text into fixed-count lines and draws them straight to the
 * target. drawWrappedCached renders into an offscreen image, keeps it in imageCache under a key
 * built from its arguments, and reuses it on later calls until clear() is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public Hashtable imageCache;

    /**
     * Reads two bytes as an unsigned little-endian value, adding 256 to each negative signed byte;
     * for example, bytes 0x34 then 0x12 give 0x1234, which is 4660.
     */
    private final short readLittleShort(DataInputStream dis)
        throws IOException
    {
        int low = dis.readByte();
        if(low < 0)
            low += 256;
        int hi = dis.readByte();
        if(hi < 0)
            hi += 256;
        short value = (short)(low + (hi << 8));
        return value;
    }

    /**
     * The header is read in a fixed order: glyph count, charWidth, lineHeight, glyphSize,
     * asciiWidth, one skipped byte, asciiGlyphSize, then four more bytes. Any exception is printed
     * and swallowed, so glyphMap keeps whatever was loaded before the failure.
     */
    private final void load(String res)
    {
        try
        {
            InputStream is = ResourceStore.openStream(res);
            DataInputStream dis = new DataInputStream(is);
            short length = readLittleShort(dis);
            System.out.println((new StringBuffer()).append("\u5B57\u5E93\u4E2D\u5171\uFF1A").append(length).append("\u4E2A\u5B57").toString());
            charWidth = dis.readByte();
            lineHeight = dis.readByte();
            glyphSize = readLittleShort(dis);
            asciiWidth = dis.readByte();
            dis.readByte();
            asciiGlyphSize = readLittleShort(dis);
            // 32-bit little-endian header value, read but not used
            int headerValue = dis.readByte();
            int secondByte = dis.readByte();
            headerValue += secondByte << 8;
            headerValue += dis.readByte() << 16;
            headerValue += dis.readByte() << 24;
            for(int j = 0; j < length; j++)
            {
                byte buf[] = new byte[2];
                buf[0] = dis.readByte();
                buf[1] = dis.readByte();
                // Each entry starts with a two-byte code converted by GraphicsUtil.decodeChars.
                // Characters below 128 use the asciiGlyphSize byte count, and all others use
                // glyphSize.
                String glyphText = GraphicsUtil.decodeChars(buf);
                char c = glyphText.charAt(0);
                int glyphBytes = glyphSize;
                if(c < '\200')
                    glyphBytes = asciiGlyphSize;
                byte glyph[] = new byte[glyphBytes];
                dis.readFully(glyph);
                glyphMap.put(new Character(c), glyph);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final int getCharWidth(char c)
    {
        int pixelWidth = charWidth;
        if(c < '\200')
            pixelWidth = asciiWidth;
        return pixelWidth;
    }

    public final void clear()
    {
        imageCache.clear();
    }

    /**
     * Gives the same total as the advances in drawGlyphs: asciiWidth per character below 128,
     * charWidth+1 for each other character. With asciiWidth 6 and charWidth 12, "a" followed by
     * one wide character gives 6+13=19.
     */
    public final int measureWidth(String str)
    {
        int textWidth = 0;
        for(int i = 0; i < str.length(); i++)
        {
            char curChar = str.charAt(i);
            int characterWidth = getCharWidth(curChar);
            if(curChar < '\200')
                characterWidth--; // narrow glyphs are drawn asciiWidth apart, as in drawGlyphs
            textWidth += characterWidth + 1;
        }

        return textWidth;
    }

    private final void drawGlyphs(Graphics g, String text, int x, int y)
    {
        if(text == null)
            return;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            byte data[] = (byte[])glyphMap.get(new Character(c));
            if(data == null)
            {
                // The fallback sets the font on the caller's Graphics and leaves it set.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            } else
            {
                // glyph bits are packed MSB first, row by row, one pixel per bit
                int curByteIndex = 0;
                byte curByte = data[0];
                int bitMask = 128;
                int bitCounter = 0;
                int addX = 0;
                int addY = 0;
                // Rows wrap after glyphWidth pixels, not at byte edges, so rows run on across
                // bytes. At width 12, row 0 uses all of byte 0 and the top four bits of byte 1,
                // and row 1 starts at bit 4 of byte 1. Drawing stops once every byte is consumed.
                int glyphWidth = getCharWidth(c);
                do
                {
                    // Because >> binds tighter than &, this tests the single bit selected by
                    // bitCounter, starting from the most significant bit.
                    boolean bitSet = (curByte & bitMask >> bitCounter % 8) != 0;
                    if(bitSet)
                        g.drawLine(x + addX, y + addY, x + addX, y + addY);
                    addX++;
                    bitCounter++;
                    if(addX == glyphWidth)
                    {
                        addX = 0;
                        addY++;
                    }
                    if(bitCounter == 8)
                    {
                        curByteIndex++;
                        bitCounter = 0;
                    }
                    if(curByteIndex >= data.length)
                        break;
                    curByte = data[curByteIndex];
                } while(true);
            }
            int interval = 1;
            int w = charWidth;
            if(c < '\200')
                w = asciiWidth - interval;
            x += w + interval;
        }

    }

    /**
     * Lines are split by character count, not by pixel width: charsPerLine is width/charWidth-1,
     * and every line except the last takes exactly that many characters. With width 120 and
     * charWidth 12 that is 9 per line.
     */
    public final void drawWrapped(Graphics g, String text, int x, int y, int width, int height, boolean shadow, int color)
    {
        if(text == null)
            return;
        int lineCount = 0;
        int charsPerLine = 0;
        charsPerLine = width / charWidth;
        charsPerLine--;
        lineCount = GraphicsUtil.divideRoundUp(text.length(), charsPerLine);
        int lineStep = lineHeight + 4;
        // Centers the block vertically; for example, lineHeight 12 gives a step of 16, and 3 lines
        // in height 80 move y down by (80-48)/2=16.
        y += (height - lineCount * lineStep) / 2;
        for(int i = 0; i < lineCount; i++)
        {
            String line = null;
            if(i < lineCount - 1)
                line = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            else
                line = text.substring(i * charsPerLine);
            // Draws a black copy offset by one pixel right and down first, so the colored pass
            // sits on top of it.
            g.setColor(0);
            drawGlyphs(g, line, x + 1, y + 1);
            g.setColor(color);
            drawGlyphs(g, line, x, y);
            y += lineStep;
        }

    }

    public BitmapFont(String resFile)
    {
        imageCache = new Hashtable();
        // glyphMap must exist before load runs, because load stores into it.
        glyphMap = new Hashtable();
        load(resFile);
    }

    public final void drawWrappedCached(Graphics g, String text, int x, int y, int width, int height, boolean shadow, int color, int glowSize)
    {
        if(text == null)
            return;
        Image img = (Image)imageCache.get((new StringBuffer()).append(text).append("_").append(width).append("_").append(height).append("_").append(shadow).append("_").append(color).toString());
        if(img != null)
        {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The image is two pixels wider than width so the passes at x 0 through 2 fit. It is
        // filled with 16711935, the same value later passed to makeColorTransparent.
        img = Image.createImage(width + 2, height);
        int savedColor = g.getColor();
        Graphics ig = img.getGraphics();
        ig.setColor(16711935);
        ig.fillRect(0, 0, img.getWidth(), img.getHeight());
        ig.setColor(savedColor);
        int lineCount = 0;
        int charsPerLine = 0;
        // Text whose measured width fits becomes a single line; otherwise the count per line
        // matches drawWrapped.
        charsPerLine = width >= measureWidth(text) ? text.length() : width / charWidth - 1;
        lineCount = GraphicsUtil.divideRoundUp(text.length(), charsPerLine);
        int lineStep = lineHeight + 4;
        int yExtraOffset = (height - lineCount * lineStep) / 2;
        // Starting one pixel lower leaves room for the pass drawn at yOffset-1.
        int yOffset = yExtraOffset + 1;
        for(int i = 0; i < lineCount; i++)
        {
            String line = null;
            if(i < lineCount - 1)
                line = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            else
                line = text.substring(i * charsPerLine);
            // Without shadow, a single black copy is offset down and right. With shadow, four
            // black copies around the center form an outline before the colored pass.
            if(!shadow)
            {
                ig.setColor(0);
                drawGlyphs(ig, line, 2, yOffset + 1);
                ig.setColor(color);
                drawGlyphs(ig, line, 1, yOffset);
            } else
            {
                ig.setColor(0);
                drawGlyphs(ig, line, 2, yOffset);
                drawGlyphs(ig, line, 1, yOffset + 1);
                drawGlyphs(ig, line, 0, yOffset);
                drawGlyphs(ig, line, 1, yOffset - 1);
                ig.setColor(color);
                drawGlyphs(ig, line, 1, yOffset);
            }
            yOffset += lineStep;
        }

        img = GraphicsUtil.makeColorTransparent(img, 0, 16711935);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        imageCache.put((new StringBuffer()).append(text).append("_").append(width).append("_").append(height).append("_").append(shadow).append("_").append(color).toString(), img);
    }

    /**
     * Maps each Character to its packed glyph bits; characters not in it are drawn with the system
     * font.
     */
    private Hashtable glyphMap;
    private int asciiWidth;
    private int charWidth;
    private int lineHeight;
    private int glyphSize;
    private int asciiGlyphSize;
}
