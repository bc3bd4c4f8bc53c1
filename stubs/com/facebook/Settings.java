// Stand-in for the Facebook SDK's settings (a sign-in and sharing service, not rebuilt here):
// keeps the logging switches.
package com.facebook;

import java.util.EnumSet;

public final class Settings {

	private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		// Kept but never read, unlike the SDK.
		loggingBehaviors.add(behavior);
	}
}
