/*
 * Lets a user set a new password by phone number. The send button texts a random four-character
 * code by SMS and starts a countdown on its own caption. The OK button checks the phone, code and
 * password fields, then posts the reset. Both requests run through HttpPost, and their replies
 * come back to OnPostFin, told apart by OPR_check_code and OPR_changepw. A successful reset stores
 * the password, returns OK and closes the screen.
 */
package com.hw.Pupil;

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

import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.CountTask;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IHttpPostFin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwActivity extends BaseActivity implements IHttpPostFin {
	public static final int ID = 1502141937;

	/**
	 * Result codes for the caller: OK after a successful reset, CANCEL from the return button.
	 */
	public static final int OK = 1;
	public static final int CANCEL = 2;
	
	@Override protected void OnBeforeBack() {}
	@Override protected int GetContentViewId() { return R.layout.resetpw; }
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// These are assigned before super.onCreate runs, so any use of them during that call
		// already sees false.
		m_bShowSettingButton = false;
		m_bShowBackButton = false;
		super.onCreate(savedInstanceState);
		
	}

    // Shows the countdown on the send button, then restores its caption
    Handler m_handler = new Handler (new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if ( msg.what != MSG_what_timer_upd) return false;
			// A positive arg1 shows the seconds left. At zero the caption goes back to GET_CODE,
			// which is the only caption that lets the send branch run again.
			if ( msg.arg1 > 0 )
			{
				((Button)findViewById(R.id.btnSendCheckCode)).setText(String.valueOf(msg.arg1));
			}
			else
			{
				((Button)findViewById(R.id.btnSendCheckCode)).setText(GET_CODE);
			}
			return false;
		}
    });
	public static final int MSG_what_timer_upd = 0;
    
    /**
     * Holds the last code sent. While it is null no entry can match, so OK fails until a code has
     * been sent, and each new send replaces the old code.
     */
    String m_strCheckCode;
    public static final String GET_CODE = "获取验证码";
    
	public void OnBtnClick(View v) {
		switch(v.getId())
		{
		case R.id.btnReturn:
			setResult(CANCEL);
			finish();
			break;
		case R.id.btnOK:
		{
			EditText tbTel = (EditText)findViewById(R.id.tbTel);
			// Only the length is checked, so any eleven characters pass.
			if ( tbTel.getText().length() != 11 )
			{
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); 
				return;
			}
			EditText tbCheckCode = (EditText)findViewById(R.id.tbCheckCode);
			if ( tbCheckCode.getText().length() != 4 || !tbCheckCode.getText().toString().equals(m_strCheckCode) )
			{
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); 
				return;
			}
			
			EditText tbPw = (EditText)findViewById(R.id.tbPw);
			// Six is a minimum; longer passwords are accepted.
			if ( tbPw.getText().length() < 6 )
			{
				Toast.makeText(this, "请输入正确的6位密码", Toast.LENGTH_SHORT).show(); 
				return;
			}

			EditText tbPw2 = (EditText)findViewById(R.id.tbPw2);
			if ( tbPw.getText().toString().equals(tbPw2.getText().toString()) == false )
			{
				Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show(); 
				return;
			}

			String strUrl = m_app.GetSvr() + "/job/forgot";
	    	// Both values go through Uri.encode for the form body, and the phone number is sent as
	    	// userName.
	    	String strPara = "password="+Uri.encode(tbPw.getText().toString()) + "&userName=" + Uri.encode(tbTel.getText().toString());
	    	Log.d("my", "Reset Pw");
			new HttpPost(this, OPR_changepw).execute(strUrl, strPara);
			break;
		}
		case R.id.btnSendCheckCode:
			// While the countdown shows a number, the caption differs from GET_CODE, so repeat
			// taps are ignored.
			if (((Button)v).getText().toString().equals(GET_CODE) == false)
				break;
			
			EditText tbTel = (EditText)findViewById(R.id.tbTel);
			if ( tbTel.getText().length() != 11 )
			{
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); 
				break;
			}

			// The countdown starts before the SMS request is sent and is not stopped if sending
			// fails.
			new CountTask(m_handler, MSG_what_timer_upd, 120).start();
		{
			// A 32-character random value sent as linkid along with the message.
			String code = Common.GetRandomCode( 32);
			
			m_strCheckCode = Common.GetRandomCode( 4);
			String strMsg = "验证码:" + m_strCheckCode + " " + "感谢您使用家有小学生【示例科技】";
		  
			String strURL = m_app.GetSMSPostUrl();
			ArrayList<Pair<String, String>> lst = new ArrayList<Pair<String, String>>();
			lst.add(new Pair<String, String>( "uid", "YOUR_SMS_UID"));
			lst.add(new Pair<String, String>( "pwd", "YOUR_SMS_PASSWORD"));
			lst.add(new Pair<String, String>( "mobile", tbTel.getText().toString()));
			lst.add(new Pair<String, String>( "msg", strMsg));
			lst.add(new Pair<String, String>( "dtime", ""));
			lst.add(new Pair<String, String>( "linkid", code));

			
			String strPara = Common.Encoding4SMS(lst);
			// GBK is passed as the third argument, matching the GBK decoding of this reply in
			// OnPostFin.
			new HttpPost(this, OPR_check_code).execute(strURL, strPara, "GBK");
		} 
			break;
		}
	}

	public static final int OPR_check_code = 1;
	public static final int OPR_changepw = 2;

    @Override
    public void OnPostFin(int id, byte[] byts, int len) {
    	switch ( id )
    	{
    	case OPR_check_code:
    	{
			// A null body is treated as a failed request.
			if ( byts == null )
			{
				Toast.makeText(this, "操作失败！请重试", Toast.LENGTH_SHORT).show(); 
				break;
			}
			
			String result = null;
			try {
				result = new String(byts, 0, len, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Success means the reply starts with '0'. Any other reply shows nothing.
			if ( result != null && result.length() > 0 && result.charAt(0) == '0' )
			{
				Toast.makeText(this, "发送成功，请稍候", Toast.LENGTH_SHORT).show(); 
			}
			
    		break;
    	}
    	case OPR_changepw:
    	{
			if ( byts == null )
			{
				Toast.makeText(this, "操作失败！请重试", Toast.LENGTH_SHORT).show(); 
				break;
			}
    		// Decoded with the platform default charset, unlike the GBK SMS reply.
    		String result = new String(byts, 0, len);
			JSONObject jObject;
			try {
				jObject = new JSONObject(result);
	    		// A missing status or message key throws JSONException, which lands in the catch
	    		// below with a retry toast.
	    		if ( jObject.getString("status").contentEquals("success") )
	    		{
	    			setResult(OK);
	    			String pw = ((EditText)findViewById(R.id.tbPw)).getText().toString();
	    			// The in-memory copy is updated only when logged in, but shared preferences
	    			// always get the new password.
	    			if ( m_app.IsLogin() )
	    				m_app.UserInfo.Pw = pw;
	    			CUserInfo.SavePw(m_app.GetSharedPreferences(), pw);
	    			
	    			finish();
	    		}
	    		else
	    		{
	    			Toast.makeText(this, jObject.getString("message"), Toast.LENGTH_SHORT).show();
	    		}
			} catch (JSONException e1) {
				e1.printStackTrace();
    			Toast.makeText(this, "操作请求失败！请重试", Toast.LENGTH_SHORT).show();
			} 
			
    		break;
    	}
    	default:
    		super.OnPostFin(id, byts, len);
    		break;
    	}
	}
}
