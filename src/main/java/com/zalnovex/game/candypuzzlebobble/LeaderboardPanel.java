/*
 * Lays a full-screen best-score panel over an activity's content and removes it again. init must
 * come before open, and close only after open, since both work on the inflated view. Whether the
 * panel is open is read from the view having a parent, so no separate flag can drift.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.game.candypuzzlebobble.arcade.ScoreManager;
import com.zalnovex.game.common.ui.ViewUtils;

/**
 * The best-score panel that the main menu's rocket opens over the menu.
 */
public class LeaderboardPanel {

	private final Activity activity;
	private View panel;

	public LeaderboardPanel(Activity activity) {
		this.activity = activity;
	}

	public void init(Context context) {
		panel = ViewUtils.inflate(context, R.layout.leaderboard_panel);
	}

	public void open(View anchor) {
		// Adding a view that already has a parent throws, so a second open does nothing.
		if (isOpen()) {
			return;
		}
		TextView score = (TextView) panel.findViewById(R.id.leaderboard_score);
		score.setText(String.valueOf(ScoreManager.getInstance().getHighScore()));
		activity.addContentView(panel, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isOpen() {
		return panel != null && panel.getParent() != null;
	}

	public void close() {
		((ViewGroup) panel.getParent()).removeView(panel);
	}
}
