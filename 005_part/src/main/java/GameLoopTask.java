/*
 * Lets a Timer drive a GameLoop by forwarding each tick to its run.
 */
import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
	
	public GameLoop target;
	
	public GameLoopTask(GameLoop target) {
		this.target = target;
	}

	@Override
	public void run() {
		target.run();
	}

}
