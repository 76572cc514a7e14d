package com.hw.Pupil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers: start the app as its launcher does, follow the screens it opens, wait, print. */
public class Screens {
	public static void startServer() {
		AppEx.SVR_LOG = "http://127.0.0.1:8080";
		try {
			StandInServer.start();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds, giving background tasks time; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Activity launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(i);
	}

	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent i) {
		try {
			ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
			controllers.put(c.get(), c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the screen that the given one opened last, stopping the given one, or returns null. */
	public static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null)
			return null;
		ActivityController<?> c = controllers.get(from);
		if (c != null && !from.isFinishing())
			c.pause().stop();
		return start(i);
	}

	/**
	 * Hands the finished child's result back to the screen that started it, which comes back to the
	 * front; returns what that one opens then.
	 */
	public static <T extends Activity> T result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		controllers.remove(child).pause().stop().destroy();
		ActivityController<?> c = controllers.get(parent);
		if (!parent.isFinishing())
			c.restart().resume();
		return next(parent);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Destroys the screens that a test started, so their players and workers stop. */
	public static void closeAll() {
		for (ActivityController<?> c : controllers.values())
			c.pause().stop().destroy();
		controllers.clear();
	}

	/** Gives every media file the given length, as the device's player would report it. */
	public static void mediaLength(int ms) {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** Lets the device's clock run for the given time in 100 ms steps, giving workers time to look. */
	public static void play(int ms) {
		for (int t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts and controls of a view tree, one a line. */
	public static String describe(View v) {
		StringBuilder sb = new StringBuilder();
		describe(v, sb, "");
		return sb.toString();
	}

	static void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			sb.append(indent).append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText());
			if (v instanceof CompoundButton)
				sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
			if (!v.isEnabled())
				sb.append(" (disabled)");
			sb.append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb, indent);
		} else if (v.isClickable()) {
			sb.append(indent).append(v.getClass().getSimpleName()).append('\n');
		}
	}

	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + "\n");
		sb.append(describe(a.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			sb.append("== dialog\n").append(describe(d.getWindow().getDecorView()));
		return sb.toString();
	}
}
