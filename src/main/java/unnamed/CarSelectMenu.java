/*
 * Runs the car selection screen of a MIDP game. It builds three panel images once, then each paint
 * call slides panels and the car picture, draws the slot row, stat bars and soft keys, and turns
 * key or pointer input into a new selected slot or a closing action. A slide moves one step per
 * paint call, so animation speed follows the paint rate, and paint both draws and consumes key
 * bits. When the left soft key's animation completes on an owned slot, finished becomes true; on a
 * locked slot an overlay state opens until it is confirmed away. The ImageLoader callbacks map
 * animation file names to PNG paths for AnimationLoader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarSelectMenu implements ImageLoader {
   /**
    * Pre-rendered panels: index 0 is the full background with the soft-key labels, 1 the upper
    * panel and 2 the left panel. Index 2 is also drawn mirrored as the fourth slide layer.
    */
   private Image[] layerImages;
   /**
    * One animation per entry of layerImages, in the same order. getImagePath must list each name,
    * since it returns null for names it does not know.
    */
   private String[] layerFileNames = new String[]{"UI_CarBg.anu", "UI_CarUp.anu", "UI_CarLeft.anu"};
   /**
    * Current top-left {x, y} of slide layers 1 to 3; only x ever changes. Entry 0 is empty and
    * never read, because the background is drawn centered and the slide loops start at
    * firstSlidingLayer, which is at least 1.
    */
   private int[][] layerPositions = new int[][]{new int[0], {240, 34}, {-116, 155}, {240, 155}};
   /**
    * Per layer {off-screen x, resting x}. During a slide, x moves from resting to off-screen in
    * the first half and back in the second half.
    */
   private int[][] layerTargets = new int[][]{{0, 0}, {240, 10}, {-116, 0}, {240, 140}};
   /**
    * Per-layer x increment per frame, (off-screen x - resting x) / slideSteps; its sign flips at
    * the midpoint of each slide and again at the end. For layer 1 on a 240-wide screen, (240 - 10)
    * / 4 truncates to 57, so positions are snapped to the targets at those two points instead of
    * relying on the sum of the steps.
    */
   private int[] layerSteps = new int[4];
   /**
    * Frame counter of the current slide. It starts equal to slideSteps, so the first paint enters
    * the midpoint branch, which loads the first car and runs the second half as the opening
    * slide-in.
    */
   private int slideFrame = 4;
   private int slideSteps = 4;
   /**
    * 0 idle, 1 moving to the previous slot, 2 moving to the next slot. init sets 3, which only the
    * opening slide uses; it moves the panels but places the car picture at no special x.
    */
   private int slideDirection;
   /**
    * Set to 1 during the opening so all three panels slide in, then set to 3 so later slides move
    * only the mirrored lower panel.
    */
   private int firstSlidingLayer = 1;
   private Image barEndpoint;
   private Image bar;
   private GameState gameState;
   private PositionedSprite arrowLeft;
   private PositionedSprite arrowRight;
   private Image carSelectFrame;
   private int selectFrameWidth;
   private int selectFrameHeight;
   private Image currentCarImage;
   private Image carIcon;
   private Image carName;
   private Image newCarBadge;
   /**
    * True from the midpoint of a slide, once the new picture and icon are loaded, until the slide
    * ends.
    */
   private boolean slideDone;
   /**
    * Center of the car picture. carX stays 0 through the opening slide and is centered when the
    * slide ends; carY becomes 175 on 320-wide screens.
    */
   private int carX;
   private int carY = 230;
   private Image propertyNumImage;
   private Image speedNumImage;
   private Image dollarImage;
   private Image questionMarkImage;
   /**
    * Index into gameState.ownedCars. handleKeyState's wrap-around keeps it in 0 ..
    * ownedCars.length - 2, so the last entry is never selected.
    */
   private int selectedIndex;
   public boolean finished;
   private boolean selectOnly;
   /**
    * 0 is normal selection and 1 is the locked-car overlay. Change it through setState so that the
    * overlay image is loaded and released along with the state.
    */
   private int state;
   private Image alphaBlockImage;
   private PositionedSprite leftSoftKey;
   private PositionedSprite rightSoftKey;
   /**
    * Set by a soft key press. The key's animation then plays on each paint, and its action runs
    * once the last frame is reached.
    */
   private boolean leftPressed;
   private boolean rightPressed;
   private int blinkCounter;
   /**
    * Car id shown for the selected slot. For a locked slot it is derived from the cars not yet
    * owned.
    */
   private int selectedCarId = 0;

   static {
      String[] carDescriptions = new String[]{"\u9002\u4e2d\u7684\u901f\u5ea6\u4e0e\u5f3a\u5065\u7684\u8f66\u578b\u4f7f\u5176\u53ef\u4ee5\u649e\u7ffb\u4ed6\u773c\u524d\u4e00\u5207\u7684\u654c\u4eba\u3002\u5728\u6b7b\u4ea1\u8ffd\u9010\u8d5b\u4e2d\u5360\u7740\u7b2c\u4e00\u65e0\u4e8c\u7684\u89d2\u8272\u3002",
            "\u4e0e\u5176\u4ed6\u7684\u8f66\u8f86\u76f8\u6bd4\uff0c\u5b83\u629b\u5f03\u4e86\u7b28\u91cd\u7684\u8f66\u578b\uff0c\u629b\u5f03\u4e86\u95ea\u7535\u822c\u7684\u901f\u5ea6\uff0c\u800c\u66f4\u591a\u7684\u53bb\u4e13\u6ce8\u4e8e\u7075\u5de7\u5ea6\u4e0e\u6863\u4f4d\u5207\u6362\u7684\u4fbf\u6377\u3002",
            "\u5728\u5176\u8eab\u8fb9\u7684\u4efb\u4f55\u4eba\u90fd\u80fd\u6e05\u695a\u5730\u542c\u5230\u90a3\u8f70\u9e23\u7684\u9a6c\u8fbe\u58f0\uff0c\u770b\u5230\u8f6e\u80ce\u4e0e\u5730\u9762\u6469\u64e6\u51fa\u7684\u706b\u82b1\u548c\u4ed6\u7559\u4e0b\u7684\u75d5\u8ff9\u3002",
            "\u65e0\u8bba\u662f\u901f\u5ea6\uff0c\u8f7b\u5de7\u5ea6\u90fd\u582a\u79f0\u5b8c\u7f8e\u7684\u8d5b\u8f66\uff0c\u65e0\u8bba\u662f\u4ec0\u4e48\u6837\u7684\u6bd4\u8d5b\u90fd\u80fd\u591f\u8f7b\u677e\u7684\u9762\u5bf9\uff0c\u8d5b\u8f66\u4e2d\u771f\u6b63\u7684\u738b\u8005\uff01"};
   }

   public CarSelectMenu(GameState gameState, boolean selectOnly) {
      this.init();
      this.gameState = gameState;
      this.selectOnly = selectOnly;
      if(!selectOnly) {
         ActivationScreen.activated = false;
      }

   }

   /**
    * Loads every resource and pre-renders the three panels. Each layouts row is {image width,
    * image height, x offset, y offset} for one panel. A second table and other positions apply to
    * 320-wide screens; any other width uses the 240 layout.
    */
   private void init() {
      this.slideDirection = 3;
      int[][] layouts = new int[][]{{240, 320, 0, 0}, {230, 108, 10, 104}, {116, 27, 63, 147}};
      if(MainCanvas.screenWidth == 320) {
         layouts = new int[][]{{320, 240, 0, 0}, {300, 60, 10, 89}, {135, 27, 88, 106}};
         this.layerPositions = new int[][]{new int[0], {320, 34}, {-135, 110}, {320, 110}};
         this.layerTargets = new int[][]{{0, 0}, {320, 20}, {-135, 0}, {320, 200}};
         this.carY = 175;
      }

      this.layerImages = new Image[3];

      // Each panel animation is painted once into a new mutable image of the layout's size, so
      // paint later draws plain images instead of animating these panels.
      for(int index = 0; index < this.layerImages.length; ++index) {
         AnimData anim = AnimationLoader.loadAnimation(new StringBuffer().append("/").append(this.layerFileNames[index]).toString(), false, this);
         PositionedSprite sprite;
         (sprite = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2)).setSequence(0);
         sprite.loopFrame = -1;
         this.layerImages[index] = Image.createImage(layouts[index][0], layouts[index][1]);
         Graphics graphics = this.layerImages[index].getGraphics();
         // Panels other than the background shift the sprite left and up by the layout offsets, so
         // a different part of the animation falls inside the smaller image. For example, the 240
         // left panel moves it 63 px left and 147 px up.
         if(index != 0) {
            sprite.posX = MainCanvas.screenWidth / 2 - layouts[index][2];
            sprite.posY = MainCanvas.screenHeight / 2 - layouts[index][3];
         }

         sprite.paint(graphics);
         // The two soft-key labels are baked into the background near its bottom-left and
         // bottom-right corners, in white (16777215 is 0xFFFFFF).
         if(index == 0) {
            int labelY = 306;
            if(MainCanvas.screenWidth == 320) {
               labelY = 226;
            }

            MainCanvas.bitmapFont.drawWrapped(graphics, "\u786e\u5b9a", 26, labelY, 40, 14, false, 16777215);
            int labelX = 190;
            labelY = 306;
            if(MainCanvas.screenWidth == 320) {
               labelX = 270;
               labelY = 226;
            }

            MainCanvas.bitmapFont.drawWrapped(graphics, "\u8fd4\u56de", labelX, labelY, 40, 14, false, 16777215);
         }
      }

      // Step per frame for each layer. With slideSteps 4 on a 240-wide screen this gives 0, 57,
      // -29 and 25 for layers 0 to 3.
      for(int index = 0; index < this.layerSteps.length; ++index) {
         this.layerSteps[index] = (this.layerTargets[index][0] - this.layerTargets[index][1]) / this.slideSteps;
      }

      this.bar = ResourceStore.loadImage("bar");
      this.barEndpoint = ResourceStore.loadImage("bar_endpoint");
      AnimData anim = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
      this.arrowLeft = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
      this.arrowLeft.setSequence(0);
      this.arrowLeft.loopFrame = 0;
      anim = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
      this.arrowRight = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
      this.arrowRight.setSequence(0);
      this.arrowRight.loopFrame = 0;
      this.carSelectFrame = ResourceStore.loadImage("car_select");
      // car_select holds three equal cells side by side. Going by how the slot row uses them, cell
      // 0 is the cursor, cell 1 an owned slot and cell 2 a locked slot.
      this.selectFrameWidth = this.carSelectFrame.getWidth() / 3;
      this.selectFrameHeight = this.carSelectFrame.getHeight();
      this.carName = ResourceStore.loadImage("car_name");
      this.propertyNumImage = ResourceStore.loadImage("property_num");
      this.speedNumImage = ResourceStore.loadImage("speed_num");
      this.dollarImage = ResourceStore.loadImage("dollar_1");
      this.questionMarkImage = ResourceStore.loadImage("question_mark");
      this.newCarBadge = ResourceStore.loadImage("new_car");
      anim = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
      this.leftSoftKey = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
      this.leftSoftKey.setSequence(0);
      this.leftSoftKey.loopFrame = -1;
      anim = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
      this.rightSoftKey = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
      this.rightSoftKey.setSequence(0);
      this.rightSoftKey.loopFrame = -1;
   }

   /**
    * Called once per frame with the current key bits. Each state draws first and then handles
    * keys, so input shows on the next frame. Any state other than 0 or 1 draws nothing.
    */
   public final void paint(Graphics g, int keys) {
      switch(this.state) {
      case 0:
         this.drawScreen(g);
         this.handleKeyState(keys);
         return;
      case 1:
         // The overlay draws the normal screen, dims it by tiling alpha_block over it, then adds a
         // banner with a centered message. bannerY is 130 on 240-wide screens and 100 otherwise.
         int bannerY = 100;
         if(MainCanvas.screenWidth == 240) {
            bannerY = 130;
         }

         this.drawScreen(g);
         GraphicsUtil.tileImage(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.alphaBlockImage);
         g.setColor(2904694);
         g.fillRect(0, bannerY, MainCanvas.screenWidth, 30);
         g.setColor(16777215);
         g.drawString("\u8be5\u8f66\u5c1a\u672a\u89e3\u9501", MainCanvas.screenWidth / 2, bannerY + 5, Graphics.TOP | Graphics.HCENTER);
         this.handleKeyState(keys);
      default:
      }
   }

   /**
    * Draws one frame and advances all animation state: soft-key actions, the slide state machine,
    * car picture, slot row, stats, arrows and, on 240-wide screens, money. The order matters. The
    * slide branch loads the new car before it is drawn, and slideFrame is incremented partway
    * through, so the arrow checks below see the already-incremented value.
    */
   private void drawScreen(Graphics g) {
      g.drawImage(this.layerImages[0], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.leftSoftKey.drawAt(g, 8, MainCanvas.screenHeight - 9);
      this.rightSoftKey.drawAt(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
      // The left key's action waits for its press animation to reach the last frame. An owned slot
      // finishes the screen; outside selectOnly mode it also stores the car as party member 0 and
      // clears lastRewardCar, which hides the new-car badge. A locked slot opens the overlay and
      // rewinds the key so it can be pressed again.
      if(this.leftPressed) {
         if(this.leftSoftKey.getFrame() >= this.leftSoftKey.getFrameCount() - 1) {
            if(this.gameState.ownedCars[this.selectedIndex] != -1) {
               this.finished = true;
               if(!this.selectOnly) {
                  MainCanvas.partyMembers[0] = this.gameState.ownedCars[this.selectedIndex];
                  ResultScreen.lastRewardCar = -1;
                  MainCanvas.nextScene = -1;
               }
            } else {
               this.setState(1);
               this.leftPressed = false;
               this.leftSoftKey.setFrame(0);
            }
         }

         this.leftSoftKey.advance();
      }

      // The right key acts after its animation. In selectOnly mode it requests scene 6 and closes
      // InfoScreen without setting finished. Otherwise the next scene follows battleMode (0 gives
      // 7, 1 gives 30, any other value leaves nextScene as it is) and finished is set.
      if(this.rightPressed) {
         if(this.rightSoftKey.getFrame() >= this.rightSoftKey.getFrameCount() - 1) {
            if(this.selectOnly) {
               MainCanvas.nextScene = 6;
               InfoScreen.closeRequested = true;
            } else {
               if(MainCanvas.battleMode == 0) {
                  MainCanvas.nextScene = 7;
               } else if(MainCanvas.battleMode == 1) {
                  MainCanvas.nextScene = 30;
               }

               this.finished = true;
            }
         }

         this.rightSoftKey.advance();
      }

      // Slide state machine, one branch per paint. With slideSteps 4, frames 1 to 3 move the
      // layers outward and hold the old car partly off screen. Frame 4 snaps the layers off screen
      // and swaps the car. Frames 5 to 7 move the layers back with the new car partly in, and
      // frame 8 snaps them to rest and ends the slide. Frame 0 changes nothing.
      if(this.slideFrame > 0 && this.slideFrame < this.slideSteps) {
         for(int layer = this.firstSlidingLayer; layer < 4; ++layer) {
            this.layerPositions[layer][0] += this.layerSteps[layer];
         }

         if(this.slideDirection == 1) {
            // The old car is placed a third of the way from center toward fully off screen. The
            // value is the same on frames 1 to 3, so the car jumps rather than glides. For a 240
            // screen and a 90 px car, 120 - (120 + 45) / 3 = 65.
            this.carX = MainCanvas.screenWidth / 2 - (MainCanvas.screenWidth / 2 + this.currentCarImage.getWidth() / 2) / 3;
         } else if(this.slideDirection == 2) {
            this.carX = MainCanvas.screenWidth / 2 + (MainCanvas.screenWidth / 2 + this.currentCarImage.getWidth() / 2) / 3;
         }
      } else if(this.slideFrame == this.slideSteps) {
         // Midpoint: each step is flipped so the layers come back, and x is snapped to the
         // off-screen target to drop the rounding error of the truncated steps.
         for(int layer = this.firstSlidingLayer; layer < 4; ++layer) {
            this.layerSteps[layer] = -this.layerSteps[layer];
            this.layerPositions[layer][0] = this.layerTargets[layer][0];
         }

         if(this.slideDirection == 1) {
            this.carX = -(this.currentCarImage.getWidth() / 2);
         } else if(this.slideDirection == 2) {
            this.carX = MainCanvas.screenWidth + this.currentCarImage.getWidth() / 2;
         }

         // Picks the new car. An owned slot loads sv plus its id; a locked slot shows locked_sv
         // and derives its id from the cars not yet owned.
         this.currentCarImage = null;
         if(this.gameState.ownedCars[this.selectedIndex] == -1) {
            // Locked slot: find the car id among those not yet owned
            int ownedBefore = 0;
            // Ids 0 to 7 are the candidates. Each id found in an owned slot is removed, and each
            // owned slot is counted. Indexing by selectedIndex - ownedBefore assumes owned slots
            // come first. Example: ownedCars {2, 5, -1, -1, ...} leaves {0, 1, 3, 4, 6, 7} with
            // ownedBefore 2, so slot 3 maps to id 1.
            byte[] lockedIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};

            for(int slot = 0; slot < this.gameState.ownedCars.length - 1; ++slot) {
               if(this.gameState.ownedCars[slot] != -1) {
                  for(int id = 0; id < lockedIds.length; ++id) {
                     if(lockedIds[id] == this.gameState.ownedCars[slot]) {
                        lockedIds = GraphicsUtil.removeAt(lockedIds, id);
                     }
                  }

                  ++ownedBefore;
               }
            }

            this.selectedCarId = lockedIds[this.selectedIndex - ownedBefore];
            this.currentCarImage = ResourceStore.loadImage("locked_sv");
         } else {
            this.selectedCarId = this.gameState.ownedCars[this.selectedIndex];
            this.currentCarImage = loadCarImage(this.selectedCarId);
         }

         // The icon is loaded for locked cars too, but it is drawn only after the slide ends. The
         // new car waits just past the far edge: off the right side when moving to the previous
         // slot, off the left side when moving to the next one.
         this.carIcon = loadCarIcon(this.selectedCarId);
         this.slideDone = true;
         if(this.slideDirection == 1) {
            this.carX = MainCanvas.screenWidth + this.currentCarImage.getWidth() / 2;
         } else if(this.slideDirection == 2) {
            this.carX = -(this.currentCarImage.getWidth() / 2);
         }
      } else if(this.slideFrame > this.slideSteps && this.slideFrame < 2 * this.slideSteps) {
         for(int layer = this.firstSlidingLayer; layer < 4; ++layer) {
            this.layerPositions[layer][0] += this.layerSteps[layer];
         }

         if(this.slideDirection == 1) {
            // Second half: the new car sits a third of the way from its off-screen start toward
            // center. For direction 1 on a 240 screen with a 90 px car, 285 - (285 - 120) / 3 =
            // 230.
            this.carX = MainCanvas.screenWidth + this.currentCarImage.getWidth() / 2 - (MainCanvas.screenWidth + this.currentCarImage.getWidth() / 2 - MainCanvas.screenWidth / 2) / 3;
         } else if(this.slideDirection == 2) {
            this.carX = -(this.currentCarImage.getWidth() / 2) + (MainCanvas.screenWidth / 2 + this.currentCarImage.getWidth() / 2) / 3;
         }
      } else if(this.slideFrame == 2 * this.slideSteps) {
         // End of the slide: the steps flip back so the next slide moves outward again, the layers
         // snap to their resting x, the car is centered and the screen returns to idle. From here
         // on only layer 3 slides.
         for(int layer = this.firstSlidingLayer; layer < 4; ++layer) {
            this.layerSteps[layer] = -this.layerSteps[layer];
            this.layerPositions[layer][0] = this.layerTargets[layer][1];
         }

         this.carX = MainCanvas.screenWidth / 2;
         this.slideDirection = 0;
         this.slideFrame = 0;
         this.firstSlidingLayer = 3;
         this.slideDone = false;
      }

      // Layer 3 reuses layerImages[2]. It draws a 27 px tall region starting at x 10 and
      // regionWidth wide, with transform 2 (Sprite.TRANS_MIRROR), so it appears as a horizontally
      // flipped part of the left panel.
      g.drawImage(this.layerImages[1], this.layerPositions[1][0], this.layerPositions[1][1], Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.layerImages[2], this.layerPositions[2][0], this.layerPositions[2][1], Graphics.TOP | Graphics.LEFT);
      int regionWidth = 106;
      if(MainCanvas.screenWidth == 320) {
         regionWidth = 120;
      }

      g.drawRegion(this.layerImages[2], 10, 0, regionWidth, 27, 2, this.layerPositions[3][0], this.layerPositions[3][1], Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.currentCarImage, this.carX, this.carY, Graphics.VCENTER | Graphics.HCENTER);
      // Icon and name appear only when idle. carName is a vertical strip with one row per car,
      // each row height / carCount tall. For example, a 160 px strip with carCount 8 gives 20 px
      // rows, and car 3 starts at y 60.
      if(this.slideDirection == 0 && this.currentCarImage != null) {
         int iconX = 155;
         int iconY = 166;
         if(MainCanvas.screenWidth == 320) {
            iconX = 220;
            iconY = 123;
         }

         g.drawImage(this.carIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
         GraphicsUtil.drawImageAnchored(g, iconX + 50, iconY, this.carName, 0, this.carName.getHeight() / this.gameState.carCount * this.selectedCarId, this.carName.getWidth(), this.carName.getHeight() / this.gameState.carCount, Graphics.VCENTER | Graphics.HCENTER);
      }

      int badgeX = 210;
      int badgeY = 195;
      if(MainCanvas.screenWidth == 320) {
         badgeX = 256;
         badgeY = 172;
      }

      // The new-car badge appears on the slot holding the car last rewarded, only while idle and
      // outside selectOnly mode. Moving to another slot resets blinkCounter.
      if(ResultScreen.lastRewardCar != -1 && this.gameState.ownedCars[this.selectedIndex] == ResultScreen.lastRewardCar && this.slideDirection == 0 && !this.selectOnly) {
         // Blink cycle of 12 paints. Counter values 1 to 5 pick the upper half of the badge and 6
         // to 11 the lower half; 0 or 12 picks the upper half and restarts the count before the
         // increment.
         int blinkFrame = 0;
         if(this.blinkCounter > 0 && this.blinkCounter <= 5) {
            blinkFrame = 0;
         } else if(this.blinkCounter > 5 && this.blinkCounter <= 11) {
            blinkFrame = 1;
         } else {
            blinkFrame = 0;
            this.blinkCounter = 0;
         }

         GraphicsUtil.drawImageAnchored(g, badgeX, badgeY, this.newCarBadge, 0, this.newCarBadge.getHeight() / 2 * blinkFrame, this.newCarBadge.getWidth(), this.newCarBadge.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
         ++this.blinkCounter;
      }

      // The slot row and stats appear only once layer 1 is at rest, that is, after the opening
      // slide. Later slides never move layer 1, so they stay visible during car changes.
      if(this.layerPositions[1][0] == this.layerTargets[1][1]) {
         int frameX = 16;
         int frameStep = 3 + this.selectFrameWidth;
         int frameY = 163;
         if(MainCanvas.screenWidth == 320) {
            frameX = 26;
            frameStep = 10 + this.selectFrameWidth;
            frameY = 118;
         }

         // One cell per car, frameStep apart: owned slots use cell 1 and locked slots cell 2. The
         // cursor cell is then drawn over the selected slot with the same spacing.
         for(int car = 0; car < this.gameState.carCount; ++car) {
            int sourceX;
            if(this.gameState.ownedCars[car] == -1) {
               sourceX = this.selectFrameWidth << 1;
            } else {
               sourceX = this.selectFrameWidth;
            }

            GraphicsUtil.drawImageAnchored(g, frameX, frameY, this.carSelectFrame, sourceX, 0, this.selectFrameWidth, this.selectFrameHeight, Graphics.TOP | Graphics.LEFT);
            frameX += frameStep;
         }

         int selectX = 16;
         if(MainCanvas.screenWidth == 320) {
            selectX = 26;
         }

         GraphicsUtil.drawImageAnchored(g, selectX + this.selectedIndex * frameStep, frameY, this.carSelectFrame, 0, 0, this.selectFrameWidth, this.selectFrameHeight, Graphics.TOP | Graphics.LEFT);
      }

      // Counts slide frames after drawing. During the first half the old icon is released, and the
      // midpoint loads the new one.
      if(this.slideDirection != 0) {
         if(!this.slideDone) {
            this.carIcon = null;
         }

         ++this.slideFrame;
      }

      // Stat positions form a column on 240-wide screens and a 2x2 grid on 320-wide ones. anchor
      // 36 is Graphics.BOTTOM | Graphics.LEFT.
      int[][] statPositions = new int[][]{{165, 55}, {165, 80}, {165, 105}, {164, 130}};
      int anchor = 36;
      if(MainCanvas.screenWidth == 320) {
         statPositions = new int[][]{{63, 55}, {242, 55}, {63, 81}, {242, 81}};
      }

      // The bars show baseValues entries 0, 3, 1 and 2 of the owned car, in that order, as a
      // percentage of the bar image width. Value 75 with an 80 px bar draws 60 px and puts the
      // endpoint cap at x + 60. The number is drawn 56 px right of the bar start.
      if(this.layerPositions[1][0] == this.layerTargets[1][1] && this.gameState.ownedCars[this.selectedIndex] != -1) {
         int barWidth = this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][0] * this.bar.getWidth() / 100;
         GraphicsUtil.drawImageAnchored(g, statPositions[0][0], statPositions[0][1], this.bar, 0, 0, barWidth, this.bar.getHeight(), anchor);
         g.drawImage(this.barEndpoint, statPositions[0][0] + barWidth, statPositions[0][1], anchor);
         GraphicsUtil.drawDigits(g, this.propertyNumImage, (new StringBuffer()).append("").append(this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][0]).toString(), statPositions[0][0] + 56, statPositions[0][1] + 2, anchor, 10);
         barWidth = this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][3] * this.bar.getWidth() / 100;
         GraphicsUtil.drawImageAnchored(g, statPositions[1][0], statPositions[1][1], this.bar, 0, 0, barWidth, this.bar.getHeight(), anchor);
         g.drawImage(this.barEndpoint, statPositions[1][0] + barWidth, statPositions[1][1], anchor);
         GraphicsUtil.drawDigits(g, this.propertyNumImage, (new StringBuffer()).append("").append(this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][3]).toString(), statPositions[1][0] + 56, statPositions[1][1] + 2, anchor, 10);
         barWidth = this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][1] * this.bar.getWidth() / 100;
         GraphicsUtil.drawImageAnchored(g, statPositions[2][0], statPositions[2][1], this.bar, 0, 0, barWidth, this.bar.getHeight(), anchor);
         g.drawImage(this.barEndpoint, statPositions[2][0] + barWidth, statPositions[2][1], anchor);
         GraphicsUtil.drawDigits(g, this.propertyNumImage, (new StringBuffer()).append("").append(this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][1]).toString(), statPositions[2][0] + 56, statPositions[2][1] + 2, anchor, 10);
         barWidth = this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][2] * this.bar.getWidth() / 100;
         GraphicsUtil.drawImageAnchored(g, statPositions[3][0], statPositions[3][1], this.bar, 0, 0, barWidth, this.bar.getHeight(), anchor);
         g.drawImage(this.barEndpoint, statPositions[3][0] + barWidth, statPositions[3][1], anchor);
         GraphicsUtil.drawDigits(g, this.propertyNumImage, (new StringBuffer()).append("").append(this.gameState.baseValues[this.gameState.ownedCars[this.selectedIndex]][2]).toString(), statPositions[3][0] + 56, statPositions[3][1] + 2, anchor, 10);
         if(MainCanvas.screenWidth == 240) {
            this.drawStatChart(g, 64, 89, 50, this.gameState.ownedCars[this.selectedIndex]);
         }
      } else if(this.layerPositions[1][0] == this.layerTargets[1][1] && this.gameState.ownedCars[this.selectedIndex] == -1) {
         for(int stat = 0; stat < 4; ++stat) {
            GraphicsUtil.drawImageAnchored(g, statPositions[stat][0] + 56, statPositions[stat][1] + 2, this.questionMarkImage, 0, 0, this.questionMarkImage.getWidth(), this.questionMarkImage.getHeight(), anchor);
         }
      }

      // The arrow on the side of travel is pushed 5 px outward for the single paint in which
      // slideFrame, already incremented above, equals slideSteps. At every other time both arrows
      // use their second x.
      int[] leftArrowX = new int[]{10, 15};
      int[] rightArrowX = new int[]{230, 225};
      int arrowY = 229;
      if(MainCanvas.screenWidth == 320) {
         rightArrowX = new int[]{310, 305};
         arrowY = 170;
      }

      int leftX = leftArrowX[1];
      int rightX = rightArrowX[1];
      if(this.slideDirection == 1) {
         if(this.slideFrame == this.slideSteps) {
            leftX = leftArrowX[0];
         } else if(this.slideFrame == 2 * this.slideSteps - 1) {
            leftX = leftArrowX[1];
         }
      } else if(this.slideDirection == 2) {
         if(this.slideFrame == this.slideSteps) {
            rightX = rightArrowX[0];
         } else if(this.slideFrame == 2 * this.slideSteps - 1) {
            rightX = rightArrowX[1];
         }
      }

      this.arrowLeft.drawAt(g, leftX, arrowY);
      this.arrowRight.drawAt(g, rightX, arrowY);
      this.arrowLeft.advance();
      this.arrowRight.advance();
      // Money is drawn only on 240-wide screens, next to the dollar icon near the bottom.
      if(MainCanvas.screenWidth == 240) {
         g.drawImage(this.dollarImage, 150, 283, Graphics.TOP | Graphics.LEFT);
         GraphicsUtil.drawDigits(g, this.speedNumImage, (new StringBuffer()).append("").append(this.gameState.money).toString(), 165, 285, Graphics.TOP | Graphics.LEFT, 11);
      }

   }

   /**
    * Fills a four-pointed shape around (centerX, centerY). Each arm is value * 50 / 200, a quarter
    * of the stat, so 100 reaches 25 px. Entry 0 points up, 1 down, 2 left and 3 right. The two
    * triangles share the vertical axis and together cover the quadrilateral.
    */
   private void drawStatChart(Graphics g, int centerX, int centerY, int radius, int carId) {
      int top = centerY - this.gameState.baseValues[carId][0] * 50 / 200;
      int left = centerX - this.gameState.baseValues[carId][2] * 50 / 200;
      int bottom = centerY + this.gameState.baseValues[carId][1] * 50 / 200;
      int right = centerX + this.gameState.baseValues[carId][3] * 50 / 200;
      g.setColor(3669830);
      g.fillTriangle(centerX, top, right, centerY, centerX, bottom);
      g.fillTriangle(centerX, bottom, left, centerY, centerX, top);
   }

   /**
    * Icons are named car_icon followed by the car id, so car 3 loads car_icon3.
    */
   private static Image loadCarIcon(int id) {
      return ResourceStore.loadImage(new StringBuffer()
         .append("car_icon")
         .append(id)
         .toString());
   }

   /**
    * Returns the ownedCars entry of the selected slot, so it gives -1 for a locked slot, unlike
    * selectedCarId.
    */
   public final int getSelectedCarId() {
      return this.gameState.ownedCars[this.selectedIndex];
   }

   /**
    * Key bits are tested as masks, and each handled press calls resetKeys so it acts only once.
    * Previous and next are ignored while a slide runs. selectedIndex wraps between 0 and
    * ownedCars.length - 2, so pressing previous at 0 jumps to the last selectable slot.
    */
   private void handleKeyState(int keys) {
      switch(this.state) {
      case 0:
         if((keys & 16384) != 0 && this.slideDirection == 0) {
            GameCanvasBase.resetKeys();
            this.slideDirection = 1;
            this.blinkCounter = 0;
            if(this.selectedIndex <= 0) {
               this.selectedIndex = this.gameState.ownedCars.length - 2;
            } else {
               --this.selectedIndex;
            }

            if(MainCanvas.screenWidth == 240) {
               GraphicsUtil.scrollOffset = 0;
            }
         }

         if((keys & 32768) != 0 && this.slideDirection == 0) {
            GameCanvasBase.resetKeys();
            this.slideDirection = 2;
            this.blinkCounter = 0;
            if(this.selectedIndex >= this.gameState.ownedCars.length - 2) {
               this.selectedIndex = 0;
            } else {
               ++this.selectedIndex;
            }

            if(MainCanvas.screenWidth == 240) {
               GraphicsUtil.scrollOffset = 0;
            }
         }

         // The right soft key is accepted even mid-slide, but the left one only when idle, so a
         // car cannot be confirmed while its picture is being swapped.
         if((keys & 10485760) != 0) {
            GameCanvasBase.resetKeys();
            this.rightPressed = true;
         }

         if((keys & 4259840) != 0 && this.slideDirection == 0) {
            GameCanvasBase.resetKeys();
            this.leftPressed = true;
         }
         break;
      case 1:
         // In the overlay only this mask closes it. The mask includes bit 65536, which
         // handlePointer sends, so any tap also closes the overlay.
         if((keys & 4259840) != 0) {
            GameCanvasBase.resetKeys();
            this.setState(0);
         }
      }

   }

   /**
    * A tap in the band 200 < y < 270 acts as previous on the left half and next on the right half.
    * A tap exactly at the center x or outside the band does nothing, and these bounds do not scale
    * with screen size.
    */
   public final void handlePointer(int x, int y) {
      switch(this.state) {
      case 0:
         if(x > 0 && x < MainCanvas.screenWidth / 2 && y > 200 && y < 270) {
            this.handleKeyState(16384);
         } else if(x > MainCanvas.screenWidth / 2 && x < MainCanvas.screenWidth && y > 200 && y < 270) {
            this.handleKeyState(32768);
         }
         break;
      case 1:
         this.handleKeyState(65536);
      }

   }

   /**
    * The dimming tile exists only while the overlay shows: it is loaded on entering state 1 and
    * released on returning to 0.
    */
   private void setState(int newState) {
      this.state = newState;
      if(newState == 1) {
         this.alphaBlockImage = ResourceStore.loadImage("alpha_block");
      } else if(newState == 0) {
         this.alphaBlockImage = null;
      }

   }

   private static Image loadCarImage(int id) {
      return ResourceStore.loadImage(new StringBuffer().append("sv").append(id).toString());
   }

   /**
    * Maps an animation file name and image index to the PNG holding that image; unknown names or
    * indexes give null. Both arrow animations share one sheet, and so do both soft keys.
    */
   private static String getImagePath(String name, int index) {
      String path = null;
      if(!name.equals("/arrow_left.anu") && !name.equals("/arrow_right.anu")) {
         if(!name.equals("/UI_RightSoft.anu") && !name.equals("/UI_LeftSoft.anu")) {
            if(name.equals("/UI_CarBg.anu")) {
               switch(index) {
               case 0:
                  path = "/ui_screenbg.png";
                  break;
               case 1:
                  path = "/Car_Bg.png";
                  break;
               case 2:
                  path = "/UI_Module.png";
                  break;
               case 3:
                  path = "/UI_Title.png";
               }
            } else if(name.equals("/UI_CarUp.anu")) {
               switch(index) {
               case 0:
                  path = "/UI_Module.png";
                  break;
               case 1:
                  path = "/UI_Title.png";
               }
            } else if(name.equals("/UI_CarLeft.anu") || name.equals("/UI_CarRight.anu")) {
               path = "/UI_Title.png";
            }
         } else {
            path = "/softkey.png";
         }
      } else {
         path = "/arrow.png";
      }

      return path;
   }

   /**
    * ImageLoader callback that AnimationLoader calls while this screen's animations load. It
    * resolves the path through getImagePath and then loads the whole image.
    */
   public final Image[] loadImages(String name, int index, int count) {
      name = getImagePath(name, index);
      return AnimationLoader.loadImage(name);
   }

   /**
    * Cropped variant: it resolves the path the same way but loads only the given rectangle of that
    * image.
    */
   public final Image[] loadImageTiles(String name, int index, int x, int y, int width, int height, int count) {
      name = getImagePath(name, index);
      return AnimationLoader.loadCropped(name, x, y, width, height);
   }
}
