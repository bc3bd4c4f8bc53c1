package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalnovex.game.candypuzzlebobble.share.AppShare;
import com.zalnovex.game.candypuzzlebobble.share.RandomSource;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PuzzleBubbleSingleGameActivity extends Activity
{
	private GameView gameView;
	private GameView.GameThread gameThread;
	private static int level = 0;
	private static boolean soundOn = true;
	private Boolean musicOn = true;
	private static boolean creditPassed = false;
	private SharedPreferences preferences;
	private boolean  adsVisible = true;
	private boolean  customLevelMode = false;


	private final  int[] musicTracks = new int[]
			{
					R.raw.game_bg_music

			};

	private MediaPlayer music = null;


	public static synchronized int getLevel()
	{
		return level;
	}

	public static synchronized void setLevel(final int level)
	{
		PuzzleBubbleSingleGameActivity.level = level;
	}

	public static synchronized void setSoundOn(boolean soundOn)
	{
		GameSettings.getInstance().setSoundEnabled(soundOn);
	}
	public static synchronized  void setMusicOn(boolean musicOn)
	{
		GameSettings.getInstance().setMusicEnabled(musicOn);
	}

	public static synchronized boolean isSoundOn()
	{
		return GameSettings.getInstance().isSoundEnabled();
	}
	public static synchronized boolean isCreditPassed(){return creditPassed;}

	public static synchronized void setCreditPassed(boolean creditPassed)
	{
		PuzzleBubbleSingleGameActivity.creditPassed = creditPassed;
	}

	public static synchronized  boolean isMusicOn(){return  GameSettings.getInstance().isMusicEnabled();}

	private void handleFocus(boolean hasFocus)
	{
	}

	private void refreshLayout()
	{
		gameView.requestLayout();
	}

	private void loadAdBanner()
	{

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()

				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		// Editor levels fill the screen with the game alone, without the banner
		if (mAdView != null) mAdView.loadAd(adRequest);
	}

	private void maybeShowRating()
	{
		if (RandomSource.random.nextInt(100) < 20)
		{
			showRatingDialog();
		}
	}

	// Opens the external level editor, trying the plus edition first
    private void openEditor()
	{
		Intent intent = new Intent();
		intent.setClassName("sk.halmi.fbeditplus", "sk.halmi.fbeditplus.EditorActivity");
		try
		{
			startActivity(intent);
			finish();
		}
		catch (ActivityNotFoundException ex1)
		{
			intent.setClassName("sk.halmi.fbedit", "sk.halmi.fbedit.EditorActivity");
			try
			{
				startActivity(intent);
				finish();
			}
			catch (ActivityNotFoundException ex2)
			{
				try
				{
					Toast.makeText(getApplicationContext(), R.string.install_editor, 1000).show();
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
					startActivity(intent);
				}
				catch (Exception ex3)
				{
					Toast.makeText(getApplicationContext(), R.string.market_missing, 1000).show();
				}
			}
		}
	}

    protected void shareToFacebook(Session session, SessionState status, Exception exception) {

        Session fbSession = Session.getActiveSession();
        boolean sessionOpened = fbSession.isOpened();

        try {
            if (sessionOpened) {

                // Get the message parm
                String name = this.getResources().getString(R.string.fb_msg_name);
                String caption = this.getResources().getString(R.string.fb_msg_caption);
                String link = this.getResources().getString(R.string.fb_msg_link);
                String msg = this.getResources().getString(R.string.fb_msg_message);
                String picture = this.getResources().getString(R.string.fb_msg_picture_url);
                // call to share
                Bundle params = new Bundle();
                params.putString("name", name);
                params.putString("caption", caption);
                params.putString("description", msg);
                params.putString("link", link);
                params.putString("picture", picture);
                if (fbSharePending) {
                    FacebookShare.share(this, this.gameView, params);
                }
                else {
                    FacebookShare.share(this, params);
                }
            }
        } catch (java.io.IOException e) {
            Log.e("facebook", "Sharing the feed failed", e);
        }

    }

    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you Like this app? To keep it FREE, please give us 5 stars review and share it with friends!")
                .setPositiveButton("Give Review!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                AppShare.rateApp(PuzzleBubbleSingleGameActivity.this);
                            }
                        })
                .setNegativeButton("Share with Friends!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                AppShare.shareApp(PuzzleBubbleSingleGameActivity.this);
                            }
                        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    // Login to Facebook
    public void loginFacebook()
    {
        Session fbSession = Session.getActiveSession();
        if(fbSession.isOpened() == false && fbSession.isClosed() == false) {
            fbSession.openForRead(new Session.OpenRequest(PuzzleBubbleSingleGameActivity.this).setCallback(loginCallback));
        }
        else {
            Session.openActiveSession(PuzzleBubbleSingleGameActivity.this, true, loginCallback);
        }
    }

    private Session.StatusCallback loginCallback = new Session.StatusCallback() {

        public void call(Session session, SessionState status, Exception exception) {
            shareToFacebook(session, status, exception);
        }
    };

    private void initFacebook(Bundle savedInstanceState)
    {
        // Access tokens go to the log only in a debuggable build
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        }
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, loginCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(PuzzleBubbleSingleGameActivity.this).setCallback(loginCallback));
            }
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("2048_log KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void showDialog(String title, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(R.string.app_point_dialog_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    })
                    .setPositiveButton(R.string.skip_by_sharing_facebook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fbSharePending = true;
                            loginFacebook();
                            FacebookShare.shareRequested = true;
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception ex) {

        }
    }
    private boolean fbSharePending = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        initFacebook(savedInstanceState);
        this.preferences = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);

		Intent i = getIntent();


		if (i != null && i.getExtras() != null && i.getExtras().containsKey("levels"))
		{
			int levelCustom = preferences.getInt("levelCustom", 0);
			int startingLevel = i.getIntExtra("startingLevel", -2);
			if (startingLevel != -2)
			{
				levelCustom = startingLevel;
			}
			customLevelMode = true;


			this.gameView = new GameView(this , i.getExtras().getByteArray("levels"),levelCustom);


			setContentView(gameView);





		}
		else
		{
			customLevelMode = false;


			setContentView(R.layout.main);


			this.gameView = (GameView) findViewById(R.id.game);
		}
		this.gameThread = this.gameView.getThread();

		loadAdBanner();


		if (savedInstanceState != null)
		{
			this.gameThread.restoreState(savedInstanceState);
		}


		this.gameView.requestFocus();
		refreshLayout();


		GameSettings.getInstance().setActivity(this);
		GameSettings.getInstance().setGameMode(GameSettings.GameMode.PuzzleMode);


		maybeShowRating();

		GameSettings.activity = this;
		musicOn = GameSettings.getInstance().isMusicEnabled();

		music = new MediaPlayer();



	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		menu.add(0, MenuItems.NewGame, 0, R.string.menu_new_game);

		menu.add(0, MenuItems.Sound_on, 0, R.string.menu_sound_on);
		menu.add(0,MenuItems.Sound_off,0,R.string.menu_sound_off);


		menu.add(0, MenuItems.MusicOn, 0, R.string.menu_music_on);
		menu.add(0,MenuItems.MusicOff,0,R.string.menu_music_off);

		menu.add(0,MenuItems.PassByCredit,0,R.string.menu_pass_by_credit);
		menu.add(0,MenuItems.PickALevel,0,R.string.menu_pick_level);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();


		if (this.gameView != null)
		{
			this.gameView.release();
		}
		this.gameView = null;
		this.gameThread = null;
		if (music != null) {
			music.release();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		if (intent != null && GAME_ACTION.equals(intent.getAction()) && !customLevelMode)
		{
			customLevelMode = true;

			SharedPreferences prefs = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
			int levelCustom = prefs.getInt("levelCustom", 0);

			int startingLevel = intent.getIntExtra("startingLevel", -2);
			if (startingLevel != -2)
			{
				levelCustom = startingLevel;
			}

			this.gameView = null;

			this.gameView = new GameView(this, intent.getExtras().getByteArray("levels"), levelCustom);


			// Tell the activity to use our layout.
			setContentView(gameView);
			this.gameThread = this.gameView.getThread();
			this.gameThread.resume();
			this.gameView.requestFocus();
			refreshLayout();

		}
	}

	private static final String GAME_ACTION = "com.likeapp.game.puzzlebubble.GAME";

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean returnValue = true;
		switch (item.getItemId())
		{
			case MenuItems.Level1:
				setLevel(1);
				break;
			case MenuItems.Level2:
				setLevel(0);
				break;
			case MenuItems.Ads_on:
				adsVisible = true;
				refreshLayout();
				break;
			case MenuItems.Ads_off:
				adsVisible = false;
				refreshLayout();
				break;
			case MenuItems.Sound_on:
				setSoundOn(true);
				break;
			case MenuItems.Sound_off:
				setSoundOn(false);
				break;
			case MenuItems.Credit_on:
				setCreditPassed(true);
				break;
			case MenuItems.Credit_off:
				setCreditPassed(false);
				break;
			case MenuItems.NewGame:
				this.gameThread.newGame();
				break;
			case MenuItems.PauseGame:
				gameView.getThread().setState(GameView.GameThread.STATE_PAUSE);
				break;
	
			case MenuItems.EditLevels:
					openEditor();
	
				break;

	case MenuItems.PassByCredit:

		{
			int levelNumber = this.preferences.getInt("level", 0);
			int unlockLevelNumber = this.preferences.getInt("Unlock_level", 0);
			int skipChanceNumber = GameSettings.getInstance().getInt("skipChance", 0);

            long shootNumberOfSkipChance = GameSettings.getInstance().getLong("shootNumberOfSkipChanceKey",0);

			if(unlockLevelNumber <= levelNumber && skipChanceNumber <= 0) {
                showDialog(getResources().getString(R.string.app_point_dialog_lesspoint_msg_title)
				           , String.format(getResources().getString(R.string.app_point_dialog_lesspoint_msg_content), 2000, shootNumberOfSkipChance));
			}
			else {
				if(skipChanceNumber > 0 && unlockLevelNumber <= levelNumber) {
					GameSettings.getInstance().putInt("skipChance", skipChanceNumber - 1);
				}
				this.gameView.getThread().passLevel();
			}

		}
		break;
			case MenuItems.PickALevel:
				startActivity(new Intent(this, LevelSelectorActivity.class));
				break;
            case MenuItems.MusicOn:
					{
						setMusicOn(true);
						try {
							music.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						music.setLooping(true);
						music.start();
					}
					break;

            case MenuItems.MusicOff:
					{
						setMusicOn(false);
						music.pause();
					}
					break;
			case R.id.action_more_apps:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_apps))));
				break;
			case R.id.action_rate_us:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				break;
		// ================================================================================================================
		// =========================== Face Book And Other Share =====================================
		// =====================================================================================================================

			case R.id.action_facebook_share:

                fbSharePending = false;
				loginFacebook();
                FacebookShare.shareRequested = true;
				break;
			case R.id.action_share:
                AppShare.shareApp(this);
				break;
			default:
				returnValue = false;
				break;
		}
		return returnValue;
	}

	@Override
	protected void onPause()
	{
        super.onPause();


		if(music != null) {
			music.pause();
		}


			gameView.getThread().pause();



		if (getIntent() != null && customLevelMode)
		{
			SharedPreferences settings = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("levelCustom", gameThread.getLevel());
			editor.commit();
		}
		else
		{
			SharedPreferences settings = getSharedPreferences("puzzle_bubble", Context.MODE_PRIVATE);
			int unlockLevel = settings.getInt("Unlock_level", 0);
			int newUnlockLevel = gameThread.getLevel();

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("level", gameThread.getLevel());
			if (newUnlockLevel > unlockLevel) editor.putInt("Unlock_level", newUnlockLevel);
			editor.commit();
		}


	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);



			menu.findItem(MenuItems.Sound_on).setVisible(!isSoundOn());
			menu.findItem(MenuItems.Sound_off).setVisible(isSoundOn());
			menu.findItem(MenuItems.MusicOn).setVisible(!isMusicOn());
			menu.findItem(MenuItems.MusicOff).setVisible(isMusicOn());


            // Grant a skip chance once enough shots were made
			long shootNumberOfSkipChance = GameSettings.getInstance().getLong("shootNumberOfSkipChanceKey",0);

			if(shootNumberOfSkipChance >= 2000L ) {
					// reset
				   GameSettings.getInstance().putLong("shootNumberOfSkipChanceKey",0);
				   GameSettings.getInstance().putInt("skipChance", 1);
			}

			int skipChanceNumber = GameSettings.getInstance().getInt("skipChance", 0);

			menu.findItem(MenuItems.PassByCredit).setTitle(String.format(getString(R.string.menu_pass_by_credit), skipChanceNumber));

		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (music != null) {
			music.release();
		}
		music = MediaPlayer.create(PuzzleBubbleSingleGameActivity.this, musicTracks[0]);

		if(music != null)
		{
			musicOn = GameSettings.getInstance().isMusicEnabled();
			if (musicOn)
			{

				Log.i("audio_test", "music on:" + musicOn);
				music.setLooping(true);
				music.start();
			}

		}

		long shootNumberOfSkipChance = GameSettings.getInstance().getLong("shootNumberOfSkipChanceKey",0);

		if(shootNumberOfSkipChance >= 2000L ) {
				// reset
            GameSettings.getInstance().putLong("shootNumberOfSkipChanceKey",0);
    		GameSettings.getInstance().putInt("skipChance", 1);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		this.gameThread.saveState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		this.handleFocus(true);
	}

	// Constants ======================================================================================================

	public static class MenuItems
	{
		public static final int NewGame = 9;
		public static final int Level1 = 1;
		public static final int Level2 = 2;
		public static final int EditLevels = 11;
		public static final int PauseGame = 10;
		public static final int Ads_on = 3;
		public static final int Ads_off = 4;
		public static final int Sound_on = 5;
		public static final int Sound_off = 6;
		public static final int Credit_on = 7;
		public static final int Credit_off = 8;
		public static final int PassByCredit = 12;
		public static final int PickALevel = 13;
		public static final int MusicOn = 14;
		public static final int MusicOff = 15;



	}

	}
