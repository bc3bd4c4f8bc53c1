/*
 * Prints the launcher screen's title and the labels of its visible buttons, depth first in layout
 * order. The launcher activity is looked up through the package manager instead of being named, so
 * whatever the manifest marks as launcher is what runs.
 */
package com.zalnovex.game.candypuzzlebobble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric, its host here: the manifest's launcher activity is
 * created, started, resumed and given window focus, then its title and visible buttons are
 * printed. Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Signed before the activity is built, so anything it reads from the package info while
		// starting already sees a signature.
		signPackage(context);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// forName throws if the class is missing, and asSubclass throws ClassCastException if it
		// is not an Activity.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().windowFocusChanged(true).get();
		System.out.println("Screen: " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * An installed app is signed; Robolectric's package has no signature until one is given.
	 */
	static void signPackage(Context context) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ImageButton extends ImageView, not Button, so image buttons print nothing.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
