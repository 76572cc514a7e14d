/*
 * Robolectric tests cover resource download and the checks the main screen makes at start-up. They
 * cover the trial download from the entry screen, failed downloads with retry or back, cancelling,
 * removal of other grades' files, server availability flags for songs and Chinese listening, and
 * offers to update the resource or the app. Back-to-exit and the menu's re-download are tested as
 * well. dialog checks the latest dialog's title at once, while waitDialog idles until it appears.
 * tryGrade11 is also called from the other test classes to reach the main screen in trial mode.
 * Failures are forced by pointing StandInServer.DATA at an empty temp directory and restoring it
 * in finally.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.hw.Pupil.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
	AppEx app;

	@Before
	public void setUp() {
		Screens.startServer();
		app = (AppEx) RuntimeEnvironment.getApplication();
	}

	static Dialog dialog(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		// The dialog must already be showing; use waitDialog when it comes from background work.
		assertEquals(title, text(d, R.id.lblTitle1));
		return d;
	}

	static Dialog waitDialog(String title) {
		Screens.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The null check skips dialogs that have no title view, such as a progress dialog.
			return d != null && d.isShowing() && d.findViewById(R.id.lblTitle1) != null
					&& title.equals(text(d, R.id.lblTitle1));
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Tries grade 1 term 1 from the entry screen as a new user; returns the main screen in trial mode. */
	static Activity tryGrade11() {
		Activity main = Screens.launch();
		// A first launch with no saved grade forwards to the entry screen.
		Activity entry = Screens.next(main);
		entry.findViewById(R.id.btnTry).performClick();
		dialog("点击 \"确定\" 下载资源").findViewById(R.id.btnOK).performClick();
		DownloadActivity dl = Screens.next(entry);
		// The download screen closes itself when it is done, after reaching 100%.
		Screens.idleUntil(dl::isFinishing);
		assertEquals("100%", ((TextView) dl.findViewById(R.id.lblProgress)).getText().toString());
		// Each finished screen's result is passed back in turn, download to entry and entry to
		// main; both calls must return null.
		assertNull(Screens.result(entry, dl));
		assertNull(Screens.result(main, entry));
		return main;
	}

	@Test
	public void trialDownloadsResourceAndOpensMainScreenInTrialMode() {
		Activity main = tryGrade11();
		assertTrue(new File(app.GetDownloadResUnzipDir(1, 1) + "/file/Version.txt").exists());
		assertTrue(main.findViewById(R.id.btnListenCaculate).isEnabled());
		assertTrue(main.findViewById(R.id.btnZhListenWrite).isEnabled());
		// A trial leaves the last operation time at 0.
		assertEquals(0, app.GetLastTimeOpr());

		app.Logout();
		Activity again = Screens.launch();
		// After logout the launch starts no other screen and keeps the subject buttons enabled.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(again.findViewById(R.id.btnListenCaculate).isEnabled());
		Activity entry = Screens.start(new Intent(app, EntryActivity.class));
		assertTrue(((android.widget.RadioButton) entry.findViewById(R.id.rbtnGrade1)).isChecked());
		// The entry screen shows grade 1 already chosen and locked.
		assertFalse(entry.findViewById(R.id.rbtnGrade1).isEnabled());
	}

	@Test
	public void failedDownloadOffersRetryAndBack() {
		Activity main = Screens.launch();
		Activity entry = Screens.next(main);
		// With grade 5 chosen, the test expects the download to fail.
		entry.findViewById(R.id.rbtnGrade5).performClick();
		entry.findViewById(R.id.btnTry).performClick();
		dialog("点击 \"确定\" 下载资源").findViewById(R.id.btnOK).performClick();
		DownloadActivity dl = Screens.next(entry);
		Dialog retry = waitDialog("下载失败");
		assertEquals("重试", ((TextView) retry.findViewById(R.id.btnOK)).getText().toString());
		retry.findViewById(R.id.btnOK).performClick();
		// Retry starts over, so the test waits for a newer dialog before expecting the second
		// failure.
		Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != retry && ShadowDialog.getLatestDialog().isShowing());
		Dialog again = waitDialog("下载失败");
		assertEquals("返回", ((TextView) again.findViewById(R.id.btnCancel)).getText().toString());
		again.findViewById(R.id.btnCancel).performClick();
		assertTrue(dl.isFinishing());
		assertEquals(DownloadActivity.RE_FAIL, shadowOf(dl).getResultCode());
		Screens.result(entry, dl);
		// The entry screen gets RE_FAIL, shows a toast and stays open.
		assertEquals("下载失败了！请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
	}

	static Intent download(Context ctx, int grade, int term) {
		// Both the grade/term pair and the grade1/term1 pair are set to the same values.
		return new Intent(ctx, DownloadActivity.class).putExtra("grade", grade).putExtra("term", term)
				.putExtra("grade1", grade).putExtra("term1", term);
	}

	@Test
	public void cancelAsksFirstThenDeletesThePartialDownload() throws Exception {
		// The download runs when the test says, so the screen still sees it running.
		java.util.List<Runnable> tasks = new java.util.ArrayList<>();
		// Tasks are collected instead of run, so the test decides when the download work happens.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		DownloadActivity dl = Screens.start(download(app, 1, 1));
		// This runs the download and writes the archive while the screen still counts it as
		// running.
		tasks.get(0).run();
		assertTrue(new File(app.GetDownloadResFullName(1, 1)).exists());
		dl.findViewById(R.id.btnCancel).performClick();
		// Cancel first asks for confirmation.
		assertFalse(dl.isFinishing());
		dialog("正在下载中，确认要退出吗？").findViewById(R.id.btnOK).performClick();
		assertTrue(dl.isFinishing());
		assertEquals(DownloadActivity.RE_FAIL, shadowOf(dl).getResultCode());
		assertFalse(new File(app.GetDownloadResFullName(1, 1)).exists());
		// Confirming removes both the archive and the unzip folder.
		assertFalse(new File(app.GetDownloadResUnzipDir(1, 1)).exists());
	}

	@Test
	public void successDeletesOtherGradesAndDropsCachedFlags() throws Exception {
		File other = new File(app.GetDownloadResUnzipDir(3, 1) + "/file");
		other.mkdirs();
		new File(other, "Version.txt").createNewFile();
		new File(app.GetDownloadResFullName(3, 1)).createNewFile();
		// Grade 3 files and cached availability flags for grade 1 are prepared so the test can see
		// them removed.
		app.GetSharedPreferences().edit().putInt("IS_EXIST_SING1_1", 0).putInt("IS_EXIST_LISTEN_ZH1_1", 0).commit();
		DownloadActivity dl = Screens.start(download(app, 1, 1));
		Screens.idleUntil(dl::isFinishing);
		assertEquals(DownloadActivity.RE_OK, shadowOf(dl).getResultCode());
		assertFalse(new File(app.GetDownloadResUnzipDir(3, 1)).exists());
		assertFalse(new File(app.GetDownloadResFullName(3, 1)).exists());
		assertFalse(app.GetSharedPreferences().contains("IS_EXIST_SING1_1"));
		assertFalse(app.GetSharedPreferences().contains("IS_EXIST_LISTEN_ZH1_1"));
		// A successful grade 1 download deletes grade 3's files, drops the flags and unzips its
		// own content.
		assertTrue(new File(app.GetDownloadResUnzipDir(1, 1) + "/file/count").isDirectory());
	}

	@Test
	public void mainScreenAsksServerForSongsAndChineseListeningAndCachesTheAnswer() throws Exception {
		// Grade 2 term 1 is saved so the launch goes straight to the main screen and asks the
		// server about that grade.
		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 2, 1);
		app.SetLastTimeOpr(0);
		Activity main = Screens.launch();
		Screens.idleUntil(() -> app.GetSharedPreferences().contains("IS_EXIST_SING2_1")
				&& app.GetSharedPreferences().contains("IS_EXIST_LISTEN_ZH2_1"));
		assertEquals(0, app.GetSharedPreferences().getInt("IS_EXIST_SING2_1", -1));
		assertFalse(main.findViewById(R.id.btnSing).isEnabled());
		// The server answers 0 for grade 2 songs, and both buttons stay disabled.
		assertFalse(main.findViewById(R.id.btnZhListen).isEnabled());

		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 1, 1);
		app.GetSharedPreferences().edit().remove("IS_EXIST_SING1_1").putInt("IS_EXIST_LISTEN_ZH1_1", 0).commit();
		main = Screens.launch();
		Screens.idleUntil(() -> app.GetSharedPreferences().contains("IS_EXIST_SING1_1"));
		// Only the missing song flag is asked for again and comes back 1. The listening flag stays
		// 0 from preferences, so its button stays disabled.
		assertEquals(1, app.GetSharedPreferences().getInt("IS_EXIST_SING1_1", -1));
		assertTrue(main.findViewById(R.id.btnSing).isEnabled());
		assertFalse(main.findViewById(R.id.btnZhListen).isEnabled());

		// Checks that fail still close the wait dialog.
		File saved = StandInServer.DATA;
		try {
			StandInServer.DATA = Files.createTempDirectory("data").toFile();
			app.GetSharedPreferences().edit().remove("IS_EXIST_SING1_1").remove("IS_EXIST_LISTEN_ZH1_1").commit();
			MainActivity failed = (MainActivity) Screens.launch();
			// m_pd is the main screen's wait dialog.
			Screens.idleUntil(() -> !failed.m_pd.isShowing());
		} finally {
			StandInServer.DATA = saved;
		}
	}

	@Test
	public void newerResourceVersionOffersTheUpdate() throws Exception {
		tryGrade11();
		// Rewriting the unzipped Version.txt makes the launch offer a resource update.
		Files.writeString(new File(app.GetDownloadResUnzipDir(1, 1) + "/file/Version.txt").toPath(), "20250101");
		app.Logout();
		Activity main = Screens.launch();
		waitDialog("点击 \"确定\" 更新资源文件").findViewById(R.id.btnOK).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
		// OK starts the download screen for grade 1.
		assertEquals(1, i.getIntExtra("grade", 0));
	}

	@Test
	public void newerAppVersionDownloadsTheApkAndInstallsIt() throws Exception {
		File saved = StandInServer.DATA;
		Path data = Files.createTempDirectory("data");
		Files.createDirectories(data.resolve("install/appFile"));
		Files.writeString(data.resolve("install/appFile/version.txt"), "9.9");
		for (String f : new String[] { "sing.tsv", "language.tsv" })
			Files.copy(new File(saved, f).toPath(), data.resolve(f));
		try {
			StandInServer.DATA = data.toFile();
			Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 1, 1);
			app.SetLastTimeOpr(0);
			Activity main = Screens.launch();
			waitDialog("点击 \"确定\" 下载新版本").findViewById(R.id.btnOK).performClick();
			DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
			ShadowDownloadManager sdm = shadowOf(dm);
			// OK queues exactly one request with the system download manager.
			assertEquals(1, sdm.getRequestCount());
			long id = ((MainActivity) main).m_lDownloadID;
			ShadowDownloadManager.ShadowRequest req = shadowOf(sdm.getRequest(id));
			assertEquals("http://www.pupil.example/install/appFile/app.apk", req.getUri().toString());
			req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			// A completion broadcast for that request id makes the app open the file.
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			Screens.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The install intent views the downloaded file as an Android package.
			assertEquals(req.getDestination().getPath(), install.getData().getPath());
		} finally {
			StandInServer.DATA = saved;
		}
	}

	@Test
	public void backTwiceExits() {
		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), 1, 1);
		app.SetLastTimeOpr(0);
		Activity main = Screens.launch();
		main.onBackPressed();
		// The first back press only shows a toast, and the second one closes the main screen.
		assertEquals("再点击一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuRedownloadStartsTheDownloadFromTheMainScreenAndFromASubjectScreen() {
		Activity main = tryGrade11();
		AccountTest.menu(main).findViewById(R.id.btnRedownloadRes).performClick();
		dialog("点击 \"确定\" 更新资源文件").findViewById(R.id.btnOK).performClick();
		// Confirming the menu's re-download on the main screen opens the download screen.
		assertTrue(Screens.next(main) instanceof DownloadActivity);

		main.findViewById(R.id.btnSing).performClick();
		Activity sing = Screens.next(main);
		AccountTest.menu(sing).findViewById(R.id.btnRedownloadRes).performClick();
		dialog("点击 \"确定\" 更新资源文件").findViewById(R.id.btnCancel).performClick();
		// Cancel on a subject screen starts nothing and leaves that screen open.
		assertNull(shadowOf(sing).getNextStartedActivity());
		assertFalse(sing.isFinishing());
		AccountTest.menu(sing).findViewById(R.id.btnRedownloadRes).performClick();
		dialog("点击 \"确定\" 更新资源文件").findViewById(R.id.btnOK).performClick();
		Intent i = shadowOf(sing).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
		// Confirming there starts a download of grade 1.
		assertEquals(1, i.getIntExtra("grade", 0));
	}
}
