/*
 * Wraps one MediaPlayer and makes every call a no-op once it is null, whether creation failed or
 * release ran. resume starts playback regardless of the enabled flag given at construction, so
 * callers must check the music setting themselves.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource, starting at once when music is enabled. MediaPlayer.create gives
 * null when the resource can't be played; the player is then silent.
 */
public class MusicPlayer {

	private MediaPlayer player;

	public MusicPlayer(Context context, int rawId, boolean enabled, boolean looping) {
		player = MediaPlayer.create(context, rawId);
		if (player != null) {
			player.setLooping(looping);
			if (enabled) {
				player.start();
			}
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void resume() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
