/**
 * One object of gameObjects: its centre, its step per frame, its sprite and, for enemies, the
 * hits it takes in all and the hits left. animationCurrent is the sprite frame.
 */
class gameObject {

	boolean active = false;
	int type, x, y, dx, dy, image, counter;
	int hitsTotal, hitsNum;
	int animationCurrent = 1;
}
