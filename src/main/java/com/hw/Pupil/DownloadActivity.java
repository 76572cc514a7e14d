/*
 * Downloads the resource package for one grade and term through a DownloadFile task that reports
 * progress in this screen's views, then returns RE_OK or RE_FAIL to the caller. onCreate starts
 * the task from the intent's grade and term, and the task calls back into onPostExecute. On
 * success the saved settings tied to the old resources are cleared and Common.DeleteAllResButSCur
 * gets both the downloaded pair and the grade1/term1 keep pair. Cancel or back while the task runs
 * opens a confirm dialog. OnClosed tells that dialog from the retry dialog by which field is
 * non-null, and OnFinish quits the task and deletes the partial files.
 */
package com.hw.Pupil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.DownloadFile;
import com.hw.Pupil.util.IDownloadFin;
import com.hw.Pupil.util.IOKCancelDlgClosed;

import java.io.File;

public class DownloadActivity extends Activity implements IDownloadFin, IOKCancelDlgClosed {
	/**
	 * Request code. EntryActivity passes it to startActivityForResult and matches it again in
	 * onActivityResult.
	 */
	public static final int ID = 1502051934;
	public static final int RE_OK   = 0;
	public static final int RE_FAIL = 1;
	public static final int RE_CANCEL = 2;
	/**
	 * m_iGrade/m_iTerm choose what is downloaded and deleted on failure, and m_iGrade1/m_iTerm1 is
	 * the keep pair given to the cleanup; a missing extra reads as 0.
	 */
	int m_iGrade,m_iGrade1;
	int m_iTerm,m_iTerm1;
	/**
	 * At most one of these dialog fields is expected to be set, and OnClosed checks the confirm
	 * dialog first.
	 */
	Dialog m_dlgConfirmPopWin = null;
	Dialog m_dlgConfirmRetryDownload = null;
	DownloadFile m_dwnFile = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		Intent i=getIntent();
		m_iGrade = i.getIntExtra("grade", 0);
		m_iTerm  = i.getIntExtra("term" , 0);
		m_iGrade1= i.getIntExtra("grade1", 0);
		m_iTerm1 = i.getIntExtra("term1" , 0);
		AppEx app=(AppEx)getApplication();
		// For grade 3 term 1 this gives "<server>/job/file/download?year=3&semester=1&userName=1".
		String strUrl=app.GetSvr()+"/job/file/download?year="+m_iGrade+"&semester="+m_iTerm+"&userName=1";
		Log.d("my","begin download res:"+m_iGrade+"-"+m_iTerm+"\tkeep:"+m_iGrade1+"-"+m_iTerm1);
		
		m_dwnFile=new DownloadFile(
				this,
				(ProgressBar) findViewById(R.id.progressBar), 
				(TextView) findViewById(R.id.lblProgress), 
				(TextView) findViewById(R.id.lblFileSize), 
				(TextView) findViewById(R.id.lblTitle), 
				(Button)   findViewById(R.id.btnCancel), 
				getApplication().getPackageName()
		);
		
		// Arguments are the URL, a name such as "3-1", and the target directory; the outcome comes
		// back through onPostExecute.
		m_dwnFile.execute(strUrl,m_iGrade+"-"+m_iTerm,app.GetDwnFileDir());
	}
	public void OnBtnCancel(View v) {
		// When the task is not running, the cancel button does nothing.
		if(m_dwnFile.getStatus()==AsyncTask.Status.RUNNING){
			m_dlgConfirmPopWin=Common.SetupOKCancelPopMsgDlg(this, this, 0, "正在下载中，确认要退出吗？",null, true, true);
		}
	}
	@Override
	public void onBackPressed(){
		// Once the task has finished, back leaves at once with whatever result is already set.
		if(m_dwnFile.getStatus()==AsyncTask.Status.RUNNING){
			m_dlgConfirmPopWin=Common.SetupOKCancelPopMsgDlg(this, this, 0, null,"正在下载中，确认要退出吗？", true, true);
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void onPostExecute(String s) {
		// A null result means the download failed. RE_FAIL is set before the dialog, so the caller
		// sees a failure however the screen closes.
		if(s==null){
			setResult(RE_FAIL);
			m_dlgConfirmRetryDownload=Common.SetupOKCancelPopMsgDlg(this, this, 0, "下载失败","请检查网络", false, true, "返回", "重试");
		}else{
			setResult(RE_OK);
			ListenCalculateActivity.ClearAllSetting((AppEx) getApplication()); //这里清除一下，因为资源已经被更改了，要去掉相应内容的保存
			//更新本地
			AppEx app=(AppEx)getApplication();
			SharedPreferences.Editor editor = app.GetSharedPreferences().edit();
			// Drops the stored existence flags for this pair, for example "IS_EXIST_SING3_1",
			// because the files behind them were replaced.
			editor.remove("IS_EXIST_SING"+m_iGrade+"_"+m_iTerm);
			editor.remove("IS_EXIST_LISTEN_ZH"+m_iGrade+"_"+m_iTerm);
			editor.commit();
			//删除其它不需要的资源
			Common.DeleteAllResButSCur(app,m_iGrade, m_iTerm, m_iGrade1, m_iTerm1);
			finish();
		}
	}
	@Override
	public void OnClosed(Dialog d,int id,enmResult re) {
		d.dismiss();
		// The field is cleared so that a later close cannot be taken for this dialog; ok gives up,
		// and OnFinish removes the partial download.
		if(m_dlgConfirmPopWin!=null){
			m_dlgConfirmPopWin=null;
			if(re==enmResult.ok){
				setResult(RE_FAIL);
				OnFinish();
			}
		}else if(m_dlgConfirmRetryDownload!=null){
			if(re==enmResult.ok) {
				// An AsyncTask can execute only once, so a retry quits the old task and builds a
				// new DownloadFile on the same views.
				if(m_dwnFile!=null) m_dwnFile.Quit();
				AppEx app=(AppEx)getApplication();
				String strUrl=app.GetSvr()+"/job/file/download?year="+m_iGrade+"&semester="+m_iTerm+"&userName=1";
				m_dwnFile=new DownloadFile(
						this,
						(ProgressBar) findViewById(R.id.progressBar), 
						(TextView) findViewById(R.id.lblProgress), 
						(TextView) findViewById(R.id.lblFileSize), 
						(TextView) findViewById(R.id.lblTitle), 
						(Button)   findViewById(R.id.btnCancel), 
						getApplication().getPackageName()
				);
				m_dwnFile.execute(strUrl,m_iGrade+"-"+m_iTerm,app.GetDwnFileDir());
			}else if (re==enmResult.cancel){
				setResult(RE_FAIL);
				OnFinish();
			}
		}
	}
	/**
	 * Dismisses any open dialog and quits the task first, so the 100 ms pause sits between the
	 * quit and the file deletion.
	 */
	void OnFinish() {
		if(m_dlgConfirmPopWin!=null) {
			m_dlgConfirmPopWin.dismiss();
			m_dlgConfirmPopWin=null;
		}
		if(m_dlgConfirmRetryDownload!=null){
			m_dlgConfirmRetryDownload.dismiss();
			m_dlgConfirmRetryDownload=null;
		}
		m_dwnFile.Quit();
		SystemClock.sleep(100);
		DelDownloadFiles();
		finish();
	}
	/**
	 * Removes both the downloaded archive and its unzip directory for the current pair; a missing
	 * file is skipped.
	 */
	void DelDownloadFiles() {
		AppEx app=(AppEx)getApplication();
		//删除文件
		String strFile=app.GetDownloadResFullName(m_iGrade, m_iTerm);
		File f=new File(strFile);
		if(f.exists()) f.delete();
		//删除目录
		String strDir=app.GetDownloadResUnzipDir(m_iGrade, m_iTerm);
		Common.DeleteRecursive(new File(strDir));
	}
}
