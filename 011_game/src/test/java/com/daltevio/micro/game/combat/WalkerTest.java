package com.daltevio.micro.game.combat;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

public class WalkerTest {

    /** The wall tile's size, which loadImages takes from the tile image. */
    @Before
    public void tiles() {
        GameView.tileWidth = 8;
        GameView.tileHeight = 4;
    }

    /** A player tank on level 0's maze, driving as while UP is held; true if one frame moved it. */
    private static boolean tankMoves(int tileX, int tileY, int heading) {
        Walker tank = new Walker(0, tileX, tileY, 0, heading, false);
        tank.setSpeedBoost(true);
        int x = tank.getPixelX();
        int y = tank.getPixelY();
        tank.update();
        return tank.getPixelX() != x || tank.getPixelY() != y;
    }

    /** A piece that has waited out its reload and fires along its heading. */
    private static Walker firing(int type, int tileX, int tileY, int level, int heading) {
        Walker w = new Walker(type, tileX, tileY, level, heading, false);
        for (int i = 0; i <= 50; i++) {
            w.update();
        }
        w.fire();
        assertTrue(w.isShooting());
        return w;
    }

    private static void update(Walker w, int frames) {
        for (int i = 0; i < frames; i++) {
            w.update();
        }
    }

    /** Level 0's CPU tank, route planning on, and the player's tank it hunts. */
    private static Walker cpuTank() {
        Walker cpu = new Walker(0, 10, 4, 0, 64, true);
        Walker player = new Walker(0, 10, 36, 0, 192, false);
        cpu.setTarget(player);
        player.setTarget(cpu);
        return cpu;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void tankStopsWhenAnyOfTheThreeTilesTowardItsHeadingIsAWall() {
        // the maze's block at columns 3-4, rows 8-9
        assertFalse("up-right of (2,10) heading right", tankMoves(2, 10, 10));
        assertFalse("up-right of (2,10) heading up-right", tankMoves(2, 11, 240));
        assertFalse("up-left of (5,10) heading up-left", tankMoves(6, 11, 170));
        assertTrue("(2,10) heading down", tankMoves(2, 10, 64));
        // the border below row 38
        assertFalse(tankMoves(10, 38, 64));
    }

    @Test
    public void otherPiecesWrapAtTheMapEdges() {
        // level 2: a type 1 piece on the 22 x 40 sky, 2 px a frame
        Walker down = new Walker(1, 10, 39, 2, 64, false);
        update(down, 3);
        assertEquals(GameView.tileHeight, down.getPixelY());
        Walker right = new Walker(1, 21, 20, 2, 0, false);
        update(right, 5);
        assertEquals(GameView.tileWidth, right.getPixelX());
    }

    @Test
    public void shotsEndAtWallsOrBounceOrWrapAsTheLevelFlagsSay() {
        // level 0: the shot up from (10,36) ends at the block at rows 26-28, before its range
        Walker plain = firing(0, 10, 36, 0, 192);
        update(plain, 12);
        assertFalse(plain.isShooting());
        assertTrue(plain.getShotY() >= 28 * 4);

        // level 1, flag 4: it turns back there
        Walker bounce = firing(0, 10, 36, 1, 192);
        update(bounce, 12);
        assertTrue(bounce.isShooting());
        assertTrue(bounce.getShotDy() > 0);

        // level 3, flag 2: past the bottom edge it goes on from the top
        Walker wrap = firing(0, 10, 38, 3, 64);
        update(wrap, 4);
        assertTrue(wrap.isShooting());
        assertEquals(7, wrap.getShotY());
    }

    @Test
    public void cpuTankOnALaterLevelFindsItsWayOnThatLevelsMap() {
        Walker cpu = new Walker(0, 10, 4, 1, 64, true);
        Walker player = new Walker(0, 10, 36, 1, 192, false);
        cpu.setTarget(player);
        player.setTarget(cpu);
        int y = cpu.getPixelY();
        for (int i = 0; i < 200 && cpu.getPixelY() == y; i++) {
            cpu.update();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        cpu.release();
        assertTrue(cpu.getPixelY() != y);
    }

    @Test
    public void cpuTankLeavesEachRouteNodeOnlyOnceItIsThere() {
        Walker cpu = cpuTank();
        int left = 0;
        for (int i = 0; i < 400 && left < 10; i++) {
            Vector route = cpu.route;
            int size = route.size();
            Walker.Node node = (Walker.Node) Phone.field(cpu, "nextNode");
            int x = cpu.getPixelX();
            int y = cpu.getPixelY();
            cpu.update();
            // the next node was taken: the one before it must be within a tile of the tank
            if (node != null && cpu.route == route && route.size() < size) {
                assertTrue("left node " + node.tileX + "," + node.tileY + " at " + x + "," + y,
                        Math.abs(x - node.tileX * GameView.tileWidth) < GameView.tileWidth
                        && Math.abs(y - node.tileY * GameView.tileHeight) < GameView.tileHeight);
                left++;
            }
            sleep(5);
        }
        cpu.release();
        assertEquals(10, left);
    }

    @Test
    public void searchThreadReleasedBeforeItWaitsStillEnds() throws Exception {
        Walker cpu = cpuTank();
        Thread searcher = (Thread) Phone.field(cpu, "searcher");
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // the test holds the search thread's lock, so the thread stops when its first search is
        // done, before its wait; the walker is released (a new level) then
        synchronized (searcher) {
            cpu.update();
            for (int i = 0; i < 1000 && threads.getThreadInfo(searcher.getId()).getLockOwnerId() != Thread.currentThread().getId(); i++) {
                sleep(5);
            }
            cpu.release();
        }
        searcher.join(5000);
        assertFalse(searcher.isAlive());
    }
}
