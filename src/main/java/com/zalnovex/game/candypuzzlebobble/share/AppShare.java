/*
 * Builds Android intents that share or rate the game, picking the store link from
 * StoreConfig.store and DeviceConfig.variant. shareApp sends plain text through a system chooser,
 * and rateApp opens the store page directly.
 */
package com.zalnovex.game.candypuzzlebobble.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zalnovex.game.candypuzzlebobble.R;
import com.zalnovex.game.candypuzzlebobble.config.DeviceConfig;
import com.zalnovex.game.candypuzzlebobble.config.StoreConfig;

public class AppShare {

	public static void shareApp(Context context) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The message always carries a Play link built from the running package name, and the
		// branches below may append a second link.
		final String url = "\nVisit the links from your device.\n\nCandy Puzzle Bubble (https://play.google.com/store/apps/details?id=" + context.getPackageName() + ")";
		String shareMessage = url;
		// Store 0 appends a fixed Play link, and store 1 picks one of two App World pages by
		// variant. Any other combination appends nothing.
		if (StoreConfig.store == 0) {
			shareMessage += "(https://play.google.com/store/apps/details?id=com.example.game.puzzlebobble)";
		} else if (StoreConfig.store == 1 && DeviceConfig.variant == 1) {
			shareMessage += "(http://appworld.blackberry.com/webstore/content/51208891)";
		} else if (StoreConfig.store == 1 && DeviceConfig.variant == 0) {
			shareMessage += "(http://appworld.blackberry.com/webstore/content/51209889)";
		}
		share.putExtra(Intent.EXTRA_SUBJECT, " I recommend 'Candy Puzzle Bubble - Bubble Shooter'");
		share.putExtra(Intent.EXTRA_TEXT, shareMessage);

		// The chooser lets the user pick the receiving app each time.
		context.startActivity(Intent.createChooser(share, "Share App"));

	}

	public static void rateApp(Context context) {
		// The market scheme opens an installed store app. If nothing handles it, the exception is
		// caught and a short toast is shown instead.
		if (StoreConfig.store == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.market_missing, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreConfig.store == 1 && DeviceConfig.variant == 1) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appworld.blackberry.com/webstore/content/51208891"));
			context.startActivity(intent);
		} else if (StoreConfig.store == 1 && DeviceConfig.variant == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appworld.blackberry.com/webstore/content/51209889"));
			context.startActivity(intent);
		}
	}

}
