/*
 * Holds the player's state and runs it each frame: reset rebuilds sprites and clears timers and
 * the bullet table; update counts timers down, reads the key bits, jumps along a sine arc, moves
 * through Scroller's shared scrollX and scrollY, fires and moves bullets and places the gun;
 * render paints gun, bullets, player and banner. A death starts in startDeath, runs deathTimer
 * down in update and ends in loseLife, which goes to game over or resets. Scoring grants lives at
 * BONUS_LIFE_SCORE steps and shows recent gains briefly. reset must run before update or render,
 * as it sets camera and bullets.
 */
package game.engine;

import game.Main;
import game.io.GameCore;
import game.io.SpriteAnimation;
import game.io.TileMap;
import game.fixed.FixedMath;

import javax.microedition.lcdui.Graphics;

public class Player {
	
	public static final int RIGHT_EDGE_INNER = GameCore.screenWidth - 1 - GameCore.numberWidth;
	public static final int RIGHT_EDGE = GameCore.screenWidth - 1;

	public static final int MOVE_BACK = 9;
	public static final int MOVE_FORWARD = 10;
	public static final int MOVE_FIRE = 5;
	public static final int MOVE_STOP = 11;
	public static final int NO_VALUE = -999;
	/**
	 * Picked by gunType: 80/1000 and 160/1000 in 16.16, given to rotatePoint as the x and y parts
	 * of a shot.
	 */
	public static final int[] bulletVelX = { FixedMath.divide(80 << 16, 1000 << 16), FixedMath.divide(160 << 16, 1000 << 16) };
	public static final int[] bulletVelY = { FixedMath.divide(-10 << 16, 1000 << 16), FixedMath.divide(-14 << 16, 1000 << 16) };
	public static final int[] bulletDrift = { 50 << 16, 75 << 16 };
	/**
	 * Milliseconds between shots, picked by weaponIndex, while the bullet kind comes from gunType.
	 */
	public static final int[] fireDelays = { 350, 100 };
	public static final int[] moveSpeeds = { FixedMath.divide(160 << 16, 1000 << 16), FixedMath.divide(240 << 16, 1000 << 16),
		FixedMath.divide(170 << 16, 1000 << 16), FixedMath.divide(240 << 16, 1000 << 16) };
	
	/**
	 * Ten rows of 11 ints: [0] life left in ms (live only above 0), [1] and [7] x and y in 16.16,
	 * [2] and [3] the position before the last move, [4] and [5] the midpoint of the two, [6]
	 * launch x or NO_VALUE, [8] and [9] velocity, [10] animation.
	 */
	public int[][] bullets;
	
	public int lives;
	public int scoreLevel;
	public int score;
	public int bonusScore;
	public int bonusTimer;
	public boolean timeUp;
	public boolean bulletsEnabled;
	public int startX;
	public int startY;
	public int posX;
	public int posY;
	public int levelCompleteTimer;
	public int deathTimer;
	public int shieldTimer;
	public int blinkTimer;
	public int extraLifeTimer;
	public int jumpStartY;
	public int jumpTime;
	public int jumpTimer;
	public int groundedFrames;
	public int moveIndex;
	public int moveTimer;
	public int gunType;
	public int gunTimer;
	public int weaponIndex;
	public int weaponTimer;
	public int fireCooldown;
	public boolean facingLeft;
	public boolean wasGrounded;
	public SpriteAnimation playerSprite;
	public SpriteAnimation bulletSprite;
	public SpriteAnimation gunSprite;
	
	private TileMap camera;
	private ShipPool enemies;

	public Player() {
		this.bulletsEnabled = true;
	}
	
	public void reset() {
		this.camera = GameState.activeGame.map;
		this.enemies = GameState.activeGame.enemies;
		
		String[] frames = { "playerStand", "playerLeft", "playerLeftFast", "playerRight", "playerRightFast", "playerDeath" };
		
		this.playerSprite = new SpriteAnimation(frames);
		this.bulletSprite = new SpriteAnimation(new String[] { "bubble" });
		
		// gunSprite exists only when bulletsEnabled; update and render check the same flag before
		// touching it.
		if(this.bulletsEnabled) {
			this.gunSprite = new SpriteAnimation(new String[] { "gunLeft", "gunRight" });
		}

		wasGrounded = false;
		posX = startX;
		posY = startY;
		facingLeft = false;
		playerSprite.play(3, true);
		moveIndex = 0;
		moveTimer = 0;
		jumpStartY = -1;
		jumpTimer = 0;
		groundedFrames = 0;
		bullets = new int[10][11];
		fireCooldown = 0;
		weaponIndex = 0;
		gunType = 0;
		gunTimer = 0;
		weaponTimer = 0;
		levelCompleteTimer = 0;
		deathTimer = 0;
		extraLifeTimer = 0;
		// Each respawn starts a shield: Effects will not kill the player and render blinks the
		// sprite while it runs.
		shieldTimer = SHIELD_TIME;
		bonusScore = 0;
		bonusTimer = 0;
		GameCore.keys.setSuppressed(true);
	}
	
	public void startDeath() {
		this.deathTimer = DEATH_TIME;
		this.playerSprite.play(5, true);
		GameState.battery.deactivate();
	}
	
	/**
	 * At zero lives the game-over switch returns before reset, so nothing respawns; otherwise the
	 * player resets, the battery restarts and an empty battery is refilled to BATTERY_REFILL.
	 */
	public void loseLife() {
		--lives;
		
		this.blinkTimer = 2000;
		
		if(lives == 0) {
			
			GameState.instance.setState(GameState.STATE_GAME_OVER, true);
			return;
		}
		
		reset();
		
		GameState.battery.activate();

		if(GameState.battery.getRemainingMs() <= 0) {
			
			GameState.battery.setRemaining(BATTERY_REFILL);
		}
	}
	
	public void update(int delta) {		
		int dy;
		
		this.updateScoreTimer(delta);

		// The countdown does not stop play: the rest of update still runs, and only when it ends
		// is the level left.
		if(this.levelCompleteTimer > 0) {
			
			this.levelCompleteTimer -= delta;
			
			if(this.levelCompleteTimer <= 0) {
				
				GameState.activeGame.running = false;
				
				GameState.gameplayScreen.advanceLevel();
				
				return;
			}
		}		
		
		// While dying input is ignored: the player drifts up by 0xf0 << 12 (15.0 in 16.16) scaled
		// by delta, and bullets keep moving.
		if(this.deathTimer > 0) {
			this.deathTimer -= delta;
			
			if(this.deathTimer <= 0) 
				this.loseLife();
			
			this.posY -= GameCore.fixedMul(0xf0 << 12, delta);
			this.playerSprite.posY = this.posY >> 16;
			this.playerSprite.update(delta);
			this.updateBullets(delta);
			return;
		}
		
		if(this.shieldTimer > 0) {
			this.shieldTimer -= delta;
		}
		
		this.playerSprite.paused = true;
		
		// When getPressedBits is exactly 2, bit 8, which the left branch tests, is cleared so the
		// right branch can run.
		if(GameCore.keys.getPressedBits() == 2) 
			GameCore.keys.actionBits &= 0xfff7;
		
		int input = GameCore.keys.getActionBits();

		// A jump needs bit 1, ground on the last update, at least three grounded updates in a row
		// and no jump in progress.
		if((input & 1) != 0 && this.wasGrounded && this.groundedFrames > 2) {
			if(this.jumpTimer <= 0)
				this.startJump(this.moveIndex);
		}
		
		if(this.jumpTimer > 0) {
			
			this.jumpTimer -= delta;
			
			// dy is the elapsed jump time, capped at jumpTime; for moveIndex 0 (700 ms) with 300
			// ms left, dy is 400 and the height is sinMul of moveSpeeds[0], 80 and 400, added to
			// the start y in 16.16.
			if(this.jumpTimer > 0) 
				dy = this.jumpTime - this.jumpTimer;
			else
				dy = this.jumpTime;
			
			this.posY = this.jumpStartY + (GameCore.sinMul(moveSpeeds[this.moveIndex], 80, dy) << 16);
		}
		
		Scroller.scrollX = this.posX;
		Scroller.scrollY = this.posY;
		
		// Scroller.advance runs only outside a jump, so the arc alone sets y then.
		if(this.jumpTimer <= 0) 
			Scroller.advance(this.moveIndex, delta, false);

		int clamped = TileMap.clampScroll(GameCore.fixedMul(Scroller.stepTableA[this.moveIndex], delta));
		
		if((input & 8) != 0) { //moving left
			
			GameCore.keys.setState(5);
			
			this.facingLeft = true;
			
			if(Scroller.moveLeft(clamped)) {
				// Left animations sit at 1 + moveIndex and right ones at 3 + moveIndex; restarting
				// only on a change keeps the animation running across frames.
				if(this.playerSprite.animIndex != 1 + this.moveIndex)
					this.playerSprite.play(1 + this.moveIndex, true);
				
				this.playerSprite.paused = false;
			}
		} else if((input & 2) != 0) {
			
			GameCore.keys.setState(2);
			
			this.facingLeft = false;
			
			if(Scroller.moveRight(clamped)) {
				if(this.playerSprite.animIndex != 3 + this.moveIndex)
					this.playerSprite.play(3 + this.moveIndex, true);
				
				this.playerSprite.paused = false;
			}
		}
		
		if(this.playerSprite.paused) {
			this.playerSprite.play(1, true);
		}
		
		this.posX = Scroller.scrollX;
		this.posY = Scroller.scrollY;
		
		// Bits 4 or 16 fire; while one stays down, a shot leaves on the first frame the cooldown
		// reaches 0 or below.
		if(this.fireCooldown <= 0) {
			if((input & 0x14) != 0) {
				this.fireBullet(this.posX, this.posY, this.facingLeft, this.gunType);
				this.fireCooldown = fireDelays[this.weaponIndex];
			} else {
				this.fireCooldown = 0;
			}
		} else {
			this.fireCooldown -= delta;
		}
	
		this.camera.setCamera(this.posX >> 16, this.posY >> 16);
		this.playerSprite.update(delta);
		this.playerSprite.posX = this.posX >> 16;
		this.playerSprite.posY = this.posY >> 16;

		if (this.gunTimer > 0) 
			if ((this.gunTimer -= delta) <= 0) 
				this.gunType = 0;
		
		if (this.weaponTimer > 0) 
			if ((this.weaponTimer -= delta) <= 0) 
				this.weaponIndex = 0;
		
		if (this.moveTimer > 0) 
			if ((this.moveTimer -= delta) <= 0) 
				this.moveIndex = 0;

		this.updateBullets(delta);

		this.wasGrounded = Scroller.onGround;
		if(this.wasGrounded) {
			if(this.groundedFrames < 100)
				++this.groundedFrames;
		} else {
			this.groundedFrames = 0;
		}
		
		// The gun sits 8 px left or 12 px right of the player sprite; dy is reused as that offset.
		if(this.bulletsEnabled) {
			if(this.facingLeft) {
				dy = -8;
				this.gunSprite.play(0, false);
			} else {
				dy = 12;
				this.gunSprite.play(1, false);
			}
			
			this.gunSprite.posX = this.playerSprite.posX + dy;
			this.gunSprite.posY = this.playerSprite.posY;
			this.gunSprite.update(delta);
		}
	}
	
	public void startJump(int i) {
		this.jumpStartY = this.posY;
		this.jumpTime = jumpTimes[i];
		this.jumpTimer = this.jumpTime;
	}
	
	public static final char[][] levelCompletedText = {
		"LEVEL COMPLETED!".toCharArray()
	};
	
	public static final char[][] extraLifeText = {
		"EXTRA".toCharArray(),
		"LIFE".toCharArray()
	};

	public void render(Graphics g) {
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		
		if(this.deathTimer <= 0) {
			if(this.bulletsEnabled)
				this.gunSprite.paint(g, -this.camera.cameraX, -this.camera.cameraY);
		}
		
		for(int i = 0; i < 10; ++i) {
			if(this.bullets[i][0] > 0) {
				
				this.bulletSprite.posX = this.bullets[i][1] >> 16;
				this.bulletSprite.posY = this.bullets[i][7] >> 16;
				
				this.bulletSprite.play(this.bullets[i][10], false);
				this.bulletSprite.paint(g, -this.camera.cameraX, -this.camera.cameraY);
			}
		}
		
		if(this.shieldTimer > 0 && GameState.activeGame.blinkPhase < 75)
			return;
		
		this.playerSprite.paint(g, -this.camera.cameraX, -this.camera.cameraY);
		
		char[][] bannerText = null;
		
		// An empty or missing battery shows batteryText whatever the level state; otherwise the
		// completion text shows while its timer runs.
		if(GameState.battery != null && GameState.battery.getRemainingMs() > 0) {
			
			if(this.levelCompleteTimer > 0) bannerText = levelCompletedText;
		} else {
			
			bannerText = batteryText;
		}

		if(bannerText != null) {
			
			GameCore.drawLines(bannerText, 0, GameCore.centerX, GameCore.centerY + 14, true, g);
		}
	}

	/**
	 * Takes the first live bullet that overlaps the sprite, passing its previous and current
	 * positions and a 12 by 12 size; showFrozen sets its life to -1, removing it, and eject makes
	 * updateBullets move it by drift from then on.
	 */
	public boolean checkBulletHit(SpriteAnimation bullet, boolean showFrozen, boolean eject) {
		int i = 0;
		
		for(; i < 10; ++i)
			if(this.bullets[i][0] > 0 &&
				bullet.overlaps(this.bullets[i][2] >> 16, this.bullets[i][3] >> 16, (
				this.bullets[i][1]) >> 16, (this.bullets[i][7]) >> 16, 12, 12))
				break;
		
		if(i >= 10) return false;
		
		if(showFrozen)
			this.bullets[i][0] = -1;
		
		if(eject)
			this.bullets[i][6] = NO_VALUE;
		
		return true;
	}
	
	private void updateBullets(int delta) {
		
		this.bulletSprite.update(delta);
		
		for(int i = 0; i < 10; ++i) {
			
			final int state = this.bullets[i][0];
			
			if(state > 0) {
				final int life = state - delta;
				final int eject = this.bullets[i][6];

				this.bullets[i][2] = this.bullets[i][1];
				this.bullets[i][3] = this.bullets[i][7];

				if(eject != NO_VALUE) {
					// Launched bullets are placed absolutely: launch x plus rotatePoint of the
					// velocity and elapsed time (1000 - life) in 16.16, so at 250 ms the argument
					// is 250 << 16; only x changes here. Ejected bullets instead rise by
					// bulletDrift scaled by delta.
					this.bullets[i][1] = eject + GameCore.rotatePoint(this.bullets[i][8], this.bullets[i][9], (1000 - life) << 16);
				} else {
					this.bullets[i][7] -= TileMap.clampScroll(GameCore.fixedMul(bulletDrift[this.gunType], delta));
				}
				
				// 0x20 << 12 equals 2 << 16, so each is the average of current and previous
				// position.
				this.bullets[i][4] = FixedMath.divide(this.bullets[i][1] + this.bullets[i][2], 0x20 << 12);
				this.bullets[i][5] = FixedMath.divide(this.bullets[i][7] + this.bullets[i][3], 0x20 << 12);
				this.bullets[i][0] = life;

			}
		}
	}

	/**
	 * Uses the first row with life 0 or less; with all ten in flight the shot is dropped, though
	 * update still starts the cooldown.
	 */
	private void fireBullet(int x, int y, boolean reverse, int type) {
		int i = 0;
		
		do {
			if(this.bullets[i][0] <= 0) {
				int spawnX = 0x8 << 16;
				int dx = bulletVelX[type];
				int dy = bulletVelY[type];

				if(reverse) {
					spawnX = -(0x6 << 16);
					dx = -dx;
					dy = -dy;
				}

				this.bullets[i][0] = 1000;
				this.bullets[i][6] = x + spawnX;
				this.bullets[i][1] = x + spawnX;
				this.bullets[i][7] = y;
				this.bullets[i][2] = x + spawnX;
				this.bullets[i][3] = y;
				this.bullets[i][8] = dx;
				this.bullets[i][9] = dy;
				this.bullets[i][10] = 0;

				return;
			}
		} while(++i != 10);

	}

	public static final char[][] batteryText = {
		"BATTERY RUN OUT".toCharArray()
	};

	public static final int START_LIVES = 3;
	public static final int SCORE_STEP = 25;
	public static final int BONUS_LIFE_SCORE = 10000; //extra life every X points
	public static final int EXTRA_LIFE_DISPLAY = 4000;
	public static final int SHIELD_TIME = 2000;
	public static final int BATTERY_REFILL = 100000;
	public static final int MAX_SCORE = 999999; //highest score achievable
	public static final int LIFE_LOST_DELAY = 3000;
	public static final int DEATH_TIME = 2500;
	public static final int RESET_DELAY = 2000;
	public static final int TIMER_DIGITS = GameCore.numberWidth;

	public static final int MOVE_STEP = 1;
	public static final int SCORE_UNIT = 1000;

	public static final int RANK_NONE = 0;
	public static final int RANK_LOW = 1;
	public static final int RANK_MID = 3;
	public static final int RANK_HIGH = 5;
	public static final int MULTIPLIER_1 = 1;
	public static final int MULTIPLIER_2 = 2;
	public static final int MULTIPLIER_10 = 10;
	public static final int MULTIPLIER_1000 = 1000;

	public static final int NO_MOVE = 0;
	public static final int MOVE_LEFT = 1;
	public static final int MOVE_RIGHT = 2;
	public static final int MOVE_UP = 3;
	public static final int MOVE_DOWN = 4;
	public static final int MOVE_JUMP = 6;
	public static final int MOVE_DUCK = 7;
	public static final int MOVE_HOLD = 8;
	public static final int[] jumpTimes = { 700, 700, 400, 400 };

	public void resetScore() {
		this.setScore(0);
		this.lives = START_LIVES;
		this.blinkTimer = 0;
	}

	public void drawLives(Graphics g) {
		
		if(this.extraLifeTimer > 0) {
			
			this.extraLifeTimer -= (int) Main.frameDelta;
			
			// The words alternate in 750 ms cycles: 3500 leaves 500, above 325, so EXTRA shows;
			// 3200 leaves 200 and LIFE shows. Lives stay hidden meanwhile.
			int id = this.extraLifeTimer % 750 > 325 ? 0 : 1;
			GameCore.drawText(extraLifeText[id], GameCore.centerX, 1, 0, true, g);
			
			return;
		}
		
		this.blinkTimer -= (int) Main.frameDelta;
		
		// Hidden on the upper half of each 256 ms step; once blinkTimer is negative the remainder
		// never exceeds 128, so the count stays shown.
		if(this.blinkTimer % 256 > 128) return;
		
		char[] data = GameCore.formatNumber(lives, false);
		data[GameCore.leadingBlanks - 1] = '/';
		
		GameCore.drawGlyphs(data, GameCore.leadingBlanks - 1, GameCore.visibleLength + 1, GameCore.centerX, 3, 0, true, g);
	}

	//points system
	//eg, 1st live gained for 10000, 2nd at 20000, 3rd at 30000
	public int getScore() {
		return this.score;
	}

	public void setScore(int score) {
		this.score = score;
		// The multiple of BONUS_LIFE_SCORE reached; 23450 gives 2.
		this.scoreLevel = this.score / BONUS_LIFE_SCORE;
	}

	public void addScore(int scoreAdded, boolean doNotIncreaseBonus) {
		if(scoreAdded == 0) return;

		
		// One life per call at most: going from 9900 to 30100 crosses two steps but adds one, and
		// setScore then moves scoreLevel to 3.
		if((this.score + scoreAdded) / BONUS_LIFE_SCORE > this.scoreLevel) {
			++this.lives;
			
			this.extraLifeTimer = EXTRA_LIFE_DISPLAY;
		}

		// A capped score is not shown in the bonus popup.
		if(this.score + scoreAdded > MAX_SCORE) {
			this.setScore(MAX_SCORE);
			
			doNotIncreaseBonus = true;
		} else {
			
			this.setScore(this.score + scoreAdded);
		}

		if(doNotIncreaseBonus) return;

		this.bonusTimer = 1000;
		this.bonusScore += scoreAdded;
	}

	public void updateScoreTimer(int delta) {		
		if(this.bonusScore != 0) {
			
			this.bonusTimer -= delta;
			
			if(this.bonusTimer <= 0) {
				
				this.bonusScore = 0;
				this.timeUp = true;
			}
		}
	}

	public void drawScore(Graphics g) {
		
		char[] score;
		
		// The recent gain replaces the score while its popup runs, blinking on a 256 ms step,
		// right-aligned 3 px from the edge.
		if(this.bonusScore == 0) {
			score = GameCore.formatNumber(this.score, false);
		} else {
			score = GameCore.formatNumber(this.bonusScore, true);

			if(this.bonusTimer % 256 > 128) return;
		}

		int x = GameCore.measureWidth(score, GameCore.leadingBlanks, GameCore.visibleLength);
		
		GameCore.drawGlyphs(score, GameCore.leadingBlanks, GameCore.visibleLength, GameCore.screenWidth - x - 3, 3, 0, false, g);

	}

}
