/*
 * Fetches a two-level list of listening items from the server and shows it as one flat ListView,
 * with one row for each "sub" entry across all groups. onCreate calls LoadList, which posts the
 * grade and term from the current login status and shows a progress dialog that cannot be
 * cancelled. OnPostFin parses the reply, keeps it in m_aryObjs, binds the rows and clicks row 0. A
 * failed or empty reply opens a back/retry dialog, and OnClosed either reloads or finishes. Flat
 * row indexes from clicks and playback messages are mapped back to a group title in OnItemClick,
 * and to an item id for the audio URL in GetMp3File.
 */
package com.hw.Pupil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IOKCancelDlgClosed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenZhActivity extends BaseSimplePlayerActivity {
	/**
	 * Request id handed to HttpPost; OnPostFin matches it to recognise this screen's list reply.
	 */
	public static final int ID = 1503090952;

	/**
	 * Groups from the last non-empty reply, each holding a "sub" array; a flat row index counts
	 * sub entries group by group in this order.
	 */
	JSONArray m_aryObjs = null;

	@Override
	protected int GetContentViewId() {
		return R.layout.listen_zh;
	} 

	@Override
	protected String GetName() {
		return "ListenZh";
	}

	@Override
	protected void OnBeforeBack() {
	}

	@Override
	protected void OnItemClick(int idx) {
		// Running count of sub entries: with groups of 3 and 2 items, idx 4 sees sums 3 then 5, so
		// the second group's title is shown.
		int iSum = 0;
		for (int i = 0; i < m_aryObjs.length(); i++) {
			try {
				JSONObject objI = m_aryObjs.getJSONObject(i);
				iSum += objI.getJSONArray("sub").length();
				if (iSum > idx) {
					((TextView) findViewById(R.id.lblSubTitle)).setText(objI.getString("title"));

					ListView lv = (ListView) findViewById(R.id.lvContent);
					lv.setItemChecked(idx, true);
					// Scrolls only when the row lies below the visible range.
					if (lv.getLastVisiblePosition() < idx)
						lv.setSelection(idx);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected boolean OnHandleMessage(Message msg) {
		boolean bRet = false;
		switch (msg.what) {
		// The player reports the row now playing in arg1; highlighting reuses OnItemClick, and
		// returning true marks the message handled.
		case MSG_what_play_upd_sing:
			bRet = true;
			OnItemClick(msg.arg1);
			break;
		default:
			break;
		}
		return bRet;
	}

	@Override
	protected String GetMp3File(int idx) {
		// Stays null when no list is loaded or idx is past the total number of entries.
		String s = null;
		if (m_aryObjs != null && m_aryObjs.length() != 0) {
			int iSum = 0;
			for (int i = 0; i < m_aryObjs.length(); i++) {
				try {
					JSONArray aryI = m_aryObjs.getJSONObject(i).getJSONArray("sub");
					iSum += aryI.length();
					if (idx < iSum) {
						s = String.format(m_app.GetSvr() + "/job/online/language?id=%s",
								aryI.getJSONObject(idx - (iSum - aryI.length())).getString("id"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return s;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while visible; onPause clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoadList();
	}
	
	@Override
	protected void LoadList() {
		CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(m_app);
		String strSubject = null,strVersion = null;
		try {
			strSubject = URLEncoder.encode("语文", "UTF-8");
			strVersion = URLEncoder.encode("沪教版", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// englishVersion and tapeType are sent empty; subject and version are fixed strings,
		// percent-encoded above.
		String strPara = "englishVersion=&grade=" + gt.Grade + "&semester=" + gt.Term + "&subject=" + strSubject + "&tapeType=&version=" + strVersion;
		new HttpPost(this, ID).execute(m_app.GetSvr() + "/job/online/language/list", strPara);
		// Dismissed in OnPostFin on both the success and the failure path.
		m_pd = ProgressDialog.show(this, null, "请稍候...");
		m_pd.setCancelable(false);
	}

	@Override
	public void OnClosed(Dialog d, int id, IOKCancelDlgClosed.enmResult re) {
		switch (id) {
		case OKCANCEL_POP_DLG_ID_REDOWN_List:
			// An ok result reloads the list; any other result closes the screen.
			if (re == IOKCancelDlgClosed.enmResult.ok) {
				LoadList();
			} else
				finish();
			break;
		default:
			super.OnClosed(d, id, re);
			break;
		}
	}

	@Override
	public void OnPostFin(int id, byte[] byts, int len) {
		switch (id) {
		case ID:
			try {
				// A null byts throws here, and the generic catch sends it to the failure dialog.
				String strContent = new String(byts,0,len, "UTF-8");
				Log.d("my", "return:"+strContent);
				JSONArray array = new JSONArray(strContent);
				// An empty array also falls through to the failure dialog below.
				if (array != null && array.length() > 0) {
					m_aryObjs = array;
					SimpleAdapter adapter = new SimpleAdapter(this, getData(array),
							R.layout.lyt_simple_title_listviewitem_listen_zh, new String[] { "title", "subtitle" },
							new int[] { R.id.lblTitle, R.id.lblSubTitle });
					ListView lv = (ListView) findViewById(R.id.lvContent);
					lv.setAdapter(adapter);
					// Runs the click handling for row 0 as if it had been tapped.
					lv.performItemClick(null, 0, adapter.getItemId(0));
					m_pd.dismiss();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_pd.dismiss();
			Common.SetupOKCancelPopMsgDlg(this, this, OKCANCEL_POP_DLG_ID_REDOWN_List,"装载列表失败", "请检测网络是否正常", false, true, "返回", "重试");
			break;
		default:
			super.OnPostFin(id, byts, len);
			break;
		}
	}

	/**
	 * Builds rows in the same group-then-sub order that OnItemClick and GetMp3File count, so each
	 * row index maps to the same entry; the subtitle wraps pageNum.
	 */
	private List<Map<String, Object>> getData(JSONArray ary) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ary.length(); i++) {
			JSONArray arySub = ary.getJSONObject(i).getJSONArray("sub");
			for (int j = 0; j < arySub.length(); j++) {
				JSONObject objSub = arySub.getJSONObject(j);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", objSub.getString("sTitle"));
				map.put("subtitle", "第 " + objSub.getString("pageNum") + " 页");
				list.add(map);
			}
		}
		return list;
	}
}
