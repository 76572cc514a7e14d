/*
 * Tests the listen-calculate screen and its answer screen. They cover choosing a tape, side and
 * subject with the arrows and the list pickers, playing, pausing and replaying subjects, restoring
 * the screen after a restart, and opening the answers after login. Each test starts the server and
 * gives every track 8000 ms through Screens.mediaLength, and tearDown closes every screen.
 * Playback moves forward through Screens.play, and the tests poll with idleUntil for the labels
 * and positions that should follow.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest {
	AppEx app;

	@Before
	public void setUp() {
		Screens.startServer();
		// With 8000 ms tracks, the final play(8000) in the play test always runs past the end.
		Screens.mediaLength(8000);
		app = (AppEx) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/**
	 * The return type follows the caller's assignment, so a wrong screen shows up as a cast
	 * failure.
	 */
	static ListenCalculateActivity open(Activity main) {
		main.findViewById(R.id.btnListenCaculate).performClick();
		return Screens.next(main);
	}

	static void pick(int row) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the row in the latest alert dialog's list and confirms; idling the main looper
		// applies the choice before the caller asserts.
		d.getListView().setItemChecked(row, true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void tapesSidesAndSubjectsComeFromTheResource() {
		ListenCalculateActivity a = open(ResourceTest.tryGrade11());
		assertEquals("一年级第一学期听算", text(a, R.id.lblTitle));
		assertEquals("1", text(a, R.id.lblTape));
		assertTrue(((RadioButton) a.findViewById(R.id.rbtnSideA)).isChecked());
		// The subject arrows stop at the ends: bottom moves 1 to 2, a second bottom click stays on
		// 2, and top returns to 1. The tape arrows behave the same way.
		a.findViewById(R.id.btnBottomSubject).performClick();
		assertEquals("2", text(a, R.id.lblSubject));
		a.findViewById(R.id.btnBottomSubject).performClick();
		assertEquals("2", text(a, R.id.lblSubject));
		a.findViewById(R.id.btnTopSubject).performClick();
		assertEquals("1", text(a, R.id.lblSubject));
		a.findViewById(R.id.btnBottomTape).performClick();
		assertEquals("2", text(a, R.id.lblTape));
		a.findViewById(R.id.btnBottomTape).performClick();
		assertEquals("2", text(a, R.id.lblTape));
		a.findViewById(R.id.btnTopTape).performClick();
		assertEquals("1", text(a, R.id.lblTape));

		a.findViewById(R.id.lblTape).performClick();
		pick(1);
		assertEquals("2", text(a, R.id.lblTape));
		// Tape 2 has no side B, so its button is hidden; choosing tape 1 again shows it.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rbtnSideB).getVisibility());
		a.findViewById(R.id.lblTape).performClick();
		pick(0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rbtnSideB).getVisibility());
		a.findViewById(R.id.rbtnSideB).performClick();
		assertEquals('B', a.GetSelectedSide());
		a.findViewById(R.id.rbtnSideA).performClick();
		a.findViewById(R.id.lblSubject).performClick();
		pick(1);
		assertEquals("2", text(a, R.id.lblSubject));
	}

	@Test
	public void tapeArrowsStopAndRecheckTheSidesAsThePickerDoes() {
		ListenCalculateActivity a = open(ResourceTest.tryGrade11());
		// Side B is chosen before playing so the test can see the tape change fall back to side A.
		a.findViewById(R.id.rbtnSideB).performClick();
		a.findViewById(R.id.btnPlay).performClick();
		assertEquals(ListenCalculateActivity.enmStatus.playing, a.m_curStatus);
		Screens.play(300);
		a.findViewById(R.id.btnBottomTape).performClick();
		assertEquals("2", text(a, R.id.lblTape));
		// Changing the tape with an arrow while playing stops playback and drops the player, just
		// as picking a tape from the list does.
		assertEquals(ListenCalculateActivity.enmStatus.stop, a.m_curStatus);
		assertEquals(null, a.m_player);
		assertEquals('A', a.GetSelectedSide());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rbtnSideB).getVisibility());
		a.findViewById(R.id.btnTopTape).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rbtnSideB).getVisibility());
	}

	@Test
	public void playAnnouncesSubjectsPausesReplaysAndStopsAtTheEnd() {
		ListenCalculateActivity a = open(ResourceTest.tryGrade11());
		a.findViewById(R.id.btnPlay).performClick();
		assertEquals(ListenCalculateActivity.enmStatus.playing, a.m_curStatus);
		// After 1200 ms the current-subject label shows subject 1, and after 2000 ms more it shows
		// subject 2.
		Screens.play(1200);
		Screens.idleUntil(() -> text(a, R.id.lblCurSubject).equals("第 1 题"));
		Screens.play(2000);
		Screens.idleUntil(() -> text(a, R.id.lblCurSubject).equals("第 2 题"));
		// Play works as a toggle: the second click pauses the same player and the third resumes
		// it.
		a.findViewById(R.id.btnPlay).performClick();
		assertEquals(ListenCalculateActivity.enmStatus.pause, a.m_curStatus);
		assertFalse(a.m_player.isPlaying());
		a.findViewById(R.id.btnPlay).performClick();
		assertTrue(a.m_player.isPlaying());

		// One replay click jumps back to the start of the current subject, under 3100 ms; two
		// quick clicks go back one more subject, under 1100 ms.
		a.findViewById(R.id.btnReplayCurrentSubject).performClick();
		Screens.idleUntil(() -> a.m_player.getCurrentPosition() < 3100);
		assertEquals("第 2 题", text(a, R.id.lblCurSubject));
		a.findViewById(R.id.btnReplayCurrentSubject).performClick();
		a.findViewById(R.id.btnReplayCurrentSubject).performClick();
		Screens.idleUntil(() -> a.m_player.getCurrentPosition() < 1100);
		assertEquals("第 1 题", text(a, R.id.lblCurSubject));

		Screens.play(8000);
		// Running past the end of the track stops the screen and clears the subject label.
		Screens.idleUntil(() -> a.m_curStatus == ListenCalculateActivity.enmStatus.stop);
		assertEquals("", text(a, R.id.lblCurSubject));
	}

	@Test
	public void screenRemembersTapeSideSubjectAndRunningPosition() {
		Activity main = ResourceTest.tryGrade11();
		ListenCalculateActivity a = open(main);
		a.findViewById(R.id.btnBottomSubject).performClick();
		a.findViewById(R.id.btnPlay).performClick();
		Screens.play(1500);
		// Playing the second subject for 1500 ms and then closing everything must leave a saved
		// position of at least 1000 ms.
		Screens.closeAll();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is set only after closing, so players.get(0) is the first player created by
		// the reopened screen.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		ListenCalculateActivity again = open(Screens.launch());
		assertEquals("2", text(again, R.id.lblSubject));
		assertEquals('A', again.GetSelectedSide());
		assertEquals(ListenCalculateActivity.enmStatus.playing, again.m_curStatus);
		assertEquals(DataSource.toDataSource(app.GetDownloadCountFullFileName(1, 1, 1, 'A', 1)), players.get(0).getDataSource());
		// The position is kept in preferences under the class name followed by "player_position".
		int saved = app.GetSharedPreferences().getInt(ListenCalculateActivity.class.toString() + "player_position", -1);
		assertTrue(saved >= 1000);
		// The reopened screen resumes playing and seeks at least to the saved position.
		Screens.idleUntil(() -> again.m_player.getCurrentPosition() >= saved);
	}

	@Test
	public void checkAnswersNeedsLoginAndPasswordAndOpensTheGroupOfTheRightTape() {
		Activity main = ResourceTest.tryGrade11();
		ListenCalculateActivity a = open(main);
		a.findViewById(R.id.btnCheckAns).performClick();
		// Without login, the check only shows a dialog, and the password box stays disabled.
		assertEquals("登录后才能检查答案", text(ShadowDialog.getLatestDialog(), R.id.lblMsg));
		assertFalse(a.findViewById(R.id.tbPw).isEnabled());
		a.onBackPressed();
		Screens.result(main, a);

		logInAndDownload(main, "13900000001");

		ListenCalculateActivity b = open(main);
		b.findViewById(R.id.lblTape).performClick();
		// Row 1 is tape 2, which sets the tape named in the answer screen's subtitle.
		pick(1);
		((TextView) b.findViewById(R.id.tbPw)).setText("wrong1");
		b.findViewById(R.id.btnCheckAns).performClick();
		assertEquals("请输入正确的密码", text(ShadowDialog.getLatestDialog(), R.id.lblMsg));
		((TextView) b.findViewById(R.id.tbPw)).setText("passwd");
		b.findViewById(R.id.btnCheckAns).performClick();
		ListenCalculateAnswerActivity ans = Screens.next(b);
		// Opening the answers clears the password box, so each check needs it typed again.
		assertEquals("", text(b, R.id.tbPw));
		assertEquals("二年级第一学期听算", text(ans, R.id.lblTitle));
		assertEquals("磁带02 A 面 -- 第1组题", text(ans, R.id.lblSubTitle));
		// The grid holds one cell per answer in the first group of that tape.
		assertEquals(3, ((GridView) ans.findViewById(R.id.gridViewContent)).getCount());
	}

	/**
	 * From a trial main screen, logs in through the menu as a new user of grade 2 term 1 (password
	 * "passwd") and downloads the resource as the main screen then offers.
	 */
	static void logInAndDownload(Activity main, String tel) {
		// Registers a grade 2 term 1 account, logs in from the menu, accepts the download offer
		// and waits until DownloadActivity finishes; each result is handed back to main.
		AccountTest.registerOnServer(tel, "passwd");
		AccountTest.menu(main).findViewById(R.id.btnLogin).performClick();
		Activity login = Screens.next(main);
		((TextView) login.findViewById(R.id.tbTel)).setText(tel);
		((TextView) login.findViewById(R.id.tbPw)).setText("passwd");
		login.findViewById(R.id.btnLogin).performClick();
		Screens.idleUntil(login::isFinishing);
		Screens.result(main, login);
		// Waits for the dialog that offers the download, then confirms it.
		ResourceTest.waitDialog("点击 \"确定\" 下载资源").findViewById(R.id.btnOK).performClick();
		DownloadActivity dl = Screens.next(main);
		Screens.idleUntil(dl::isFinishing);
		Screens.result(main, dl);
	}

	@Test
	public void answerPlaysItsSliceAndGroupsMove() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Answer holds answer strings per group (three, then two); PlayInfo holds millisecond
		// marks per group for the same groups.
		Intent i = new Intent(app, ListenCalculateAnswerActivity.class).putExtra("Grade", 2).putExtra("Term", 1)
				.putExtra("Tape", 2).putExtra("Side", 'A').putExtra("CurSubject", 0)
				.putExtra("Answer", new Object[] { new String[] { "21", "22", "23" }, new String[] { "24", "25" } })
				.putExtra("PlayInfo", new Object[] { new int[] { 1000, 2000, 3000, 4000, 5000, 6000 }, new int[] { 1000, 2000, 3000, 4000 } });
		ListenCalculateAnswerActivity a = Screens.start(i);
		// Going back from the first group keeps group 1, and going forward past the last group
		// keeps group 2.
		a.findViewById(R.id.btnPrevSubject).performClick();
		assertEquals("磁带02 A 面 -- 第1组题", text(a, R.id.lblSubTitle));
		a.findViewById(R.id.btnNextSubject).performClick();
		assertEquals("磁带02 A 面 -- 第2组题", text(a, R.id.lblSubTitle));
		GridView gv = (GridView) a.findViewById(R.id.gridViewContent);
		assertEquals(2, gv.getCount());
		a.findViewById(R.id.btnNextSubject).performClick();
		assertEquals("磁带02 A 面 -- 第2组题", text(a, R.id.lblSubTitle));
		// Clicking a cell plays its slice from the downloaded tape file; the player must reach
		// 3000 ms and then, after 600 ms more, end in state END.
		gv.performItemClick(null, 1, 1);
		Screens.idleUntil(() -> players.size() == 1 && players.get(0).isPlaying());
		ShadowMediaPlayer s = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(app.GetDownloadCountFullFileName(2, 1, 2, 'A', 1)), s.getDataSource());
		Screens.idleUntil(() -> players.get(0).getCurrentPosition() >= 3000);
		Screens.play(600);
		Screens.idleUntil(() -> s.getState() == ShadowMediaPlayer.State.END);
	}
}
