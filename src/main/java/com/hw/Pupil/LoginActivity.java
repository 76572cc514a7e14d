/*
 * Login screen that prefills the phone number and password from shared preferences and posts them,
 * URL-encoded, to the server's login endpoint. OnPostFin accepts the login only when status is
 * "success" and the response loads into a CUserInfo. It then stores the user in the app and in
 * preferences, records login as the last operation and finishes with OK. Otherwise it shows the
 * server's message, or a generic retry toast when there is no reply or the JSON cannot be read.
 * The return button finishes with CANCEL, and the reset button opens ResetPwActivity.
 */
package com.hw.Pupil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IHttpPostFin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 登录
 */
public class LoginActivity extends BaseActivity implements IHttpPostFin {
	@Override
	protected int GetContentViewId() {
		return R.layout.login;
	}

	@Override
	protected void OnBeforeBack() {
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Cleared ahead of super.onCreate, so it is already false when the base class setup runs.
    	m_bShowSettingButton = false;
        super.onCreate(savedInstanceState);
        
        //自动填写上次登录的帐号密码
        SharedPreferences setting = m_app.GetSharedPreferences();
        String strTel = CUserInfo.GetLastTimeLoginTel(setting);
        if(strTel != null)
        {
        	((EditText) findViewById(R.id.tbTel)).setText(strTel);
        	// The saved password is filled in only when a saved phone number exists.
        	String pw = setting.getString(LOGIN_PW, null);
        	if(pw != null)
        		((EditText) findViewById(R.id.tbPw)).setText(pw);
        }
        else
        {
        	//否则，后面应弹出软键盘，让用户输入
        	((EditText) findViewById(R.id.tbTel)).requestFocus();
        }
    }
    
    public void OnBtnLogin(View v)
    {
    	final EditText tbTel = (EditText)findViewById(R.id.tbTel);
    	final EditText tbPw = (EditText)findViewById(R.id.tbPw);
    	// Either field empty: a toast is shown and no request is sent.
    	if(tbTel.getText().length() == 0 || tbPw.getText().length() == 0){
    		Toast.makeText(this, "请输入用户名密码", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	String strUrl = m_app.GetSvr() + "/job/login";
		// Uri.encode escapes the input so that an & or = typed by the user cannot split the form
		// fields.
		String strPostData = "userName=" + Uri.encode(tbTel.getText().toString()) 
				+ "&password="+ Uri.encode(tbPw.getText().toString());
		new HttpPost(this, ID).execute(strUrl, strPostData,null); 
    }

    public void OnBtnClick(View v)
    {
    	switch(v.getId()){
    	case R.id.btnReturn:
    		setResult(CANCEL);
    		finish();
    		break;
    	case R.id.btnResetPw:
    		// The result comes back through onActivityResult, which only delegates to super.
    		startActivityForResult(new Intent(this , ResetPwActivity.class), ResetPwActivity.ID);
    		break;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void OnPostFin(int id, byte[] byts, int len) {
		switch(id)
		{
		case ID:
		    // A null reply means the request itself failed.
		    if(byts == null)
	            Toast.makeText(this, "登录请求失败！请重试", Toast.LENGTH_SHORT).show();
		    else{
		    	// Decoded with the platform default charset.
		    	String result = new String(byts, 0, len);
		    	try {
					JSONObject jObject = new JSONObject(result);
					// If "success" is not returned or LoadFromLoginResponse fails, control falls
					// to the message toast; a missing "message" raises JSONException and shows the
					// generic toast.
					if(jObject.getString("status").contentEquals("success")){
						EditText tbTel = (EditText)findViewById(R.id.tbTel);
						CUserInfo ui = new CUserInfo(tbTel.getText().toString());
						if(ui.LoadFromLoginResponse(jObject)){
							m_app.UserInfo = ui;
							// The password comes from the field and is set on ui before
							// SaveToLocal, so it is included in what gets saved.
							m_app.UserInfo.Pw = ((EditText)findViewById(R.id.tbPw)).getText().toString();
							ui.SaveToLocal(m_app.GetSharedPreferences());
							CUserInfo.SaveLoginInfoToLocal(m_app.GetSharedPreferences(),ui.Tel,ui.Pw);
							//记录最后一次操作为登录
							SharedPreferences.Editor editor = m_app.GetSharedPreferences().edit();
							// 1 marks login as the last operation.
							editor.putInt("LAST_TIME_OP", 1);
							editor.commit();
							setResult(OK);
							finish();
							return;
						}
					}
					Toast.makeText(this, jObject.getString("message"), Toast.LENGTH_SHORT).show(); 
				} catch (JSONException e) {
					e.printStackTrace();
		            Toast.makeText(this, "登录请求失败！请重试", Toast.LENGTH_SHORT).show();
				}
		    }
        	break;
		default: super.OnPostFin(id, byts, len); break;  
        }
	}
    
    /**
     * Result codes for the calling activity: CANCEL 0, OK 1.
     */
    public static final int CANCEL = 0;
    public static final int OK = CANCEL + 1;
    public static final int ID = 1502161250;
    /**
     * Preferences key that onCreate reads to prefill the password.
     */
    public static final String LOGIN_PW = "LAST_TIME_LOGIN_PW";
}
