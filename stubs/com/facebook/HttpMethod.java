// Stand-in for the Facebook SDK's request methods (a sign-in and sharing service, not rebuilt
// here).
package com.facebook;

public enum HttpMethod {
	/**
	 * Only POST; the SDK also has GET and DELETE.
	 */
	POST
}
