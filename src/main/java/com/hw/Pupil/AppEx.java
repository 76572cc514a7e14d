/*
 * Holds the app-wide login state and builds every server URL and local file path that the screens
 * use. OnLogin stores a CUserInfo and Logout clears it. IsLogin tests that field, and GetSvr uses
 * it to choose between the main server and the registration server. Each download path starts from
 * GetDwnFileDir under external storage, then a "grade-term" folder. The last operation code is
 * kept in private SharedPreferences named after the package.
 */
package com.hw.Pupil;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.hw.Pupil.util.CUserInfo;

public class AppEx extends Application{
	
	public static String SVR_LOG = "http://203.0.113.10:8080";
	
	/**
	 * Logged in gives the main server; otherwise it falls back to GetRegSvr, so the result can
	 * change after OnLogin or Logout.
	 */
	public String GetSvr()
	{
		if(IsLogin())
		{
			return "http://svr.example:8080";
		}
		return GetRegSvr();
	}
	
	public CUserInfo UserInfo;	
	
	public String GetCheckResVerURL(int grade,int term)
	{
		return "http://www.pupil.example/version/"+grade+"-"+term+"-version.txt";
	}
	public String GetCheckAppVerURL()
	{
		return "http://www.pupil.example/install/appFile/version.txt";
	}
	
	public String GetRegSvr()
	{
		return "http://reg.example:8080";
	}
	
	public String GetSMSPostUrl()
	{
		return "http://www.smsadmin.cn/smsmarketing/wwwroot/api/post_send/";
	}
	
	public String GetAppDwnUrl()
	{
		return "http://www.pupil.example/install/appFile/app.apk";
	}
	
	public String GetDownloadedUpdApkFile()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/app.apk";
	}	
	
	/**
	 * The preferences file name is the package name from NAME(), so every caller sharing this
	 * method reads and writes the same store.
	 */
	public SharedPreferences GetSharedPreferences()
	{
		return this.getSharedPreferences(this.NAME(), MODE_PRIVATE);
	}
		
	public String NAME()
	{
		return this.getApplicationContext().getPackageName();
	}
	
	public void OnLogin(CUserInfo ui)
	{
		UserInfo = ui;
	}
	
	public boolean IsLogin()
	{
		return UserInfo != null;
	}
	
	public void Logout()
	{
		UserInfo = null;
	}
	
	public String GetDwnFileDir()
	{
		return Environment.getExternalStorageDirectory()
				+"/Android/Data/"
				+this.getApplicationContext().getPackageName()
				+"/files";
	}
	
	public String GetDownloadResFullName(int grade,int term)
	{			
		return GetDwnFileDir()+"/"+grade+"-"+term+".zip";
	}
	
	/**
	 * subject is zero-based but the file name is one-based; for example grade 3, term 1, tape 2,
	 * side 'A', subject 0 gives .../3-1/file/count/3-1-2-A-1.mp3.
	 */
	public String GetDownloadCountFullFileName(int grade,int term,int tape,char side,int subject)
	{
		return GetDwnFileDir()+"/"+grade+"-"+term+"/file/count/"+grade+"-"+term+"-"+tape+"-"+side+"-"+(subject+1)+".mp3";
	}
	
	public String GetDownloadZhWriteFullDir(int grade,int term)
	{
		return GetDwnFileDir()+"/"+grade+"-"+term+"/file/write";
	}
	
	public String GetDownloadZhWriteFullFileName(int grade,int term,int idx)
	{
		// idx is zero-based and padded to three digits after adding one, so idx 4 in grade 3 term
		// 1 gives 3-1-005.mp3.
		return GetDownloadZhWriteFullDir(grade,term)+"/"+grade+"-"+term+"-"+String.format("%03d", idx+1)+".mp3";
	}
	
	public String GetDownloadResUnzipDir(int grade,int term)
	{			
		return GetDwnFileDir()+"/"+grade+"-"+term;
	}
	
	public void SetLastTimeOpr(int op)
	{
		SharedPreferences.Editor ef = this.GetSharedPreferences().edit();
		ef.putInt("LAST_TIME_OP", op);
		// commit writes synchronously before returning, so a following GetLastTimeOpr sees the new
		// value.
		ef.commit();
	}
	
	public int GetLastTimeOpr()
	{
		SharedPreferences sp = this.GetSharedPreferences();
		// Returns -1 when no operation has been stored yet.
		return sp.getInt("LAST_TIME_OP",-1);
	}
	
	public String GetMiscDwnFileDir(int grade, int term)
	{
		return GetDwnFileDir()+"/"+grade+"-"+term+"/misc";
	}
}
