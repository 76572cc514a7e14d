/*
 * Lists the dictation words for a range of lessons in a grid and plays each word's recording when
 * it is tapped. onCreate reads words, file names, grade, term and the lesson range from the
 * intent, sets the titles, then UpdateAnswers builds the grid. m_aryFiles is read at the same
 * index as m_aryWords. One MediaPlayer field is shared: each tap stops and releases the previous
 * player before making a new one, and onDestroy releases whatever is left.
 */
package com.hw.Pupil;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hw.Pupil.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ListenWriteZhAnswerActivity extends BaseActivity{
	public final static int ID = 1503162134;
	
	public final static String TERM = "term";
	public final static String GRADE = "grade";
	public final static String WORDS = "words";
	public final static String FILES = "files";
	public final static String INDEXS = "indexs";
	public final static String CLASS_FROM = "class_from";
	public final static String CLASS_TO = "class_to";
	
	
	int m_iGrade;
	int m_iTerm;
	String[] m_aryWords = null;
	String[] m_aryFiles = null;
	int[] m_aryIdxs = null;
	
	@Override
	protected void OnBeforeBack() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_bShowBackButton = true;
		m_bShowSettingButton = false;
		super.onCreate(savedInstanceState);
		
		//取参数
		Intent it = this.getIntent();
		m_aryWords = it.getStringArrayExtra(WORDS);
		m_aryFiles = it.getStringArrayExtra(FILES);
		m_iGrade = it.getIntExtra(GRADE, 1);
		m_iTerm = it.getIntExtra(TERM, 1);
		String from = it.getStringExtra(CLASS_FROM), to = it.getStringExtra(CLASS_TO);
		
		((TextView)findViewById(R.id.lblTitle)).setText(Common.ConvertNum2Zh(m_iGrade) + "年级" + Common.ConvertNum2Zh(m_iTerm) + "学期默写");
		((TextView)findViewById(R.id.lblSubTitle)).setText("第" + from + "～"+to+"课 --- " + m_aryWords.length + "个生词");
		
		UpdateAnswers();
	}
	
	void UpdateAnswers(){
		ArrayList<HashMap<String,String>> lst = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < m_aryWords.length; i++){
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("k", m_aryWords[i]);
			lst.add(hm);
		}
		// Reuses the calculation answer item layout, with each word bound to R.id.answer.
		SimpleAdapter sa  = new SimpleAdapter(this,lst,R.layout.lyt_listen_calculate_answer_item,new String[]{"k"},new int[]{R.id.answer});
        GridView gv = (GridView)findViewById(R.id.gridViewContent);
        gv.setAdapter(sa);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// The file is looked up at the same position, so m_aryFiles needs at least as many
				// entries as m_aryWords.
				if (position < 0 || position >= m_aryWords.length)
					return;
				try {
					// Ends the word still playing, so only one recording sounds at a time.
					if (m_player != null){
						m_player.stop();
						m_player.release();
					}
					m_player = new MediaPlayer();
					m_player.reset();
					// The path is the download directory for this grade and term, a slash, then
					// the word's file name.
					String fileName = m_app.GetDownloadZhWriteFullDir(m_iGrade, m_iTerm) + "/" + m_aryFiles[position];
					Log.d("my", fileName);
					m_player.setDataSource(fileName);
					m_player.prepare();
					m_player.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        });
	}
	
	MediaPlayer m_player = null;
	
	@Override
	protected void onDestroy() {
		// A word still playing stops when the page goes.
		if (m_player != null)
			m_player.release();
		super.onDestroy();
	}
	
	@Override
	protected int GetContentViewId() {
		return R.layout.listen_write_zh_answer;
	}
}
