// Stand-in for the Facebook SDK's session (a sign-in and sharing service, not rebuilt here). There
// is no network and no cached token: opening a session signs in at once, as a finished login
// would, and tells the callback on the main thread's next turn.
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

	/**
	 * allowLoginUi is ignored here, while the SDK opens without login UI only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUi, StatusCallback callback) {
		if (activeSession == null || activeSession.isClosed()) {
			setActiveSession(new Session(activity));
		}
		activeSession.open(callback);
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false; the SDK's session takes its login result here.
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
