import javax.microedition.lcdui.Graphics;

/**
 * Every object of a stage, in groups: objects[0] enemies, [1] the player's shots, [2] enemy
 * shots, [3] power-ups and [4][0] the player. Positions are the centres in the 128x128 play
 * area. Sprites are /obj/0.png to /obj/6.png: ship (three frames: tilt left, straight, tilt
 * right), shot, enemy shot, power-up and the enemy types 0 to 2.
 */
class gameObjects {

	gameObject[][] objects = new gameObject[5][];
	imageObjects images = new imageObjects();

	int mainEnterX, mainEnterY, main_x, main_y;
	int main_level = 1, main_exp = 0, main_lives = 0, main_score = 0;
	boolean main_levelup = false, main_gameover = false, main_levelend = false;
	int main_levelup_counter = 0, gameOverCounter = 0;
	int levelEndCounter = -1; //-1 = stage going on, 0 = stage cleared
	int lasthit_obj = -1, lasthit_counter = 0;
	int mainEnterMode = 0; //frames of the fly-in left
	int mainEnterTime = 16; //length of the fly-in in frames
	int firePeriod = 30;

	// Enemy types: 0 flies straight down, 1 weaves and fires, 2 is the boss that ends the stage.
	int[] enemyHits = {1, 3, 40};
	int[] enemyScore = {5, 10, 100};
	int[] enemyExp = {4, 8, 40};
	int[] enemyDx = {0, 2, 0};
	int[] enemyDy = {2, 1, 1};
	// Image and step of the other groups, by group.
	int[] groupImage = {0, 1, 2, 3};
	int[] groupDy = {0, -8, 3, 1};

	public gameObjects(boolean screenshotMode) {
		int[] sizes = {16, 24, 16, 4, 1};
		for (int g = 0; g < 5; g++) {
			objects[g] = new gameObject[sizes[g]];
			for (int i = 0; i < sizes[g]; i++) objects[g][i] = new gameObject();
		}
	}

	public void loadAndInit(int level, int difficulty) {
		images.load(0, 0, 3);
		for (int i = 1; i < 7; i++) images.load(i, i, 1);
		// Easy, normal and hard fire every 40, 30 and 20 frames.
		firePeriod = 40 - (difficulty * 10);
		for (int g = 0; g < 4; g++)
			for (int i = 0; i < objects[g].length; i++) objects[g][i].active = false;
		objects[4][0].animationCurrent = 1;
		levelEndCounter = -1;
		lasthit_obj = -1;
		lasthit_counter = 0;
		mainEnterMode = 0;
	}

	/**
	 * Starts the fly-in: the ship rises 4 px a frame for mainEnterTime frames and can't be hit meanwhile.
	 */
	public void makeMainEnter() {
		mainEnterMode = mainEnterTime;
	}

	/**
	 * Puts an object of the group into a free slot; a and b are its step in x and y per frame,
	 * -1 keeps the type's own. With no free slot nothing is added.
	 */
	public void add(int group, int type, int x, int y, int a, int b) {
		for (int i = 0; i < objects[group].length; i++) {
			gameObject o = objects[group][i];
			if (!o.active) {
				o.active = true;
				o.type = type;
				o.x = x;
				o.y = y;
				o.counter = 0;
				o.animationCurrent = 0;
				if (group == 0) {
					o.image = 4 + type;
					o.hitsTotal = enemyHits[type];
					o.dx = enemyDx[type];
					o.dy = enemyDy[type];
				} else {
					o.image = groupImage[group];
					o.hitsTotal = 1;
					o.dx = 0;
					o.dy = groupDy[group];
				}
				o.hitsNum = o.hitsTotal;
				if (a != -1) o.dx = a;
				if (b != -1) o.dy = b;
				return;
			}
		}
	}

	boolean hit(gameObject o, gameObject p) {
		imageObject a = images.images[o.image], b = images.images[p.image];
		return Math.abs(o.x - p.x) < (a.frameWidth + b.frameWidth) / 2
			&& Math.abs(o.y - p.y) < (a.frameHeight + b.frameHeight) / 2;
	}

	/**
	 * Shots hit enemies; an enemy, an enemy shot or a power-up touching the ship acts on it,
	 * except during the fly-in, the death and the stage end.
	 */
	public void collisionDetection() {
		gameObject p = objects[4][0];
		p.x = main_x;
		p.y = main_y;
		for (int i = 0; i < objects[0].length; i++) {
			gameObject e = objects[0][i];
			for (int j = 0; j < objects[1].length && e.active; j++) {
				gameObject s = objects[1][j];
				if (s.active && hit(s, e)) {
					s.active = false;
					e.hitsNum--;
					lasthit_obj = i;
					lasthit_counter = 0;
					if (e.hitsNum <= 0) kill(e);
				}
			}
		}
		if (main_gameover || main_levelend || mainEnterMode > 0) return;
		for (int g = 0; g < 4; g++) {
			if (g == 1) continue;
			for (int i = 0; i < objects[g].length; i++) {
				gameObject o = objects[g][i];
				if (o.active && hit(o, p)) {
					if (g != 0 || o.type != 2) o.active = false;
					if (g == 3) levelUp();
					else {
						playerHit();
						return;
					}
				}
			}
		}
	}

	void kill(gameObject e) {
		e.active = false;
		main_score += enemyScore[e.type];
		if (main_score > 9999) main_score = 9999;
		main_exp += enemyExp[e.type];
		if (main_exp >= main_level * 63) levelUp();
		if (e.type == 2) {
			levelEndCounter = 0;
			main_levelend = true;
		}
	}

	/**
	 * Raises the power level (5 at most) and empties the EXP bar.
	 */
	void levelUp() {
		main_exp = 0;
		if (main_level < 5) {
			main_level++;
			main_levelup = true;
			main_levelup_counter = 0;
		}
	}

	/**
	 * With lives left one is lost and the ship flies in again; without, the game is over and the
	 * death sequence runs.
	 */
	void playerHit() {
		if (main_lives > 0) {
			main_lives--;
			main_x = mainEnterX;
			main_y = mainEnterY;
			makeMainEnter();
		} else {
			main_gameover = true;
			gameOverCounter = 0;
		}
	}

	/**
	 * 0 playing, 1 the death sequence (20 frames), 2 after it.
	 */
	public int playerState() {
		if (!main_gameover) return 0;
		if (gameOverCounter < 20) return 1;
		return 2;
	}

	/**
	 * One frame: the fly-in, the death sequence and every object's move. Objects leave once off
	 * the screen; the weaving enemies and the boss turn at the sides and fire every firePeriod
	 * frames, the boss a spread of three once it stands at the top.
	 */
	public void processAll() {
		if (mainEnterMode > 0) {
			mainEnterMode--;
			main_y -= 4;
		}
		if (main_gameover) gameOverCounter++;
		for (int g = 0; g < 4; g++) {
			for (int i = 0; i < objects[g].length; i++) {
				gameObject o = objects[g][i];
				if (!o.active) continue;
				o.counter++;
				if (g == 0 && o.type == 2 && o.y >= 28 && o.dy != 0) {
					o.dy = 0;
					o.dx = 1;
				}
				o.x += o.dx;
				o.y += o.dy;
				if (g == 0 && o.type > 0) {
					int edge = images.images[o.image].frameWidth / 2;
					if (o.x < edge || o.x > 128 - edge) o.dx = -o.dx;
					if (o.counter % firePeriod == 0) {
						if (o.type == 2) {
							add(2, 0, o.x, o.y, -2, -1);
							add(2, 0, o.x, o.y, 0, -1);
							add(2, 0, o.x, o.y, 2, -1);
						} else
							add(2, 0, o.x, o.y, -1, -1);
					}
				}
				if (o.y < -24 || o.y > 152) o.active = false;
			}
		}
	}

	/**
	 * Draws the objects and then the ship; in the death sequence the ship blinks, then it is gone.
	 */
	public void draw(Graphics g) {
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < objects[j].length; i++)
				if (objects[j][i].active) images.draw(g, objects[j][i].image, objects[j][i].x, objects[j][i].y, 0);
		if (!main_gameover || (gameOverCounter < 20 && (gameOverCounter & 2) == 0))
			images.draw(g, 0, main_x, main_y, objects[4][0].animationCurrent);
	}
}
