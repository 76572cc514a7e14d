/*
 * Robolectric tests cover the list players that the main screen opens for English listening,
 * Chinese listening and songs; all three are BaseSimplePlayerActivity. setUp saves grade 1 term 1
 * with last-operation time 0, then launches the main screen, which the tests use directly. open()
 * clicks a button and waits for the list adapter, because the list loads in the background. Tests
 * follow m_currentStatus, the progress dialog shown while a track downloads and the cached files
 * in m_lstFilesMap. To make requests fail they point StandInServer.DATA at an empty temp directory
 * and restore it in finally.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hw.Pupil.util.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	AppEx app;
	Activity main;

	@Before
	public void setUp() {
		Screens.startServer();
		Screens.mediaLength(1000);
		app = (AppEx) RuntimeEnvironment.getApplication();
		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 1, 1);
		app.SetLastTimeOpr(0);
		main = Screens.launch();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	BaseSimplePlayerActivity open(int button) {
		main.findViewById(button).performClick();
		BaseSimplePlayerActivity a = Screens.next(main);
		// The list fills in the background, so a test cannot touch rows until the adapter is set.
		Screens.idleUntil(() -> list(a).getAdapter() != null);
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lvContent);
	}

	static void waitStatus(BaseSimplePlayerActivity a, BaseSimplePlayerActivity.enmStatus s) {
		// Polls until the player reaches status s, because status changes come from the play
		// thread.
		Screens.idleUntil(() -> a.m_currentStatus == s);
	}

	@Test
	public void eachListLoadsForTheGradeAndTermWithItsFirstRowSelected() {
		BaseSimplePlayerActivity listen = open(R.id.btnListen);
		// Each list opens with its first row checked, and that row's name becomes the subtitle.
		assertEquals(3, list(listen).getCount());
		assertEquals(0, list(listen).getCheckedItemPosition());
		assertEquals("Unit 1 Hello", text(listen, R.id.lblSubTitle));
		assertEquals("牛津上海版-课文部分", text(listen, R.id.lblTitle));
		BaseSimplePlayerActivity zh = open(R.id.btnZhListen);
		assertEquals(2, list(zh).getCount());
		assertEquals(0, list(zh).getCheckedItemPosition());
		assertEquals("第一单元", text(zh, R.id.lblSubTitle));
		BaseSimplePlayerActivity sing = open(R.id.btnSing);
		assertEquals(2, list(sing).getCount());
		assertEquals(0, list(sing).getCheckedItemPosition());
		assertEquals("一年级第一学期", text(sing, R.id.lblSubTitle));
	}

	@Test
	public void trackDownloadsPlaysPausesSeeksAndResumes() {
		BaseSimplePlayerActivity a = open(R.id.btnSing);
		// A 5000 ms track is still playing when the test seeks to 3000.
		Screens.mediaLength(5000);
		a.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CCustomProgressDlg));
		// A progress dialog was shown while the track downloaded and is closed once play starts.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Screens.play(1200);
		// After 1200 ms the label shows whole seconds, 00:01.
		Screens.idleUntil(() -> text(a, R.id.lblSingPlayStatus).equals("00:01"));
		a.findViewById(R.id.imgBtnPlayer).performClick();
		assertEquals(BaseSimplePlayerActivity.enmStatus.pause, a.m_currentStatus);
		((SeekBar) a.findViewById(R.id.seekBarPlaySing)).setProgress(3000);
		// Moving the seek bar while paused updates the label at once, and the player reaches 3000
		// ms afterwards.
		assertEquals("00:03", text(a, R.id.lblSingPlayStatus));
		Screens.idleUntil(() -> a.m_playThread.player.getCurrentPosition() == 3000);
		a.findViewById(R.id.imgBtnPlayer).performClick();
		assertEquals(BaseSimplePlayerActivity.enmStatus.running, a.m_currentStatus);
		assertTrue(a.m_playThread.player.isPlaying());
	}

	@Test
	public void playModesDecideWhatFollowsAndAreRememberedPerScreen() {
		BaseSimplePlayerActivity a = open(R.id.btnListen);
		a.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		Screens.play(1200);
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.stop);
		// In the default single mode, play stops at the track's end and stays on row 0.
		assertEquals(0, list(a).getCheckedItemPosition());

		a.findViewById(R.id.rbtnContinueSings).performClick();
		assertFalse(((RadioButton) a.findViewById(R.id.rbtnSingleSing)).isChecked());
		a.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		Screens.play(1200);
		// Continuous mode moves on to row 1 when a track ends.
		Screens.idleUntil(() -> list(a).getCheckedItemPosition() == 1);
		assertEquals("Unit 1 Hello", text(a, R.id.lblSubTitle));

		a.findViewById(R.id.rbtnSingleSing).performClick();
		a.findViewById(R.id.rbtnRePlay).performClick();
		Screens.play(1200);
		Screens.idleUntil(() -> a.m_playThread.player != null && a.m_playThread.player.isPlaying());
		Screens.play(300);
		// Single plus replay restarts the same row: after the track's end it plays again on row 1
		// and stays running.
		assertEquals(1, list(a).getCheckedItemPosition());
		assertEquals(BaseSimplePlayerActivity.enmStatus.running, a.m_currentStatus);

		Screens.closeAll();
		BaseSimplePlayerActivity again = open(R.id.btnListen);
		assertTrue(((RadioButton) again.findViewById(R.id.rbtnSingleSing)).isChecked());
		// The Listen screen restores its own modes, while the Sing screen still shows the default
		// normal play.
		assertTrue(((RadioButton) again.findViewById(R.id.rbtnRePlay)).isChecked());
		BaseSimplePlayerActivity sing = open(R.id.btnSing);
		assertTrue(((RadioButton) sing.findViewById(R.id.rbtnPlayNormal)).isChecked());
	}

	@Test
	public void trackIsDownloadedOnlyOnce() {
		BaseSimplePlayerActivity a = open(R.id.btnZhListen);
		a.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		File misc = new File(app.GetMiscDwnFileDir(1, 1));
		assertEquals(1, misc.list((d, n) -> n.endsWith(".mp3")).length);
		// The first play leaves exactly one mp3 and a ListenZh.map file in the misc folder.
		assertTrue(new File(misc, "ListenZh.map").exists());
		Screens.closeAll();

		// Only dialogs shown after this point are checked, so the first download's dialog is
		// ignored.
		int dialogs = ShadowDialog.getShownDialogs().size();
		BaseSimplePlayerActivity again = open(R.id.btnZhListen);
		again.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(again, BaseSimplePlayerActivity.enmStatus.running);
		assertEquals(1, misc.list((d, n) -> n.endsWith(".mp3")).length);
		// The second play finds the track on disk and shows no download dialog.
		assertFalse(ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size()).stream()
				.anyMatch(d -> d instanceof CCustomProgressDlg));
	}

	@Test
	public void englishOptionsReloadTheListAndTitleAndAreRemembered() {
		BaseSimplePlayerActivity a = open(R.id.btnListen);
		a.findViewById(R.id.btnNewCentry).performClick();
		assertFalse(((RadioButton) a.findViewById(R.id.btnOxford)).isChecked());
		assertEquals("新世纪上海版-课文部分", text(a, R.id.lblTitle));
		Screens.idleUntil(() -> list(a).getCount() == 1);
		// Choosing the other edition changes the title and reloads the list, which then holds one
		// lesson.
		assertEquals("Lesson 1", text(a, R.id.lblSubTitle));
		a.findViewById(R.id.btnOxford).performClick();
		a.findViewById(R.id.btnExercise).performClick();
		assertEquals("牛津上海版-练习部分", text(a, R.id.lblTitle));
		// The exercise option reloads the list again under the Oxford title.
		Screens.idleUntil(() -> list(a).getCount() == 1 && "Unit 1 Hello".equals(text(a, R.id.lblSubTitle)));
		Screens.closeAll();
		BaseSimplePlayerActivity again = open(R.id.btnListen);
		assertTrue(((RadioButton) again.findViewById(R.id.btnExercise)).isChecked());
		assertEquals("牛津上海版-练习部分", text(again, R.id.lblTitle));
	}

	@Test
	public void anUnreadableCachedTrackOrAFailedNextTrackStopsWithRetry() throws Exception {
		BaseSimplePlayerActivity a = open(R.id.btnSing);
		a.findViewById(R.id.imgBtnPlayer).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		Screens.play(1200);
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.stop);
		String cached = a.m_lstFilesMap.values().iterator().next();
		// The cached file is made unreadable, so the next play fails with a download error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(cached), new java.io.IOException("unreadable"));
		a.findViewById(R.id.imgBtnPlayer).performClick();
		ResourceTest.waitDialog("下载不成功").findViewById(R.id.btnOK).performClick();
		waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		// OK on that dialog retries, and the track is fetched again under a new file name.
		assertFalse(cached.equals(a.m_lstFilesMap.values().iterator().next()));

		File saved = StandInServer.DATA;
		try {
			a.findViewById(R.id.rbtnContinueSings).performClick();
			StandInServer.DATA = Files.createTempDirectory("data").toFile();
			Screens.play(1200);
			ResourceTest.waitDialog("下载不成功");
			// In continuous mode, the next track's download fails with the server folder emptied,
			// so play stops.
			waitStatus(a, BaseSimplePlayerActivity.enmStatus.stop);
		} finally {
			StandInServer.DATA = saved;
		}
	}

	@Test
	public void failedListOffersRetryAndBackAndFailedTrackOffersRetry() throws Exception {
		File saved = StandInServer.DATA;
		try {
			StandInServer.DATA = Files.createTempDirectory("data").toFile();
			main.findViewById(R.id.btnSing).performClick();
			Activity first = Screens.next(main);
			ResourceTest.waitDialog("装载列表失败").findViewById(R.id.btnCancel).performClick();
			// Cancel on the list-load error closes the screen.
			assertTrue(first.isFinishing());

			main.findViewById(R.id.btnSing).performClick();
			BaseSimplePlayerActivity a = Screens.next(main);
			Dialog d = ResourceTest.waitDialog("装载列表失败");
			// The folder is restored before OK, so the retry can load the list.
			StandInServer.DATA = saved;
			d.findViewById(R.id.btnOK).performClick();
			Screens.idleUntil(() -> list(a).getAdapter() != null);

			StandInServer.DATA = Files.createTempDirectory("data").toFile();
			a.findViewById(R.id.imgBtnPlayer).performClick();
			d = ResourceTest.waitDialog("下载不成功");
			// The track-download error offers a retry on its OK button, and the retry plays once
			// the folder is back.
			assertEquals("重试", ((TextView) d.findViewById(R.id.btnOK)).getText().toString());
			StandInServer.DATA = saved;
			d.findViewById(R.id.btnOK).performClick();
			waitStatus(a, BaseSimplePlayerActivity.enmStatus.running);
		} finally {
			StandInServer.DATA = saved;
		}
	}
}
