import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite strip, /obj/<name>.png: type is the number of equal frames side by side in it.
 * draw centres the chosen frame on x, y.
 */
class imageObject {

	Image image;
	int frameWidth, frameHeight;

	public imageObject() {
	}

	public void load(int type, int name) {
		try {
			image = Image.createImage("/obj/" + name + ".png");
			frameWidth = image.getWidth() / type;
			frameHeight = image.getHeight();
		} catch (IOException e) {}
	}

	public void draw(Graphics g, int x, int y, int frame) {
		if (image == null) return;
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
