/*
 * Tracks a running score, a high score and the points pending from the current round, storing the
 * first two through GameSettings under "score" and "high_score". Points gather through addPending,
 * and commitPending folds them into the score, raises the high score when it is passed, and saves.
 * load restores the stored values and clears pending, so it belongs before other calls.
 * reportAchievements reads the unlock level from the "puzzle_bubble" preferences and passes it,
 * with the high score, to each Rewards hook.
 */
package com.zalnovex.game.candypuzzlebobble.arcade;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalnovex.game.candypuzzlebobble.GameSettings;

public class ScoreManager {

	/**
	 * Static, set by ensureInitialized and not cleared anywhere here, so it stays true for the
	 * rest of the process.
	 */
	private static boolean initialized = false;

	private static ScoreManager instance;

	// Points of the current round, not yet added to score
	private long pending;

	private long score;

	private long highScore;

	private Activity activity;

	private ScoreManager() {
	}

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static ScoreManager getInstance() {
		if (instance == null) {
			instance = new ScoreManager();
		}
		return instance;
	}

	/**
	 * Seven hooks that each receive the activity, the unlock level and a score.
	 */
	public static final class Rewards {

		public static void unlockRewardOne(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardTwo(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardThree(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardFour(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardFive(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardSix(Activity activity, final int level, final long score) {
		}

		public static void unlockRewardSeven(Activity activity, final int level, final long score) {
		}
	}

	public void addPending(long points) {
		pending += points;
	}

	private void addScore(long newScore) {
		score = score + newScore;
	}

	/**
	 * Saves even when the high score is unchanged, which also stores the newly committed score.
	 */
	private void updateHighScore() {
		if (score > highScore) {
			highScore = score;
		}
		save();
	}

	public void load(Activity activity) {
		this.activity = activity;
		// A missing key loads as 0.
		score = GameSettings.getInstance().getLong("score", 0L);
		highScore = GameSettings.getInstance().getLong("high_score", 0L);
		// Pending points are not stored, so a reload drops an uncommitted round.
		pending = 0;
	}

	public void save() {
		GameSettings.getInstance().putLong("score", score);
		GameSettings.getInstance().putLong("high_score", highScore);
	}

	/**
	 * Pending is not cleared here: with score 100 and pending 50, one call gives 150, and a second
	 * call without resetPending gives 200.
	 */
	public void commitPending() {
		addScore(pending);
		updateHighScore();
	}

	public void ensureInitialized(Activity activity) {
		if (!initialized) {
			initialized = true;
		}
	}

	public void resetPending() {
		pending = 0;
	}

	public void onResume(Activity activity) {
		ensureInitialized(activity);
	}

	/**
	 * Keeps the high score and zeroes only the score and pending.
	 */
	public void reset() {
		resetPending();
		score = 0;
		save();
	}

	public void checkUnlockLevel(Activity activity) {
		ensureInitialized(activity);
		SharedPreferences prefs = activity.getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
		// The level defaults to 0 when no value has been stored.
		int level = prefs.getInt("Unlock_level", 0);
		if (level > 640) {
		}
	}

	/**
	 * Includes uncommitted points: score 1200 with pending 300 returns 1500.
	 */
	public long getTotalScore() {
		return score + pending;
	}

	public void reportAchievements(Activity activity) {
		ensureInitialized(activity);

		SharedPreferences prefs = activity.getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
		int level = prefs.getInt("Unlock_level", 0);

		// The rewards receive the high score, not the current score.
		long highScore = getHighScore();

		Rewards.unlockRewardOne(activity, level, highScore);
		Rewards.unlockRewardTwo(activity, level, highScore);
		Rewards.unlockRewardThree(activity, level, highScore);
		Rewards.unlockRewardFour(activity, level, highScore);
		Rewards.unlockRewardFive(activity, level, highScore);
		Rewards.unlockRewardSix(activity, level, highScore);
		Rewards.unlockRewardSeven(activity, level, highScore);
	}

	public long getHighScore() {
		return highScore;
	}

	public void onPause(Activity activity) {
		ensureInitialized(activity);
	}
}
