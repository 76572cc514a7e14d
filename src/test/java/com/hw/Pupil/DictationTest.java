/*
 * Robolectric tests drive the Chinese dictation screen, reached from the main screen after a trial
 * download of grade 1 term 1. They cover choosing words by class range, moving the start and end
 * classes, by-word and continuous play, and answer checking. Before each test, setUp starts the
 * server, makes every simulated media file last 1000 ms and records each MediaPlayer that is
 * created in players. This lets playing() tell the word player apart from the closing-sound
 * player. Tests push playback forward with Screens.play, then wait with Screens.idleUntil on
 * labels and on the worker's status and word index.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.click;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
	AppEx app;
	/**
	 * Filled by the create listener set in setUp; a copy-on-write list lets playing() stream it
	 * while more players may still be added.
	 */
	final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		Screens.startServer();
		// With 1000 ms media, Screens.play(1200) runs one word to its end, while Screens.play(500)
		// does not.
		Screens.mediaLength(1000);
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		app = (AppEx) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	static ListenWriteZhActivity open(Activity main) {
		// The main screen's dictation button starts the screen, and Screens.next returns the
		// activity it started.
		main.findViewById(R.id.btnZhListenWrite).performClick();
		return Screens.next(main);
	}

	/** Chooses every shown word of the current class range and comes back with them. */
	static void chooseAll(ListenWriteZhActivity a) {
		click(a, R.id.btnChooseUnknownWords);
		Activity choose = Screens.next(a);
		click(choose, R.id.rbtnChooseAll);
		click(choose, R.id.btnOK);
		// The chooser's result has to be handed back to a, or Play still finds no chosen words.
		Screens.result(a, choose);
	}

	/** The file that the dictation's own player holds now. */
	DataSource playing(ListenWriteZhActivity a) {
		// The closing-sound player is excluded and reduce keeps the last remaining player, which
		// is the one for the newest word. get() throws when no such player exists yet, which is
		// why tests first wait for players.size() > 1.
		MediaPlayer p = players.stream().filter(m -> m != a.m_enderMusicPlayer).reduce((x, y) -> y).get();
		return shadowOf(p).getDataSource();
	}

	DataSource word(int grade, int term, int n) {
		// n counts from 1 but the app's file index counts from 0, so word(1, 1, 4) names index 3.
		return DataSource.toDataSource(app.GetDownloadZhWriteFullFileName(grade, term, n - 1));
	}

	@Test
	public void chosenWordsShowAsChosenAndATapOnOneUnchoosesIt() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		click(a, R.id.btnChooseUnknownWords);
		Activity c = Screens.next(a);
		// lytContent holds one row per class, and child 0 carries the first class's grid.
		GridView grid = (GridView) ((LinearLayout) c.findViewById(R.id.lytContent)).getChildAt(0).findViewById(R.id.gridViewContent);
		// The grid creates its cells only when layout runs on the looper, so the test waits for
		// all three.
		Screens.idleUntil(() -> grid.getChildCount() == 3);
		click(c, R.id.rbtnChooseAll);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++)
			assertTrue(grid.getChildAt(i).findViewById(R.id.lblItem).isSelected());
		grid.getChildAt(1).findViewById(R.id.lblItem).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(grid.getChildAt(1).findViewById(R.id.lblItem).isSelected());
		// Three chosen words minus the one tapped off gives 2.
		assertEquals("2", text(c, R.id.lblChoosedCount));
	}

	@Test
	public void hiddenStarWordsLeaveThePlainWordsAfterThemShownAndChosen() {
		android.content.Intent i = new android.content.Intent(app, ListenWriteZhChooseWordsActivity.class)
				.putExtra("classes", new String[] { "1" }).putExtra("words", new Object[] { new String[] { "天", "*星", "地" } });
		Activity c = Screens.start(i);
		GridView grid = (GridView) ((LinearLayout) c.findViewById(R.id.lytContent)).getChildAt(0).findViewById(R.id.gridViewContent);
		// Only two cells appear because the starred middle word is hidden.
		Screens.idleUntil(() -> grid.getChildCount() == 2);
		assertEquals("地", ((TextView) grid.getChildAt(1).findViewById(R.id.lblItem)).getText().toString());
		grid.getChildAt(1).findViewById(R.id.lblItem).performClick();
		click(c, R.id.btnOK);
		// The result keeps one flag per source word, hidden ones included. Tapping the second
		// shown cell ("地") sets index 2, which gives false, false, true.
		assertTrue(java.util.Arrays.equals(new boolean[] { false, false, true }, shadowOf(c).getResultIntent().getBooleanArrayExtra("i_Select0")));

		com.hw.Pupil.util.CZhWords words = new com.hw.Pupil.util.CZhWords();
		words.Words = new String[] { "天", "地" };
		// The adapter is swapped for a plain two-word list to check GetSelected on its own:
		// selecting cell 1 yields {1}.
		grid.setAdapter(com.hw.Pupil.util.CZhWords.GetAdapter(words, c));
		Screens.idleUntil(() -> grid.getChildCount() == 2);
		grid.getChildAt(1).findViewById(R.id.lblItem).setSelected(true);
		assertTrue(java.util.Arrays.equals(new Integer[] { 1 }, com.hw.Pupil.util.CZhWords.GetSelected(grid)));
	}

	@Test
	public void classRangeComesFromTheResourceAndStartStaysNoLaterThanEnd() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		// The title and the initial range 1..1 come from the downloaded resource.
		assertEquals("一年级第一学期语文生词", text(a, R.id.lblTitle));
		assertEquals("1", text(a, R.id.lblClassStart));
		assertEquals("1", text(a, R.id.lblClassEnd));
		// Bottom arrows raise a bound and top arrows lower it.
		click(a, R.id.btnBottomEnd);
		assertEquals("2", text(a, R.id.lblClassEnd));
		click(a, R.id.btnBottomStart);
		click(a, R.id.btnBottomStart);
		// Start rises from 1 to 3 and passes end 2, so end is pushed to 3 as well.
		assertEquals("3", text(a, R.id.lblClassStart));
		assertEquals("3", text(a, R.id.lblClassEnd));
		click(a, R.id.btnTopEnd);
		// Lowering end to 2 pulls start down with it.
		assertEquals("2", text(a, R.id.lblClassStart));
		assertEquals("2", text(a, R.id.lblClassEnd));
		click(a, R.id.btnTopStart);
		assertEquals("1", text(a, R.id.lblClassStart));
		click(a, R.id.lblClassStart);
		// The start label opens a picker, and picking position 2 makes start 3; end follows it up
		// to 3.
		CalculateTest.pick(2);
		assertEquals("3", text(a, R.id.lblClassEnd));
		click(a, R.id.lblClassEnd);
		CalculateTest.pick(0);
		// Picking position 0 for end gives 1, and start is pulled down to match.
		assertEquals("1", text(a, R.id.lblClassStart));
	}

	@Test
	public void chooseWordsByClassOrChosenAloneWithStarWordsAndCount() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		click(a, R.id.btnPlay);
		// With nothing chosen, Play only shows a toast.
		assertEquals("请先选择生词", ShadowToast.getTextOfLatestToast());
		click(a, R.id.btnBottomEnd);
		click(a, R.id.btnBottomEnd);
		click(a, R.id.btnChooseUnknownWords);
		Activity c = Screens.next(a);
		LinearLayout content = (LinearLayout) c.findViewById(R.id.lytContent);
		// The range 1..3 gives one grid per class, and the third class shows two words while star
		// words are hidden.
		assertEquals(3, content.getChildCount());
		GridView third = (GridView) content.getChildAt(2).findViewById(R.id.gridViewContent);
		assertEquals(2, third.getCount());
		click(c, R.id.btnOK);
		assertEquals("您还没有选择生词！", ShadowToast.getTextOfLatestToast());

		click(c, R.id.rbtnChooseAll);
		// Seven words are shown: the first grid has 3 and the third has 2, so the second has 2.
		assertEquals("7", text(c, R.id.lblChoosedCount));
		click(c, R.id.rbtnChooseNone);
		assertEquals("0", text(c, R.id.lblChoosedCount));
		GridView first = (GridView) content.getChildAt(0).findViewById(R.id.gridViewContent);
		Screens.idleUntil(() -> first.getChildCount() == 3);
		first.getChildAt(1).findViewById(R.id.lblItem).performClick();
		assertEquals("1", text(c, R.id.lblChoosedCount));

		// Toggling star words rebuilds the rows, so the third grid is looked up again. It now
		// counts 3, and the setting is saved in preferences.
		click(c, R.id.toggleButtonStar);
		third = (GridView) ((LinearLayout) c.findViewById(R.id.lytContent)).getChildAt(2).findViewById(R.id.gridViewContent);
		assertEquals(3, third.getCount());
		assertTrue(app.GetSharedPreferences().getBoolean("ListenWriteZhChooseWordsActivity_show_star_words", false));
		click(c, R.id.rbtnChooseAll);
		// The extra star word brings the total to 8.
		assertEquals("8", text(c, R.id.lblChoosedCount));

		click(c, R.id.rbtnChoosedWords);
		assertEquals(1, content.getChildCount());
		// The chosen-words view collapses to one grid holding all 8 chosen words and hides Choose
		// All.
		assertEquals(8, ((GridView) content.getChildAt(0).findViewById(R.id.gridViewContent)).getCount());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.rbtnChooseAll).getVisibility());
		click(c, R.id.rbtnAllWords);
		assertEquals(3, content.getChildCount());
		click(c, R.id.btnOK);
		Screens.result(a, c);
		assertEquals("已选第 1~3 课 ", text(a, R.id.lblSelectedClassText));
		assertEquals("8", text(a, R.id.lblSelectedWordCount));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lytSelected).getVisibility());

		Screens.closeAll();
		ListenWriteZhActivity again = open(Screens.launch());
		click(again, R.id.btnChooseUnknownWords);
		Activity c2 = Screens.next(again);
		// After a restart the star toggle is read back from preferences.
		assertTrue(((android.widget.ToggleButton) c2.findViewById(R.id.toggleButtonStar)).isChecked());
	}

	@Test
	public void playByWordWaitsForThePlayButtonReplaysAndEndsWithTheClosingSound() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		click(a, R.id.btnBottomEnd);
		// The range becomes 2..2. Class 1 holds 3 words, so the first word of class 2 is word 4.
		click(a, R.id.btnBottomStart);
		chooseAll(a);
		click(a, R.id.btnPlay);
		// A second player, besides the closing-sound one, shows that the word has started.
		Screens.idleUntil(() -> "第1题".equals(text(a, R.id.lblCurSubject)) && players.size() > 1);
		assertEquals(word(1, 1, 4), playing(a));
		Screens.play(1200);
		Screens.idleUntil(() -> "第2题".equals(text(a, R.id.lblCurSubject)));
		// In by-word mode, once a word ends the next subject is shown, but the worker waits for
		// the user.
		assertEquals(ListenWriteZhActivity.enmPlayStatus.waittingUserInput, a.m_threadPlay.GetStatus());
		Screens.play(500);
		// Extra time plays nothing new; word 4 is still loaded.
		assertEquals(word(1, 1, 4), playing(a));

		click(a, R.id.btnReplayCurrentSubject);
		Screens.idleUntil(() -> "第1题".equals(text(a, R.id.lblCurSubject)));
		click(a, R.id.btnPlay);
		// Index 1 with status running means the first word has started again after the replay.
		Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 1 && a.m_threadPlay.GetStatus() == ListenWriteZhActivity.enmPlayStatus.running);
		Screens.play(1200);
		Screens.idleUntil(() -> a.m_threadPlay.GetStatus() == ListenWriteZhActivity.enmPlayStatus.waittingUserInput);
		click(a, R.id.btnPlay);
		Screens.idleUntil(() -> word(1, 1, 5).equals(playing(a)));
		// The closing sound must not start while the last word (word 5) is still playing.
		assertFalse(a.m_enderMusicPlayer.isPlaying());
		Screens.play(1200);
		Screens.idleUntil(() -> a.m_enderMusicPlayer.isPlaying());
		// Only after word 5 ends does the closing sound play, and the subject label is cleared.
		Screens.idleUntil(() -> "".equals(text(a, R.id.lblCurSubject)));
	}

	@Test
	public void continuousPlayWaitsTheChosenGap() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		chooseAll(a);
		click(a, R.id.rbtnPlayContinue);
		// Each speed button is paired with its expected gap in milliseconds.
		int[][] speeds = { { R.id.rbtnPlaySpeedL, 20000 }, { R.id.rbtnPlaySpeedM, 10000 }, { R.id.rbtnPlaySpeedH, 5000 } };
		for (int[] s : speeds) {
			click(a, s[0]);
			click(a, R.id.btnPlay);
			Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 1);
			Screens.play(1200);
			Screens.idleUntil(() -> a.m_threadPlay.m_iWaittingTimeSpan != 0);
			// m_iWaittingTimeSpan holds the clock time when the next word is due, so subtracting
			// now gives the remaining gap. A low-speed gap must fall in (17000, 20000], allowing
			// 3000 ms for the time spent since it was set.
			long gap = a.m_threadPlay.m_iWaittingTimeSpan - System.currentTimeMillis();
			assertTrue(gap + " for " + s[1], gap > s[1] - 3000 && gap <= s[1]);
			// Clicking the mode button again stops the worker and rewinds it to index 0 before the
			// next speed is tried.
			click(a, R.id.rbtnPlayContinue);
			Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 0);
		}
		click(a, R.id.btnPlay);
		Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 1);
		Screens.play(1200);
		Screens.idleUntil(() -> a.m_threadPlay.m_iWaittingTimeSpan != 0);
		assertEquals(word(1, 1, 1), playing(a));
		// With the last speed still selected, word 2 starts on its own once the gap ends, with no
		// click.
		Screens.idleUntil(() -> word(1, 1, 2).equals(playing(a)));
		assertEquals("第2题", text(a, R.id.lblCurSubject));
	}

	@Test
	public void aRangeArrowDropsTheChosenWordsAndStopsAsThePickerDoes() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		chooseAll(a);
		click(a, R.id.btnPlay);
		Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 1);
		click(a, R.id.lytSelected);
		click(a, R.id.btnBottomEnd);
		// Moving the range during play pauses the worker, drops the chosen words and re-enables
		// choosing.
		assertEquals(ListenWriteZhActivity.enmPlayStatus.paused, a.m_threadPlay.GetStatus());
		assertTrue(a.findViewById(R.id.btnChooseUnknownWords).isEnabled());
		click(a, R.id.btnPlay);
		assertEquals("请先选择生词", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreadableWordStopsThePlayAndTheWorkerStays() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		chooseAll(a);
		// Preparing word 1 will throw, as if the file could not be read.
		ShadowMediaPlayer.addException(word(1, 1, 1), new java.io.IOException("unreadable"));
		click(a, R.id.btnPlay);
		Screens.idleUntil(() -> a.m_threadPlay.GetStatus() == ListenWriteZhActivity.enmPlayStatus.paused);
		assertEquals(0, a.m_threadPlay.m_iCurWordIdx);
		// Play stops at index 0, but the worker thread stays alive for later plays.
		assertTrue(a.m_threadPlay.isAlive());
	}

	@Test
	public void changingModeStopsAndRewinds() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		chooseAll(a);
		click(a, R.id.btnPlay);
		// The first word has started and its subject is shown, so the worker sends no more subject.
		Screens.idleUntil(() -> a.m_threadPlay.m_iCurWordIdx == 1 && "第1题".equals(text(a, R.id.lblCurSubject)));
		click(a, R.id.rbtnPlayContinue);
		assertFalse(((RadioButton) a.findViewById(R.id.rbtnPlayByWord)).isChecked());
		assertEquals(0, a.m_threadPlay.m_iCurWordIdx);
		// Changing the mode unchecks by-word, rewinds to 0 and pauses.
		assertEquals(ListenWriteZhActivity.enmPlayStatus.paused, a.m_threadPlay.GetStatus());
		Screens.idleUntil(() -> "第1题".equals(text(a, R.id.lblCurSubject)));
	}

	@Test
	public void checkAnswersNeedsLoginAndPasswordThenPlaysEachWord() {
		Activity main = ResourceTest.tryGrade11();
		ListenWriteZhActivity a = open(main);
		click(a, R.id.btnCheckAns);
		assertEquals("登录后才能检查答案", text(ShadowDialog.getLatestDialog(), R.id.lblMsg));
		a.onBackPressed();
		// In trial mode answer checking shows a login dialog; back closes the screen and hands its
		// result to main.
		Screens.result(main, a);

		// After logging in, the words come from grade 2 term 1, as the played file below shows.
		CalculateTest.logInAndDownload(main, "13900000002");
		ListenWriteZhActivity b = open(main);
		assertFalse(b.findViewById(R.id.tbPw).isEnabled());
		chooseAll(b);
		// The password box is enabled only once words are chosen.
		assertTrue(b.findViewById(R.id.tbPw).isEnabled());
		((TextView) b.findViewById(R.id.tbPw)).setText("passwd");
		click(b, R.id.lytSelected);
		click(b, R.id.btnBottomEnd);
		click(b, R.id.btnCheckAns);
		// Widening the range drops the chosen words, so the check refuses even with the password
		// set.
		assertEquals("请先选择生词", ShadowToast.getTextOfLatestToast());
		// This lowers end back to 1 before words are chosen again.
		click(b, R.id.btnTopEnd);
		chooseAll(b);
		((TextView) b.findViewById(R.id.tbPw)).setText("wrong1");
		click(b, R.id.btnCheckAns);
		assertEquals("请输入正确的密码", text(ShadowDialog.getLatestDialog(), R.id.lblMsg));
		((TextView) b.findViewById(R.id.tbPw)).setText("passwd");
		click(b, R.id.btnCheckAns);
		ListenWriteZhAnswerActivity ans = Screens.next(b);
		// The subtitle shows the range and its 2 words.
		assertEquals("第1～1课 --- 2个生词", text(ans, R.id.lblSubTitle));
		GridView gv = (GridView) ans.findViewById(R.id.gridViewContent);
		assertEquals("夏", ((java.util.Map<?, ?>) gv.getItemAtPosition(1)).get("k"));
		gv.performItemClick(null, 1, 1);
		assertTrue(ans.m_player.isPlaying());
		// Tapping item 1 plays word 2 of grade 2 term 1 in the answer screen's own player.
		assertEquals(word(2, 1, 2), shadowOf(ans.m_player).getDataSource());
	}

	@Test
	public void rangeModeAndSpeedComeBack() {
		ListenWriteZhActivity a = open(ResourceTest.tryGrade11());
		click(a, R.id.btnBottomEnd);
		click(a, R.id.btnBottomEnd);
		click(a, R.id.btnBottomStart);
		click(a, R.id.rbtnPlayContinue);
		// The range is left at 2..3 in continuous mode at low speed, to check that all of this is
		// restored after a restart.
		click(a, R.id.rbtnPlaySpeedL);
		Screens.closeAll();
		ListenWriteZhActivity again = open(Screens.launch());
		assertEquals("2", text(again, R.id.lblClassStart));
		assertEquals("3", text(again, R.id.lblClassEnd));
		assertTrue(((RadioButton) again.findViewById(R.id.rbtnPlayContinue)).isChecked());
		assertFalse(again.m_bPlayByWord);
		assertTrue(((RadioButton) again.findViewById(R.id.rbtnPlaySpeedL)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.rbtnPlaySpeedH)).isChecked());
		assertEquals(ListenWriteZhActivity.enmSpeed.low, again.m_speed);
	}
}
