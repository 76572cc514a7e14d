package com.hw.Pupil;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server and the app from its launcher activity,
 * follows the screens it opens and prints what the one it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Screens.startServer();
		Activity a = Screens.launch();
		for (Activity n = a; n != null; n = Screens.next(a))
			a = n;
		System.out.println(Screens.describe(a));
	}
}
