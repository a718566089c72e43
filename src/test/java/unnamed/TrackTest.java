package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A 1000x1000 square loop (.level made here) read by RoadCurve/StageDataLoader, and the model it places,
 * src/test/resources/_obj250.m2d (a green 100x60 quad at x -50..50, y 0..60, and a 2x2 red PNG standing 40 high
 * at x=100), drawn by ModelRenderer.
 */
public class TrackTest {
	private static final long ONE = 1L << 20;
	/**
	 * Loaded once and shared by both tests.
	 */
	private static RoadCurve track;

	@BeforeClass
	public static void load() throws IOException {
		GameHarness.emulator();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// x, y, z corners. Closing back at the start gives four 1000-unit sides, a 4000-unit lap.
		int[] loop = {0, 0, 0, 1000, 0, 0, 1000, 0, 1000, 0, 0, 1000, 0, 0, 0};
		out.writeShort(loop.length);
		for (int v : loop) {
			out.writeShort(v);
		}
		out.writeShort(1);
		out.writeUTF("obj250");
		out.writeInt(100); // start
		out.writeInt(3000); // finish
		out.writeShort(0); // spawn ranges
		out.writeShort(0); // placements
		out.writeShort(2); // one timed event: obj250 at 700, 30 to the side
		out.writeInt(700);
		out.writeInt(30);
		out.writeShort(1);
		out.writeByte(0);
		out.writeInt(4000);
		for (int i = 0; i < 5; i++) {
			out.writeShort(0); // ids, flags, codes, layerIndices, offsets
		}
		// The count is of values: 2 makes one zone.
		out.writeShort(2); // one key zone 500..600
		out.writeInt(500);
		out.writeInt(600);
		out.writeShort(1);
		out.writeUTF("11234");
		// The second pair's end, 650, becomes layerCounts[1].
		out.writeShort(2);
		out.writeInt(620);
		out.writeInt(650);
		// level cfg: skynum 0, roadwidth 40
		byte[] cfg = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 6, 's', 'k', 'y', 'n', 'u', 'm',
				9, 'r', 'o', 'a', 'd', 'w', 'i', 'd', 't', 'h', 1, 0, 1, 0, 1, 1, 1, 40};
		track = new RoadCurve();
		track.load(bytes.toByteArray(), null, new ConfigReader(cfg), false);
	}

	@Test
	public void levelGivesLoopStartFinishKeyZonesAndObjects() {
		assertEquals(4000 * ONE, track.trackLength);
		assertEquals(100 * ONE, track.fixedWidth);
		assertEquals(3000 * ONE, track.fixedHeight);
		// Road width 40, halved, times 20: 400 units.
		assertEquals(40 * ONE / 2 * 20, track.laneLimit);
		// point and heading along the loop, also past the end of the lap
		FixedVector3 p = track.pointAt(1500 * ONE, 0);
		assertArrayEquals(new long[] {1000 * ONE, 0, 500 * ONE}, new long[] {p.x, p.y, p.z});
		// 4250 wraps to 250 on the first side.
		p = track.pointAt(4250 * ONE, 0);
		assertArrayEquals(new long[] {250 * ONE, 0, 0}, new long[] {p.x, p.y, p.z});
		// Halfway along the third side, from (1000, 0, 1000) to (0, 0, 1000): the heading is -x,
		// the side's full length.
		FixedVector3 d = track.positionAt(2500 * ONE, 0);
		assertArrayEquals(new long[] {-1000 * ONE, 0, 0}, new long[] {d.x, d.y, d.z});
		// key zone 0 is a '1' prompt over 500..600, announced 2000 (view distance) earlier
		assertTrue(RoadCurve.hasKeys);
		assertEquals('1', RoadCurve.charCodes[0]);
		assertEquals(0, RoadCurve.rangeIndex(550));
		assertEquals(-1, RoadCurve.rangeIndex(650));
		// Shifted by the 2000 view distance.
		assertEquals(0, RoadCurve.rangeIndexShifted(550 - 2000));
		assertEquals(650, track.layerCounts[1]);
		// the object is loaded and its spawn row queued: position, lateral, object id, side
		assertTrue(RoadScene.models[250].vertices.length == 18);
		assertArrayEquals(new int[] {700, 30, 250, 0}, (int[]) StageDataLoader.pendingObjects.elementAt(0));
	}

	@Test
	public void modelIsDrawnInFrontOfTheCamera() {
		TrackMap model = RoadScene.models[250];
		assertTrue(model.converted);
		Image screen = Image.createImage(320, 240);
		Graphics g = screen.getGraphics();
		RoadScene scene = new RoadScene(); // identity camera: 300 units straight ahead
		new ModelRenderer(model, 0, scene, new FixedVector3(0, 0, 300 * ONE), track).draw(g, 0, 0, null);
		int[] px = new int[1];
		screen.getRGB(px, 0, 1, 160, 140, 1, 1);
		assertEquals(0x00FF00, px[0] & 0xFFFFFF);
		screen.getRGB(px, 0, 1, 31, 150, 1, 1); // the red image left of it (x grows to the left on screen)
		assertEquals(0xFF0000, px[0] & 0xFFFFFF);
		screen.getRGB(px, 0, 1, 160, 60, 1, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
		// A disabled model draws nothing. models is static, so enabled is restored below for other
		// users.
		model.enabled = false;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 320, 240);
		new ModelRenderer(model, 0, scene, new FixedVector3(0, 0, 300 * ONE), track).draw(g, 0, 0, null);
		screen.getRGB(px, 0, 1, 160, 140, 1, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
		model.enabled = true;
	}
}
