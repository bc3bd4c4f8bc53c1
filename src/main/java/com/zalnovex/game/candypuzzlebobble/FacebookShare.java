/*
 * Sends one feed post through the Facebook SDK's active session each time a screen has flagged a
 * share. Each public entry point checks its own static flag and clears it before posting, so
 * repeated calls post at most once per flag set. The three-argument share also moves the game on
 * one level after posting. Posting is asynchronous, and its result is not checked here.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import java.io.IOException;

/**
 * Posts the game's feed story through the signed-in Facebook session. The menus set a flag before
 * signing in; the sign-in callback posts once and clears it.
 */
public class FacebookShare {

	// Set by the main menu's Facebook share
	public static boolean pendingShare = false;

	// Set by the game screens' Facebook share and by the skip dialog's share button
	public static boolean shareRequested = false;

	public static void publishFeed(Activity activity, Bundle params) {
		if (pendingShare) {
			pendingShare = false;
			post(params);
		}
	}

	public static void share(Activity activity, Bundle params) throws IOException {
		if (shareRequested) {
			shareRequested = false;
			post(params);
		}
	}

	public static void shareFeed(Activity activity, Bundle params) throws IOException {
		share(activity, params);
	}

	/**
	 * Shares, then passes the game's level: the reward of sharing from the skip dialog.
	 */
	public static void share(Activity activity, GameView gameView, Bundle params) throws IOException {
		if (shareRequested) {
			share(activity, params);
			// Reached only when the flag was set; executeAsync returns at once, so passing the
			// level does not wait for the network.
			gameView.getThread().passLevel();
		}
	}

	private static void post(Bundle params) {
		new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST).executeAsync();
	}
}
