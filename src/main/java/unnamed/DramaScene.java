/*
 * Plays one of five scripted two-character dialogues over a city map, then hands control to
 * another scene. The constructor fills layout tables sized for a 240-pixel-wide screen, and init
 * replaces them for a 320-pixel width. init then prerenders the background and the dialog panel
 * into images and loads the other assets, after which the constructor queues the lines for the
 * chosen scene. render runs once per frame: it draws the map, slides the panel between speakers,
 * types out the text and finally calls handleInput. The static animating flag and speakerTurn link
 * the two: handleInput starts a slide when the speaker changes, and render ends it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ImageLoader so that the AnimationLoader calls made with this instance get their image
 * files through resolvePath.
 */
public final class DramaScene implements ImageLoader {
    /**
     * Two offscreen images built in init: index 0 is the full-screen background and index 1 is the
     * dialog panel.
     */
    private Image[] images;
    private String[] imageNames;
    /**
     * Panel slots 1 and 2 hold {x, y}, and render changes only x. Slot 0 is an empty placeholder
     * so that slot numbers can match playerSide.
     */
    private int[][] positions;
    /**
     * Unlike positions, each row here holds two x values, {start x, resting x}, not an {x, y}
     * pair. For example, slot 2 starts at x 240 and rests at x 11.
     */
    private int[][] basePositions;
    /**
     * Per-frame x change for each slot, derived in init from basePositions. Its sign flips at each
     * phase change of the slide.
     */
    private int[] steps;
    /**
     * Drives the slide state machine in render. It starts equal to frameCount, so the first frame
     * immediately picks a side and begins the slide-in phase.
     */
    private int frameCounter;
    private int frameCount;
    /**
     * Static, so render and handleInput share it. True while a panel is sliding; heads and text
     * are hidden until it clears.
     */
    public static boolean animating;
    /**
     * One row per scene: a horizontal line (x1, y1, x2, y2) and a vertical line (x, y1, x, y2).
     * Their crossing point (row[4], row[1]) is where that scene's city icon is drawn.
     */
    private int[][] hotspotPositions;
    private Image cityImage;
    private Image lockedCityImage;
    private PositionedSprite focusSprite;
    private int sceneIndex;
    private GameState gameState;
    /**
     * Either 1 or 2, selecting the positions slot to draw. Side 2 draws the panel as is with the
     * head on the right, and side 1 draws it mirrored with the head on the left.
     */
    private int playerSide;
    private DialogPlayer dialog;
    /**
     * Counts speaker changes, not dialogue lines. In every scene the speaker alternates on each
     * line, so it ends up equal to the line index and indexes speakerHeads directly.
     */
    public static int speakerTurn;
    /**
     * Eight slots, but init only fills those whose index appears in headIndexes for the current
     * scene. The rest stay null.
     */
    private Image[] headImages;
    private Image alphaBlock;
    private Image speedNumImage;
    private Image dollarImage;
    private Image keyImage;
    private Image keyNumImage;
    /**
     * Counts frames for the blinking key prompt in a 12-frame cycle. handleInput resets it to 0 on
     * any dialog key.
     */
    private int keyFrame;
    private Image softKeyBar;
    /**
     * Set once the dialogue has ended or been skipped. From then on render stops drawing text.
     */
    public boolean finished;
    private PositionedSprite rightSoftSprite;
    /**
     * Set by the skip key. The scene only finishes later, once rightSoftSprite reaches its last
     * frame.
     */
    private boolean finishing;
    /**
     * Per scene, the head image numbers to load. Each row matches the speaker ids that scene's
     * lines use.
     */
    private static int[][] headIndexes;
    /**
     * Per scene, the head number shown on each speaker turn. Every row has exactly one entry per
     * queued line, and the value 0 puts the panel on side 2.
     */
    private static int[][] speakerHeads;

    static {
        headIndexes = new int[][]{
            {0, 1}, {0, 2}, {0, 3}, {0, 1}, {0, 4}
        };
        speakerHeads = new int[][]{
            {0, 1, 0, 1, 0, 1, 0}, {0, 2, 0, 2, 0, 2, 0, 2}, {3, 0, 3, 0, 3, 0, 3}, {0, 1, 0, 1, 0}, {0, 4, 0, 4, 0, 4, 0, 4, 0}
        };
    }

    /**
     * Field initializers must run before init, because init overwrites hotspotPositions, positions
     * and basePositions for 320-pixel screens. The dialog is created after init, and its lines are
     * queued by sceneIndex.
     */
    public DramaScene(int sceneIndex, GameState gameState) {
        this.imageNames = new String[]{
            "UI_SceneBg.anu", "UI_DramaDialog.anu"
        };
        this.positions = new int[][]{
            new int[0], {
                -228, 180
            }, {
                240, 180
            }
        };
        this.basePositions = new int[][]{
            {
                0, 0
            }, {
                -229, 0
            }, {
                240, 11
            }
        };
        this.steps = new int[3];
        this.frameCounter = 4;
        this.frameCount = 4;
        this.hotspotPositions = new int[][]{
            {
                0, 93, 240, 93, 198, 39, 198, 166
            }, {
                0, 142, 240, 142, 202, 39, 202, 166
            }, {
                0, 95, 240, 95, 181, 39, 181, 166
            }, {
                0, 128, 240, 128, 30, 39, 30, 166
            }, {
                0, 134, 240, 134, 102, 39, 102, 166
            }
        };
        this.gameState = gameState;
        this.sceneIndex = sceneIndex;
        // Resets the shared static state and builds all images; this must happen before the first
        // render.
        this.init();
        this.dialog = new DialogPlayer();
        // Each add passes a speaker id string and the line text. handleInput compares neighbouring
        // speaker ids to decide when to slide the panels, so two lines in a row from one speaker
        // would not trigger a slide.
        switch (this.sceneIndex) {
            case 0: {
                this.dialog.add("0", "\u662f\u8c01\u7ed1\u67b6\u4e86\u5409\u5c14\uff01\u7ed9\u6211\u51fa\u6765\uff01", null);
                this.dialog.add("1", "\u5475\u5475\uff0c\u4f60\u5c31\u662f\u90a3\u4e2a\u5927\u540d\u9f0e\u9f0e\u6781\u9053\u8f66\u795e\u4e1c\u5c3c\u7684\u7231\u5f92\u5427\u3002", null);
                this.dialog.add("0", "\u4f60\u662f\u8c01\uff1f\u5feb\u544a\u8bc9\u6211\u5409\u5c14\u5728\u54ea\uff1f", null);
                this.dialog.add("1", "\u54fc\uff0c\u5c45\u7136\u4e0d\u77e5\u9053\u6211\u4eec\u75be\u98ce\u793e\uff1f\uff01\u544a\u8bc9\u4f60\uff0c\u81ed\u5c0f\u5b50\uff0c\u5168\u4e16\u754c\u7edd\u5927\u90e8\u5206\u7684\u5730\u4e0b\u8d5b\u8f66\u573a\u90fd\u662f\u6211\u4eec\u5728\u7ba1\u7406\u7684\u3002\u771f\u4e0d\u660e\u767d\uff0c\u6211\u4eec\u8001\u5927\u4e3a\u4ec0\u4e48\u4f1a\u9009\u4e2d\u4f60\uff0c\u770b\u4e0a\u53bb\u4e00\u70b9\u8f66\u795e\u7684\u6837\u5b50\u90fd\u6ca1\u6709\u554a\uff01", null);
                this.dialog.add("0", "\u522b\u5e9f\u8bdd\u4e86\uff0c\u4f60\u4eec\u5230\u5e95\u60f3\u8981\u600e\u6837\uff01\uff1f", null);
                this.dialog.add("1", "\u4f60\u542c\u597d\uff01\u6211\u8981\u4f60\u53c2\u52a0\u4e00\u573a\u5730\u4e0b\u8f66\u8d5b\uff0c\u4f60\u4eec\u4f1a\u7ed5\u7740\u8fc8\u963f\u5bc6\u57ce\u8dd1\u4e00\u5708\uff0c\u4e0d\u8bba\u7528\u4ec0\u4e48\u624b\u6bb5\uff0c\u4f60\u5fc5\u987b\u8981\u5728\u4e00\u5708\u4e4b\u5185\uff0c\u628a\u5176\u4ed6\u7684\u8f66\u5b50\u5168\u90e8\u649e\u98de\uff01\u5426\u5219\u7684\u8bdd\uff0c\u4f60\u5c31\u7b49\u7740\u7ed9\u90a3\u4e2a\u5c0f\u599e\u513f\u6536\u5c38\u5427\uff0c\u54c8\u54c8\uff01", null);
                this.dialog.add("0", "\u53ef\u6076\uff1f\uff01\u5c45\u7136\u8981\u6211\u53bb\u53c2\u52a0\u6b7b\u4ea1\u8d5b\u8f66\uff01", null);
                break;
            }
            case 1: {
                this.dialog.add("0", "\u547c\u547c\uff0c\u603b\u7b97\u5728\u4e09\u5929\u4e4b\u5185\u8d76\u5230\u4e86\u5b89\u7b2c\u65af\u5c71\u8109\u3002\u90a3\u4e9b\u53ef\u6076\u7684\u755c\u751f\uff01", null);
                this.dialog.add("2", "\u5582\uff0c\u5c0f\u5b50\uff0c\u4f60\u5c31\u662f\u4e1c\u5c3c\u7684\u90a3\u4e2a\u5f1f\u5b50\u4e48\uff1f", null);
                this.dialog.add("0", "\u5feb\u544a\u8bc9\u6211\uff0c\u5409\u5c14\u5728\u54ea\uff1f\u4f60\u662f\u8c01\uff1f\u4f60\u4eec\u5230\u5e95\u8981\u5e72\u4ec0\u4e48\uff1f\uff01\uff01", null);
                this.dialog.add("2", "\u54fc\uff0c\u59d0\u59d0\u6211\u662f\u75be\u98ce\u793e\u7684\u7b2c\u4e00\u7f8e\u5973\u2014\u5c24\u5c3c\u5854\uff01\u6211\u4eec\u8001\u5927\u5f88\u6b23\u8d4f\u4f60\uff0c\u5e0c\u671b\u4f60\u548c\u6211\u4eec\u5408\u4f5c\uff0c\u6211\u4eec\u5c06\u4e3a\u4f60\u63d0\u4f9b\u4e16\u754c\u4e0a\u6700\u9876\u7ea7\u7684\u8d5b\u8f66\uff0c\u8fd9\u6837\u4f60\u5c31\u53ef\u4ee5\u66f4\u80fd\u9a70\u9a8b\u5728\u8d5b\u573a\uff01", null);
                this.dialog.add("0", "\u522b\u505a\u68a6\u4e86\uff01\u6211\u7684\u8f66\u6280\u4e0d\u662f\u7528\u6765\u505a\u6076\u7684\uff01", null);
                this.dialog.add("2", "\u597d\u554a\uff0c\u90a3\u6211\u7684\u624b\u4e0b\u53ea\u80fd\u628a\u4f60\u6f02\u4eae\u7684\u5973\u670b\u53cb\u63a8\u8fdb\u8fd9\u4e2a\u6eda\u70eb\u7684\u706b\u5c71\u53e3\u4e86\u3002", null);
                this.dialog.add("0", "\u4f60\u4eec\u8fd9\u7fa4\u9634\u9669\u7684\u5bb6\u4f19\uff0c\u6211\u4e00\u5b9a\u5949\u966a\u5230\u5e95\uff01", null);
                this.dialog.add("2", "\u54c8\u54c8\uff0c\u597d\u554a\uff0c\u8ba9\u4f60\u89c1\u8bc6\u4e00\u4e0b\u4ec0\u4e48\u662f\u6b7b\u4ea1\u77ff\u6d1e\u5427\uff01", null);
                break;
            }
            case 2: {
                this.dialog.add("3", "\u4f60\u6765\u4e86\u3002\u5c24\u5c3c\u5854\u4e5f\u5931\u8d25\u4e86\uff0c\u8fde\u90a3\u4e2a\u5973\u4eba\u4e5f\u8d25\u5728\u4f60\u7684\u624b\u91cc\uff0c\u54fc!", null);
                this.dialog.add("0", "\u6211\u6ca1\u5de5\u592b\u548c\u4f60\u95f2\u804a\uff0c\u5feb\u544a\u8bc9\u6211\uff0c\u5409\u5c14\uff0c\u5409\u5c14\u5728\u54ea\u91cc\u554a\uff01", null);
                this.dialog.add("3", "\u4e09\u65e5\u540e\uff0c\u8fd9\u91cc\u4f1a\u4e3e\u529e\u4e00\u573a\u5730\u4e0b\u72c2\u98d9\u8d5b\u3002\u4f60\u8981\u548c\u6211\u4e00\u8d77\u53c2\u52a0\u6bd4\u8d5b\u3002", null);
                this.dialog.add("0", "\u7b49\u7b49\uff01\u8c01\u8981\u548c\u4f60\u4e00\u8d77\u6bd4\u8d5b\uff0c\u5feb\u544a\u8bc9\u6211\u5409\u5c14\u5728\u54ea\u91cc\u554a\uff01", null);
                this.dialog.add("3", "\u6211\u5df2\u7ecf\u7ed9\u4f60\u62a5\u597d\u540d\u4e86\u3002\u4f60\u8bb0\u4f4f\u5fc5\u987b\u8981\u83b7\u5f97\u7b2c\u4e00\u624d\u53ef\u4ee5\u3002", null);
                this.dialog.add("0", "\u53ef\u6076\uff01\u4f60\u5230\u5e95\u6709\u6ca1\u6709\u542c\u6211\u8bf4\u8bdd\uff01\uff01\uff01\u5feb\u628a\u5409\u5c14\u8fd8\u7ed9\u6211\uff01", null);
                this.dialog.add("3", "\u4e09\u65e5\u540e\uff0c\u6211\u4eec\u8d5b\u573a\u89c1\uff01", null);
                break;
            }
            case 3: {
                this.dialog.add("0", "\u4f60\u8fd9\u5bb6\u4f19\uff0c\u5c45\u7136\u8fd8\u6d3b\u7740\uff01", null);
                this.dialog.add("1", "\u54fc\uff01\u4f60\u4ee5\u4e3a\u6211\u4f1a\u50cf\u90a3\u4e9b\u767d\u75f4\u4e00\u6837\u5417\uff1f", null);
                this.dialog.add("0", "\u5feb\u8bf4\u5409\u5c14\u5728\u54ea\uff1f", null);
                this.dialog.add("1", "\u90a3\u5c0f\u599e\u5173\u5728\u6fb3\u6d32\u603b\u90e8\uff01\u7531\u9f99\u666e\u8001\u5927\u4eb2\u81ea\u770b\u7ba1\uff0c\u4f60\u8981\u6551\u5979\u4e5f\u4e0d\u96be\uff0c\u5148\u8fc7\u6211\u8fd9\u5173\uff01", null);
                this.dialog.add("0", "\u597d\uff01\u6211\u76f4\u63a5\u53bb\u603b\u90e8\uff01\u5c31\u7b97\u662f\u7838\u788e\u94c1\u95e8\u4e5f\u8981\u6551\u51fa\u5409\u5c14\uff01", null);
                break;
            }
            case 4: {
                this.dialog.add("0", "\u8fd9\u91cc\u96be\u9053\u5c31\u662f\u75be\u98ce\u793e\u7684\u603b\u90e8\uff01\uff1f", null);
                this.dialog.add("4", "\u6ca1\u9519\uff01\u5e74\u8f7b\u4eba\uff0c\u5e72\u7684\u4e0d\u9519\uff0c\u4f60\u4e00\u4e2a\u4eba\u5c45\u7136\u80fd\u628a\u6211\u8f9b\u82e6\u521b\u5efa\u7684\u75be\u98ce\u793e\u641e\u5f97\u5929\u7ffb\u5730\u8986\uff01\u5728\u4f60\u8eab\u4e0a\u53c8\u4e00\u6b21\u8ba9\u6211\u770b\u5230\u4e86\u4f60\u5e08\u7236\u4e1c\u5c3c\u7684\u5f71\u5b50\uff01", null);
                this.dialog.add("0", "\u5e08\u7236\uff1f\u4f60\u8ba4\u8bc6\u6211\u5e08\u7236\uff1f", null);
                this.dialog.add("4", "\u4f55\u6b62\u8ba4\u8bc6\uff01\u5f53\u5e74\u6211\u88ab\u8a89\u4e3a\u201c\u9b3c\u8f66\u9b54\u7687\u201d\u7684\u65f6\u5019\uff0c\u5c31\u662f\u90a3\u4e2a\u4e1c\u5c3c\uff0c\u8ba9\u6211\u5728\u65e0\u6570\u4eba\u9762\u524d\u4e00\u8d25\u6d82\u5730\u3002\u4ece\u6b64\u6211\u53d1\u8a93\u8981\u5bf9\u4ed6\u590d\u4ec7\uff01", null);
                this.dialog.add("0", "\u5e08\u7236\u5c31\u662f\u6015\u8fde\u7d2f\u6211\u4eec\uff0c\u6240\u4ee5\u624d\u79bb\u5f00\u6211\u4eec\u7684\uff01\u7136\u540e\u4f60\u5c31\u628a\u76ee\u6807\u8f6c\u5411\u4e86\u5409\u5c14\uff1f", null);
                this.dialog.add("4", "\u54fc\uff01\u8bf4\u5f97\u6ca1\u9519\uff01\u6211\u73b0\u5728\u5c31\u628a\u5979\u4ea4\u7ed9\u4f60\u3002", null);
                this.dialog.add("0", "\u5409\u5c14\uff0c\u5409\u5c14\uff01\uff01\uff01\u4f60\u600e\u4e48\u4e86\uff1f\u548c\u6211\u8bf4\u53e5\u8bdd\u554a\uff01", null);
                this.dialog.add("4", "\u522b\u7740\u6025\uff0c\u76ee\u524d\u5979\u53ea\u662f\u719f\u7761\u8fc7\u53bb\u4e86\uff0c\u4f46\u662f\u2026\u2026\u8fd9\u91cc\u5df2\u7ecf\u8bbe\u7f6e\u4e86\u81ea\u7206\u88c5\u7f6e\uff0c\u53ea\u5141\u8bb8\u4e00\u8f86\u8f66\u901a\u8fc7\u3002\u4e5f\u5c31\u662f\u8bf4\uff0c\u54fc\u54fc\uff01\u4f60\u4eec\u9a6c\u4e0a\u5c31\u6ca1\u547d\u4e86\uff01\u4e1c\u5c3c\uff0c\u4f60\u770b\u597d\u4e86\uff0c\u4f60\u6700\u5728\u610f\u7684\u4e24\u4e2a\u4eba\u5c31\u8981\u4ece\u8fd9\u4e2a\u4e16\u754c\u6c38\u8fdc\u7684\u6d88\u5931\u4e86\uff01\uff01\uff01", null);
                this.dialog.add("0", "\u53ef\u6076,\u597d\u4e0d\u5bb9\u6613\u6551\u51fa\u4e86\u5409\u5c14\uff0c\u7edd\u4e0d\u80fd\u5728\u8fd9\u91cc\u653e\u5f03\uff01\u53ea\u6709\u7b2c\u4e00\u4e2a\u51b2\u51fa\u8fd9\u91cc\u624d\u80fd\u9003\u751f\uff01\u5409\u5c14\uff0c\u6211\u4f1a\u5e26\u4f60\u4e00\u8d77\u56de\u5bb6\u7684\uff01", null);
                break;
            }
        }
    }

    public final void render(final Graphics g, final int keys) {
        // The background is drawn centred, so the prerendered screen-sized image covers the whole
        // display.
        g.drawImage(this.images[0], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(11141375);
        // Draws the two crosshair lines through the current scene's city, taken from its
        // hotspotPositions row.
        g.drawLine(this.hotspotPositions[this.sceneIndex][0], this.hotspotPositions[this.sceneIndex][1], this.hotspotPositions[this.sceneIndex][2], this.hotspotPositions[this.sceneIndex][3]);
        g.drawLine(this.hotspotPositions[this.sceneIndex][4], this.hotspotPositions[this.sceneIndex][5], this.hotspotPositions[this.sceneIndex][6], this.hotspotPositions[this.sceneIndex][7]);
        // Reads hotspotPositions[i] for each counted stage, so stageCount minus deathRaceCount
        // must not exceed the five rows. Stages whose unlockFlags entry is nonzero use the
        // city_locked image.
        for (int i = 0; i < this.gameState.stageCount - GameState.deathRaceCount; ++i) {
            if (this.gameState.unlockFlags[i] != 0) {
                g.drawImage(this.lockedCityImage, this.hotspotPositions[i][4], this.hotspotPositions[i][1], Graphics.VCENTER | Graphics.HCENTER);
            }
            else {
                g.drawImage(this.cityImage, this.hotspotPositions[i][4], this.hotspotPositions[i][1], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // The focus sprite was fixed to its last frame in init, so it is drawn as a still marker
        // on the current city.
        this.focusSprite.drawAt(g, this.hotspotPositions[this.sceneIndex][4], this.hotspotPositions[this.sceneIndex][1]);
        int moneyX = 150;
        int moneyY = 283;
        // The money position changes only for a 360-pixel width; every other width uses 150, 283.
        if (MainCanvas.screenWidth == 360) {
            moneyX = 235;
            moneyY = 565;
        }
        g.drawImage(this.dollarImage, moneyX, moneyY, Graphics.TOP | Graphics.LEFT);
        moneyX = 165;
        moneyY = 285;
        if (MainCanvas.screenWidth == 360) {
            moneyX = 250;
            moneyY = 567;
        }
        // The money value is turned into a decimal string and drawn with the speed_num digit
        // strip.
        GraphicsUtil.drawDigits(g, this.speedNumImage, new StringBuffer().append("").append(this.gameState.money).toString(), moneyX, moneyY, Graphics.TOP | Graphics.LEFT, 11);
        // alphaBlock is tiled over the whole screen after the map, so it lies above the map and
        // below the panel, the text and the soft key.
        GraphicsUtil.tileImage(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.alphaBlock);
        g.drawImage(this.softKeyBar, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        this.rightSoftSprite.drawAt(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
        // Skip path: once the soft-key sprite reaches its final frame, this does the same
        // finishing work as the end of the dialogue in handleInput.
        if (this.finishing) {
            if (this.rightSoftSprite.frame >= this.rightSoftSprite.frameCount - 1) {
                this.dialog.dispose();
                this.dialog = null;
                this.gameState.dialogueSeen[this.gameState.selectedTrack] = 1;
                ResourceStore.setInts("ff7_data", 10, this.gameState.dialogueSeen);
                this.finished = true;
                MainCanvas.nextScene = 15;
            }
            this.rightSoftSprite.advance();
        }
        // Slide state machine with frameCount 4. Counters 1 to 3 slide the current panel out, 4
        // switches side and jumps both panels to their start x, 5 to 7 slide in, and 8 snaps both
        // to rest and stops. A counter of 0 moves nothing.
        if (this.frameCounter > 0 && this.frameCounter < this.frameCount) {
            for (int i = 1; i < 3; ++i) {
                this.positions[i][0] += this.steps[i];
            }
        }
        else if (this.frameCounter == this.frameCount) {
            // A head value of 0 (speaker "0" in the dialogue) chooses side 2; any other head
            // chooses side 1.
            this.playerSide = ((DramaScene.speakerHeads[this.sceneIndex][DramaScene.speakerTurn] == 0) ? 2 : 1);
            for (int i = 1; i < 3; ++i) {
                this.steps[i] = -this.steps[i];
                this.positions[i][0] = this.basePositions[i][0];
            }
        }
        else if (this.frameCounter > this.frameCount && this.frameCounter < 2 * this.frameCount) {
            for (int i = 1; i < 3; ++i) {
                this.positions[i][0] += this.steps[i];
            }
        }
        else if (this.frameCounter == 2 * this.frameCount) {
            for (int i = 1; i < 3; ++i) {
                this.steps[i] = -this.steps[i];
                this.positions[i][0] = this.basePositions[i][1];
            }
            DramaScene.animating = false;
            this.frameCounter = 0;
        }
        // The bottom row of the panel on the current side. Heads are anchored by their bottom edge
        // there.
        final int headY = this.positions[this.playerSide][1] + this.images[1].getHeight() - 1;
        // Heads are skipped while sliding. Side 2 pins the head to the right screen edge, while
        // the panel itself moves.
        if (this.playerSide == 2) {
            g.drawImage(this.images[1], this.positions[this.playerSide][0], this.positions[this.playerSide][1], Graphics.TOP | Graphics.LEFT);
            if (!DramaScene.animating) {
                g.drawImage(this.headImages[DramaScene.speakerHeads[this.sceneIndex][DramaScene.speakerTurn]], MainCanvas.screenWidth, headY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        else if (this.playerSide == 1) {
            int regionWidth = this.images[1].getWidth();
            if (MainCanvas.screenWidth == 320) {
                regionWidth = this.images[1].getWidth() - 30;
            }
            // Transform 2 draws the panel mirrored. At a 320-pixel width the rightmost 30 source
            // columns are dropped before mirroring.
            g.drawRegion(this.images[1], 0, 0, regionWidth, this.images[1].getHeight(), 2, this.positions[this.playerSide][0], this.positions[this.playerSide][1], Graphics.TOP | Graphics.LEFT);
            if (!DramaScene.animating) {
                g.drawImage(this.headImages[DramaScene.speakerHeads[this.sceneIndex][DramaScene.speakerTurn]], 0, headY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // The counter only advances during a slide and is incremented after drawing, so each
        // render call is one slide step.
        if (DramaScene.animating) {
            ++this.frameCounter;
        }
        // The text origin depends on screen width. Side 1 moves it right so the text clears the
        // head on the left.
        int textX = 25;
        int textY = 195;
        if (MainCanvas.screenWidth == 320) {
            textX = 60;
            textY = 95;
        }
        if (this.playerSide == 1) {
            textX = 105;
            if (MainCanvas.screenWidth == 320) {
                textX = 120;
            }
        }
        // Text is typed only while no panel is moving, and never after finishing, because the
        // dialog is then null.
        if (!DramaScene.animating && !this.finished) {
            final DialogPlayer dialogPlayer = this.dialog;
            // Rewraps only when the current entry's text differs from the cached one, so wrapping
            // runs once per line of dialogue.
            if (!dialogPlayer.currentText.equals(dialogPlayer.texts.items[dialogPlayer.index].toString())) {
                dialogPlayer.lines = dialogPlayer.wrapText(dialogPlayer.texts.items[dialogPlayer.index].toString(), dialogPlayer.wrapWidth);
                dialogPlayer.currentText = dialogPlayer.texts.items[dialogPlayer.index].toString();
            }
            // Reveals one character per frame. At the end of a wrapped line it moves to the next
            // one, until lineIndex passes the last line.
            if (dialogPlayer.lineIndex < dialogPlayer.lines.length) {
                dialogPlayer.lineLength = dialogPlayer.lines[dialogPlayer.lineIndex].length();
                if (dialogPlayer.charIndex < dialogPlayer.lineLength) {
                    ++dialogPlayer.charIndex;
                }
                else {
                    ++dialogPlayer.lineIndex;
                    dialogPlayer.charIndex = 0;
                }
            }
            // Draws the text eight times, offset by 1 and 2 pixels in the four directions, to
            // build an outline. Then it draws the main text on top in the second color.
            g.setColor(4272681);
            dialogPlayer.drawText(g, textX + 2, textY);
            dialogPlayer.drawText(g, textX, textY + 2);
            dialogPlayer.drawText(g, textX - 2, textY);
            dialogPlayer.drawText(g, textX, textY - 2);
            dialogPlayer.drawText(g, textX + 1, textY);
            dialogPlayer.drawText(g, textX, textY + 1);
            dialogPlayer.drawText(g, textX - 1, textY);
            dialogPlayer.drawText(g, textX, textY - 1);
            g.setColor(16777215);
            dialogPlayer.drawText(g, textX, textY);
        }
        // Centre of the blinking key prompt; its y changes for a 320-pixel width.
        int keyX = MainCanvas.screenWidth / 2;
        int keyY = 285;
        if (MainCanvas.screenWidth == 320) {
            keyY = 187;
        }
        if (!DramaScene.animating) {
            int keyColumn = 0;
            // A keyFrame of 1 to 5 keeps column 0, and 6 to 11 selects column 1. 0 or anything
            // above 11 uses column 0 and restarts the count, so the prompt alternates every six
            // frames.
            if (this.keyFrame <= 0 || this.keyFrame > 5) {
                if (this.keyFrame <= 5 || this.keyFrame > 11) {
                    keyColumn = 0;
                    this.keyFrame = 0;
                }
                else {
                    keyColumn = 1;
                }
            }
            // The key image is treated as three equal columns, of which only columns 0 and 1 are
            // shown. The digit string is drawn on top at the same centre.
            GraphicsUtil.drawImageAnchored(g, keyX, keyY, this.keyImage, this.keyImage.getWidth() / 3 * keyColumn, 0, this.keyImage.getWidth() / 3, this.keyImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
            GraphicsUtil.drawDigits(g, this.keyNumImage, "5", keyX, keyY, Graphics.VCENTER | Graphics.HCENTER, 10);
            ++this.keyFrame;
        }
        // Input is handled after drawing, so any state change shows on the next frame.
        this.handleInput(keys);
    }

    /**
     * Reads the key bit mask passed to render or built by handlePointer; it is both the dialog
     * advance handler and the skip handler.
     */
    private void handleInput(final int keys) {
        // Any bit of 0x410000 counts as a dialog key. The null check also covers frames after the
        // dialogue has already finished.
        if (this.dialog != null && (keys & 0x410000) != 0x0) {
            // A dialog key after the last line ends the scene. It marks the selected track's
            // dialogue as seen, stores the array under ff7_data and sets nextScene.
            if (this.dialog.isDone()) {
                this.dialog.dispose();
                this.dialog = null;
                this.gameState.dialogueSeen[this.gameState.selectedTrack] = 1;
                ResourceStore.setInts("ff7_data", 10, this.gameState.dialogueSeen);
                this.finished = true;
                MainCanvas.nextScene = 15;
            }
            else {
                final DialogPlayer dialogPlayer = this.dialog;
                // Only bit 0x10000 advances the text. A key carrying only the other bit of the
                // mask just resets the keys and the blink.
                if ((keys & 0x10000) != 0x0 && !dialogPlayer.isDone()) {
                    // First press: if lines are still being typed, jump to the last wrapped line
                    // to reveal the whole entry. Next press: move to the following entry.
                    dialogPlayer.lineEnded = (dialogPlayer.lineIndex >= dialogPlayer.lines.length);
                    if (!dialogPlayer.lineEnded) {
                        dialogPlayer.lineIndex = dialogPlayer.lines.length - 1;
                        dialogPlayer.charIndex = dialogPlayer.lineLength;
                    }
                    else {
                        // Moves to the next entry and restarts typing. render notices the new text
                        // and rewraps it.
                        ++dialogPlayer.index;
                        dialogPlayer.lineIndex = 0;
                        dialogPlayer.charIndex = 0;
                        // A speaker change starts the slide in render and moves to the next head.
                        // A repeat speaker keeps the current panel.
                        if (dialogPlayer.index > 0 && !dialogPlayer.speakers.items[dialogPlayer.index].toString().equals(dialogPlayer.speakers.items[dialogPlayer.index - 1].toString())) {
                            DramaScene.animating = true;
                            ++DramaScene.speakerTurn;
                        }
                    }
                }
            }
            // Clears the held keys so that one press advances only one step; the blink prompt also
            // restarts.
            GameCanvasBase.resetKeys();
            this.keyFrame = 0;
        }
        // Either bit of 0xA00000 requests a skip. This is checked independently of the dialog
        // mask, so it also works once the dialog is null.
        if ((keys & 0xA00000) != 0x0) {
            GameCanvasBase.resetKeys();
            this.finishing = true;
        }
    }

    /**
     * Taps inside the vertical band of the panel count as a dialog key. 4259840 equals 0x410000,
     * which includes bit 0x10000, so a tap advances text. With y 180 and panel height 108, taps at
     * y 181 to 287 count.
     */
    public final void handlePointer(final int y) {
        if (y > this.positions[1][1] && y < this.positions[1][1] + this.images[1].getHeight()) {
            this.handleInput(4259840);
        }
    }

    /**
     * Also resets the static speakerTurn and animating, so a new scene never inherits the state of
     * the one before. It starts on side 1 until the first slide picks the real side.
     */
    private void init() {
        DramaScene.speakerTurn = 0;
        DramaScene.animating = true;
        this.playerSide = 1;
        // Each row holds {image width, image height, x offset, y offset}. Row 0 is the full-screen
        // background and row 1 the dialog panel.
        int[][] layout = {
            {
                240, 320, 0, 0
            }, {
                229, 108, 12, 105
            }
        };
        // A 320-pixel width gets its own layout, crosshair rows and panel rows. Here the panels
        // rest lower (y 80) and slot 2 starts at x 320.
        if (MainCanvas.screenWidth == 320) {
            layout = new int[][]{
                {
                    320, 240, 0, 0
                }, {
                    299, 108, 12, 66
                }
            };
            this.hotspotPositions = new int[][]{
                {
                    0, 66, 320, 66, 270, 30, 270, 123
                }, {
                    0, 104, 320, 104, 277, 30, 277, 123
                }, {
                    0, 69, 320, 69, 253, 30, 253, 123
                }, {
                    0, 88, 320, 88, 37, 30, 37, 123
                }, {
                    0, 102, 320, 102, 130, 30, 130, 123
                }
            };
            this.positions = new int[][]{
                new int[0], {
                    -228, 80
                }, {
                    320, 80
                }
            };
            this.basePositions = new int[][]{
                {
                    0, 0
                }, {
                    -229, 0
                }, {
                    240, 41
                }
            };
        }
        this.images = new Image[2];
        for (int i = 0; i < this.images.length; ++i) {
            // Each animation is loaded with this as the ImageLoader, so its PNG files come from
            // resolvePath.
            final AnimData anim = AnimationLoader.loadAnimation(new StringBuffer().append("/").append(this.imageNames[i]).toString(), true, this);
            final PositionedSprite positionedSprite = new PositionedSprite(anim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
            positionedSprite.setSequence(0);
            positionedSprite.loopFrame = -1;
            // Each animation is prerendered once into a mutable image of the layout size; render
            // then only draws these bitmaps.
            this.images[i] = Image.createImage(layout[i][0], layout[i][1]);
            final Graphics graphics = this.images[i].getGraphics();
            // The panel sprite is shifted up and left by its offsets, so that the panel lands at
            // the image's top-left. With a 240-pixel width, posX is 120 - 12 = 108.
            if (i != 0) {
                positionedSprite.posX = MainCanvas.screenWidth / 2 - layout[i][2];
                positionedSprite.posY = MainCanvas.screenHeight / 2 - layout[i][3];
            }
            positionedSprite.paint(graphics);
        }
        // Uses Java's division, which truncates towards zero. At a 240-pixel width this gives 0,
        // (-229-0)/4 = -57 and (240-11)/4 = 57; at 320, slot 2 gets 199/4 = 49.
        for (int i = 0; i < this.steps.length; ++i) {
            this.steps[i] = (this.basePositions[i][0] - this.basePositions[i][1]) / this.frameCount;
        }
        this.cityImage = ResourceStore.loadImage("city");
        this.lockedCityImage = ResourceStore.loadImage("city_locked");
        final AnimData focusAnim = AnimationLoader.loadAnimation("/focus_city.anu", true, this);
        (this.focusSprite = new PositionedSprite(focusAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2)).setSequence(0);
        // Holds the focus animation on its last frame.
        this.focusSprite.setFrame(this.focusSprite.frameCount - 1);
        // Loads head_N only if N is listed for this scene. For example, scene 2 lists {0, 3}, so
        // only head_0 and head_3 are loaded.
        this.headImages = new Image[8];
        for (int head = 0; head < this.headImages.length; ++head) {
            for (int i = 0; i < DramaScene.headIndexes[this.sceneIndex].length; ++i) {
                if (head == DramaScene.headIndexes[this.sceneIndex][i]) {
                    this.headImages[head] = ResourceStore.loadImage(new StringBuffer().append("head_").append(head).toString());
                }
            }
        }
        this.alphaBlock = ResourceStore.loadImage("alpha_block");
        ResourceStore.loadImage("gears_num");
        this.speedNumImage = ResourceStore.loadImage("speed_num");
        this.dollarImage = ResourceStore.loadImage("dollar_1");
        this.keyImage = ResourceStore.loadImage("key");
        this.keyNumImage = ResourceStore.loadImage("key_num");
        final Image softKeyBg = ResourceStore.loadImage("softkeybg");
        (this.softKeyBar = Image.createImage(83, 16)).getGraphics().drawRegion(softKeyBg, 0, 0, softKeyBg.getWidth(), softKeyBg.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        MainCanvas.bitmapFont.drawWrapped(this.softKeyBar.getGraphics(), "\u8df3\u8fc7", this.softKeyBar.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("\u8df3\u8fc7"), 2, 40, this.softKeyBar.getHeight() - 2, false, 16777215);
        final AnimData softKeyAnim = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        (this.rightSoftSprite = new PositionedSprite(softKeyAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2)).setSequence(0);
        // Set to -1 like the prerendered sprites. render checks its frame against frameCount - 1
        // to finish a skip.
        this.rightSoftSprite.loopFrame = -1;
    }

    /**
     * Maps an animation name and image index to a PNG path. Only UI_SceneBg uses the index (0 to
     * 3); the other three names ignore it. Any other name or index gives null.
     */
    private static String resolvePath(final String name, final int index) {
        String path = null;
        if (name.equals("/UI_SceneBg.anu")) {
            switch (index) {
                case 0: {
                    path = "/ui_screenbg.png";
                    break;
                }
                case 1: {
                    path = "/Map_Bg.png";
                    break;
                }
                case 2: {
                    path = "/UI_Module.png";
                    break;
                }
                case 3: {
                    path = "/UI_Title.png";
                    break;
                }
            }
        }
        else if (name.equals("/UI_DramaDialog.anu")) {
            path = "/UI_Title.png";
        }
        else if (name.equals("/focus_city.anu")) {
            path = "/focus_city.png";
        }
        else if (name.equals("/UI_RightSoft.anu")) {
            path = "/softkey.png";
        }
        return path;
    }

    /**
     * ImageLoader callback: the whole image for the resolved path.
     */
    public final Image[] loadImages(final String name, final int index, final int flags) {
        return AnimationLoader.loadImage(resolvePath(name, index));
    }

    /**
     * ImageLoader callback: a rectangle cut from the resolved image.
     */
    public final Image[] loadImageTiles(final String name, final int index, final int x, final int y, final int width, final int height, final int flags) {
        return AnimationLoader.loadCropped(resolvePath(name, index), x, y, width, height);
    }
}
