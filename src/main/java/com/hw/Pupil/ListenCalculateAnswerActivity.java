/*
 * Shows the answers for one group of questions from a tape side's listening-calculation exercise
 * as a grid, and plays the matching stretch of the downloaded audio when an answer is tapped.
 * onCreate reads grade, term, tape, side, the starting group and two jagged arrays from the
 * intent, then UpdateAnswers builds the grid for m_iCurSubject. OnBtnClick moves between groups by
 * rebuilding the grid and subtitle. Each tap stops any previous CPlayThread and starts a new one
 * that plays from a start offset to an end offset taken from the play-info row.
 */
package com.hw.Pupil;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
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

//听算答案查看页面/活动
public class ListenCalculateAnswerActivity extends BaseActivity{
	public final static int ID = 1502141930;
	public final static String GRADE = "Grade";
	public final static String TERM = "Term";
	public final static String TAPE = "Tape";
	public final static String SIDE = "Side";
	public final static String CUR_SUBJECT = "CurSubject";
	public final static String ANSWER = "Answer";
	public final static String PLAY_INFO = "PlayInfo";
	public String[][] m_aryaryAnswers = null;//答案
	/**
	 * One row per group; answer i uses entries 2i and 2i+1 as start and end offsets in
	 * milliseconds, and an end of -1 means play to the end of the file.
	 */
	public int[][] m_aryaryPlayInfos = null;//播放信息
	
	
	int m_iGrade;
	int m_iTerm;
	int m_iTape;
	char m_cSide;
	int m_iCurSubject = 0;
	
	void SetSubTitle(int iTape, char cSide, int iCurSubject){
		((TextView)findViewById(R.id.lblSubTitle)).setText("磁带" + Common.FormatNumTo2Char(iTape) + " " + cSide + " 面 -- "+ "第" + (iCurSubject + 1) + "组题");
	}
	
	void UpdateAnswers(){
		ArrayList<HashMap<String,String>> lst = new ArrayList<HashMap<String,String>>();
		// One map per answer under key "k", which the adapter binds to R.id.answer in each grid
		// item.
		for (int i = 0; i < m_aryaryAnswers[m_iCurSubject].length; i++){
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("k", m_aryaryAnswers[m_iCurSubject][i]);
			lst.add(hm);
		}
		SimpleAdapter sa  = new SimpleAdapter(this,lst,R.layout.lyt_listen_calculate_answer_item,new String[]{"k"},new int[]{R.id.answer});
        GridView gv = (GridView)findViewById(R.id.gridViewContent);
        gv.setAdapter(sa);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// The listener reads m_iCurSubject when tapped, so it follows the group shown
				// after any navigation.
				if (position < 0 || position >= m_aryaryAnswers[m_iCurSubject].length)
					return;
				// Position 2, for example, reads entries 4 and 5 of the current group's row.
				int iStartPosition = m_aryaryPlayInfos[m_iCurSubject][position*2+0];
				int iEndPosition = m_aryaryPlayInfos[m_iCurSubject][position*2+1];
				// Stop only raises a flag. The old thread leaves its loop at its next poll and
				// stops and releases its own player, so clips do not keep playing side by side.
				if (m_playThread != null)
					m_playThread.Stop();
				m_playThread = new CPlayThread(iStartPosition, iEndPosition);
				m_playThread.start();
			}
        });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_bShowSettingButton = false;
		m_bShowBackButton = true;
		super.onCreate(savedInstanceState);

		//接收参数
		Intent i = getIntent();
		// These defaults apply when the caller leaves an extra out.
		m_iGrade = i.getIntExtra(GRADE, 1);
		m_iTerm = i.getIntExtra(TERM, 1);
		m_iTape = i.getIntExtra(TAPE, 1);
		m_cSide = i.getCharExtra(SIDE, 'A');
		m_iCurSubject = i.getIntExtra(CUR_SUBJECT, 0);
		
		((TextView)findViewById(R.id.lblTitle)).setText(Common.ConvertNum2Zh(m_iGrade) + "年级第" + Common.ConvertNum2Zh(m_iTerm) + "学期听算");

		SetSubTitle(m_iTape, m_cSide, m_iCurSubject);
		
		//解析答案二维数组
		Object[] obj = (Object[])i.getSerializableExtra(ANSWER);
		if (obj != null){
			m_aryaryAnswers = new String[obj.length][];
			for (int ii = 0; ii < m_aryaryAnswers.length; ii++){
				m_aryaryAnswers[ii] = (String[])obj[ii];
			}
		}
		
	
		obj = (Object[])i.getSerializableExtra(PLAY_INFO);
		if (obj != null){
			m_aryaryPlayInfos = new int[obj.length][];
			for (int ii = 0; ii < m_aryaryPlayInfos.length; ii++){
				m_aryaryPlayInfos[ii] = (int[])obj[ii];
			}
		}
		
        // UpdateAnswers indexes m_aryaryAnswers by m_iCurSubject, so it runs only after both
        // arrays are filled.
        UpdateAnswers();
	}
	
	@Override
	protected int GetContentViewId() {
		return R.layout.listen_calculate_answer;
	}

	@Override
	protected void OnLogout() {
		setResult(OPR_RES_logout);
		finish();
	}

	@Override
	protected void OnBeforeTurnToOtherActivityByMenu(Class t) {
		setResult(RESULT_OK);
		finish();
	}
	
	public void OnBtnClick(View v){
		 switch (v.getId()){
		 case R.id.lblPrevSubject:
		 case R.id.btnPrevSubject:
			 // Stops at the first group; the grid and subtitle change only when the index moves.
			 if (m_iCurSubject - 1 >=0){
			 	m_iCurSubject--;
				UpdateAnswers();
				SetSubTitle(m_iTape, m_cSide, m_iCurSubject);
			 }
			 break;
		 case R.id.lblNextSubject:
		 case R.id.btnNextSubject:
			 // Stops at the last row of answers.
			 if (m_iCurSubject+1 < this.m_aryaryAnswers.length){
			 	m_iCurSubject++;
				UpdateAnswers();
				SetSubTitle(m_iTape, m_cSide, m_iCurSubject);
			 }
			 break;
		 }
	 }
	 
	CPlayThread m_playThread;
	class CPlayThread extends Thread{
		int m_iStartPosition, m_iEndPosition;
		public CPlayThread(int iStartPosition, int iEndPosition){
			m_iStartPosition = iStartPosition;
			m_iEndPosition = iEndPosition;
		}
		
		/**
		 * volatile so that a Stop made on the UI thread is seen by this thread's polling loop.
		 */
		volatile boolean m_bStop = false;
		public void Stop(){
			m_bStop = true;
		}
		
		 @Override
		 public void run() {
			 Log.d("my", "start play answer subject:from "+m_iStartPosition +" to " + m_iEndPosition);
			 
			 MediaPlayer player = new MediaPlayer();
			try {
				player.reset();
				// The file is chosen from m_iCurSubject as read when the thread runs, not when the
				// thread was created.
				String fileName = m_app.GetDownloadCountFullFileName(m_iGrade, m_iTerm, m_iTape, m_cSide, m_iCurSubject);
				Log.d("my", fileName);
				player.setDataSource(fileName);
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
				return;
			}
			 // The seek happens after start, so playback begins at the answer's offset.
			 player.seekTo(m_iStartPosition);
			 while (m_bStop == false){
				 // The 500 ms lead ends each clip early: with an end of 12000 the loop breaks once
				 // the position reaches 11500.
				 int iCurPosition = player.getCurrentPosition() + 500;
				 if (iCurPosition >= player.getDuration() || (m_iEndPosition != -1 && iCurPosition >= m_iEndPosition))
					 break;
				 // Polls every 10 ms, which also bounds how quickly a Stop takes effect.
				 SystemClock.sleep(10);
			 }
			 player.stop();
			 player.release();
		 }
	 }

	@Override
	protected void OnBeforeBack() {
		
	}
}
