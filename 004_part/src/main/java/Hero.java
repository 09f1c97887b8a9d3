/*
 * Runs the game as a MIDlet. On the first start it builds the canvas and the help alert, adds exit
 * and help commands with itself as listener, and shows the canvas. Later starts resume the canvas
 * instead. Pausing is passed on to the canvas, and the exit command clears the display before
 * telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Hero
    extends MIDlet implements CommandListener {
  GameCanvas gameCanvas;
  /**
   * Lets startApp tell the first launch from a resume after pauseApp, so the canvas and alert are
   * built only once.
   */
  private boolean firstStart = true;
  private Command exitCommand = new Command("退出", Command.SCREEN, 1);
  private Command helpCommand = new Command("帮助", Command.SCREEN, 1);
  private Alert helpAlert;

  public Hero() {
  }

  public void startApp() {
    if (firstStart) {
      gameCanvas = new GameCanvas();
      helpAlert = new Alert("游戏说明",
                            "1.游戏介绍          新婚之夜，恐怖分子绑架了特种兵    Jacky的未婚妻。    Jacky只身踏上反恐之路.....            2.按键说明          键盘按键'5'是子弹发射键，'9'是跳跃键。方向键控制人物的移动和射击方向，键盘上'2','4','6','8'和方向键作用相同。            3.制作说明          示范游戏工作室。", null,
                            AlertType.INFO);
      // FOREVER keeps the help alert on screen until the user dismisses it, instead of timing out.
      helpAlert.setTimeout(Alert.FOREVER);
      gameCanvas.addCommand(exitCommand);
      gameCanvas.addCommand(helpCommand);
      gameCanvas.setCommandListener(this);
      Display.getDisplay(this).setCurrent(gameCanvas);
      firstStart = false;
    }
    else {
      gameCanvas.resumeGame();
    }
  }

  public void pauseApp() {
    gameCanvas.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      // Runs the app's own teardown first, because notifyDestroyed does not call destroyApp.
      destroyApp(false);
      this.notifyDestroyed();
    }
    else if (command == helpCommand) {
      Display.getDisplay(this).setCurrent(this.helpAlert);
    }
  }
}
