/*
 * Keeps up to 50 timed entities in a fixed array, ticking and drawing them each frame and dropping
 * those marked removed. Callers call initialize before add. update ticks every live entity before
 * sweeping out the removed ones, so an entity killed during its own tick is still ticked that
 * frame and is gone by the next. Removal moves the last entry into the freed slot, so insertion
 * order is not kept.
 */
package game.core.entity;

import game.engine.GameState;

import javax.microedition.lcdui.Graphics;

public class EntityList {
    private static final int MAX_ENTITIES = 50;
    public int size;
    private boolean paused;
    private TimedEntity[] entities;

    public void initialize() {
        entities = new TimedEntity[MAX_ENTITIES];
        size = 0;
    }

    /**
     * Returns false without storing once 50 entities are held; adding the same entity twice stores
     * it twice.
     */
    public boolean add(TimedEntity e) {
        if (size >= MAX_ENTITIES)
            return false;
        entities[size++] = e;
        return true;
    }

    private boolean remove(TimedEntity e) {
        for (int i = 0; i < size; i++) {
            if (entities[i] != e)
                continue;
            if (size == 1) {
                entities[0] = null;
                size = 0;
            } else {
                entities[i] = entities[size - 1];
                entities[size - 1] = null;
                size--;
            }
            return true;
        }
        return false;
    }

    public void update(int dt) {
        if (paused)
            return;
        for (int i = 0; i < size; i++) {
            TimedEntity e = entities[i];
            if (!e.active || e.removed)
                continue;
            e.tick(dt);
        }
        // The sweep runs after all ticks so that entities killed mid-pass are not skipped or
        // reordered while being ticked.
        for (int i = 0, sz = size; i < sz; i++) {
            if (!entities[i].removed) {
                continue;
            }
            remove(entities[i]);
            // remove moved the last entry into slot i, so slot i is checked again and the bound
            // shrinks with size.
            i--;
            sz--;
        }
    }

    public void render(Graphics g) {
        if (paused && !GameState.startRequested)
            return;

        for (int i = 0; i < size; i++) {
            if (entities[i].visible)
                entities[i].render(g);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public TimedEntity get(int index) {
        return entities[index];
    }
}
