/*
 * Lists the sing tracks for the current grade and term and hands their audio URLs to the player
 * base class. LoadList posts the grade and semester behind a modal progress dialog. OnPostFin
 * parses the JSON array into m_aryObjs, fills the list and clicks the first row, or offers a retry
 * dialog on any error. GetMp3File turns a row index into a stream URL, and OnItemClick keeps the
 * checked row in step with playback.
 */
package com.hw.Pupil;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.HttpPost;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingActivity extends BaseSimplePlayerActivity {

	public static final int ID = 1503051547;

	@Override protected void OnBeforeBack() {}
	@Override protected int GetContentViewId() { return R.layout.sing;}
	
	@Override protected String GetName() { return "Sing"; }
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		
		CGradeTerm gt = Common.GetGradeTermByCurLoginStatus( m_app);
		// For grade 3, term 1, both numbers are converted to Chinese numerals inside the
		// grade-and-term caption.
		String subTitle = Common.ConvertNum2Zh(gt.Grade) + "年级第" + Common.ConvertNum2Zh(gt.Term) + "学期";
		((TextView)findViewById(R.id.lblSubTitle)).setText(subTitle);
		
		LoadList();
	}

	@Override
	public void OnBtnClick(View v) {
		super.OnBtnClick( v);
	}

	@Override protected boolean OnHandleMessage(Message msg) {
		boolean bHandled = true;
		switch(msg.what)
		{
		// arg1 carries the row index to mark; other messages return false so they are not consumed
		// here.
		case MSG_what_play_upd_sing:
			OnItemClick(msg.arg1);
			break;
		default:
			bHandled = false;
		}
		return bHandled;
	}

	@Override protected String GetMp3File(int idx)
	{
		String res = null;
		// Returns null when no list is loaded or the index lies outside it, for example index 5 of
		// a five-item list.
		if ( m_aryObjs == null || m_aryObjs.length() == 0 || idx < 0 ||  idx >= m_aryObjs.length() ) return res;
		
		try {
	    	// With id 12 this gives the server address followed by /job/online/sing?id=12. A
	    	// missing id key throws, is printed, and null is returned.
	    	res = String.format( m_app.GetSvr() + "/job/online/sing?id=%s", m_aryObjs.getJSONObject( idx).getString("id") );
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
		return res;
	}
	
	@Override protected void OnItemClick(int idx)
	{
		ListView lv = (ListView)findViewById(R.id.lvContent);
		lv.setItemChecked(idx, true);

		// Scrolls only when the row lies below the visible window.
		if ( lv.getLastVisiblePosition() < idx )
		{
			lv.setSelection(idx);
		}
	}
	
	 
	/**
	 * Replaced only by a non-empty reply, so an empty list keeps the previous array.
	 */
	JSONArray m_aryObjs = null;

	@Override protected void LoadList()
	{
		String url = m_app.GetSvr() + "/job/online/sing/list";
    	m_pd = ProgressDialog.show(this, null, "请稍候...");
    	m_pd.setCancelable(false);
    	
    	CGradeTerm gt = Common.GetGradeTermByCurLoginStatus( m_app);
    	// For grade 2, term 1 this sends grade=2&semester=1.
    	String para = String.format("grade=%d&semester=%d", gt.Grade, gt.Term);
		new HttpPost(this, ID).execute(url, para);
		
	}
	
	@Override
    public void OnPostFin(int id, byte[] byts, int len) {
		switch( id )
		{
		case ID:
			try
			{
				String strContent = new String(byts, 0, len, "UTF-8");
				JSONArray array = new JSONArray(strContent);
				// An empty array just dismisses the dialog, with no error shown and the list
				// unchanged.
				if ( array != null && array.length() > 0 )
				{
		    		m_aryObjs = array;
		    		
					SimpleAdapter adapter = new SimpleAdapter(this, getData(m_aryObjs), R.layout.lyt_simple_title_listviewitem_sing, new String[]{"title", "subtitle"}, new int[]{R.id.lblTitle, R.id.lblSubTitle});
					ListView lv = (ListView)this.findViewById(R.id.lvContent);
					lv.setAdapter(adapter);
					// Calls the list's item-click handling for row 0, as if the first row were
					// tapped.
					lv.performItemClick(null, 0, adapter.getItemId(0));
				}
				m_pd.dismiss();
				break;
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached only through an exception, including a null body failing in new String,
			// since the success path breaks above.
			m_pd.dismiss();
        	Common.SetupOKCancelPopMsgDlg( this, this, OKCANCEL_POP_DLG_ID_REDOWN_List, 
        			"装载列表失败",
        			"请检测网络是否正常",
        			false, true, "返回", "重试" );
			break;
		default:
			super.OnPostFin(id, byts, len);
			break;
		}
	}

	private List<Map<String, Object>> getData( JSONArray ary) throws JSONException
	{
		List<Map<String, Object>>list=new ArrayList<Map<String, Object>>();
		
		for(int i=0; i<ary.length(); i++)
		{
			JSONObject obj = ary.getJSONObject(i);
			Map<String, Object>map = new HashMap<String, Object>();
			
			// A missing title key throws out of getData, so OnPostFin shows the retry dialog.
			// Subtitle is always null, leaving its label empty.
			map.put("title", obj.getString("title"));
			map.put("subtitle", null);
			list.add(map);
		}
		return list;
	}
}
