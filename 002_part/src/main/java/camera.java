/**
 * Scroll position of the stage map in pixels. load starts at the bottom of the map (the lowest
 * position backgroundHandler draws, five rows above the end) and run moves one pixel up each
 * frame until the top is reached.
 */
class camera {

	int xPos = 0, yPos = 0;

	public camera() {
	}

	public void load(int level, int cols, int rows) {
		xPos = 0;
		yPos = (rows * 32) - 160;
		if (yPos < 0) yPos = 0;
	}

	public void run() {
		if (yPos > 0) yPos--;
	}
}
