/*
 * Static drawing and helper routines for MIDP Graphics: anchored sub-image and tiled drawing with
 * the clip saved and restored, wrapped and scrolling text, digit strips cut from one image, and
 * pixel-level transparency and fading that build new RGB images. The array helpers return new
 * arrays and leave their inputs unchanged. drawWrappedText keeps state between calls in static
 * fields, namely the wrapping of the last string and a shared scroll offset, so calling it once
 * per frame animates long text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	/**
	 * Shared by every drawWrappedText call: 0 starts overflowing text just below the box bottom,
	 * each call lowers it by one pixel, and text that fits overwrites it with a centring value.
	 */
	public static int scrollOffset = 0;
	/**
	 * Cache key for wrappedLines and lineCount; wrapping is redone only when drawWrappedText gets
	 * a string not equal to this one, so alternating two long texts rewraps on each call.
	 */
	private static String lastText = "";
	private static String[] wrappedLines;
	private static int lineCount;

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//
//
// Drawing functions that do not require ANY ordinary Canvas.
//
//
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
	public static void drawImageAnchored(Graphics g, int x, int y, Image image, int dx, int dy, int w, int h, int anchor)
   	{
   	
   		if(image == null) return;
      		
  		int clipX = g.getClipX();
   		int clipY = g.getClipY();
   		int clipW = g.getClipWidth();
   		int clipH = g.getClipHeight();
     	
     		// Anchor flags move the box's top-left corner: VCENTER lifts it by h/2 and BOTTOM by
     		// h; with TOP and LEFT it stays at (x, y).
     		if((anchor & Graphics.VCENTER) != 0) y -= h / 2;
     		if((anchor & Graphics.BOTTOM) != 0) y -= h;			   	
     		
		if((anchor & Graphics.HCENTER) != 0) x -= w / 2;
		if((anchor & Graphics.RIGHT) != 0) x -= w;
		
		// The whole image is drawn, offset so that source pixel (dx, dy) lands on the box corner,
		// and the clip shows only the w×h window; for example dx = 32, w = 16 shows source columns
		// 32 to 47. setClip replaces the old clip, so that clip is saved above and restored below.
		g.setClip(x, y, w, h);			
		g.drawImage(image, x - dx, y - dy, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
   	}
   	
   	public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
   	{
   		// MIDP 2.0 drawRegion does the cropping and transform itself, with no clip changes.
   		g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
   	}
////////////////////////////////////////////////////////////////////////////
// Utility functions
////////////////////////////////////////////////////////////////////////////
	public static int divideRoundUp(int numerator, int denominator)
   	{
   		// Integer division truncates, so one is added back when the product falls short: 7 / 2
   		// gives 3, and 3 * 2 = 6 < 7 makes the result 4. A zero denominator throws
   		// ArithmeticException.
   		int result = numerator / denominator;
   		if (result * denominator < numerator) result++;
   		return result;
   	}

	public static int[] appendElement(int[] original, int newElement)
   	{
		int[] result = new int[original.length + 1];

		System.arraycopy(original, 0, result, 0, original.length);
		result[original.length] = newElement;

		return result;
	}
	
	public static byte[] removeAt(byte[] original, int index)
	{
	   	if(original.length < 0) return null;
	   	
	   	// Copies the parts before and after index into an array one shorter: length 5 with index 2
	   	// keeps elements 0, 1, 3 and 4. An index outside the array makes arraycopy throw.
	   	byte[] result = new byte[original.length - 1];
	     	
      		System.arraycopy(original, 0, result, 0, index);
      		System.arraycopy(original, index + 1, result, index, original.length - index - 1);
      		
      		return result;
      	}

	public static int drawText(Graphics g, int x, int y, int w, int h, String str)
	{
		// Centres the text both ways inside the w×h box.
		return drawWrappedText(g, x, y, w, h, str, Graphics.VCENTER | Graphics.HCENTER);
	}
	public static int drawWrappedText(Graphics g, int x, int y, int w, int h, String str, int anchor)
	{
	     	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	     	int fontHeight = font.getHeight();
		g.setFont(font);
	     	
	     	// Single-line case: an anchor without LEFT centres horizontally and one without TOP
	     	// centres vertically, so RIGHT or BOTTOM also centre. It returns one font height and
	     	// leaves the wrap cache and scrollOffset untouched.
	     	if (font.stringWidth(str) < w)
	     	{
	     		if((anchor & Graphics.LEFT) == 0) x += w / 2 - font.stringWidth(str) / 2;
	     		if((anchor & Graphics.TOP) == 0) y += h / 2 - fontHeight / 2;

			g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

	     		return (font.getHeight());
	     	}

		// Text wrapping
		if(!lastText.equals(str))
		{
  		
      			Vector lines = new Vector();
  		
  			int width = 0, start = 0, end = 0;
  			boolean hasNewline = false;

  			Font wrapFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  		
      			// Breaks fall at characters, not spaces. When start..i is wider than w, i steps
      			// back one so the line ends before the overflowing character. A '\n' at the break
      			// point ends the line early and start++ skips it.
      			for(int i = 0; i <= str.length(); i++)
  			{
	   			width = wrapFont.stringWidth(str.substring(start, i));
		
				if ((width) > w)
	      			{
	         			i--;
	      			}
	   		
	   			end = i;
	   		
	   			if(end < str.length()) hasNewline = str.substring(end, end + 1).equals("\n");
	   		
	   			if ((width) >= w || hasNewline)
	      			{
		 			lines.addElement(str.substring(start, i));
		 			start = i;
		 		}
		   		
		   		if(hasNewline) start++;
	   		}
		
			// The tail after the last break is kept only when it fits and is non-empty.
			if(width < w)
			{
		   		if(end > start) lines.addElement(str.substring(start, end));
			}
		
			String[] outputStrings = new String[lines.size()];
			lines.copyInto(outputStrings);
			wrappedLines = outputStrings;
			lineCount = outputStrings.length;
			lastText = str;
		}
		     	
		g.setClip(x, y, w, h);

		// Lines sit fontHeight + 1 pixels apart, starting at y + h + scrollOffset. Only lines
		// between fontHeight above the box and its bottom are drawn, and the clip hides the rest.
		int adjustedY = h + scrollOffset;

		for(int i = 0; i < lineCount; i++)
		{
			if ((y + i * (fontHeight + 1)) + adjustedY >= y - fontHeight && (y + i * (fontHeight + 1)) + adjustedY <= y + h) g.drawString(wrappedLines[i], x, i * (fontHeight + 1) + y + adjustedY, Graphics.TOP | Graphics.LEFT);
		}
		
		// Overflowing text rises one pixel per call and restarts from below the box once its last
		// line has passed the top. Text that fits gets an offset that centres it on the next call:
		// h = 100 and 3 lines of pitch 13 give scrollOffset = (100 - 39) / 2 - 100 = -70, so
		// adjustedY = 30.
		if (lineCount * (fontHeight + 1) > h)
		{
			scrollOffset--;
			if(lineCount * (fontHeight + 1) + adjustedY < 0) scrollOffset = 0;
		} else {
			scrollOffset = (h - lineCount * (fontHeight + 1)) / 2 - h;
		}
		
		// Resets the clip to the full MainCanvas screen, not to the caller's earlier clip, and
		// returns the wrapped height lineCount * (fontHeight + 1).
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		return (lineCount * (fontHeight + 1));
   	}
   	
   	public static void drawDigits(Graphics g, Image image, String string, int x, int y, int anchor, int digitCount)
   	{
   		if(image == null || string == null) return;
   		
   		// The strip holds digitCount equal cells. Character c uses cell c - '0', while '/' and '+'
   		// give -1 and -5 and use cell 10. Each cell is placed digitWidth further right, with the
   		// anchor applied per cell.
   		int digitWidth = image.getWidth() / digitCount;
   		int digitHeight = image.getHeight();
   		
   		for(int i = 0;i < string.length(); i++)
   		{
   			int digit = string.charAt(i) - '0';
   			
   			if(digit != -1 && digit != -5)
   			{
	   			// x, y, image, dx, dy, w, h, anchor
   				drawImageAnchored(g, x + digitWidth * i, y, image, digit * digitWidth, 0, digitWidth, digitHeight, anchor);
   			} 
   			else
   			{
   				drawImageAnchored(g, x + digitWidth * i, y, image, 10 * digitWidth, 0, digitWidth, digitHeight, anchor);
   			}
   		}
   	}
   	
   	public static String replace(String input, String oldPart, String newPart)
	{
		// Searching resumes after the inserted text, so a newPart that contains oldPart cannot
		// loop forever: replace("aaa", "a", "ba") gives "bababa". An empty oldPart returns input
		// unchanged.
		for(int position = oldPart.length() == 0 ? -1 : input.indexOf(oldPart); position != -1; position = input.indexOf(oldPart, position + newPart.length()))
		{
   			input = input.substring(0, position) + newPart + input.substring(position + oldPart.length());
	   	}
			
		return(input);
	     }
	     
	public static String decodeChars(byte[] input)
	{
		StringBuffer buffer = new StringBuffer("");
		int position = 0;
		
		while(position < input.length)
		{
			// Reads two bytes per char, low byte first, and lifts negative byte values into
			// 0..255: {0x41, 0x00} gives 'A'. The input length must be even, or the last read runs
			// past the array.
			int lowByte = input[position++];
			if (lowByte < 0) lowByte += 256;
			
			int highByte = input[position++];
			if (highByte < 0) highByte += 256;
			
			int character = lowByte + (highByte << 8);
			buffer.append((char)character);
		}
		
		return buffer.toString();
	}
	     
   	public static void drawOutlinedText(Graphics g, String s, int x, int y, int w, int h, int color)
	{
		// Black copies shifted one pixel left, up, right and down form an outline under the
		// coloured text; g keeps color as its current colour afterwards.
		g.setColor(0x000000);

		g.drawString(s, x - 1, y , Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(color);

		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
   	
   	public static Image makeColorTransparent(Image image, int nonTransparent, int transparentColor)
   	{
	   	int imageWidth = image.getWidth();
	   	int imageHeight = image.getHeight();
	   	int[] rgbData = new int[imageWidth * imageHeight];
	   	
	   	image.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	   	
	   	for (int i = 0; i < rgbData.length; ++i)
	   	{
            		// Only the RGB part is compared, so transparentColor is a 24-bit value.
            		// Matching pixels get alpha zero and all others keep their alpha.
            		if ((rgbData[i] & 0x00ffffff) == transparentColor)
            		{
               			// keep the transparent pixel's RGB values but make it 100% transparent
               			rgbData[i] &= 0x00ffffff;
            		}
	   	}
	   	
	   	return Image.createRGBImage(rgbData, imageWidth, imageHeight, true);
   	}
   	
   	public static void tileImage(Graphics g, int x, int y, int windowWidth, int windowHeight, Image image)
   	{
   		if(image == null) return;
   		
    		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

   		// Tiles start at (x, y) and repeat right and down while inside the window. The clip cuts
   		// off the last partial row and column and is restored afterwards.
   		g.setClip(x, y, windowWidth, windowHeight);

     		for (int i = x; i < x + windowWidth; i += image.getWidth())
     		{
      			for (int j = y; j < y + windowHeight; j += image.getHeight())
      			{
        			g.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
      			}
      		}
      		
      		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public static Image fadeImage(Image image, int percentage)
   	{
   		int intensity = 100 - percentage;
   		if(image == null) return null;
   		
      		if(intensity < 0) intensity = 0;
      		else if(intensity > 100) intensity = 10;

      		int w = image.getWidth();
      		int h = image.getHeight();
      		
      		int[] rgb = new int[w * h];
      		image.getRGB(rgb, 0, image.getWidth(), 0, 0, w, h);
      		
      		// Percentage 0 keeps alpha 0xFF, while 50 gives intensity 50 and component 127. The
      		// mask ANDs each pixel's alpha with component and keeps its RGB, so opaque pixels end
      		// with alpha equal to component. Percentages over 100 clamp to fully transparent.
      		int component = (intensity * 0xFF) / 100;
      		int newColor = (component << 24) | 0x00ffffff;
      		
      		for (int i = 0; i < rgb.length; i++)
      		{
       			int transparent = rgb[i] & newColor;
         		rgb[i] = transparent;
      		}
      		
      		return(Image.createRGBImage(rgb, w, h, true));
      	}
      	
      	public static void drawFadedImage(Graphics g, int dx, int dy, Image image, int percent, int anchor)
      	{
      		Image copy;
      		
		// A new faded image is built on every call; nothing is drawn when image is null.
		if((copy = fadeImage(image, percent)) != null) 
		{
			g.drawImage(copy, dx, dy, anchor);
		}
      	}
}
