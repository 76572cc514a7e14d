/*
 * Lists listening tracks for the current grade and term, filtered by textbook version and by
 * lesson or exercise. The list is fetched from the server and played by flat row index through the
 * base player. LoadList posts the query, and OnPostFin parses the reply into m_aryObjs, an array
 * of groups with "title" and a "sub" item array. It then shows every sub item as one flat list and
 * clicks row 0. GetMp3File, OnItemClick and the click-read lookup all map a flat row back to its
 * group by subtracting group sizes in order. Changing a radio option reloads the list and persists
 * the choice.
 */
package com.hw.Pupil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.HttpPost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenActivity extends BaseSimplePlayerActivity {
	/**
	 * Serves both as this activity's id and as the HttpPost request id that OnPostFin switches on.
	 */
	public static final int ID=1502142233;
	public static final int RE_OK=0;
	/**
	 * Stays null until a non-empty list arrives; each group holds "title" and "sub", and each sub
	 * item holds "id", "sTitle" and "pageNum".
	 */
	JSONArray m_aryObjs=null;
	@Override protected void OnBeforeBack() {}
	@Override protected String GetName() {return "Listen";}
	@Override protected int GetContentViewId() {return R.layout.listen;}
	/**
	 * MSG_what_play_upd_sing selects row arg1; any other what returns false.
	 */
	@Override protected boolean OnHandleMessage(Message msg) {
		boolean bRet=true;
		switch(msg.what) {
		case MSG_what_play_upd_sing:
			OnItemClick(msg.arg1);
			break;
		default:
			bRet=false;
		}
		return bRet;
	}
	/**
	 * Playback is stopped before the list is replaced, so the player does not keep using the old
	 * rows. The choice is saved right away for LoadSettings to restore.
	 */
	void OnAfterOptionsClick() {
		SetTitle();
		ForceStop();
		LoadList();
		SharedPreferences.Editor editor = m_app.GetSharedPreferences().edit();
		SavingSettings(editor);
		editor.commit();
	}
	@Override public void OnBtnClick(View v) {
		super.OnBtnClick(v);
		switch (v.getId()) {
		case R.id.btnOxford:
			((RadioButton)findViewById(R.id.btnNewCentry)).setChecked(false);
			OnAfterOptionsClick();
			break;
		case R.id.btnNewCentry:
			((RadioButton)findViewById(R.id.btnOxford)).setChecked(false);
			OnAfterOptionsClick();
			break;
		case R.id.btnLesson:
			((RadioButton)findViewById(R.id.btnExercise)).setChecked(false);
			OnAfterOptionsClick();
			break;
		case R.id.btnExercise:
			((RadioButton)findViewById(R.id.btnLesson)).setChecked(false);
			OnAfterOptionsClick();
			break;
		case R.id.btnClickRead:
			// Click-read needs a logged-in user; otherwise it shows a prompt with dialog id 10 and
			// stops.
			if(m_app.UserInfo==null){
				Common.SetupOKCancelPopMsgDlg(m_ctx, this, 10, "请注册登录后再使用此功能", null, true, false);
				return;
			}
			String rcdId=null;
			ListView lv=(ListView)findViewById(R.id.lvContent);
			// This is -1 when no row is checked. The lookup below then throws into the catch,
			// rcdId stays null, and nothing starts.
			int sel=lv.getCheckedItemPosition();
			try {
				// Turns the checked flat position into a group and sub index. rcdId stays null if
				// none matches or no list has loaded, and then nothing starts.
				for(int i=0;m_aryObjs!=null&&i<m_aryObjs.length();++i){
					JSONObject obj=m_aryObjs.getJSONObject(i);
					int count=obj.getJSONArray("sub").length();
					// With group sizes 3 and 4 and sel 5: 5 is not below 3, so sel becomes 2; 2 is
					// below 4, so item 2 of the second group is taken.
					if(sel<count){
						rcdId=((JSONObject)obj.getJSONArray("sub").get(sel)).getString("id");
						break;
					}
					sel-=count;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(rcdId!=null){
				ForceStop();
				Intent it=new Intent(this,ClickReadPhonegapActivity.class);
				it.putExtra("ID", rcdId);
				startActivity(it);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * With group sizes 3 and 4 and idx 5, iSum reaches 7, and the local index is 5-(7-4)=2. An
	 * index past the end or an empty list gives null.
	 */
	@Override protected String GetMp3File(int idx) {
		if(m_aryObjs==null||m_aryObjs.length()==0) return null;
		int iSum=0;
		for(int i=0;i<m_aryObjs.length();++i){
			try {
				JSONArray aryI=m_aryObjs.getJSONObject(i).getJSONArray("sub");
				iSum+=aryI.length();
				if(idx<iSum) return String.format(m_app.GetSvr()+"/job/online/language?id=%s",aryI.getJSONObject(idx-(iSum-aryI.length())).getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Called only from the play-update message and row clicks, so a list is expected to be loaded.
	 * It shows the group's title, checks the row, and scrolls only when the row lies below the
	 * last visible one.
	 */
	@Override protected void OnItemClick(int idx) {
		int iSum=0;
		for(int i=0;i<m_aryObjs.length();++i){
			try {
				JSONObject objI=m_aryObjs.getJSONObject(i);
				iSum+=objI.getJSONArray("sub").length();
				if(iSum>idx){
					((TextView) findViewById(R.id.lblSubTitle)).setText(objI.getString("title"));
					ListView lv=(ListView) findViewById(R.id.lvContent);
					lv.setItemChecked(idx, true);
					int end=lv.getLastVisiblePosition();
					if(end<idx){
						lv.setSelection(idx);
					}
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Keys carry the class name, and only one button of each pair is stored; LoadSettings defaults
	 * both to true, which means Oxford and lesson.
	 */
	@Override protected void SavingSettings(SharedPreferences.Editor editor){
		editor.putBoolean(getLocalClassName()+"_ox",((RadioButton)findViewById(R.id.btnOxford)).isChecked());
		editor.putBoolean(getLocalClassName()+"_lesson",((RadioButton)findViewById(R.id.btnLesson)).isChecked());
		super.SavingSettings(editor);
	}
	/**
	 * The partner button is set to the negation, so exactly one of each pair is checked after
	 * loading.
	 */
	@Override protected void LoadSettings(SharedPreferences sp) {
		super.LoadSettings(sp);
		boolean v=sp.getBoolean(getLocalClassName()+"_ox",true);
		((RadioButton)findViewById(R.id.btnOxford)).setChecked(v);
		((RadioButton)findViewById(R.id.btnNewCentry)).setChecked(!v);
		v=sp.getBoolean(getLocalClassName()+"_lesson",true);
		((RadioButton)findViewById(R.id.btnLesson)).setChecked(v);
		((RadioButton)findViewById(R.id.btnExercise)).setChecked(!v);
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTitle();

		LoadList();
	}
	protected void LoadList(){
		String para=null;
		String url=String.format("%s/job/online/language/list",m_app.GetSvr());
		// The grade and term come from the login state, not from the radio buttons. For grade 3
		// term 1 the body reads
		// "englishVersion=…&grade=3&semester=1&subject=…&tapeType=…&version=…", with each Chinese
		// value URL-encoded.
		CGradeTerm gt=Common.GetGradeTermByCurLoginStatus(m_app);
		try {
			String engVer;
			if(((RadioButton)findViewById(R.id.btnNewCentry)).isChecked()) engVer="新世纪"; else engVer="牛津";
			String classVer;
			if(((RadioButton)findViewById(R.id.btnLesson)).isChecked()) classVer="正文"; else classVer="练习";
			para=String.format("englishVersion=%s&grade=%d&semester=%d&subject=%s&tapeType=%s&version=%s", 
					URLEncoder.encode(engVer,"UTF-8"),gt.Grade,gt.Term,
					URLEncoder.encode("英语","UTF-8"), 
					URLEncoder.encode(classVer,"UTF-8"),
					URLEncoder.encode("沪教版","UTF-8")
					);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		new HttpPost(this, ID).execute(url,para,null);
		// The non-cancelable progress dialog stays up until OnPostFin dismisses it on either path.
		m_pd=ProgressDialog.show(this, null, "请稍候...");
		m_pd.setCancelable(false);
	}
	@Override public void OnPostFin(int id,byte[] byts,int len) {
		switch(id) {
		case ID:
			try {
				String strContent=new String (byts,0,len,"UTF-8");
				JSONArray array =new JSONArray(strContent);
				// An empty array only dismisses the dialog and keeps the previous list and
				// m_aryObjs.
				if(array!=null&&array.length()>0){
					m_aryObjs=array;
			        SimpleAdapter adapter=new SimpleAdapter(this, getData(array),R.layout.lyt_simple_title_listviewitem_listen,new String[]{"title","subtitle"},new int[]{R.id.lblTitle,R.id.lblSubTitle});
			        ListView lv=(ListView) findViewById(R.id.lvContent);
			        lv.setAdapter(adapter);
					// Row 0 is clicked programmatically, so a fresh list starts with its first
					// item selected.
					lv.performItemClick(null, 0, adapter.getItemId(0));
				}
				m_pd.dismiss();
				// This break skips the failure path, which is reached only when an exception is
				// thrown. That path offers a retry dialog with the list-reload id.
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			m_pd.dismiss();
			Common.SetupOKCancelPopMsgDlg(this, this, OKCANCEL_POP_DLG_ID_REDOWN_List, "装载列表失败","请检测网络是否正常", false, true, "返回", "重试");
			break;
		default:
			super.OnPostFin(id, byts, len);
			break;
		}
	}
	/**
	 * Flattens the groups in the same order that the index mappings assume; each row shows sTitle
	 * with '^' replaced by '?' and its page number.
	 */
	private List<Map<String,Object>> getData(JSONArray ary) throws JSONException {
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		for (int i = 0; i < ary.length(); i++) {
			JSONArray arySub=ary.getJSONObject(i).getJSONArray("sub");
			for(int j=0;j<arySub.length();++j){
				JSONObject objSub=arySub.getJSONObject(j);
				Map<String,Object> map=new HashMap<String,Object>();
				String title = objSub.getString("sTitle");
				if (title.indexOf("^") != -1) {
					title = title.replace ('^','?');
				}
				map.put("title", title);
				map.put("subtitle", "第 "+objSub.getString("pageNum")+" 页");
				list.add(map);
			}
		}
		return list;
	}
	/**
	 * The title follows the radio buttons, for example Oxford and lesson, and is refreshed on each
	 * option change.
	 */
	void SetTitle(){
		((TextView)findViewById(R.id.lblTitle)).setText(String.format("%s上海版-%s",
				(((RadioButton)findViewById(R.id.btnOxford)).isChecked()    ?"牛津":"新世纪"),
				(((RadioButton)findViewById(R.id.btnLesson) ).isChecked()    ?"课文部分":"练习部分")
		));
	}
}
