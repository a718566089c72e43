/*
 * Plays a logo animation over a black screen with a centred background, driven row by row through
 * a step table. The constructor fills the table and loads the images through ResourceStore. start
 * records the start time and sets phase to 2. Each paint draws up to three columns from the row at
 * step, and it advances step whenever currentTime, which is not updated in this class, is more
 * than one second past the start time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
        private Image logoLeft;
	private Image logoRight;
	public Image gameLogo;
	private Image background;
        /**
         * Indexed directly by a column's image kind; logos[5] is drawn only for the codes[1] case
         * of kind 5.
         */
        public Image[] logos;
	public int step;
	private long startTime;
        public long currentTime;
        public int phase;
        public boolean finished;
        public int frameCount;
        private int duration;
	/**
	 * Vertical pixel offsets from the screen centre, used by columns whose kind is a plain image
	 * index.
	 */
	private int[] offsets;
	/**
	 * Read only for kind 5, where codes[0] selects logoLeft, codes[1] selects logos[5] and
	 * codes[2] selects logoRight; codes[3] matches none of these, so that column stays blank for
	 * the step.
	 */
	private int[] codes;
	/**
	 * Centres of the three columns; on a screen 240 pixels wide they are 67, 120 and 172.
	 */
	private int[] columnX;
	/**
	 * Each row holds a (kind, value) pair for each of the three columns at indexes 0-5, then the
	 * duration value at index 6 and sometimes an eighth number; a kind of -1 hides the column.
	 */
	public int[][] sequence;

	public SplashScreen() {
                step = 0;
		duration = 40;
		offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
		codes = new int[]{18, 15, -2, 0};
		columnX = new int[]{MainCanvas.screenWidth/2 - 53, MainCanvas.screenWidth/ 2, MainCanvas.screenWidth/2 + 52};
		sequence = new int[][]{{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
                                    {2, offsets[2], 0, offsets[2], 1, offsets[2], duration},
                                    {2, offsets[1], 0, offsets[1], 1, offsets[1], duration},
                                    {2, offsets[0], 0, offsets[0], 1, offsets[0], duration, 2},
                                    {-1, codes[0], -1, codes[0], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[0], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[1], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[2], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[3], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[0], -1, codes[0], duration},
                                    {-1, codes[0], 5, codes[1], 5, codes[0], duration, 1},
                                    {-1, codes[0], 5, codes[2], 5, codes[1], duration},
                                    {5, codes[0], 5, codes[3], 5, codes[2], duration},
                                    {5, codes[1], 5, codes[0], 5, codes[3], duration},
                                    {5, codes[2], 5, codes[1], 5, codes[0], duration},
                                    {5, codes[3], 5, codes[2], 5, codes[1], duration},
                                    {5, codes[0], 5, codes[3], 5, codes[2], duration},
                                    {5, codes[1], 5, codes[0], 5, codes[3], duration},
                                    {5, codes[2], 2, offsets[0], 5, codes[0], duration},
                                    {5, codes[3], 2, offsets[1], 5, codes[1], duration},
                                    {5, codes[0], 2, offsets[2], 5, codes[2], duration},
                                    {5, codes[1], 2, offsets[3], 5, codes[3], duration},
                                    {5, codes[2], 2, offsets[4], 5, codes[0], duration},
                                    {5, codes[3], 2, offsets[5], 5, codes[1], duration},
                                    {3, offsets[0], 2, offsets[6], 5, codes[2], duration},
                                    {3, offsets[1], 2, offsets[6], 5, codes[3], duration},
                                    {3, offsets[2], 2, offsets[6], 5, codes[0], duration},
                                    {3, offsets[3], 2, offsets[6], 5, codes[1], duration},
                                    {3, offsets[4], 2, offsets[6], 5, codes[2], duration},
                                    {3, offsets[5], 2, offsets[6], 5, codes[3], duration},
                                    {4, offsets[0], 2, offsets[6], 3, offsets[6], duration},
                                    {4, offsets[1], 2, offsets[6], 3, offsets[6], duration},
                                    {4, offsets[2], 2, offsets[6], 3, offsets[6], duration},
                                    {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};
		loadImages();
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.drawImage(background, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

                for (int i = 0; i < 3; ++i) {
                        // Column i reads its kind at index 2i and its value at 2i + 1, so column 2
                        // uses indexes 4 and 5.
                        if (sequence[step][i << 1] != -1) {
                                int colX = columnX[i];
                                // Kinds 3 and 4 draw in the left or right column whatever i is;
                                // for example, column 0 with kind 4 appears at the right.
                                if (sequence[step][i << 1] == 3) {
                                        colX = columnX[0];
                                } else if (sequence[step][i << 1] == 4) {
                                        colX = columnX[2];
                                }

                                if (sequence[step][i << 1] == 5) {
                                        // Columns 1 and 2 shift logoLeft and logoRight one pixel
                                        // left, and logoRight is also drawn one pixel higher;
                                        // column 0 has no shift.
                                        int[] xOffsets = new int[]{0, -1, -1};
                                        if (sequence[step][(i << 1) + 1] == codes[0]) {
                                                g.drawImage(logoLeft, colX + xOffsets[i], MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        } else if (sequence[step][(i << 1) + 1] == codes[1]) {
                                                g.drawImage(logos[sequence[step][i << 1]], colX, MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                        } else if (sequence[step][(i << 1) + 1] == codes[2]) {
                                                g.drawImage(logoRight, colX + xOffsets[i], (MainCanvas.screenHeight >> 1) - 1, Graphics.VCENTER | Graphics.HCENTER);
                                        }
                                } else {
                                        // Plain kinds draw logos[kind] the given number of pixels
                                        // below the centre, or above it for a negative value.
                                        g.drawImage(logos[sequence[step][i << 1]], colX, sequence[step][(i << 1) + 1] + (MainCanvas.screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                                }
                        }
                }

                // Past the first second, step advances on every paint rather than once per
                // interval, so the pace follows how often paint is called.
                if (currentTime - startTime > 1000L) {
                        ++step;
                }

                // After the last row, the painting thread sleeps for one second before returning.
                if (step == sequence.length) {
                        try {
                                Thread.sleep(1000L);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
	}

        /**
         * Sets the reference time that paint compares currentTime against.
         */
        public void start(int mode) {
                phase = 2;
                startTime = System.currentTimeMillis();
	}

	/**
	 * Expects the resources logo0 to logo5, logo51, logo52, gamelogo and tigerbg.
	 */
	private void loadImages() {
                logos = new Image[6];

                for (int i = 0; i < 6; ++i) {
                        logos[i] = ResourceStore.loadImage("logo" + i);
                }

                logoLeft = ResourceStore.loadImage("logo51");
                logoRight = ResourceStore.loadImage("logo52");
                gameLogo = ResourceStore.loadImage("gamelogo");
                background = ResourceStore.loadImage("tigerbg");
	}
}
