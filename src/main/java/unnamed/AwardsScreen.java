/*
 * Shows a carousel of the 19 awards, with the selected one in the middle. The constructor draws
 * the static frame and the "返回" label into an off-screen buffer once and loads every sprite and
 * image. paint is called each frame with the current key bits and, by state, draws loading text,
 * the main view under the intro, or the main view alone. drawMain draws the view and then passes
 * the keys to handleKeys, which moves the selection or starts the exit; pointerPressed turns taps
 * on the arrow strips into the same key bits. The class is also the ImageLoader for its own
 * animation files, mapping each .anu path and part to a PNG.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AwardsScreen implements ImageLoader {
  private Image backBuffer;
  private Image background;
  private PositionedSprite leftArrow;
  private PositionedSprite rightArrow;
  private PositionedSprite checkMark;
  private PositionedSprite softKey;
  /**
   * Which arrow is pushed 5 px outward after a move: 0 none, 1 left (x 10 instead of 15), 2 right
   * (x 230 instead of 225). drawMain resets it to 0 through moveFrames.
   */
  private int selectDir;
  private Image goldCup;
  private Image awardsIcon;
  private Image uncheckedIcon;
  private int iconWidth;
  private int iconHeight;
  /**
   * Index 0..18 shared by awardTexts, iconFrames, GameState.awardFlags and RaceScene.eventRewards;
   * handleKeys wraps it at both ends.
   */
  private int selectedIndex;
  public boolean finished;
  private RaceView intro;
  /**
   * 0 draws loading text, 1 draws the main view with the intro over it, 2 draws the main view
   * alone.
   */
  private int state;
  /**
   * Column of each award's icon in the 9-column strips. Every value is 0..8, and there is one per
   * award, in awardTexts order.
   */
  private int[] iconFrames = new int[] {
    2, 0, 4, 7, 2, 6, 5, 1, 3, 5, 4, 3, 8, 7, 6, 2, 7, 3, 0
  };
  private Image stateImage;
  private Image speedNumImage;
  /**
   * Static, so it outlives each screen instance. Only the first AwardsScreen built in a run plays
   * the intro.
   */
  private static boolean initialized;
  /**
   * Set by handleKeys. From then on drawMain advances the soft key each frame and finishes the
   * screen at its last frame.
   */
  private boolean confirmPressed;
  private Image alphaBlock;
  private Image dollarImage;
  /**
   * Counts frames while an arrow is pushed out; at 2 the arrow goes back to rest.
   */
  private int moveFrames;
  /**
   * One {title, description} row per award, 19 rows, indexed by selectedIndex.
   */
  private static String[][] awardTexts = new String[][] {
      {"\u68a6\u60f3\u5b9e\u73b0", "\u5b8c\u6210\u6240\u6709\u7684\u5267\u60c5\u6a21\u5f0f"},
      {"\u4f4e\u901f\u8fc7\u5173", "\u4ee543\u8fc8\u7684\u901f\u5ea6\u51b2\u8fc7\u7ec8\u70b9"},
      {"\u77ff\u6d1e\u9ad8\u624b", "\u77ff\u6d1e\u8d5b\u4e2d\u572885\u79d2\u5185\u5b8c\u6210\u5b83"},
      {"\u5165\u95e8\u65b0\u624b",
          "1\u5206\u949f\u4e4b\u5185\u5b8c\u6210\u5267\u60c5\u6a21\u5f0f\u7684\u7b2c\u4e00\u5173\u5173\u5361"},
      {"\u64cd\u4f5c\u9ad8\u624b", "\u5728\u7ade\u901f\u8d5b\u4e2d\u4f7f\u7528\u6db2\u6c2e3\u6b21\u4ee5\u4e0a"},
      {"\u4e5d\u6b7b\u4e00\u751f", "\u901a\u8fc7\u6240\u6709\u7684\u6b7b\u4ea1\u6a21\u5f0f"},
      {"\u7565\u6709\u6240\u6210", "\u7d2f\u8ba1\u7684\u83b7\u5f97\u91d1\u94b1\u7684\u6570\u91cf\u8d85\u8fc75000"},
      {"\u5929\u738b\u8f66\u795e",
          "\u7d2f\u8ba1\u7684\u83b7\u5f97\u91d1\u94b1\u7684\u6570\u91cf\u8d85\u8fc710000"},
      {"\u8d85\u8d8a\u5bf9\u624b",
          "\u5728\u4e00\u573a\u6bd4\u8d5b\u4e2d\u8d85\u8fc7\u5bf9\u624b4\u6b21\u4ee5\u4e0a"},
      {"\u53cd\u5e94\u7075\u654f",
          "\u5728\u77ff\u6d1e\u8d5b\u4e2d\u6210\u529f\u64cd\u4f5c4\u6b21\u7684\u6289\u62e9"},
      {"\u5b66\u4f1a\u6362\u6321",
          "\u5728\u6bd4\u8d5b\u4e2d\u6210\u529f\u4f7f\u7528\u8fc7\u4e00\u6b21\u624b\u52a8\u6362\u6321"},
      {"\u5b66\u4f1a\u5239\u8f66", "\u4f7f\u7528\u8fc7\u4e00\u6b21\u5239\u8f66\u7684\u529f\u80fd"},
      {"\u6512\u94b1\u9ad8\u624b",
          "\u5728\u4e00\u573a\u6bd4\u8d5b\u4e2d\u6210\u529f\u53d6\u5f971500\u4ee5\u4e0a\u7684\u5956\u52b1"},
      {"\u63a5\u53d7\u6311\u6218",
          "\u5728\u4e00\u573a\u6bd4\u8d5b\u4e2d\u6210\u529f\u53d6\u5f972000\u4ee5\u4e0a\u7684\u5956\u52b1"},
      {"\u7ade\u901f\u6597\u58eb",
          "60\u79d2\u4e4b\u5185\u5b8c\u6210\u5267\u60c5\u6a21\u5f0f\u7684\u7b2c\u4e09\u5173\u5173\u5361"},
      {"\u5f15\u7206\u72c2\u5f92", "\u5728\u7ade\u901f\u8d5b\u4e2d\u4f7f\u7528\u6db2\u6c2e6\u6b21\u4ee5\u4e0a"},
      {"\u4e0d\u754f\u5f3a\u654c", "50\u79d2\u4e4b\u5185\u5b8c\u6210\u4e00\u6b21\u77ff\u6d1e\u6a21\u5f0f"},
      {"\u901f\u6218\u901f\u51b3", "50\u79d2\u4e4b\u5185\u5b8c\u6210\u5267\u60c5\u6a21\u5f0f\u7b2c\u4e8c\u5173"},
      {"\u6700\u5f3a\u8d5b\u8f66", "80\u79d2\u5185\u5b8c\u6210\u7b2c\u4e94\u5173"}
    };

  public AwardsScreen(GameState gameState) {
    new Random();
    // Passing this makes the loader call back loadImages or loadImageTiles, which map the path to
    // a PNG through resolveImagePath.
    AnimData frameData = AnimationLoader.loadAnimation("/UI_Awards.anu", false, this);
    AnimatedSprite frameSprite = new PositionedSprite(frameData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
    frameSprite.setSequence(0);
    frameSprite.loopFrame = -1;
    // The frame is painted into this screen-sized buffer once, so drawMain only has to blit it
    // each frame.
    this.backBuffer = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
    Graphics bufferGraphics = this.backBuffer.getGraphics();
    frameSprite.paint(bufferGraphics);
    int backX = 190;
    int backY = 306;
    // A 320-wide screen gets its own coordinates. Every other width uses the defaults here and in
    // each later width check.
    if (MainCanvas.screenWidth == 320) {
      backX = 270;
      backY = 226;
    }

    MainCanvas.bitmapFont.drawWrapped(bufferGraphics, "返回", backX, backY, 40, 14, false, 16777215);
    this.background = ResourceStore.loadImage("awards_bg");
    AnimData leftData = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
    this.leftArrow = new PositionedSprite(leftData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
    this.leftArrow.setSequence(0);
    this.leftArrow.loopFrame = 0;
    AnimData rightData = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
    this.rightArrow = new PositionedSprite(rightData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
    this.rightArrow.setSequence(0);
    this.rightArrow.loopFrame = 0;
    this.goldCup = ResourceStore.loadImage("goldcup");
    this.awardsIcon = ResourceStore.loadImage("awards_icon");
    this.uncheckedIcon = ResourceStore.loadImage("awardsicon_unchecked");
    // the icon strip holds 9 icons side by side
    this.iconWidth = this.awardsIcon.getWidth() / 9;
    this.iconHeight = this.awardsIcon.getHeight();
    AnimData checkData = AnimationLoader.loadAnimation("/Checked.anu", false, this);
    this.checkMark = new PositionedSprite(checkData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
    this.checkMark.setSequence(0);
    this.checkMark.loopFrame = 0;
    this.stateImage = ResourceStore.loadImage("awards_state");
    this.speedNumImage = ResourceStore.loadImage("speed_num");
    AnimData softKeyData = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
    this.softKey = new PositionedSprite(softKeyData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
    this.softKey.setSequence(0);
    this.softKey.loopFrame = -1;
    this.dollarImage = ResourceStore.loadImage("dollar_1");
    // The first instance starts in state 1 with the intro and alphaBlock. Later instances go
    // straight to state 2 and never load alphaBlock.
    if (!initialized) {
      this.intro = new RaceView(2);
      this.alphaBlock = ResourceStore.loadImage("alpha_block");
      this.setState(1);
    } else {
      this.setState(2);
    }

    initialized = true;
  }

  /**
   * keys is the bit set of pressed keys. drawMain passes it on to handleKeys only outside state 1.
   */
  public final void paint(Graphics graphics, int keys) {
    switch(this.state) {
    case 0:
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("装载中……", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      break;
    case 1:
      this.drawMain(graphics, keys);
      // The main view is drawn first, then alpha_block is tiled over the whole screen, and the
      // intro is drawn on top.
      GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
          this.alphaBlock);
      this.intro.render(graphics, keys);
      // Once the intro reports finished it is dropped. setState(2) also releases alphaBlock,
      // because both are needed only in state 1.
      if (this.intro.finished) {
        this.intro = null;
        this.setState(2);
      }
      break;
    case 2:
      this.drawMain(graphics, keys);
    }

  }

  /**
   * Draws back to front: the buffered frame, the soft key, the background, the arrows, the icon
   * strip, the texts, the earned state and the reward. It ends by handling keys.
   */
  private void drawMain(Graphics graphics, int keys) {
    graphics.drawImage(this.backBuffer, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    this.softKey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
    if (this.confirmPressed) {
      // leave once the soft key animation has played through
      if (this.softKey.frame >= this.softKey.frameCount - 1) {
        MainCanvas.nextScene = 6;
        this.finished = true;
      }

      // The check comes before advance, so the last frame has already been drawn once by the time
      // finished is set.
      this.softKey.advance();
    }

    int backgroundY = 94;
    if (MainCanvas.screenWidth == 320) {
      backgroundY = 60;
    }

    graphics.drawImage(this.background, MainCanvas.screenWidth / 2, backgroundY, Graphics.VCENTER | Graphics.HCENTER);
    // Index 0 is the pushed-out x and index 1 the resting x.
    int[] leftXs = new int[] {
      10, 15
    };
    int[] rightXs = new int[] {
      230, 225
    };
    int arrowY = 183;
    if (MainCanvas.screenWidth == 320) {
      arrowY = 95;
      rightXs = new int[] {
        310, 305
      };
    }

    int leftX = leftXs[1];
    int rightX = rightXs[1];
    // After a left move the left arrow stays at the outer x until moveFrames reaches 2, then
    // returns to rest and selectDir clears.
    if (this.selectDir == 1) {
      leftX = leftXs[0];
      if (this.moveFrames >= 2) {
        leftX = leftXs[1];
        this.selectDir = 0;
        this.moveFrames = 0;
      }

      ++this.moveFrames;
    } else if (this.selectDir == 2) {
      rightX = rightXs[0];
      if (this.moveFrames >= 2) {
        rightX = rightXs[1];
        this.selectDir = 0;
        this.moveFrames = 0;
      }

      ++this.moveFrames;
    }

    this.leftArrow.drawAt(graphics, leftX, arrowY);
    this.rightArrow.drawAt(graphics, rightX, arrowY);
    this.leftArrow.advance();
    this.rightArrow.advance();
    int iconX = 50;
    int iconY = 183;
    int iconSpacing = this.iconWidth + 4;
    if (MainCanvas.screenWidth == 320) {
      iconX = 75;
      iconY = 95;
      iconSpacing = this.iconWidth + 10;
    }

    // five slots centred on the selected award, wrapping around the 19 awards
    int offset = -2;

    // Slots show selectedIndex-2 .. selectedIndex+2. Adding 19 keeps the value from going negative
    // before the modulo, so for index 0 the slots show awards 17, 18, 0, 1 and 2.
    for(int slot = 0; slot < 5; ++slot) {
      int index = (this.selectedIndex + offset + 19) % 19;
      GraphicsUtil.drawImageAnchored(graphics, iconX + slot * iconSpacing, iconY, this.uncheckedIcon,
          this.iconFrames[index] * this.iconWidth, 0, this.iconWidth, this.iconHeight, Graphics.VCENTER | Graphics.HCENTER);
      ++offset;
    }

    // The centre slot (slot 2) is drawn again with the full-colour strip over its unchecked icon,
    // and the check mark animates on top of it.
    GraphicsUtil.drawImageAnchored(graphics, iconX + iconSpacing * 2, iconY, this.awardsIcon,
        this.iconFrames[this.selectedIndex] * this.iconWidth, 0, this.iconWidth, this.iconHeight, Graphics.VCENTER | Graphics.HCENTER);
    this.checkMark.drawAt(graphics, iconX + iconSpacing * 2, iconY);
    this.checkMark.advance();
    int titleX = 90;
    int titleY = 215;
    if (MainCanvas.screenWidth == 320) {
      titleX = 115;
      titleY = 135;
    }

    graphics.setColor(16558597);
    graphics.drawString(awardTexts[this.selectedIndex][0], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
    int textX = 28;
    int textY = 220;
    if (MainCanvas.screenWidth == 320) {
      textX = 55;
      textY = 140;
    }

    // The description wraps inside a 140x70 box through the font's image cache, which handleKeys
    // clears whenever the selection changes.
    MainCanvas.bitmapFont.drawWrappedCached(graphics, awardTexts[this.selectedIndex][1], textX, textY, 140, 70,
                  true, 16777215, 20);
    // A flag of 1 draws the lower half of awards_state plus the gold cup. Any other value draws
    // the upper half at a different spot, without the cup.
    if (GameState.awardFlags[this.selectedIndex] == 1) {
      int stateX = 83;
      int stateY = 270;
      if (MainCanvas.screenWidth == 320) {
        stateX = 100;
        stateY = 190;
      }

      GraphicsUtil.drawImageAnchored(graphics, stateX, stateY, this.stateImage, 0, this.stateImage.getHeight() / 2, this.stateImage.getWidth(),
          this.stateImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      int cupX = 198;
      int cupY = 232;
      if (MainCanvas.screenWidth == 320) {
        cupX = 240;
        cupY = 148;
      }

      graphics.drawImage(this.goldCup, cupX, cupY, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      int stateX = 198;
      int stateY = 222;
      if (MainCanvas.screenWidth == 320) {
        stateX = 240;
        stateY = 154;
      }

      GraphicsUtil.drawImageAnchored(graphics, stateX, stateY, this.stateImage, 0, 0, this.stateImage.getWidth(),
          this.stateImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    int dollarX = 180;
    int dollarY = 268;
    if (MainCanvas.screenWidth == 320) {
      dollarX = 215;
      dollarY = 200;
    }

    graphics.drawImage(this.dollarImage, dollarX, dollarY, Graphics.VCENTER | Graphics.HCENTER);
    int rewardX = 185;
    int rewardY = 262;
    if (MainCanvas.screenWidth == 320) {
      rewardX = 220;
      rewardY = 194;
    }

    // The reward is drawn as "+" followed by the amount, so an amount of 1500 gives "+1500", using
    // the digit image speed_num.
    GraphicsUtil.drawDigits(graphics, this.speedNumImage,
                  new StringBuffer().append("+").append(RaceScene.eventRewards[this.selectedIndex]).toString(), rewardX,
                  rewardY, Graphics.TOP | Graphics.LEFT, 11);
    // Keys are ignored while the intro runs in state 1.
    if (this.state != 1) {
      this.handleKeys(keys);
    }
  }

  /**
   * Each mask is tested on its own. For example, 16384 at index 0 gives -1, which wraps to 18.
   * Clearing the font cache makes the newly selected description render again.
   */
  private void handleKeys(int keys) {
    if ((keys & 16384) != 0) {
      GameCanvasBase.resetKeys();
      --this.selectedIndex;
      this.selectDir = 1;
      MainCanvas.bitmapFont.imageCache.clear();
      if (this.selectedIndex < 0) {
        this.selectedIndex = 18;
      }
    }

    if ((keys & 32768) != 0) {
      GameCanvasBase.resetKeys();
      ++this.selectedIndex;
      this.selectDir = 2;
      MainCanvas.bitmapFont.imageCache.clear();
      if (this.selectedIndex > 18) {
        this.selectedIndex = 0;
      }
    }

    // 10485760 is 0xA00000, so either of its two bits starts the exit.
    if ((keys & 10485760) != 0) {
      GameCanvasBase.resetKeys();
      this.confirmPressed = true;
    }

  }

  /**
   * In state 1 taps go to the intro. In state 2, 35x30 px strips at the left and right edges,
   * starting just below arrowY, act as the two selection keys. For example, on a 240-wide screen a
   * tap at (220, 180) moves right.
   */
  public final void pointerPressed(int x, int y) {
    switch(this.state) {
    case 1:
      this.intro.handlePointer(x, y);
      break;
    case 2:
      int arrowY = 165;
      if (MainCanvas.screenWidth == 320) {
        arrowY = 77;
      }
      if (x > 0 && x < 35 && y > arrowY && y < arrowY + 30) {
        this.handleKeys(16384);
      } else if (x > MainCanvas.screenWidth - 35 && x < MainCanvas.screenWidth && y > arrowY && y < arrowY + 30) {
        this.handleKeys(32768);
      }
    }

  }

  /**
   * State 2 no longer needs the intro overlay, so alphaBlock is dropped for garbage collection.
   */
  private void setState(int newState) {
    this.state = newState;
    if (newState == 2) {
      this.alphaBlock = null;
    }

  }

  /**
   * Returns null for any other path, and for UI_Awards parts other than 0, 1 and 2.
   */
  private static String resolveImagePath(String animPath, int part) {
    String imagePath = null;
    if (animPath.equals("/arrow_left.anu") || animPath.equals("/arrow_right.anu")) {
      imagePath = "/arrow.png";
    } else if (animPath.equals("/Checked.anu")) {
      imagePath = "/ccc.png";
    } else if (animPath.equals("/UI_RightSoft.anu")) {
      imagePath = "/softkey.png";
    } else if (animPath.equals("/UI_Awards.anu")) {
      switch(part) {
      case 0:
        imagePath = "/ui_screenbg.png";
        break;
      case 1:
        imagePath = "/UI_Module.png";
        break;
      case 2:
        imagePath = "/UI_Title.png";
        break;
      default:
        break;
      }
    }

    return imagePath;
  }

  /**
   * mode is not used; the image comes from the PNG that resolveImagePath picks.
   */
  public final Image[] loadImages(String path, int part, int mode) {
    String imagePath = resolveImagePath(path, part);
    return AnimationLoader.loadImage(imagePath);
  }

  /**
   * Same mapping as loadImages, but cropped to the given rectangle.
   */
  public final Image[] loadImageTiles(String path, int part, int x, int y, int width, int height,
      int mode) {
    String imagePath = resolveImagePath(path, part);
    return AnimationLoader.loadCropped(imagePath, x, y, width, height);
  }
}
