package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

import com.hw.Pupil.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		// StandInServer.start returns at once when its servers already run, so calling this before
		// every test reuses them.
		Screens.startServer();
	}

	@Test
	public void firstRunOpensEntryScreen() {
		Activity main = Screens.launch();
		assertTrue(main instanceof MainActivity);
		Activity entry = Screens.next(main);
		assertTrue(entry instanceof EntryActivity);
	}

	@Test
	public void tryWithNothingSelectedShowsToast() {
		Activity entry = Screens.next(Screens.launch());
		((RadioGroup) entry.findViewById(R.id.radioGrade)).clearCheck();
		entry.findViewById(R.id.btnTry).performClick();
		assertEquals("请选择要试用的年级及学期", ShadowToast.getTextOfLatestToast());
		// A null next intent shows the click started no screen, and the toast was its only effect.
		assertEquals(null, shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void loginButtonOpensLoginAndRegisterDialog() {
		Activity entry = Screens.next(Screens.launch());
		entry.findViewById(R.id.btnLogin).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.findViewById(R.id.lytLogin).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.lytReg).getVisibility());
	}

	@Test
	public void trialModeShowsFiveSubjectButtons() {
		AppEx app = (AppEx) org.robolectric.RuntimeEnvironment.getApplication();
		// The grade and term are stored before launch, so main stays open here: its next intent is
		// null, unlike firstRunOpensEntryScreen.
		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 1, 1);
		app.SetLastTimeOpr(0);
		Activity main = Screens.launch();
		for (int id : new int[] { R.id.btnListen, R.id.btnZhListen, R.id.btnSing, R.id.btnListenCaculate, R.id.btnZhListenWrite })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		assertTrue(main.findViewById(R.id.btnListen).isEnabled());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
