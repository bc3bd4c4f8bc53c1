/*
 * Runs the arcade bubble game screen and ties it to background music, Facebook feed sharing, an ad
 * banner and saved level progress. onCreate picks one of two setups: if the launching intent
 * carries a "levels" byte array, an ArcadeGameView built from those bytes becomes the whole
 * content; otherwise a layout holding the game view is inflated. Lifecycle callbacks share state
 * through the "puzzle_bubble_arcade" preferences: onPause pauses music and the game thread and
 * stores the level, onResume rebuilds the music player, and onDestroy releases the view and player
 * and saves scores. Sound and music switches go through the GameSettings singleton, which the
 * menus read and write.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalnovex.game.candypuzzlebobble.PuzzleBubbleSingleGameActivity.MenuItems;
import com.zalnovex.game.candypuzzlebobble.arcade.ArcadeGameView;
import com.zalnovex.game.candypuzzlebobble.arcade.ScoreManager;
import com.zalnovex.game.candypuzzlebobble.share.AppShare;
import com.zalnovex.game.candypuzzlebobble.share.RandomSource;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PuzzleBubbleArcadeGameActivity extends Activity {

	/**
	 * Replaced in onNewIntent and set to null in onDestroy; gameThread is always taken from
	 * gameView.getThread() right after gameView changes.
	 */
	private ArcadeGameView gameView;
	private ArcadeGameView.GameThread gameThread;
	/**
	 * Set by the Ads_on and Ads_off menu cases, each followed by a layout request.
	 */
	private boolean adsVisible = true;
	/**
	 * True when the game runs levels passed in an intent. It selects which preference key onPause
	 * writes, and it stops onNewIntent from loading a second set.
	 */
	private boolean customLevelMode = false;
	/**
	 * Only index 0 is read, in onResume.
	 */
	private final int[] bgMusicIds = new int[] { R.raw.game_bg_music };
	/**
	 * Created unprepared in onCreate; each onResume releases it and replaces it with a player
	 * built from the music resource.
	 */
	private MediaPlayer bgMusicPlayer = null;
	/**
	 * Copied from GameSettings in onCreate and onResume, and read only in onResume to decide
	 * whether playback starts.
	 */
	private Boolean musicOn = true;

	/**
	 * Static, so it is shared by every instance. The synchronized accessors lock the class object.
	 * It is written by the Level1 and Level2 menu cases; the local currentLevel in onCreate and
	 * onNewIntent shadows it.
	 */
	private static int currentLevel = 0;

	public static synchronized int getCurrentLevel() {
		return currentLevel;
	}


	public static synchronized void setCurrentLevel(int levelNumber) {
		currentLevel = levelNumber;
	}



	/**
	 * These static wrappers delegate to the GameSettings singleton; their lock is this class, not
	 * GameSettings.
	 */
	public static synchronized void setSoundEnabled(boolean b) {
		GameSettings.getInstance().setSoundEnabled(b);
	}
	
	
	public static synchronized void setMusicEnabled(boolean b) {
		GameSettings.getInstance().setMusicEnabled(b);
	}
	
	public static synchronized boolean isSoundEnabled() {
		return GameSettings.getInstance().isSoundEnabled();
	}
	

	/**
	 * Static flag toggled by the Credit_on and Credit_off menu cases and read through isShareDone.
	 */
	private static boolean shareDone = false;
	
	public static synchronized void setShareDone(boolean flag) {
		shareDone = flag;
	}

	public static synchronized boolean isMusicEnabled() {
		return GameSettings.getInstance().isMusicEnabled();
	}
	
	public static synchronized boolean isShareDone() {
		return shareDone;
	}

	private void onFocusChangedHook(boolean hasFocus) {
	}

	/**
	 * The positive button restarts through gameThread.newGame(). The negative button has an empty
	 * handler, so the dialog just closes.
	 */
	private void showNewGameDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.new_game_dialog_title)
				.setMessage(R.string.new_game_dialog_content)
				.setPositiveButton(R.string.new_game_dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								gameThread.newGame();
							}
						})
				.setNegativeButton(R.string.new_game_dialog_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Asks the game view to measure and lay out again. It is called after the view is set up and
	 * after the ad flag changes.
	 */
	private void requestGameLayout() {
		gameView.requestLayout();
	}

	/**
	 * The request marks the emulator as a test device.
	 */
	private void loadAdBanner() {
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		// Editor levels fill the screen with the game alone, without the banner
		if (mAdView != null) mAdView.loadAd(adRequest);
		
	}

	/**
	 * nextInt(100) yields 0 to 99, so only the 20 values 0 to 19 show the dialog, about one launch
	 * in five.
	 */
	private void maybeShowReviewPrompt(){
		if (RandomSource.random.nextInt(100) < 20){
			showReviewDialog();
		}
	}
	
	 /**
	  * Runs on every session status change but posts only while the active session is open; any
	  * other state does nothing. An IOException from the share call is logged and not rethrown.
	  */
	 protected void onFacebookRequestComplete(Session session, SessionState state,
		       Exception exception) {
		 
		 Session activeSession = Session.getActiveSession();

			if (activeSession.isOpened()) {
				try {
					Bundle params = new Bundle();
					String name = getResources().getString(R.string.fb_msg_name);
					String caption = getResources().getString(R.string.fb_msg_caption);
					String url = getResources().getString(R.string.fb_msg_link);
					String message = getResources().getString(R.string.fb_msg_message);
					String picURL = getResources().getString(R.string.fb_msg_picture_url);

					// The fb_msg_message resource goes under the "description" key, not "message".
					params.putString("name", name);
					params.putString("caption", caption);
					params.putString("description", message);
					params.putString("link", url);
					params.putString("picture", picURL);

					// The feed fields come from string resources.
					FacebookShare.shareFeed(this, params);
				}
				catch (IOException e) {
					Log.e("facebook", "Sharing the feed failed", e);
				}

 
		 }}
	
	/**
	 * The message and button labels are literal strings, not resources. The positive button opens
	 * rating and the negative button opens app sharing.
	 */
	public void showReviewDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you Like this app? To keep it FREE, please give us 5 stars review and share it with friends!")
				.setPositiveButton("Give Review!",new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						AppShare.rateApp(PuzzleBubbleArcadeGameActivity.this);
						
					}
				})
				.setNegativeButton("Share with Friends!", new DialogInterface.OnClickListener() { 
					
					public void onClick(DialogInterface dialog, int which) {
						AppShare.shareApp(PuzzleBubbleArcadeGameActivity.this); 
					}
				});
		builder.create().show();
	}

	/**
	 * Relies on initFacebook having set an active session. A session that is neither open nor
	 * closed is opened for reading directly; otherwise Session.openActiveSession is called with
	 * login UI allowed. Both paths report to facebookCallback.
	 */
	public void shareOnFacebook() {

		Session session = Session.getActiveSession();

		if (!session.isOpened() && !session.isClosed()) {

			Session.OpenRequest openRequest = new Session.OpenRequest(this)
					.setCallback(facebookCallback);

			session.openForRead(openRequest);

		}
		else {

			Session.openActiveSession(this, true, facebookCallback);
		}
	}
	
	/**
	 * Every callback is routed to onFacebookRequestComplete, which reads Session.getActiveSession() and does not use
	 * its arguments.
	 */
	private Session.StatusCallback facebookCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onFacebookRequestComplete(session, state, exception);
		}

	};
	
	/**
	 * Called first in onCreate, so an active session exists before shareOnFacebook or
	 * onActivityResult reads it.
	 */
	private void initFacebook(Bundle savedInstanceState) {
		// Access tokens go to the log only in a debuggable build
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		}

		Session currentSession = Session.getActiveSession();

		// A new session is built only when Session.getActiveSession() yields null. savedInstanceState is tried first,
		// then new Session(this) if that also gives null.
		if (currentSession == null) {
			
			if (savedInstanceState != null) {
				currentSession = Session.restoreSession(this, null,
						facebookCallback, savedInstanceState);
			}
			if (currentSession == null) {
				currentSession = new Session(this);
			}
			Session.setActiveSession(currentSession);
			// The request carrying facebookCallback is passed only in the SessionState.CREATED_TOKEN_LOADED
			// state. Its outcome reaches onFacebookRequestComplete.
			if (currentSession.getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {

				Session.OpenRequest openRequest = new Session.OpenRequest(
						this).setCallback(facebookCallback);

				currentSession.openForRead(openRequest);
			}
		}

		// Log the key hash of each signing certificate
		try {
			// One log line per signing certificate: the SHA digest of its bytes, Base64 encoded.
			// Lookup and algorithm failures are caught and ignored, so onCreate goes on.
			PackageInfo info = getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("2048_log KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (PackageManager.NameNotFoundException e) {

		}
		catch (NoSuchAlgorithmException e) {

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding the result lets a login started by the session finish and reach
		// facebookCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		// Sets RESULT_OK before finishing, so a caller that started this screen for a result sees
		// success.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initFacebook(savedInstanceState);

		Intent i = this.getIntent();

		if (i != null && i.getExtras() != null && i.getExtras().containsKey("levels")) {
			SharedPreferences settings = getSharedPreferences("puzzle_bubble_arcade", Context.MODE_PRIVATE);
			int currentLevel = settings.getInt("levelCustom", 0);
			// -2 marks a missing extra. With no "startingLevel" extra the saved "levelCustom"
			// value is used, say 3; an extra of 0 overrides it and starts at 0.
			int customStartingLevel = i.getIntExtra("startingLevel", -2);
			if (customStartingLevel != -2){
				currentLevel = customStartingLevel;
			}
			this.customLevelMode = true;
			gameView = new ArcadeGameView(this, i.getExtras().getByteArray("levels"), currentLevel);
			this.setContentView(gameView);
		} else {
			this.customLevelMode = false;
			this.setContentView(R.layout.arcade_main);
			// The layout variant holds the game view under R.id.game.
			gameView = (ArcadeGameView) findViewById(R.id.game);
		}
		
		gameThread = gameView.getThread();

		if (savedInstanceState != null) {
			// Restores thread state only after gameThread has been taken from the view.
			gameThread.restoreState(savedInstanceState);
		}
		gameView.requestFocus();

		requestGameLayout();

		GameSettings.getInstance().setActivity(this);
		GameSettings.getInstance().setGameMode(
				GameSettings.GameMode.ArcadeMode);

		// Scores are loaded here and saved in onDestroy.
		ScoreManager.getInstance().load(this);
		
		maybeShowReviewPrompt();
        GameSettings.activity = this;
		
		musicOn = GameSettings.getInstance().isMusicEnabled();
		bgMusicPlayer = new MediaPlayer();

		loadAdBanner(); 

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// R.menu.main supplies the more-apps, rate, share and Facebook items. Five items are then
		// added by MenuItems ids, and onPrepareOptionsMenu shows one of each on/off pair.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);

		menu.add(0, MenuItems.NewGame, 0, R.string.menu_new_game);

		menu.add(0, MenuItems.Sound_on, 0, R.string.menu_sound_on);
		menu.add(0, MenuItems.Sound_off, 0, R.string.menu_sound_off);

		menu.add(0, MenuItems.MusicOn, 0, R.string.menu_music_on);
		menu.add(0, MenuItems.MusicOff, 0, R.string.menu_music_off);

		return true;
	}

	@Override
	protected void onDestroy() {
		// The view is released after super.onDestroy, and scores are saved last.
		super.onDestroy();
		if (gameView != null) {
			gameView.release();
		}
		gameView = null;
		gameThread = null;
		if (bgMusicPlayer != null) {
			bgMusicPlayer.release();
		}
		ScoreManager.getInstance().save();
	}

	@Override
	protected void onNewIntent(Intent i) {
		// Acts only on the fixed game action and only while not already in custom mode, so later
		// intents are ignored once custom levels run. It expects extras holding a "levels" byte
		// array.
		if (i != null && "com.utilapps.game.puzzlebobble.GAME".equals(i.getAction()) && this.customLevelMode == false) {
			this.customLevelMode = true;
			
			SharedPreferences settings = getSharedPreferences("puzzle_bubble_arcade", Context.MODE_PRIVATE);
			int currentLevel = settings.getInt("levelCustom", 0);
			int customStartingLevel = i.getIntExtra("startingLevel", -2);
			// Same starting-level rule as in onCreate: -2 falls back to the saved "levelCustom"
			// value.
			if (customStartingLevel != -2){
				currentLevel = customStartingLevel;
			}
			gameView = null;
			gameView = new ArcadeGameView(this, i.getExtras().getByteArray("levels"), currentLevel);
			this.setContentView(gameView);
			gameThread = gameView.getThread();
			// Unlike onCreate, the new view's thread starts a fresh game at once.
			gameThread.newGame();
			
			gameView.requestFocus();
			requestGameLayout();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false, so the framework may handle them.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_more_apps:
			startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse(getResources().getString(R.string.more_apps))));
			
			break;
		case R.id.action_rate_us:
			startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse("market://details?id="+getPackageName())));
			
			break;
		case R.id.action_facebook_share:
			shareOnFacebook();
			// The flag is set right after the session open or login is started.
			FacebookShare.shareRequested = true;
			break;
		case R.id.action_share:
			AppShare.shareApp(this);
			break;
		 
		case MenuItems.Level1:
			// Level1 and Level2 change only the static level field (1 and 0), not the running game
			// thread.
			setCurrentLevel(1);
			break;
			
		case MenuItems.Level2:
			setCurrentLevel(0);
			break;
		case MenuItems.Ads_on:
			adsVisible = true;
			requestGameLayout();
			break;
		case MenuItems.Ads_off:
			adsVisible = false;
			requestGameLayout();
			break;
		case MenuItems.Sound_on:
			setSoundEnabled(true);
			break;
		case MenuItems.Sound_off:
			setSoundEnabled(false);
			break;
		case MenuItems.Credit_on:
			setShareDone(true);
			break;
		case MenuItems.Credit_off:
			setShareDone(false);
			break;
		case MenuItems.NewGame:
			showNewGameDialog();
			break;
		
		case MenuItems.PauseGame:
			gameView.getThread().setLevel(4);
			break;
		case MenuItems.EditLevels:
			
			break;
		
		case MenuItems.MusicOn: {
			// Exceptions from prepare are printed and not rethrown, so looping playback is still
			// started.
			setMusicEnabled(true);
			
			try {
				bgMusicPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bgMusicPlayer.setLooping(true);
			bgMusicPlayer.start();
			
		}
			break;
		case MenuItems.MusicOff: {
			setMusicEnabled(false);
			// Pauses without releasing, so a later MusicOn can start the same player.
			bgMusicPlayer.pause();
			
		}
			break;
		
		default:
			result = false;
		}

		return result;
	
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (bgMusicPlayer != null){
			bgMusicPlayer.pause();
		}
		// gameView must be non-null here; onPause runs before onDestroy clears it.
		gameView.getThread().pause();
		// Custom levels store progress under "levelCustom" only. The regular game always stores
		// "level" and raises "Unlock_level" only upward: with 5 unlocked, level 3 leaves 5, and
		// level 7 writes 7.
		if (this.getIntent() != null && this.customLevelMode){
			SharedPreferences preferences = getSharedPreferences("puzzle_bubble_arcade", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("levelCustom", gameThread.getLevel());
			// commit writes synchronously, so the value is stored before the activity can be
			// stopped.
			editor.commit();
		} else {
			SharedPreferences preferences = getSharedPreferences("puzzle_bubble_arcade", Context.MODE_PRIVATE);
			int unlockedlevel = preferences.getInt("Unlock_level", 0);
			int level = gameThread.getLevel();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("level", gameThread.getLevel());
			if(level>unlockedlevel)
				editor.putInt("Unlock_level", level);

			editor.commit();
		}
	}


	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Only the item that changes state is visible. With sound on, Sound_on is hidden and
		// Sound_off is shown.
		menu.findItem(MenuItems.Sound_on).setVisible(!isSoundEnabled());
		menu.findItem(MenuItems.Sound_off).setVisible(isSoundEnabled());

		menu.findItem(MenuItems.MusicOn).setVisible(!isMusicEnabled());
		menu.findItem(MenuItems.MusicOff).setVisible(isMusicEnabled());

		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new player comes from the resource on every resume, and the earlier one is released.
		// MediaPlayer.create returns null on failure, hence the check.
		if (bgMusicPlayer != null) {
			bgMusicPlayer.release();
		}
		bgMusicPlayer = MediaPlayer.create(this, bgMusicIds[0]);
		if (bgMusicPlayer != null){
			// If music is disabled, the new player stays idle until the MusicOn menu case starts
			// it.
			musicOn = GameSettings.getInstance().isMusicEnabled();
			if(musicOn)
			{
			
				Log.i("audio_test","music on:"+musicOn);
			
				bgMusicPlayer.setLooping(true);
				bgMusicPlayer.start();
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the thread state that onCreate passes back to restoreState.
		gameThread.saveState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The hook is passed true whatever the hasFocus value.
		onFocusChangedHook(true);
	}

	
}
