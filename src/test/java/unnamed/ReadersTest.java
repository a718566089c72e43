/*
 * Builds small config, animation and font files byte by byte, writes them where the resource
 * loaders look, then checks what ConfigReader, AnimationLoader with PositionedSprite, and
 * BitmapFont give back, by values read and single pixels drawn. It also checks GraphicsUtil's text
 * replacement and font choice, and that SmsPaymentHelper builds orders only from well-formed ids
 * and amounts, which RecordStoreUtil then saves and loads field for field. The tests share the
 * emulator started once before them and the files each one writes under target/test-res.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data readers on files made here, stored as the jar stores them (target/test-res is on the resource path, see pom.xml). */
public class ReadersTest {
	/**
	 * Plain 24-bit colours, compared with what pixel() returns after it masks off alpha.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	@BeforeClass
	public static void emulator() {
		GameHarness.emulator();
	}

	/** Writes a file as ResourceStore reads it: "_" before the name, the first 64 bytes XOR 0x61. */
	private static void put(String name, byte[] plain) throws IOException {
		// The copy is scrambled, not the caller's array; files shorter than 64 bytes, such as the
		// 24-byte font file, are scrambled whole.
		byte[] b = plain.clone();
		for (int i = 0; i < 64 && i < b.length; i++) {
			b[i] ^= 0x61;
		}
		File dir = new File("target/test-res");
		dir.mkdirs();
		Files.write(new File(dir, "_" + name).toPath(), b);
	}

	/**
	 * Reads one pixel and drops its alpha byte so it can equal the colour constants.
	 */
	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A white ground, so WHITE at a point means nothing was drawn there.
	 */
	private static Image blank(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(WHITE);
		g.fillRect(0, 0, w, h);
		return img;
	}

	@Test
	public void configFileValuesOfEachTypeReadBack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[11]); // header, skipped
		String[] dict = { "Basic", "fps", "s", "i", "str", "num", "b", "sh", "w", "l", "ls" };
		out.writeInt(dict.length);
		out.writeByte(1); // one-byte word indices
		for (String w : dict) {
			out.writeByte(w.length());
			out.writeBytes(w);
		}
		// each entry: word count, word indices, type, value
		out.write(new byte[] { 2, 0, 1, 1, 20 });
		// Type codes as these entries use them: 1 byte, 2 short, 3 int, 6 UTF string, 7 byte
		// array, 8 short array, 11 a word index, 12 long, 13 long array; each array has a two-byte
		// count before its values.
		out.write(new byte[] { 1, 2, 2 });
		out.writeShort(-300);
		out.write(new byte[] { 1, 3, 3 });
		out.writeInt(70000);
		out.write(new byte[] { 1, 4, 6 });
		out.writeUTF("\"car1\"");
		out.write(new byte[] { 1, 5, 6 });
		out.writeUTF(" 42");
		// Key "b", type 7, count 0,2 read as the short 2, then the bytes 1 and -2.
		out.write(new byte[] { 1, 6, 7, 0, 2, 1, -2 });
		out.write(new byte[] { 1, 7, 8, 0, 2 });
		out.writeShort(300);
		out.writeShort(-5);
		// Key "w", type 11, value 1: a word index, read back as dict[1], "fps".
		out.write(new byte[] { 1, 8, 11, 1 });
		out.write(new byte[] { 1, 9, 12 });
		out.writeLong(7L << 19); // 3.5 in 20-bit fixed point
		out.write(new byte[] { 1, 10, 13, 0, 2 });
		out.writeLong(1);
		out.writeLong(-1);
		put("readers.cfg", bytes.toByteArray());

		ConfigReader cfg = new ConfigReader("/readers.cfg");
		// Key words are joined with '.' and matched whatever their case: the first entry's words 0
		// and 1 make "Basic.fps", found as "basic.FPS".
		assertEquals(20, cfg.getInt("basic.FPS"));
		assertEquals(-300, cfg.getInt("s"));
		assertEquals(70000, cfg.getInt("i"));
		assertEquals(20L << 20, cfg.getLong("basic.fps")); // whole numbers become fixed point
		// The string was stored with its quotes, and they come back stripped; " 42" below parses
		// despite its leading space.
		assertEquals("car1", cfg.getString("str"));
		assertEquals(42, cfg.getInt("num"));
		// -911 is what the int and long getters give where no number can be had: a string that is
		// not one, or a key not in the file.
		assertEquals(-911, cfg.getInt("str")); // not a number
		assertArrayEquals(new int[] { 1, -2 }, cfg.getIntArray("b"));
		// Short values read as longs are shifted into 20-bit fixed point, so 300 becomes 300 <<
		// 20.
		assertArrayEquals(new long[] { 300L << 20, -5L << 20 }, cfg.getLongArray("sh"));
		assertEquals("fps", cfg.getString("w"));
		assertEquals(7L << 19, cfg.getLong("l"));
		// An int from a fixed-point long drops the fraction: 7 << 19 is 3.5 and reads as 3.
		assertEquals(3, cfg.getInt("l"));
		assertArrayEquals(new long[] { 1, -1 }, cfg.getLongArray("ls"));
		// A long array is not handed out as an int array; the getter gives null.
		assertNull(cfg.getIntArray("ls"));
		assertEquals(-911, cfg.getInt("missing"));
		assertEquals(-911, cfg.getLong("missing"));
	}

	@Test
	public void animationPlaysItsFramesAndLoops() throws IOException {
		// one sequence of 3 frames; frame i shows part i (a 2x2 red, green or blue tile) and moves 5 px right;
		// frame 1 is held for 2 ticks
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeUTF("readers");
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeShort(i); // cell range
			out.writeByte(i == 1 ? 2 : 0); // duration
			out.writeShort(5);
			out.writeShort(0);
		}
		out.writeShort(12); // 3 cells of 4 values
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeShort(1); // one cell: part i at 0,0, image group 0
			out.writeShort(i);
			out.writeInt(0);
			out.writeByte(0);
		}
		out.writeShort(3);
		out.writeByte(1); // one image group of 3 parts
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeShort(2 * i);
			out.writeShort(0);
			out.writeShort(2);
			out.writeShort(2);
		}
		out.write(new byte[10]); // no arcs, lines, rects, round rects, extras
		put("readers.anu", bytes.toByteArray());

		final Image sheet = Image.createImage(6, 2);
		Graphics sg = sheet.getGraphics();
		int[] colours = { RED, GREEN, BLUE };
		for (int i = 0; i < 3; i++) {
			sg.setColor(colours[i]);
			sg.fillRect(2 * i, 0, 2, 2);
		}
		// Both methods ignore path and group, handing back the whole sheet or a cut from it, so
		// both loading modes draw the same pixels.
		ImageLoader loader = new ImageLoader() {
			public Image[] loadImages(String path, int group, int mode) {
				return new Image[] { sheet };
			}

			public Image[] loadImageTiles(String path, int group, int x, int y, int w, int h, int mode) {
				return new Image[] { Image.createImage(sheet, x, y, w, h, 0) };
			}
		};
		// Per tick: frame 1 is held, so 0,1,1,2 then back to 0; x gains 5 only when a new frame
		// starts, and keeps gaining after the loop, so tick 4 draws frame 0 at 25, not 10.
		int[] frames = { 0, 1, 1, 2, 0 };
		int[] xs = { 10, 15, 15, 20, 25 };
		for (boolean tiles : new boolean[] { true, false }) { // parts cut when loaded, or clipped when drawn
			PositionedSprite sprite = new PositionedSprite(AnimationLoader.loadAnimation("/readers.anu", tiles, loader), 10, 10);
			sprite.setSequence(0);
			assertEquals(3, sprite.getFrameCount());
			for (int t = 0; t < frames.length; t++) {
				Image screen = blank(40, 20);
				sprite.paint(screen.getGraphics());
				assertEquals(frames[t], sprite.getFrame());
				// A part is 2 px wide: x+1 lies inside the tile, at y 11 on its second row, and
				// x+2 is already past it.
				assertEquals(colours[frames[t]], pixel(screen, xs[t] + 1, 11));
				assertEquals(WHITE, pixel(screen, xs[t] + 2, 11));
				sprite.advance();
			}
		}
	}

	@Test
	public void fontDrawsItsGlyphsAndOtherCharactersInTheSystemFont() throws IOException {
		// 1 glyph, 'A', 8x8 ASCII cells, 12x12 CJK cells; the glyph is a bar along its top row
		byte[] file = { 1, 0, 12, 8, 18, 0, 8, 0, 8, 0, 0, 0, 0, 0, 'A', 0, -1, 0, 0, 0, 0, 0, 0, 0 };
		put("readers.dat", file);
		BitmapFont font = new BitmapFont("/readers.dat");
		Image screen = blank(60, 20);
		Graphics g = screen.getGraphics();
		font.drawWrapped(g, "AB", 10, 4, 60, 12, false, RED);
		// The glyph's top row is the 8 px from x 10 to 17, drawn at the given y of 4.
		for (int x = 10; x < 18; x++) {
			assertEquals(RED, pixel(screen, x, 4));
		}
		// A row below the glyph's bar stays unpainted.
		assertEquals(WHITE, pixel(screen, 12, 7));
		assertEquals(Font.getFont(0, 0, 8), g.getFont()); // 'B' has no glyph: the small system font draws it at x=18
		int ink = 0;
		// The exact shape of the system font's 'B' is not fixed, so the test only counts red
		// pixels to the right of 'A'.
		for (int x = 18; x < 30; x++) {
			for (int y = 4; y < 20; y++) {
				ink += pixel(screen, x, y) == RED ? 1 : 0;
			}
		}
		assertTrue(ink > 3);
	}

	@Test(timeout = 5000)
	public void textIsReplacedOnceAndShortTextDrawnInTheFontItIsMeasuredWith() {
		// Each "-" is replaced once and the inserted text is not scanned again; the 5 s timeout
		// turns a loop that never ends, such as one on the empty pattern below, into a failure.
		assertEquals("a--b--c", GraphicsUtil.replace("a-b-c", "-", "--"));
		assertEquals("abc", GraphicsUtil.replace("abc", "", "x"));
		Graphics g = blank(200, 40).getGraphics();
		g.setFont(Font.getFont(0, 0, Font.SIZE_LARGE));
		GraphicsUtil.drawText(g, 0, 0, 200, 40, "ok"); // ActivationScreen's text box
		// drawText leaves the small font set on g, in place of the large one set before it.
		assertEquals(Font.getFont(0, 0, Font.SIZE_SMALL), g.getFont());
	}

	@Test
	public void smsOrderIsBuiltOnlyForValidIdsAndAmountsAndKeptInTheRecordStore() {
		// the ids and amount MainCanvas passes; /dcn.bin as shipped
		PaymentOrder order = SmsPaymentHelper.createOrder("563", "010", "00", "000", 4);
		// The four ids joined ("563" "010" "00" "000") appear after the start of the content; the
		// assert's message shows the content on failure.
		assertTrue(order.chargeContent, order.chargeContent.indexOf("56301000000") > 0);
		assertEquals(4, order.unitPrice);
		assertEquals(1, order.chargeCount);
		// The amount takes the place of the #MONEY# placeholder in the hint.
		assertTrue(order.chargeHint, order.chargeHint.indexOf("4") >= 0 && order.chargeHint.indexOf("#MONEY#") < 0);
		assertNotEquals("", order.chargeNumber);
		assertEquals(order.chargeContent, order.freeContent);
		assertTrue(order.enabled);
		// Each row breaks one rule: a two-digit first id, a letter in the second, a one-digit
		// third, a letter in the fourth, or an amount of 0, 32 or 3, where 4 is accepted.
		String[][] refused = { { "56", "010", "00", "000", "4" }, { "563", "01a", "00", "000", "4" }, { "563", "010", "0", "000", "4" },
				{ "563", "010", "00", "00x", "4" }, { "563", "010", "00", "000", "0" }, { "563", "010", "00", "000", "32" },
				{ "563", "010", "00", "000", "3" } };
		for (String[] r : refused) {
			try {
				SmsPaymentHelper.createOrder(r[0], r[1], r[2], r[3], Integer.parseInt(r[4]));
				// Reached only when no IllegalArgumentException was thrown; the message names the
				// row.
				fail(String.join(",", r));
			} catch (IllegalArgumentException expected) {
			}
		}

		// Distinct values, so these two fields are checked across the round trip as well.
		order.timestamp = 1234567890123L;
		order.extraB = 7;
		RecordStoreUtil.save(order, "mm", "563010", "", null, 1);
		// Loaded under the same store name and id it was saved under.
		PaymentOrder back = RecordStoreUtil.load("mm", "563010", null, null, 1);
		assertEquals(order.chargeNumber, back.chargeNumber);
		assertEquals(order.chargeContent, back.chargeContent);
		assertEquals(order.chargeHint, back.chargeHint);
		assertEquals(order.freeNumber, back.freeNumber);
		assertEquals(order.freeContent, back.freeContent);
		assertEquals(4, back.unitPrice);
		assertEquals(1, back.chargeCount);
		assertTrue(back.enabled);
		assertEquals(7, back.extraB);
		assertEquals(1234567890123L, back.timestamp);
	}
}
