/*
 * Runs a dictation screen that plays recorded words one by one so a pupil can write them down.
 * LoadZhWords fills m_words from a downloaded text file, grouped by class. The user picks a class
 * range and then, in a chooser activity, the words. onActivityResult stores that choice in
 * m_aryarySelected and raises m_bNeedResetPlayWords, and the play button then calls Reset before
 * the first PlayNext so the playback thread gets the flattened word list. CThreadPlay and
 * CThreadCheck never touch views; they post messages to m_handler, which updates icons, labels and
 * layouts on the UI thread. The class range, play mode and speed are saved in onDestroy and
 * restored in onCreate.
 */
package com.hw.Pupil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CZhWords;
import com.hw.Pupil.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListenWriteZhActivity extends BaseActivity {
	/**
	 * Message codes handled by m_handler: play_status_change carries an enmStatus in obj,
	 * subject_change a 1-based question number in arg1, and flash_running_status a counter in
	 * arg1.
	 */
	public static final int MSG_what_subject_change=1;
	public static final int MSG_what_clear_answer_pw=2;
	public static final int MSG_what_reset_class_select_layout=3;
	public static final int MSG_what_play_status_change=0;
	public static final int MSG_what_flash_running_status=4;
	
	
	/**
	 * Button state shown by ChangeStatus; the playback thread keeps its own finer state in
	 * enmPlayStatus.
	 */
	enum enmStatus
	{
		stop,
		running,
		pause,
	}
	
	
	/**
	 * Request code for the word chooser; onActivityResult reads the selection only when the result
	 * arrives under this code.
	 */
	public static final int ID=1503011237;
	/**
	 * One row per class from the start class to the end class, so row i belongs to
	 * m_words[start+i]; null means nothing is chosen, and Play and answer checking then refuse to
	 * go on.
	 */
	boolean [][] m_aryarySelected;
	public static final String CLASSES="classes";
	public static final String WORDS="words";
	
	
	/**
	 * Stays null unless LoadZhWords parses the file; holds one entry per run of lines sharing a
	 * class, in file order.
	 */
	CZhWords[] m_words=null;
	CThreadCheck m_resetClassSelect=null;
	/**
	 * True: after each word the thread waits for the play button. False: the next word plays after
	 * a timed gap taken from m_speed.
	 */
	boolean m_bPlayByWord=true;
	int m_iGrade;
	int m_iTerm;
	CThreadPlay m_threadPlay=new CThreadPlay();
	MediaPlayer m_enderMusicPlayer=null;
	
	/**
	 * State of CThreadPlay; waittingUserInput is entered only in by-word mode, and readyToPlayNext
	 * is set by PlayNext and consumed on the thread's next tick.
	 */
	enum enmPlayStatus
	{
		paused,
		running,
		waittingUserInput,
		readyToPlayNext,		
		waittingTimeElapse,
	}
	
	/**
	 * toInt gives the value saved in preferences; gaps in continuous mode are 20 s for low, 5 s
	 * for high and 10 s otherwise.
	 */
	enum enmSpeed
	{
		low{ public int toInt() {return 0;}},
		middle{ public int toInt() {return 1;}},
		high{ public int toInt() {return 2;}};
		
		public abstract int toInt();
		
		/**
		 * Overloads the built-in valueOf(String); any int other than 0 or 2 maps to middle, so a
		 * saved 5 becomes middle.
		 */
		public static enmSpeed valueOf(int v)
		{
			return v==0?low:(v==2?high:middle);
		}
		
	}
	
	/**
	 * Raised when a new selection arrives and cleared by the play button after Reset rebuilds the
	 * play list.
	 */
	boolean m_bNeedResetPlayWords=false;
	
	/**
	 * Position of one chosen word: classIdx indexes m_words directly, wordIdx indexes that class's
	 * word and mp3 arrays.
	 */
	class CSelectedWord
	{
		public int classIdx;
		public int wordIdx;
		
		public CSelectedWord(int i, int j) {
			classIdx=i;
			wordIdx=j;
		}
	}
	
	// Posts m_iWhat to the handler once the time span has elapsed, unless quit before
	class CThreadCheck extends Thread
	{
		long m_iStartTime;
		boolean m_bQuit=false;
		int m_iWhat;
		int m_iTimeSpan;
		
		public CThreadCheck(int what, int timespan)
		{
			m_iWhat=what;
			m_iTimeSpan=timespan;
		}
		
		public void Quit()
		{
			this.m_bQuit=true;
		}
		
		public void SetTime()
		{
			m_iStartTime=System.currentTimeMillis();
		}
		
		@Override
		public void run() {
			long lStart=System.currentTimeMillis();
			// Polls every 10 ms, so Quit takes effect within about one sleep; a 5000 ms span makes
			// about 500 checks.
			while(!this.m_bQuit&&System.currentTimeMillis()-lStart<m_iTimeSpan)
			{
				SystemClock.sleep(10);
			}
			
			// Checked again so a Quit that lands during the last sleep still suppresses the
			// message.
			if(!this.m_bQuit)
			{
				Message msg=new Message();
				msg.what=m_iWhat;
				m_handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Single long-lived thread started in onCreate that ticks about every 100 ms until Quit. The
	 * UI thread steers it only by changing fields through Reset, PlayNext, Pause, Stop and Replay,
	 * and the loop reacts on its next tick.
	 */
	class CThreadPlay extends Thread
	{
		CSelectedWord[] m_aryFiles;
		enmPlayStatus playStatus=enmPlayStatus.paused;
		boolean m_bQuit=false;
		boolean m_bIsPaused=true;
		/**
		 * Index of the next word to play; right after word k (0-based) starts it holds k+1, which
		 * is the 1-based question number shown.
		 */
		int m_iCurWordIdx=0;
		int iSingleWordPlayPosition=0;
		/**
		 * -1 means nothing has played since the last stop, so the next running tick plays a file
		 * at once instead of waiting for an end.
		 */
		int iCurWordDuration=-1;
		
		public enmPlayStatus GetStatus()
		{
			return this.playStatus;
		}
		public void Quit()
		{
			this.m_bQuit=true;
		}
		/**
		 * Finds the start class by matching its label text against ClassIdx, then flattens the
		 * selection in row-major order. Example: start class at index 3, row 0 has words 1 and 4,
		 * row 1 has word 0 gives (3,1), (3,4), (4,0).
		 */
		public void Reset()
		{
			String strClass=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
			int iStartClass;
			for(iStartClass=0;iStartClass<m_words.length;++iStartClass)
			{
				if(m_words[iStartClass].ClassIdx.equals(strClass))
					break;
			}
			
			List<CSelectedWord> lst=new ArrayList<CSelectedWord>();
			for(int i=0;i<m_aryarySelected.length;++i)
			{
				for(int j=0;j<m_aryarySelected[i].length;++ j)
				{
					if(m_aryarySelected[i][j])
					{
						lst.add(new CSelectedWord(iStartClass+i, j));
					}
				}
			}
			
			this.m_aryFiles=lst.toArray(new CSelectedWord[lst.size()]);
			m_iCurWordIdx=0;
		}
		/**
		 * Steps m_iCurWordIdx back so the word just played is the next one played. Example: after
		 * question 5 the index is 5, it becomes 4, the label reads question 5, and m_aryFiles[4]
		 * plays again. A press within 200 ms of the previous press steps back one extra word. In
		 * continuous mode the 300 ms deadline makes the loop play it shortly; in by-word mode it
		 * plays when PlayNext is pressed.
		 */
		public void Replay()
		{
			if((System.currentTimeMillis()-this.m_lLastChangeReplay)<200)
			{
				if(this.m_iCurWordIdx>0)
					--this.m_iCurWordIdx;
			}
			this.m_lLastChangeReplay=System.currentTimeMillis();
			
			if(this.m_iCurWordIdx>0)
				--this.m_iCurWordIdx;
			
			m_iWaittingTimeSpan=System.currentTimeMillis()+300;
			
			OnChangedSubject(m_iCurWordIdx+1);
		}
		
		/**
		 * Called from the play thread; the handler applies ChangeStatus on the UI thread.
		 */
		void SendStatusChangeMsg(enmStatus status)
		{
			Message msg=new Message();
			msg.what=MSG_what_play_status_change;
			msg.obj=status;
			m_handler.sendMessage(msg);
		}
		
		int iFlashStatus=0;
		/**
		 * Each call increments the counter, so arg1 parity alternates and the handler swaps
		 * between two pause icons; the loop calls this every fifth tick, about every 500 ms.
		 */
		void SendFlashRunningStatusMsg()
		{
			Message msg=new Message();
			msg.what=MSG_what_flash_running_status;
			msg.arg1=iFlashStatus++;
			m_handler.sendMessage(msg);
		}
		
		/**
		 * Runs on the UI thread, so it calls ChangeStatus directly. From waittingUserInput it only
		 * flags readyToPlayNext for the loop; from paused it releases the idle loop. Other states
		 * are ignored.
		 */
		void PlayNext()
		{			
			switch(this.playStatus)
			{
				case waittingUserInput:
					this.playStatus=enmPlayStatus.readyToPlayNext;
					ChangeStatus(enmStatus.running);
					break;
				case paused:
					this.m_bIsPaused=false;
					this.playStatus=enmPlayStatus.running;
					ChangeStatus(enmStatus.running);
					break;
			}
		}
		
		/**
		 * Callers pass false when the icon is set another way, as in OnClassRangeChanged, or when
		 * a stop message was just sent at the end of the list.
		 */
		void Pause(boolean sendStatusMsg)
		{
			this.m_bIsPaused=true;
			this.playStatus=enmPlayStatus.paused;
			
			if(sendStatusMsg)
				SendStatusChangeMsg(enmStatus.pause);
			
		}
		/**
		 * Rewinds to the first word with duration -1, so the next start plays question 1 at once.
		 * The stop message clears the question label and the subject message queued after it sets
		 * question 1; the handler runs them in this order. In continuous mode a pending gap
		 * deadline is dropped.
		 */
		void Stop()
		{
			this.m_bIsPaused=true;
			this.playStatus=enmPlayStatus.paused;
			SendStatusChangeMsg(enmStatus.stop);
			m_iCurWordIdx=0;
			iCurWordDuration=-1;
			
			OnChangedSubject(1);
			
			if(!m_bPlayByWord)
			{
				m_iWaittingTimeSpan=0;
			}
		}
		
		
		void OnChangedSubject(int subject)
		{
			Message msg=new Message();
			msg.what=MSG_what_subject_change;
			msg.arg1=subject;
			m_handler.sendMessage(msg);
		}
		
		/**
		 * Absolute deadline in System.currentTimeMillis() terms; 0 means no gap has started.
		 */
		long m_iWaittingTimeSpan=0;
		long m_lLastChangeReplay=0;
		/**
		 * One MediaPlayer, created on this thread, is reused for every word through reset and
		 * released once the loop ends.
		 */
		@Override
		public void run() {
			
			MediaPlayer player=new MediaPlayer();
			int iTimesFlash=0;
			
			m_iWaittingTimeSpan=0;
			while(!this.m_bQuit)
			{
				if(this.m_bIsPaused)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				boolean bNeedPlayFile=false;
				
				
				if(this.iCurWordDuration==-1)
				{
					bNeedPlayFile=true;
				}
				else 
				{
					// A word counts as finished once the sampled position is within 100 ms of its
					// duration, since the position is only read once per 100 ms tick. Example: a
					// 1500 ms word counts as finished at 1400 ms or later.
					if(iSingleWordPlayPosition+100>=iCurWordDuration)
					{
						// All chosen words are done: the end sound plays and the list rewinds.
						// Pause gets false because the stop message was just sent.
						if(m_iCurWordIdx>=m_aryFiles.length)
						{
							Log.d("my","play ender voice");
							m_enderMusicPlayer.start();
							
							this.SendStatusChangeMsg(enmStatus.stop);
							
							m_iCurWordIdx=0;
							iCurWordDuration=-1;
							this.Pause(false);
							
							continue;

						}
						else if(m_bPlayByWord)
						{
							boolean bSleepReturn=false;
							
							// The first tick after a word ends takes the default branch: pause
							// icon, waiting state, and the label shows the next question number.
							// Later ticks idle in waittingUserInput until PlayNext sets
							// readyToPlayNext.
							switch(this.playStatus)
							{
								case waittingUserInput:
									bSleepReturn=true;
									break;
								case readyToPlayNext:
									bNeedPlayFile=true;
									this.playStatus=enmPlayStatus.running;
									break;
								default:
									SendStatusChangeMsg(enmStatus.pause);
									this.playStatus=enmPlayStatus.waittingUserInput;
									
									OnChangedSubject(m_iCurWordIdx+1);
									bSleepReturn=true;
									break;
							}
							
							if(bSleepReturn)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
						}
						else
						{
							// The first tick after a word ends sets the deadline, and later ticks
							// compare against it. Example: with high speed a word ending at time t
							// is followed by the next one at t+5000 ms, within one tick.
							if(m_iWaittingTimeSpan==0)
							{
								SendStatusChangeMsg(enmStatus.running);
								this.playStatus=enmPlayStatus.running;
								
								switch (m_speed) {
								case low:
									m_iWaittingTimeSpan=System.currentTimeMillis()+20*1000;
									break;
								case high:
									m_iWaittingTimeSpan=System.currentTimeMillis()+5*1000;
									break;

								default:
									m_iWaittingTimeSpan=System.currentTimeMillis()+10*1000;
									break;
								}
							}
							else
							{
								if(System.currentTimeMillis()>=m_iWaittingTimeSpan)
								{
									m_iWaittingTimeSpan=0;
									bNeedPlayFile=true;
								}
							}
						}
					}
				}
				
				if(bNeedPlayFile)
				{
					// The post-increment plays the current entry and advances, so the label set
					// after start shows the number of the word now playing.
					CSelectedWord sw=m_aryFiles[m_iCurWordIdx++];
					String strFile=m_words[sw.classIdx].GetFullFileName(m_app,m_iGrade,m_iTerm,sw.wordIdx);
					Log.d("my",strFile);
					
					SendStatusChangeMsg(enmStatus.running);
					
					try {
						player.reset();
						player.setDataSource(strFile);
						player.prepare();
					} catch (IOException e) {
						// The player is kept for the next play; the list stops as Stop does.
						e.printStackTrace();
						this.Stop();
						continue;
					}
					// Duration is read after prepare; the position is reset so the end check does
					// not use the previous word's position.
					iCurWordDuration=player.getDuration();
					iSingleWordPlayPosition=0;
					player.start();
					
					OnChangedSubject(m_iCurWordIdx);
				}
				 
				// Sampled on every unpaused tick, including waits, so the end check keeps seeing
				// the finished word's position until a new file starts.
				iSingleWordPlayPosition=player.getCurrentPosition();
				
				
				++iTimesFlash;
				if(iTimesFlash>=5)
				{
					iTimesFlash=0;
					SendFlashRunningStatusMsg();
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Reached only after Quit; the final stop message resets the button for any remaining
			// UI.
			if(player!=null)
				player.release();
			SendStatusChangeMsg(enmStatus.stop);
		}
		
	}
	
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; both worker threads
	 * send to it and never touch views themselves.
	 */
	Handler m_handler=new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case MSG_what_subject_change:
					((TextView)findViewById(R.id.lblCurSubject)).setText("第"+String.valueOf(msg.arg1)+"题");
					break;
				case MSG_what_clear_answer_pw:
					((EditText)findViewById(R.id.tbPw)).setText("");
					break;
				case MSG_what_reset_class_select_layout:
					// Posted by the 5 s CThreadCheck started from lytSelected, returning from the
					// class picker to the summary.
					findViewById(R.id.lytSelectClass).setVisibility(View.GONE);
					findViewById(R.id.lytSelected).setVisibility(View.VISIBLE);
					break;
				case MSG_what_play_status_change:
					ChangeStatus((enmStatus)msg.obj);
					break;
				case MSG_what_flash_running_status:
					((ImageButton)findViewById(R.id.btnPlay)).setImageResource(msg.arg1%2==0?R.drawable.pause:R.drawable.pause_1);
					break;
			}
			
			super.handleMessage(msg);
		};
	};

	@Override
	protected int GetContentViewId() {
		return R.layout.listen_write_zh;
	}
	
	@Override
	protected void OnBeforeBack() {
		
	}

	/**
	 * The playback thread starts here before any words load; it idles in 100 ms sleeps until
	 * PlayNext. Grade and term come from the logged-in user, otherwise from shared preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		this.m_bShowBackButton=true;
		this.m_bShowSettingButton=true;
		
		super.onCreate(savedInstanceState);
		
		m_enderMusicPlayer=MediaPlayer.create(this, R.raw.end);
		
		m_threadPlay.start();
		
		
		if(m_app.IsLogin())
		{
			m_iGrade=m_app.UserInfo.GradeTerm.Grade;
			m_iTerm=m_app.UserInfo.GradeTerm.Term;
			
			String str=Common.ConvertNum2Zh(m_app.UserInfo.GradeTerm.Grade)+"年级第"+Common.
					ConvertNum2Zh(m_app.UserInfo.GradeTerm.Term)+"学期语文生词";
			((TextView)this.findViewById(R.id.lblTitle)).setText(str);
		}
		else
		{
			SharedPreferences sf=m_app.GetSharedPreferences();
			
			CGradeTerm gt=Common.GetTrivialGradeTerm(sf);
			m_iGrade=gt.Grade;
			m_iTerm=gt.Term;
			
			String str=Common.ConvertNum2Zh(gt.Grade)+"年级第"+Common.
					ConvertNum2Zh(gt.Term)+"学期语文生词";
			((TextView)this.findViewById(R.id.lblTitle)).setText(str);
		}
		
		// The screen opens on the class picker; the password box stays disabled until words are
		// chosen while logged in.
		this.findViewById(R.id.lytSelected).setVisibility(View.GONE);
		this.findViewById(R.id.lytSelectClass).setVisibility(View.VISIBLE);
		
		this.findViewById(R.id.tbPw).setEnabled(false);
		
		
		String strDir=m_app.GetDownloadZhWriteFullDir(m_iGrade, m_iTerm);
		File f=new File(strDir);
		// Words and saved settings load only when the download directory exists; otherwise m_words
		// stays null and the settings block is skipped.
		if(f.exists())
		{
			LoadZhWords(m_iGrade, m_iTerm);
			
			
			
			if(null!=m_words)
			{
				SharedPreferences sf=m_app.GetSharedPreferences();
				
				String classFrom=sf.getString(ListenWriteZhActivity.class.toString()+"classFrom",null);
				String classTo=sf.getString(ListenWriteZhActivity.class.toString()+"classTo",null);
				
				// With no saved range, both ends default to the first class in the file.
				if(classFrom==null||classTo==null)
				{
					classFrom=m_words[0].ClassIdx;
					classTo=classFrom;						
				}
				
				((TextView)findViewById(R.id.lblClassStart)).setText(classFrom);
				((TextView)findViewById(R.id.lblClassEnd)).setText(classTo);
				
				m_bPlayByWord=sf.getBoolean(ListenWriteZhActivity.class.toString()+"byWord",true);
				((RadioButton)findViewById(R.id.rbtnPlayByWord)).setChecked(m_bPlayByWord);
				((RadioButton)findViewById(R.id.rbtnPlayContinue)).setChecked(!m_bPlayByWord);
				
				// A missing speed defaults to 1, which is middle.
				int speed=sf.getInt(ListenWriteZhActivity.class.toString()+"playSpeed",1);
				SetSpeedUI(speed);
			}
		}
	}
	
	/**
	 * Touches views, so it must run on the UI thread; the play thread reaches it through
	 * MSG_what_play_status_change.
	 */
	void ChangeStatus(enmStatus status) {
		
		switch(status)
		{
			case running:
				((ImageButton)findViewById(R.id.btnPlay)).setImageResource(R.drawable.pause);
				break;
			case stop:
			{
				((ImageButton)findViewById(R.id.btnPlay)).setImageResource(R.drawable.play);
				((TextView)findViewById(R.id.lblCurSubject)).setText("");
				break;
			}
			case pause:
				((ImageButton)findViewById(R.id.btnPlay)).setImageResource(R.drawable.continue_play);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		this.findViewById(R.id.tbPw).clearFocus();
		this.findViewById(R.id.btnPlay).requestFocus();
	}
	
	@Override
	protected void onDestroy() {
		// The class range, play mode and speed are read back in onCreate.
		if(null!=m_words)
		{
			SharedPreferences.Editor editor=m_app.GetSharedPreferences().edit();
			editor.putString(ListenWriteZhActivity.class.toString()+"classFrom",GetStartClass());
			editor.putString(ListenWriteZhActivity.class.toString()+"classTo",GetEndClass());
			editor.putBoolean(ListenWriteZhActivity.class.toString()+"byWord",m_bPlayByWord);
			editor.putInt(ListenWriteZhActivity.class.toString()+"playSpeed",m_speed.toInt());
			editor.commit();
		}
		// The play loop sees Quit within one tick, exits, and releases its player.
		m_threadPlay.Quit();
		super.onDestroy();
	}
	
	/**
	 * The class range changed, by a picker or an arrow: the fall-back to the summary is cancelled,
	 * and the old selection rows, tied to the old class range, are dropped and playback is halted;
	 * the stop icon is set here, so Pause sends no message of its own.
	 */
	void OnClassRangeChanged()
	{
		if(m_resetClassSelect!=null)
			m_resetClassSelect.Quit();
		EnableChooseUnknownWordsButton(true);
		m_aryarySelected=null;
		if(m_threadPlay!=null)
			m_threadPlay.Pause(false);
		ChangeStatus(enmStatus.stop);
		if(m_app.IsLogin())
			findViewById(R.id.tbPw).setEnabled(false);
	}
	
	/**
	 * Disabled once a selection is stored and re-enabled by OnClassRangeChanged; the text color
	 * follows the state.
	 */
	void EnableChooseUnknownWordsButton(boolean v)
	{
		Button btn=(Button)findViewById(R.id.btnChooseUnknownWords);
		
		btn.setEnabled(v);
		
		btn.setTextColor(v?getResources().getColor(R.color.foreground):
							getResources().getColor(R.color.text_disabled));
	}
	
	/**
	 * Only RE_OK under request ID is handled; other results leave the earlier state. The chooser
	 * returns SELECTED_COUNT rows, each a boolean array under SELECTED+i, and true entries are
	 * counted: rows [T,F,T] and [F,T] give 3. The reset flag makes the next Play rebuild the list,
	 * and the password box opens only for a logged-in user with at least one word.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case ID:
				switch(resultCode)
				{
					case ListenWriteZhChooseWordsActivity.RE_OK:
					{
						int iCount=0;
						int iClassCount=data.getIntExtra(ListenWriteZhChooseWordsActivity.SELECTED_COUNT, 0);
						
						this.m_aryarySelected=new boolean[iClassCount][];
						
						for(int i=0;i<m_aryarySelected.length;++i)
						{
							m_aryarySelected[i]=data.getBooleanArrayExtra(ListenWriteZhChooseWordsActivity.SELECTED+i);
							for(int j=0;j<m_aryarySelected[i].length;++j)
							{
								if(m_aryarySelected[i][j])
									++iCount;
							}
						}
						
						
						EnableChooseUnknownWordsButton(false);
						
						findViewById(R.id.lytSelectClass).setVisibility(View.GONE);
						findViewById(R.id.lytSelected).setVisibility(View.VISIBLE);
						
						String strStartClass = GetStartClass();
						String strEndClass=GetEndClass();
						

						((TextView)this.findViewById(R.id.lblSelectedClassText)).setText("已选第 "+strStartClass+"~"+strEndClass+" 课 ");
						
						((TextView)this.findViewById(R.id.lblSelectedWordCount)).setText(String.valueOf(iCount));
						
						m_bNeedResetPlayWords=true;
						
						if(iCount>0&&m_app.IsLogin())
						{
							findViewById(R.id.tbPw).setEnabled(true);
						}
						
						break;
					}
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The two labels are the only record of the class range; every lookup by class reads them.
	 */
	String GetStartClass()
	{
		return ((TextView)findViewById(R.id.lblClassStart)).getText().toString();
	}
	
	String GetEndClass()
	{
		return ((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
	}
	
	public void OnBtnClick(View v)
	{
		Intent it;
		
		switch(v.getId())
		{
			// Checking answers needs login and the account password. The box is cleared before the
			// comparison, so a wrong entry must be typed again.
			case R.id.btnCheckAns:
			{
				if(!m_app.IsLogin())
				{
					Common.SetupPopMsgDlg(this, this, "登录后才能检查答案", true, "消息提示",true,null, true, true);
					return;
				}
				else
				{
					EditText tbPw=(EditText)findViewById(R.id.tbPw);
					String strInputPw=tbPw.getText().toString();
					
					tbPw.setText("");
					
					if(!strInputPw.equals(m_app.UserInfo.Pw))
					{
						Common.SetupPopMsgDlg(this, this, "请输入正确的密码", true, null, true, "确定", false, false);
						return;
					}
				}
				
				// A changed class range drops the chosen words; answers need them as play does.
				if(this.m_aryarySelected==null)
				{
					Toast.makeText(ListenWriteZhActivity.this, "请先选择生词", Toast.LENGTH_SHORT).show();
					return;
				}
			
				// Playback is rewound to question 1 before the answer screen opens.
				if(this.m_threadPlay!=null)
					this.m_threadPlay.Stop();
				
				String strClass=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
				int iStartClass;
				for(iStartClass=0;iStartClass<m_words.length;++iStartClass)
				{
					if(m_words[iStartClass].ClassIdx.equals(strClass))
						break;
				}
				
				it=new Intent(this,ListenWriteZhAnswerActivity.class);
				
				// Words and mp3 names are gathered in the same row-major order as Reset, so answer
				// i matches question i+1.
				List<String> lst=new ArrayList<String>();
				List<String> lstFiles=new ArrayList<String>();
				for(int i=0;i<m_aryarySelected.length;++i)
				{
					for(int j=0;j<m_aryarySelected[i].length;++ j)
					{
						if(m_aryarySelected[i][j])
						{
							lst.add(m_words[iStartClass+i].Words[j]);
							lstFiles.add(m_words[iStartClass+i].Mp3Files[j]);
						}
					}
				}
				
				
				it.putExtra(ListenWriteZhAnswerActivity.WORDS,lst.toArray(new String[lst.size()]));
				it.putExtra(ListenWriteZhAnswerActivity.FILES,lstFiles.toArray(new String[lstFiles.size()]));
				// Grade and term come from UserInfo, which the login check above requires.
				it.putExtra(ListenWriteZhAnswerActivity.GRADE,m_app.UserInfo.GradeTerm.Grade);
				it.putExtra(ListenWriteZhAnswerActivity.TERM,m_app.UserInfo.GradeTerm.Term);
				it.putExtra(ListenWriteZhAnswerActivity.CLASS_FROM, ((TextView)findViewById(R.id.lblClassStart)).getText().toString());
				it.putExtra(ListenWriteZhAnswerActivity.CLASS_TO, ((TextView)findViewById(R.id.lblClassEnd)).getText().toString());
				
				startActivityForResult(it, ListenWriteZhAnswerActivity.ID);
				break;
			}
			// Toggles playback: running pauses and sends the pause icon; waiting or paused goes
			// through PlayNext; readyToPlayNext is ignored until the thread consumes it.
			case R.id.btnPlay:
				
				if(this.m_aryarySelected==null)
				{
					Toast.makeText(ListenWriteZhActivity.this, "请先选择生词", Toast.LENGTH_SHORT).show();
					break;
				}
				
				if(m_bNeedResetPlayWords)
				{
					m_threadPlay.Reset();
					m_bNeedResetPlayWords=false;
				}
				
				{
					switch(m_threadPlay.GetStatus())
					{
						case running:
							this.m_threadPlay.Pause(true);
							break;
						case waittingUserInput:
						case paused:
							m_threadPlay.PlayNext();
							break;
					}
				}
				break;
			case R.id.btnReplayCurrentSubject:
			{
				m_threadPlay.Replay();
				break;
			}
			// Moves the start one class earlier; at the first class nothing changes and
			// OnClassRangeChanged is not called.
			case R.id.btnTopStart:
			{
				String valSel=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
				for(int i=0;i<m_words.length;++i)
				{
					if(m_words[i].ClassIdx.equals(valSel)&&i>0)
					{
						((TextView)findViewById(R.id.lblClassStart)).setText(m_words[i-1].ClassIdx);
						
						valSel=((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
						// If the end lies before the new start, the end is pulled to the new start
						// so the range never inverts.
						for(int j=0;j<i-1;++j)
						{
							if(m_words[j].ClassIdx.equals(valSel))
							{
								((TextView)findViewById(R.id.lblClassEnd)).setText(m_words[i-1].ClassIdx);
								break;
							}
						}
						OnClassRangeChanged();
						break;
					}
				}
				break;
			}
			case R.id.lblClassStart:
			case R.id.lblClassEnd:
			{
				// Cancels a pending return to the summary layout while the picker dialog is open.
				if(m_resetClassSelect!=null)
					m_resetClassSelect.Quit();
				
				final TextView tvCur=(TextView) v;
				
				{
					
					int iCurSelectedIdx=0;
					
					List<String> lst=new ArrayList<String>();
					for(int i=0;i<this.m_words.length;++i)
					{
						lst.add(m_words[i].ClassIdx);
						if(m_words[i].ClassIdx.equals(tvCur.getText().toString()))
						{
							iCurSelectedIdx=i;
						}
					}
					
					final String[] datas=lst.toArray(new String[lst.size()]);
					
					// The list passes a null item listener; the OK handler reads the checked
					// position from the dialog's ListView instead.
					new AlertDialog.Builder(m_ctx)
					.setTitle("选择课目")
					.setSingleChoiceItems(datas, iCurSelectedIdx, null)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							
							int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
							
							
							tvCur.setText(datas[selectedPosition]);
							
							String s=datas[selectedPosition];
							
							TextView tvOther;
							if(tvCur.getId()==R.id.lblClassStart)
							{
								tvOther=(TextView)findViewById(R.id.lblClassEnd);	
							}
							else
							{
								tvOther=(TextView)findViewById(R.id.lblClassStart);
							}
							String strOther=tvOther.getText().toString();
							
							int iOtherSelectionPosi;
							
							for(iOtherSelectionPosi=0;iOtherSelectionPosi<datas.length;iOtherSelectionPosi++)
							{
								if(datas[iOtherSelectionPosi].equals(strOther))
									break;
							}
							
							// Moving one end past the other drags the other along. Example: start
							// 3, end 5, choosing start 7 sets end to 7.
							if(tvCur.getId()==R.id.lblClassStart)
							{
								if(iOtherSelectionPosi<selectedPosition)
								{
									tvOther.setText(datas[selectedPosition]);
								}
							}
							else
							{
								if(iOtherSelectionPosi>selectedPosition)
								{
									tvOther.setText(datas[selectedPosition]);
								}
							}
							
							OnClassRangeChanged();
						}
					})
					.setNegativeButton("取消",null).show();
				}
				break;
			}
		
			// Moves the start one class later. Example: start and end both at index 2 become index
			// 3, since the inner loop finds the end before the new start.
			case R.id.btnBottomStart:
			{
				String valSel=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
				for(int i=0;i<m_words.length;++i)
				{
					if(m_words[i].ClassIdx.equals(valSel)&&i+1<m_words.length)
					{
						((TextView)findViewById(R.id.lblClassStart)).setText(m_words[i+1].ClassIdx);
						
						valSel=((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
						for(int j=0;j<i+1;++j)
						{
							if(m_words[j].ClassIdx.equals(valSel))
							{
								((TextView)findViewById(R.id.lblClassEnd)).setText(m_words[i+1].ClassIdx);
								break;
							}
						}
						OnClassRangeChanged();
						break;
					}
				}
				break;
			}
			// Moves the end one class earlier. Example: start and end both at index 4 become index
			// 3, because the start is found at or after the new end.
			case R.id.btnTopEnd:
			{
				String valSel=((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
				for(int i=0;i<m_words.length;++i)
				{
					if(m_words[i].ClassIdx.equals(valSel)&&i>0)
					{
						((TextView)findViewById(R.id.lblClassEnd)).setText(m_words[i-1].ClassIdx);
						
						valSel=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
						for(int j=i-1;j<m_words.length;++j)
						{
							if(m_words[j].ClassIdx.equals(valSel))
							{
								((TextView)findViewById(R.id.lblClassStart)).setText(m_words[i-1].ClassIdx);
								break;
							}
						}
						OnClassRangeChanged();
						break;
					}
				}
				break;
			}
			// Moves the end one class later; at the last class nothing changes.
			case R.id.btnBottomEnd:
			{
				String valSel=((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
				for(int i=0;i<m_words.length;++i)
				{
					if(m_words[i].ClassIdx.equals(valSel)&&i+1<m_words.length)
					{
						((TextView)findViewById(R.id.lblClassEnd)).setText(m_words[i+1].ClassIdx);
						
						valSel=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
						for(int j=i+1;j<m_words.length;++j)
						{
							if(m_words[j].ClassIdx.equals(valSel))
							{
								((TextView)findViewById(R.id.lblClassStart)).setText(m_words[i+1].ClassIdx);
								break;
							}
						}
						OnClassRangeChanged();
						break;
					}
				}
				break;
			}
			// Tapping the summary reopens the picker, and a 5 s CThreadCheck switches back unless
			// a range change or a picker tap cancels it first.
			case R.id.lytSelected:
				v.setVisibility(View.GONE);
				findViewById(R.id.lytSelectClass).setVisibility(View.VISIBLE);
				
				if(m_resetClassSelect!=null)
					m_resetClassSelect.Quit();
				m_resetClassSelect=new CThreadCheck(MSG_what_reset_class_select_layout,5000);
				m_resetClassSelect.start();
				
				break;
			// The end class is searched from the start position onward, so the range has at least
			// one class. Example: start at index 2 and end at 4 send 3 class names and 3 word
			// arrays. The chooser's rows line up with these, which is why row i of
			// m_aryarySelected maps to m_words[start+i].
			case R.id.btnChooseUnknownWords:
			{
				
				String strClass=((TextView)findViewById(R.id.lblClassStart)).getText().toString();
				int iStartFrom;
				for(iStartFrom=0;iStartFrom<m_words.length;++iStartFrom)
				{
					if(m_words[iStartFrom].ClassIdx.equals(strClass))
					{
						break;
					}
				}
				
				strClass=((TextView)findViewById(R.id.lblClassEnd)).getText().toString();
				int iStartTo;
				for(iStartTo=iStartFrom;iStartTo<m_words.length;++iStartTo)
				{
					if(m_words[iStartTo].ClassIdx.equals(strClass))
					{
						break;
					}
				}
				
				String[] aryFromToClass=new String[iStartTo-iStartFrom+1];
				for(int i=0;i<aryFromToClass.length;++i)
				{
					aryFromToClass[i]=m_words[iStartFrom+i].ClassIdx;
				}
				
				
				Object[] aryWords=new Object[aryFromToClass.length];
				for(int i=0;i<aryWords.length;++i)
				{
					aryWords[i]=m_words[iStartFrom+i].Words;
				}
				
				it=new Intent(this,ListenWriteZhChooseWordsActivity.class);
				it.putExtra(CLASSES, aryFromToClass);
				it.putExtra(WORDS, aryWords);
				startActivityForResult(it, ID);
				
				break;
			}
			// Switching mode stops playback so the new mode starts from question 1.
			case R.id.rbtnPlayContinue:
			case R.id.rbtnPlayByWord:
				((RadioButton)findViewById(R.id.rbtnPlayByWord)).setChecked(v.getId()==R.id.rbtnPlayByWord);
				((RadioButton)findViewById(R.id.rbtnPlayContinue)).setChecked(v.getId()==R.id.rbtnPlayContinue);
				m_bPlayByWord=((RadioButton)findViewById(R.id.rbtnPlayByWord)).isChecked();
				
				m_threadPlay.Stop();
				break;
			// Speed is read only when a continuous gap starts, so a gap already running keeps its
			// deadline and playback is not stopped.
			case R.id.rbtnPlaySpeedL:
			case R.id.rbtnPlaySpeedM:
			case R.id.rbtnPlaySpeedH:
			{
				((RadioButton)findViewById(R.id.rbtnPlaySpeedL)).setChecked(v.getId()==R.id.rbtnPlaySpeedL);
				((RadioButton)findViewById(R.id.rbtnPlaySpeedM)).setChecked(v.getId()==R.id.rbtnPlaySpeedM);
				((RadioButton)findViewById(R.id.rbtnPlaySpeedH)).setChecked(v.getId()==R.id.rbtnPlaySpeedH);
				
				m_speed=v.getId()==R.id.rbtnPlaySpeedL?enmSpeed.low:(v.getId()==R.id.rbtnPlaySpeedM? enmSpeed.middle:enmSpeed.high);
				Log.d("my",m_speed.toString());
				break;
			}
		}
	}
	
	/**
	 * Reads the whole file as UTF-8 and splits it on CRLF, so a bare LF does not end a line.
	 * Consecutive lines with the same class form one CZhWords; a new class flushes the group, and
	 * the last group is flushed after the loop. Lines with fewer than four '&' are logged and
	 * skipped. Any exception leaves m_words as it was.
	 */
	void LoadZhWords(int grade,int term)
	{
		String strFile=m_app.GetDownloadResUnzipDir(grade, term)+"/file/"+grade+"-"+term+"-final.txt";
		Log.d("my","load config file from:"+strFile);
		
		File f=new File(strFile);
		if(!f.exists())
		{
			Log.d("my","the file NOT exist");
			return;
		}
		
		try
		{
			FileInputStream fis=new FileInputStream(f);
			// The buffer is sized from the file length and filled by a single read call.
			byte[] bytsContent=new byte[(int) f.length()];
			fis.read(bytsContent);
			fis.close();
			
			String content=new String(bytsContent,"UTF-8");
			
			
			
			ArrayList<CZhWords> lstWordsInfo=new ArrayList<CZhWords>();
			
			int iTotalLineIdx=0;
			
			String strLastClassIdx=null;
			ArrayList<String> lstWords=new ArrayList<String>();
			ArrayList<String> lstFiles=new ArrayList<String>();
			
			int lineIdx,idx,lineIdxE;
			idx=lineIdx=0;
			
			while(true)
			{
				String line;
				lineIdx=idx;
				if(lineIdx>=content.length())
					break;
				
				idx=content.indexOf("\r\n", lineIdx);
				if(idx==-1)
				{
					line=content.substring(lineIdx);
				}
				else
				{
					line=content.substring(lineIdx,idx);
				}
				
				if(line==null)
				{
					break;
				}
				
				lineIdx=0;
				
				// Line fields are separated by '&': class index, an unused field, the word, then the mp3 file
				lineIdx=line.indexOf('&',lineIdx);
				// Text before the first '&' is dropped.
				if(lineIdx!=-1)
				{
					lineIdxE=line.indexOf('&',lineIdx+1);
					if(lineIdxE!=-1)
					{
						String classIdx=line.substring(lineIdx+1, lineIdxE);
						
						lineIdx=lineIdxE+1;
						lineIdxE=line.indexOf('&',lineIdx);
						if(lineIdxE!=-1)
						{
							
							lineIdx=lineIdxE+1;
							lineIdxE=line.indexOf('&',lineIdx);
							if(lineIdxE!=-1)
							{
								String word=line.substring(lineIdx, lineIdxE);
								
								if(strLastClassIdx==null)
								{
									strLastClassIdx=classIdx;
								}
								String mp3file=line.substring(lineIdxE+1);
								
								// A class change flushes the finished group before the current
								// word is added, so the new class starts with this line.
								if(lstWords.size()>0&&(!strLastClassIdx.equals(classIdx)))
								{
									String[] aryWords=new String[lstWords.size()];
									lstWords.toArray(aryWords);		
									lstWords.clear();
									
									CZhWords w=new CZhWords();
									lstWordsInfo.add(w);
									
									w.ClassIdx=strLastClassIdx;
									w.StartIdx=iTotalLineIdx-aryWords.length;
									w.Words=aryWords;
									w.Mp3Files=lstFiles.toArray(new String[lstFiles.size()]);
									lstFiles.clear();
									
									
									strLastClassIdx=classIdx;
								}
								
								lstWords.add(word);
								lstFiles.add(mp3file);
							}
							else
							{
								Log.e("my","Invalid format.");
							}
						}
						else
						{
							Log.e("my","Invalid format.");
						}
					}
					else
					{
						Log.e("my","Invalid format.");
					}
				}
				else
				{
					Log.e("my","Invalid format.");
				}			
				
				// Malformed lines are counted too, so they shift the StartIdx of later groups.
				++iTotalLineIdx;
				
				if(idx==-1)
				{
					break;
				}
				
				// Skips the two CRLF characters to the next line's start.
				idx+=2;
			}
			
			
			if(lstWords.size()>0)
			{
				String[] aryWords=new String[lstWords.size()];
				lstWords.toArray(aryWords);	
				lstWords.clear();
				
				CZhWords w=new CZhWords();
				lstWordsInfo.add(w);
				
				w.ClassIdx=strLastClassIdx;
				w.StartIdx=iTotalLineIdx-aryWords.length;
				w.Words=aryWords;
				w.Mp3Files=lstFiles.toArray(new String[lstFiles.size()]);
			}
			
			this.m_words=new CZhWords[lstWordsInfo.size()];
			lstWordsInfo.toArray(this.m_words);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Set by SetSpeedUI when words load and by the speed buttons; the play thread reads it when a
	 * continuous gap starts.
	 */
	enmSpeed m_speed;
	
	/**
	 * Checks the radio button matching val; a value outside 0 to 2 leaves all three unchecked, but
	 * m_speed still becomes middle.
	 */
	void SetSpeedUI(int val)
	{
		((RadioButton)findViewById(R.id.rbtnPlaySpeedL)).setChecked(val==0);
		((RadioButton)findViewById(R.id.rbtnPlaySpeedM)).setChecked(val==1);
		((RadioButton)findViewById(R.id.rbtnPlaySpeedH)).setChecked(val==2);
		
		m_speed=enmSpeed.valueOf(val);
	}
}
