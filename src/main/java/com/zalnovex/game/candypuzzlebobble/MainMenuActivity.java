/*
 * Main menu screen that wires its buttons to the single game, level selector, arcade mode,
 * leaderboard panel and about screen, plays intro music, and sets up Facebook sharing and an
 * interstitial ad. onCreate restores or creates the Facebook session, brings saved progress in the
 * "puzzle_bubble" preferences up to date, loads settings and scores, and prepares the music player
 * and ad unit. onResume requests a fresh ad each time, and games started with request code 220
 * return through onActivityResult, which shows the ad if it has loaded. The Facebook status
 * callback passes every session change to publishFeedStory, which posts only once the active
 * session is open.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalnovex.game.candypuzzlebobble.arcade.ScoreManager;
import com.zalnovex.game.candypuzzlebobble.share.AppShare;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MainMenuActivity extends Activity implements View.OnClickListener  {

	private Button resumeGameButton;
	private Button newGameButton;
	private Button selectLevelButton;
	private Button moreAppsButton;
	private Button helpButton;
	private Button appPointButton;
	private SharedPreferences preferences;

	/**
	 * Highest unlocked level, read from "Unlock_level" in onCreate and raised there if needed.
	 */
	private int unlockLevel;

	// Share Settings
	public boolean shareRequested = false;
	/**
	 * Released and set to null before a game or the level selector is launched, so onResume knows
	 * to build a new player.
	 */
	private MusicPlayer introMusic = null;
	private Boolean musicEnabled = true;

	/**
	 * Static, so one ad object is shared by all instances of this activity; each onCreate replaces
	 * it.
	 */
	private static InterstitialAd interstitialAd;

	//==============================================================================================
	// FACEBOOK METHODS
	//==============================================================================================

	private Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every session state change, including a finished login, leads to an attempt to
			// publish the feed story.
			MainMenuActivity.this.publishFeedStory(session, state, exception);
		}
	};

	/**
	 * Reuses an already active session; otherwise it restores one from the saved state or creates
	 * a new one and makes it active. A new session that found a cached token
	 * (CREATED_TOKEN_LOADED) is opened for reading right away, without showing a login screen.
	 */
	private void initFacebook(final Bundle savedInstanceState) {
		// Access tokens go to the log only in a debuggable build
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		}
		Session session = Session.getActiveSession();

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, facebookCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(facebookCallback));
			}
		}

		// Get app hash key
		try {
			// Logs a Base64 SHA-1 digest of each signing certificate; lookup or digest failures
			// are ignored, so this step never stops startup.
			PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("2048_log KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	private void initInterstitial(){
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial));
	}

	/**
	 * Called from every onResume, so each return to the menu requests a new ad.
	 */
	private void loadInterstitial(){
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Setting the field to null after release is what lets onResume tell that the player must be
	 * rebuilt.
	 */
	private void releaseIntroMusic() {
		if (introMusic != null) {
			introMusic.release();
			introMusic = null;
		}
	}

	public void shareToFacebook() {

		// start Facebook Login
		Session session = Session.getActiveSession();
		// A session that is neither open nor closed, such as a freshly created one, is opened for
		// reading directly. An open or closed session goes through openActiveSession with
		// allowLoginUI set to true, which may show the login screen.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(facebookCallback));
		} else {
			Session.openActiveSession(this, true, facebookCallback);
		}
	}

	protected void publishFeedStory(Session session,SessionState state,Exception exception) {
		// Checks the active session rather than the session argument, and ignores the state and
		// the exception. The five string resources become the feed post's name, caption,
		// description, link and picture.
		if (Session.getActiveSession().isOpened()) {
			// Publish the feed story
			String fb_msg_name = getResources().getString(R.string.fb_msg_name);
			String fb_msg_caption = getResources().getString(R.string.fb_msg_caption);
			String fb_msg_link = getResources().getString(R.string.fb_msg_link);
			String fb_msg_message = getResources().getString(R.string.fb_msg_message);
			String fb_msg_picture_url = getResources().getString(R.string.fb_msg_picture_url);

			Bundle postParams = new Bundle();
			postParams.putString("name", fb_msg_name);
			postParams.putString("caption", fb_msg_caption);
			postParams.putString("description", fb_msg_message);
			postParams.putString("link", fb_msg_link);
			postParams.putString("picture", fb_msg_picture_url);
			FacebookShare.publishFeed(this, postParams);
		}
	}


	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result is passed to the Facebook session first, so a login that returns here can
		// complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		// 220 marks a return from the single or arcade game. The ad is shown only if it has
		// already finished loading; otherwise nothing happens.
		if (requestCode == 220 && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
			case R.id.resumeGameButton:
				releaseIntroMusic();
				i = new Intent(this, PuzzleBubbleSingleGameActivity.class);
				startActivityForResult(i, 220);
				break;
			case R.id.newGameButton:
				releaseIntroMusic();
				i = new Intent(this, PuzzleBubbleSingleGameActivity.class);
				startActivityForResult(i, 220);
				// startActivityForResult only queues the launch, so this reset of the zero-based
				// level to 0 is written before the game activity is created.
				preferences.edit().putInt("level",0).commit();
				break;
			case R.id.selectLevelButton:
				releaseIntroMusic();
				i = new Intent(this, LevelSelectorActivity.class);
				startActivity(i);
				break;

			case R.id.btnArcade:

				releaseIntroMusic();
				i = new Intent(this, PuzzleBubbleArcadeGameActivity.class);
				startActivityForResult(i, 220);
				break;

			// Music is not released here; onPause pauses it when the browser takes over.
			case R.id.moreAppButton:
				i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getResources().getString(R.string.more_apps)));
				startActivity(i);
				break;

			case R.id.btnLeaderboard:

				try
				{
					// Any exception from opening the leaderboard is swallowed so the menu stays
					// usable.
					leaderboard.open(v);
				}
				catch (Exception ex)
				{

				}

				break;
			case R.id.btnAbout:
				i = new Intent(this, AboutActivity.class);
				startActivity(i);
				break;
		}

	}

	/**
	 * Created in onCreate; onKeyDown checks it so that Back closes an open panel before leaving
	 * the menu.
	 */
	private LeaderboardPanel leaderboard;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initFacebook(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.splash);
		this.resumeGameButton = (Button) findViewById(R.id.resumeGameButton);
		this.resumeGameButton.setOnClickListener(this);
		this.newGameButton = (Button) findViewById(R.id.newGameButton);
		this.newGameButton.setOnClickListener(this);
		this.selectLevelButton = (Button) findViewById(R.id.selectLevelButton);
		this.selectLevelButton.setOnClickListener(this);
		this.moreAppsButton = (Button) findViewById(R.id.moreAppButton);
		this.moreAppsButton.setOnClickListener(this);
		this.helpButton = (Button) findViewById(R.id.helpButton);
		this.helpButton.setOnClickListener(this);
		this.appPointButton = (Button) findViewById(R.id.appPointButton);
		this.appPointButton.setOnClickListener(this);
		this.appPointButton.setVisibility("CN".equals(Locale
				.getDefault().getCountry()) ? View.VISIBLE : View.GONE);
		this.appPointButton.setVisibility(View.GONE);

		findViewById(R.id.btnArcade).setOnClickListener(this);
		findViewById(R.id.btnLeaderboard).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);


		preferences = getSharedPreferences("puzzle_bubble",
				Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been saved yet.
		this.unlockLevel = preferences.getInt(
				"Unlock_level", 0); // unlock first level as the default.

		int level = this.preferences.getInt("level", 0);
		// Raises the unlock mark to the last stored level so progress never falls behind it. For
		// example, a stored level of 5 (zero-based, meaning level 6) with Unlock_level 3 writes 5,
		// and the selector then unlocks levels 1 to 6.
		if (level > this.unlockLevel) {
			this.unlockLevel = level;
			preferences.edit().putInt(
					"Unlock_level",
					this.unlockLevel).commit();
		}

		// Settings must be initialised before isMusicEnabled is read a few lines below.
		GameSettings.getInstance().init(this);
		ScoreManager.getInstance().load(this);
		leaderboard = new LeaderboardPanel(this);

		leaderboard.init(getApplicationContext());

		// Sound Music
		musicEnabled = GameSettings.getInstance().isMusicEnabled();
		// Created here, and again in onResume only after it has been released.
		introMusic = new MusicPlayer(this, R.raw.introzik, musicEnabled, false);

		// Interstitial Ads
		initInterstitial();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		if (introMusic != null) introMusic.release();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;
		// Back first closes an open leaderboard panel and consumes the key; otherwise the default
		// handling runs.
		if (keyCode ==  KeyEvent.KEYCODE_BACK && leaderboard.isOpen())
		{
			leaderboard.close();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
			case R.id.action_more_apps:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getResources().getString(R.string.more_apps)));
				startActivity(i);
				break;
			case R.id.action_rate_us:
				// Opens the store listing for this package through the market: URI scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				break;
			case R.id.action_facebook_share:
				shareToFacebook();
				FacebookShare.pendingShare = true;
				break;
			case R.id.action_share:
				AppShare.shareApp(this);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}

		return retval;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (introMusic != null) introMusic.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadInterstitial();
		// If the player survived, it resumes only when music is still enabled in settings; if it
		// was released for a game, a new one is built with the current setting.
		if(introMusic != null){
			musicEnabled = GameSettings.getInstance().isMusicEnabled();
			if(musicEnabled)
				introMusic.resume();
		}else{
			musicEnabled = GameSettings.getInstance().isMusicEnabled();
			introMusic = new MusicPlayer(this, R.raw.introzik, musicEnabled, false);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The leaderboard button's background is cast to an AnimationDrawable and restarted on
		// every focus change, since a frame animation needs a window that has focus before it will
		// run.
		ImageView rocket = (ImageView) findViewById(R.id.btnLeaderboard);
		AnimationDrawable rocketAnimation = (AnimationDrawable) rocket.getBackground();
		rocketAnimation.start();
	}
}
