/*
 * A process-wide settings store reached through a lazily created singleton. init or setActivity
 * must run before any getter or setter, because until then the preferences are null. Both bind to
 * the application's "game_settings" file, so every screen reads the same values. Every setter
 * commits synchronously, so a value is on disk when the call returns.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by every screen, kept in SharedPreferences: the sound and music flags (both on
 * by default) and the counters of other classes (skip chances, shots, scores). It also holds the
 * game screen in front and its mode.
 */
public class GameSettings {

	public enum GameMode { PuzzleMode, ArcadeMode }

	public static Activity activity;

	private static GameSettings instance;

	private SharedPreferences preferences;

	private GameMode gameMode;

	private GameSettings() {
	}

	public static synchronized GameSettings getInstance() {
		if (instance == null) {
			instance = new GameSettings();
		}
		return instance;
	}

	public void init(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("game_settings", Context.MODE_PRIVATE);
	}

	/**
	 * A game screen can be the first of its process when Android restores it, so the preferences
	 * are set up here too when the main menu has not done it.
	 */
	public void setActivity(Activity activity) {
		// Static, so other classes reach whichever game screen registered last; ArcadeGameView
		// reports achievements through it.
		GameSettings.activity = activity;
		if (preferences == null) {
			init(activity);
		}
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public boolean isSoundEnabled() {
		return preferences.getBoolean("sound", true);
	}

	public void setSoundEnabled(boolean enabled) {
		preferences.edit().putBoolean("sound", enabled).commit();
	}

	public boolean isMusicEnabled() {
		return preferences.getBoolean("music", true);
	}

	public void setMusicEnabled(boolean enabled) {
		preferences.edit().putBoolean("music", enabled).commit();
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	/**
	 * Each call is its own synchronous write; GameView's shoot, for example, rewrites its shot
	 * counter once per shot.
	 */
	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}
}
