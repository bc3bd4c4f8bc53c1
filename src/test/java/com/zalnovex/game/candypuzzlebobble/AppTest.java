/*
 * The base for Robolectric tests of the game screens. setUp resets every static the screens share,
 * so one test cannot leak state into the next, and the helpers drive a GameView the way a player
 * would. Screens get level text as intent extras; touches go through dispatchTouchEvent into
 * doTouch, while flight is advanced by calling update directly, frame by frame. The board and
 * launcher state are read back through saveState.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;

import com.facebook.Request;
import com.facebook.Session;
import com.zalnovex.game.candypuzzlebobble.share.RandomSource;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: a signed package, playable music, fresh settings and sign-in, and
 * a random source that draws the first colour on the board and shows no rating prompt.
 */
public abstract class AppTest {

	// Shot at row 1, column 3, a 0 pops the 0s and drops the 1 that hung from them; the 1s hanging
	// from the top right stay
	protected static final String POP_LEVEL = "---00-1-\n--1--1-\n------1-\n";

	// Bubbles in pairs of one colour, from the top to the row above the last, over the launcher
	protected static final String COLUMN_TO_THE_LAST_ROW = "---0\n---0\n---1\n---1\n---0\n---0\n---1\n---1\n---0\n---0\n---1\n";

	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		Start.signPackage(app);
		// Registers 100 ms media info for both raw tracks in Robolectric's shadow, so
		// MediaPlayer.create can prepare them.
		for (int music : new int[] { R.raw.introzik, R.raw.game_bg_music }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + music),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		// Points the settings singleton at this test's application before any screen starts.
		GameSettings.getInstance().init(app);
		Session.setActiveSession(null);
		Request.posted.clear();
		FacebookShare.pendingShare = false;
		FacebookShare.shareRequested = false;
		// Only nextInt() and nextInt(int) are fixed; nextInt(bound) always returns the top index,
		// bound - 1, and other Random methods stay random.
		RandomSource.random = new Random() {
			@Override
			public int nextInt() {
				return 0;
			}

			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
	}

	protected SharedPreferences preferences(String name) {
		return app.getSharedPreferences(name, 0);
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * A game screen given levels as an outside level editor hands them in.
	 */
	protected <T extends Activity> T startWithLevels(Class<T> screen, String levels, int startingLevel) {
		Intent intent = new Intent(app, screen).putExtra("levels", levels.getBytes()).putExtra("startingLevel", startingLevel);
		return start(screen, intent);
	}

	protected static <V extends GameView> V gameView(Activity game) {
		// Reads the screens' private gameView field by name, so renaming that field breaks every
		// test that uses this.
		return ReflectionHelpers.getField(game, "gameView");
	}

	/**
	 * Touches the centre of a cell and lifts the finger there.
	 */
	protected static void touch(GameView view, int row, int column) {
		PointF target = view.getThread().cellCenter(row, column);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// DOWN aims at the cell and UP shoots at it, through the same onTouchEvent path a
			// finger takes.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, target.x, target.y, 0));
		}
	}

	protected static void fly(GameView view) {
		// 200 frames is 2400 board units of flight, far more than a shot needs to cross the
		// 397-unit board.
		for (int frame = 0; frame < 200; frame++) {
			view.getThread().update();
		}
	}

	protected static void shootAt(GameView view, int row, int column) {
		touch(view, row, column);
		fly(view);
	}

	protected static Bundle state(GameView view) {
		Bundle state = new Bundle();
		view.getThread().saveState(state);
		return state;
	}

	/**
	 * The board, a row a string as in the level text.
	 */
	protected static String board(GameView view) {
		int[] cells = state(view).getIntArray("GameView-board");
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < GameView.ROWS; r++) {
			rows.append(r == 0 ? "" : "\n");
			for (int c = 0; c < GameView.columns(r); c++) {
				int cell = cells[r * GameView.COLUMNS + c];
				rows.append(cell < 0 ? '-' : (char) ('0' + cell));
			}
		}
		// Drops trailing all-empty rows, so a board with only row 0 filled reads as that one line,
		// such as '---00-1-'; row 0 always stays.
		return rows.toString().replaceAll("(\n-+)+\\z", "");
	}

	/**
	 * Pauses and resumes a running game, then leaves it: the music player that each resume
	 * replaces, and the last one, are released, and the game plays music again after the resume.
	 */
	protected static void assertEachMusicPlayerIsReleased(ActivityController<? extends Activity> game, String playerField) {
		MediaPlayer first = ReflectionHelpers.getField(game.get(), playerField);
		game.pause().resume();
		MediaPlayer second = ReflectionHelpers.getField(game.get(), playerField);
		// END is the shadow's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(second.isPlaying());
		game.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	protected static RoboMenu optionsMenu(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		// Calls create and then prepare, in the order the framework uses before showing a menu.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected static void select(Activity screen, int itemId) {
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(itemId));
	}
}
