/*
 * Inflates a layout with no parent, so the returned view can be attached wherever the caller
 * chooses, as LeaderboardPanel does.
 */
package com.zalnovex.game.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class ViewUtils {

	private ViewUtils() {
	}

	public static View inflate(Context context, int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
}
