/**
 * A screen whose frames GameLoopTask runs.
 */
public interface GameLoop {

	public void run();
}
