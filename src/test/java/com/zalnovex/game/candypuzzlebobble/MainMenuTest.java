/*
 * Robolectric tests that drive the main menu and the screens it leads to. They click views, pick
 * option items and feed results back, then check the intents started, the preferences and
 * GameSettings values read or written, what lands in Request.posted, and the interstitial's loaded
 * flag. Most tests write their settings first and only then create the menu through startMenu, so
 * the activity reads those values on creation. Robolectric records a started screen instead of
 * launching it, so a test hands the recorded intent to start to bring up the next activity, as the
 * level selector, about and game tests do.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.Request;
import com.google.android.gms.ads.InterstitialAd;
import com.zalnovex.game.candypuzzlebobble.share.RandomSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {

	/**
	 * Uses the package's launch intent, so the menu is created as the launcher would create it.
	 * Robolectric gives no window focus on its own, and the running leaderboard animation is
	 * asserted only after this call.
	 */
	private MainMenuActivity startMenu() {
		MainMenuActivity menu = start(MainMenuActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		menu.onWindowFocusChanged(true);
		return menu;
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each click reads only
	 * what it started itself, and it returns null if the click started nothing.
	 */
	private Intent click(MainMenuActivity menu, int button) {
		menu.findViewById(button).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void theMenuShowsItsButtonsPlaysIntroMusicAndOffersItsOptions() {
		MainMenuActivity menu = startMenu();
		assertTrue(((AnimationDrawable) menu.findViewById(R.id.btnLeaderboard).getBackground()).isRunning());
		// introMusic and its player are private fields reached by name, so renaming either one
		// breaks this test at run time rather than at compile time.
		Object intro = ReflectionHelpers.getField(menu, "introMusic");
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(intro, "player")).isPlaying());
		// Four items, matching the more-apps, rate-us, share and Facebook-share entries that the
		// tests below select on this same menu.
		assertEquals(4, optionsMenu(menu).size());

		assertEquals(LevelSelectorActivity.class.getName(), click(menu, R.id.selectLevelButton).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), click(menu, R.id.btnAbout).getComponent().getClassName());
		// The arcade is started for a result with request code 220, the same code the puzzle
		// buttons use in startPuzzleFrom.
		menu.findViewById(R.id.btnArcade).performClick();
		ShadowActivity.IntentForResult arcade = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(PuzzleBubbleArcadeGameActivity.class.getName(), arcade.intent.getComponent().getClassName());
		assertEquals(220, arcade.requestCode);
	}

	/**
	 * Starts the puzzle game as the given menu button asks for it, with level 5 stored before.
	 */
	private GameView startPuzzleFrom(int button) {
		// commit writes synchronously, so level 5 is stored before startMenu creates the activity
		// that reads it.
		preferences("puzzle_bubble").edit().putInt("level", 5).commit();
		MainMenuActivity menu = startMenu();
		menu.findViewById(button).performClick();
		// The menu's request is only recorded, so the game is started here by hand from the
		// recorded intent.
		ShadowActivity.IntentForResult game = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(220, game.requestCode);
		return gameView(start(PuzzleBubbleSingleGameActivity.class, game.intent));
	}

	@Test
	public void newGameStartsThePuzzleAtTheFirstLevel() {
		assertEquals(0, startPuzzleFrom(R.id.newGameButton).getThread().getLevel());
		// New game also writes level 0 back, replacing the 5 stored before.
		assertEquals(0, preferences("puzzle_bubble").getInt("level", -1));
	}

	@Test
	public void resumeGameStartsThePuzzleAtTheStoredLevel() {
		assertEquals(5, startPuzzleFrom(R.id.resumeGameButton).getThread().getLevel());
	}

	@Test
	public void theLevelSelectorOpensUnlockedLevelsAndRefusesLockedOnes() {
		// With Unlock_level 2, grid positions 0 to 2 are open. Position 3 below shows no number
		// and is refused, while position 2 shows 3, its 1-based number, and stores level 2.
		preferences("puzzle_bubble").edit().putInt("Unlock_level", 2).commit();
		LevelSelectorActivity selector = start(LevelSelectorActivity.class, click(startMenu(), R.id.selectLevelButton));
		GridView grid = (GridView) selector.findViewById(R.id.grid_levelselector);
		assertEquals(640, grid.getAdapter().getCount());

		View locked = grid.getAdapter().getView(3, null, grid);
		assertEquals("", ((TextView) locked).getText().toString());
		// A refused cell vibrates for 100 ms, animates, shows a toast and leaves the selector
		// open.
		grid.performItemClick(locked, 3, 3);
		assertEquals(100, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
		assertNotNull(locked.getAnimation());
		assertNotNull(ShadowToast.getLatestToast());
		assertFalse(selector.isFinishing());

		View open = grid.getAdapter().getView(2, null, grid);
		assertEquals("3", ((TextView) open).getText().toString());
		// An open cell stores its position as the level, starts the game and finishes the
		// selector.
		grid.performItemClick(open, 2, 2);
		assertEquals(2, preferences("puzzle_bubble").getInt("level", -1));
		assertEquals(PuzzleBubbleSingleGameActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		assertTrue(selector.isFinishing());
	}

	@Test
	public void theRocketOpensTheBestScoreAndBackClosesIt() {
		// Written before the menu is created; the rocket's panel must then show this value as
		// text.
		GameSettings.getInstance().putLong("high_score", 1234);
		MainMenuActivity menu = startMenu();
		menu.findViewById(R.id.btnLeaderboard).performClick();
		assertEquals("1234", ((TextView) menu.findViewById(R.id.leaderboard_score)).getText().toString());
		// Back is taken by the score panel: it removes the panel's views and the menu stays open.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(menu.findViewById(R.id.leaderboard_score));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		AboutActivity about = start(AboutActivity.class, click(startMenu(), R.id.btnAbout));
		for (int text : new int[] { R.string.app_name, R.string.about_version }) {
			ArrayList<View> found = new ArrayList<View>();
			// Each string must appear somewhere in the window's view tree. FIND_VIEWS_WITH_TEXT
			// matches any view whose text contains it, ignoring case.
			about.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
			assertFalse(found.isEmpty());
		}
	}

	@Test
	public void moreAppsRateUsAndShareSendTheirIntents() {
		MainMenuActivity menu = startMenu();
		// The button and the menu item both open the more_apps string as the intent's data.
		assertEquals(app.getString(R.string.more_apps), click(menu, R.id.moreAppButton).getDataString());
		select(menu, R.id.action_more_apps);
		assertEquals(app.getString(R.string.more_apps), shadowOf(menu).getNextStartedActivity().getDataString());
		select(menu, R.id.action_rate_us);
		// Rate us opens the store page of this package.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(menu).getNextStartedActivity().getDataString());
		select(menu, R.id.action_share);
		// Share goes through a chooser. The text to share sits in the chooser's EXTRA_INTENT and
		// must carry this package's id.
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
	}

	@Test
	public void facebookShareSignsInAndPostsTheStoryOnce() {
		MainMenuActivity menu = startMenu();
		select(menu, R.id.action_facebook_share);
		// The session reports its sign-in on the main looper's next turn, so the looper is idled
		// before the post is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Request.posted.size());
		assertEquals(app.getString(R.string.fb_msg_name), Request.posted.get(0).getString("name"));
		assertEquals(app.getString(R.string.fb_msg_link), Request.posted.get(0).getString("link"));
		// A second selection posts again, one post per selection, bringing the count to 2.
		select(menu, R.id.action_facebook_share);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Request.posted.size());
	}

	@Test
	public void aGameOpensWithARatingPromptOneTimeInFive() {
		// Every nextInt returns 19, whatever its bound, and the assertions below take that as the
		// draw that shows the rating prompt. Any other draw made through RandomSource in this test
		// also gets 19.
		RandomSource.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return 19;
			}
		};
		PuzzleBubbleSingleGameActivity game = start(PuzzleBubbleSingleGameActivity.class, new Intent(app, PuzzleBubbleSingleGameActivity.class));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An AlertDialog button runs its listener from a posted message, so the looper is idled
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
		// Under the same draw the arcade shows the prompt too; its negative button opens a share
		// chooser, while the positive one above opened the store page.
		PuzzleBubbleArcadeGameActivity arcade = start(PuzzleBubbleArcadeGameActivity.class, new Intent(app, PuzzleBubbleArcadeGameActivity.class));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(arcade).getNextStartedActivity().getAction());
	}

	@Test
	public void theInterstitialShowsAfterAGameReturns() {
		MainMenuActivity menu = startMenu();
		// interstitialAd is static, so one ad object serves every menu instance; it is read by
		// name.
		InterstitialAd interstitial = ReflectionHelpers.getStaticField(MainMenuActivity.class, "interstitialAd");
		// A result with request code 221 loads the ad.
		menu.onActivityResult(221, 0, null);
		assertTrue(interstitial.isLoaded());
		menu.findViewById(R.id.newGameButton).performClick();
		// Coming back from the game, even with RESULT_CANCELED, shows the loaded ad, and showing
		// it clears the loaded flag.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		assertFalse(interstitial.isLoaded());
	}
}
