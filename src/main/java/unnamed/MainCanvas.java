/*
 * Runs the whole game from the canvas paint loop. The static gameState picks the active mode: 0
 * starts a background thread and shows a spinner, 1 shows the menu scene held in sceneMode, and 2
 * runs a race whose phase is kept in progress. setScene switches scenes: it resets the keys,
 * builds the screen object for the new scene, and on the result scene saves best times, money and
 * won cars. Each per-scene helper paints its screen, and when the screen reports done it frees the
 * screen and moves to nextScene. startBattle builds the race from level and car files, and pointer
 * presses become key codes or calls into the current screen.
 */
package unnamed;

import common.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static so that setScene and the screens can change it without a canvas
 * reference; the one instance is also kept in canvasInstance.
 */
public final class MainCanvas extends GameCanvasBase implements ImageLoader {
	/**
	 * Set once in the constructor; layout code compares these values with 240, 304 and 320 to
	 * choose fixed positions.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Copied from saveData.raceTypes for the current level in startBattle; pointerPressed enables
	 * the touch key grid only when it is 0.
	 */
	public static byte levelId;
	/**
	 * Scene id used while gameState is 1; only setScene writes it.
	 */
	private static byte sceneMode;
	/**
	 * Set by the screens before they finish; several helpers treat -1 as "return to race state"
	 * instead of opening another scene.
	 */
	public static byte nextScene = -1;
	/**
	 * 0 = loading thread and spinner, 1 = menu scene, 2 = race; setScene sets 1 for every scene
	 * except 17.
	 */
	private static byte gameState;
	private static int stateTimer;
	public static GameState saveData = null;
	public static RaceScene battle = null;
	private static BattleSetup battleSetup = null;
	private static int halfHeight;
	private static int eighthHeight;
	private static int halfWidth;
	public static AudioPlayer audio;
	/**
	 * Set when scene 6 is entered; render consumes it so the menu music starts only once per
	 * entry.
	 */
	public static boolean resetPending = true;
	private AnimatedSprite2 loadingIndicator = null;
	public static BitmapFont bitmapFont;
	private static GameCanvasBase canvasInstance;
	/**
	 * Race phase while gameState is 2: 0 to 100 in steps of 10 while loading, 200 waiting for a
	 * key, 300 title screen, 400 and above race running.
	 */
	public static int progress = 0;
	/**
	 * Number of frames between toggles of the blinking splash prompt.
	 */
	private int animPeriod = 20;
	private static boolean demoMode = false;
	private static LoadingScreenLoader loadScreenData;
	public static int shakeX;
	public static int shakeY;
	public static boolean shaking = false;
	/**
	 * Start and end times of one loading step, used to pad each step to at least one second.
	 */
	private long loadStepStart = 0L;
	private long loadStepEnd = 0L;
	private boolean hidden = false;
	private static TitleScreen titleScreen;
	/**
	 * Race overlay selector: -1 means none, 0 shows the pause menu, and 1 keeps the race paused
	 * but still rendered.
	 */
	public static int choice = -1;
	/**
	 * Height of the strip at the bottom of the screen that the touch steering zones leave out.
	 */
	public static int bottomMargin = 19;
	private Thread loadThread = null;
	private int blinkCounter = 0;
	/**
	 * Car indexes: slot 0 is the player's car and slots 1 and up are opponents; startBattle turns
	 * them into config file names.
	 */
	public static int[] partyMembers = new int[] { -1, -1, -1, -1 };
	private static SelectScreen selectScreen;
	private static AwardsScreen awardsScreen;
	private static ScrollingText storyIntro;
	private static OptionsScreen optionsScreen;
	private static ActivationScreen activationScreen;
	public static int selectedIndex = -1;
	private static HelpScreen helpScreen;
	public static boolean winFlag = false;
	public static int raceMoney = 0;
	public static int[] battleStats = new int[5];
	private static ResultScreen resultScreen;
	public static int partyIndex = -1;
	public static byte partyBackScene;
	private static PartyScreen partyScreen;
	private static DialogScreen dialogScreen;
	private static ArrowSoftKeys continueMenu;
	private static int tickCount = 0;
	private static MenuScreen pauseMenu;
	/**
	 * True means the next splash frame records a fresh start time.
	 */
	private boolean splashStarted = true;
	private long splashStartTime;
	private long splashNow;
	private static SplashScreen splashScreen = null;
	private Image splashImage;
	private boolean blinkOn = true;
	private static TrackSelectScene trackSelectScene = null;
	private static EndingScreen raceShop = null;
	/**
	 * Passed to EndingScreen; when that screen closes with nextScene at -1, a value of 1 reopens
	 * the pause menu.
	 */
	public static int subState = -1;
	private static CarSelectMenu carSelectMenu = null;
	private static DramaScene dramaScene;
	private static DeathRaceScreen deathRaceScreen;
	private static InfoScreen infoScreen;
	public static boolean soundOn = false;
	private static ExitDialog exitDialog;
	public static int pendingChoice = -1;
	public static int[] itemCounts = new int[2];
	private Font font;
	/**
	 * Size of the two bottom-corner touch areas that act as soft keys.
	 */
	private int touchWidth = 35;
	private int touchHeight = 20;
	/**
	 * 0 is the timed mode, which has best times and car rewards; 1 and 2 build a simpler result
	 * screen.
	 */
	public static int battleMode = 0;

	public MainCanvas(MIDlet dlet) {
		super(dlet);
		String appProperty;
		// Demo mode is turned on only when the property is exactly "Y"; a missing property leaves
		// it off.
		if ((appProperty = GameCanvasBase.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y")) {
			demoMode = true;
		}
		dlet.getAppProperty("MIDlet-Name");
		dlet.getAppProperty("MIDlet-Version");
		dlet.getAppProperty("MIDlet-Vendor");
		screenWidth = getWidth();
		screenHeight = getHeight();
		gameState = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		MainCanvas.audio = new AudioPlayer();
		String[] names = AudioResources.resourceNames;
		String[] mimeTypes = AudioResources.mimeTypes;
		AudioPlayer player = MainCanvas.audio;
		// The player is enabled only when both tables exist and have the same length. Each table
		// is copied into new arrays owned by the player.
		if (names != null && mimeTypes != null && names.length == mimeTypes.length) {
			player.resourceNames = new String[names.length];
			System.arraycopy(names, 0, player.resourceNames, 0, names.length);
			player.mimeTypes = new String[mimeTypes.length];
			System.arraycopy(mimeTypes, 0, player.mimeTypes, 0, mimeTypes.length);
			player.enabled = true;
		}
		// The spinner is built once here; reset later sets the field to null again.
		if (loadingIndicator == null) {
			loadingIndicator = new AnimatedSprite2("waiting");
			loadingIndicator.setAnimation(0);
		}
		bitmapFont = new BitmapFont("/font.dat");
		// Kept so that the static setScene can hand the canvas to ActivationScreen.
		canvasInstance = this;
	}

	/**
	 * Paints a full loading screen. The bar fill is cropped to progress percent of the bar image
	 * width, so a 200-pixel bar at progress 30 shows 60 pixels. On 240-wide screens the text and
	 * bar rows move down by 110 pixels.
	 */
	private static void drawLoading(Graphics gfx) {
		// Loading assets are created on first use; render drops them once progress reaches 100.
		if (MainCanvas.loadScreenData == null) {
			MainCanvas.loadScreenData = new LoadingScreenLoader();
		}
		LoadingScreenLoader loader = MainCanvas.loadScreenData;
		int progressValue = MainCanvas.progress;
		gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		gfx.setColor(0);
		gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int barY = 170;
		if (MainCanvas.screenWidth == 240) {
			barY = 280;
		}
		gfx.drawImage(loader.loadingBarBg, 0, barY, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.drawImageAnchored(gfx, 0, barY, loader.loadingBar, 0, 0, loader.loadingBar.getWidth() * progressValue / 100,
				loader.loadingBar.getHeight(), Graphics.TOP | Graphics.LEFT);
		int textY = 142;
		if (MainCanvas.screenWidth == 240) {
			textY = 252;
		}
		gfx.setColor(16777215);
		gfx.setFont(loader.font);
		gfx.drawString("\u8bfb\u53d6\u4e2d", MainCanvas.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
		int waitY = 185;
		if (MainCanvas.screenWidth == 240) {
			waitY = 295;
		}
		gfx.drawString("\u8bf7\u7a0d\u5019", MainCanvas.screenWidth / 2 - 35, waitY, Graphics.TOP | Graphics.LEFT);
		// Progress grows by 10 per step, so the trailing dots appear on every other step and seem
		// to blink.
		if (progressValue % 20 == 0) {
			gfx.drawString("\u2026\u2026", MainCanvas.screenWidth / 2 + 25, waitY, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void render(Graphics gfx) {
		// During a race, shaking shifts the whole frame instead of clearing it. The offset comes
		// from RandomUtil.random((screenHeight >> 6) - 1), which is random(4) on a 320-pixel-high
		// screen.
		if (shaking && gameState == 2) {
			shakeX = RandomUtil.random((MainCanvas.screenHeight >> 6) - 1);
			shakeY = RandomUtil.random((MainCanvas.screenHeight >> 6) - 1);
			gfx.translate(shakeX, shakeY);
		} else {
			gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		dispatch: switch (gameState) {
		case 0: {
			// The first frame starts CanvasUpdater on a new thread; later frames in state 0 only
			// draw the spinner until gameState changes.
			if (loadThread != null) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				loadingIndicator.draw(gfx, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1);
				return;
			}
			loadThread = new Thread(new CanvasUpdater(this));
			loadThread.start();
			return;
		}
		case 1: {
			gfx.setFont(font);
			switch (sceneMode) {
			// Splash scene. Phase 0 shows the logo on white for 50 frames, phase 1 shows the logos
			// and waits for a choice, and phase 2 plays the intro sequence until its step reaches
			// the sequence length.
			case 0: {
				SplashScreen intro = MainCanvas.splashScreen;
				int keyStates = getKeyStates();
				int logoOffsetY = 30;
				// Vertical offset of the second logo: 80 on 320-wide screens, else 50 on 304-high
				// screens, else 30.
				if (MainCanvas.screenWidth == 320) {
					logoOffsetY = 80;
				} else if (MainCanvas.screenHeight == 304) {
					logoOffsetY = 50;
				}
				switch (intro.phase) {
				case 0:
					intro.frameCount++;
					gfx.setColor(16777215);
					gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					gfx.drawImage(intro.gameLogo, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
					if (intro.frameCount >= 50) {
						intro.finished = true;
						MainCanvas.audio.stop();
						intro.frameCount = 0;
					}
					break;
				case 1:
					gfx.setColor(0);
					gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					gfx.drawImage(intro.gameLogo, MainCanvas.screenWidth / 2, 85, Graphics.VCENTER | Graphics.HCENTER);
					gfx.drawImage(intro.logos[2], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
					gfx.drawImage(null, MainCanvas.screenWidth / 2, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 2:
					intro.currentTime = System.currentTimeMillis();
					if (intro.step < intro.sequence.length) {
						intro.paint(gfx);
						break;
					}
					intro.finished = true;
					MainCanvas.audio.stop();
					break;
				default:
					break;
				}
				// In phase 1, key bit 0x400000 turns sound on and bit 0x800000 turns it off;
				// either one moves to phase 2. resetKeys keeps the same press from reaching the
				// next phase.
				switch (intro.phase) {
				case 1:
					if ((keyStates & 0x400000) != 0) {
						resetKeys();
						intro.start(2);
						soundOn = true;
						MainCanvas.audio.setSoundOn(soundOn);
					}
					if ((keyStates & 0x800000) != 0) {
						resetKeys();
						intro.start(2);
						soundOn = false;
						MainCanvas.audio.setSoundOn(soundOn);
					}
					break;
				}
				// When the splash is done, its font images and object are freed and the select
				// menu, scene 6, opens.
				if (MainCanvas.splashScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.splashScreen = null;
					setScene((byte) 6);
				}
				break dispatch;
			}
			case 5: {
				// Nothing is drawn while the canvas is hidden, between hideNotify and showNotify.
				if (!hidden) {
					if (splashImage == null) {
						splashImage = ResourceStore.loadImage("splash");
					}
					gfx.setColor(16777215);
					gfx.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					gfx.drawImage(splashImage, MainCanvas.halfWidth, MainCanvas.halfHeight, Graphics.VCENTER | Graphics.HCENTER);
					// The start time is taken on the first visible frame; showNotify moves it
					// forward by the hidden time, so the 10-second limit counts only visible time.
					if (splashStarted) {
						splashStartTime = System.currentTimeMillis();
						splashStarted = false;
					}
					splashNow = System.currentTimeMillis();
					// Leaves after 10000 ms or when key bit 0x10000 is pressed. In demo mode the
					// menu is skipped and race loading starts at once with the first owned car.
					if (splashNow - splashStartTime > 10000 || (getKeyStates() & 0x10000) != 0) {
						splashStarted = true;
						splashImage = null;
						setScene((byte) 6);
						if (demoMode) {
							partyMembers[0] = MainCanvas.saveData.ownedCars[0];
							gameState = 2;
							resetPending = true;
							progress = 0;
						}
					}
					// blinkOn flips every animPeriod frames; the counter wraps after 10000 so the
					// modulo stays small.
					blinkCounter++;
					if (blinkCounter % animPeriod == 0) {
						blinkOn = !blinkOn;
					}
					if (blinkCounter > 10000) {
						blinkCounter = 0;
					}
					if (blinkOn) {
						int textX = MainCanvas.screenWidth / 2;
						int textYPos = MainCanvas.screenHeight - MainCanvas.eighthHeight;
						gfx.setColor(16777215);
						gfx.drawString("\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", textX, textYPos, Graphics.TOP | Graphics.HCENTER);
					}
					break dispatch;
				}
				break;
			}
			case 6: {
				RaceScene.raceOver = false;
				if (MainCanvas.resetPending) {
					MainCanvas.resetPending = false;
					MainCanvas.audio.play(1, true);
				}
				selectScreen.update(gfx, getKeyStates());
				if (selectScreen.finished) {
					MainCanvas.selectScreen = null;
					// A select screen that finishes with nextScene at -1 starts race loading: with
					// progress 0 and gameState 2, the next frame calls startBattle.
					if (nextScene == -1) {
						progress = 0;
						gameState = 2;
						break;
					}
					setScene(MainCanvas.nextScene);
				}
				break dispatch;
			}
			case 7:
				drawTrackSelectScene(gfx);
				break dispatch;
			case 8:
				drawOptionsScreen(gfx);
				break dispatch;
			case 9:
				drawHelpScreen(gfx);
				break dispatch;
			case 10:
				drawAwardsScreen(gfx);
				break dispatch;
			case 12: {
				ScrollingText story = MainCanvas.storyIntro;
				int keyStates = getKeyStates();
				gfx.setColor(16777215);
				int textHeight = 150;
				if (MainCanvas.screenWidth == 240) {
					textHeight = 250;
				}
				story.drawScrollingText(gfx, "0000000", 10, 10, textHeight);
				int hintY = 180;
				if (MainCanvas.screenWidth == 240) {
					hintY = 280;
				}
				// The skip hint shows while the counter is 1 to 10 and hides from 11 to 19; at 20
				// the counter resets, giving a 20-frame blink.
				story.hintBlinkCounter++;
				if (story.hintBlinkCounter > 0 && story.hintBlinkCounter <= 10) {
					gfx.drawString("\u8bf7\u63090\u952e\u8df3\u8fc7", MainCanvas.screenWidth / 2, hintY, Graphics.TOP | Graphics.HCENTER);
				} else if (story.hintBlinkCounter >= 20) {
					story.hintBlinkCounter = 0;
				}
				story.handleKey(keyStates);
				// The intro is marked as watched and the flag is written to slot 4 of the record
				// store before track select opens.
				if (MainCanvas.storyIntro.finished) {
					MainCanvas.saveData.introWatched = 1;
					MainCanvas.storyIntro = null;
					setScene((byte) 7);
					ResourceStore.setInt("ff7_data", 4, MainCanvas.saveData.introWatched);
				}
				break dispatch;
			}
			case 13:
				drawResultScreen(gfx);
				break dispatch;
			case 15:
				drawCarSelectMenu(gfx);
				break dispatch;
			case 16:
				drawActivationScreen(gfx);
				break dispatch;
			case 17:
				drawPauseMenu(gfx);
				break dispatch;
			case 18:
				drawPartyScreen(gfx);
				break dispatch;
			case 20:
				drawDialogScreen(gfx);
				break dispatch;
			case 24:
				drawContinueMenu(gfx);
				break dispatch;
			case 26:
				break dispatch;
			case 27:
				drawExitDialog(gfx);
				break dispatch;
			case 28:
				drawInfoScreen(gfx);
				break dispatch;
			case 29:
				drawDramaScene(gfx);
				break dispatch;
			case 30:
				drawDeathRaceScreen(gfx);
				break dispatch;
			case 31:
				drawRaceShop(gfx);
				break dispatch;
			} // End of scene switch

			return;
		}
		case 2:
			// Loading runs one step per frame. Progress 0 first calls startBattle; then each frame
			// draws the bar, adds 10 and loads that stage. So stages 10 through 100 load over ten
			// frames.
			if (MainCanvas.progress <= 100) {
				if (MainCanvas.progress == 0) {
					MainCanvas.startBattle();
				}
				MainCanvas.drawLoading(gfx);
				loadStepStart = System.currentTimeMillis();
				MainCanvas.progress += 10;
				getWidth();
				getHeight();
				MainCanvas.battle.loadStage(MainCanvas.battleSetup, MainCanvas.progress);
				loadStepEnd = System.currentTimeMillis();
				// Each step is padded to at least 1000 ms, so loading takes at least ten seconds;
				// an interrupted sleep is ignored.
				if (loadStepEnd - loadStepStart < 1000L) {
					try {
						Thread.sleep(1000L - (loadStepEnd - loadStepStart));
					} catch (Exception ex) {
					}
				}
				// After stage 100, progress jumps to 300, the title screen, and the loading assets
				// are freed. The title screen is created only if none exists yet.
				if (MainCanvas.progress == 100) {
					MainCanvas.progress = 300;
					MainCanvas.loadScreenData = null;
					if (titleScreen != null) {
						return;
					}
					titleScreen = new TitleScreen();
					return;
				} else {
					break;
				}
			} else {
				if (MainCanvas.progress == 200) {
					MainCanvas.drawLoading(gfx);
					if ((getKeyStates() & 0x10000) != 0) {
						resetKeys();
						MainCanvas.progress = 300;
						return;
					}
				} else if (MainCanvas.progress == 300) {
					// The title stays up until key bit 0x10000 is pressed. Then music stops, the
					// title and font images are freed, and progress 400 starts the race.
					MainCanvas.titleScreen.render(gfx);
					if ((getKeyStates() & 0x10000) != 0) {
						resetKeys();
						MainCanvas.audio.stop();
						titleScreen = null;
						bitmapFont.clear();
						MainCanvas.progress = 400;
						return;
					}
				} else if (MainCanvas.progress >= 400) {
					// Releasing the race sets progress back to 0, so if gameState is still 2 the
					// next frame starts loading a new race.
					if (MainCanvas.battle.finished) {
						MainCanvas.progress = 0;
						MainCanvas.releaseBattle();
						resetKeys();
						return;
					}
					// When the activation state differs from the unlock target, progress counts up
					// by one per frame from 400. From 402 on, battleMode and the save data decide
					// whether activation scene 16 opens with selectedIndex 0. The higher progress
					// still meets the ">= 400" test.
					if (saveData.activationState[0] != ActivationScreen.unlockTargets[0] && ++MainCanvas.progress >= 402) {
						switch (battleMode) {
						case 0:
							if (MainCanvas.saveData.selectedTrack == 1) {
								selectedIndex = 0;
								setScene((byte) 16);
							}
							break;
						case 1:
							selectedIndex = 0;
							setScene((byte) 16);
							break;
						case 2:
							if (MainCanvas.saveData.rankLevel >= 2) {
								selectedIndex = 0;
								setScene((byte) 16);
							}
							break;
						}
					}
					// Key bit 0x400000 opens the pause menu only after the race has started, with
					// no collision, no key prompt and no overlay. While the key prompt is shown,
					// the press is simply discarded.
					if ((getKeyStates() & 0x400000) != 0 && !RaceScene.racePaused && MainCanvas.choice == -1) {
						if (!MainCanvas.battle.player.inCollision && !RaceScene.keyPromptShown && MainCanvas.battle.raceStarted) {
							resetKeys();
							RaceScene.setPaused(true);
							MainCanvas.choice = 0;
							MainCanvas.pauseMenu = new MenuScreen();
						}
						if (RaceScene.keyPromptShown) {
							resetKeys();
						}
					}
					// Key bit 0x800000, under the same conditions, opens scene 31 with subState 2.
					if ((getKeyStates() & 0x800000) != 0 && !RaceScene.racePaused && MainCanvas.choice == -1
							&& !MainCanvas.battle.player.inCollision && !RaceScene.keyPromptShown && MainCanvas.battle.raceStarted) {
						MainCanvas.subState = 2;
						setScene((byte) 31);
						resetKeys();
					}
					// While paused, choice 0 draws only the pause menu. Choice 1 keeps rendering
					// the race but passes key states only when bit 0x10000 or bit 0x800000 is
					// down; otherwise it passes 0.
					if (RaceScene.racePaused) {
						if (MainCanvas.choice == 0) {
							drawPauseMenu(gfx);
							return;
						}
						if (MainCanvas.choice == 1) {
							int keyStates;
							if ((getKeyStates() & 0x10000) == 0 && (getKeyStates() & 0x800000) == 0) {
								keyStates = 0;
							} else {
								keyStates = getKeyStates();
							}
							MainCanvas.battle.render(gfx, keyStates);
							return;
						}
						break;
					} else {
						MainCanvas.battle.render(gfx, getKeyStates());
						return;
					}
				}
				break;
			}
		default:
			break;
		}
	}

	public final void reset() {
		GameCanvasBase.midlet.getAppProperty("UNITYGAMECATALOGURL");
		// Loads the save, works out the half and eighth sizes, and opens scene 0. That creates a
		// new SplashScreen and sets gameState to 1, so the state-0 loading branch no longer runs.
		MainCanvas.saveData = GameState.load();
		MainCanvas.halfHeight = MainCanvas.screenHeight >> 1;
		MainCanvas.eighthHeight = MainCanvas.screenHeight >> 3;
		MainCanvas.halfWidth = MainCanvas.screenWidth >> 1;
		MainCanvas.setScene((byte) 0);
		loadingIndicator = null;
		loadThread = null;
	}

	/**
	 * Same finish pattern as the other helpers: paint with the current keys, and once the screen
	 * is finished, clear the font image cache, drop the screen and open nextScene.
	 */
	private void drawAwardsScreen(Graphics graphics) {
		MainCanvas.awardsScreen.paint(graphics, getKeyStates());
		if (MainCanvas.awardsScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.awardsScreen = null;
			setScene(nextScene);
		}
	}

	private void drawOptionsScreen(Graphics graphics) {
		MainCanvas.optionsScreen.draw(graphics, getKeyStates());
		if (MainCanvas.optionsScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.optionsScreen = null;
			setScene(nextScene);
		}
	}

	/**
	 * When the activation screen finishes with nextScene at -1, play returns to the race without
	 * changing progress, so the race resumes where it was.
	 */
	private void drawActivationScreen(Graphics graphics) {
		MainCanvas.activationScreen.render(graphics, getKeyStates());
		if (MainCanvas.activationScreen.finished) {
			MainCanvas.activationScreen = null;
			if (nextScene != -1) {
				setScene(nextScene);
				return;
			}
			gameState = 2;
		}
	}

	/**
	 * When this screen finishes, only the screen and the font cache are released; this method does
	 * not call setScene.
	 */
	private void drawHelpScreen(Graphics graphics) {
		MainCanvas.helpScreen.paint(graphics, getKeyStates());
		if (MainCanvas.helpScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.helpScreen = null;
		}
	}

	/**
	 * A nextScene of -1 starts loading a new race: progress 0, race state, and resetPending set
	 * again.
	 */
	private void drawResultScreen(Graphics graphics) {
		MainCanvas.resultScreen.paint(graphics, getKeyStates());
		if (MainCanvas.resultScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.resultScreen = null;
			if (nextScene == -1) {
				gameState = 2;
				MainCanvas.resetPending = true;
				progress = 0;
				return;
			}
			setScene(nextScene);
		}
	}

	private void drawPartyScreen(Graphics graphics) {
		MainCanvas.partyScreen.render(graphics, getKeyStates());
		if (MainCanvas.partyScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.partyScreen = null;
			setScene(nextScene);
		}
	}

	/**
	 * Draws the scrolling text dialog. Once backPending is set, the right soft key plays its
	 * animation, and only on its last frame is nextScene set to 6 and the dialog finished.
	 */
	private void drawDialogScreen(Graphics gfx) {
		DialogScreen dialog = MainCanvas.dialogScreen;
		int keyStates = getKeyStates();
		gfx.setFont(dialog.font);
		gfx.drawImage(dialog.background, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		gfx.drawImage(dialog.title, MainCanvas.screenWidth / 2, 22, Graphics.VCENTER | Graphics.HCENTER);
		gfx.drawImage(dialog.footer, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		dialog.rightSoftKey.drawAt(gfx, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
		if (dialog.backPending) {
			if (dialog.rightSoftKey.frame >= dialog.rightSoftKey.frameCount - 1) {
				nextScene = 6;
				dialog.finished = true;
			}
			dialog.rightSoftKey.advance();
		}
		gfx.setClip(5, dialog.clipY, MainCanvas.screenWidth - 2 * dialog.margin, dialog.clipHeight);
		for (int line = 0; line < dialog.lineCount; line++) {
			if (line * dialog.lineHeight + dialog.lineHeight >= dialog.scrollOffset) {
				if (line * dialog.lineHeight > dialog.clipHeight + dialog.scrollOffset) {
					break;
				}
				gfx.setColor(16777215);
				gfx.drawString(dialog.lines[line], 5, dialog.clipY + line * dialog.lineHeight - dialog.scrollOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
		gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int centerX = MainCanvas.screenWidth / 2;
		int[] rowsA = { 40, 45 };
		int[] rowsB = { 185, 180 };
		// Rows for the down arrow follow the screen size: 185/180 by default, 225/220 on 320-wide
		// screens and 310/305 on 240-wide screens.
		if (MainCanvas.screenWidth == 320) {
			rowsB[0] = 225;
			rowsB[1] = 220;
		} else if (MainCanvas.screenWidth == 240) {
			rowsB[0] = 310;
			rowsB[1] = 305;
		}
		int yA = rowsA[1];
		int yB = rowsB[1];
		// scrollDirection 1 moves the up arrow to its first row, and 2 moves the down arrow. The
		// arrow is drawn there until pulseCounter reaches 2, then it returns to its normal row and
		// the direction is cleared.
		if (dialog.scrollDirection == 1) {
			yA = rowsA[0];
			if (dialog.pulseCounter >= 2) {
				yA = rowsA[1];
				dialog.scrollDirection = 0;
				dialog.pulseCounter = 0;
			}
			dialog.pulseCounter++;
		} else if (dialog.scrollDirection == 2) {
			yB = rowsB[0];
			if (dialog.pulseCounter >= 2) {
				yB = rowsB[1];
				dialog.scrollDirection = 0;
				dialog.pulseCounter = 0;
			}
			dialog.pulseCounter++;
		}
		dialog.upArrow.drawAt(gfx, centerX, yA);
		dialog.downArrow.drawAt(gfx, centerX, yB);
		dialog.upArrow.advance();
		dialog.downArrow.advance();
		dialog.handleKeys(keyStates);
		if (MainCanvas.dialogScreen.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.dialogScreen = null;
			setScene(nextScene);
		}
	}

	/**
	 * Draws the two-item continue menu. After the left soft key animation finishes, item 0 goes to
	 * track select (7). Item 1 opens the party screen (18) with partyIndex 2 and returns to scene
	 * 24.
	 */
	private void drawContinueMenu(Graphics gfx) {
		ArrowSoftKeys menu = MainCanvas.continueMenu;
		int keyStates = getKeyStates();
		gfx.drawImage(menu.screenBackground, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		gfx.drawImage(menu.softKeyBackground, 0, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		menu.leftSoftKey.drawAt(gfx, 8, MainCanvas.screenHeight - 9);
		if (menu.actionPending) {
			if (menu.leftSoftKey.frame >= menu.leftSoftKey.frameCount - 1) {
				switch (menu.selectedIndex) {
				case 0:
					nextScene = 7;
					break;
				case 1:
					partyIndex = 2;
					partyBackScene = 24;
					nextScene = 18;
					break;
				}
				menu.finished = true;
			}
			menu.leftSoftKey.advance();
		}
		gfx.setColor(33016);
		int[] rowYs = { 110, 139 };
		// The rows of the selection arrows move from 110/139 to 189/218 on 240-wide screens.
		if (MainCanvas.screenWidth == 240) {
			rowYs = new int[] { 189, 218 };
		}
		int rightX = MainCanvas.screenWidth - 15;
		menu.arrowLeft.drawAt(gfx, 15, rowYs[menu.selectedIndex]);
		menu.arrowRight.drawAt(gfx, rightX, rowYs[menu.selectedIndex]);
		menu.arrowLeft.advance();
		menu.arrowRight.advance();
		MainCanvas.bitmapFont.drawWrappedCached(gfx, "\u7ee7\u7eed\u6e38\u620f", menu.positions[0][0], menu.positions[0][1],
				60, 20, true, 16777215, 20);
		MainCanvas.bitmapFont.drawWrappedCached(gfx, "\u91cd\u65b0\u5f00\u59cb", menu.positions[1][0], menu.positions[1][1],
				60, 20, true, 16777215, 20);
		int lineY = menu.positions[menu.selectedIndex][1];
		// Four horizontal lines frame the selected row at offsets -6, -4, 18 and 20. The outer
		// pair uses colorA and the inner pair colorB; the colors swap while blinkCounter is 15 to
		// 29.
		int[] lineOffsets = { -6, -4, 18, 20 };
		int colorA = 295676;
		int colorB = 5041916;
		if ((menu.blinkCounter < 0 || menu.blinkCounter >= 15) && menu.blinkCounter >= 15 && menu.blinkCounter < 30) {
			int swap = colorA;
			colorA = colorB;
			colorB = swap;
		}
		for (int line = 0; line < 4; line++) {
			if (line != 0 && line != 3) {
				gfx.setColor(colorB);
			} else {
				gfx.setColor(colorA);
			}
			gfx.drawLine(0, lineY + lineOffsets[line], MainCanvas.screenWidth, lineY + lineOffsets[line]);
		}
		menu.blinkCounter++;
		// Wrapping at 30 makes the color swap happen every 15 frames.
		if (menu.blinkCounter == 30) {
			menu.blinkCounter = 0;
		}
		menu.handleInput(keyStates);
		if (MainCanvas.continueMenu.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.continueMenu = null;
			setScene(nextScene);
		}
	}

	private void drawPauseMenu(Graphics graphics) {
		// Turning shaking off makes render clear the screen instead of shifting it while the menu
		// is shown.
		shaking = false;
		MainCanvas.pauseMenu.paint(graphics, getKeyStates());
		// Setting choice back to -1 lets the race take input again; any open hint view is closed
		// and its type reset.
		if (MainCanvas.pauseMenu.finished) {
			MainCanvas.choice = -1;
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.pauseMenu = null;
			if (MainCanvas.battle != null && MainCanvas.battle.hintView != null) {
				MainCanvas.battle.hintView.finished = true;
				MainCanvas.battle.hintType = 0;
			}
		}
	}

	private void drawTrackSelectScene(Graphics graphics) {
		// raceOver is cleared on every frame of this scene.
		RaceScene.raceOver = false;
		MainCanvas.trackSelectScene.render(graphics, getKeyStates());
		if (MainCanvas.trackSelectScene.exitRequested) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.trackSelectScene = null;
			setScene(nextScene);
		}
	}

	/**
	 * When the shop closes with nextScene at -1, play returns to the race state; subState 1
	 * reopens the pause menu as well.
	 */
	private void drawRaceShop(Graphics graphics) {
		MainCanvas.raceShop.paint(graphics, getKeyStates());
		if (MainCanvas.raceShop.finished) {
			MainCanvas.raceShop = null;
			if (nextScene != -1) {
				setScene(nextScene);
				return;
			}
			if (MainCanvas.subState == 1) {
				MainCanvas.choice = 0;
				RaceScene.setPaused(true);
				MainCanvas.pauseMenu = new MenuScreen();
			}
			gameState = 2;
		}
	}

	private void drawCarSelectMenu(Graphics graphics) {
		if (MainCanvas.carSelectMenu != null) {
			MainCanvas.carSelectMenu.paint(graphics, getKeyStates());
		}
		if (MainCanvas.carSelectMenu.finished) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.carSelectMenu = null;
			// A nextScene of -1 starts loading a new race with progress 0.
			if (nextScene == -1) {
				gameState = 2;
				progress = 0;
				return;
			}
			setScene(nextScene);
		}
	}

	private void drawDramaScene(Graphics graphics) {
		MainCanvas.dramaScene.render(graphics, getKeyStates());
		if (MainCanvas.dramaScene.finished) {
			MainCanvas.dramaScene = null;
			setScene(nextScene);
		}
	}

	private void drawDeathRaceScreen(Graphics graphics) {
		MainCanvas.deathRaceScreen.render(graphics, getKeyStates());
		// This screen signals it is done through screenChangePending instead of a finished flag.
		if (MainCanvas.deathRaceScreen.screenChangePending) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.deathRaceScreen = null;
			setScene(nextScene);
		}
	}

	private void drawInfoScreen(Graphics graphics) {
		MainCanvas.infoScreen.render(graphics, getKeyStates());
		// InfoScreen reports closing through a static flag, not a field of the instance.
		if (InfoScreen.closeRequested) {
			MainCanvas.bitmapFont.imageCache.clear();
			MainCanvas.infoScreen = null;
			setScene(nextScene);
		}
	}

	private void drawExitDialog(Graphics graphics) {
		MainCanvas.exitDialog.paint(graphics, getKeyStates());
		if (MainCanvas.exitDialog.exitRequested) {
			MainCanvas.exitDialog = null;
			setScene(nextScene);
		}
	}

	/**
	 * Switches to a scene. It resets the scene timer and keys, runs the side effects for that
	 * scene, and builds its screen object. Scenes 28, 15, 9, 20, 8, 10 and 30 reuse a screen that
	 * already exists. Scenes 24, 18, 6, 12, 27, 29, 16 and 31 always get a new one.
	 */
	public static void setScene(byte sceneId) {
		// Scene 0 always gets a fresh SplashScreen.
		if (sceneId == 0) {
			MainCanvas.splashScreen = new SplashScreen();
		}
		// Scene 17 keeps the current gameState and stops audio; every other scene sets gameState
		// to 1.
		if (sceneId != 17) {
			MainCanvas.gameState = 1;
		}
		MainCanvas.stateTimer = 0;
		MainCanvas.sceneMode = sceneId;
		resetKeys();
		if (sceneId == 6) {
			MainCanvas.resetPending = true;
		} else if (sceneId == 17) {
			MainCanvas.audio.stop();
		}
		// Result scene. In mode 0, a win faster than the stored best for the track saves the new
		// time, shows popup 4, and adds that popup's reward to money, capped at 999999. Money is
		// then saved to slot 8.
		if (sceneId == 13) {
			MainCanvas.audio.stop();
			if (battleMode == 0) {
				int previousBest = saveData.bestTimes[saveData.selectedTrack];
				if (RaceScene.elapsedMs < saveData.bestTimes[saveData.selectedTrack] && winFlag) {
					MainCanvas.saveData.bestTimes[MainCanvas.saveData.selectedTrack] = (int) RaceScene.elapsedMs;
					ResourceStore.setInts("ff7_data", 9, MainCanvas.saveData.bestTimes);
					MainCanvas.battle.addPopup((byte) 4);
					MainCanvas.saveData.money += RaceScene.popupRewards[4];
					if (MainCanvas.saveData.money >= 999999) {
						MainCanvas.saveData.money = 999999;
					}
				}
				ResourceStore.setInt("ff7_data", 8, MainCanvas.saveData.money);
				byte rewardId = -1;
				// The last entry of ownedCars holds the count. With a count of 3, the won car goes
				// to index 3 and the count becomes 4. The track's car key is set to -1 so the same
				// car is not awarded twice, and both arrays are saved.
				if (winFlag && saveData.carKeys[saveData.selectedTrack] != -1) {
					rewardId = MainCanvas.saveData.carKeys[MainCanvas.saveData.selectedTrack];
					byte ownedCount = MainCanvas.saveData.ownedCars[MainCanvas.saveData.ownedCars.length - 1];
					MainCanvas.saveData.ownedCars[ownedCount] = MainCanvas.saveData.carKeys[MainCanvas.saveData.selectedTrack];
					MainCanvas.saveData.ownedCars[MainCanvas.saveData.ownedCars.length - 1]++;
					MainCanvas.saveData.carKeys[MainCanvas.saveData.selectedTrack] = -1;
					ResourceStore.setRecord("ff7_data", 1, MainCanvas.saveData.ownedCars);
					ResourceStore.setRecord("ff7_data", 2, MainCanvas.saveData.carKeys);
				}
				MainCanvas.resultScreen = new ResultScreen(winFlag, (int) RaceScene.elapsedMs, previousBest, battleStats, raceMoney,
						rewardId, MainCanvas.saveData);
			} else if (battleMode == 1 || battleMode == 2) {
				MainCanvas.resultScreen = new ResultScreen(winFlag, battleStats, raceMoney, MainCanvas.saveData);
				ResourceStore.setInt("ff7_data", 8, MainCanvas.saveData.money);
			}
			// The race is released only after the result screen is built and the popup is added,
			// because both read race data.
			releaseBattle();
		}
		// The track select scene is created once and kept. Its focus slot follows the track: track
		// 0 gives slot 3, 1 gives 4, 2 gives 2, 3 gives 0 and 4 gives 1.
		if (sceneId == 7) {
			if (MainCanvas.trackSelectScene == null) {
				MainCanvas.trackSelectScene = new TrackSelectScene(MainCanvas.saveData);
			}
			switch (MainCanvas.saveData.selectedTrack) {
			case 0:
				MainCanvas.trackSelectScene.focusIndex = 3;
				break;
			case 1:
				MainCanvas.trackSelectScene.focusIndex = 4;
				break;
			case 2:
				MainCanvas.trackSelectScene.focusIndex = 2;
				break;
			case 3:
				MainCanvas.trackSelectScene.focusIndex = 0;
				break;
			case 4:
				MainCanvas.trackSelectScene.focusIndex = 1;
				break;
			}
		}
		if (sceneId == 28) {
			if (MainCanvas.infoScreen == null) {
				MainCanvas.infoScreen = new InfoScreen(MainCanvas.saveData);
				return;
			}
		} else if (sceneId == 15) {
			if (MainCanvas.carSelectMenu == null) {
				MainCanvas.carSelectMenu = new CarSelectMenu(MainCanvas.saveData, false);
				return;
			}
		} else if (sceneId == 9) {
			if (MainCanvas.helpScreen == null) {
				MainCanvas.helpScreen = new HelpScreen(false);
				return;
			}
		} else if (sceneId == 20) {
			if (MainCanvas.dialogScreen == null) {
				MainCanvas.dialogScreen = new DialogScreen();
				return;
			}
		} else if (sceneId == 8) {
			if (MainCanvas.optionsScreen == null) {
				MainCanvas.optionsScreen = new OptionsScreen();
				return;
			}
		} else if (sceneId == 10) {
			if (MainCanvas.awardsScreen == null) {
				MainCanvas.awardsScreen = new AwardsScreen(MainCanvas.saveData);
				return;
			}
		} else {
			if (sceneId == 24) {
				MainCanvas.continueMenu = new ArrowSoftKeys();
				return;
			}
			if (sceneId == 18) {
				MainCanvas.partyScreen = new PartyScreen(partyIndex, MainCanvas.saveData);
				return;
			}
			if (sceneId == 6) {
				MainCanvas.selectScreen = new SelectScreen(MainCanvas.saveData);
				return;
			}
			if (sceneId == 12) {
				MainCanvas.storyIntro = new ScrollingText();
				return;
			}
			if (sceneId == 27) {
				MainCanvas.exitDialog = new ExitDialog();
				return;
			}
			if (sceneId == 29) {
				MainCanvas.dramaScene = new DramaScene(MainCanvas.saveData.selectedTrack, MainCanvas.saveData);
				return;
			}
			if (sceneId == 30) {
				if (MainCanvas.deathRaceScreen == null) {
					MainCanvas.deathRaceScreen = new DeathRaceScreen(MainCanvas.saveData);
					return;
				}
			} else {
				// The activation screen gets fixed code strings plus a title and body picked by
				// selectedIndex. The arrays have four entries, so selectedIndex must be 0 to 3.
				if (sceneId == 16) {
					String code1 = "563";
					String code2 = "010";
					String code3 = "00";
					String code4 = "000";
					String[] titles = { "\u6b63\u7248\u6fc0\u6d3b", "\u5f00\u542f\u5929\u738b\u8b66\u8f66", "\u8d2d\u4e70\u91d1\u94b1",
							"\u7279\u6b8a\u6280\u80fd" };
					String[] bodies = { "0000000",
							"\u4e16\u754c\u53cd\u6050\u7ec4\u7ec7\u63d0\u4f9b\u7684\u9632\u66b4\u8b66\u8f66\uff01\u540c\u65f6\u62e5\u6709\u6700\u5feb\u7684\u901f\u5ea6\uff0c\u7075\u5de7\u7684\u8f6c\u5411\u548c\u6700\u5f3a\u52b2\u7684\u6db2\u6c2e\u6536\u96c6\u88c5\u7f6e\u3002\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u53d1\u9001\u77ed\u4fe1\u786e\u8ba4\u8d2d\u4e70\u3002",
							"0000000", "0000000" };
					MainCanvas.activationScreen = new ActivationScreen(MainCanvas.selectedIndex, MainCanvas.canvasInstance, MainMidlet.instance,
							code1, code2, code3, code4, 4, titles[MainCanvas.selectedIndex], bodies[MainCanvas.selectedIndex], "000-00000000");
					MainCanvas.activationScreen.setListener(new ActivationListener());
					return;
				}
				if (sceneId == 31) {
					MainCanvas.raceShop = new EndingScreen(MainCanvas.subState);
				}
			}
		}
	}

	/**
	 * Formats milliseconds as minutes'seconds"hundredths, and 0 as a dash placeholder. Example:
	 * 83450 gives 83 seconds, so "01", then 83 % 60 = 23, then 8345 % 100 = 45, giving 01'23"45.
	 * Minutes above 99 print as three digits.
	 */
	public static String formatTime(int timeMs) {
		if (timeMs == 0) {
			return "--'--\"--";
		}
		return new StringBuffer().append(padTwo(timeMs / 1000 / 60)).append("'").append(padTwo(timeMs / 1000 % 60)).append("\"")
				.append(padTwo(timeMs / 10 % 100)).toString();
	}

	/**
	 * Negative values are made positive, and values below 10 get a leading zero.
	 */
	private static String padTwo(int value) {
		if (value < 0) {
			value = -value;
		}
		if (value < 10) {
			return new StringBuffer().append("0").append(value).toString();
		}
		return new StringBuffer().append("").append(value).toString();
	}

	/**
	 * Can be called when no race exists; progress is reset to 0 in either case. System.gc runs
	 * after the race references are dropped.
	 */
	public static void releaseBattle() {
		if (MainCanvas.battle != null) {
			MainCanvas.battle.release();
			MainCanvas.battle = null;
			MainCanvas.battleSetup = null;
			System.gc();
		}
		progress = 0;
	}

	private static void startBattle() {
		// Any previous race is freed before the new level data is read.
		releaseBattle();
		// Demo mode always uses track 0 and party cars 1 to 4.
		if (demoMode) {
			MainCanvas.saveData.selectedTrack = 0;
			partyMembers = new int[] { 1, 2, 3, 4 };
		}
		// The level name comes from levelFiles at levelIndex: a name L loads "/L.level" and
		// "/L.cfg".
		byte[] levelBytes = ResourceStore.loadBytes(new StringBuffer().append("/").append(saveData.levelFiles[saveData.levelIndex]).append(".level")
				.toString());
		ConfigReader config = new ConfigReader(ResourceStore
				.loadBytes(new StringBuffer().append("/").append(saveData.levelFiles[saveData.levelIndex]).append(".cfg").toString()));
		System.gc();
		// Both arrays have one slot per opponent plus slot 0 for the player.
		String[] cfgNames = new String[saveData.opponentCount[saveData.levelIndex] + 1];
		int[] aiLevels = new int[saveData.opponentCount[saveData.levelIndex] + 1];
		// The lose distance is scaled by 1048576 (2^20) as a long; a distance of 3 becomes
		// 3145728.
		RaceScene.gapThreshold = saveData.loseDistance[saveData.levelIndex] * 1048576L;
		for (int opponent = 0; opponent < saveData.opponentCount[saveData.levelIndex]; opponent++) {
			// A party value of 10 uses the fixed file "/c11.cfg"; other values use carFiles.
			if (partyMembers[opponent + 1] == 10) {
				cfgNames[opponent + 1] = "/c11.cfg";
			} else {
				cfgNames[opponent + 1] = new StringBuffer().append("/").append(saveData.carFiles[partyMembers[opponent + 1]]).append(".cfg").toString();
			}
		}
		for (int opponent = 0; opponent < saveData.opponentCount[saveData.levelIndex]; opponent++) {
			aiLevels[opponent + 1] = saveData.aiLevels[saveData.levelIndex][opponent];
		}
		// Levels 5 to 8 replace the first opponent's AI level using column 0 of row levelIndex -
		// (stageCount - deathRaceCount) in deathRaceResults. Results 1, 2 and 3 or more map to
		// 1/2/3, 3/5/7, 4/5/6 and 7/9/10 for the four levels; other results keep the table value.
		switch (saveData.levelIndex) {
		case 5:
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 1) {
				aiLevels[1] = 1;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 2) {
				aiLevels[1] = 2;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] >= 3) {
				aiLevels[1] = 3;
			}
			break;
		case 6:
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 1) {
				aiLevels[1] = 3;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 2) {
				aiLevels[1] = 5;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] >= 3) {
				aiLevels[1] = 7;
			}
			break;
		case 7:
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 1) {
				aiLevels[1] = 4;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 2) {
				aiLevels[1] = 5;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] >= 3) {
				aiLevels[1] = 6;
			}
			break;
		case 8:
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 1) {
				aiLevels[1] = 7;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] == 2) {
				aiLevels[1] = 9;
				break;
			}
			if (saveData.deathRaceResults[saveData.levelIndex - (saveData.stageCount - GameState.deathRaceCount)][0] >= 3) {
				aiLevels[1] = 10;
			}
			break;
		}
		MainCanvas.levelId = (byte) saveData.raceTypes[saveData.levelIndex];
		int[] setupData;
		(setupData = new int[2 + saveData.opponentCount[saveData.levelIndex] * 3])[0] = saveData.levelIds[saveData.levelIndex];
		for (int opponent = 0; opponent < saveData.opponentCount[saveData.levelIndex]; opponent++) {
			setupData[2 + opponent * 3] = opponent + 1;
			setupData[2 + opponent * 3 + 1] = aiLevels[opponent + 1];
			setupData[2 + opponent * 3 + 2] = RandomUtil.random(5);
		}
		// With more than two opponents, one randomly chosen opponent's AI slot (2 + k*3 + 1) is
		// raised by one.
		if (saveData.opponentCount[saveData.levelIndex] > 2) {
			setupData[2 + RandomUtil.random(saveData.opponentCount[saveData.levelIndex] - 1) * 3 + 1]++;
		}
		cfgNames[0] = new StringBuffer().append("/").append(saveData.carFiles[partyMembers[0]]).append(".cfg").toString();
		MainCanvas.battleSetup = new BattleSetup(levelBytes, config, cfgNames, setupData);
		MainCanvas.battle = new RaceScene();
		// The level time limit is stored in seconds and converted to milliseconds here.
		RaceScene.timeLeftMs = saveData.levelTimeSec[saveData.levelIndex] * 1000;
	}

	/**
	 * The pause work runs once per hide, guarded by the shared paused flag. A race running at
	 * progress exactly 400 also opens the pause menu so play does not continue on return.
	 */
	public final void hideNotify() {
		super.hideNotify();
		if (!GameCanvasBase.paused) {
			super.ready = false;
			MainCanvas.audio.stop();
			if (gameState == 2 && progress == 400) {
				resetKeys();
				RaceScene.setPaused(true);
				MainCanvas.choice = 0;
				MainCanvas.pauseMenu = new MenuScreen();
			}
			GameCanvasBase.paused = true;
		}
		hidden = true;
	}

	public final void showNotify() {
		super.showNotify();
		// resetPending is set again only on the select menu (scene 6) outside a paused or finished
		// race, so the menu music restarts after returning.
		if (GameCanvasBase.paused) {
			if ((MainCanvas.battle == null || !RaceScene.racePaused) && (gameState != 2 || progress >= 400) && !RaceScene.raceOver
					&& gameState == 1 && sceneMode == 6) {
				MainCanvas.resetPending = true;
			}
			GameCanvasBase.paused = false;
		}
		// A race at progress 400 stays paused after showing, so the player resumes it from the
		// menu.
		if (gameState == 2 && progress == 400) {
			resetKeys();
			RaceScene.setPaused(true);
		}
		hidden = false;
		splashStartTime += System.currentTimeMillis() - splashNow;
	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	/**
	 * The bottom-left corner sends key code -6 and the bottom-right corner sends -7, each
	 * touchWidth by touchHeight; both return before any other handling.
	 */
	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		if (x > 0 && x < touchWidth && y > screenHeight - touchHeight && y < screenHeight) {
			keyPressed(-6);
			return;
		}
		if (x > screenWidth - touchWidth && x < screenWidth && y > screenHeight - touchHeight && y < screenHeight) {
			keyPressed(-7);
			return;
		}
		// In race state, a tap on the title screen (progress 300) sends -5.
		if (gameState == 2) {
			if (progress == 300) {
				keyPressed(-5);
			}
			if (!RaceScene.racePaused) {
				// While the key prompt is shown on level type 0, ten 42x42 boxes on a fixed grid
				// each send their own key code; the first box that contains the point wins.
				if (levelId == 0 && RaceScene.keyPromptShown) {
					int[] colsX = { 50, 100, 150, 50, 100, 150, 50, 100, 150, 100 };
					int[] rowsY = { 110, 110, 110, 160, 160, 160, 210, 210, 210, 260 };
					if (x > colsX[0] && x < colsX[0] + 42 && y > rowsY[0] && y < rowsY[0] + 42) {
						keyPressed(114);
						return;
					}
					if (x > colsX[1] && x < colsX[1] + 42 && y > rowsY[1] && y < rowsY[1] + 42) {
						keyPressed(116);
						return;
					}
					if (x > colsX[2] && x < colsX[2] + 42 && y > rowsY[2] && y < rowsY[2] + 42) {
						keyPressed(121);
						return;
					}
					if (x > colsX[3] && x < colsX[3] + 42 && y > rowsY[3] && y < rowsY[3] + 42) {
						keyPressed(102);
						return;
					}
					if (x > colsX[4] && x < colsX[4] + 42 && y > rowsY[4] && y < rowsY[4] + 42) {
						keyPressed(103);
						return;
					}
					if (x > colsX[5] && x < colsX[5] + 42 && y > rowsY[5] && y < rowsY[5] + 42) {
						keyPressed(104);
						return;
					}
					if (x > colsX[6] && x < colsX[6] + 42 && y > rowsY[6] && y < rowsY[6] + 42) {
						keyPressed(118);
						return;
					}
					if (x > colsX[7] && x < colsX[7] + 42 && y > rowsY[7] && y < rowsY[7] + 42) {
						keyPressed(98);
						return;
					}
					if (x > colsX[8] && x < colsX[8] + 42 && y > rowsY[8] && y < rowsY[8] + 42) {
						keyPressed(110);
						return;
					}
					if (x > colsX[9] && x < colsX[9] + 42 && y > rowsY[9] && y < rowsY[9] + 42) {
						keyPressed(109);
						return;
					}
				} else {
					// Steering zones split the width around a 106-pixel center band. On a 240-wide
					// screen, x below 67 sends -3 and x above 173 sends -4 (above the nitro bar).
					// In the center, the upper part sends -1 and the last 60 pixels above the
					// margin send -2.
					if (x > 0 && x < halfWidth - 53 && y > 0 && y < screenHeight - bottomMargin) {
						keyPressed(-3);
					}
					if (x > halfWidth + 53 && x < screenWidth && y > 0 && y < screenHeight - RaceScene.nitroBarHeight - bottomMargin) {
						keyPressed(-4);
					}
					if (x > halfWidth - 53 && x < halfWidth + 53 && y > 0 && y < screenHeight - 60) {
						keyPressed(-1);
					}
					if (x > halfWidth - 53 && x < halfWidth + 53 && y > screenHeight - 60 && y < screenHeight - bottomMargin) {
						keyPressed(-2);
					}
					if (x > touchWidth && x < touchWidth + RaceScene.nitroBarWidth && y > screenHeight - 17 && y < screenHeight) {
						keyPressed(103);
						return;
					}
				}
			} else {
				// While paused, choice 0 passes the tap to the pause menu. Choice 1 accepts only a
				// 100x40 box on the right between y 185 and 225.
				if (choice == 0) {
					MainCanvas.pauseMenu.pointerPressed(x, y);
					return;
				}
				if (choice == 1 && x > screenWidth - 100 && x < screenWidth && y > 185 && y < 225) {
					keyPressed(103);
					return;
				}
			}
		} else if (gameState == 1) {
			// Menu scenes pass the tap to the current screen, then repeat the finish-and-switch
			// step of the matching draw helper, freeing the font with clear() instead of clearing
			// only the image cache.
			switch (sceneMode) {
			case 5:
				keyPressed(103);
				break;
			case 6: {
				SelectScreen menu = MainCanvas.selectScreen;
				// On the select screen's right panel, the top 50 pixels send 4096, below y 188
				// sends 8192, and the band from 110 to 128 sends 65536.
				if (x > screenWidth - menu.panelWidth && x < screenWidth && y > 0 && y < 50) {
					menu.handleKeys(4096);
				} else if (x > MainCanvas.screenWidth - menu.panelWidth && x < MainCanvas.screenWidth && y > 188
						&& y < MainCanvas.screenHeight) {
					menu.handleKeys(8192);
				} else if (x > MainCanvas.screenWidth - menu.panelWidth && x < MainCanvas.screenWidth && y > 110 && y < 128) {
					menu.handleKeys(65536);
				}
				if (MainCanvas.selectScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.selectScreen = null;
					if (nextScene == -1) {
						progress = 0;
						gameState = 2;
						return;
					}
					setScene(nextScene);
					return;
				}
				return;
			}
			case 20: {
				DialogScreen dialog = MainCanvas.dialogScreen;
				// Fixed boxes near the top and bottom of the dialog scroll it up (4096) or down
				// (8192).
				if (x > 110 && x < 130 && y > 30 && y < 55) {
					dialog.handleKeys(4096);
				} else if (x > 110 && x < 130 && y > 295 && y < 320) {
					dialog.handleKeys(8192);
				}
				if (MainCanvas.dialogScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.dialogScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			}
			case 7:
				MainCanvas.trackSelectScene.handlePointer(x, y);
				if (MainCanvas.trackSelectScene.exitRequested) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.trackSelectScene = null;
					setScene(nextScene);
					return;
				}
				return;
			case 8:
				MainCanvas.optionsScreen.handlePointer(x, y);
				if (MainCanvas.optionsScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.optionsScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			case 9:
				MainCanvas.helpScreen.onPointerPressed(x, y);
				if (MainCanvas.helpScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.helpScreen = null;
					return;
				}
				return;
			case 10:
				MainCanvas.awardsScreen.pointerPressed(x, y);
				if (MainCanvas.awardsScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.awardsScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			case 12: {
				MainCanvas.storyIntro.handleKey(109);
				break;
			}
			case 13:
				MainCanvas.resultScreen.onSelect();
				if (MainCanvas.resultScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.resultScreen = null;
					if (nextScene == -1) {
						gameState = 2;
						MainCanvas.resetPending = true;
						progress = 0;
						return;
					}
					setScene(nextScene);
					return;
				}
				return;
			case 18:
				MainCanvas.partyScreen.handlePointer(y);
				if (MainCanvas.partyScreen.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.partyScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			case 24: {
				ArrowSoftKeys menu = MainCanvas.continueMenu;
				// A tap more than 20 pixels below the first item's row sends 8192; any other tap
				// sends 4096.
				if (y > menu.positions[0][1] + 20) {
					menu.handleInput(8192);
				} else {
					menu.handleInput(4096);
				}
				if (MainCanvas.continueMenu.finished) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.continueMenu = null;
					setScene(nextScene);
					return;
				}
				return;
			}
			case 15:
				MainCanvas.carSelectMenu.handlePointer(x, y);
				if (MainCanvas.carSelectMenu.finished) {
					MainCanvas.carSelectMenu = null;
					if (nextScene == -1) {
						gameState = 2;
						progress = 0;
						return;
					}
					setScene(nextScene);
					return;
				}
				return;
			case 30:
				MainCanvas.deathRaceScreen.handlePointer(x, y);
				if (MainCanvas.deathRaceScreen.screenChangePending) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.deathRaceScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			// The activation screen does not get the tap; this case only checks whether it has
			// already finished.
			case 16:
				if (MainCanvas.activationScreen.finished) {
					MainCanvas.activationScreen = null;
					if (nextScene != -1) {
						setScene(nextScene);
						return;
					}
					gameState = 2;
					break;
				} else {
					return;
				}
			case 28:
				MainCanvas.infoScreen.handlePointer(x, y);
				if (InfoScreen.closeRequested) {
					MainCanvas.bitmapFont.clear();
					MainCanvas.infoScreen = null;
					setScene(nextScene);
					return;
				}
				return;
			case 29:
				MainCanvas.dramaScene.handlePointer(y);
				if (MainCanvas.dramaScene.finished) {
					MainCanvas.dramaScene = null;
					MainCanvas.bitmapFont.clear();
					setScene(nextScene);
					return;
				}
				return;
			case 31:
				MainCanvas.raceShop.handlePointer(y);
				if (MainCanvas.raceShop.finished) {
					MainCanvas.raceShop = null;
					if (nextScene != -1) {
						setScene(nextScene);
						return;
					}
					if (MainCanvas.subState == 1) {
						MainCanvas.choice = 0;
						RaceScene.setPaused(true);
						MainCanvas.pauseMenu = new MenuScreen();
					}
					gameState = 2;
					return;
				}
				return;

			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		// Keys are cleared on release so the key codes sent by pointerPressed do not stay held.
		resetKeys();
	}

	/**
	 * Maps two animation names to image files; any other path gives null.
	 */
	private static String resolveImagePath(String path) {
		String mapped = null;
		if (path.equals("/logo.anu")) {
			mapped = "/logo.png";
		} else if (path.equals("/UI_Award.anu")) {
			mapped = "/UI_Title.png";
		}
		return mapped;
	}

	/**
	 * The part and mode arguments are not used; only the mapped path is passed on.
	 */
	public final Image[] loadImages(String path, int part, int mode) {
		return AnimationLoader.loadImage(resolveImagePath(path));
	}

	/**
	 * Loads only the given rectangle of the mapped image; the part and mode arguments are not
	 * used.
	 */
	public final Image[] loadImageTiles(String path, int part, int x, int y, int width, int height, int mode) {
		return AnimationLoader.loadCropped(resolveImagePath(path), x, y, width, height);
	}

}
