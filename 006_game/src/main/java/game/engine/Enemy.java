/*
 * Drives a single pooled enemy: spawn picks its behaviour flags, speed table and animation block
 * from a type number, and update runs each frame. Position is kept in 16.16 fixed point in
 * enemyX/enemyY and is passed through the shared static Scroller fields. updateTimers writes it
 * there, Scroller.advance and moveLeft/moveRight act on it, and update copies the result back.
 * takeHit starts a cooldown that freezes movement and shows the trapped frame. trigger switches
 * the enemy to a two-second arc, after which it deactivates. render draws it relative to the map
 * camera.
 */
package game.engine;

import game.io.GameCore;
import game.io.SpriteAnimation;
import game.io.TileMap;
import game.fixed.FixedMath;

import javax.microedition.lcdui.Graphics;

public class Enemy {
	
	/**
	 * Horizontal speeds in 16.16 for aggressive free movement, indexed by tableIndex (0 normal, 1
	 * fast); scaled by the frame delta via fixedMul.
	 */
	public static final int[] speedTableA = { 0x19 << 16, 0x32 << 16 };
	/**
	 * Walking speeds for grounded enemies, indexed the same way as speedTableA.
	 */
	public static final int[] speedTableB = { 35 << 16, 50 << 16 };
	
	static TileMap camera;

	public SpriteAnimation sprite;
	public boolean active;
	public boolean triggered;
	
	public boolean playerFacingLeft;
	public boolean flip;
	public boolean chasing;
	public boolean aggressive;
	public boolean homing;
	public boolean shooter;
	
	public int enemyX;
	public int enemyY;
	
	public int kind;
	public int tableIndex;
	public int hitsLeft;
	public int cooldown;
	public int nextDecisionTimer;
	public int idleTimer;
	public int triggerTime;
	public int bulletTimer;
	public int animBase;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ALERT = 1;
	public static final int STATE_HIT = 2;
	public static final int STATE_DIE = 3;

	public static final int STEP_LIMIT = 100;
	public static final int COOLDOWN_LONG = 12000;
	public static final int WAIT_SHORT = 1500;
	public static final int WAIT_LONG = 2000;
	public static final int SHOT_SPEED = FixedMath.divide(100 << 16, 1000 << 16);
	public static final int MOVE_RANGE = 40;
	/**
	 * 24 << 14 equals 6 << 16, a 6-pixel dead zone around the enemy used for alignment checks.
	 */
	public static final int FIRE_GAP = 24 << 14;
	public static final int DEFAULT_SPEED = 14000;
	public static final int SHOT_DELAY = 500;
	public static final int SHOT_TIME = 2000;
	public static final int SPEED_MAX = 500;
	public static final int RECOVER_TIME = 2000;
	public static final int BULLET_TIME = 500;
	public static final int PAUSE_TIME = 1000;
	public static final int SHOT_COOLDOWN = 1000;
	
	public Enemy() {
		this.sprite = new SpriteAnimation(labels);
	}
	
	public void reset() {
		camera = GameState.activeGame.map;
		this.active = false;
		this.triggered = false;
		this.triggerTime = 0;
		this.cooldown = 0;
		this.tableIndex = 0;
		this.bulletTimer = 0;
		this.homing = false;
		this.chasing = false;
		this.aggressive = false;
		this.shooter = false;
	}

	public void takeHit() {
		// A type-7 enemy starts with 30 hits, so it gets only the short 100 ms stun until the
		// thirtieth hit gives the 12000 ms cooldown.
		--this.hitsLeft;
		
		if(this.hitsLeft > 0) {
			this.cooldown = STEP_LIMIT;
		} else {
			this.cooldown = COOLDOWN_LONG;
		}
	}

	public void trigger() {
		this.triggered = true;
		this.playerFacingLeft = GameState.activeGame.player.facingLeft;
	}

	public void update(int delta) {
		// Relative animation row before this frame: 0 left, 1 right, 2 trapped; kept unless a
		// branch below changes it.
		int state = this.sprite.animIndex - this.animBase;
		this.sprite.update(delta);

		if(this.triggered) {
			this.triggerTime += delta;
			if(this.triggerTime >= RECOVER_TIME) {
				this.active = false;
				return;
			}
			// Resetting the sprite to the resting position first makes the offsets below absolute
			// for the current triggerTime rather than accumulating each frame.
			this.syncSprite();
			
			int x = GameCore.cosMul(SHOT_SPEED, 40, this.triggerTime);
			
			if(this.playerFacingLeft)
				this.sprite.posX -= x;
			else
				this.sprite.posX += x;
			
			this.sprite.posY += GameCore.sinMul(SHOT_SPEED, 40, this.triggerTime);
			return;
		}
		
		this.sprite.paused = true;

		if(this.cooldown > 0) {
			
			// When the cooldown runs out, the enemy returns to row 0; while it lasts, row 2
			// (trapped) is held.
			if((this.cooldown -= delta) <= 0) {
				this.cooldown = 0;
				state = 0;
			} else {
				state = 2;
			}

			this.sprite.paused = false;
		}

		// updateTimers reads and writes Scroller.scrollX/scrollY, so enemyX/enemyY must be copied
		// back from Scroller right after it.
		state = this.updateTimers(state, delta);
		this.enemyX = Scroller.scrollX;
		this.enemyY = Scroller.scrollY;
		state += this.animBase;

		if(this.sprite.animIndex != state)
			this.sprite.play(state, false);

		if(this.shooter && this.cooldown <= 0) 
			this.updateShooting(delta);

		this.syncSprite();
	}

	private int updateTimers(int state, int delta) {		
		Player player = GameState.activeGame.player;
		boolean jump;

		// Aggressive enemies ignore ground physics: each frame they step one axis toward the
		// player by speedTableA, leaving Scroller untouched except for the write-back.
		if(this.cooldown <= 0 && this.aggressive) {
			
			if(player.deathTimer <= 0 && !this.decideAction(delta)) {
				int pixels = TileMap.clampScroll(GameCore.fixedMul(speedTableA[this.tableIndex], delta));
				int px = player.posX;
				int py = player.posY;
				int gap = FIRE_GAP;
				
				// Once horizontally within 6 px, horizontal chasing stops so the vertical branch
				// can close the gap.
				if(px > this.enemyX - gap && px < this.enemyX + gap) this.chasing = false;
				
				if(this.chasing || py > this.enemyY - gap && py < this.enemyY + gap) {
					
					if(px < this.enemyX - gap) 
						this.enemyX -= pixels;
					else if(px > this.enemyX + gap) 
						this.enemyX += pixels;
				} else {
					if(py < this.enemyY - gap) 
						this.enemyY -= pixels;
					else if(py > this.enemyY + gap) 
						this.enemyY += pixels;
				}
			}
			
			state = 0;
			Scroller.scrollX = this.enemyX;
			Scroller.scrollY = this.enemyY;
			return state;
		}

		jump = false;
		if(this.homing && this.cooldown <= 0) {
			
			// Homing jump window: the enemy is between 16 and 48 px above the player and between 2
			// px left and 18 px right of them.
			if(this.enemyY <= player.posY - 1048576 && this.enemyY >= player.posY - 3145728) {
				
				if(this.enemyX > player.posX - 131072 && this.enemyX < player.posX + 1179648) 
					jump = true;
			}
		}

		Scroller.scrollX = this.enemyX;
		Scroller.scrollY = this.enemyY;
		Scroller.advance(this.tableIndex, delta, jump);

		if(Scroller.onGround) {
			// A true result means the enemy is in an idle pause, so it skips walking this frame.
			if(this.decideAction(delta)) return state;
		}

		if(this.cooldown > 0) return state;
		if(!Scroller.onGround) return state;
		
		int dx = TileMap.clampScroll(GameCore.fixedMul(speedTableB[this.tableIndex], delta));

		if(this.chasing) {
			
			// Steps toward the player only beyond the 6 px gap; a blocked move leaves flip and
			// state unchanged.
			if(player.posX < Scroller.scrollX - FIRE_GAP) {
				
				if(Scroller.moveLeft(dx)) {
					this.flip = true;
					state = 0;
					this.sprite.paused = false;
				}
			} else if(player.posX > Scroller.scrollX + FIRE_GAP && Scroller.moveRight(dx)) 	{
				this.flip = false;
				state = 1;
				this.sprite.paused = false;
			}
		} else {
			
			state = 0;

			// Patrol: walk in the facing direction and turn around when Scroller reports the move
			// blocked.
			if(this.flip) {
				
				if(Scroller.moveLeft(dx)) {
					this.sprite.paused = false;
				} else 
					this.flip = false;
			} else if(Scroller.moveRight(dx)) 
					this.sprite.paused = false;
			else 
				this.flip = true;
		}

		return state;
	}

	public boolean decideAction(int delta) {

		// The decision countdown runs only while not idle. When it expires, a non-aggressive enemy
		// waits 2000 ms and then 2000 ms plus randomInt(14000), while an aggressive one waits
		// randomInt(500) and then 500 ms plus randomInt(500).
		if(this.idleTimer <= 0) {
			this.nextDecisionTimer -= delta;
			
			if(this.nextDecisionTimer <= 0) {
				if(!this.aggressive) {
					this.nextDecisionTimer = GameCore.randomInt(WAIT_LONG * 7) + WAIT_LONG;
					this.idleTimer = RECOVER_TIME;
				} else {
					this.idleTimer = GameCore.randomInt(BULLET_TIME);
					this.nextDecisionTimer = GameCore.randomInt(BULLET_TIME) + BULLET_TIME;
				}
			}
		}

		if(this.idleTimer > 0) {			
			// Returns true for every frame of the pause; on the frame the pause ends it re-rolls
			// chasing or facing and returns false.
			if((this.idleTimer -= delta) >= 0) {
				this.sprite.paused = false;
				return true;
			}
			
			this.idleTimer = 0;

			if(this.aggressive)
				this.chasing = GameCore.randomInt(1) == 0;
			else if(!this.chasing)
				this.flip = GameCore.randomInt(1) == 0;
		}

		return false;
	}

	//fire a shot in the facing direction at random intervals
	private void updateShooting(int delta) {
		this.bulletTimer -= delta;
		
		if(this.bulletTimer <= 0) {
			// Adding to the timer rather than assigning keeps any overshoot, so a frame of 30 ms
			// past zero shortens the next gap by 30 ms.
			this.bulletTimer += 1000 + GameCore.randomInt(1000);
			// The shot starts 8 px (8 << 16) ahead of the enemy on its facing side.
			Effects.spawn(1, this.enemyX + (this.flip ? -524288 : 524288), this.enemyY, this.flip ? 0 : 1, 2, 1250);
		}
	}

	private void syncSprite() {
		
		this.sprite.posX = this.enemyX >> 16;
		this.sprite.posY = this.enemyY >> 16;
	}

	public void render(Graphics g) {
		
		if(!this.active) return;
		
		// A stunned, untriggered enemy blinks during the last 1500 ms of its cooldown by skipping
		// frames where blinkPhase is below 75.
		if(!this.triggered && this.cooldown > 0 && this.cooldown < WAIT_SHORT) {

			if(GameState.activeGame.blinkPhase < 75) return;
		}
		
		this.sprite.paint(g, -camera.cameraX, -camera.cameraY);
	}

	//spawn enemy
	public void spawn(int type, boolean mirrored, int tilex, int tiley) {
		// Multiplication binds before the shift, so tile 3 becomes 48 px, stored as 48 << 16.
		this.enemyX = tilex * 16 << 16;
		this.enemyY = tiley * 16 << 16;
		this.flip = mirrored;
		this.kind = type;
		// Each variant owns three consecutive labels (Left, Right, Trapped). For type 1 the block
		// starts at 6, and each step of randomInt moves it by 3.
		this.animBase = ANIM_BASE[type] + GameCore.randomInt(VARIANT_COUNTS[type] - 1) * 3;
		this.active = true;

		if(type == 1 || type == 5) 
			this.chasing = true;

		if(type == 2 || type == 6 || type == 7) {
			this.aggressive = true;
			this.chasing = GameCore.randomInt(1) == 0;
		}
		
		if(type == 3 || type == 7)
			this.shooter = true;

		if(type == 4 || type == 5 || type == 6 || type == 7) 
			this.tableIndex = 1;

		if(type == 7)
			this.hitsLeft = 30;
		else
			this.hitsLeft = 1;
		
		if(type == 8) 
			this.homing = true;

		// Seeds the first decision delay with the same ranges decideAction uses, so idle pauses
		// start desynchronised.
		if(!this.aggressive) 
			this.nextDecisionTimer = GameCore.randomInt(WAIT_LONG * 7) + WAIT_LONG; 
		else 
			this.nextDecisionTimer = GameCore.randomInt(BULLET_TIME) + BULLET_TIME;

		this.idleTimer = 0;
	}

	static final int[] scoreValues = { 100, 200, 300, 400, 500, 600, 700, 5000, 800 };
	static final int[] VARIANT_COUNTS = { 2, 2, 2, 2, 1, 1, 1, 1, 1 };
	static final int[] ANIM_BASE = { 0, 6, 12, 18, 24, 27, 30, 33, 36 };
	/**
	 * Thirteen groups of three animation names; ANIM_BASE and the 0/1/2 row offsets index into
	 * this list.
	 */
	static final String[] labels = new String[] {
		"enemy0Left", "enemy0Right", "enemy0Trapped",
		"enemy1Left", "enemy1Right", "enemy1Trapped",
		"enemy2Left", "enemy2Right", "enemy2Trapped",
		"enemy3Left", "enemy3Right", "enemy3Trapped",
		"enemy4Left", "enemy4Right", "enemy4Trapped",
		"enemy5Left", "enemy5Right", "enemy5Trapped",
		"enemy6Left", "enemy6Right", "enemy6Trapped",
		"enemy7Left", "enemy7Right", "enemy7Trapped",
		"enemy8Left", "enemy8Right", "enemy8Trapped",
		"enemy9Left", "enemy9Right", "enemy9Trapped",
		"enemy10Left", "enemy10Right", "enemy10Trapped",
		"enemy11Left", "enemy11Right", "enemy11Trapped",
		"enemy12Left", "enemy12Right", "enemy12Trapped" };
}
