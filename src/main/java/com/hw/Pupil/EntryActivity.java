/*
 * Entry screen that offers a trial for a chosen grade and term, or a path to login and
 * registration, and reports the choice to its caller through result codes. onCreate pre-fills the
 * selector with the saved trial pair and locks it, or offers grade 1 term 1 when nothing is saved.
 * OnTry saves the selection, then either finishes with RE_TRAVAIL because the resource file
 * exists, or asks to download it. Confirming that dialog starts DownloadActivity, whose RE_OK is
 * turned into RE_TRAVAIL in onActivityResult.
 */
package com.hw.Pupil;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.IOKCancelDlgClosed;
import com.hw.Pupil.util.IPopMenuClosed;
import com.hw.Pupil.util.UI;

import java.io.File;

public class EntryActivity extends BaseActivity {
	public static final int ID = 1502141739;
	/**
	 * Result codes returned to whoever started this screen; RE_NONE means back was pressed without
	 * a choice.
	 */
	public static final int RE_LOGIN_OK     = 14;
	public static final int RE_NONE         = 13;
	public static final int RE_OK         	= 12;
	public static final int RE_TRAVAIL      = 11;  //用户选择了试用
	/**
	 * Dialog id of the download prompt, matched in OnClosed to tell it from dialogs handled by the
	 * base class.
	 */
	public static final int DWN_RES         = 1;
	@Override protected void OnBeforeBack() {}
	@Override protected int GetContentViewId() {return R.layout.entry;}
	@Override protected void onCreate(Bundle savedInstanceState) {
		m_bShowSettingButton=false;
		m_bShowBackButton=false;
		super.onCreate(savedInstanceState);
        AppEx app=(AppEx)getApplication();
        CGradeTerm gt=Common.GetTrivialGradeTerm(app.GetSharedPreferences());
        View v=findViewById(R.id.lytGradeTerm);
        // A saved pair of 0/0 means no trial was chosen yet; once one is saved, later visits show
        // it locked, so the trial grade cannot be switched here.
        if(gt.Grade==0&&gt.Term==0){
        	UI.SetGradeTerm(v, 1, 1);
        }else{
        	UI.SetGradeTerm(v, gt.Grade, gt.Term);
        	Common.EnableGradeTerm(v,false);              //锁定一下
        }
	}
	public void OnTry(View v) {
		AppEx app=(AppEx)getApplication();
		int[] sel=UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
		// A 0 in either slot means that grade or term is not selected.
		if(sel[0]==0||sel[1]==0){
			Toast.makeText(this, "请选择要试用的年级及学期", Toast.LENGTH_SHORT).show();
			return;
		}
		// Saved before the file check, so the choice sticks and is locked next time even if the
		// download is declined.
		Common.SaveTrivialGradeTerm(app.GetSharedPreferences(), sel[0], sel[1]);
		String strResFile = app.GetDownloadResFullName(sel[0], sel[1]);
		File file = new File(strResFile);
		if (!file.exists()) {
			Log.d("my", "the try res is NOT exist.:"+strResFile);
			Common.SetupOKCancelPopMsgDlg(this, this, DWN_RES, "点击 \"确定\" 下载资源", "(建议WIFI网络环境)", false, true);
		}else{
			setResult(RE_TRAVAIL);
			finish();
		}
	}
	public void OnLogin(View v) {
		Common.SetupPopMsgDlg(this, this, "老用户请点击登录", true, null, false, null, true, true);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Download RE_OK finishes as a trial, RE_FAIL shows a toast and stays, and any other code
		// leaves the screen as is.
		case DownloadActivity.ID:
			switch (resultCode) {
			case DownloadActivity.RE_OK:
				setResult(RE_TRAVAIL);
				finish();
				break;
			case DownloadActivity.RE_FAIL:
				Toast.makeText(this, "下载失败了！请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			break;
		// For these requests an OK result finishes with a code; anything else keeps the screen open.
		case LoginActivity.ID:
			switch (resultCode) {
			case LoginActivity.OK:
				setResult(RE_LOGIN_OK);
				finish();
				break;
			case 2:
				break;
			default:
				break;
			}
			break;
		case RegActivity.ID:
			switch (resultCode) {
			case RegActivity.OK:
				// A successful registration does not end as logged in; the caller is told to go to
				// the login screen.
				setResult(OPR_RES_turn_to_login_activity);
				finish();
				break;
			case RegActivity.CANCEL:
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Only DWN_RES is handled here; every other dialog id goes to the base class.
	 */
	public void OnClosed(Dialog d,int id,IOKCancelDlgClosed.enmResult re) {
		switch(id){
		case DWN_RES:
			d.dismiss();
			if(re==IOKCancelDlgClosed.enmResult.ok){
				// Reads the selector again, which equals the pair saved in OnTry because nothing
				// changes it in between.
				int[] sel=UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
				Intent i=new Intent(this,DownloadActivity.class);
				i.putExtra("grade", sel[0]);
				i.putExtra("term", sel[1]);
				SharedPreferences settings=((AppEx)getApplication()).GetSharedPreferences();
				String tel=CUserInfo.GetLastTimeLoginTel(settings);
				// Chooses the keep pair for DownloadActivity: the trial pair when no login is
				// stored, otherwise the last user's pair. For example, trial 2-1 with a last user
				// at 4-2 sends grade1=4 and term1=2.
				if (tel==null) {
					Log.d("my","cannot get last time login info");
					i.putExtra("grade1", sel[0]);
					i.putExtra("term1",  sel[1]);
				}else{
					CUserInfo ui=new CUserInfo(tel);
					ui.LoadFromLocal(settings);
					Log.d("my","Got last time login info:"+ui.GradeTerm.Grade+"."+ui.GradeTerm.Term);
					i.putExtra("grade1", ui.GradeTerm.Grade);
					i.putExtra("term1",  ui.GradeTerm.Term);
				}
				startActivityForResult(i, DownloadActivity.ID);
			}
			break;
		default:
			super.OnClosed(d, id, re);
		}
	}
	/**
	 * Login and registration are handed back to the caller as result codes, and every path returns
	 * false.
	 */
	@Override public boolean OnMenuItemClicked(IPopMenuClosed.enmMenuItem item) {
		switch(item){
		case login:
			setResult(OPR_RES_turn_to_login_activity);
			finish();
			break;
		case reg:
			setResult(OPR_RES_turn_to_reg_activity);
			finish();
			break;
		}
		return false;
	}
	/**
	 * Sets RE_NONE so the caller can tell that no trial or login took place.
	 */
	public void onBackPressed(){
		setResult(RE_NONE);
		super.onBackPressed();
	}
}
