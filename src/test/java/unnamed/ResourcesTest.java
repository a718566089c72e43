package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The files shipped in src/main/resources, read by the game's own loaders as a race and the screens read them. */
public class ResourcesTest {

	@Test
	public void shippedTracksCarsAnimationsAndFontsLoad() {
		GameHarness.emulator();
		Graphics g = Image.createImage(320, 240).getGraphics();
		// the two tracks of GameState.levelFiles: lv1 with the mine key zones, lv2 a plain loop
		for (int t = 1; t <= 2; t++) {
			ConfigReader cfg = new ConfigReader("/lv" + t + ".cfg");
			RoadCurve track = new RoadCurve();
			track.load(ResourceStore.loadBytes("/lv" + t + ".level"), null, cfg, false);
			// Start before finish, and both inside the lap, as TrackTest shows for 100, 3000 and
			// 4000.
			assertTrue(0 < track.fixedWidth && track.fixedWidth < track.fixedHeight && track.fixedHeight < track.trackLength);
			assertNotNull(RoadScene.skyImages[0]);
			ResourceStore.loadImage("ground" + cfg.getInt("roadIDA"));
			ResourceStore.loadImage("ground" + cfg.getInt("roadIDB"));
			for (int i = 0; i < StageDataLoader.pendingObjects.size(); i++) {
				// Index 2 of each queued spawn row is the object id; its model must be loaded.
				assertNotNull(RoadScene.models[((int[]) StageDataLoader.pendingObjects.elementAt(i))[2]].shapes[0].body);
			}
			assertEquals(t == 1, RoadCurve.hasKeys);
			int forks = 0;
			for (int i = 0; t == 1 && i < StageDataLoader.labels.length; i++) {
				if (RoadCurve.charCodes[i] == '1') {
					// The first key argument is a digit that selects the model id.
					assertNotNull(RoadScene.models[RoadCurve.baoSongIds[RoadCurve.keyArgs[i][0] - '0']]);
					forks++;
				}
			}
			// Each fork has two entries: where its detour starts and where it resumes.
			assertEquals(2 * forks, track.layerCounts.length);
		}
		// cars c1..c11: the keys Car divides by or indexes, the player's sheet (animations 0..14) and the AI model
		for (int c = 1; c <= 11; c++) {
			ConfigReader cfg = new ConfigReader("/c" + c + ".cfg");
			assertTrue(cfg.getLong("mv") > 0);
			long[] acc = cfg.getLongArray("acc");
			// acc needs a positive entry for each gear up to gearLevel.
			for (int i = 0; i < cfg.getInt("gearLevel"); i++) {
				assertTrue(acc[i] > 0);
			}
			int steps = cfg.getLongArray("tdl").length;
			// tdl and tdc pair up step by step; ina and ins must cover every step.
			assertEquals(steps, cfg.getLongArray("tdc").length);
			assertTrue(cfg.getLongArray("ina").length >= steps && cfg.getLongArray("ins").length >= steps);
			assertTrue(cfg.getLongArray("dsl").length >= 11 && cfg.getLongArray("dsc").length >= 11 && cfg.getLongArray("dss").length >= 11);
			// disAngle[1] indexes those step arrays.
			assertTrue(cfg.getIntArray("disAngle")[1] < steps);
			// Animations 0 to 14.
			play(cfg.getString("CName"), 15, g);
			assertNotNull(new TrackMap("ai" + cfg.getString("CName") + "1").shapes[0].body);
		}
		play("waiting", 1, g);
		play("anim_nitro", 8, g);
		play("smooth2", 2, g);
		play("c1f", 2, g);
		// every .anu, each with the PNG its screens map its image group to
		String[] anus = { "arrow_left arrow", "arrow_right arrow", "arrow_up arrow_down", "arrow_down arrow_down",
				"UI_LeftSoft softkey", "UI_RightSoft softkey", "Checked ccc", "focus_city focus_city", "death_unLock small_lock",
				"UI_Awards ui_screenbg", "UI_ResultBg ui_screenbg", "UI_SceneBg ui_screenbg", "UI_RefitBg ui_screenbg",
				"UI_DeathBg ui_screenbg", "UI_CarBg ui_screenbg", "UI_Result UI_Module", "UI_SceneLeft UI_Module",
				"UI_CarUp UI_Module", "UI_SceneRight UI_Title", "UI_DramaDialog UI_Title", "UI_RefitRight UI_Title",
				"UI_CarLeft UI_Title" };
		for (int i = 0; i < anus.length; i++) {
			// Each entry is "anu png", split at the space.
			final String png = "/" + anus[i].substring(anus[i].indexOf(' ') + 1) + ".png";
			AnimData data = AnimationLoader.loadAnimation("/" + anus[i].substring(0, anus[i].indexOf(' ')) + ".anu", true, new ImageLoader() {
				public Image[] loadImages(String path, int group, int mode) {
					return AnimationLoader.loadImage(png);
				}

				public Image[] loadImageTiles(String path, int group, int x, int y, int w, int h, int mode) {
					return AnimationLoader.loadCropped(png, x, y, w, h);
				}
			});
			PositionedSprite sprite = new PositionedSprite(data, 160, 120);
			sprite.setSequence(0);
			sprite.paint(g);
		}
		// fonts: no glyphs, so text falls back to the system font with the files' metrics
		new BitmapFont("/font.dat").drawWrapped(g, "比赛 1", 0, 0, 100, 20, false, 0);
		new BitmapFont("/deathfont.dat").drawWrapped(g, "比赛 1", 0, 0, 100, 20, false, 0);
	}

	/** Plays each of the first `count` animations of a sprite sheet for a few frames. */
	private static void play(String sheet, int count, Graphics g) {
		AnimatedSprite2 sprite = new AnimatedSprite2(sheet);
		for (int a = 0; a < count; a++) {
			sprite.setAnimation(a);
			for (int f = 0; f < 4; f++) {
				sprite.draw(g, 160, 120);
			}
		}
	}
}
