/*
 * Robolectric tests of the single-player puzzle that feed it levels as text and shoot by touching
 * board cells through GameView. Each result is read back as a board string, a saved-state Bundle,
 * played sounds, preferences or option-menu items. A board string has one line per row, with rows
 * alternating eight and seven cells, '-' for an empty cell and a digit for a bubble, drawn as
 * bubble_0 for 0 and bubble_1 for 1. Level text uses the same rows, a blank line separates levels,
 * and short rows are filled out with '-': level 1 of "0\n\n1-2\n-3\n" becomes "1-2-----\n-3-----".
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest extends AppTest {

	/**
	 * Plays level 0 of the given level text.
	 */
	private GameView startGame(String levels) {
		return gameView(startWithLevels(PuzzleBubbleSingleGameActivity.class, levels, 0));
	}

	@Test
	public void aShotCompletingAGroupPopsItAndDropsWhatHungFromIt() {
		// Going by the board that NewGame gives back in the options test, this level starts as
		// "---00-1-\n--1--1-\n------1-". The shot lands at row 1, column 3 and joins the two 0s
		// above it into three, which pop. The 1 at row 1, column 2 then hangs from nothing and
		// drops, leaving the three bubbles that bubblesLeft counts.
		GameView view = startGame(POP_LEVEL);
		shootAt(view, 1, 3);
		assertEquals("------1-\n-----1-\n------1-", board(view));
		assertEquals(3, state(view).getInt("BubbleManager-bubblesLeft"));
		assertEquals(1, state(view).getInt("GameView-current"));
		// sounds is the game thread's private SoundPool, reached by name; ShadowSoundPool records
		// which resources were played.
		ShadowSoundPool sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(view.getThread(), "sounds"));
		assertTrue(sounds.wasResourcePlayed(R.raw.pop));
	}

	/**
	 * NATIVE graphics mode makes Canvas drawing really set pixels in the bitmap, which
	 * Robolectric's legacy mode does not.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachBubbleIsDrawnAsItsImageInItsCell() {
		GameView view = startGame(POP_LEVEL);
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.getThread().doDraw(new Canvas(frame));
		// A bubble's cell centre must match its image's sample pixel, and an empty cell shows the
		// background colour rgb(40, 30, 70).
		assertEquals(imageColour(R.drawable.bubble_0), pixel(frame, view.getThread().cellCenter(0, 3)));
		assertEquals(imageColour(R.drawable.bubble_1), pixel(frame, view.getThread().cellCenter(0, 6)));
		assertEquals(Color.rgb(40, 30, 70), pixel(frame, view.getThread().cellCenter(3, 3)));
	}

	private int imageColour(int image) {
		// Takes one pixel of the decoded image as its colour, to compare with the drawn frame.
		return BitmapFactory.decodeResource(app.getResources(), image).getPixel(16, 16);
	}

	private static int pixel(Bitmap frame, PointF at) {
		return frame.getPixel((int) at.x, (int) at.y);
	}

	@Test
	public void shotsGoUpOneAtATimeBounceOffTheSideWallAndAGroupOfTwoStays() {
		GameView view = startGame("1-------\n");
		// Three touches before fly add a single bubble, so a touch made while a shot is under way
		// starts no second one.
		touch(view, GameView.ROWS + 1, 3);
		touch(view, 6, 0);
		touch(view, 1, 0);
		fly(view);
		assertEquals("1--1----", board(view));
		// The 1 placed under the 1 in row 0 makes a group of only two, which stays.
		shootAt(view, 1, 0);
		assertEquals("1--1----\n1------", board(view));
	}

	@Test
	public void clearingTheLevelStartsTheNextAndPausingStoresItAndUnlocksIt() {
		// Built without a levels extra, so the game plays its own first level. The controller is
		// kept so the game can be paused and resumed.
		ActivityController<PuzzleBubbleSingleGameActivity> game = Robolectric
				.buildActivity(PuzzleBubbleSingleGameActivity.class, new Intent(app, PuzzleBubbleSingleGameActivity.class)).setup();
		GameView view = gameView(game.get());
		// The shot at row 2, column 0 leaves eight 1s across the top two rows, and the shot at
		// column 7 clears them, which moves straight on to level 1.
		shootAt(view, 2, 0);
		assertEquals("----1111\n---1111", board(view));
		shootAt(view, 2, 7);
		assertEquals(1, view.getThread().getLevel());
		assertEquals("00112200\n0112200\n22001122", board(view));
		// Pausing writes the level reached to puzzle_bubble and unlocks it there.
		game.pause().resume();
		assertEquals(1, preferences("puzzle_bubble").getInt("level", 0));
		assertEquals(1, preferences("puzzle_bubble").getInt("Unlock_level", 0));
		// After the resume, the first shot leaves the board unchanged and only the next one places
		// a 0 at row 3, column 0, so the first touch after resuming fires nothing.
		shootAt(view, 2, 0);
		assertEquals("00112200\n0112200\n22001122", board(view));
		shootAt(view, 3, 0);
		assertEquals("00112200\n0112200\n22001122\n0------", board(view));
	}

	@Test
	public void pausingAndLeavingTheGameReleasesItsMusicPlayers() {
		// The helper is given the field name music, so renaming the game's player field breaks
		// this check.
		assertEachMusicPlayerIsReleased(Robolectric.buildActivity(PuzzleBubbleSingleGameActivity.class,
				new Intent(app, PuzzleBubbleSingleGameActivity.class)).setup(), "music");
	}

	@Test
	public void aBubbleStuckInTheLastRowStartsTheLevelAgain() {
		GameView view = startGame(COLUMN_TO_THE_LAST_ROW);
		// The shot at row 11 sticks in the last row; the board goes back to how it began and the
		// level stays 0.
		String start = board(view);
		shootAt(view, 11, 3);
		assertEquals(start, board(view));
		assertEquals(0, view.getThread().getLevel());
	}

	@Test
	public void passLevelUsesTheSkipChanceThatEvery2000ShotsGrant() {
		PuzzleBubbleSingleGameActivity game = startWithLevels(PuzzleBubbleSingleGameActivity.class, POP_LEVEL, 0);
		// Skip chances come from the shot count: with 1999 stored, the next shot makes 2000 and
		// grants one, which the menu title then shows.
		GameSettings.getInstance().putLong("shootNumberOfSkipChanceKey", 1999);
		shootAt(gameView(game), 1, 3);
		assertEquals("Pass level (1 skip chances)",
				optionsMenu(game).findItem(PuzzleBubbleSingleGameActivity.MenuItems.PassByCredit).getTitle().toString());
		// Passing spends the chance, giving level 1 and skipChance 0. With none left, the same
		// item only shows a dialog and the level stays.
		select(game, PuzzleBubbleSingleGameActivity.MenuItems.PassByCredit);
		assertEquals(1, gameView(game).getThread().getLevel());
		assertEquals(0, GameSettings.getInstance().getInt("skipChance", -1));

		select(game, PuzzleBubbleSingleGameActivity.MenuItems.PassByCredit);
		assertEquals(1, gameView(game).getThread().getLevel());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theSkipDialogsShareButtonSignsInSharesAndPassesTheLevel() {
		PuzzleBubbleSingleGameActivity game = startWithLevels(PuzzleBubbleSingleGameActivity.class, POP_LEVEL, 0);
		// With no chance this opens the skip dialog. Its positive button signs in, posts
		// fb_msg_message as the description and then passes the level.
		select(game, PuzzleBubbleSingleGameActivity.MenuItems.PassByCredit);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled because the button listener and the sign-in callback both run from posted
		// messages.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Request.posted.size());
		assertEquals(app.getString(R.string.fb_msg_message), Request.posted.get(0).getString("description"));
		assertEquals(1, gameView(game).getThread().getLevel());
	}

	@Test
	public void optionsMenuStartsANewGameSwitchesSoundAndMusicAndPicksALevel() {
		PuzzleBubbleSingleGameActivity game = startWithLevels(PuzzleBubbleSingleGameActivity.class, POP_LEVEL, 0);
		GameView view = gameView(game);
		// Sound_off hides its own item, and the shot that follows plays no shoot sound.
		select(game, PuzzleBubbleSingleGameActivity.MenuItems.Sound_off);
		assertFalse(optionsMenu(game).findItem(PuzzleBubbleSingleGameActivity.MenuItems.Sound_off).isVisible());
		shootAt(view, 1, 3);
		ShadowSoundPool sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(view.getThread(), "sounds"));
		assertFalse(sounds.wasResourcePlayed(R.raw.shoot));
		// NewGame puts level 0 back as it began, undoing the shot.
		select(game, PuzzleBubbleSingleGameActivity.MenuItems.NewGame);
		assertEquals("---00-1-\n--1--1-\n------1-", board(view));

		select(game, PuzzleBubbleSingleGameActivity.MenuItems.MusicOff);
		// The music switches live in GameSettings, not in the activity.
		assertFalse(GameSettings.getInstance().isMusicEnabled());
		select(game, PuzzleBubbleSingleGameActivity.MenuItems.MusicOn);
		assertTrue(GameSettings.getInstance().isMusicEnabled());

		select(game, PuzzleBubbleSingleGameActivity.MenuItems.PickALevel);
		assertEquals(LevelSelectorActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editorLevelsPlayFromTheStartingLevelAndAGameActionSwitchesToThem() {
		// With startingLevel 1, the second level of the text is played.
		GameView view = gameView(startWithLevels(PuzzleBubbleSingleGameActivity.class, "0\n\n1-2\n-3\n", 1));
		assertEquals("1-2-----\n-3-----", board(view));

		ActivityController<PuzzleBubbleSingleGameActivity> running = Robolectric
				.buildActivity(PuzzleBubbleSingleGameActivity.class, new Intent(app, PuzzleBubbleSingleGameActivity.class)).setup();
		// A running game takes new levels through onNewIntent with this action, the levels as
		// bytes and a starting level; level 2 of the three is shown at once.
		running.newIntent(new Intent("com.likeapp.game.puzzlebubble.GAME").putExtra("levels", "4\n\n5\n\n6\n".getBytes())
				.putExtra("startingLevel", 2));
		assertEquals("6-------", board(gameView(running.get())));
		// Passing the last of the three goes round to the first level, "4".
		gameView(running.get()).getThread().passLevel();
		assertEquals("4-------", board(gameView(running.get())));
		running.pause();
		// The pause stores 3 under levelCustom, one past the last index, while the board shows the
		// first level.
		assertEquals(3, preferences("puzzle_bubble").getInt("levelCustom", 0));
	}

	@Test
	public void aRecreatedGameKeepsItsBoardAndLauncher() {
		ActivityController<PuzzleBubbleSingleGameActivity> game = Robolectric.buildActivity(PuzzleBubbleSingleGameActivity.class,
				new Intent(app, PuzzleBubbleSingleGameActivity.class).putExtra("levels", "00112233\n4455667\n".getBytes())).setup();
		shootAt(gameView(game.get()), 3, 3);
		// Taken before recreate, so the loop compares what the activity saves and restores across
		// being recreated.
		Bundle before = state(gameView(game.get()));
		String board = board(gameView(game.get()));
		game.recreate();
		Bundle after = state(gameView(game.get()));
		for (String key : new String[] { "GameView-level", "GameView-current", "GameView-next", "BubbleManager-bubblesLeft" }) {
			assertEquals(key, before.getInt(key), after.getInt(key));
		}
		assertEquals(board, board(gameView(game.get())));
	}
}
