import java.io.InputStream;

/**
 * Brings in a stage's objects by time. /sets/adder<level>.set holds records of four bytes,
 * in order of time: the second of the stage, the group (0 enemy, 3 power-up), the type and the
 * x position on a 128 wide screen. Each object enters just above the screen.
 */
class objectAdder {

	int width = 128;
	byte[] data = new byte[256];
	int count = 0, next = 0, timer = 0;

	public objectAdder() {
	}

	public void setObjectAdderProps(int w, int h) {
		width = w;
	}

	public void load(int level) {
		count = 0;
		next = 0;
		timer = 0;
		try {
			InputStream in = getClass().getResourceAsStream("/sets/adder" + level + ".set");
			int n, total = 0;
			while ((n = in.read(data, total, data.length - total)) > 0) total += n;
			in.close();
			count = total / 4;
		} catch (Exception e) {}
	}

	public void run(gameObjects objs, int fps) {
		timer++;
		while (next < count && timer >= data[next*4] * fps) {
			objs.add(data[next*4+1], data[next*4+2], (data[next*4+3] * width) / 128, -16, -1, -1);
			next++;
		}
	}
}
