/*
 * Runs one isometric level of the game on a full-screen canvas. The level is loaded by calling
 * loadLevel once for each step from 0 to 10, in order: later steps read mapSize, itemCount,
 * startingCount and the sprites made by earlier steps. reset then sets the game state and starts a
 * Timer that fires every 70 ms; run calls repaint, and paint first calls update, which advances
 * physics, pickups, enemy AI and combat and then sorts draw order. keyPressed and handleKey apply
 * keys at once, and update keeps reapplying the held key until keyReleased clears it. World
 * coordinates are thousandths of a tile, so 1000 units is one tile, and player stats live in
 * static fields of BogorsCastle.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides Screen, it implements Runnable so that run can request a repaint, and the game loop is
 * driven from paint.
 */
public class Level extends FullCanvas implements Screen, Runnable {
	//Spielfigur
	private Sprite player;

	//Gegner
	private Sprite enemies;
	/**
	 * One row per enemy from the "enemies" resource. The code reads these columns: [0] type (below
	 * 8 are fighters, 8 and 9 are doors, 10 ends the game), [1] initial facing (1 means true),
	 * [2..4] start tile x, y, z, [5] route index, [6] axis of movement (values above 1 do not
	 * patrol), [7] linked item index or -1, and [8] successor enemy index or -1.
	 */
	private byte[][] enemyData;
	/**
	 * Enemy x, y, z in thousandths of a tile. x and y start at the tile centre (tile * 1000 + 500)
	 * and z starts at the tile floor.
	 */
	private int[][] enemyPos;

	private int enemyCount;
	/**
	 * Number of leading rows in enemyData whose type is below 8. The per-fighter arrays are sized
	 * by this count, so fighter rows must come before door and goal rows in the data.
	 */
	private int activeEnemyCount;
	/**
	 * Number of slots in activeIndices, which is the fixed number of enemies checked by each
	 * update.
	 */
	private int startingCount;
	/**
	 * Values used by the code are 0 attacking, 1 dead, 2 patrolling, 3 returning home (or door
	 * opened), 4 killed the player, 5 waiting before returning, and 6 facing the player only.
	 */
	private byte[] enemyState;
	/**
	 * True means the enemy moves toward the negative end of its axis, since patrol and return add
	 * -speed when it is set.
	 */
	private boolean[] enemyFacing;
	/**
	 * Milliseconds added for each update slice while the enemy is not dead. It sets the attack
	 * rhythm and the wait before the return home.
	 */
	private int[] enemyTimer;
	/**
	 * Route scripts indexed by enemyData column 5. Each byte is a step code from 0 to 5,
	 * interpreted in the patrol state of update.
	 */
	private byte[][] enemyRoutes;
	private byte mapFlag;

	private byte[] enemyHealth;
	private boolean[] enemyShowDamage;
	/**
	 * Milliseconds that the damage number has been shown. For a dead enemy it keeps counting up to
	 * 3000, and paint uses it to show the points popup after 300.
	 */
	private int[] enemyDamageTime;
	private String[] enemyDamageText;
	/**
	 * Random value from 0 to 3. paint raises the damage splatter by 10 px for each unit so that
	 * numbers do not stack.
	 */
	private int[] enemyDamageOffset;
	/**
	 * Current position in the enemy's route script. It wraps to 0 after the last code.
	 */
	private byte[] enemyRouteStep;
	/**
	 * Progress within the current route step. Move steps add speed per slice, and wait steps add
	 * elapsed milliseconds.
	 */
	private int[] enemyRouteTimer;

	/**
	 * Enemy indices checked each update, one per slot. When an enemy dies, its slot is overwritten
	 * with its successor from column 8, so enemies appear in sequence.
	 */
	private byte[] activeIndices;
	/**
	 * Initial contents of activeIndices. reset copies it back, so killed enemies and their
	 * successors start over.
	 */
	private byte[] startActive;

	private boolean[] enemyChasing;

	//Statusbalken und Splatter

	private static Image statusImage = null;

	/**
	 * Static and loaded only when null, so later Level instances reuse the image.
	 */
	private static Image splatterImage = null;

	private boolean showingDamage;
	private int damageTimer;
	private String damageText;
	/**
	 * Random value from 0 to 3. It raises the player's damage splatter by 10 px for each unit.
	 */
	private int damageFrame;

	/**
	 * The status bar image and texts are drawn only when this is set, while the health fill is
	 * drawn every frame. Any change to score, lives, health or stats must set it.
	 */
	private boolean needsRedraw;
	/**
	 * The pause screen is painted once for each pause. keyPressed sets this flag when pausing.
	 */
	private boolean firstPaint;

	//Trefferzonen: per strike direction, bounds of the hero's position less the enemy's
	private int strikeDownMaxY;
	/**
	 * Used only by the hit test in update. strikeDown with sequence 10 facing left, strikeRight
	 * with 10 facing right, strikeLeft with 9 facing left and strikeUp with 9 facing right. The
	 * other bound of each zone is the fixed 0. reset sets the unarmed values, and picking up the
	 * sword widens them.
	 */
	private int strikeDownMinX;
	private int strikeDownMaxX;
	private int strikeRightMinX;

	private int strikeRightMinY;
	private int strikeRightMaxY;
	private int strikeLeftMaxX;
	private int strikeLeftMinY;

	private int strikeLeftMaxY;
	private int strikeUpMinY;
	private int strikeUpMinX;
	private int strikeUpMaxX;

	/**
	 * Screen pixels per tile along world x, y and z, as (screenX, screenY) rows. Positions are
	 * multiplied by these and divided by 1000, and screen y is then subtracted from 208.
	 */
	int[][] cameraMatrix;
	/**
	 * Map size in tiles along x, y and z. tileMap is indexed [z][y][x] with these bounds.
	 */
	byte[] mapSize;
	/**
	 * Maps each cell [x][y] to its index in the "rendering_order" list. Lower values are drawn
	 * first, and cells missing from the list stay 0.
	 */
	int[][] renderOrderGrid;
	/**
	 * Sort keys for one frame. Entry 0 is the player, entries 1..itemCount are items, and the rest
	 * are the activeIndices slots.
	 */
	int[] renderOrder;

	/**
	 * Pairs of (drawable index, order key) sorted by key for drawTiles. Entry 0 and the last entry
	 * are sentinels with index -1, and the last one carries the largest possible cell key.
	 */
	int[][] sortedRenderList;

	/**
	 * Tile bytes indexed [z][y][x]. Only the low 5 bits are read as the shape, where 0 is empty,
	 * and surfaceHeight receives the shape minus 1.
	 */
	byte[][][] tileMap;

	/**
	 * Velocities are in thousandths of a tile per second. update adds velocity * step / 1000 to
	 * the position for each slice of step milliseconds.
	 */
	private int velocityX;
	private int velocityY;
	private int velocityZ;
	private int playerX;
	private int playerY;
	private int playerZ;
	/**
	 * Derived from velocity at the end of each update. It also selects the strike zones used in
	 * the hit test.
	 */
	private boolean facingLeft;

	/**
	 * Where the hero reappears after a death. reset sets it to the spawn point, and the checkpoint
	 * tiles in update move it.
	 */
	private int respawnX;
	private int respawnY;
	private int respawnZ;

	/**
	 * Raw key code currently held, or 0 if none. update passes it to handleKey for each slice.
	 */
	private int lastKey;

	/**
	 * Counts consecutive airborne slices stopped by a wall. At 3 the wall test is skipped for one
	 * slice, which resets the count, so a jump cannot stay stuck against a wall.
	 */
	private int stuckFrames;
	private boolean keyHeld;
	/**
	 * Player position on screen after camera smoothing. It is also the x passed to showMessage.
	 */
	private int cameraX;
	private int cameraY;

	private int frameCounter;
	/**
	 * True while airborne. Gravity applies only while it is set, and landing logic replaces the
	 * walking surface-follow.
	 */
	private boolean jumping;
	/**
	 * Height where the current fall or jump began. Landing more than 2000 below it kills the hero.
	 */
	private int fallStartZ;

	private int[] mapSizeCopy = new int[3];
	/**
	 * True while an attack animation (sequence 9 or 10) runs. hitOnce ensures each swing tests for
	 * a hit only once.
	 */
	private boolean actionPending;
	private boolean hitOnce;
	private int spawnX;
	private int spawnY;
	private int spawnZ;

	/**
	 * Schedules a RunnableTask built with this Level every 70 ms. hide cancels it, and reset
	 * replaces it.
	 */
	private Timer gameTimer;
	/**
	 * Guards update against running twice at once. paint clears it in its exception handler so one
	 * failed frame cannot stop updates.
	 */
	private boolean updating;
	/**
	 * Lives value last drawn. A difference makes paint redraw the status bar.
	 */
	private int lastLives;
	/**
	 * Points earned in the current slice. They are added to the score at the start of the next
	 * slice, where the level-up checks run.
	 */
	private int pendingScore;

	/**
	 * elapsedTime is wall time minus total paused time, and lastTime is its value at the previous
	 * update. -1 means the next update only records the clock.
	 */
	private long lastTime;
	private long elapsedTime;
	private long pausedTime;
	/**
	 * While paused, this holds the pause start time. On resume it briefly holds the pause
	 * duration, which is added to pausedTime.
	 */
	private long pauseStart;

	private int gameState; //1 = Gaming, 2 = Game Over, 3 = Paused, 5 = Action Mode

	private int stateBeforePause = 0;

	/**
	 * Health bar on the status line. Its percentage is set every frame from health and maxHealth.
	 */
	private ProgressBar hud;

	/**
	 * The last 10 camera offsets, used for a moving average so the view lags the hero smoothly.
	 */
	private int[] xHistory = new int[10];
	private int[] yHistory = new int[10];

	/**
	 * -1 makes the next smoothX or smoothY call fill the whole history with the current value, so
	 * the camera jumps instead of gliding. This is used at reset and at respawn.
	 */
	private byte xHistoryIndex = -1;
	private byte yHistoryIndex = -1;

	/**
	 * Performs one loading step for each call. Steps 2 and values above 10 do nothing. Callers
	 * must run steps 0 to 10 in order before reset, because later steps read mapSize, enemyCount,
	 * itemCount, startingCount and the sprites made earlier.
	 */
	public final void loadLevel(int step) {
		System.out.println("D:\\bogorscastle\\repos-bogorscastle\\src\\Level.java(246) : Init Level " + step);

		System.gc();

		switch (step) {
			case 0:
				byte[][] tiles = (byte[][]) BogorsCastle.loadResource("tiles");

				// Shifts bytes 3 to 6 of every tile row left by one bit before the rows go to
				// BogorsCastle.loadLevel.
				for (int j = 0; j < tiles.length; j++) {
					for (int k = 3; k < 7; k++) {
						tiles[j][k] <<= 1;
					}
				}

				cameraMatrix = new int[][] {{24, -12}, {24, 12}, {0, 24}};

				mapSize = (byte[]) BogorsCastle.loadResource("level_dimension");

				mapSizeCopy[0] = (mapSize[0] - 1) * 1000;
				mapSizeCopy[1] = (mapSize[1] - 1) * 1000;
				mapSizeCopy[2] = (mapSize[2] - 1) * 1000;

				// Builds the tile map from three tile images, the projection and the adjusted tile
				// rows. Everything that reads tileMap depends on this step.
				tileMap = BogorsCastle.instance.loadLevel(new String[] {
						"tiles1.png", "tiles2.png", "tiles3.png"}, cameraMatrix, tiles);

				break;

			case 1:
				// Each trigger row gives a tile x, y, z. triggerPending holds one flag per
				// trigger, and reset sets them all to true.
				triggers = (byte[][]) BogorsCastle.loadResource("melodyEvents");
				triggerPending = new boolean[triggers.length];
				break;

			case 3:
				enemyData = (byte[][]) BogorsCastle.loadResource("enemies");
				startActive = (byte[]) BogorsCastle.loadResource("active_at_start");
				activeIndices = new byte[startActive.length];
				enemyCount = enemyData.length;
				startingCount = activeIndices.length;

				int fighterCount = 0;

				// Counts only the leading rows of type below 8. It stops at the first row of
				// another type, even if fighters follow later.
				while (fighterCount < enemyCount && enemyData[fighterCount][0] < 8) {
					fighterCount++;
				}

				activeEnemyCount = fighterCount;
				enemyState = new byte[enemyCount];
				enemyFacing = new boolean[enemyCount];
				enemyPos = new int[enemyCount][3];
				// These arrays exist only for fighters, so every use is guarded by an index below
				// activeEnemyCount.
				enemyHealth = new byte[activeEnemyCount];
				enemyShowDamage = new boolean[activeEnemyCount];
				enemyDamageTime = new int[activeEnemyCount];
				enemyDamageText = new String[activeEnemyCount];
				enemyDamageOffset = new int[activeEnemyCount];
				enemyRouteStep = new byte[activeEnemyCount];
				enemyRouteTimer = new int[activeEnemyCount];
				enemyChasing = new boolean[activeEnemyCount];
				enemyRoutes = (byte[][]) BogorsCastle.loadResource("routes");
				break;

			case 4:
				try {
					statusImage = Image.createImage("/status.png");
				} catch (Exception ex) {
					// A missing or unreadable status image ends loading with a RuntimeException
					// that carries no message.
					throw new RuntimeException();
				}

				break;

			case 5:
				// Three slots are used: slot 0 holds the movement and attack sequence that update
				// and handleKey read, and slots 1 and 2 are set to other sequences.
				player = new Sprite(new String[] {
							"hero1.png", "hero2.png", "hero3.png"
						}, new int[] {
							38, 46, 40
						}, new int[] {
							60, 60, 40
						}, 3);
				break;

			case 6:
				// One animation slot per enemy, indexed like enemyData.
				enemies = new Sprite(new String[] {
							"enemy1.png", "enemy2.png"
						}, new int[] {
							46, 76
						}, new int[] {
							68, 74
						}, enemyCount);
				break;

			case 7:
				// Item rows: [0] sprite sequence (0 sword, 1 shield, 2 key, 3 potion, per the
				// pickup code), [1] initial state, [2..4] tile x, y, z. Items in state 1 can be
				// picked up, state 2 means taken, and the death of a linked enemy sets state 1.
				itemData = (byte[][]) BogorsCastle.loadResource("items");
				itemCount = itemData.length;
				itemState = new byte[itemCount];
				itemPositions = new int[itemCount][3];

				for (int i = 0; i < itemCount; i++) {
					for (int j = 0; j < 2; j++) {
						// Item positions use the tile centre in x and y and the tile floor in z,
						// the same as enemies.
						itemPositions[i][j] = itemData[i][j + 2] * 1000 + 500;
					}

					itemPositions[i][2] = itemData[i][4] * 1000;
				}

				// One extra slot at index itemCount is reserved for the icons on the pause screen.
				itemSprites = new Sprite(new String[] {"items1.png"}, new int[] {36}, new int[] {31}, itemCount + 1);

				itemScreenX = new int[itemCount];
				itemScreenY = new int[itemCount];
				break;

			case 8:
				if (splatterImage == null) {
					splatterImage = BogorsCastle.loadImage("/splatter.png");
				}

				break;

			case 9:
				byte[][] cells = (byte[][]) BogorsCastle.loadResource("rendering_order");
				// Allocates the full grid, so cells missing from "rendering_order" keep key 0 and
				// draw first.
				renderOrderGrid = new int[mapSize[0]][];
				int index;

				for (index = 0; index < mapSize[0]; index++) {
					renderOrderGrid[index] = new int[mapSize[1]];
				}

				for (index = 0; index < cells.length; index++) {
					renderOrderGrid[cells[index][0]][cells[index][1]] = index;
				}

				// One key for the player, one for each item and one for each enemy slot.
				// sortedRenderList adds two sentinels to that count.
				renderOrder = new int[itemCount + startingCount + 1];
				sortedRenderList = new int[itemCount + startingCount + 3][];

				for (int entry = 0; entry < sortedRenderList.length; entry++) {
					sortedRenderList[entry] = new int[2];
				}

				// The end sentinel has index -1 and the largest cell key, mapSize[0] * mapSize[1]
				// - 1, so the tie-break walk in update stops there.
				sortedRenderList[sortedRenderList.length - 1][0] = -1;
				sortedRenderList[sortedRenderList.length - 1][1] = mapSize[0] * mapSize[1] - 1;

				sortedRenderList[0][0] = -1;
				sortedRenderList[0][1] = -1;

				break;

			case 10:
				player.setFrames(new byte[][] {
						{10, 0, 0}, {10, 0, 4}, {4, 0, 0, 1, 2, 3}, {4, 0, 4, 5, 6, 7}, {10, 0, 1}, {10, 0, 5},
						{10, 1, 2, 3}, {10, 0, 3}, {10, 0, 0}, {3, 1, 8, 9}, {3, 1, 10, 11}, {10, 0, 12},
						{10, 0, 13}, {10, 0, 14}, {10, 0, 15}, {10, 0, 16}, {10, 0, 17}, {10, 0, 18}});
				itemSprites.setFrames(new byte[][] {{10, 0, 0}, {10, 0, 1}, {10, 0, 2}, {10, 0, 3}});
				enemies.setFrames(new byte[][] {
						{6, 0, 0, 1}, {4, 1, 2, 3}, {6, 0, 4, 5}, {4, 1, 6, 7}, {6, 0, 16, 17}, {4, 1, 18, 19},
						{6, 0, 8, 9}, {4, 1, 10, 11}, {10, 0, 12}, {10, 0, 13}, {10, 0, 14, 15}});
				// Keeps paint and update inactive until reset sets running to true.
				running = false;
				break;

			default:
				break;
		}
	}

	public Level() {
		pressedKeys = new int[2];

		// Status line health bar, placed at 3,193 with size 107 by 5, with its fill and border
		// colours.
		hud = new ProgressBar("", 3, 193, 107, 5, 0, 0x005CFF03, 0x00007000, 0);
	}

	public final void show() {
		// reset runs first so the timer and state are ready before the canvas becomes visible.
		reset();
		BogorsCastle.display.setCurrent(this);
	}

	public final void hide() {
		// Needs a previous reset, because gameTimer is cancelled without a null check.
		running = false;
		gameTimer.cancel();
		gameTimer = null;
	}

	public final String getTitle() {
		return "Level";
	}

	/**
	 * Sets a spawn only when levelCount is 1. The hero starts at the centre of tile x 8, y 1. Its
	 * z is the surface of the shape given by the raw tile byte at z 0, y 1, x 8; since spawnX %
	 * 1000 is 500, the shape is sampled at the tile middle.
	 */
	protected final void setSpawn() {
		if (BogorsCastle.levelCount == 1) {
			spawnX = 8500;
			spawnY = 1500;
			spawnZ = surfaceHeight(spawnX % 1000, spawnY % 1000, tileMap[0][1][8]);
		}
	}

	/**
	 * Restarts the whole game: stats, items, enemies, hero, clock and timer. It needs every
	 * loadLevel step to have run, since it writes to arrays and sprites created there.
	 */
	public final void reset() {
		BogorsCastle.playSound(-1, 0);

		initialized = true;

		for (int i = 0; i < triggerPending.length; i++) {
			triggerPending[i] = true;
		}

		BogorsCastle.score = 0;
		BogorsCastle.maxHealth = 10;
		BogorsCastle.health = BogorsCastle.maxHealth;
		BogorsCastle.lives = 3;

		BogorsCastle.hasSword = false;
		// Unarmed strike zones. The sword pickup in update replaces them with larger values.
		strikeDownMaxY = 800;
		strikeDownMinX = -100;
		strikeDownMaxX = 850;
		strikeRightMinX = -800;
		strikeRightMinY = -650;
		strikeRightMaxY = 400;
		strikeLeftMaxX = 850;
		strikeLeftMinY = -650;
		strikeLeftMaxY = 400;
		strikeUpMinY = -850;
		strikeUpMinX = -700;
		strikeUpMaxX = 200;

		BogorsCastle.hasShield = false;
		BogorsCastle.attack = 2;
		BogorsCastle.defense = 1;
		BogorsCastle.score = 0;
		pendingScore = 0;
		BogorsCastle.level = 0;

		BogorsCastle.keys = 0;

		damageTimer = 0;
		showingDamage = false;
		actionPending = false;
		hitOnce = false;

		//Bildschirmpositionen der Items
		for (int i = 0; i < itemCount; i++) {
			// Items never move, so their screen points are projected once here. The formula is the
			// same as for the hero in paint.
			itemScreenX[i] = (itemPositions[i][0] * cameraMatrix[0][0] + itemPositions[i][1] * cameraMatrix[1][0]) / 1000;
			itemScreenY[i] = 208 - (itemPositions[i][0] * cameraMatrix[0][1]
				+ itemPositions[i][1] * cameraMatrix[1][1] + itemPositions[i][2] * cameraMatrix[2][1]) / 1000;
		}

		//Items initialisieren
		for (int i = 0; i < itemCount; i++) {
			itemState[i] = itemData[i][1];
		}

		//Gegner initialisieren
		for (int i = 0; i < enemyCount; i++) {

			for (int j = 0; j < 2; j++) {
				enemyPos[i][j] = enemyData[i][j + 2] * 1000 + 500;
			}

			enemyPos[i][2] = enemyData[i][4] * 1000;

			// Fighters start patrolling. Doors and the goal start at 0, but the enemy AI loop
			// stops before indices at or above activeEnemyCount, so state 0 does not make them
			// attack.
			if (enemyData[i][0] < 8) {
				enemyState[i] = 2;
			} else {
				enemyState[i] = 0;
			}

			enemyFacing[i] = enemyData[i][1] == 1;
		}

		for (int i = 0; i < startActive.length; i++) {
			activeIndices[i] = startActive[i];
		}

		// A new array, so every enemy starts its attack and wait timers from 0.
		enemyTimer = new int[enemyCount];
		mapFlag = 0;

		//Animationen initialisieren
		for (int i = 0; i < enemyCount; i++) {
			enemies.setSequence(enemyData[i][0], i);
		}

		// Start health by type: 2, 6, 25 and 5 for types 0, 2, 4 and 6. Other types keep the value
		// already in the array.
		for (int i = 0; i < activeEnemyCount; i++) {

			switch (enemyData[i][0]) {

				case 0:
					enemyHealth[i] = 2;
					break;

				case 2:
					enemyHealth[i] = 6;
					break;

				case 4: //Bogor
					enemyHealth[i] = 25;
					break;

				case 6:
					enemyHealth[i] = 5;
					break;
				default:
					break;
			}

			enemyShowDamage[i] = false;
			enemyDamageTime[i] = 0;
			enemyDamageOffset[i] = 0;
			enemyRouteStep[i] = 0;
			enemyRouteTimer[i] = 0;
		}

		frameCounter = 0;
		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;
		setSpawn();
		playerX = spawnX;
		playerY = spawnY;
		playerZ = spawnZ;

		respawnX = playerX;
		respawnY = playerY;
		respawnZ = playerZ;
		// Makes the first update only record the clock, so no time from before the reset is
		// simulated.
		lastTime = -1L;
		elapsedTime = 0L;
		pausedTime = 0L;
		pauseStart = 0L;
		cameraX = 0;
		cameraY = 0;
		facingLeft = true;
		jumping = false;
		stuckFrames = 0;
		fallStartZ = 0;

		xHistoryIndex = -1;
		yHistoryIndex = -1;

		//Animationen

		player.setSequence(0, 0);
		player.setSequence(8, 1);
		player.setSequence(17, 2);

		damageTimer = 0;

		//Item-Animationen
		for (int i = 0; i < itemCount; i++) {
			itemSprites.setSequence(itemData[i][0], i);
		}

		lastLives = BogorsCastle.lives;
		needsRedraw = true;
		firstPaint = true;
		lastKey = 0;
		running = true;
		gameState = 1;
		keyHeld = false;
		won = false;
		BogorsCastle.messageExpiry = System.currentTimeMillis();

		// Cancels any earlier timer before a new one is made, so only one timer drives repaints.
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}

		updating = false;
		gameTimer = new Timer();
		// Repaints every 70 ms. Each repaint advances the game by the real time elapsed, not by 70
		// ms.
		gameTimer.scheduleAtFixedRate(new RunnableTask(this), 70L, 70L);
	}

	/**
	 * Draws only after update returns true. A repaint that finds update busy, stopped or only just
	 * starting the clock draws nothing and leaves the previous frame.
	 */
	protected final void paint(Graphics graphics) {
		if (!running) {
			return;
		}

		try {

			if (!update()) {
				return;
			}

			// Projection example: hero at x 8500, y 1500, z 0 gives screen x (8500 * 24 + 1500 *
			// 24) / 1000 = 240 and screen y 208 - (8500 * -12 + 1500 * 12) / 1000 = 208 + 84 =
			// 292.
			int playerIsoX = (playerX * cameraMatrix[0][0] + playerY * cameraMatrix[1][0]) / 1000;
			int playerIsoY = 208 - (playerX * cameraMatrix[0][1] + playerY * cameraMatrix[1][1] + playerZ * cameraMatrix[2][1])
				/ 1000;

			// Enemies can move, so their screen points are computed again each frame.
			int[] enemyScreenX = new int[enemyCount];
			int[] enemyScreenY = new int[enemyCount];

			for (int i = 0; i < enemyCount; i++) {
				enemyScreenX[i] = (enemyPos[i][0] * cameraMatrix[0][0] + enemyPos[i][1] * cameraMatrix[1][0]) / 1000;
				enemyScreenY[i] = 208 - (enemyPos[i][0] * cameraMatrix[0][1]
						+ enemyPos[i][1] * cameraMatrix[1][1] + enemyPos[i][2] * cameraMatrix[2][1]) / 1000;
			}

			// The camera offset is a moving average of hero screen position minus (88, 140). When
			// the hero stands still, it appears at x 88, half of the 176 px width, and y 140,
			// which is 36 px below the screen centre at 104.
			int cameraIsoX = smoothScreenX(playerIsoX);
			int cameraIsoY = smoothScreenY(playerIsoY);

			switch (gameState) {

				case 1:
				case 2:
				case 5:

					// Clips the world to the 191 rows above the status image, which paint draws at
					// y 191.
					graphics.setClip(0, 0, 176, 191);

					graphics.setColor(0, 0, 64);
					graphics.fillRect(0, 0, 176, 208);

					cameraX = playerIsoX - cameraIsoX;
					cameraY = playerIsoY - cameraIsoY;

					BogorsCastle.instance.drawTiles(graphics, cameraIsoX, cameraIsoY,
						sortedRenderList, player, itemSprites, enemies,
						activeIndices, playerIsoX, playerIsoY, facingLeft,
						enemyScreenX, enemyScreenY, enemyFacing, enemyState, itemScreenX, itemScreenY, itemState);

					graphics.setColor(255, 255, 255);
					Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
					graphics.setFont(font);

					//SPLATTER
					if (showingDamage) {
						int splatterRoll = Math.abs(BogorsCastle.random.nextInt()) % 4;

						// The player's splatter and damage number are drawn at the hero's screen
						// point, raised by damageFrame * 10 px.
						graphics.drawImage(splatterImage, cameraX, cameraY - damageFrame * 10, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString(damageText, cameraX, cameraY - damageFrame * 10, Graphics.BOTTOM | Graphics.HCENTER);
					}

					for (int i = 0; i < activeEnemyCount; i++) {
						if (enemyShowDamage[i]) {
							// For the first 300 ms after a hit, the enemy's damage number is
							// shown. After that, a dead enemy shows its points and a cross while
							// its z rises by 100 each frame. update stops the display once the
							// time passes 3000 ms.
							if (enemyDamageTime[i] < 300) {
								graphics.drawImage(splatterImage,
										enemyScreenX[i] - cameraIsoX, enemyScreenY[i] - cameraIsoY - enemyDamageOffset[i] * 10, Graphics.BOTTOM | Graphics.HCENTER);
								graphics.drawString(enemyDamageText[i], enemyScreenX[i] - cameraIsoX,
										enemyScreenY[i] - cameraIsoY - enemyDamageOffset[i] * 10, Graphics.BOTTOM | Graphics.HCENTER);
							} else if (enemyState[i] == 1) { //Tod

								int points = 0;
								// These points match the amounts update adds to pendingScore for
								// each type.
								switch (enemyData[i][0]) {
									case 0:
										points = 30;
										break;

									case 2:
										points = 80;
										break;

									case 4: //BOGOR
										points = 1000;
										break;

									case 6:
										points = 50;
										break;

									default:
										break;
								}
								graphics.setColor(250, 250, 250);
								graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

								graphics.drawString("+" + points, enemyScreenX[i] - cameraIsoX + 1, enemyScreenY[i] - cameraIsoY - 15, Graphics.BOTTOM | Graphics.HCENTER);

								graphics.fillRect(enemyScreenX[i] - cameraIsoX, enemyScreenY[i] - cameraIsoY - 10, 4, 16);
								graphics.fillRect(enemyScreenX[i] - cameraIsoX - 4, enemyScreenY[i] - cameraIsoY - 6, 12, 4);
								graphics.setFont(font);
								enemyPos[i][2] += 100;
							}
						}
					}

					graphics.setClip(0, 0, 176, 208);

					//HUD
					if (!needsRedraw && lastLives != BogorsCastle.lives) {
						lastLives = BogorsCastle.lives;
						needsRedraw = true;
					}

					// Health as a percentage, for example 7 of 10 gives 70.
					int healthPercent = BogorsCastle.health * 100 / BogorsCastle.maxHealth;

					hud.setPercent(healthPercent);

					if (needsRedraw) {
						graphics.drawImage(statusImage, 0, 191, Graphics.TOP | Graphics.LEFT);
						hud.draw(graphics);
						// Moves the score text 6 px left for each extra digit: x is 70 for one
						// digit, 64 for two, 58 for three and 52 for more.
						if (BogorsCastle.score < 10) {
							BogorsCastle.drawText(BogorsCastle.score + "", graphics, 70, 201);
						} else if (BogorsCastle.score < 100) {
							BogorsCastle.drawText(BogorsCastle.score + "", graphics, 64, 201);
						} else if (BogorsCastle.score < 1000) {
							BogorsCastle.drawText(BogorsCastle.score + "", graphics, 58, 201);
						} else {
							BogorsCastle.drawText(BogorsCastle.score + "", graphics, 52, 201);
						}

						BogorsCastle.drawText(BogorsCastle.lives + "", graphics, 93, 201);
						BogorsCastle.drawText(BogorsCastle.defense + "", graphics, 135, 198);
						BogorsCastle.drawText(BogorsCastle.attack + "", graphics, 165, 198);
						BogorsCastle.drawText(BogorsCastle.health + " " + BogorsCastle.maxHealth, graphics, 10, 199);

						needsRedraw = false;
					}

					hud.drawFill(graphics);

					graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					BogorsCastle.instance.drawMessage(graphics);

					// Each end text is drawn twice, 1 px apart in two colours, to give a shadow.
					if (gameState == 2) { //Spielende
						if (won) {
							graphics.setClip(0, 0, 176, 208);
							graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
							graphics.setColor(0x001F110A);
							graphics.drawString("DANKE!", 88, 69, Graphics.TOP | Graphics.HCENTER);
							graphics.setColor(0x00E9F3F0);
							graphics.drawString("DANKE!", 87, 68, Graphics.TOP | Graphics.HCENTER);

						} else {
							graphics.setClip(0, 0, 176, 208);
							graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
							graphics.setColor(0x001F110A);
							graphics.drawString("GAME OVER", 88, 69, Graphics.TOP | Graphics.HCENTER);
							graphics.setColor(0x00E9F3F0);
							graphics.drawString("GAME OVER", 87, 68, Graphics.TOP | Graphics.HCENTER);
						}
					}

					return;

				case 3:

					// Draws the pause screen only on the first frame of the pause. Later paint
					// calls draw nothing and leave it on screen.
					if (firstPaint) {
						firstPaint = false;
						graphics.setClip(0, 0, 176, 208);

						graphics.setColor(0x001F110A);
						graphics.fillRect(0, 0, 176, 98);

						//Schriftleiste
						graphics.setColor(0x008B5435);
						graphics.fillRect(0, 99, 176, 21);

						graphics.setColor(0x00A96547);
						graphics.drawLine(0, 98, 176, 98);

						graphics.drawLine(0, 120, 176, 120);

						graphics.setColor(0x00504433);
						graphics.fillRect(0, 121, 176, 72);

						graphics.setColor(0x007C6D27);
						graphics.fillRect(0, 194, 176, 14);

						player.draw(graphics, 88, 91, 0, 0, false, 1);

						// Uses the spare slot itemCount to draw icons. Sequence 0 is shown at the
						// attack row, 1 at the defence row, and 2 once per key, spaced 20 px
						// leftward from x 160.
						itemSprites.setSequence(0, itemCount);
						itemSprites.draw(graphics, 20, 167, 0, 0, false, itemCount);

						if (BogorsCastle.hasSword) {
							itemSprites.setSequence(0, itemCount);
							itemSprites.draw(graphics, 58, 85, 0, 0, false, itemCount);
						}

						itemSprites.setSequence(1, itemCount);
						itemSprites.draw(graphics, 20, 189, 0, 0, false, itemCount);

						if (BogorsCastle.hasShield) {
							itemSprites.setSequence(1, itemCount);
							itemSprites.draw(graphics, 100, 80, 0, 0, false, itemCount);
						}

						itemSprites.setSequence(2, itemCount);
						for (int i = 0; i < BogorsCastle.keys; i++) {
							itemSprites.draw(graphics, 160 - i * 20, 180, 0, 0, false, itemCount);
						}

						graphics.setClip(0, 0, 176, 208);
						graphics.setColor(0);
						graphics.fillRect(8, 136, 26, 9);

						graphics.setColor(0x006CFF00);
						graphics.fillRect(9, 137, 10, 7);

						graphics.setClip(0, 0, 176, 208);
						graphics.setColor(0x00D3BE71);
						graphics.drawLine(0, 193, 176, 193);
						graphics.setColor(-1);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

						// Werte

						graphics.drawString(BogorsCastle.score + "", 10, 117, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("LEVEL " + BogorsCastle.level, 68, 117, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("LEBEN " + BogorsCastle.lives, 136, 117, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString(BogorsCastle.attack + "", 45, 167, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString(BogorsCastle.defense + "", 45, 187, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString(BogorsCastle.health + "/" + BogorsCastle.maxHealth, 45, 147, Graphics.BOTTOM | Graphics.LEFT);

						//Menü
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						graphics.drawString("[*] Zurück", 1, 207, Graphics.BOTTOM | Graphics.LEFT);
					}

					return;

				default:
					return;
			}

		} catch (Exception exception) {
			// Any exception drops this frame and clears the update guard, so the next timer tick
			// can try again.
			updating = false;
			return;
		}
	}

	/**
	 * Returns the average of the last 10 values. For example, a history of ten zeros plus a new
	 * value of 100 gives 100 / 10 = 10, so the camera moves a tenth of the way at first.
	 */
	private int smoothX(int positionX) {
		int avgX = 0;
		int i;

		if (xHistoryIndex == -1) {
			for (i = 0; i < 10; i++) {
				xHistory[i] = positionX;
			}

			xHistoryIndex = 0;
		}

		xHistory[xHistoryIndex] = positionX;

		for (i = 0; i < 10; i++) {
			avgX += xHistory[i];
		}

		// The index wraps at 10 and never returns to -1 unless reset or a respawn sets it.
		xHistoryIndex = (byte) ((xHistoryIndex + 1) % 10);

		return avgX / 10;
	}

	private int smoothY(int positionY) {
		int avgY = 0;
		int i;

		if (yHistoryIndex == -1) {
			for (i = 0; i < 10; i++) {
				yHistory[i] = positionY;
			}

			yHistoryIndex = 0;
		}

		yHistory[yHistoryIndex] = positionY;

		for (i = 0; i < 10; i++) {
			avgY += yHistory[i];
		}

		yHistoryIndex = (byte) ((yHistoryIndex + 1) % 10);

		return avgY / 10;
	}

	protected final int smoothScreenX(int screenX) {
		return smoothX(screenX - 88);
	}

	protected final int smoothScreenY(int screenY) {
		// 104 is half the 208 px screen height, and the extra 36 keeps the hero below the centre.
		return smoothY(screenY - 104 - 36);
	}

	/**
	 * Advances the game to the current clock and returns true if paint should draw. It returns
	 * false while already running, when stopped, or on the first call after reset. In states other
	 * than 1 and 5 it changes nothing and returns true, so the game-over and pause screens still
	 * paint.
	 */
	protected final boolean update() {

		if (updating || !running) {
			return false;
		}

		updating = true;

		switch (gameState) {

			case 1:
			case 5:

				// Time spent paused is subtracted, so a pause never becomes one huge step.
				elapsedTime = System.currentTimeMillis() - pausedTime;

				if (lastTime == -1L) {
					lastTime = elapsedTime;
					updating = false;
					return false;
				}

				int remaining = (int) (elapsedTime - lastTime); //Differenz zwischen aktueller Zeit und der Zeit beim letzten Update

				boolean blocked = false;

				// Simulates the gap in slices of at most 100 ms, for example 250 ms runs as 100,
				// 100 and 50. A ground move blocked by a wall or a high step ends the loop early,
				// and the unsimulated time is dropped because lastTime is still advanced.
				while (!blocked && remaining > 0) {

					int step;

					if (remaining < 100) {
						step = remaining;
					} else {
						step = 100;
					}

					remaining -= step;

					// The sequence is captured before this slice changes it. Sequence 6 is the
					// death animation and 7 waits for a key to respawn, and in both cases hero
					// physics, contacts and pickups are skipped while enemies keep acting.
					int sequence = player.getSequence(0);
					int oldX = playerX;
					int oldY = playerY;
					int oldZ = playerZ;

					int oldTileX = oldX / 1000;
					int oldTileY = oldY / 1000;
					int oldTileZ = oldZ / 1000;

					//Melodie-Ereignisse
					for (int event = 0; event < triggers.length; event++) {

						// Each trigger fires once after a reset, when the hero's start tile
						// matches it exactly. Triggers beyond index 2 play the sound with an empty
						// message.
						if (triggerPending[event] && oldTileX == triggers[event][0] && oldTileY == triggers[event][1] && oldTileZ == triggers[event][2]) {
							triggerPending[event] = false;
							BogorsCastle.playSound(7, 1);

							BogorsCastle.instance.showMessage(event == 0 ? "Als erstes finde den \n Schlüssel zum Haupttor" : event == 1 ? "Seltsame Wesen\n bewohnen diesen Ort." : event == 2 ? "Die Prinzessin ist\n im obersten Turm." : "", cameraX, 2000L);
						}
					}

					if (pendingScore != 0) {
						BogorsCastle.score += pendingScore;
						pendingScore = 0;
						//LEVELUP
						switch (BogorsCastle.level) {

							case 0:

								if (BogorsCastle.score >= 300) {
									BogorsCastle.level++;
									BogorsCastle.health = BogorsCastle.health * 100 / BogorsCastle.maxHealth * 15 / 100;
									BogorsCastle.maxHealth = 15;
									BogorsCastle.attack++;
									BogorsCastle.defense++;

									BogorsCastle.instance.showMessage("Deine Fähigkeiten\n wurden verbessert!", cameraX, 2000L);
								}

							case 1:

								if (BogorsCastle.score >= 600) {
									BogorsCastle.level++;
									BogorsCastle.health = BogorsCastle.health * 100 / BogorsCastle.maxHealth * 20 / 100;
									BogorsCastle.maxHealth = 20;
									BogorsCastle.attack += 2;
									BogorsCastle.defense += 2;

									//Bogor
									if (enemyState[activeEnemyCount - 1] != 1) {
										BogorsCastle.instance.showMessage("Du bist jetzt bereit,\n Bogor herauszufordern!", cameraX, 2000L);
									}
								}
								break;

							default:
								break;
						}
						needsRedraw = true;
					}

					if (showingDamage) {
						damageTimer += step;

						if (damageTimer > 300) {
							showingDamage = false;
							damageTimer = 0;
						}
					}

					if (sequence != 6 && sequence != 7) {

						// The held key is applied again with the real slice length, so
						// acceleration scales with time.
						if (lastKey != 0) {
							handleKey(lastKey, step);
						}

						if (jumping) {
							// Gravity of 16000 per second squared. A 100 ms slice removes 1600
							// from velocityZ.
							velocityZ += -16000 * step / 1000;
						} else {
							velocityZ = 0;
						}

						if (velocityX != 0) {

							if (velocityX > 0) {
								// Friction of 12000 per second, clamped at 0 so it never reverses
								// the motion. A held key adds 1800 per 100 ms against 1200 of
								// friction, so the hero speeds up until the cap of 2000.
								velocityX -= 12000 * step / 1000;

								if (velocityX < 0) {
									velocityX = 0;
								}

							} else {
								velocityX += 12000 * step / 1000;

								if (velocityX > 0) {
									velocityX = 0;
								}
							}
						}

						if (velocityY != 0) {
							if (velocityY > 0) {
								velocityY -= 12000 * step / 1000;

								if (velocityY < 0) {
									velocityY = 0;
								}

							} else {
								velocityY += 12000 * step / 1000;

								if (velocityY > 0) {
									velocityY = 0;
								}
							}
						}

						// Caps horizontal speed at two tiles per second and vertical speed at ten
						// tiles per second.
						if (velocityX > 2000) {
							velocityX = 2000;

						} else if (velocityX < -2000) {
							velocityX = -2000;
						}

						if (velocityY > 2000) {
							velocityY = 2000;

						} else if (velocityY < -2000) {
							velocityY = -2000;
						}

						if (velocityZ > 10000) {
							velocityZ = 10000;

						} else if (velocityZ < -10000) {
							velocityZ = -10000;
						}

						playerX += velocityX * step / 1000;
						playerY += velocityY * step / 1000;
						playerZ += velocityZ * step / 1000;

						//Speicherpunkte
						if (playerX / 1000 == 12 && playerY / 1000 == 13 && playerZ / 1000 == 2) {
							respawnX = 12500;
							respawnY = 13500;
							respawnZ = 2000;
						}

						if (playerX / 1000 == 1 && playerY / 1000 == 0 && playerZ / 1000 == 18) {
							respawnX = 1500;
							respawnY = 500;
							respawnZ = 18000;
						}

						if (playerX / 1000 == 10 && playerY / 1000 == 14 && playerZ / 1000 == 28) {
							respawnX = 10500;
							respawnY = 14500;
							respawnZ = 28000;
						}

						int tileX = playerX / 1000;
						int tileY = playerY / 1000;
						int tileZ = playerZ / 1000;

						// Outside the map counts as empty, so the hero starts falling from the
						// current height.
						if (playerX < 0 || tileX >= mapSize[0] || playerY < 0 || tileY >= mapSize[1] || playerZ < 0
								|| tileZ >= mapSize[2]) {

							fallStartZ = playerZ;
							jumping = true;

						} else {
							int tile = tileMap[tileZ][tileY][tileX] & 0x1f;

							if (jumping) {

								// Lands only on a solid tile whose tile above is empty (or which
								// is the top layer), and only while moving down. z then snaps to
								// the surface. For example, falling from 5000 to 2500 is a 2500
								// drop, which is more than 2000, so the hero dies.
								if (tile > 0) {
									boolean topFree;

									if (tileZ + 1 < mapSize[2]) {

										if ((tileMap[tileZ + 1][tileY][tileX] & 0x1f) == 0) {
											topFree = true;
										} else {
											topFree = false;
										}

									} else {
										topFree = true;
									}

									if (topFree) {
										int surfaceZ = surfaceHeight(playerX % 1000, playerY % 1000, tile - 1) + tileZ * 1000;

										if (velocityZ < 0) {
											playerZ = surfaceZ;
											jumping = false;

											if (fallStartZ - playerZ > 2000) {
												BogorsCastle.health = 0;
												player.setSequence(6, 0);
											}
										}
									}
								}
							} else if (tileX == oldTileX && tileY == oldTileY) {
								// Walking within one tile just follows the surface height of that
								// tile's shape.
								playerZ = surfaceHeight(playerX % 1000, playerY % 1000, (tileMap[tileZ][tileY][tileX] & 0x1f) - 1)
										+ tileZ * 1000;
							} else {
								// On entering a new tile, a solid tile above means stepping up and
								// an empty tile over a solid one means stepping down. Otherwise an
								// empty tile starts a fall. A rise of more than 750 is undone and
								// ends the slices; for example going from z 2000 to a surface at
								// 3100 is blocked.
								int tileAbove = tileZ + 1 < mapSize[2] ? tileMap[tileZ + 1][tileY][tileX] & 0x1f : 0;
								int tileBelow = tileZ - 1 >= 0 ? tileMap[tileZ - 1][tileY][tileX] & 0x1f : 0;

								if (tileAbove != 0) {
									tile = tileAbove;
									tileZ++;
								} else if (tile == 0 && tileBelow != 0) {
									tile = tileBelow;
									tileZ--;
								}

								if (tile == 0) {
									fallStartZ = playerZ;
									jumping = true;

								} else {
									tile--;

									playerZ = surfaceHeight(playerX % 1000, playerY % 1000, tile) + tileZ * 1000;

									if (playerZ - oldZ > 750) {
										playerX = oldX;
										playerY = oldY;
										playerZ = oldZ;
										blocked = true;
									}
								}
							}
						}

						// Falling below the map floor kills the hero.
						if (playerZ < 0) {
							playerZ = 0;
							jumping = false;
							BogorsCastle.health = 0;
							player.setSequence(6, 0);
						}

						// Wall test for a footprint of ±100 around the hero, at one and two tiles
						// above the feet. On the ground only the centre tile is checked one level
						// up, while in the air all four corners are checked. The valid flags keep
						// every index inside tileMap.
						int footZ = playerZ / 1000;
						int minX = (playerX - 100) / 1000;
						int maxX = (playerX + 100) / 1000;
						int minY = (playerY - 100) / 1000;
						int maxY = (playerY + 100) / 1000;
						int z1 = footZ + 1;
						int z2 = footZ + 2;
						boolean tileXValid;
						boolean tileYValid;
						boolean minXValid;
						boolean maxXValid;
						boolean minYValid;
						boolean maxYValid;
						boolean z1Valid;
						boolean z2Valid;
						boolean footZValid;

						if (tileX >= 0 && tileX < mapSize[0]) {
							tileXValid = true;
						} else {
							tileXValid = false;
						}

						if (tileY >= 0 && tileY < mapSize[1]) {
							tileYValid = true;
						} else {
							tileYValid = false;
						}

						if (minX >= 0 && minX < mapSize[0]) {
							minXValid = true;
						} else {
							minXValid = false;
						}

						if (maxX >= 0 && maxX < mapSize[0]) {
							maxXValid = true;
						} else {
							maxXValid = false;
						}

						if (minY >= 0 && minY < mapSize[1]) {
							minYValid = true;
						} else {
							minYValid = false;
						}

						if (maxY >= 0 && maxY < mapSize[1]) {
							maxYValid = true;
						} else {
							maxYValid = false;
						}

						if (z1 >= 0 && z1 < mapSize[2]) {
							z1Valid = true;
						} else {
							z1Valid = false;
						}

						if (z2 >= 0 && z2 < mapSize[2]) {
							z2Valid = true;
						} else {
							z2Valid = false;
						}

						if (footZ >= 0 && footZ < mapSize[2]) {
							footZValid = true;
						} else {
							footZValid = false;
						}

						//Wandkollision in Kopf- und Körperhöhe
						if (stuckFrames < 3 && ((jumping ? minXValid
								&& minYValid && z1Valid && (tileMap[z1][minY][minX] & 0x1f) != 0 || minXValid && maxYValid && z1Valid
								&& (tileMap[z1][maxY][minX] & 0x1f) != 0 || maxXValid && maxYValid && z1Valid
								&& (tileMap[z1][maxY][maxX] & 0x1f) != 0 || maxXValid && minYValid && z1Valid
								&& (tileMap[z1][minY][maxX] & 0x1f) != 0 : tileXValid && tileYValid && z1Valid
								&& (tileMap[footZ + 1][tileY][tileX] & 0x1f) != 0) || minXValid && minYValid && z2Valid
								&& (tileMap[z2][minY][minX] & 0x1f) != 0 || minXValid && maxYValid && z2Valid
								&& (tileMap[z2][maxY][minX] & 0x1f) != 0 || maxXValid && maxYValid && z2Valid
								&& (tileMap[z2][maxY][maxX] & 0x1f) != 0 || maxXValid && minYValid && z2Valid
								&& (tileMap[z2][minY][maxX] & 0x1f) != 0)) {

							// Undoes the x and y move but keeps z. In the air, it also stops
							// horizontal speed and the held key. On the ground, it ends the
							// remaining slices instead.
							playerX = oldX;
							playerY = oldY;

							if (jumping) {
								velocityX = 0;
								velocityY = 0;
								lastKey = 0;
								stuckFrames++;
							} else {
								blocked = true;
							}
						} else {
							stuckFrames = 0;
							onPlayerMoved(playerX, playerY);
							onTileChanged();
						}

						for (int slot = 0; slot < startingCount; slot++) {
							byte enemy = activeIndices[slot];

							// A live enemy, or a door not yet opened, within 500 in x and y and
							// 3000 in z blocks the hero's x and y move.
							if (enemyState[enemy] != 1 && enemyState[enemy] != 3 && inRange(500,
									3000, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1], playerZ,
									enemyPos[enemy][2])) {
								playerX = oldX;
								playerY = oldY;

								if (enemyData[enemy][0] == 8 || enemyData[enemy][0] == 9) {

									// With column 7 set to -1, a door opens with any key.
									// Otherwise it needs its linked item in state 2, meaning
									// picked up. Opening always uses one key, sets state 3 so the
									// door stops blocking, and swaps the door animation between
									// sequences 8 and 9.
									if (enemyData[enemy][7] == -1 ? BogorsCastle.keys > 0 : itemState[enemyData[enemy][7]] == 2) {
										BogorsCastle.playSound(4, 1);
										enemyState[enemy] = 3;
										despawnKey(enemy);
										BogorsCastle.keys--;

										if (enemyData[enemy][0] == 8) {
											enemies.setSequence(9, enemy);
										} else {
											enemies.setSequence(8, enemy);
										}
									} else if (enemyData[enemy][6] == 1) {
										BogorsCastle.instance.showMessage("Hilf mir! Bogor trägt\n den Schlüssel bei sich.", cameraX, 2000L);

									} else {
										BogorsCastle.instance.showMessage("Du brauchst den \n passenden Schlüssel!", cameraX,
												2000L);
									}
								}
								// Reaching the goal type ends the game as a win with 2000 points.
								// The hero is set to idle, keeping its facing through sequence
								// parity.
								if (enemyData[enemy][0] == 10) {
									BogorsCastle.playSound(7, 1);
									BogorsCastle.score += 2000;
									needsRedraw = true;
									won = true;
									gameState = 2;

									player.setSequence(player.getSequence(0) % 2, 0);
									player.setSequence(17, 2);
								}
							}
						}

						for (int item = 0; item < itemCount; item++) {

							// Items are collected within 250 on every axis. The sword and shield
							// count only once, and a second one stays on the map in state 1.
							if (itemState[item] == 1 && inRange(250, 250, playerX, itemPositions[item][0], playerY,
									itemPositions[item][1], playerZ, itemPositions[item][2])) {
								BogorsCastle.playSound(8, 1);

								switch (itemSprites.getSequence(item)) {

									case 0: //Schwert
										if (!BogorsCastle.hasSword) {
											BogorsCastle.hasSword = true;

											strikeDownMaxY = 1100;
											strikeDownMinX = -100;
											strikeDownMaxX = 850;
											strikeRightMinX = -1050;

											strikeRightMinY = -650;
											strikeRightMaxY = 800;
											strikeLeftMaxX = 1300;
											strikeLeftMinY = -800;

											strikeLeftMaxY = 400;
											strikeUpMinY = -1250;
											strikeUpMinX = -750;
											strikeUpMaxX = 200;

											pendingScore += 50;
											BogorsCastle.defense++;
											BogorsCastle.attack += 3;

											needsRedraw = true;
											BogorsCastle.instance.showMessage("Du hast das Schwert\ngefunden! \n +50XP", cameraX, 2000L);
											itemState[item] = 2;
										}

										break;

									case 1: //Schild

										if (!BogorsCastle.hasShield) {
											BogorsCastle.hasShield = true;

											pendingScore += 40;
											BogorsCastle.defense += 3;
											BogorsCastle.attack++;

											needsRedraw = true;
											BogorsCastle.instance.showMessage("Du hast einen Schild\ngefunden! \n +40XP", cameraX, 2000L);
											itemState[item] = 2;
										}

										break;

									case 2: //Schlüssel
										BogorsCastle.keys++;
										pendingScore += 10;
										needsRedraw = true;
										BogorsCastle.instance.showMessage("Schlüssel gefunden!\n +10XP", cameraX, 2000L);
										itemState[item] = 2;

										break;

									case 3: //Trank
										BogorsCastle.health = BogorsCastle.maxHealth;
										pendingScore += 10;
										needsRedraw = true;
										BogorsCastle.instance.showMessage("Ein heilender Trank!", cameraX, 2000L);
										itemState[item] = 2;

										break;

									default:
										break;
								}
							}
						}

						// When an attack animation ends, the hero returns to the idle sequence
						// with the same facing, and the attack flag is cleared.
						if (sequence == 9 && player.isFinished(0)) {
							player.setSequence(0, 0);
							player.setSequence(12, 2);
							actionPending = false;
						}

						if (sequence == 10 && player.isFinished(0)) {
							player.setSequence(1, 0);
							player.setSequence(11, 2);

							actionPending = false;
						}
					}

					updateTimers();

					// When the death animation ends, the hero moves to the wait-for-key sequence 7
					// and loses a life. At zero lives the state becomes game over.
					if (sequence == 6 && player.isFinished(0)) {
						player.setSequence(17, 2);
						player.setSequence(7, 0);
						BogorsCastle.lives--;

						if (BogorsCastle.lives == 0) {
							gameState = 2; //Gameover
						}
					}

					// With no motion and no attack, a walking or jumping sequence below 6 drops to
					// idle 0 or 1 by parity, keeping the facing.
					if (!actionPending && velocityX == 0 && velocityY == 0 && velocityZ == 0 && sequence < 6) {
						if (sequence % 2 == 1) {
							player.setSequence(1, 0);
						} else {
							player.setSequence(0, 0);
						}
					}

					// Dead enemies keep their popup timer running until 3000 ms, after which paint
					// stops drawing their points.
					for (int slot = 0; slot < activeEnemyCount; slot++) {
						if (enemyShowDamage[slot] && enemyState[slot] == 1) {
							enemyDamageTime[slot] += step;

							if (enemyDamageTime[slot] > 3000) {
								enemyShowDamage[slot] = false;
							}
						}
					}

					for (int slot = 0; slot < startingCount; slot++) {
						byte enemy = activeIndices[slot];

						// The loop stops at the first slot holding a non-fighter, so any fighter
						// slots after it are not processed that update.
						if (enemy >= activeEnemyCount) {
							break;
						}

						if (enemyState[enemy] != 1) {
							enemyTimer[enemy] += step;

							boolean hit = false;

							// A swing is tested in animation frame 1 only, and only against the
							// first enemy in slot order found within 1500 in x and y and 100 in z.
							// hitOnce is set even when the zone test misses.
							if (actionPending && player.getFrameIndex(0) == 1 && !hitOnce
									&& inRange(1500, 100, playerX, enemyPos[enemy][0], playerY,
									enemyPos[enemy][1], playerZ, enemyPos[enemy][2])) {

								if (sequence == 10) {
									if (facingLeft) {
										if (playerX - enemyPos[enemy][0] > strikeDownMinX && playerX - enemyPos[enemy][0] < strikeDownMaxX
												&& playerY - enemyPos[enemy][1] < strikeDownMaxY && playerY - enemyPos[enemy][1] > 0) {
											hit = true;
										}
									} else if (playerY - enemyPos[enemy][1] > strikeRightMinY && playerY - enemyPos[enemy][1] < strikeRightMaxY
											&& playerX - enemyPos[enemy][0] > strikeRightMinX && playerX - enemyPos[enemy][0] < 0) {
										hit = true;
									}
								} else if (sequence == 9) {
									if (facingLeft) {
										if (playerY - enemyPos[enemy][1] > strikeLeftMinY && playerY - enemyPos[enemy][1] < strikeLeftMaxY
												&& playerX - enemyPos[enemy][0] < strikeLeftMaxX && playerX - enemyPos[enemy][0] > 0) {
											hit = true;
										}
									} else if (playerX - enemyPos[enemy][0] > strikeUpMinX && playerX - enemyPos[enemy][0] < strikeUpMaxX
											&& playerY - enemyPos[enemy][1] > strikeUpMinY && playerY - enemyPos[enemy][1] < 0) {
										hit = true;
									}
								}

								if (hit) {
									int damage = 0;

									switch (enemyData[enemy][0]) {

										case 0:
											// Type 0 takes a random 0 to attack-1. With attack 2,
											// a hit does 0 or 1, and 0 shows nothing. The other
											// types subtract a random armour roll, so weak hits
											// often do nothing.
											damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack;

											if (damage > 0) {
												enemyHealth[enemy] -= damage;
												enemyShowDamage[enemy] = true;
												enemyDamageText[enemy] = String.valueOf(damage);
												enemyDamageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;

												if (enemyHealth[enemy] < 1) {
													enemyState[enemy] = 1;
													pendingScore += 30;
													needsRedraw = true;
													// A killed enemy hands its slot to its successor,
													// and its linked item, if any, appears by being set
													// to state 1.
													despawnEnemy(enemy);

													if (enemyData[enemy][7] != -1) {
														itemState[enemyData[enemy][7]] = 1;
													}
												}
											}

											break;

										case 2:
											damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack
													- Math.abs(BogorsCastle.random.nextInt()) % 6;

											if (damage > 0) {
												enemyHealth[enemy] -= damage;
												enemyShowDamage[enemy] = true;
												enemyDamageText[enemy] = String.valueOf(damage);
												enemyDamageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;

												if (enemyHealth[enemy] < 1) {
													enemyState[enemy] = 1;
													pendingScore += 80;
													needsRedraw = true;
													despawnEnemy(enemy);

													if (enemyData[enemy][7] != -1) {
														itemState[enemyData[enemy][7]] = 1;
													}
												}
											}
											break;

										case 4: //BOGOR
											damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack
													- Math.abs(BogorsCastle.random.nextInt()) % 6;

											if (damage > 0) {
												enemyHealth[enemy] -= damage;
												enemyShowDamage[enemy] = true;
												enemyDamageText[enemy] = String.valueOf(damage);
												enemyDamageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;

												if (enemyHealth[enemy] < 1) {
													enemyState[enemy] = 1;

													pendingScore += 1000;
													needsRedraw = true;

													BogorsCastle.instance.showMessage("Bogor ist tot! \n Befreie die Prinzessin!", cameraX, 2000L);

													despawnEnemy(enemy);

													if (enemyData[enemy][7] != -1) {
														itemState[enemyData[enemy][7]] = 1;
													}
												}
											}
											break;

										case 6:
											damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack
													- Math.abs(BogorsCastle.random.nextInt()) % 4;

											if (damage > 0) {
												BogorsCastle.playSound(1, 1);
												enemyHealth[enemy] -= damage;
												enemyShowDamage[enemy] = true;
												enemyDamageText[enemy] = String.valueOf(damage);
												enemyDamageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;

												if (enemyHealth[enemy] < 1) {
													enemyState[enemy] = 1;
													pendingScore += 50;
													needsRedraw = true;
													despawnEnemy(enemy);

													if (enemyData[enemy][7] != -1) {
														itemState[enemyData[enemy][7]] = 1;
													}
												}
											}
											break;

										default:
											break;
									}
								}

								hitOnce = true;
							}

							if (enemyShowDamage[enemy]) {
								enemyDamageTime[enemy] += step;

								if (enemyDamageTime[enemy] > 300) {
									enemyShowDamage[enemy] = false;
									enemyDamageTime[enemy] = 0;
								}
							}

							// When a one-shot enemy animation ends, it goes back to the base
							// sequence given by the enemy's type.
							if (enemies.isFinished(enemy)) {
								enemies.setSequence(enemyData[enemy][0], enemy);
							}

							// Movement per update slice, not per second. Type 0 moves 170 each
							// slice, 2 moves 130, 6 moves 100, and all others move 200.
							int speed = enemyData[enemy][0] == 0 ? 170 : enemyData[enemy][0] == 2 ? 130 : enemyData[enemy][0] == 6 ? 100 : 200; //Geschwindigkeit

							switch (enemyState[enemy]) {

								case 0: //Angriff
									// Faces the player along whichever axis is farther apart.
									int axis = Math.abs(enemyPos[enemy][0] - playerX) > Math.abs(enemyPos[enemy][1] - playerY) ? 0 : 1;
									enemyFacing[enemy] = ((axis == 1 ? playerY : playerX) - enemyPos[enemy][axis]) < 0; //Gegner zum Spieler gewandt
									int playerDamage = 0;

									switch (enemyData[enemy][0]) {

										case 0:
											// Attacks every 1000 ms, or 800 for type 4.
											// Subtracting the period keeps the leftover time.
											// Before striking, the enemy steps 300 toward the
											// player along its own axis if it is farther than 850
											// (700 for other types).
											if (enemyTimer[enemy] > 1000) {
												enemyTimer[enemy] -= 1000;

												if (Math.abs(enemyPos[enemy][enemyData[enemy][6] % 2]
														- (enemyData[enemy][6] % 2 == 0 ? playerX : playerY)) > 850) {
													enemyPos[enemy][enemyData[enemy][6] % 2] += (enemyFacing[enemy] ? -300 : 300);
												}

												enemies.setSequence(1, enemy);
												BogorsCastle.playSound(0, 1);
												enemyChasing[enemy] = true;

												if (inRange(1000, 100, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1],
														playerZ, enemyPos[enemy][2])) {
													// Damage is a random attack minus a random 0 to
													// defense. With defense 1, type 0 gives -1 to 1, so
													// at most 1 damage.
													playerDamage = Math.abs(BogorsCastle.random.nextInt()) % 2
															- Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defense + 1);
												}
											}

											break;

										case 2:
											if (enemyTimer[enemy] > 1000) {
												enemyTimer[enemy] -= 1000;

												if (Math.abs(enemyPos[enemy][enemyData[enemy][6] % 2]
														- (enemyData[enemy][6] % 2 == 0 ? playerX : playerY)) > 700) {
													enemyPos[enemy][enemyData[enemy][6] % 2] += (enemyFacing[enemy] ? -300 : 300);
												}

												enemies.setSequence(3, enemy);
												BogorsCastle.playSound(2, 1);
												enemyChasing[enemy] = true;

												if (inRange(1000, 100, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1],
														playerZ, enemyPos[enemy][2])) {
													playerDamage = Math.abs(BogorsCastle.random.nextInt()) % 7
															- Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defense + 1);
												}
											}
											break;

										case 4: //Bogor
											if (enemyTimer[enemy] > 800) {
												enemyTimer[enemy] -= 800;

												if (Math.abs(enemyPos[enemy][enemyData[enemy][6] % 2]
														- (enemyData[enemy][6] % 2 == 0 ? playerX : playerY)) > 700) {
													enemyPos[enemy][enemyData[enemy][6] % 2] += (enemyFacing[enemy] ? -300 : 300);
												}

												enemies.setSequence(5, enemy);
												BogorsCastle.playSound(5, 1);
												enemyChasing[enemy] = true;

												if (inRange(1000, 100, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1],
														playerZ, enemyPos[enemy][2])) {
													playerDamage = Math.abs(BogorsCastle.random.nextInt()) % 10
															- Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defense + 1);
												}
											}
											break;

										case 6:
											if (enemyTimer[enemy] > 1000) {
												enemyTimer[enemy] -= 1000;
												if (Math.abs(enemyPos[enemy][enemyData[enemy][6] % 2]
														- (enemyData[enemy][6] % 2 == 0 ? playerX : playerY)) > 700) {
													enemyPos[enemy][enemyData[enemy][6] % 2] += (enemyFacing[enemy] ? -300 : 300);
												}

												enemies.setSequence(7, enemy);
												BogorsCastle.playSound(3, 1);
												enemyChasing[enemy] = true;

												if (inRange(1000, 100, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1],
														playerZ, enemyPos[enemy][2])) {
													playerDamage = Math.abs(BogorsCastle.random.nextInt()) % 5
															- Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defense + 1);
												}
											}

											break;

										default:
											break;
									}

									if (playerDamage > 0) {
										BogorsCastle.health -= playerDamage;
										needsRedraw = true;
										showingDamage = true;
										damageText = String.valueOf(playerDamage);
										damageFrame = Math.abs(BogorsCastle.random.nextInt()) % 4;

										if (BogorsCastle.health < 1) {
											BogorsCastle.health = 0;
											player.setSequence(6, 0);
											// An enemy that kills the hero moves to state 4, which
											// no case handles, so it stops acting until respawn.
											enemyState[enemy] = 4;
										}
									}

									if (!inRange(1500, 100, playerX, enemyPos[enemy][0], playerY,
											enemyPos[enemy][1], playerZ, enemyPos[enemy][2])) {
										// Once the player leaves the 1500 range, the enemy waits
										// (state 5), facing toward its start tile along its axis,
										// before returning home.
										enemyState[enemy] = 5;
										enemyFacing[enemy] = enemyPos[enemy][enemyData[enemy][6] % 2]
												> enemyData[enemy][enemyData[enemy][6] % 2 + 2] * 1000;

										enemyTimer[enemy] = 0;

										enemies.setSequence(enemyData[enemy][0], enemy);
									}

									break;

								case 2: //Patrouille

									if (inRange(1500, 100, playerX, enemyPos[enemy][0], playerY,
											enemyPos[enemy][1], playerZ, enemyPos[enemy][2])) {
										enemyState[enemy] = 0;
										// The timer starts at 800, so a 1000 ms attacker strikes
										// after a further 200 ms or more, and Bogor strikes on the
										// next slice.
										enemyTimer[enemy] = 800;
									} else {
										// Axis values above 1 mean the enemy stands still until
										// the player comes near.
										if (enemyData[enemy][6] > 1) {
											break;
										}

										switch (enemyRoutes[enemyData[enemy][5]][enemyRouteStep[enemy]]) {

											// Codes 0 and 1 move until the route timer reaches
											// 1000 or 2000 by adding speed each slice. With speed
											// 170 that is 6 moves, 1020 in total, before the next
											// code.
											case 0:
												if (enemyRouteTimer[enemy] < 1000) {
													enemyPos[enemy][enemyData[enemy][6]] += (enemyFacing[enemy] ? -speed : speed);

													enemyRouteTimer[enemy] += speed;
												} else {
													enemyRouteTimer[enemy] = 0;

													if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
														enemyRouteStep[enemy]++;
													} else {
														enemyRouteStep[enemy] = 0;
													}
												}
												break;

											case 1:
												if (enemyRouteTimer[enemy] < 2000) {
													enemyPos[enemy][enemyData[enemy][6]] += (enemyFacing[enemy] ? -speed : speed);

													enemyRouteTimer[enemy] += speed;
												} else {
													enemyRouteTimer[enemy] = 0;

													if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
														enemyRouteStep[enemy]++;
													} else {
														enemyRouteStep[enemy] = 0;
													}
												}
												break;

											case 2: //Side Switch
												enemyFacing[enemy] = !enemyFacing[enemy];

												if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
													enemyRouteStep[enemy]++;
												} else {
													enemyRouteStep[enemy] = 0;
												}

												break;

											case 3:

												// Code 3 turns around, waits at least 200 ms (the
												// first slice only adds 1), then turns back and
												// moves on.
												if (enemyRouteTimer[enemy] < 200) {
													if (enemyRouteTimer[enemy] == 0) {
														enemyFacing[enemy] = !enemyFacing[enemy];
														enemyRouteTimer[enemy]++;
													} else {
														enemyRouteTimer[enemy] += step;
													}
												} else {
													enemyRouteTimer[enemy] = 0;
													enemyFacing[enemy] = !enemyFacing[enemy];

													if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
														enemyRouteStep[enemy]++;
													} else {
														enemyRouteStep[enemy] = 0;
													}
												}

												break;

											case 4: //Wartend
												enemyRouteTimer[enemy] += step;

												if (enemyRouteTimer[enemy] >= 500) {
													enemyRouteTimer[enemy] = 0;

													if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
														enemyRouteStep[enemy]++;
													} else {
														enemyRouteStep[enemy] = 0;
													}
												}

												break;

											case 5:

												// Code 5 starts the type's second sequence once and
												// advances when the base sequence is restored, which
												// happens when the enemy's sequence becomes even
												// again.
												if (enemyRouteTimer[enemy] == 0) {
													enemyRouteTimer[enemy] = 1;

													enemies.setSequence(enemyData[enemy][0] + 1, enemy);
												}

												if (enemies.getSequence(enemy) % 2 == 0) {
													if (enemyRouteStep[enemy] + 1 < enemyRoutes[enemyData[enemy][5]].length) {
														enemyRouteStep[enemy]++;
													} else {
														enemyRouteStep[enemy] = 0;
													}
												}

												break;

											default:
												break;
										}
									}

									break;

								case 3: //Rückkehr zum Startpunkt
									if (inRange(1500, 100, playerX, enemyPos[enemy][0], playerY, enemyPos[enemy][1],
											playerZ, enemyPos[enemy][2])) {

										enemyState[enemy] = 0;
										enemyTimer[enemy] = 800;
									} else {
										// Home is reached inside the band from 450 to 550 around
										// the start tile, approached from the side it is facing.
										// Patrol then restarts from the first route code with the
										// original facing.
										enemyPos[enemy][enemyData[enemy][6] % 2] += (enemyFacing[enemy] ? -speed : speed);

										boolean reachedHome;

										if (enemyFacing[enemy]) {
											reachedHome = enemyPos[enemy][enemyData[enemy][6] % 2] < enemyData[enemy][enemyData[enemy][6] % 2 + 2] * 1000 + 550;
										} else {
											reachedHome = enemyPos[enemy][enemyData[enemy][6] % 2] > enemyData[enemy][enemyData[enemy][6] % 2 + 2] * 1000 + 450;
										}

										if (reachedHome) {
											enemyRouteStep[enemy] = 0;
											enemyFacing[enemy] = enemyData[enemy][1] == 1;

											enemyState[enemy] = 2;
											enemyRouteTimer[enemy] = 0;
										}
									}

									break;

								case 5: //kurz warten, dann zurückkehren
									if (enemyTimer[enemy] > 1500) {
										enemyState[enemy] = 3;
									}

									break;

								case 6:
									axis = Math.abs(enemyPos[enemy][0] - playerX) > Math.abs(enemyPos[enemy][1] - playerY) ? 0 : 1;
									enemyFacing[enemy] = ((axis == 1 ? playerY : playerX) - enemyPos[enemy][axis]) < 0;
									break;

								default:
									break;
							}
						}
					}
				}

				//Zeichenreihenfolge bestimmen
				int playerEntry = 0;
				// The hero's cell is clamped into the map so the grid lookup stays in range even
				// while falling outside it.
				int cellX = playerX / 1000;
				int cellY = playerY / 1000;

				if (cellX < 0) {
					cellX = 0;
				}

				if (cellX >= mapSize[0]) {
					cellX = mapSize[0] - 1;
				}

				if (cellY < 0) {
					cellY = 0;
				}

				if (cellY >= mapSize[1]) {
					cellY = mapSize[1] - 1;
				}

				renderOrder[playerEntry] = renderOrderGrid[cellX][cellY];

				for (int slot = 0; slot < itemCount; slot++) {
					renderOrder[slot + 1] = renderOrderGrid[itemData[slot][2]][itemData[slot][3]];
				}

				for (int slot = 0; slot < startingCount; slot++) {
					// Enemy cells are taken at x + 250 and y - 250, shifting which cell an enemy
					// sorts with.
					renderOrder[slot + itemCount + 1] = renderOrderGrid[(enemyPos[activeIndices[slot]][0] + 250) / 1000][(enemyPos[activeIndices[slot]][1] - 250) / 1000];
				}

				int playerOrder = renderOrder[0];

				// Selection sort by key, marking each taken entry with 100000. On equal keys the
				// lower index wins, so the hero (index 0) comes first among entries in its cell.
				for (int rank = 0; rank < renderOrder.length; rank++) {
					int minOrder = 100000;
					int minIndex = -1;

					for (int k = 0; k < renderOrder.length; k++) {
						if (renderOrder[k] < minOrder) {
							minOrder = renderOrder[k];
							minIndex = k;
						}
					}

					sortedRenderList[rank + 1][0] = minIndex;
					sortedRenderList[rank + 1][1] = minOrder;
					renderOrder[minIndex] = 100000;
				}

				int rank = 1;

				// Within the hero's cell, an enemy or item whose y is greater than the hero's is
				// swapped one place earlier, so it draws before the hero. Enemies look up the
				// position row given by the entry index minus (itemCount + 1).
				while (sortedRenderList[rank][0] != -1 && sortedRenderList[rank][1] <= playerOrder) {
					if (sortedRenderList[rank][1] == playerOrder) {
						if (sortedRenderList[rank][0] == 0) {
							if (rank == sortedRenderList.length - 1) {
								break;
							}

							rank++;
							continue;

						} else if (sortedRenderList[rank][0] > itemCount) {
							if (enemyPos[sortedRenderList[rank][0] - (itemCount + 1)][1] > playerY) {
								int tempIndex = sortedRenderList[rank][0];
								sortedRenderList[rank][0] = sortedRenderList[rank - 1][0];
								sortedRenderList[rank - 1][0] = tempIndex;
								int tempOrder = sortedRenderList[rank][1];

								sortedRenderList[rank][1] = sortedRenderList[rank - 1][1];
								sortedRenderList[rank - 1][1] = tempOrder;
							}

						} else if (itemData[sortedRenderList[rank][0] - 1][3] * 1000 + 500 > playerY) {
							int tempIndex = sortedRenderList[rank][0];

							sortedRenderList[rank][0] = sortedRenderList[rank - 1][0];
							sortedRenderList[rank - 1][0] = tempIndex;
							int tempOrder = sortedRenderList[rank][1];

							sortedRenderList[rank][1] = sortedRenderList[rank - 1][1];
							sortedRenderList[rank - 1][1] = tempOrder;
						}
					}

					rank++;
				}

				// x velocity takes precedence in deciding facing. Negative y counts as left and
				// positive y as right.
				if (velocityX > 0) {
					facingLeft = false;

				} else if (velocityX < 0) {
					facingLeft = true;

				} else if (velocityY < 0) {
					facingLeft = true;

				} else if (velocityY > 0) {
					facingLeft = false;
				}

				// The clock advances by the full gap even if a blocked move ended the slices
				// early.
				lastTime = elapsedTime;
				break;

			default:
				break;
		}

		updating = false;
		return true;
	}

	/**
	 * Replaces the first slot holding this enemy with its successor from column 8. With -1, the
	 * dead enemy stays in its slot and is skipped by the state checks.
	 */
	private void despawnEnemy(int enemy) {
		int slot = 0;

		if (enemyData[enemy][8] == -1) {
			return;
		}

		while (slot < activeIndices.length) { //Eintrag durch Nachfolger ersetzen

			if (activeIndices[slot] == enemy) {
				activeIndices[slot] = enemyData[enemy][8];
				break;
			}

			slot++;
		}
	}

	private void despawnKey(int enemy) {
		int slot = 0;

		if (enemyData[enemy][8] == -1) {
			return;
		}

		while (slot < activeIndices.length) {
			// Searches for the slot holding the index one above the door's and replaces it with
			// the door's successor.
			if (activeIndices[slot] == enemy + 1) {
				activeIndices[slot] = enemyData[enemy][8];

				break;
			}

			slot++;
		}
	}

	/**
	 * A box test with strict bounds: x and y must each differ by less than rangeXY, and z by less
	 * than rangeZ.
	 */
	private boolean inRange(int rangeXY, int rangeZ, int x1, int x2, int y1, int y2,
			int z1, int z2) {

		return Math.abs(x1 - x2) < rangeXY
			&& Math.abs(y1 - y2) < rangeXY
			&& Math.abs(z1 - z2) < rangeZ;
	}

	/**
	 * Height of a tile's surface at offsets 0 to 999 inside the tile, clamped to 1 to 999. Shapes
	 * 0 to 3 are single ramps, 8 to 15 mix two slopes, and any other shape is flat at full height
	 * (999). For example, shape 0 at offsetY 250 gives 750, and shape 9 at (300, 400) gives 1300,
	 * clamped to 999.
	 */
	private int surfaceHeight(int offsetX, int offsetY, int shape) {
		int height;

		switch (shape) {
			case 0:
				height = 1000 - offsetY;
				break;

			case 1:
				height = 1000 - offsetX;
				break;

			case 2:
				height = offsetY;
				break;

			case 3:
				height = offsetX;
				break;

			case 8:
				height = 1000 - offsetX + offsetY;
				break;

			case 9:
				height = 2000 - offsetX - offsetY;
				break;

			case 10:
				height = offsetX + 1000 - offsetY;
				break;

			case 11:
				height = offsetX + offsetY;
				break;

			case 12:
				height = offsetY - offsetX;
				break;

			case 13:
				height = 1000 - offsetY - offsetX;
				break;

			case 14:
				height = offsetX - offsetY;
				break;

			case 15:
				height = offsetX + offsetY - 1000;
				break;

			default:
				height = 1000;
				break;
		}

		if (height < 1) {
			height = 1;
		}
		if (999 < height) {
			return 999;
		}
		return height;
	}

	public final void run() {
		repaint();
	}

	/**
	 * Handles one key. step is the slice length in milliseconds from update, or -1 from
	 * keyPressed, which gives a fixed impulse of 1000.
	 */
	protected final void handleKey(int button, int step) {

		int key = button;

		// Maps direction and fire codes from the platform keys to number keys, so the checks below
		// only test number keys.
		switch (button) {
			case -5:
			case 141:
				key = Canvas.KEY_NUM5;
				break;

			case -4:
			case 142:
				key = Canvas.KEY_NUM6;
				break;

			case -3:
			case 140:
				key = Canvas.KEY_NUM4;
				break;

			case -2:
			case 138:
				key = Canvas.KEY_NUM8;
				break;

			case -1:
			case 144:
				key = Canvas.KEY_NUM2;
				break;

			case 137:
				key = Canvas.KEY_NUM7;
				break;

			case 139:
				key = Canvas.KEY_NUM9;
				break;

			case 143:
				key = Canvas.KEY_NUM1;
				break;

			case 145:
				key = Canvas.KEY_NUM3;
				break;

			default:
				break;
		}

		// The pound key toggles sound in every state except pause and does nothing else.
		if (key == Canvas.KEY_POUND && gameState != 3) {
			BogorsCastle.soundEnabled = !BogorsCastle.soundEnabled;
			BogorsCastle.instance.showMessage(BogorsCastle.soundEnabled ? "Sound ein." : "Sound aus.", cameraX, 2000L);
			return;
		}

		// elapsedTime stops at game over, so after three seconds any key leaves to name entry (if
		// no name is set) or to the score list.
		if (gameState == 2 && System.currentTimeMillis() - pausedTime - elapsedTime
				> 3000L) {
			if (BogorsCastle.playerName == null) {
				running = false;

				BogorsCastle.stateMachine.setState("Name");

			} else {
				running = false;

				((ScoreScreen) BogorsCastle.stateMachine.getState("Score")).loadScores();

				BogorsCastle.stateMachine.setState("Score");
			}
		}

		switch (player.getSequence(0)) {

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:

				if (gameState == 1 || gameState == 5) {
					if (key == Canvas.KEY_NUM4 || key == -3) {
						// With a 100 ms slice, straight keys add 18000 * 100 / 1000 = 1800.
						// Sequences 2 and 3 walk and 4 and 5 jump, and each pair encodes the two
						// facings by parity.
						int speed = step >= 0 ? 18000 * step / 1000 : 1000;

						velocityX -= speed;

						if (jumping) {
							player.setSequence(4, 0);

						} else {
							player.setSequence(2, 0);
						}

					} else if (key == Canvas.KEY_NUM6 || key == -4) {

						int speed = step >= 0 ? 18000 * step / 1000 : 1000;

						velocityX += speed;

						if (jumping) {
							player.setSequence(5, 0);

						} else {
							player.setSequence(3, 0);
						}
					} else if (key == Canvas.KEY_NUM2 || key == -1) {
						int speed = step >= 0 ? 18000 * step / 1000 : 1000;

						velocityY += speed;

						if (jumping) {
							player.setSequence(4, 0);

						} else {
							player.setSequence(2, 0);
						}

					} else if (key == Canvas.KEY_NUM8 || key == -2) {
						int speed = step >= 0 ? 18000 * step / 1000 : 1000;
						velocityY -= speed;
						if (jumping) {
							player.setSequence(5, 0);

						} else {
							player.setSequence(3, 0);
						}

					} else if (key == Canvas.KEY_NUM9) {

						// Diagonals divide by 1333 and push both axes, each by 18000 * 100 / 1333
						// = 1350 for a 100 ms slice.
						int speed = step >= 0 ? 18000 * step / 1333 : 1000;
						velocityX += speed;
						velocityY -= speed;

						if (jumping) {
							player.setSequence(5, 0);

						} else {
							player.setSequence(3, 0);
						}
					} else if (key == Canvas.KEY_NUM7) {

						int speed = step >= 0 ? 18000 * step / 1333 : 1000;
						velocityX -= speed;
						velocityY -= speed;

						if (jumping) {
							player.setSequence(5, 0);

						} else {
							player.setSequence(3, 0);
						}

					} else if (key == Canvas.KEY_NUM3) {
						int speed = step >= 0 ? 18000 * step / 1333 : 1000;
						velocityX += speed;
						velocityY += speed;

						if (jumping) {
							player.setSequence(4, 0);
						} else {
							player.setSequence(2, 0);
						}

					} else if (key == Canvas.KEY_NUM1) {
						int speed = step >= 0 ? 18000 * step / 1333 : 1000;
						velocityX -= speed;
						velocityY += speed;

						if (jumping) {
							player.setSequence(4, 0);

						} else {
							player.setSequence(2, 0);
						}

					} else if (!jumping && !actionPending) {
						// In normal mode, fire jumps upward at 10000. In combat mode it starts
						// attack 9 from an even sequence or 10 from an odd one, and clears hitOnce
						// for the new swing.
						if (key == Canvas.KEY_NUM5 || key == -1) {
							if (gameState != 5) { //keine Attacke
								velocityZ = 10000;
								jumping = true;
								fallStartZ = playerZ;

								if (player.getSequence(0) % 2 == 1) {
									player.setSequence(5, 0);

								} else {
									player.setSequence(4, 0);
								}

							} else {
								if (player.getSequence(0) == 0 || player.getSequence(0) == 2) {
									player.setSequence(9, 0);
								}

								if (player.getSequence(0) == 1 || player.getSequence(0) == 3) {
									player.setSequence(10, 0);
								}

								actionPending = true;
								hitOnce = false;
							}
						}
					}
				}
				break;

			// After death, any key respawns the hero at the checkpoint with full health, snaps the
			// camera, and sends every living fighter back to its start in patrol.
			case 7:

				if (gameState != 2) {
					velocityX = 0;
					velocityY = 0;
					velocityZ = 0;

					playerX = respawnX;
					playerY = respawnY;
					playerZ = respawnZ;

					BogorsCastle.health = BogorsCastle.maxHealth;
					needsRedraw = true;

					xHistoryIndex = -1;
					yHistoryIndex = -1;

					player.setSequence(0, 0);
					gameState = 1;
					player.setSequence(17, 2);
					actionPending = false;

					for (int enemy = 0; enemy < activeEnemyCount; enemy++) {

						if (enemyState[enemy] == 1) {
							continue;
						}

						for (int axis = 0; axis < 2; axis++) {
							enemyPos[enemy][axis] = enemyData[enemy][axis + 2] * 1000 + 500;
						}

						enemyPos[enemy][2] = enemyData[enemy][4] * 1000;
						enemyState[enemy] = 2;
						enemyFacing[enemy] = enemyData[enemy][1] == 1;
						enemyShowDamage[enemy] = false;
						enemyDamageTime[enemy] = 0;
						enemyDamageOffset[enemy] = 0;
						enemyRouteStep[enemy] = 0;
						enemyRouteTimer[enemy] = 0;
					}
				}

				break;

			default:
				break;
		}

		// In combat mode, the overlay slot shows sequence 12 or 11 according to the hero's facing.
		if (gameState == 5 && !actionPending) {
			if (player.getSequence(0) % 2 == 0) {
				player.setSequence(12, 2);
			} else {
				player.setSequence(11, 2);
			}
		}

		keyHeld = false;
	}

	protected final void keyPressed(int button) {
		// Pause also works from the -6 key. The pause length is added to pausedTime on resume, so
		// the game clock skips it. Pause keys never reach handleKey.
		if (button == Canvas.KEY_STAR || button == -6) { //Pause
			switch (gameState) {
				case 1:
				case 5:

					pauseStart = System.currentTimeMillis();

					stateBeforePause = gameState;
					gameState = 3;

					firstPaint = true;

					break;

				case 3:
					pauseStart = System.currentTimeMillis() - pauseStart;
					pausedTime += pauseStart;

					gameState = stateBeforePause;
					needsRedraw = true;
					break;

				default:
					break;
			}
		} else {
			// The -7 key toggles combat mode, only on the ground and not during pause or game
			// over. While paused it toggles sound instead.
			if (button == -7 && gameState != 2 && gameState != 3) {

				if (!jumping) {

					if (gameState == 1) {
						gameState = 5;
						BogorsCastle.instance.showMessage("Kampfmodus ein!", cameraX, 2000L);

						if (BogorsCastle.hasSword) {

							if (player.getSequence(0) % 2 == 0) {
								player.setSequence(12, 2);
							} else {
								player.setSequence(11, 2);
							}
						}

					} else {
						gameState = 1;
						BogorsCastle.instance.showMessage("Kampfmodus aus!", cameraX, 2000L);

						player.setSequence(17, 2);
					}
				}
			} else if (gameState == 3 && button == -7) {
				BogorsCastle.soundEnabled = !BogorsCastle.soundEnabled;
			}

			lastKey = button;
			keyHeld = true;
			// Applies the key at once with the fixed impulse. update then repeats it for each
			// slice while lastKey holds it.
			handleKey(button, -1);
		}
	}

	protected final void keyReleased(int button) {

		// Clears the held key whichever key was released, so releasing one of two held keys stops
		// both.
		lastKey = 0;
	}

	private void updateTimers() {
		if (BogorsCastle.levelCount == 1) {
		}
	}

	private void onPlayerMoved(int playerX, int playerY) {

	}

	private void onTileChanged() {
	}

	/**
	 * Rows from the "items" resource: [0] sprite sequence, [1] initial state, [2..4] tile x, y, z.
	 */
	private byte[][] itemData;
	private int[][] itemPositions;
	private int[] pressedKeys;

	/**
	 * Gates paint and update. hide and loadLevel step 10 clear it, reset sets it, and leaving
	 * after game over clears it.
	 */
	private boolean running;
	private boolean won;

	/**
	 * Item screen points precomputed by reset.
	 */
	private int[] itemScreenX;
	private int[] itemScreenY;
	private boolean initialized;
	private Sprite itemSprites;
	private int itemCount;
	private byte[] itemState;
	/**
	 * Trigger tiles from "melodyEvents", one row per trigger with tile x, y and z.
	 */
	private byte[][] triggers;
	private boolean[] triggerPending;

}
