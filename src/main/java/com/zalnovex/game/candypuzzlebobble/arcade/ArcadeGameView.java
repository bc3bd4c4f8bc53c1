/*
 * Reuses the whole puzzle game and scores it through the GameThread hooks that GameView's land
 * calls. Points go to ScoreManager as pending as bubbles pop or fall. A cleared level commits
 * them, clears the pending amount and reports achievements through the screen GameSettings last
 * recorded; a lost level or a new game resets the score. Its stored level is kept apart from the
 * plain game's under its own preferences name.
 */
package com.zalnovex.game.candypuzzlebobble.arcade;

import android.content.Context;
import android.util.AttributeSet;

import com.zalnovex.game.candypuzzlebobble.GameSettings;
import com.zalnovex.game.candypuzzlebobble.GameView;
import com.zalnovex.game.candypuzzlebobble.R;

import java.util.List;

/**
 * The puzzle game with a score: each bubble that pops or falls earns points through ScoreManager;
 * a cleared level commits them, a lost level or a new game clears the score.
 */
public class ArcadeGameView extends GameView {

	/**
	 * Per bubble popped or dropped; the POP_LEVEL shot in the tests removes 4 bubbles and earns
	 * 40.
	 */
	static final int POINTS_PER_BUBBLE = 10;

	public ArcadeGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArcadeGameView(Context context, byte[] levels, int startingLevel) {
		super(context, levels, startingLevel);
	}

	@Override
	protected String preferencesName() {
		return "puzzle_bubble_arcade";
	}

	@Override
	protected GameView.GameThread newThread(List<int[][]> levels, int startingLevel) {
		return new GameThread(levels, startingLevel);
	}

	@Override
	public GameThread getThread() {
		return (GameThread) super.getThread();
	}

	public class GameThread extends GameView.GameThread {

		GameThread(List<int[][]> levels, int startingLevel) {
			super(levels, startingLevel);
		}

		@Override
		public void newGame() {
			// The score is reset first, then the level restarts from its layout, so it is played
			// again from zero.
			ScoreManager.getInstance().reset();
			super.newGame();
		}

		@Override
		protected void onBubblesRemoved(int count) {
			ScoreManager.getInstance().addPending(count * POINTS_PER_BUBBLE);
		}

		@Override
		protected void onLevelCleared() {
			ScoreManager scores = ScoreManager.getInstance();
			scores.commitPending();
			scores.resetPending();
			scores.reportAchievements(GameSettings.activity);
		}

		@Override
		protected void onLevelLost() {
			ScoreManager.getInstance().reset();
		}

		@Override
		protected String status() {
			ScoreManager scores = ScoreManager.getInstance();
			return super.status() + "  "
					+ getContext().getString(R.string.game_score, scores.getTotalScore(), scores.getHighScore());
		}
	}
}
