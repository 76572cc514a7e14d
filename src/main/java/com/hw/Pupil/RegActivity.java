/*
 * Registers a new user by phone number in two rounds trip through HttpPost, which calls back into
 * OnPostFin with the operation code it was started with. OnBtnClick first generates a random check
 * code, keeps it in m_strCheckCode, sends it by SMS and starts a countdown that m_handler shows on
 * the send button. OnBtnReg then compares the typed code with that stored value, validates phone
 * and passwords, and posts the registration form. On a JSON "success" reply the user info is built
 * from the form, saved locally, and the activity finishes with OK.
 */
package com.hw.Pupil;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.CountTask;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IHttpPostFin;
import com.hw.Pupil.util.UI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity implements IHttpPostFin {
    public static final int CANCEL = 2;
    public static final String GET_CODE = "获取验证码";
    public static final int ID = 2;
    public static final int MSG_what_timer_upd = 0;
    public static final int OK = 1;
    public static final int OPR_get_check_code = 0;
    public static final int OPR_register = 1;
    /**
     * Stays null until a code is requested, so OnBtnReg rejects every attempt made before the SMS
     * step.
     */
    String m_strCheckCode = null;
    /**
     * Countdown ticks carry the remaining seconds in arg1; the button shows that number while it
     * is positive and reverts to GET_CODE at zero or below, which re-enables sending in
     * OnBtnClick.
     */
    Handler m_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_what_timer_upd) {
                if (msg.arg1 > 0) {
                    ((Button) RegActivity.this.findViewById(R.id.btnSendCheckCode)).setText(String.valueOf(msg.arg1));
                } else {
                    ((Button) RegActivity.this.findViewById(R.id.btnSendCheckCode)).setText(RegActivity.GET_CODE);
                }
            }
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // still runs after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        Common.SetGradeByLocalSaving(this);
    }

    public void OnBtnReg(View v) {
        EditText tb = (EditText) findViewById(R.id.tbCheckCode);
        // An empty field is rejected up front; otherwise it must equal the last code sent, so
        // requesting a new code invalidates the previous one.
        if (tb.getText().length() == 0 || !tb.getText().toString().equals(this.m_strCheckCode)) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText tbTel = (EditText) findViewById(R.id.tbTel);
        if (tbTel.getText().length() != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText tbPw = (EditText) findViewById(R.id.tbPw);
        // Any length of six or more passes, not exactly six.
        if (tbPw.getText().length() < 6) {
            Toast.makeText(this, "请输入正确的6位密码", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText tbPw2 = (EditText) findViewById(R.id.tbPw2);
        if (!tbPw.getText().toString().equals(tbPw2.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The returned array holds the grade at index 0 and the term at index 1, and the form and
        // the saved user info both use that order.
        int[] arySel = UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
        AppEx app = (AppEx) getApplication();
        String strURL = app.GetRegSvr() + "/job/register";
        // Form-encoded body, with only the password and phone escaped; grade 3 and term 1 yield
        // "grade=3&password=…&semester=1&userName=…".
        String str = "grade=" + arySel[0] + "&password=" + Uri.encode(tbPw.getText().toString()) + "&semester=" + arySel[1] + "&userName=" + Uri.encode(tbTel.getText().toString());
        Log.d("my", "REG");
        new HttpPost(this, OPR_register).execute(strURL, str);
    }

    public void OnBtnReturn(View v) {
        setResult(CANCEL);
        finish();
    }

    public void OnBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendCheckCode:
                // While the countdown is running the button shows digits rather than GET_CODE, so
                // repeated taps send nothing.
                if (((Button) v).getText().toString().equals(GET_CODE)) {
                    EditText tbTel = (EditText) findViewById(R.id.tbTel);
                    if (tbTel.getText().length() != 11) {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The 120 passed here with m_handler and MSG_what_timer_upd sets where the
                    // countdown the handler displays begins.
                    new CountTask(this.m_handler, MSG_what_timer_upd, 120).start();
                    String strLinkID = Common.GetRandomCode(32);
                    // A new code replaces the old one before the SMS is posted, even if the send
                    // later fails.
                    this.m_strCheckCode = Common.GetRandomCode(4);
                    String strMsg = "验证码:" + this.m_strCheckCode + " 感谢您注册家有小学生【示例科技】";
                    String strURL = ((AppEx) getApplication()).GetSMSPostUrl();
                    ArrayList<Pair<String, String>> lst = new ArrayList<>();
                    lst.add(new Pair<>("uid", "SMS_UID_PLACEHOLDER"));
                    lst.add(new Pair<>("pwd", "SMS_PWD_PLACEHOLDER"));
                    lst.add(new Pair<>("mobile", tbTel.getText().toString()));
                    lst.add(new Pair<>("msg", strMsg));
                    lst.add(new Pair<>("dtime", ""));
                    lst.add(new Pair<>("linkid", strLinkID));
                    String str = Common.Encoding4SMS(lst);
                    // The third argument asks for the body in GBK, matching the GBK decoding of
                    // the reply in OnPostFin.
                    new HttpPost(this, OPR_get_check_code).execute(strURL, str, "GBK");
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void OnPostFin(int id, byte[] pResult, int nSize) {
        // A null result means the request failed, and the same toast is shown for both operations.
        if (pResult == null) {
            Toast.makeText(this, "发送不成功，请重试", Toast.LENGTH_SHORT).show();
        } else if (id == OPR_get_check_code) {
            String strResult = "";
            try {
                strResult = new String(pResult, 0, nSize, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Only a reply starting with '0' counts as sent; any other reply shows no message.
            if (strResult != null && strResult.length() > 0 && strResult.charAt(0) == '0') {
                Toast.makeText(this, "发送成功，请稍候", Toast.LENGTH_SHORT).show();
            }
        } else if (id == OPR_register) {
            String strResult = new String(pResult, 0, nSize);
            try {
                JSONObject obj = new JSONObject(strResult);
                // A reply lacking "status" or "message", or not JSON at all, throws JSONException
                // and falls to the failure toast below.
                if (obj.getString("status").equals("success")) {
                    AppEx app = (AppEx) getApplication();
                    app.UserInfo = new CUserInfo(((EditText) findViewById(R.id.tbTel)).getText().toString());
                    app.UserInfo.Pw = ((EditText) findViewById(R.id.tbPw)).getText().toString();
                    // The grade and term are read again from the form at reply time, so a change
                    // made while the request was pending is what gets stored.
                    int[] arySel = UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
                    app.UserInfo.GradeTerm = new CGradeTerm();
                    app.UserInfo.GradeTerm.Grade = arySel[0];
                    app.UserInfo.GradeTerm.Term = arySel[1];
                    app.SetLastTimeOpr(1);
                    // Stores the phone and password so later launches can log in without this
                    // screen.
                    CUserInfo.SaveLoginInfoToLocal(app.GetSharedPreferences(), app.UserInfo.Tel, app.UserInfo.Pw);
                    setResult(OK);
                    finish();
                } else {
                    Toast.makeText(this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "注册请求失败！请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
