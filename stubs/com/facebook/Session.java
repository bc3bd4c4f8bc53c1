// Stand-in for the Facebook SDK's session (the SDK is not served here). There is no network and no
// cached token: opening a session signs in at once, as a finished login would, and tells the
// callback on the main thread's next turn.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	// Nothing saves a session into an activity's state here, so there is none to restore.
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle savedState) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUi, StatusCallback callback) {
		if (activeSession == null || activeSession.b()) {
			setActiveSession(new Session(activity));
		}
		activeSession.open(callback);
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	// Whether the session is open
	public boolean a() {
		return state == SessionState.OPENED;
	}

	// Whether the session is closed
	public boolean b() {
		return state == SessionState.CLOSED;
	}

	// Opens the session for a request
	public void a(OpenRequest request) {
		open(request.callback);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void open(final StatusCallback callback) {
		state = SessionState.OPENED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(Session.this, state, null);
			}
		});
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
