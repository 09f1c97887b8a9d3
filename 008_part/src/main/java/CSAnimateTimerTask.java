import java.util.TimerTask;

public class CSAnimateTimerTask extends TimerTask
{
    private CSAnimationCanvas canvas;
    int repeatKeyCode;
    boolean repeatKey=false;
    
    public CSAnimateTimerTask(CSAnimationCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    public final void run()
    {
        canvas.repaint();
        // While repeatKey is set, each tick resends the stored key code.
        if (repeatKey)
        canvas.keyPressed(repeatKeyCode);
    }
}
