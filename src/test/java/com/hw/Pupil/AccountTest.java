/*
 * Robolectric tests that drive the account screens through real clicks: registration, login,
 * student-info change, password reset, logout, the popup menu and the about dialog. The helpers
 * build on each other. sendCheckCode reads a code from StandInServer's outbox, registerOnServer
 * creates accounts over HTTP, openFromEntryDialog walks from launch through the entry dialog, and
 * loggedIn combines them to return a logged-in main screen. CalculateTest and ClickReadTest reuse
 * these helpers. Steps that depend on a server reply are waited out with Screens.idleUntil on a
 * toast, a finishing activity or a log entry before anything is asserted.
 */
package com.hw.Pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.hw.Pupil.Screens.click;
import static com.hw.Pupil.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.HttpPost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Tests read UserInfo and the shared preferences on this object to check what login, logout
	 * and edits left behind.
	 */
	AppEx app;

	@Before
	public void setUp() {
		// The server is started before each test so the register, login, update and check-code
		// calls made by the screens get replies.
		Screens.startServer();
		app = (AppEx) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets the text directly on the view, so the id must name an EditText on that activity or the
	 * cast fails.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Sends a check code to the phone on this screen and reads it from the stand-in's outbox. */
	static String sendCheckCode(Activity a, String tel) {
		// Both counts are taken before the click: the new message is then found at index `before`,
		// and the wait ends only on a toast shown after this click.
		int before = StandInServer.outbox.size(), toasts = ShadowToast.shownToastCount();
		type(a, R.id.tbTel, tel);
		click(a, R.id.btnSendCheckCode);
		// Waiting on the toast count rather than its text matters because an earlier step may
		// already have left the same text showing.
		Screens.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("发送成功，请稍候", ShadowToast.getTextOfLatestToast());
		// The first message added after the click is taken to be the one for this phone; the
		// prefix check below confirms it.
		String line = StandInServer.outbox.get(before);
		assertTrue(line.startsWith(tel + ": 验证码:"));
		// Returns the four characters that follow the phone, the colon and the fixed label; for
		// tel 13800000001 the code starts right after that whole prefix.
		return line.substring((tel + ": 验证码:").length(), (tel + ": 验证码:").length() + 4);
	}

	static void registerOnServer(String tel, String pw) {
		// The form body is built without encoding, so callers pass the password already
		// percent-encoded.
		Object[] r = HttpPost.Post("http://reg.example:8080/job/register", "grade=2&password=" + pw + "&semester=1&userName=" + tel, null);
		// r[0] holds the reply bytes and r[1] the count of valid bytes; only that prefix is
		// decoded, and it must contain "success".
		assertTrue(new String((byte[]) r[0], 0, (Integer) r[1]).contains("success"));
	}

	static void waitToast(String text) {
		// Used where the toast depends on a server reply, so its count cannot be known in advance.
		Screens.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The login screen, opened from the entry screen's dialog as a new user would. */
	static Activity[] openFromEntryDialog(int button) {
		// launch gives the main screen and next gives the entry screen it starts; the chosen
		// dialog button then decides whether the register or the login screen follows.
		Activity main = Screens.launch();
		Activity entry = Screens.next(main);
		click(entry, R.id.btnLogin);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// main is returned as well so callers can pass later results back to it.
		return new Activity[] { main, Screens.result(main, entry) };
	}

	@Test
	public void registerThenLogInWithTheSameAccount() {
		Activity[] s = openFromEntryDialog(R.id.btnReg);
		Activity reg = s[1];
		assertTrue(reg instanceof RegActivity);
		// The grade chosen here is the one the user info must report after the final login.
		reg.findViewById(R.id.rbtnGrade2).performClick();
		String code = sendCheckCode(reg, "13800000001");
		type(reg, R.id.tbCheckCode, code);
		type(reg, R.id.tbPw, "secret1");
		type(reg, R.id.tbPw2, "secret1");
		click(reg, R.id.btnReg);
		// Registration finishes the screen only on a server success; the login screen that follows
		// arrives prefilled with the new phone and password.
		Screens.idleUntil(reg::isFinishing);
		Activity login = Screens.result(s[0], reg);
		assertTrue(login instanceof LoginActivity);
		assertEquals("13800000001", text(login, R.id.tbTel));
		assertEquals("secret1", text(login, R.id.tbPw));
		click(login, R.id.btnLogin);
		Screens.idleUntil(login::isFinishing);
		assertEquals(LoginActivity.OK, shadowOf(login).getResultCode());
		assertEquals(2, app.UserInfo.GradeTerm.Grade);
	}

	@Test
	public void registerRefusesBadInput() {
		Activity reg = openFromEntryDialog(R.id.btnReg)[1];
		// Seven digits are rejected at once by a local check, so no wait is needed before reading
		// the toast.
		type(reg, R.id.tbTel, "1380000");
		click(reg, R.id.btnSendCheckCode);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		String code = sendCheckCode(reg, "13800000002");
		// Picks a wrong code that can never equal the real one: "1111" when the code is "0000",
		// otherwise "0000".
		type(reg, R.id.tbCheckCode, code.equals("0000") ? "1111" : "0000");
		click(reg, R.id.btnReg);
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.tbCheckCode, code);
		// Twelve digits are also refused; the field checks run in order, so each fix exposes the
		// next error.
		type(reg, R.id.tbTel, "138000000021");
		click(reg, R.id.btnReg);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.tbTel, "13800000002");
		type(reg, R.id.tbPw, "12345");
		click(reg, R.id.btnReg);
		assertEquals("请输入正确的6位密码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.tbPw, "123456");
		type(reg, R.id.tbPw2, "123457");
		click(reg, R.id.btnReg);
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		// Creating the same phone on the server first makes the screen's register call hit an
		// existing account, so the screen must stay open.
		registerOnServer("13800000002", "abcdef");
		type(reg, R.id.tbPw2, "123456");
		click(reg, R.id.btnReg);
		waitToast("该手机号已注册");
		assertTrue(!reg.isFinishing());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndIsResumedOnNextStart() {
		// Percent-encoded for the raw body, this decodes to good&pw+1; the later login with those
		// characters succeeds only if the login screen sends & and + intact.
		registerOnServer("13800000003", "good%26pw%2B1");
		Activity[] s = openFromEntryDialog(R.id.btnLogin);
		Activity login = s[1];
		assertTrue(login instanceof LoginActivity);
		// Empty fields are refused locally, before any request is made.
		click(login, R.id.btnLogin);
		assertEquals("请输入用户名密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.tbTel, "13800000003");
		type(login, R.id.tbPw, "badpw1");
		click(login, R.id.btnLogin);
		waitToast("用户名或密码错误");
		type(login, R.id.tbPw, "good&pw+1");
		click(login, R.id.btnLogin);
		Screens.idleUntil(login::isFinishing);
		Screens.result(s[0], login);
		// The saved last login time must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - CUserInfo.GetLastTimeLoginTime(app.GetSharedPreferences())) < 60000);

		app.Logout();
		Activity main = Screens.launch();
		// After logout, a new launch starts no other screen and restores the saved phone and
		// password into UserInfo.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("13800000003", app.UserInfo.Tel);
		assertEquals("good&pw+1", app.UserInfo.Pw);
		Activity again = Screens.start(new android.content.Intent(main, LoginActivity.class));
		assertEquals("13800000003", text(again, R.id.tbTel));
		assertEquals("good&pw+1", text(again, R.id.tbPw));
	}

	/** Logs in as a new user, whose student info form (or null) the server saves first, through the login screen; returns the main screen. */
	static Activity loggedIn(String tel, String info) {
		AppEx app = (AppEx) RuntimeEnvironment.getApplication();
		registerOnServer(tel, "passwd");
		// info is a raw form body; saving it before the first login lets the login reply carry
		// that student record.
		if (info != null)
			HttpPost.Post("http://svr.example:8080/job/user/update", info, null);
		// With the credentials saved locally, the login screen opens prefilled, so a single click
		// logs in.
		CUserInfo.SaveLoginInfoToLocal(app.GetSharedPreferences(), tel, "passwd");
		Activity[] s = openFromEntryDialog(R.id.btnLogin);
		click(s[1], R.id.btnLogin);
		Screens.idleUntil(s[1]::isFinishing);
		Screens.result(s[0], s[1]);
		return s[0];
	}

	static View menu(Activity a) {
		// Each call opens a fresh popup, so reading it again after a change shows the new state.
		click(a, R.id.btnPopMenu);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	@Test
	public void menuShowsMaskedPhoneOrNameAndGradeTerm() {
		Activity main = loggedIn("13812345678", null);
		View m = menu(main);
		// The phone is masked as its first four digits, four stars and its last three: 13812345678
		// becomes 1381****678.
		assertEquals("1381****678", ((TextView) m.findViewById(R.id.lblTitle)).getText().toString());
		assertEquals("二年级第一学期", ((TextView) m.findViewById(R.id.lblGradeTerm)).getText().toString());
		assertEquals(View.VISIBLE, m.findViewById(R.id.lytLogout).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.lytLogin).getVisibility());
		// Once a name is set, the menu title shows the name instead of the masked phone.
		app.UserInfo.Name = "小明";
		assertEquals("小明", ((TextView) menu(main).findViewById(R.id.lblTitle)).getText().toString());
	}

	@Test
	public void changeStudentInfoSavesOnServerAndLocally() {
		Activity main = loggedIn("13800000005", null);
		menu(main).findViewById(R.id.btnChangeTerm).performClick();
		Activity info = Screens.next(main);
		assertTrue(info instanceof ChangeStudentInfoActivity);
		// Without a name the form is refused before anything is sent.
		click(info, R.id.btnOK);
		assertEquals("请输入学生姓名", ShadowToast.getTextOfLatestToast());
		type(info, R.id.tbName, "小红");
		type(info, R.id.tbSchool, "实验小学");
		type(info, R.id.tbClass, "2");
		info.findViewById(R.id.rbtnGrade3).performClick();
		click(info, R.id.btnOK);
		Screens.idleUntil(info::isFinishing);
		assertEquals("小红", app.GetSharedPreferences().getString("studentName", null));
		assertEquals(3, app.GetSharedPreferences().getInt("grade", 0));
		app.Logout();
		// Logging in again over HTTP after a logout reads back the record the server stored.
		Object[] r = HttpPost.Post("http://reg.example:8080/job/login", "userName=13800000005&password=passwd", null);
		String reply = new String((byte[]) r[0], 0, (Integer) r[1]);
		// The whole reply is passed as the message so a failure shows what the server returned.
		assertTrue(reply, reply.contains("\"studentName\":\"小红\"") && reply.contains("\"grade\":\"3\""));
	}

	@Test
	public void changeInfoNeedsLogin() {
		// Unlike the -1 left by logout, a value of 0 lets the launch stay on the main screen even
		// though no one is logged in.
		app.SetLastTimeOpr(0);
		Activity main = Screens.launch();
		menu(main).findViewById(R.id.btnChangeTerm).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("登录后才能修改学期信息", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMsg)).getText().toString());
	}

	void resetPassword(Activity reset, String tel, String pw) {
		String code = sendCheckCode(reset, tel);
		type(reset, R.id.tbCheckCode, code);
		type(reset, R.id.tbPw, pw);
		type(reset, R.id.tbPw2, pw);
		click(reset, R.id.btnOK);
		Screens.idleUntil(reset::isFinishing);
		// The reset screen finishes with OK only after the server accepts the code and the new
		// password.
		assertEquals(ResetPwActivity.OK, shadowOf(reset).getResultCode());
	}

	@Test
	public void resetPasswordFromMenuAndFromLoginScreen() {
		Activity main = loggedIn("13800000006", null);
		menu(main).findViewById(R.id.btnResetPw).performClick();
		resetPassword(Screens.next(main), "13800000006", "newpw1");
		// A reset made from the menu also updates the password held in UserInfo.
		assertEquals("newpw1", app.UserInfo.Pw);

		menu(main).findViewById(R.id.btnLogout).performClick();
		Activity entry = Screens.next(main);
		click(entry, R.id.btnLogin);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLogin).performClick();
		// After logout, the path back to the login screen runs through the entry screen and its
		// dialog again.
		Activity login = Screens.result(main, entry);
		click(login, R.id.btnResetPw);
		Activity reset = Screens.next(login);
		resetPassword(reset, "13800000006", "newpw2");
		// Handing the reset result back to the login screen returns control there before the new
		// password is typed.
		Screens.result(login, reset);
		type(login, R.id.tbTel, "13800000006");
		type(login, R.id.tbPw, "newpw2");
		click(login, R.id.btnLogin);
		Screens.idleUntil(login::isFinishing);
		assertEquals(LoginActivity.OK, shadowOf(login).getResultCode());
	}

	@Test
	public void logoutReturnsToEntryScreen() {
		Activity main = loggedIn("13800000007", null);
		menu(main).findViewById(R.id.btnLogout).performClick();
		assertTrue(Screens.next(main) instanceof EntryActivity);
		// Logout clears the user and sets the last-operation value to -1.
		assertNull(app.UserInfo);
		assertEquals(-1, app.GetLastTimeOpr());
	}

	@Test
	public void aboutDialogOpens() {
		Activity main = loggedIn("13800000008", null);
		menu(main).findViewById(R.id.btnAbout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("0000000000", ((TextView) d.findViewById(R.id.lblTel)).getText().toString());
	}

	@Test
	public void startupLogReachesServerWhenLoggedIn() {
		int before = StandInServer.startupLog.size();
		loggedIn("13800000009", null);
		// Entries take the form "tel grade-term"; registerOnServer sets grade 2 and semester 1,
		// which gives "13800000009 2-1".
		Screens.idleUntil(() -> StandInServer.startupLog.contains("13800000009 2-1"));
		assertTrue(StandInServer.startupLog.size() > before);
	}
}
