package com.daltevio.micro.game.combat;

import java.util.Vector;

import com.daltevio.micro.game.GameScreen;

public class Walker {
	private int worldX;
	private int worldY;

	private int startX, startY;

	private int heading = 0;
	private int steerBias = 0;
	private int speedLevel = 0;
	private int velocityX, velocityY;
	private int type;

	private int shotHeading = 0;
	private int shotAge = 0;
	private int reloadFrames;
	private int shotFrames;
	private int shotSpeed = 4;

	private int shotX, shotY;
	private int prevShotX, prevShotY;
	private int shotDx, shotDy;
	private int cooldown = 0;

	private int mapId;
	private int flags;
	private int gridIndex;
	boolean moveOk = false;
	private int bumpCount;
	private boolean shooting;
	private boolean intelligent;

	private int blockCount;

	private Walker target;
	private Node nextNode;

	private boolean paused = false;
	public Vector route;
	public static final int TYPE_SEEKER = 0;
	public static final int TYPE_RUNNER = 1;
	public static final int TYPE_GUARD = 2;
	public int routeState;

	PathSearchThread searcher;
	boolean needsSearch = true;

	int targetHeading = this.heading;
	public static int MAX_NODES = 3000;
	private Node[] nodeGrid;
	int nodeCount = 0;
	boolean firstSearch;

	/**
	 * @param hasIntelligence
	 *            If true, route planning is used to navigate the map
	 */
	public Walker(int type, int startTileX, int startTileY, int mapId, int startDirection, boolean hasIntelligence) {
		this.intelligent = hasIntelligence;
		flags = MapData.mapSettings[mapId][2];

		// Types outside 1..6, TYPE_SEEKER included, keep speedLevel 0 until setSpeedBoost changes
		// it.
		switch (type) {
		case 1:
		case 2:
		case 3:
			speedLevel = 2;
			break;
		case 4:
		case 5:
		case 6:
			speedLevel = 3;
			break;
		}

		if (intelligent) {
			if (type == TYPE_SEEKER) {
				// uses a route planning algorithm
				nodeGrid = new Node[MAX_NODES];

				firstSearch = true;
				// routeState reuses the type constants as its states.
				routeState = TYPE_SEEKER;
				route = new Vector();
				searcher = new PathSearchThread(this);
			} else {
				routeState = TYPE_GUARD;
			}
		}

		this.heading = startDirection;
		// Positions are pixels in 16.16 fixed point. Tile 3 with 16-pixel tiles is pixel 48,
		// stored as 48 << 16.
		worldX = (startTileX << 16) * GameView.tileWidth;
		worldY = (startTileY << 16) * GameView.tileHeight;

		this.startX = worldX;
		this.startY = worldY;

		prevShotX = -100000;
		prevShotY = -100000;

		this.mapId = mapId;
		this.gridIndex = MapData.mapSettings[mapId][3];

		this.type = type;

		// Flag 128 sets the shot timing regardless of intelligence.
		if ((flags & 128) > 0) {
			reloadFrames = 30;
			shotFrames = 50;
		} else if (intelligent) {
			reloadFrames = 20;
			shotFrames = 75;
		} else {
			reloadFrames = 50;
			shotFrames = 20;
		}
	}

	/**
	 * Runs one frame: plans the route when needed, moves the walker and then
	 * advances the active shot.
	 */
	public void update() {
		// Records the position before this frame's movement.
		startX = worldX;
		startY = worldY;

		if (intelligent && !hasCooldown())
			planRoute();
		advance();
		moveShot();
	}

	private void advance() {
		if (hasCooldown()) {
			heading += 50;
			cooldown--;
			if (cooldown == 0 && intelligent) {
				resetRoute();
				velocityX = 0;
				velocityY = 0;
			}
		} else {
			heading += steerBias;
		}
		heading = wrapAngle(heading);

		if (!intelligent || routeState == TYPE_GUARD) {
			if (speedLevel > 0 && !hasCooldown()) {
				velocityX = (MapData.dirX[quantize(heading)] << 6) * speedLevel;
				velocityY = (MapData.dirY[quantize(heading)] << 6) * speedLevel;
			} else if (!hasCooldown()) {
				velocityX = 0;
				velocityY = 0;
			}
		}
		if (!intelligent || intelligent && hasCooldown() || routeState == TYPE_GUARD) {
			worldX += velocityX;
			worldY += velocityY;
		}

		int tileX = (worldX >> 16) / GameView.tileWidth;
		int tileY = (worldY >> 16) / GameView.tileHeight;

		if (type == TYPE_SEEKER) {
			moveOk = true;
			if (intelligent && hasCooldown() || routeState == TYPE_GUARD || !intelligent) {
				int octant = octantOf(heading);
				// moveOk holds only if all three tiles around the heading's octant are free;
				// isBlockedToward returns true for a blocked tile.
				moveOk = !isBlockedToward((octant + 7) % 8, tileX, tileY) && !isBlockedToward((octant) % 8, tileX, tileY)
						&& !isBlockedToward((octant + 1) % 8, tileX, tileY);
			}
			if (target != null && distanceSquared(getTileX(), getTileY(), target.getTileX(), target.getTileY()) < 8)
				moveOk = false;

			// This frame's move is undone when a tile near the heading is blocked, or when the
			// walker is within squared tile distance 8 of its target. Intelligent walkers then
			// plan a new route.
			if (!moveOk) {
				worldX -= velocityX;
				worldY -= velocityY;
				velocityX = 0;
				velocityY = 0;
				if (intelligent)
					resetRoute();
			}
		} else {
			moveOk = true;
			// Non-seekers wrap around the map. Past the far edge they reappear one tile in; at
			// tile 0 or less they jump to the far edge.
			if (worldX > MapData.collisionMaps[gridIndex].length * GameView.tileWidth << 16) {
				worldX = GameView.tileWidth << 16;
			} else if (tileX <= 0) {
				worldX = MapData.collisionMaps[gridIndex].length * GameView.tileWidth << 16;
			}
			if (worldY > MapData.collisionMaps[gridIndex][0].length * GameView.tileHeight << 16) {
				worldY = GameView.tileHeight << 16;
			} else if (tileY <= 0) {
				worldY = MapData.collisionMaps[gridIndex][0].length * GameView.tileHeight << 16;
			}
		}

	}

	private void moveShot() {
		if (shooting) {
			prevShotX = shotX;
			prevShotY = shotY;
			int tileX = (prevShotX >> 16) / GameView.tileWidth;
			int tileY = (prevShotY >> 16) / GameView.tileHeight;

			int targetTileX = (shotX >> 16) / GameView.tileWidth;
			int targetTileY = (shotY >> 16) / GameView.tileHeight;

			shotHeading = wrapAngle(shotHeading);
			if (shotAge == 0) {
				shotDx = (MapData.dirX[shotHeading] << 6) * shotSpeed;
				shotDy = (MapData.dirY[shotHeading] << 6) * shotSpeed;
			}

			// With flag 16, steering also bends an active shot.
			if ((flags & 16) > 0 && steerBias != 0) {
				shotHeading += steerBias;
				shotHeading = wrapAngle(shotHeading);

				shotDx = (MapData.dirX[shotHeading] << 6) * shotSpeed;
				shotDy = (MapData.dirY[shotHeading] << 6) * shotSpeed;
			}

			// With flag 2, the shot wraps around the map edges instead of stopping at
			// obstacles.
			if ((flags & 2) > 0) {
				if (shotX > MapData.collisionMaps[gridIndex].length * GameView.tileWidth << 16) {
					shotX = GameView.tileWidth << 16;
				} else if (shotX <= 0) {
					shotX = MapData.collisionMaps[gridIndex].length * GameView.tileWidth << 16;
				}
				if (shotY > MapData.collisionMaps[gridIndex][0].length * GameView.tileHeight << 16) {
					shotY = GameView.tileHeight << 16;
				} else if (shotY <= 0) {
					shotY = MapData.collisionMaps[gridIndex][0].length * GameView.tileHeight << 16;
				}
			} else {
				avoidObstacle();
			}

			shotX += shotDx;
			shotY += shotDy;
		}
		// shotAge advances every frame, shooting or not. It doubles as the delay fire()
		// needs: more than reloadFrames frames. A shot ends after shotFrames frames.
		shotAge++;

		if (shotAge > shotFrames) {
			endShot();
		}
	}

	// keeps an angle in the range 0..254
	private int wrapAngle(int angle) {
		// Java's % keeps the dividend's sign, so negative angles are shifted up: -5 becomes 250.
		// MapData direction tables are indexed with values up to 254.
		int result = angle % 255;
		if (result < 0)
			result = 255 + result;
		return result;
	}

	private int quantize(int angle) {
		// Rounds down to a multiple of 16, giving 16 headings: 37 becomes 32.
		return angle / 16 * 16;
	}

	public int directionTo(int fromX, int fromY, int toX, int toY) {
		int dy = fromY - toY;
		int dx = fromX - toX;

		// Only the four quadrant headings 0, 64, 128 and 192 are produced.
		if (dy < 0) {
			if (dx < 0) {
				return 64;
			}
			return 128;
		} else {
			if (dx < 0) {
				return 0;
			}
		}
		return 192;
	}

	public int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	private Node getNode(int x, int y) {
		// Tiles are packed as x * 64 + y, so y must stay below 64 and the index below MAX_NODES.
		// With 3000 nodes, x can reach 46. Example: tile (2, 5) is slot 133.
		int nodeIndex = (x << 6) + y;
		if (nodeGrid[nodeIndex] == null) {
			Node n = new Node();

			n.tileX = (short) x;
			n.tileY = (short) y;
			n.parent = null;
			nodeGrid[nodeIndex] = n;
			nodeCount++;
		}
		return nodeGrid[nodeIndex];
	}

	private void planRoute() {
		if (type == TYPE_SEEKER) {
			// calculate route
			if (searcher.isIdle() && needsSearch) {
				Node src = getNode(getTileX(), getTileY());
				Node dest = getNode(target.getTileX(), target.getTileY());
				// The first search aims at the middle of the map instead of the target and runs at
				// thread priority 10. Later searches run at priority 1.
				if (firstSearch) {
					dest = getNode(MapData.collisionMaps[gridIndex].length >> 1, MapData.collisionMaps[gridIndex][0].length >> 1);
					searcher.setPriority(10);
				} else {
					searcher.setPriority(1);
				}
				searcher.requestPath(src, dest);
				if (!searcher.isAlive()) {
					searcher.start();
				}
			}

			// A false hasResult() means a finished search has not been taken yet. Taking it sets
			// the flag, so each route is consumed only once.
			if (!searcher.hasResult()) {
				route = searcher.takeResults();
				nextNode = null;
				needsSearch = false;
				firstSearch = false;
			}
		}
		switch (routeState) {
		case TYPE_SEEKER:

			if (route.size() > 0 && searcher.hasResult()) {
				// The walker heads for the node tile's top-left corner, so it is there once that corner
				// is the nearest one on both axes.
				if (nextNode != null && (((worldX >> 16) + (GameView.tileWidth >> 1)) / GameView.tileWidth != nextNode.tileX
						|| ((worldY >> 16) + (GameView.tileHeight >> 1)) / GameView.tileHeight != nextNode.tileY)) {
					heading = turnToward(heading, targetHeading);
				} else {
					nextNode = (Node) route.elementAt(0);
					route.removeElementAt(0);
					int dx = nextNode.tileX - getTileX();
					int dy = nextNode.tileY - getTileY();
					int targetX = (getTileX() + dx << 16) * GameView.tileWidth;
					int targetY = (getTileY() + dy << 16) * GameView.tileHeight;

					// velocity toward the next node's tile
					velocityX = (targetX - worldX) / 12;
					velocityY = (targetY - worldY) / 12;

					targetHeading = directionIndex(dx, dy);

					if (distanceSquared(getTileX(), getTileY(), target.getTileX(), target.getTileY()) < 50
							&& !shooting) {
						if (shotAge > 0) {
							// Java's % on a negative nextInt() gives values from -29 to 29, so the
							// heading is jittered both ways. advance() wraps it.
							heading = directionTo(getTileX(), getTileY(), target.getTileX(), target.getTileY())
									+ (GameScreen.random.nextInt() % 30);
						}
						fire();
					}
				}

				worldX += velocityX;
				worldY += velocityY;
			} else {
				if (route.size() == 0) {
					fire();
					if (!firstSearch)
						resetRoute();
				}
			}

			break;
		case TYPE_GUARD:
			targetHeading = directionTo(getTileX(), getTileY(), target.getTileX(), target.getTileY());
			heading = turnToward(heading, targetHeading);

			if (distanceSquared(getTileX(), getTileY(), target.getTileX(), target.getTileY()) < 100) {
				fire();
			}
			break;
		}
	}

	public void resetRoute() {
		System.out.println("route reset");
		needsSearch = true;
		nextNode = null;
		route = new Vector();
	}

	public int turnToward(int heading, int targetHeading) {
		int h = heading;
		// diff is the wrapped gap, and the heading moves a quarter of the shorter way round per
		// call. Heading 100 toward 60 gives diff 40 and a new heading of 90; heading 250 toward 5
		// gives diff 245, 10 the other way, and 252. The result is not wrapped; advance() wraps it.
		int diff = wrapAngle(heading - targetHeading);
		if (diff > 128) {
			h += (255 - diff) / 4;
		} else if (diff != 0) {
			h -= diff / 4;
		}

		return h;
	}

	// Newton iteration on n << 16
	public int isqrt(int n) {
		if (n == 0)
			return 0;
		System.out.print("sqrt of " + n);
		// g approaches sqrt(n << 16), which is 256 times sqrt(n). For n = 4 it ends near 512.
		long g = n, c = g << 16;
		for (int i = 0; i < 10; i++) {
			g = (g + c / g) >> 1;
		}
		System.out.println(" is " + g);
		return (int) g;
	}

	// xdist divided by the fixed-point length of (xdist, ydist)
	public int scaleXByDistance(int xdist, int ydist) {
		int pbv = isqrt(xdist * xdist + ydist * ydist);
		int x;
		x = xdist / (pbv >> 16);

		return x;
	}

	// ydist divided by the fixed-point length of (xdist, ydist)
	public int scaleYByDistance(int xdist, int ydist) {
		int pbv = isqrt(xdist * xdist + ydist * ydist);
		int y;
		y = ydist / (pbv >> 16);

		return y;

	}

	public int directionIndex(int x, int y) {

		// Gives one heading per octant, each one above the octant's start (33, 65, ... 225). A
		// zero delta or a pure +x delta gives 0.
		if ((x >= 1) && (y >= 1)) {
			return 33;
		}

		if ((x == 0) && (y >= 1)) {
			return 65;
		}

		if ((x <= -1) && (y >= 1)) {
			return 97;
		}

		if ((x <= -1) && (y == 0)) {
			return 129;
		}

		if ((x <= -1) && (y <= -1)) {
			return 161;

		}

		if ((x == 0) && (y <= -1)) {
			return 193;

		}

		if ((x >= 1) && (y <= -1)) {
			return 225;

		}

		return 0;
	}

	private boolean isBlockedToward(int dir, int tilex, int tiley) {
		int nx = tilex;
		int ny = tiley;
		switch (dir) {
		case 0:
			nx++;
			break;
		case 1:
			nx++;
			ny++;
			break;
		case 2:
			ny++;
			break;
		case 3:
			nx--;
			ny++;
			break;
		case 4:
			nx--;
			break;
		case 5:
			nx--;
			ny--;
			break;
		case 6:
			ny--;
			break;
		case 7:
			ny--;
			nx++;
			break;
		}
		return isBlocked(nx, ny);
	}

	private int octantOf(int angle) {
		// Octants are 32 units wide; 256 and above gives -1.
		if (angle < 32)
			return 0;
		if (angle < 64)
			return 1;
		if (angle < 96)
			return 2;
		if (angle < 128)
			return 3;
		if (angle < 160)
			return 4;
		if (angle < 192)
			return 5;
		if (angle < 224)
			return 6;
		if (angle < 256)
			return 7;
		return -1;
	}

	private void avoidObstacle() {
		// n = (largest per-frame pixel step + 1) * 2. A 3-pixel step is checked at 8 evenly spaced
		// points along the move.
		int n = Math.max(Math.abs(shotDx), Math.abs(shotDy)) >> 16;
		n++;
		n *= 2;
		int dx = shotDx / n;
		int dy = shotDy / n;
		for (int i = 0; i < n; i++) {
			int ox = (shotX + dx * i) >> 16;
			int oy = (shotY + dy * i) >> 16;
			int tx = ox / GameView.tileWidth;
			int ty = oy / GameView.tileHeight;

			if ((flags & 4) == 0) {
				if (isBlocked(tx, ty)) {
					// end shooting
					endShot();
					break;
				}
			} else {
				// With flag 4 the shot bounces. The axis whose tile differs from the previous
				// shot's tile is pulled back and its direction reversed.
				if (isBlocked(tx, ty)) {
					int ptx = (prevShotX >> 16) / GameView.tileWidth;
					int pty = (prevShotY >> 16) / GameView.tileHeight;
					if (tx != ptx && ty != pty) {
						shotX -= dx * i;
						shotY -= dy * i;
						shotDx = -shotDx;
						shotDy = -shotDy;
					} else if (tx != ptx) {
						shotX -= dx * i;
						shotDx = -shotDx;
					} else if (ty != pty) {
						shotY -= dy * i;
						shotDy = -shotDy;
					}
					blockCount = blockCount + 1;
					break;
				}
			}
		}
	}

	private boolean isBlocked(int x, int y) {
		try {
			// Coordinates off the map count as blocked, so searches and moves stay on the grid.
			// Any exception is also treated as blocked.
			if (x < 0 || y < 0 || x >= MapData.collisionMaps[gridIndex].length || y >= MapData.collisionMaps[gridIndex][x].length) {
				return true;
			} else if (MapData.collisionMaps[gridIndex][x][y] > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}

	public void setSpeedBoost(boolean b) {
		// Seekers switch between 0 and 2; other types climb one level per call, up to 3.
		if (type == TYPE_SEEKER) {
			if (b)
				speedLevel = 2;
			else
				speedLevel = 0;
		} else if (b) {
			speedLevel++;
			if (speedLevel > 3)
				speedLevel = 3;
		}
	}

	public void reduceSpeed(boolean b) {
		if (type != TYPE_SEEKER)
			if (b) {
				// Non-seekers never drop below 1; seekers are unaffected.
				speedLevel--;
				if (speedLevel < 1) {
					speedLevel = 1;
				}
			}
	}

	public void setTurningLeft(boolean b) {
		if (b) {
			steerBias = -5;
		} else {
			steerBias = 0;
		}
	}

	public void setTurningRight(boolean b) {
		if (b) {
			steerBias = 5;
		} else {
			steerBias = 0;
		}
	}

	public void fire() {
		// A shot starts at the current position, with the heading rounded down to a multiple of
		// 16.
		if (!shooting && shotAge > reloadFrames) {
			shotX = worldX;
			shotY = worldY;
			shooting = true;
			shotAge = 0;
			shotHeading = quantize(heading);
			blockCount = 0;
		}
	}

	public boolean isShooting() {
		return shooting;
	}

	public void endShot() {
		shooting = false;
	}

	public int getPixelX() {
		return worldX >> 16;
	}

	public int getPixelY() {
		return worldY >> 16;
	}

	public int getShotX() {
		return shotX >> 16;
	}

	public int getShotY() {
		return shotY >> 16;
	}

	public int getPrevShotX() {
		return prevShotX >> 16;
	}

	public int getPrevShotY() {
		return prevShotY >> 16;
	}

	public void takeHit() {
		// For 40 frames the walker spins 50 angle units per frame and drifts at a quarter of the
		// target's shot velocity. When the cooldown ends, intelligent walkers drop their route and
		// stop.
		cooldown = 40;
		velocityX = target.getShotDx() / 4;
		velocityY = target.getShotDy() / 4;
	}

	public boolean hasCooldown() {
		return cooldown > 0;
	}

	public int getStartX() {
		return startX;
	}

	public int getStartY() {
		return startY;
	}

	public int getHeading() {
		return heading;
	}

	public int getTileX() {
		return (worldX >> 16) / GameView.tileWidth;
	}

	public int getTileY() {
		return (worldY >> 16) / GameView.tileHeight;
	}

	public void setTarget(Walker target) {
		this.target = target;
	}

	public int getShotDx() {
		return shotDx;
	}

	public int getShotDy() {
		return shotDy;
	}

	public int getType() {
		return type;
	}

	public void release() {
		if (searcher != null) {
			System.out.println("Free mem: " + Runtime.getRuntime().freeMemory());
			searcher.shutdown();
			searcher = null;
			System.gc();
			System.out.println("Free mem: " + Runtime.getRuntime().freeMemory());
		}
	}

	private static class PathSearchThread extends Thread {
		private Node startNode;
		private Node goalNode;
		private Vector pendingResult;
		// idle, resultReady and running are read and written by both the game and the search
		// thread.
		private volatile boolean idle;
		private volatile boolean resultReady;
		Vector openNodes;
		private boolean[] visited;
		SortedNodeList frontier;

		private volatile boolean running;
		private final Walker walker;
		int priority;

		private PathSearchThread(Walker walker) {
			this.walker = walker;
			pendingResult = new Vector();
			idle = true;
			// no result is waiting before the first search.
			resultReady = true;
			running = true;
			priority = 0;
		}

		private Vector buildPath(Node currentNode) {
			Vector returnList = new Vector();
			// The start node has no parent, so the path runs from the first step after the start
			// up to dest.
			while (currentNode.parent != null) {
				returnList.insertElementAt(currentNode, 0);
				currentNode = currentNode.parent;
			}
			return returnList;
		}

		public synchronized void requestPath(Node src, Node dest) {
			// Identical endpoints start no new search; the request is only marked idle again. New
			// endpoints clear idle, which waitForRequest waits on, and wake the thread.
			if (startNode == null || startNode.tileX != src.tileX || startNode.tileY != src.tileY
					|| goalNode.tileX != dest.tileX || goalNode.tileY != dest.tileY) {
				// it's a different route
				startNode = src;
				goalNode = dest;
				idle = false;
				notifyAll();
			} else {
				resultReady = false;
				idle = true;
			}
		}

		public void run() {
			while (running) {
				idle = false;
				Vector found = search(startNode, goalNode);
				// resultReady has an inverted sense: a finished search clears it and takeResults
				// sets it. So hasResult() returning false means a fresh result is waiting. Both are
				// set under the lock takeResults holds, so no result is lost between them.
				synchronized (this) {
					pendingResult = found;
					resultReady = false;
				}
				idle = true;
				waitForRequest();
			}
		}

		public synchronized void shutdown() {
			try {
				// shutdown holds the monitor, so the thread woken by notifyAll leaves wait() only
				// after running is false. search() also checks running and stops early.
				System.out.println("Active: " + Thread.activeCount());
				notifyAll();
				running = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private synchronized void waitForRequest() {
			try {
				// a request made before this wait has already cleared idle.
				while (idle && running) {
					wait();
				}
			} catch (InterruptedException ignore) {
			}
		}

		public boolean isIdle() {
			return idle;
		}

		public boolean hasResult() {
			return resultReady;
		}

		public synchronized Vector takeResults() {
			System.out.println("getting results");
			Vector results = new Vector();
			for (int x = 0; x < pendingResult.size(); x++) {
				results.addElement(pendingResult.elementAt(x));
			}
			pendingResult = new Vector();
			resultReady = true;
			return results;
		}

		private boolean frontierContains(Node n) {
			return frontier.contains(n);
		}

		private boolean isVisited(Node nN) {
			// Same x * 64 + y packing as getNode, so visited must match nodeGrid's size.
			return visited[(nN.tileX << 6) + nN.tileY];
		}

		private void markVisited(Node nN) {
			visited[(nN.tileX << 6) + nN.tileY] = true;
			openNodes.addElement(nN);
		}

		private void unmarkVisited(Node nN) {
			visited[(nN.tileX << 6) + nN.tileY] = false;
			openNodes.removeElement(nN);
		}

		private Vector search(Node src, Node dest) {
			System.out.println("searching for nodes...");
			openNodes = new Vector();

			frontier = new SortedNodeList(walker);

			visited = new boolean[MAX_NODES];

			// Add the start node to the frontier
			src.parent = null;
			src.gCost = 0;
			src.hCost = src.manhattanTo(dest);
			frontier.addElement(src);

			Node currentNode;
			Node neighbourNode;
			int newCost;
			Node[] nBors;

			while (!frontier.isEmpty() && running) {
				// get next node in sorted list
				currentNode = (Node) frontier.elementAt(0);
				frontier.removeElementAt(0);

				if (currentNode.isSameTile(dest)) {
					return buildPath(dest);
				}
				markVisited(currentNode);

				// For each neighbouring node
				nBors = currentNode.getNeighbors();

				for (int i = 0; i < 8; i++) {
					if (nBors[i] != null) {
						neighbourNode = nBors[i];

						// if neighbourNode is in the open or closed list
						boolean inFrontier = frontierContains(neighbourNode);
						boolean inVisited = isVisited(neighbourNode);

						// cost of reaching the neighbour through currentNode
						newCost = (short) (currentNode.gCost + currentNode.getCostTo(neighbourNode));

						if (!(inFrontier || inVisited) || newCost < neighbourNode.gCost) {
							// Add/overwrite the neighbouring node in the frontier
							neighbourNode.parent = currentNode;
							neighbourNode.gCost = (short) newCost;
							neighbourNode.hCost = neighbourNode.manhattanTo(dest);

							// put it back in the list
							if (inVisited) {
								unmarkVisited(neighbourNode);
							}

							// insert neighbourNode into the frontier in sorted order
							if (!inFrontier) {
								frontier.addElement(neighbourNode);
							}
						}
					}
				}
				markVisited(currentNode);
			}
			// no nodes left in frontier, no route exists
			return new Vector();
		}
	}

	public class Node {
		public short tileX;
		public short tileY;
		public Node parent;
		private Node[] neighbors;
		private short gCost;
		private int hCost;
		private short blockedCount;

		public void updateBlockedCount() {
			parent = null;
			gCost = 0;
			hCost = 0;
			blockedCount = 0;
			neighbors = null;
			if (isBlocked(tileX + 1, tileY))
				blockedCount += 1;
			if (isBlocked(tileX - 1, tileY))
				blockedCount += 1;
			if (isBlocked(tileX, tileY + 1))
				blockedCount += 1;
			if (isBlocked(tileX, tileY - 1))
				blockedCount += 1;
			if (isBlocked(tileX + 1, tileY + 1))
				blockedCount += 1;
			if (isBlocked(tileX - 1, tileY + 1))
				blockedCount += 1;
			if (isBlocked(tileX + 1, tileY - 1))
				blockedCount += 1;
			if (isBlocked(tileX - 1, tileY - 1))
				blockedCount += 1;
		}

		public int getTotalCost() {
			return gCost + hCost;
		}

		public int getCostTo(Node b) {
			// Calculate the cost to get to the specified Node from this
			// one
			return blockedCount + manhattanTo(b);
		}

		public int compareCost(Node nextNode) {
			// Positive integer if this Node totalCost is greater than
			// target Node
			// Negative integer if this Node totalCost is less than target
			// Node
			// Zero if this Node totalCost is the same as target Node
			return getTotalCost() - nextNode.getTotalCost();
		}

		public int manhattanTo(Node b) {
			// Calculate the number of steps to get to Node b from this
			// one
			return Math.abs(tileX - b.tileX) + Math.abs(tileY - b.tileY);
		}

		public boolean isSameTile(Node b) {
			// returns true if the other node is on the same tile,
			// false if it is not
			return tileX == b.tileX && tileY == b.tileY;
		}

		public Node[] getNeighbors() {
			// get the free surrounding nodes of this node
			if (neighbors == null) {
				neighbors = new Node[8];
				if (!isBlocked(tileX + 1, tileY)) {
					Node next = getNode(tileX + 1, tileY);
					neighbors[0] = next;
				}
				if (!isBlocked(tileX - 1, tileY)) {
					Node next = getNode(tileX - 1, tileY);
					neighbors[1] = next;
				}
				if (!isBlocked(tileX, tileY + 1)) {
					Node next = getNode(tileX, tileY + 1);
					neighbors[2] = next;
				}
				if (!isBlocked(tileX, tileY - 1)) {
					Node next = getNode(tileX, tileY - 1);
					neighbors[3] = next;
				}
				if (!isBlocked(tileX + 1, tileY + 1)) {
					Node next = getNode(tileX + 1, tileY + 1);
					neighbors[4] = next;
				}
				if (!isBlocked(tileX - 1, tileY + 1)) {
					Node next = getNode(tileX - 1, tileY + 1);
					neighbors[5] = next;
				}
				if (!isBlocked(tileX + 1, tileY - 1)) {
					Node next = getNode(tileX + 1, tileY - 1);
					neighbors[6] = next;
				}
				if (!isBlocked(tileX - 1, tileY - 1)) {
					Node next = getNode(tileX - 1, tileY - 1);
					neighbors[7] = next;
				}
			}
			return neighbors;
		}
	}

	private static class SortedNodeList extends Vector {
		private final Walker walker;

		private SortedNodeList(Walker walker) {
			this.walker = walker;
		}

		@Override
		public void addElement(Object o) {
			// add a Node to the list, in the correct sorted order
			Node nextNode = (Node) o;
			// for each element in the list search for the correct index to
			// add the Node
			for (int x = 0; x < size(); x++) {

				Node sorted = (Node) elementAt(x);
				// check if the totalCost of the Node is less than or equal to
				// this node in the list
				if (nextNode.compareCost(sorted) <= 0) {
					insertElementAt(nextNode, x);
					return;
				}
			}
			// reached the end of the list: append
			super.addElement(nextNode);

		}
	}
}
