/**
 * Each int field stays -1 until a value is assigned.
 */
public class Ball {
	int setNo = -1;		//which set the ball belongs to
	int setPos = -1;	//position in the set	
	int color = -1;
	int state = -1;
	boolean inUse = false;
	
	public Ball(){}

}
