package com.hw.Pupil;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device for the app's worker threads: they wait in real time, while the
 * device's clock (and so a playing track's position) moves only when a test lets it. On the main
 * thread it still moves the clock at once, so screens never block a test.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BackgroundSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
