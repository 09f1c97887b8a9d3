/*
 * A countdown shown as a pound sign and the seconds left, which starts the player's death when it
 * runs out. Added time briefly replaces the count with a signed bonus such as "+5", held for 1000
 * units of tick time, after which the plain count returns. TimedEntity.tick drives the countdown
 * and this class's tick drives the bonus window.
 */
package game.core.entity;

import game.engine.GameState;
import game.io.GameCore;

import javax.microedition.lcdui.Graphics;

public class TimeBonus extends TimedEntity {
    private char[] displayChars = new char[]{'T', ' ', '0', '0', '0'};
    private int displayLength = displayChars.length;
    private final int duration = (GameCore.digitWidth + GameCore.charSpacing) * 5;
    private final int maxTimeBonus = 3;
    private static final int LIMIT = 999;
    private static final int WARNING_LIMIT = 1000;
    private int bonusTimer = 0;
    private int bonusSeconds = 0;
    private boolean expired;

    public TimeBonus() {
        this.visible = true;
        bonusSeconds = 0;
    }

    /**
     * A zero amount does nothing. With resetBonus the time is added silently. Otherwise the whole
     * seconds pile into the bonus shown and its timer restarts, so two 3000 ms additions in quick
     * succession show "+6". The total is capped at 999000 ms, keeping the count to three digits.
     */
    public void addTime(int ms, boolean resetBonus) {
        if (ms == 0)
            return;
        super.extend(ms);

        if (resetBonus) {
            bonusSeconds = 0;
        } else {
            bonusTimer = WARNING_LIMIT;
            bonusSeconds += ms / 1000;
            if (visible)
                dirty = true;
        }

        if (remainingMs > 999000)
            setRemaining(999000);
    }

    public void onExpire() {
        GameCore.resetScroll();
        GameState.activeGame.player.startDeath();
    }

    public void tick(int dt) {
        super.tick(dt);

        if (bonusSeconds != 0) {
            bonusTimer -= dt;
            if (bonusTimer <= 0) {
                bonusSeconds = 0;
                dirty = true;
            }
        }
    }

    public void draw(Graphics g) {
        int start = 0;

        if (bonusSeconds == 0) {
            displayChars = GameCore.formatNumber(remainingSeconds, false);
        } else {
            displayChars = GameCore.formatNumber(bonusSeconds, true);
        }

        // put a pound sign just before the number
        int index = GameCore.leadingBlanks - 1;
        // For remainingSeconds 7, formatNumber leaves leadingBlanks 5, so slot 4, the blank sign
        // slot, becomes '£' and the two glyphs "£7" are drawn. For a bonus of 5 the same steps
        // give "£+5".
        displayChars[index] = '£';
        GameCore.drawGlyphs(displayChars, index, GameCore.visibleLength + 1, 3, 3, start, false, g);
    }
}
