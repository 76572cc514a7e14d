/*
 * The app's main screen. On each resume it finds a grade and term from one of three places: the
 * logged-in user, the stored trial grade and term, or the last login profile restored from
 * preferences. It then enables the lesson buttons according to local resource folders and cached
 * server results. Server checks run as HttpPost requests, and their replies return through
 * OnPostFin tagged with the request-id constants. There they update cached flags, buttons and
 * update prompts. A lock-guarded counter tracks pending count checks so a non-cancelable wait
 * dialog stays up until the last reply. Results from the entry, login and registration screens
 * switch the flow between trial and logged-in modes. A download-complete receiver installs a
 * downloaded app update.
 */
package com.hw.Pupil;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IOKCancelDlgClosed;
import com.hw.Pupil.util.IPopMenuClosed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseActivity {
	/**
	 * Request ids given to HttpPost and matched again in OnPostFin: the two version checks use 0
	 * and 4, and the two per-subject count checks use 1 and 2.
	 */
	public static final int POST_RE_res_ver_check = 0;
	public static final int POST_RE_app_ver_check = 4;
	
	public static final int POST_RE_check_count_listenzh_res = 1;
	public static final int POST_RE_check_count_sing_res = 2;
	
	/**
	 * Wait dialog that CheckRes shows while count checks are pending; OnPostFin dismisses it when
	 * the counter falls back to zero.
	 */
	ProgressDialog m_pd = null;
	
	/**
	 * Set before another screen is started so onResume skips its checks while that screen is in
	 * front; onActivityResult clears it on return.
	 */
	boolean m_bTurning2AnotherActivity = false;
	/**
	 * True once the user works without logging in; onResume then takes grade and term from the
	 * stored trial values and skips the first-entry logic.
	 */
	boolean m_bTrivialMode = false;
	/**
	 * DownloadManager id of an app update in progress; 0 means none, and a nonzero value also
	 * means the receiver is registered.
	 */
	long m_lDownloadID = 0;
	int m_iWorkingThread = 0;
	Lock m_lock = new ReentrantLock();
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
	 * the first press always shows the hint.
	 */
	long m_iLastTimeClickBackButton = 0;

	@Override
	protected int GetContentViewId() {
		return R.layout.main;
	}
	
	@Override
	protected void OnBeforeTurnToOtherActivityByMenu(Class c) {
	}

	@Override
	protected void OnBeforeBack() {
	}
	
	@Override
	protected void OnLogout() {
		// Clears the user and opens the entry screen. The last operation code -1 makes a later
		// resume without login fall into the default case and show the entry screen again.
		m_bTurning2AnotherActivity = true;
		m_app.UserInfo = null;
		startActivityForResult(
				new Intent(this,EntryActivity.class), 
				EntryActivity.ID);
		m_app.SetLastTimeOpr( -1 );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        SystemClock.sleep(1500);
		m_bShowSettingButton = true;
		m_bShowBackButton = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// An app update still downloading keeps its receiver registered until here.
		if( m_lDownloadID != 0 )
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//switch to other act
		if( m_bTurning2AnotherActivity )
			return;
		
		int iGrade = 0, iTerm = 0;
		
		//login ok
		if( m_app.IsLogin() ) {
			iGrade = m_app.UserInfo.GradeTerm.Grade;
			iTerm = m_app.UserInfo.GradeTerm.Term;
		} else {
			//not login
			Log.d("my","not login");
			CGradeTerm gt = Common.GetTrivialGradeTerm( m_app.GetSharedPreferences() );
			if (m_bTrivialMode) {
				iGrade = gt.Grade;
				iTerm = gt.Term;
			} else {
				//trivial mode first entry
				SharedPreferences settings = m_app.GetSharedPreferences();
				
				// The last operation code picks the path. 1 restores the last login's phone number
				// and password from preferences as the current user. 0 means trial mode was chosen
				// before. Any other value, such as -1 after logout, opens the entry screen and
				// returns without checking resources.
				int iLastTimeOp = m_app.GetLastTimeOpr();
				Log.d("my","last time op:"+iLastTimeOp);
				switch(iLastTimeOp) {
				case 1:
					String tel = CUserInfo.GetLastTimeLoginTel( settings );
					// No stored login phone number, so the user is sent to the entry screen
					// instead.
					if( tel == null ) {
						Log.d("my","cannot get last time login info");
						startActivityForResult(
								new Intent(this,EntryActivity.class), 
								EntryActivity.ID);
						return;
					} else {
						CUserInfo ui = new CUserInfo(tel);
						ui.LoadFromLocal(settings);
						m_app.UserInfo = ui;
						m_app.UserInfo.Pw = CUserInfo.GetLastTimeLoginPW( settings );
						iGrade = ui.GradeTerm.Grade;
						iTerm = ui.GradeTerm.Term;
					}
					break;
				default:
					startActivityForResult(
							new Intent(this,EntryActivity.class), 
							EntryActivity.ID);
					return;
				case 0:
					Log.d("my","tried already");
					iGrade = gt.Grade;
					iTerm = gt.Term;
					m_bTrivialMode = true;
					break;
				}
				
				//check res ver...
				SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
				String strUrl = m_app.GetCheckResVerURL(iGrade,iTerm);
				new HttpPost(this,POST_RE_res_ver_check,false).execute(
						strUrl + "?ts=" + ft.format(new Date()),
						null
						);

				new HttpPost(this,POST_RE_app_ver_check,false).execute(
						m_app.GetCheckAppVerURL() + "?ts=" + ft.format(new Date()),
						null
						);
			}
		}
		
		// Reached on every path that did not return, including logged-in and trial mode.
		CheckRes(iGrade,iTerm);
	}
	
	/**
	 * Reads the counter under the same lock SetWorkingThdCount uses; OnPostFin relies on it to
	 * decide when to close the wait dialog.
	 */
	int WorkingThdCount() {
		m_lock.lock();
		int val = m_iWorkingThread;
		m_lock.unlock();
		return val;
	}

	/**
	 * Adds or removes one under the lock: one is added for each count request sent, and one is
	 * removed for each reply handled.
	 */
	void SetWorkingThdCount(boolean bAdd) {
		m_lock.lock();
		m_iWorkingThread += (bAdd ? 1 : -1);
		m_lock.unlock();
	}

	
	void CheckRes(int iGrade,int iTerm) {
		// The counter is reset before counting the requests this call sends, so at most two are
		// pending afterwards.
		m_lock.lock();
		m_iWorkingThread = 0;
		m_lock.unlock();
		
		String para;
		SharedPreferences sp = m_app.GetSharedPreferences();
		// Cached flag per grade and term: -1 means no record, so the server is asked; 1 or 0 from
		// an earlier reply sets the button directly. For grade 3, term 1 the key is
		// IS_EXIST_SING3_1.
		int iExistSing = sp.getInt("IS_EXIST_SING"+iGrade +"_"+iTerm, -1);
		if( iExistSing == -1 ) {
			SetWorkingThdCount(true);
			// Form body such as grade=3&semester=1.
			para = String.format("grade=%d&semester=%d", iGrade, iTerm );
			new HttpPost(this,POST_RE_check_count_sing_res).execute(
					m_app.GetSvr() + "/job/online/sing/list",
					para
					);
		} else {
			findViewById(R.id.btnSing).setEnabled( iExistSing == 1 );
		}
		
		iExistSing = sp.getInt("IS_EXIST_LISTEN_ZH"+iGrade +"_"+iTerm, -1);
		if( iExistSing == -1 ) {
			SetWorkingThdCount(true);
			String strSubject = null;
			String strVersion = null;
			// Subject and version are non-ASCII values, so they are URL-encoded as UTF-8 before
			// being joined into the form body; englishVersion and tapeType are sent empty.
			try {
				strSubject = URLEncoder.encode("语文", "UTF-8");
				strVersion = URLEncoder.encode("沪教版", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strPara = "englishVersion=&grade="+iGrade +"&semester="+iTerm+"&subject="+strSubject+"&tapeType=&version="+strVersion;

			new HttpPost(this,POST_RE_check_count_listenzh_res).execute(
					m_app.GetSvr() + "/job/online/language/list",
					strPara
					);
		} else {
			findViewById(R.id.btnZhListen).setEnabled( iExistSing == 1 );
		}
		
		//wait while the checks are running
		if( WorkingThdCount() > 0 ) {
			m_pd = ProgressDialog.show(this, null, "请稍候...");
			m_pd.setCancelable(false);
		}


		//listening-calculate UI
		String fileRes = m_app.GetDwnFileDir() + "/" + iGrade + "-"+iTerm+".zip";
		if( !new File( fileRes ).exists() ) {
			Log.d("my","the res is NOT exist. should download it:"+fileRes);
			Common.SetupOKCancelPopMsgDlg(this,this,OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI, "点击 \"确定\" 下载资源", "(建议WIFI网络环境)", false, true);
		}
		String strDir = m_app.GetDownloadResUnzipDir(iGrade,iTerm)+"/file/count";
		// Listening-calculate and Chinese dictation are enabled only when their unpacked
		// subfolders exist.
		findViewById(R.id.btnListenCaculate).setEnabled( (new File(strDir)).exists() );

		strDir = m_app.GetDownloadResUnzipDir(iGrade,iTerm)+"/file/write";
		
		findViewById(R.id.btnZhListenWrite).setEnabled( (new File(strDir)).exists() );
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
           	// Runs for every download-complete broadcast; the status query uses the stored
           	// m_lDownloadID, not the id carried in the intent.
           	Log.v("my", ""+intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));    
            
            //检查下载状态  
            DownloadManager.Query query = new DownloadManager.Query();  
            query.setFilterById(m_lDownloadID);  
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);  
            Cursor c = dm.query(query);  
            if(c.moveToFirst()) {  
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));  
                // Statuses other than success and failure do nothing, and the receiver stays
                // registered.
                switch(status) {  
                case DownloadManager.STATUS_SUCCESSFUL:  
                    //完成  
                    Log.v("my", "下载完成");  
                    //安装应用  
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the downloaded APK with the package-archive MIME type to start
					// installation. The receiver is then unregistered and the id reset to 0 so
					// onDestroy does not unregister it a second time.
					i.setDataAndType(
							Uri.fromFile(new File(m_app.GetDownloadedUpdApkFile())),
							"application/vnd.android.package-archive" );
					startActivity(i);
					unregisterReceiver(receiver);
					m_lDownloadID = 0;
                    break;  
                case DownloadManager.STATUS_FAILED:  
                    //清除已下载的内容  
                    Log.v("my", "STATUS_FAILED" );  
                    // Removes the failed download from DownloadManager along with any partial
                    // file.
                    dm.remove(m_lDownloadID);  
                    m_lDownloadID = 0;
                    unregisterReceiver(receiver);
                    break;  
                }  
            }  
            // The cursor is closed whether or not a row was found.
            c.close();
        }  
    };  

	@Override
	public void OnClosed(Dialog d, int id, IOKCancelDlgClosed.enmResult re) {
		switch(id) {
		case OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI:
			//download resource result
			if( re == IOKCancelDlgClosed.enmResult.cancel )
				d.dismiss();
			else
				super.OnClosed(d, OKCancelDlgClosed_DOWN_RES, re);
			break;
		case OKCancelDlgClosed_DOWN_APP:
			d.dismiss();
			// On OK the system download starts and the receiver is registered; the id is stored
			// first so the receiver's query finds this download.
			if( re == IOKCancelDlgClosed.enmResult.ok ) {
				m_lDownloadID = Common.DownloadViaSystem( m_ctx, m_app.GetAppDwnUrl() );
	            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));  
			} 
			break;
		default:
			super.OnClosed(d, id, re);
			break;
		}
	}

	public void OnBtnClick(View v) {
		switch(v.getId()) {
		case R.id.btnCancel:
			//hide download UI
			findViewById(R.id.lytUpd).setVisibility(View.GONE);
			break;
		case R.id.btnListen:
			startActivityForResult(
					new Intent(this,ListenActivity.class), 
					ListenActivity.ID);
			break;
		case R.id.btnZhListenWrite:
			startActivityForResult(
					new Intent(this,ListenWriteZhActivity.class), 
					ListenWriteZhActivity.ID);
			break;
		case R.id.btnZhListen:
			startActivityForResult(
					new Intent(this,ListenZhActivity.class), 
					ListenZhActivity.ID);
			break;
		case R.id.btnListenCaculate:
			startActivityForResult(
					new Intent(this,ListenCalculateActivity.class), 
					ListenCalculateActivity.ID);
			break;
		case R.id.btnSing:
			startActivityForResult(
					new Intent(this,SingActivity.class), 
					SingActivity.ID);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first, so the next resume runs its checks unless a branch below starts another
		// screen and sets it again.
		m_bTurning2AnotherActivity = false;
		if( resultCode == OPR_RES_logout ) {
			OnLogout();
		} else {
			// Results that ask for registration or login are honored whatever screen returned
			// them, before the request-specific switch runs.
			switch( resultCode ) {
			case OPR_RES_turn_to_reg_activity:
				m_bTurning2AnotherActivity = true;
				startActivityForResult(
						new Intent(this,RegActivity.class), 
						RegActivity.ID);
				break;
			case OPR_RES_turn_to_login_activity:
				m_bTurning2AnotherActivity = true;
				startActivityForResult(
						new Intent(this,LoginActivity.class), 
						LoginActivity.ID);
				break;
			}
			switch(requestCode) {
			case DownloadActivity.ID:
				break;
			case RegActivity.ID:
				switch(resultCode) {
				case RegActivity.OK:
					m_bTrivialMode = false;
					m_bTurning2AnotherActivity = true;
					startActivityForResult(
							new Intent(this,LoginActivity.class), 
							LoginActivity.ID);
					break;
				}
				break;
			case LoginActivity.ID:
				switch(resultCode) {
				case LoginActivity.OK:
					m_bTrivialMode = false;
					break;
				case LoginActivity.CANCEL:
					if( !m_bTrivialMode ) {
						m_bTurning2AnotherActivity = true;
						startActivityForResult(
								new Intent(this, EntryActivity.class),
								EntryActivity.ID );
					}
					break;
				}
				break;
			case EntryActivity.ID:
			// Entry and listening-calculate results share one switch, so their result codes are
			// compared as one set.
			case ListenCalculateActivity.ID:
				switch(resultCode) {
				case EntryActivity.RE_TRAVAIL:
					m_bTrivialMode = true;
					// Storing last operation 0 makes later first entries go straight to trial
					// mode.
					m_app.SetLastTimeOpr(0);
					break;
				case ListenCalculateActivity.RE_Need_Dwn_Res_file:
				case EntryActivity.RE_LOGIN_OK:
					// Resource file for the logged-in user's grade and term; a download prompt is
					// shown only if it is absent.
					String strResFile = m_app.GetDownloadResFullName(
							m_app.UserInfo.GradeTerm.Grade, 
							m_app.UserInfo.GradeTerm.Term);
					File file = new File(strResFile);
					if( !file.exists() ) {
						Common.SetupOKCancelPopMsgDlg(this,this,OKCancelDlgClosed_DOWN_RES, "点击 \"确定\" 下载资源", "(建议WIFI网络环境)", false, true);
					}					
					break;
				case EntryActivity.RE_NONE:
					// The entry screen closed without a choice, so the app logs out and this
					// screen finishes.
					m_app.Logout();
					finish();
					break;
				}
				break;
			default:
				// Results from other screens go to the base class unless they are the plain
				// turn-to-other-activity code.
				switch(resultCode) {
				case OPR_RES_turn_to_other_activity:
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Double press to exit. A press more than 2000 ms after the last hinted one shows the hint
		// and records the time. For example, presses at 10000 and 11500 give a period of 1500, so
		// the app logs out and closes.
		long lCurrentTime = System.currentTimeMillis();
		long lPeriod = lCurrentTime - m_iLastTimeClickBackButton;
		if( lPeriod > 2000 ) {
			Toast.makeText(this, "再点击一次退出程序", Toast.LENGTH_SHORT).show();
			m_iLastTimeClickBackButton = System.currentTimeMillis();
		} else {
			m_app.Logout();
			super.onBackPressed();
		}
	}

	@Override
	public void OnPostFin(int iContentId, byte[] byts, int len) {
		if( byts == null ) {	//failure
			Log.e("my","post error. id:"+ iContentId);
			// A failed count check is done all the same, so the wait dialog closes after the last one.
			if( iContentId == POST_RE_check_count_listenzh_res || iContentId == POST_RE_check_count_sing_res ) {
				SetWorkingThdCount(false);
				if( WorkingThdCount() == 0 )
					m_pd.dismiss();
			}
		} else {
			String strContent;
			switch(iContentId) {
			case POST_RE_app_ver_check:
				if( byts == null )
					break;
				strContent = null;
				try {
					strContent = new String(byts, 0, len, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				
				String ver = getResources().getString(R.string.ver);
				// Versions are compared as strings: a reply of 1.3 against a built-in 1.2 compares
				// greater and shows the update prompt.
				if( strContent.compareTo(ver) > 0 ) {	//need update
					Log.d("my","res cur ver:"+ver+" new ver:"+strContent);
					Common.SetupOKCancelPopMsgDlg(this,this,OKCancelDlgClosed_DOWN_APP, "点击 \"确定\" 下载新版本", "(建议WIFI网络环境)", true, true);
				}
				break;
			case POST_RE_res_ver_check:
				//request to check version
				strContent = null;
				try {
					strContent = new String(byts, 0, len, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				if( strContent == null || strContent.length() == 0 )
					break;
				
				boolean bNeedUpd = false;
				// need to update ?
				String strCurVer = Common.GetCurVer( m_app );
				// An empty or missing local resource version counts as needing an update.
				if( strCurVer == null || strCurVer.length() == 0 )
					bNeedUpd = true;
				else {
					if( strContent.compareTo(strCurVer) > 0 )
						bNeedUpd = true;
				}
				if( bNeedUpd ) {
					Log.d("my","app:cur ver:"+ strCurVer + " new ver:" + strContent);
					// Uses the main-screen download id, so OK leads to the base resource download
					// through OnClosed.
					Common.SetupOKCancelPopMsgDlg(this,this,OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI, "点击 \"确定\" 更新资源文件", "(建议WIFI网络环境)", true, true);
				}
				break;
			case POST_RE_check_count_listenzh_res:
			case POST_RE_check_count_sing_res:
				strContent = null;
				try {
					strContent = new String(byts, 0, len, "UTF-8");
					// The reply is a JSON array, and a non-empty array means resources exist. The
					// flag is stored under the grade and term of the current login status, the
					// same key scheme CheckRes reads.
					JSONArray array = new JSONArray(strContent);
					CGradeTerm gt = Common.GetGradeTermByCurLoginStatus( m_app );
					SharedPreferences settings = m_app.GetSharedPreferences();
					SharedPreferences.Editor editor;
					
					boolean bIsExist = ( (array != null) && (array.length() > 0) );
					switch( iContentId ) {
					case POST_RE_check_count_listenzh_res:
						Log.d("my","listen zh activity return.");
						SetWorkingThdCount(false);
						editor = settings.edit();
						editor.putInt("IS_EXIST_LISTEN_ZH"+gt.Grade+"_"+gt.Term,bIsExist?1:0);
						editor.commit();
						findViewById(R.id.btnZhListen).setEnabled(bIsExist);
						break;
					case POST_RE_check_count_sing_res:
						Log.d("my","sing activity return.");
						SetWorkingThdCount(false);
						editor = settings.edit();
						editor.putInt("IS_EXIST_SING"+gt.Grade+"_"+gt.Term,bIsExist?1:0);
						editor.commit();
						findViewById(R.id.btnSing).setEnabled(bIsExist);
						break;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply still counts as finished, so the wait dialog can close.
					SetWorkingThdCount(false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Closes the wait dialog after the last pending count reply has been handled.
				if( WorkingThdCount() == 0 ) {
					Log.d("my","stop waitting win.");
					m_pd.dismiss();
				}
				break;
			case POST_RE_boot_flag:
				strContent = null;
				try {
					strContent = new String(byts, 0, len, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The boot flag reply is only logged.
				Log.d("my","boot flag:"+strContent);
				break;
			default:
				// Other request ids are handled by the base class.
				super.OnPostFin(iContentId, byts, len);
				break;
			}
		}
	}

	@Override
	public boolean OnMenuItemClicked(IPopMenuClosed.enmMenuItem mi) {
		switch ( mi ) {
		case login:
			// The flag keeps onResume from rerunning checks while login or registration is open;
			// false is returned for every item.
			m_bTurning2AnotherActivity = true;
			startActivityForResult(
					new Intent(this,LoginActivity.class), 
					LoginActivity.ID);
			break;
		case reg:
			m_bTurning2AnotherActivity = true;
			startActivityForResult(
					new Intent(this,RegActivity.class), 
					RegActivity.ID);
			break;
		}
		return false;
	}
}
