/*
 * Turns level text into a hexagonal board and runs a bubble shooter on a SurfaceView. The view
 * parses all levels once and hands them to a GameThread, which owns the board, the launcher
 * bubbles, the sounds and the board-to-screen mapping. Touches and surface callbacks on the UI
 * thread, and the frame loop on the worker thread, all go through that thread object's
 * synchronized methods, the only lock on game state. Game logic runs in fixed board units (a
 * bubble is 32 wide, the board 256 by about 397), scaled and centred on whatever surface size
 * arrives. Subclasses plug in through preferencesName, newThread and the GameThread hooks.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalnovex.game.candypuzzlebobble.share.RandomSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The puzzle game. The board has 12 rows, 8 cells on even rows and 7 on odd rows set half a
 * bubble in; the launcher sits under the last row, bottom centre, with the next bubble beside it.
 * Levels are text: one line a row from the top, a digit 0-7 a bubble of that colour, '-' an empty
 * cell (spaces are ignored), a blank line between levels. Level n plays the level at n modulo
 * their count. Its GameThread runs the game while the surface exists.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int ROWS = 12;
	public static final int COLUMNS = 8;

	// The board in its own units: a bubble is DIAMETER wide
	static final float DIAMETER = 32;
	static final float RADIUS = DIAMETER / 2;
	/**
	 * Rows are packed at sqrt(3)/2 of a diameter, about 27.7 units, so a bubble on an odd row
	 * rests in the gap between two bubbles above it.
	 */
	static final float ROW_HEIGHT = DIAMETER * 0.866f;
	static final float WIDTH = COLUMNS * DIAMETER;
	static final float LAUNCH_X = WIDTH / 2;
	/**
	 * The last row's centre is at about 320.8 and the launcher at about 364.5, more than a
	 * diameter apart, so the waiting bubble never overlaps the board.
	 */
	static final float LAUNCH_Y = RADIUS + ROWS * ROW_HEIGHT + RADIUS;
	static final float HEIGHT = LAUNCH_Y + DIAMETER;
	// Distance a flying bubble moves in one frame, in SUBSTEPS steps
	static final float SPEED = 12;
	static final int SUBSTEPS = 4;
	static final long FRAME_MILLIS = 16;

	static final String SHOTS_KEY = "shootNumberOfSkipChanceKey";

	/**
	 * The index is the bubble type: level digits, Bubble types and saved board values all index
	 * this array, so its length caps the colours at 8.
	 */
	private static final int[] BUBBLE_IMAGES = {
			R.drawable.bubble_0, R.drawable.bubble_1, R.drawable.bubble_2, R.drawable.bubble_3,
			R.drawable.bubble_4, R.drawable.bubble_5, R.drawable.bubble_6, R.drawable.bubble_7 };

	private GameThread thread;

	/**
	 * Inflated from a layout: plays the shipped levels from the level stored under "level".
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// preferencesName is a virtual call made during construction, so an override must return a
		// constant, as ArcadeGameView's does; each name keeps its own stored level.
		init(readLevels(context), context.getSharedPreferences(preferencesName(), 0).getInt("level", 0));
	}

	/**
	 * Plays the levels that an outside level editor hands in.
	 */
	public GameView(Context context, byte[] levels, int startingLevel) {
		super(context);
		init(levels, startingLevel);
	}

	private void init(byte[] levels, int startingLevel) {
		getHolder().addCallback(this);
		setFocusable(true);
		// newThread also runs during the superclass constructor, before a subclass's own fields
		// are set, so overrides may use only their arguments.
		thread = newThread(parseLevels(levels), startingLevel);
	}

	protected String preferencesName() {
		return "puzzle_bubble";
	}

	protected GameThread newThread(List<int[][]> levels, int startingLevel) {
		return new GameThread(levels, startingLevel);
	}

	public GameThread getThread() {
		return thread;
	}

	public void release() {
		// The worker is joined first, so no frame can play a sound on the pool after it is
		// released.
		thread.stop();
		thread.sounds.release();
	}

	private static byte[] readLevels(Context context) {
		// The whole asset is read into memory; if it is missing, the game stops with an
		// IllegalStateException, since there is nothing to play.
		try (InputStream in = context.getAssets().open("levels.txt")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("levels.txt is missing", e);
		}
	}

	static List<int[][]> parseLevels(byte[] bytes) {
		List<int[][]> levels = new ArrayList<int[][]>();
		int[][] level = null;
		int row = 0;
		// Splits on '\n' only; a trailing '\r' is removed with the other whitespace below.
		for (String line : new String(bytes).split("\n")) {
			String cells = line.replaceAll("\\s", "");
			// A whitespace-only line ends the current level, so several blank lines in a row still
			// separate just two levels.
			if (cells.isEmpty()) {
				level = null;
				continue;
			}
			if (level == null) {
				// Every cell starts as -1 (empty), so short lines, missing rows and the unused
				// eighth cell of odd rows stay empty.
				level = new int[ROWS][COLUMNS];
				for (int[] r : level) {
					Arrays.fill(r, -1);
				}
				levels.add(level);
				row = 0;
			}
			// Characters beyond a row's width and rows past the twelfth are dropped; for example,
			// '--1--1-' on row 1 puts colour 1 at columns 2 and 5.
			for (int c = 0; row < ROWS && c < columns(row) && c < cells.length(); c++) {
				char ch = cells.charAt(c);
				// Any other character, such as '-', '8' or 'x', still takes up its column but
				// leaves it empty.
				if (ch >= '0' && ch < '0' + BUBBLE_IMAGES.length) {
					level[row][c] = ch - '0';
				}
			}
			row++;
		}
		return levels;
	}

	static int columns(int row) {
		return row % 2 == 0 ? COLUMNS : COLUMNS - 1;
	}

	static float cellX(int row, int column) {
		// Odd rows shift right by a radius: cellX(0, 0) is 16 and cellX(1, 0) is 32.
		return RADIUS + column * DIAMETER + (row % 2) * RADIUS;
	}

	static float cellY(int row) {
		return RADIUS + row * ROW_HEIGHT;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		thread.setSurfaceSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return thread.doTouch(event);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// After surfaceDestroyed has stopped the worker, start makes a new one, since a Thread
		// cannot be started twice.
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSurfaceSize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop joins the worker, so once this returns nothing draws to the destroyed surface.
		thread.stop();
	}

	/**
	 * The game's state and rules. A worker thread moves the game on and draws it each frame while
	 * the surface exists; update() and doDraw(Canvas) are one frame's two halves.
	 */
	public class GameThread implements Runnable {

		public static final int STATE_RUNNING = 1;
		public static final int STATE_PAUSE = 4;

		/**
		 * setLevel copies from these layouts and leaves them unchanged, so a level can be
		 * restarted from its start any number of times.
		 */
		private final List<int[][]> levels;
		/**
		 * One Bubble per colour, shared by every cell of that colour; because grid cells hold
		 * these references, == compares colours.
		 */
		private final Bubble[] bubbles = new Bubble[BUBBLE_IMAGES.length];
		/**
		 * Indexed [row][column]; odd rows use only columns 0 to 6, and column 7 stays null.
		 */
		private final Bubble[][] grid = new Bubble[ROWS][COLUMNS];
		private BubbleManager bubbleManager;
		private Bubble current;
		private Bubble next;
		private Bubble flying;
		private float flyingX, flyingY, speedX, speedY;
		/**
		 * Starts straight above the launcher at the top edge; doTouch only ever moves it above the
		 * launcher line, so the aim vector is never zero.
		 */
		private float aimX = LAUNCH_X, aimY = 0;
		private int level;
		private int state = STATE_RUNNING;

		/**
		 * Set by setSurfaceSize: screen position = offset + board position * scale.
		 */
		private float scale = 1, offsetX, offsetY;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final SoundPool sounds = new SoundPool.Builder().setMaxStreams(4).build();
		private final int shootSound, popSound;

		/**
		 * volatile, so the worker sees stop's write without taking the lock.
		 */
		private volatile boolean running;
		private Thread worker;

		protected GameThread(List<int[][]> levels, int startingLevel) {
			this.levels = levels;
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i] = new Bubble(i);
				bubbles[i].image = BitmapFactory.decodeResource(getResources(), BUBBLE_IMAGES[i]);
			}
			shootSound = sounds.load(getContext(), R.raw.shoot, 1);
			popSound = sounds.load(getContext(), R.raw.pop, 1);
			setLevel(startingLevel);
		}

		public void run() {
			while (running) {
				// lockCanvas can return null while the surface is not ready; the game still
				// advances that frame and only the drawing is skipped.
				Canvas canvas = getHolder().lockCanvas();
				update();
				if (canvas != null) {
					try {
						doDraw(canvas);
					} finally {
						// Unlocking in finally means a failing draw does not leave the surface
						// locked for the next frame.
						getHolder().unlockCanvasAndPost(canvas);
					}
				}
				// The sleep is fixed, so a frame takes 16 ms plus its own work; speeds are per
				// frame, not per millisecond.
				SystemClock.sleep(FRAME_MILLIS);
			}
		}

		synchronized void start() {
			if (worker == null) {
				running = true;
				worker = new Thread(this, "GameThread");
				worker.start();
			}
		}

		void stop() {
			Thread w;
			synchronized (this) {
				running = false;
				w = worker;
				worker = null;
			}
			// The join happens outside the lock: the worker's update and doDraw need this lock, so
			// joining while holding it would deadlock.
			if (w != null) {
				try {
					w.join();
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the caller; the worker may still be running
					// at that point.
					Thread.currentThread().interrupt();
				}
			}
		}

		public synchronized void setSurfaceSize(int width, int height) {
			// Zero sizes are ignored, because a zero scale would make doTouch divide by zero.
			if (width > 0 && height > 0) {
				// Fits the whole board and keeps its aspect. On a 1080x1920 surface, scale is
				// min(4.22, 4.84) = 4.22, offsetX is 0 and offsetY is about 124, which centres the
				// board vertically.
				scale = Math.min(width / WIDTH, height / HEIGHT);
				offsetX = (width - WIDTH * scale) / 2;
				offsetY = (height - HEIGHT * scale) / 2;
			}
		}

		public synchronized int getLevel() {
			return level;
		}

		/**
		 * Starts the given level from its start.
		 */
		public synchronized void setLevel(int level) {
			this.level = level;
			// Level numbers wrap: with 5 parsed levels, level 7 plays layout 2; the list must hold
			// at least one level.
			int[][] layout = levels.get(level % levels.size());
			// A fresh manager is filled only from this layout, so its contents match the new board
			// before pickBubble draws from it.
			bubbleManager = new BubbleManager(bubbles);
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLUMNS; c++) {
					grid[r][c] = layout[r][c] < 0 ? null : bubbles[layout[r][c]];
					if (grid[r][c] != null) {
						bubbleManager.addBubble(grid[r][c]);
					}
				}
			}
			flying = null;
			current = pickBubble();
			next = pickBubble();
		}

		public void newGame() {
			setLevel(getLevel());
		}

		public void passLevel() {
			setLevel(getLevel() + 1);
		}

		public synchronized void setState(int state) {
			this.state = state;
		}

		public void pause() {
			setState(STATE_PAUSE);
		}

		public void resume() {
			setState(STATE_RUNNING);
		}

		private Bubble pickBubble() {
			return bubbles[bubbleManager.pickRandomIndex(RandomSource.random)];
		}

		/**
		 * A touch above the launcher aims at the touched point; lifting the finger there shoots.
		 * A touch on a paused game resumes it.
		 */
		public synchronized boolean doTouch(MotionEvent event) {
			// While paused, every touch is consumed and only the lift resumes; returning here
			// keeps that same lift from also shooting.
			if (state == STATE_PAUSE) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					resume();
				}
				return true;
			}
			float x = (event.getX() - offsetX) / scale;
			float y = (event.getY() - offsetY) / scale;
			// Touches at or below the launcher line are ignored, which keeps aimY above LAUNCH_Y
			// and the aim length above zero for shoot and doDraw.
			if (y < LAUNCH_Y) {
				aimX = x;
				aimY = y;
				// Moves during a flight only re-aim; a lift fires only when no bubble is in the
				// air.
				if (event.getAction() == MotionEvent.ACTION_UP && flying == null) {
					shoot();
				}
			}
			return true;
		}

		private void shoot() {
			// Scales the aim to length SPEED: aiming 30 right and 40 up gives length 50, so the
			// speed is (7.2, -9.6).
			float length = (float) Math.hypot(aimX - LAUNCH_X, aimY - LAUNCH_Y);
			speedX = (aimX - LAUNCH_X) / length * SPEED;
			speedY = (aimY - LAUNCH_Y) / length * SPEED;
			flying = current;
			flyingX = LAUNCH_X;
			flyingY = LAUNCH_Y;
			current = next;
			next = pickBubble();
			GameSettings settings = GameSettings.getInstance();
			// Keeps a running shot count in GameSettings under SHOTS_KEY.
			settings.putLong(SHOTS_KEY, settings.getLong(SHOTS_KEY, 0) + 1);
			play(shootSound);
		}

		private void play(int sound) {
			// The sound setting is read at each play, so turning sound off takes effect on the
			// next sound.
			if (GameSettings.getInstance().isSoundEnabled()) {
				sounds.play(sound, 1, 1, 0, 0, 1);
			}
		}

		/**
		 * Moves the game on by one frame: the flying bubble flies straight, bounces off the side
		 * walls and sticks when it reaches the top or touches a bubble.
		 */
		public synchronized void update() {
			// The loop also stops once the bubble lands or the game pauses, so the remaining
			// substeps do not move the next shot.
			for (int i = 0; i < SUBSTEPS && state == STATE_RUNNING && flying != null; i++) {
				flyingX += speedX / SUBSTEPS;
				flyingY += speedY / SUBSTEPS;
				// Reflects off the wall: at x 14 with the left limit 16, the bubble moves to 18
				// and its horizontal speed flips.
				if (flyingX < RADIUS || flyingX > WIDTH - RADIUS) {
					float wall = flyingX < RADIUS ? RADIUS : WIDTH - RADIUS;
					flyingX = 2 * wall - flyingX;
					speedX = -speedX;
				}
				// There is no ceiling bounce; reaching the top row's centre line sticks the
				// bubble.
				if (flyingY <= RADIUS || touchesBubble()) {
					land();
				}
			}
		}

		private boolean touchesBubble() {
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < columns(r); c++) {
					if (grid[r][c] != null
							&& Math.hypot(cellX(r, c) - flyingX, cellY(r) - flyingY) < DIAMETER) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Sticks the flying bubble to the nearest free cell, pops its group of 3 or more, drops
		 * what no longer hangs from the top, then moves to the next level on an empty board or
		 * starts this one again when the last row is taken.
		 */
		private void land() {
			// Picks the empty cell whose centre is closest to where the bubble stopped, searching
			// the whole board.
			int row = 0, column = 0;
			double best = Double.MAX_VALUE;
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < columns(r); c++) {
					double distance = Math.hypot(cellX(r, c) - flyingX, cellY(r) - flyingY);
					if (grid[r][c] == null && distance < best) {
						best = distance;
						row = r;
						column = c;
					}
				}
			}
			grid[row][column] = flying;
			bubbleManager.addBubble(flying);
			flying = null;

			// The landed bubble counts in its own group, so it takes the landed bubble plus two
			// neighbours of its colour to pop.
			List<int[]> group = new ArrayList<int[]>();
			connect(row, column, grid[row][column], new boolean[ROWS][COLUMNS], group);
			if (group.size() >= 3) {
				remove(group);
				boolean[][] hanging = new boolean[ROWS][COLUMNS];
				List<int[]> falling = new ArrayList<int[]>();
				// Floods from every top-row cell with no colour filter into one shared seen array;
				// whatever it does not reach hangs from nothing and falls.
				for (int c = 0; c < COLUMNS; c++) {
					connect(0, c, null, hanging, new ArrayList<int[]>());
				}
				for (int r = 0; r < ROWS; r++) {
					for (int c = 0; c < columns(r); c++) {
						if (grid[r][c] != null && !hanging[r][c]) {
							falling.add(new int[] { r, c });
						}
					}
				}
				remove(falling);
				play(popSound);
				// Reported before the level checks below, so ArcadeGameView's points are already
				// pending when onLevelCleared commits them.
				onBubblesRemoved(group.size() + falling.size());
			}

			if (bubbleManager.getBubblesLeft() == 0) {
				onLevelCleared();
				setLevel(level + 1);
			} else if (rowTaken(ROWS - 1)) {
				onLevelLost();
				// Replays the same layout; the hooks run first, so they see the finished board.
				setLevel(level);
			} else {
				// The launcher keeps to the colours still on the board
				if (bubbleManager.bubbleCounts[current.type] == 0) {
					current = pickBubble();
				}
				if (bubbleManager.bubbleCounts[next.type] == 0) {
					next = pickBubble();
				}
			}
		}

		/**
		 * Collects the bubbles joined to a cell through neighbours: all of them, or with a colour
		 * only those of that colour.
		 */
		private void connect(int row, int column, Bubble colour, boolean[][] seen, List<int[]> found) {
			// Depth-first with an explicit stack; cells are checked when popped, so out-of-range
			// neighbours can be pushed freely and are skipped here.
			Deque<int[]> todo = new ArrayDeque<int[]>();
			todo.push(new int[] { row, column });
			while (!todo.isEmpty()) {
				int[] cell = todo.pop();
				int r = cell[0], c = cell[1];
				if (r < 0 || r >= ROWS || c < 0 || c >= columns(r) || seen[r][c] || grid[r][c] == null
						|| (colour != null && grid[r][c] != colour)) {
					continue;
				}
				seen[r][c] = true;
				found.add(cell);
				// Odd rows sit half a bubble right: their neighbours above and below are c and c + 1
				int shift = r % 2;
				todo.push(new int[] { r, c - 1 });
				todo.push(new int[] { r, c + 1 });
				for (int dr = -1; dr <= 1; dr += 2) {
					// For row 2, column 3 (even), the neighbours above and below are columns 2 and
					// 3; for row 1, column 3 (odd), they are columns 3 and 4.
					todo.push(new int[] { r + dr, c - 1 + shift });
					todo.push(new int[] { r + dr, c + shift });
				}
			}
		}

		private void remove(List<int[]> cells) {
			for (int[] cell : cells) {
				bubbleManager.removeBubble(grid[cell[0]][cell[1]]);
				grid[cell[0]][cell[1]] = null;
			}
		}

		private boolean rowTaken(int row) {
			for (int c = 0; c < columns(row); c++) {
				if (grid[row][c] != null) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Hooks that do nothing here; ArcadeGameView scores with them. Each runs inside land,
		 * under this object's lock.
		 */
		protected void onBubblesRemoved(int count) {
		}

		protected void onLevelCleared() {
		}

		protected void onLevelLost() {
		}

		protected String status() {
			// Passes level + 1, so level 0 is shown as 1.
			return getContext().getString(R.string.game_level, level + 1);
		}

		/**
		 * The centre of a board cell on the screen.
		 */
		public synchronized PointF cellCenter(int row, int column) {
			return toScreen(cellX(row, column), cellY(row));
		}

		private PointF toScreen(float x, float y) {
			return new PointF(offsetX + x * scale, offsetY + y * scale);
		}

		private void drawBubble(Canvas canvas, Bubble bubble, PointF centre) {
			float r = RADIUS * scale;
			canvas.drawBitmap(bubble.image, null, new RectF(centre.x - r, centre.y - r, centre.x + r, centre.y + r), paint);
		}

		public synchronized void doDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(40, 30, 70));
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < columns(r); c++) {
					if (grid[r][c] != null) {
						drawBubble(canvas, grid[r][c], cellCenter(r, c));
					}
				}
			}
			PointF launcher = toScreen(LAUNCH_X, LAUNCH_Y);
			// Divides the aim vector down to a fixed two diameters, so the aim line is 64 units
			// long wherever the finger is.
			float length = (float) Math.hypot(aimX - LAUNCH_X, aimY - LAUNCH_Y) / (2 * DIAMETER);
			PointF aim = toScreen(LAUNCH_X + (aimX - LAUNCH_X) / length, LAUNCH_Y + (aimY - LAUNCH_Y) / length);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2 * scale);
			canvas.drawLine(launcher.x, launcher.y, aim.x, aim.y, paint);
			drawBubble(canvas, current, launcher);
			drawBubble(canvas, next, toScreen(LAUNCH_X + 2 * DIAMETER, LAUNCH_Y));
			if (flying != null) {
				drawBubble(canvas, flying, toScreen(flyingX, flyingY));
			}
			paint.setTextSize(12 * scale);
			// The status sits at the board's bottom left, in board units, so it scales with the
			// board.
			PointF text = toScreen(4, HEIGHT - 6);
			canvas.drawText(status(), text.x, text.y, paint);
			if (state == STATE_PAUSE) {
				PointF middle = toScreen(DIAMETER, HEIGHT / 2);
				canvas.drawText(getContext().getString(R.string.game_paused), middle.x, middle.y, paint);
			}
		}

		/**
		 * Keeps the level, the board and the bubbles in the launcher.
		 */
		public synchronized void saveState(Bundle map) {
			// Flattened row-major with stride COLUMNS, so the unused eighth cell of each odd row
			// is saved as -1; AppTest's board reads this same layout.
			int[] board = new int[ROWS * COLUMNS];
			for (int i = 0; i < board.length; i++) {
				Bubble bubble = grid[i / COLUMNS][i % COLUMNS];
				board[i] = bubble == null ? -1 : bubble.type;
			}
			map.putInt("GameView-level", level);
			map.putIntArray("GameView-board", board);
			map.putInt("GameView-current", current.type);
			map.putInt("GameView-next", next.type);
			bubbleManager.saveState(map);
		}

		public synchronized void restoreState(Bundle map) {
			// Expects a Bundle written by saveState; the level number is set directly and the
			// layout is not re-read, so the board is exactly as saved.
			level = map.getInt("GameView-level");
			int[] board = map.getIntArray("GameView-board");
			for (int i = 0; i < board.length; i++) {
				grid[i / COLUMNS][i % COLUMNS] = board[i] < 0 ? null : bubbles[board[i]];
			}
			current = bubbles[map.getInt("GameView-current")];
			next = bubbles[map.getInt("GameView-next")];
			// A bubble that was in flight when the state was saved is not kept, so that shot is
			// lost.
			flying = null;
			// The manager's state comes from the Bundle, not from the restored grid, so both must
			// come from the same saveState call.
			bubbleManager.restoreState(map);
		}
	}
}
