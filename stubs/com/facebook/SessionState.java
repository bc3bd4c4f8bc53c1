// Stand-in for the Facebook SDK's session states (the SDK is not served here).
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED
}
