// Stand-in for the Facebook SDK's graph requests (a sign-in and sharing service, not rebuilt
// here): a post is kept in the list below instead of being sent.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public static final List<Bundle> posted = new ArrayList<Bundle>();

	private final Bundle parameters;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		// Only recorded; the SDK sends it to the graph.
		posted.add(parameters);
	}
}
