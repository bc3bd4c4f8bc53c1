// Stand-in for the Facebook SDK's logging switches (the SDK is not served here).
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
