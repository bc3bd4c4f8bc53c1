/*
 * Checks ArcadeGameView's scoring against small level texts whose outcomes can be traced cell by
 * cell, plus music release and the new-game dialog of the arcade screen. ScoreManager is a shared
 * singleton, so each test reads the same instance the game writes to.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalnovex.game.candypuzzlebobble.arcade.ArcadeGameView;
import com.zalnovex.game.candypuzzlebobble.arcade.ScoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArcadeGameTest extends AppTest {

	private final ScoreManager scores = ScoreManager.getInstance();

	private ArcadeGameView startArcade(String levels) {
		return gameView(startWithLevels(PuzzleBubbleArcadeGameActivity.class, levels, 0));
	}

	@Test
	public void poppedAndFallenBubblesAddTheirPointsToTheTotal() {
		ArcadeGameView view = startArcade(POP_LEVEL);
		shootAt(view, 1, 3);
		// The shot pops three 0s and drops the 1 at row 1, column 2: 4 bubbles for 40 points, none
		// committed yet, so the high score stays 0.
		assertEquals(40, scores.getTotalScore());
		assertEquals(0, scores.getHighScore());
	}

	@Test
	public void aClearedLevelCommitsItsPointsToTheHighScore() {
		// With two levels, clearing the first moves to level 1. The 30 points were added before
		// the clear hook committed them, and load shows they were stored.
		ArcadeGameView view = startArcade("---00---\n\n1\n");
		shootAt(view, 1, 3);
		assertEquals(1, view.getThread().getLevel());
		assertEquals(30, scores.getTotalScore());
		scores.load(GameSettings.activity);
		assertEquals(30, scores.getTotalScore());
		assertEquals(30, scores.getHighScore());
	}

	@Test
	public void aLostLevelClearsTheScoreAndKeepsTheHighScore() {
		GameSettings.getInstance().putLong("score", 100);
		GameSettings.getInstance().putLong("high_score", 500);
		ArcadeGameView view = startArcade(COLUMN_TO_THE_LAST_ROW);
		assertEquals(100, scores.getTotalScore());
		// Whatever colour lands at row 11, column 3, it touches at most one bubble of that colour,
		// so nothing pops and the last row is taken.
		shootAt(view, 11, 3);
		assertEquals(0, scores.getTotalScore());
		assertEquals(500, scores.getHighScore());
	}

	@Test
	public void pausingAndLeavingTheGameReleasesItsMusicPlayers() {
		assertEachMusicPlayerIsReleased(Robolectric.buildActivity(PuzzleBubbleArcadeGameActivity.class,
				new Intent(app, PuzzleBubbleArcadeGameActivity.class)).setup(), "bgMusicPlayer");
	}

	@Test
	public void theNewGameDialogsYesRestartsTheStoredLevelWithAZeroScore() {
		preferences("puzzle_bubble_arcade").edit().putInt("level", 2).commit();
		GameSettings.getInstance().putLong("score", 100);
		PuzzleBubbleArcadeGameActivity arcade = start(PuzzleBubbleArcadeGameActivity.class,
				new Intent(app, PuzzleBubbleArcadeGameActivity.class));
		ArcadeGameView view = gameView(arcade);
		assertEquals(2, view.getThread().getLevel());
		String start = board(view);
		shootAt(view, 4, 0);
		// Options item 9 and its dialog's positive button; idling the main looper runs whatever
		// the click posted.
		select(arcade, 9);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, scores.getTotalScore());
		assertEquals(start, board(view));
	}
}
