/*
 * Abstract base for the app's screens that builds the shared header and the popup settings menu,
 * and relays results between screens. onCreate sets the subclass layout, wires the back button
 * and, if enabled, the menu. Menu items start other activities for result, and onActivityResult
 * passes logout and "turned to other" results up the activity stack by finishing each screen in
 * turn. onResume posts a startup record for logged-in users, and OnPostFin receives the reply.
 * OnClosed reacts to the OK/Cancel dialogs by starting DownloadActivity with grade and term
 * extras.
 */
package com.hw.Pupil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CUserInfo;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IHttpPostFin;
import com.hw.Pupil.util.IOKCancelDlgClosed;
import com.hw.Pupil.util.IPopMenuClosed;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the three callback interfaces so dialogs, the popup menu and HttpPost report back to
 * this activity.
 */
public abstract class BaseActivity extends Activity implements IOKCancelDlgClosed,
															   IPopMenuClosed,
															   IHttpPostFin{
	
	public static final int RE_OK =0;
	public static final int RE_Cancel =0;
	
	/**
	 * Dialog ids passed to the OK/Cancel dialog helpers and handed back as the id argument of
	 * OnClosed.
	 */
	public final static int OKCancelDlgClosed_DOWN_RES=0;
	public final static int OKCancelDlgClosed_DOWN_RES_FOR_RETRY=1;
	public final static int OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI=2;
	public final static int OKCancelDlgClosed_DOWN_APP=3;
	
	
	/**
	 * Result codes sent with setResult; the caller's onActivityResult matches them to decide
	 * whether to finish too.
	 */
	public final static int OPR_RES_turn_to_reg_activity 		= 1502161353;
	public final static int OPR_RES_turn_to_login_activity 		= 1502161219;
	public final static int OPR_RES_turn_to_other_activity 		= 1504101616;
	
	public final static int OPR_RES_logout							= 1502141929;	
	
	/**
	 * Request id given to HttpPost and returned in OnPostFin to identify the startup-record reply.
	 */
	public final static int POST_RE_boot_flag  		    =103;
	
	/**
	 * Read only once in onCreate, so a subclass must set these before calling super.onCreate.
	 */
	protected boolean m_bShowBackButton;
	protected boolean m_bShowSettingButton;
	
	/**
	 * The layout may omit the header; the back-button and menu wiring below only runs when
	 * btnReturn2PrevActivity is present.
	 */
	protected abstract int GetContentViewId();
		
	Activity m_ctx;
	/**
	 * Runs just before finish() when the header back button is clicked.
	 */
	protected abstract void OnBeforeBack();
	
	/**
	 * Default reports OPR_RES_logout and finishes; a parent BaseActivity then sees that code in
	 * onActivityResult and finishes as well.
	 */
	protected void OnLogout()//called on logout
	{
		setResult(OPR_RES_logout);
		finish();
	}
	/**
	 * Default ignores the target class and finishes with OPR_RES_turn_to_other_activity;
	 * subclasses may override to stay open.
	 */
	protected void OnBeforeTurnToOtherActivityByMenu(Class c)//called before turn to other Activity
	{
		setResult(OPR_RES_turn_to_other_activity);
		finish();
	}
	protected void SetHeaderTitle(String val)
	{
		// Needs lblHeaderTitle in the current layout, or findViewById returns null and setText
		// throws.
		TextView lbl = (TextView)findViewById(R.id.lblHeaderTitle);
		lbl.setText(val);
	}
	protected void SetReturnButtonTitle(String val)
	{
		Button btn = (Button)findViewById(R.id.btnReturn2PrevActivity);
		btn.setText(val);
	}
	
	AppEx m_app;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(GetContentViewId());
		
		m_ctx = this;
		m_app = (AppEx)getApplication();
		
		// Header handling depends on the back button; the menu button is looked up only inside
		// this block.
		View v1 = findViewById(R.id.btnReturn2PrevActivity);
		if(v1 != null)
		{
			v1.setVisibility(m_bShowBackButton?View.VISIBLE:View.INVISIBLE);
			if(m_bShowBackButton)
			{
				((Button)findViewById(R.id.btnReturn2PrevActivity))
				.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View btn){
						OnBeforeBack();
						finish();
					}
				});
			}
			
			// Assumed present whenever the back button is, since it is dereferenced without a null
			// check.
			final ImageButton btnSetting = (ImageButton)findViewById(R.id.btnPopMenu);
			
			if(m_bShowSettingButton)
			{
				btnSetting.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v){
						LayoutInflater inflater = (LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						/**popwindow：
						 *创建popwindow的View_newPopView	
						 *为popwindow的View创建一个popwindow对象_newPopWindow
						 *为popwindow设置各种属性(背景透明，聚焦，宽，高等)		
						 *赋予popwindow中各个按钮监听者
						 *showasDropDown显示,依赖锚点 
						 **/
						final View _newPopView = inflater.inflate(R.layout.pop_menu, null, false);
						final PopupWindow _newPopWindow = new PopupWindow(_newPopView);
						_newPopWindow.setBackgroundDrawable(new PaintDrawable());
						_newPopWindow.setFocusable(true);
						_newPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
						_newPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						if(m_app.IsLogin())
						{
						TextView tv = (TextView)_newPopView.findViewById(R.id.lblTitle);
						// A missing or empty name falls back to the masked phone number.
						if(m_app.UserInfo.Name == null || m_app.UserInfo.Name.length() == 0)
						{ 
							// mask the middle digits of the phone number
							String strTel = ""; 							
							// Characters at indices 4 to 7 become '*', so 13812345678 shows as
							// 1381****678.
							for(int i=0;i< m_app.UserInfo.Tel.length();i++){ 							
								if(i<4||i>7){ 								
									strTel+= m_app.UserInfo.Tel.charAt(i); 
								}else{ 
									strTel+="*"; 
								} 
							}
							
							tv.setText(strTel);
						}
						else
						{
							tv.setText(m_app.UserInfo.Name);
						}						
												
						tv.setTextColor(getResources().getColor(R.color.pop_dlg_forecolor));						
						
						tv = (TextView)_newPopView.findViewById(R.id.lblGradeTerm);
						tv.setText(Common.ConvertNum2Zh(m_app.UserInfo.GradeTerm.Grade)+"年级第"+Common.ConvertNum2Zh(m_app.UserInfo.GradeTerm.Term)+"学期");
						_newPopView.findViewById(R.id.lytResetPw).setVisibility(View.VISIBLE);
						_newPopView.findViewById(R.id.lytLogin).setVisibility(View.GONE);
						_newPopView.findViewById(R.id.lytReg).setVisibility(View.GONE);
						_newPopView.findViewById(R.id.lytLogout).setVisibility(View.VISIBLE);
						}
						else
						{
							// Logged out, the grade and term shown come from stored preferences
							// via GetTrivialGradeTerm instead of UserInfo.
							CGradeTerm gt = Common.GetTrivialGradeTerm(m_app.getSharedPreferences(m_app.NAME(), Context.MODE_PRIVATE));
							TextView tv = (TextView)_newPopView.findViewById(R.id.lblGradeTerm);
							tv.setText(Common.ConvertNum2Zh(gt.Grade)+"年级第"+Common.ConvertNum2Zh(gt.Term)+"学期");
							_newPopView.findViewById(R.id.lytResetPw).setVisibility(View.GONE);
							_newPopView.findViewById(R.id.lytLogin).setVisibility(View.VISIBLE);
							_newPopView.findViewById(R.id.lytReg).setVisibility(View.VISIBLE);
							_newPopView.findViewById(R.id.lytLogout).setVisibility(View.GONE);
						}
						
						Button btn = (Button)_newPopView.findViewById(R.id.btnReg);
						// Calls OnBeforeTurnToOtherActivityByMenu first, so the default override
						// finishes this screen before the new one starts.
						btn.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								OnBeforeTurnToOtherActivityByMenu(RegActivity.class);
								Intent i = new Intent(m_ctx,RegActivity.class);
								startActivityForResult(i,RE_OnRegActivityByMenu);
								_newPopWindow.dismiss();
							}
						});
						
						Button btn1 = (Button)_newPopView.findViewById(R.id.btnLogin);
						btn1.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								_newPopWindow.dismiss();
								OnBeforeTurnToOtherActivityByMenu(LoginActivity.class);
								startActivityForResult(new Intent(m_ctx,LoginActivity.class),RE_OnLoginActivity);
							}
						});
						
						
						Button btn2 = (Button)_newPopView.findViewById(R.id.btnResetPw);
						btn2.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								_newPopWindow.dismiss();
								OnBeforeTurnToOtherActivityByMenu(ResetPwActivity.class);
								startActivityForResult(new Intent(m_ctx,ResetPwActivity.class),RE_OnChangePwActivity);
								
							}
						});
						
						Button btn3 = (Button)_newPopView.findViewById(R.id.btnLogout);
						btn3.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								OnLogout();
								_newPopWindow.dismiss();
							}
						});
						
						Button btn4 = (Button)_newPopView.findViewById(R.id.btnChangeTerm);
						// Logged out, the button still shows, but a click only opens a message
						// dialog instead of ChangeStudentInfoActivity.
						btn4.setText(m_app.IsLogin()?"修改学生信息":"修改学期信息");
						btn4.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								if(!m_app.IsLogin())
								{
									Common.SetupPopMsgDlg(BaseActivity.this, BaseActivity.this, "登录后才能修改学期信息", true, "消息提示",false,null,true,true);
								}
								else
								{
									OnBeforeTurnToOtherActivityByMenu(ChangeStudentInfoActivity.class);
									Intent i = new Intent(m_ctx,ChangeStudentInfoActivity.class);
									startActivityForResult(i,RE_ChangeGradeActivity);
								}
								_newPopWindow.dismiss();
							}
						});
						
						Button btn5 = (Button)_newPopView.findViewById(R.id.btnRedownloadRes);
						btn5.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								
								// The user's choice comes back through OnClosed with
								// OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI.
								Common.SetupOKCancelPopMsgDlg(m_ctx,BaseActivity.this,OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI,
										"点击 \"确定\" 更新资源文件","(建议WIFI网络环境)",true,true);
								_newPopWindow.dismiss();
							}
						});
						
						Button btn6 = (Button)_newPopView.findViewById(R.id.btnAbout);
						btn6.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View btn){
								
								Dialog dlg = new Dialog(m_ctx);
								dlg.setContentView(R.layout.lyt_about);
								dlg.setCancelable(true);
								dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								dlg.show();
								
								dlg.findViewById(R.id.lblEmail)
								.setOnClickListener(new Button.OnClickListener(){
									public void onClick(View btn){
										Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
										        "mailto", ((TextView)btn).getText().toString(), null));
										startActivity(Intent.createChooser(intent, "发送邮件:"));
									}
								});
								
								dlg.findViewById(R.id.lblTel)
								.setOnClickListener(new Button.OnClickListener(){
									public void onClick(View btn){
										Intent dial = new Intent();
										dial.setAction("android.intent.action.DIAL");
										dial.setData(Uri.parse("tel:0000000000"));
										startActivity(dial);
									}
								});
								
								View lblWx = dlg.findViewById(R.id.lblWX);
								// Long-pressing this label opens the context menu built in
								// onCreateContextMenu.
								registerForContextMenu(lblWx);
								
								dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
									public void onDismiss(DialogInterface btn){
										System.gc();
									}
								});
								
								
								_newPopWindow.dismiss();
							}
						});
						
				    // show up popwindow below the menu button
						_newPopWindow.showAsDropDown(btnSetting);
						
					}
				});
			}
			else
			{
				btnSetting.setVisibility(View.INVISIBLE);
			}
				
		}
		
	}
protected void onResume()
{
	super.onResume();
	// Only logged-in users post a record, because UserInfo is dereferenced for grade and term
	// below.
	if(m_app!=null&&m_app.IsLogin())
	{
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
    String    currentDateandTime = sdf.format(new Date());
    
	String strUrl  =  AppEx.SVR_LOG+"/job/log/startup/record";
	String strPara = "";
	// Parameters are joined into one request body string that HttpPost sends to the startup-record
	// path.
	strPara=strPara
			+"appBulidVersion=5"
			+"&appVersion="+getResources().getString(R.string.ver)
			+"&grade="+m_app.UserInfo.GradeTerm.Grade
			+"&semester="+m_app.UserInfo.GradeTerm.Term
			+"&model="+Build.MODEL
			+"&systemName=Android"
			+"&systemVersion="+Build.VERSION.SDK_INT
			+"&time="+currentDateandTime
			+"&userName="+(m_app.IsLogin()?m_app.UserInfo.Tel:"trial")
			;
	
	Log.d("my","initial :"+m_app.UserInfo.GradeTerm.Grade+"-"+m_app.UserInfo.GradeTerm.Term);
	
	HttpPost mtHttpPost = new HttpPost(this,POST_RE_boot_flag);
	// The reply arrives in OnPostFin with id POST_RE_boot_flag.
	mtHttpPost.execute(strUrl,strPara);
	}
}
public  void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
    // Only the lblWX label gets the copy item, which puts a fixed string on the clipboard.
    if(v.getId()==R.id.lblWX){
	    MenuItem mi = menu.add(0, 0, 0, "复制微信号");
	    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
        public boolean onMenuItemClick(MenuItem item) {                     
        	Common.copyToClipboard(m_ctx, "EXAMPLEAPP");
        	return true;
        }
   });
    }
    super.onCreateContextMenu(menu, v, menuInfo);
}



//define const for "Start activity for result"
final int RE_OnDownloadActivity = 1502051934;
final int RE_OnRegActivityByMenu = 2;
final int RE_OnChangePwActivity = 1502141937;
final int RE_OnLoginActivity = 1502161250;
final int RE_ChangeGradeActivity = 1502141938;

/**
 * Dispatches on requestCode first, then on the result code returned by the child screen.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case RE_OnDownloadActivity:
    	switch(resultCode)
    	{
    	// Result 0 (also Activity.RESULT_CANCELED, e.g. back pressed on the download screen)
    	// finishes this screen and passes 0 up.
    	case RE_Cancel:
    		setResult(RE_Cancel);
    		finish();
    		break;
		default:
			break;
		}
    	break;
    	
    // Results from the student-info screen are deliberately ignored, so this screen stays open.
    case RE_ChangeGradeActivity:
    	break;
    	
    default:
    	switch(resultCode)
    	{
    	// Forwarding the same code makes every BaseActivity in the chain finish in turn after a
    	// logout.
    	case OPR_RES_logout:
    		setResult(resultCode);
    		finish();
    	   	break;
    	case OPR_RES_turn_to_other_activity:
    		// Finishes without a new result code, so the caller receives the default result.
    		finish();
       	break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
    	}
    	break;
    }
}


public  void OnClosed(Dialog d,
		  			  int id,
		  			  IOKCancelDlgClosed.enmResult re)
{
	// The dialog is dismissed first, whatever the id or result.
	d.dismiss();
	
	switch(id)
	{
	case OKCancelDlgClosed_DOWN_RES_IN_MAIN_UI:
		// The menu's re-download: OK goes on as OKCancelDlgClosed_DOWN_RES does, cancel only closes the dialog.
		if(re != IOKCancelDlgClosed.enmResult.ok)
			break;
	case OKCancelDlgClosed_DOWN_RES:
		if(re == IOKCancelDlgClosed.enmResult.ok)
		{
			// DownloadActivity receives two grade/term pairs: "grade"/"term" for the primary set
			// and "grade1"/"term1" for the alternate.
			Intent i = new Intent(this,DownloadActivity.class);
			if(m_app.IsLogin())
			{
				i.putExtra("grade", m_app.UserInfo.GradeTerm.Grade);
				i.putExtra("term", m_app.UserInfo.GradeTerm.Term);
				
				CGradeTerm gt = Common.GetTrivialGradeTerm(m_app.GetSharedPreferences());
				i.putExtra("grade1", gt.Grade);
				i.putExtra("term1", gt.Term);
				
			}
			else
			{
				// Logged out, the stored trial grade/term is primary, and the last login's
				// grade/term is the alternate; both alternates are -1 when no login was saved.
				CGradeTerm gt = Common.GetTrivialGradeTerm(m_app.GetSharedPreferences());
				i.putExtra("grade", gt.Grade);
				i.putExtra("term", gt.Term);
				int grade1=-1,term1=-1;
	    		SharedPreferences settings = m_app.GetSharedPreferences();
	    		String tel = CUserInfo.GetLastTimeLoginTel(settings);
	    		if(tel!=null)
	    		{
	    			CUserInfo ui = new CUserInfo(tel);
	    			ui.LoadFromLocal(settings);
	    			grade1 = ui.GradeTerm.Grade;
	    			term1 = ui.GradeTerm.Term;
	    		}
	    		i.putExtra("grade1", grade1);
	    		i.putExtra("term1", term1);
			}
			startActivityForResult(i, RE_OnDownloadActivity);
		}
		else
		{
			// Only Cancel on OKCancelDlgClosed_DOWN_RES gets here, which closes this screen;
			// Cancel on the menu's variant has already broken out.
			finish();
		}
		break;
	default:
		break;		
	}
}

/**
 * Login and reg hand the choice to the caller via setResult and finish; every path returns false.
 */
public boolean OnMenuItemClicked(IPopMenuClosed.enmMenuItem item)
{
	switch(item)
	{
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


 public void OnPostFin(int id,byte[] byts,int len)
{
    // A null buffer means the post failed; this only logs the id and returns.
    if(byts==null)
    {
    	Log.e("my","post error. id:"+id);
    	return;
    }
    switch(id)
    {
    case POST_RE_boot_flag:
    		String strContent = null;
    		try {
    			// Only the first len bytes of the buffer are decoded, and the reply is just
    			// logged.
    			strContent = new String(byts, 0, len, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		Log.d("my","boot flag:"+strContent);
    	break;
    }
}
}
