/*
 * Manages a pickup that cycles between a hidden spawn delay and a visible period. tick counts down
 * activeTimer, then gives it PICKUP_TIME to be collected, and when that runs out it calls activate
 * to restart the delay at the same tile. apply also restarts it, then grants the effect for its
 * type to the player, the enemies or the battery. All pickups share one static icon sprite and
 * camera, so init must run before rendering and release clears them.
 */
package game.engine;

import game.io.GameCore;
import game.io.SpriteAnimation;
import game.io.TileMap;
import game.fixed.FixedMath;

import javax.microedition.lcdui.Graphics;

public class PowerUp {

	public static final int TYPE_GUN = 0;
	public static final int TYPE_WEAPON = 1;
	public static final int TYPE_FREEZE = 2;
	public static final int TYPE_SHIELD = 3;
	public static final int TYPE_BATTERY = 4;
	public static final int DURATION_SHORT = 10000;
	public static final int DURATION_LONG = 20000;
	public static final int VISIBLE_THRESHOLD = 1500;
	public static final int MIN_FLASH = 0;
	public static final int ACTIVE_TIME = 5000;
	public static final int PICKUP_TIME = 10000;
	public static final int FLASH_TIME = 1000;
	public static SpriteAnimation iconSprite;
	static TileMap camera;
	
	public int x;
	public int y;
	public int activeTimer;
	public int expireTimer;
	public int type;
	public int pulse;
	public boolean active;

	public static void init() {
		iconSprite = new SpriteAnimation(new String[] { "pickupGun", "pickupRate", "pickupFreeze", "pickupSpeed", "pickupBattery" });
		camera = GameState.activeGame.map;
	}
	
	public static void release() {
		iconSprite = null;
		camera = null;
	}
	
	//count down the spawn delay, then the pickup time, and the flash timer
	public void tick(int delta) {
		// While the spawn delay runs, pulse is not decremented, so the 1000 ms flash starts only
		// when the pickup appears.
		if(this.activeTimer > 0) {
			
			if((this.activeTimer -= delta) <= 0)
				this.expireTimer = PICKUP_TIME;
		} else if(this.pulse > 0 && (this.pulse -= delta) < 0) this.pulse = 0;
		
		// expireTimer is -1 during the spawn delay, so this only fires during the pickup period.
		if(this.expireTimer > 0 && (this.expireTimer -= delta) <= 0) this.activate();
	}

	//activate powerup
	public void activate() {
		
		this.start(this.type, this.x, this.y, ACTIVE_TIME);
	}

	//apply powerup to player/gamestate[if applicable]
	public void apply(Player gs) {
		this.activate();
		
		switch(this.type) {
			
			case TYPE_GUN:
				gs.gunType = 1;
				gs.gunTimer = DURATION_SHORT;
				break;
			case TYPE_FREEZE: //stop all ships
				ShipPool pool = GameState.activeGame.enemies;

				// Every enemy slot loses one hit, and an enemy with one hit left enters its 12000
				// ms cooldown.
				for(int i = 0; i < ShipPool.ENEMY_SLOTS; ++i)
					pool.enemies[i].takeHit();
				break;
			case TYPE_BATTERY:
				GameState.battery.addTime(DURATION_SHORT, false);
				break;
			case TYPE_SHIELD:
				gs.moveIndex = 1;
				gs.moveTimer = DURATION_SHORT;

				if(gs.jumpTimer > 0) {
					gs.jumpTimer = 0;
					gs.groundedFrames = 0;
					gs.wasGrounded = false;
				}
				break;
			case TYPE_WEAPON:
				gs.weaponIndex = 1;
				gs.weaponTimer = DURATION_SHORT;
				break;
		}
		
		// The effect spawns at the icon sprite's current pixel position, converted to 16.16.
		Effects.spawn(GameCore.randomInt(4) + 1, iconSprite.posX << 16, iconSprite.posY << 16, 2, 1, 1750);
	}

	//draw powerup
	public void render(Graphics g) {
		
		if(!this.active || this.activeTimer > 0) return;
		
		if(this.expireTimer < VISIBLE_THRESHOLD && GameState.activeGame.blinkPhase < 75)
			return; //blink shortly before expiring
		
		iconSprite.posX = this.x * ShipPool.TILE_SIZE;
		iconSprite.posY = this.y * ShipPool.TILE_SIZE;
		iconSprite.play(this.type, false);
		
		int height = 0;
		
		if(this.pulse > 0) {
			
			// Scales pulse by 16/1000. At pulse 1000 this gives a clip height of 16 px, and at 500
			// it gives 8 px, shrinking to zero as the flash ends.
			height = FixedMath.multiply(this.pulse << 16, FixedMath.divide(16 << 16, 1000 << 16));
			iconSprite.paintClipped(g, -camera.cameraX, -camera.cameraY, height >> 16);
		} else
			iconSprite.paint(g, -camera.cameraX, -camera.cameraY);
	}

	private void setTimers(int activeTime) {
		// The delay is activeTime plus a random part of DURATION_LONG minus activeTime. With
		// ACTIVE_TIME 5000 that is 5000 plus randomInt(15000).
		this.activeTimer = activeTime + GameCore.randomInt(DURATION_LONG - activeTime);
		this.expireTimer = -1;
	}

	//spawn powerup
	public void start(int type, int x, int y, int activeTime) {
		this.type = type;
		this.x = x;
		this.y = y;
		
		this.setTimers(activeTime);
		
		this.active = true;
		this.pulse = FLASH_TIME;
	}

}
