// Stand-in for the Facebook SDK's logging switches (a sign-in and sharing service, not rebuilt
// here).
package com.facebook;

public enum LoggingBehavior {
	/**
	 * Only this one; the SDK defines several more.
	 */
	INCLUDE_ACCESS_TOKENS
}
