// Stand-in for the Facebook SDK's settings (the SDK is not served here): keeps the logging switches.
package com.facebook;

import java.util.EnumSet;

public final class Settings {

	private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	// Adds a logging behaviour
	public static void a(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}
}
