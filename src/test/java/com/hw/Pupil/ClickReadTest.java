/*
 * Tests the click-read screen, a Cordova activity that shows a local page, together with its Util
 * and CommonPlugin plugins. appView reads the activity's web view by reflection, and pageBridge
 * starts the page bridge as the page script would. Plugins are then called through
 * PluginManager.exec, and callback scripts are read back from the web view's last evaluated
 * JavaScript. Util's play downloads the mp3 into the grade-term folder, plays a range and runs the
 * given script at its end; stop or a newer play ends the player without that script. setUp gives
 * every track 5000 ms and collects each new MediaPlayer in creation order.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClickReadTest {
	AppEx app;
	/**
	 * Creation order matters: index 0 is the first player and lastPlayer is the newest.
	 */
	final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		Screens.startServer();
		Screens.mediaLength(5000);
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		app = (AppEx) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	static CordovaWebView appView(Activity a) throws Exception {
		// appView is a protected field of CordovaActivity, so it is read by reflection.
		java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
		f.setAccessible(true);
		return (CordovaWebView) f.get(a);
	}

	/** Opens the click-read screen for a logged-in user's checked English item. */
	ClickReadPhonegapActivity openLoggedIn(String tel) {
		return openFrom(AccountTest.loggedIn(tel, null));
	}

	static ClickReadPhonegapActivity openFrom(Activity main) {
		main.findViewById(R.id.btnListen).performClick();
		Activity listen = Screens.next(main);
		// The list's adapter must be set first; with no adapter, the click-read button starts
		// nothing, as the last-list test shows.
		Screens.idleUntil(() -> ((android.widget.ListView) listen.findViewById(R.id.lvContent)).getAdapter() != null);
		listen.findViewById(R.id.btnClickRead).performClick();
		return Screens.next(listen);
	}

	/** Enables the page's bridge as cordova.js does on load, with the eval bridge mode. */
	static WebView pageBridge(CordovaWebView view) {
		WebView wv = (WebView) view.getView();
		JsPromptResult r = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
			}
		});
		// The prompt's result receiver ignores the reply; after this call, plugin callbacks reach
		// the page as scripts evaluated on the WebView.
		shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "file:///android_asset/www/index.html", "", "gap_init:3", r);
		return wv;
	}

	static void exec(PluginManager pm, String service, String action, String args) {
		// The callback id is the service name joined to the action; args is a JSON array in string
		// form.
		pm.exec(service, action, service + action, args);
	}

	MediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	@Test
	public void clickReadNeedsLoginAndOpensThePageForTheCheckedItem() throws Exception {
		Activity main = ResourceTest.tryGrade11();
		main.findViewById(R.id.btnListen).performClick();
		Activity listen = Screens.next(main);
		Screens.idleUntil(() -> ((android.widget.ListView) listen.findViewById(R.id.lvContent)).getAdapter() != null);
		listen.findViewById(R.id.btnClickRead).performClick();
		// Without login, a dialog appears and no screen starts.
		assertEquals("请注册登录后再使用此功能", text(ShadowDialog.getLatestDialog(), R.id.lblTitle1));
		assertNull(shadowOf(listen).getNextStartedActivity());
		listen.onBackPressed();
		Screens.result(main, listen);

		CalculateTest.logInAndDownload(main, "13700000001");
		ClickReadPhonegapActivity page = openFrom(main);
		assertEquals("e211", page.getIntent().getStringExtra("ID"));
		WebView wv = (WebView) appView(page).getView();
		// The page URL carries the checked item's id together with the user's level 2 and semester
		// 1.
		assertEquals("file:///android_asset/www/index.html?id=e211&level=2&semester=1", shadowOf(wv).getLastLoadedUrl());

		ClickReadPhonegapActivity none = Screens.start(new Intent(app, ClickReadPhonegapActivity.class));
		// Started without an ID extra, the screen finishes at once.
		assertTrue(none.isFinishing());
	}

	@Test
	public void utilPlaysTheRangeOnceDownloadedAndCallsThePageBack() throws Exception {
		ClickReadPhonegapActivity page = openLoggedIn("13700000002");
		CordovaWebView view = appView(page);
		PluginManager pm = view.getPluginManager();
		assertTrue(pm.getPlugin("Util") instanceof plugins.Util);
		assertTrue(pm.getPlugin("CommonPlugin") instanceof plugins.CommonPlugin);
		WebView wv = pageBridge(view);

		// The args are the file name, the start and end in ms, and the script to run when the
		// range ends.
		exec(pm, "Util", "play", "[\"e211.mp3\",1000,2000,\"onPlayEnd()\"]");
		Screens.idleUntil(() -> !players.isEmpty() && lastPlayer().isPlaying());
		// The progress dialog is shown while the file downloads into the grade-term folder.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CCustomProgressDlg));
		assertTrue(new File(app.GetMiscDwnFileDir(2, 1), "e211.mp3").exists());
		assertEquals(DataSource.toDataSource(app.GetMiscDwnFileDir(2, 1) + "/e211.mp3"), shadowOf(lastPlayer()).getDataSource());
		Screens.idleUntil(() -> lastPlayer().getCurrentPosition() >= 1000);
		// From 1000 ms, 1200 ms more passes the end at 2000, so the callback runs and the first
		// player ends.
		Screens.play(1200);
		Screens.idleUntil(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("onPlayEnd()"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		exec(pm, "Util", "play", "[\"e211.mp3\",0,3000,\"onPlayEnd()\"]");
		Screens.idleUntil(() -> players.size() == 2 && lastPlayer().isPlaying());
		Screens.play(300);
		// The marker is still the last script after stop, which shows that stop ran no callback.
		wv.evaluateJavascript("before stop", null);
		exec(pm, "Util", "stop", "[]");
		Screens.idleUntil(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END);
		Screens.play(300);
		assertEquals("before stop", shadowOf(wv).getLastEvaluatedJavascript());

		// With only two args, execute returns false.
		assertFalse(pm.getPlugin("Util").execute("play", new JSONArray("[\"e211.mp3\",0]"), new CallbackContext("x", view)));
	}

	@Test
	public void aPlayCutShortByANewPlayRunsNoCallbackAndTheNewOneRunsAtItsEnd() throws Exception {
		ClickReadPhonegapActivity page = openLoggedIn("13700000005");
		PluginManager pm = appView(page).getPluginManager();
		WebView wv = pageBridge(appView(page));
		exec(pm, "Util", "play", "[\"e211.mp3\",0,3000,\"first()\"]");
		Screens.idleUntil(() -> players.size() == 1 && lastPlayer().isPlaying());
		int dialogs = ShadowDialog.getShownDialogs().size();
		wv.evaluateJavascript("before cut", null);
		exec(pm, "Util", "play", "[\"e211.mp3\",3000,4000,\"second()\"]");
		Screens.idleUntil(() -> players.size() == 2 && lastPlayer().isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// The file is already on disk, so the second play shows no new download dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		Screens.play(300);
		// The cut-off first play never ran first().
		assertEquals("before cut", shadowOf(wv).getLastEvaluatedJavascript());
		Screens.idleUntil(() -> lastPlayer().getCurrentPosition() >= 3000);
		Screens.play(1200);
		Screens.idleUntil(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("second()"));
	}

	@Test
	public void aPlayerErrorEndsTheRangeAndTheNextPlayStillPlays() throws Exception {
		int[] sources = { 0 };
		// Only the first media source gets an error scheduled at 1500 ms; sources[0] counts the
		// lookups.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
			if (sources[0]++ == 0)
				info.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		ClickReadPhonegapActivity page = openLoggedIn("13700000007");
		PluginManager pm = appView(page).getPluginManager();
		WebView wv = pageBridge(appView(page));
		exec(pm, "Util", "play", "[\"e211.mp3\",1000,3000,\"first()\"]");
		Screens.idleUntil(() -> players.size() == 1 && lastPlayer().isPlaying());
		Screens.play(1000);
		// The error ends the 1000 to 3000 range early, yet its callback still runs.
		Screens.idleUntil(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("first()"));
		exec(pm, "Util", "play", "[\"e211.mp3\",0,1000,\"second()\"]");
		Screens.idleUntil(() -> players.size() == 2 && lastPlayer().isPlaying());
	}

	@Test
	public void clickReadBeforeAnyListHasLoadedDoesNothing() {
		String tel = "13700000006";
		// This user's saved record is grade 2 term 2, and the list stays empty once the loading
		// dialog closes.
		Activity main = AccountTest.loggedIn(tel, "classesName=3&semester=2&grade=2&schoolName=S&studentName=N&userName=" + tel);
		main.findViewById(R.id.btnListen).performClick();
		Activity listen = Screens.next(main);
		Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(((android.widget.ListView) listen.findViewById(R.id.lvContent)).getAdapter());
		listen.findViewById(R.id.btnClickRead).performClick();
		assertNull(shadowOf(listen).getNextStartedActivity());
	}

	@Test
	public void playAfterPauseAndResumePlays() throws Exception {
		ClickReadPhonegapActivity page = openLoggedIn("13700000003");
		PluginManager pm = appView(page).getPluginManager();
		exec(pm, "Util", "play", "[\"e211.mp3\",0,1000,\"onPlayEnd()\"]");
		Screens.idleUntil(() -> players.size() == 1 && lastPlayer().isPlaying());
		// Pausing and resuming the activity must not stop a later play from creating and starting
		// a new player.
		Screens.controllers.get(page).pause().resume();
		exec(pm, "Util", "play", "[\"e211.mp3\",0,1000,\"onPlayEnd()\"]");
		Screens.idleUntil(() -> players.size() == 2 && lastPlayer().isPlaying());
	}

	@Test
	public void commonPluginMovesTheTaskBackForItsNavigationActions() throws Exception {
		ClickReadPhonegapActivity page = openLoggedIn("13700000004");
		PluginManager pm = appView(page).getPluginManager();
		CallbackContext cb = new CallbackContext("x", appView(page));
		for (String action : new String[] { "popViewControllerAnimated", "dismissModalViewControllerAnimated" }) {
			// Task root is set again on each pass, since each action moves the task to the back.
			shadowOf(page).setIsTaskRoot(true);
			assertTrue(pm.getPlugin("CommonPlugin").execute(action, new JSONArray(), cb));
			assertTrue(action, shadowOf(page).isTaskMovedToBack());
		}
		for (String action : new String[] { "presentViewController", "pushViewController" })
			assertTrue(pm.getPlugin("CommonPlugin").execute(action, new JSONArray("[\"f\",\"p\"]"), cb));
		assertTrue(pm.getPlugin("CommonPlugin").execute("execJSFunction", new JSONArray(), cb));
		assertTrue(pm.getPlugin("CommonPlugin").execute("login", new JSONArray(), cb));
		assertFalse(pm.getPlugin("CommonPlugin").execute("unknown", new JSONArray(), cb));
	}
}
