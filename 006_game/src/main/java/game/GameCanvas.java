/*
 * Draws the game: each paint advances the sprite manager and current screen by the last frame's
 * delta, then renders the screen with the sprites on top. When the platform does not
 * double-buffer, drawing goes to an offscreen image that is copied to the screen. RenderLoop
 * drives painting through repaint and serviceRepaints, and must call createBuffer first, because
 * paint draws nothing while the offscreen graphics are missing. Key events go to GameCore.keys.
 * Commands go to the current screen, either from the system listener or, on DirectUtils devices,
 * from RenderLoop's soft-key calls.
 */
package game;

import app.ui.base.BaseCanvas;
import game.engine.GameState;
import game.io.GameCore;
import game.io.KeyInput;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main display surface for the game.
 */
public class GameCanvas extends BaseCanvas implements CommandListener {

    /**
     * These Command objects are shared statics, and RenderLoop passes selectCommand and
     * quitCommand straight to commandAction, so a handler gets the same instances whichever path
     * delivered them.
     */
    public final static Command quitCommand   = new Command("Quit", Command.OK, 0);
    public final static Command backCommand   = new Command("Back", Command.OK, 0);
    public final static Command pauseCommand  = new Command("Pause", Command.EXIT, 0);
    public final static Command selectCommand = new Command("Select", Command.EXIT, 0);
    public final static Command playCommand   = new Command("Play", Command.EXIT, 0);

    /**
     * removeCommands clears this, and RenderLoop only checks action bit 0x10 while it is true.
     */
    public boolean active;

    private final boolean doubleBuffered;
    private Image offscreenImage;
    private Graphics offscreenGraphics;

    public GameCanvas() {
        doubleBuffered = isDoubleBuffered();

        // DirectUtils devices get no listener, because RenderLoop turns their soft keys into
        // commandAction calls instead.
        if (!GameState.hasDirectUtils) {
            setCommandListener(this);
        }
    }

    public void createBuffer() {
        if (!doubleBuffered) {
            offscreenImage = Image.createImage(getWidth(), getHeight());
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    public void dispose() {
        removeCommands();
    }

    public void paint(Graphics g) {
        if (!Main.running) return;

        // RenderLoop sets this just before it forwards selectCommand, so one synchronous repaint
        // shows a frame cleared to colour 0 and consumes the flag without updating anything.
        if (GameState.pendingRestart) {
            GameCore.clearScreen(g, 0);
            GameState.pendingRestart = false;
            return;
        }

        GameState.Screen screen = GameState.instance.getCurrentScreen();
        if (screen == null) return;
        if (!doubleBuffered) {
            if (offscreenGraphics == null) return;
        }

        int dt = (int) Main.frameDelta;
        // Caps the step so that a long stall, such as 1500 ms, advances the game by only 200 ms.
        if (dt > 200) dt = 200;

        GameState.spriteManager.update(dt);
        screen.update(dt);

        // Render plan:
        //   1. update sprite manager
        //   2. update current screen
        //   3. render current screen, then sprite manager
        //   4. optional blit if not double buffered
        Graphics target = doubleBuffered ? g : offscreenGraphics;
        screen.render(target);
        GameState.spriteManager.render(target);

        if (!doubleBuffered) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(offscreenImage, 0, 0, 20);
        }

        GameState.startRequested = false;
    }

    public void keyPressed(int keyCode) {
        KeyInput keys = GameCore.keys;
        // When GameCore.keys is null, the event is dropped.
        if (keys != null) keys.press(keyCode);
    }

    public void keyReleased(int keyCode) {
        KeyInput keys = GameCore.keys;
        if (keys != null) keys.release(keyCode);
    }

    public void commandAction(Command cmd, Displayable d) {
        // Forward UI command to currently active screen for handling
        if (GameState.instance != null) {
            GameState.Screen current = GameState.instance.getCurrentScreen();
            if (current != null) current.handleCommand(cmd);
        }
    }

    public void removeCommands() {
        try {
            removeCommand(quitCommand);
            removeCommand(backCommand);
            removeCommand(pauseCommand);
            removeCommand(selectCommand);
            removeCommand(playCommand);
        } catch (Exception ex) { }
        active = false;
    }
}
