package com.dorvivia.g.applock2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For an app that targets an SDK below 11, each getSharedPreferences call reloads the file on a
 * thread of its own when it is missing or changed by another process; that load can land after a
 * commit and drop it. Robolectric runs one process, so there is nothing to reload.
 */
@Implements(className = "android.app.SharedPreferencesImpl", isInAndroidSdk = false)
public class ShadowSharedPreferencesReload {

	@Implementation
	protected void startReloadIfChangedUnexpectedly() {
	}
}
