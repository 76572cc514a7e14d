/*
 * Plays a list of MP3 tracks on a worker thread, downloading each remote file on first use and
 * recording remote-to-local pairs in a per-screen map file. CThreadPlay polls its MediaPlayer
 * every 100 ms and reaches the UI only through messages to m_handler. The handler offers each
 * message to the subclass's OnHandleMessage first, otherwise updating the seek bar, time label,
 * play button and download dialog. The shared m_currentStatus steers the play button and seek bar.
 * The two mode flags decide whether the worker stops, repeats or advances at a track's end, and
 * are saved per subclass in shared preferences.
 */
package com.hw.Pupil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.DownloadFile;
import com.hw.Pupil.util.IOKCancelDlgClosed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public abstract class BaseSimplePlayerActivity extends BaseActivity implements IOKCancelDlgClosed {
	/**
	 * Message codes sent by the worker to m_handler; a subclass may consume any of them in
	 * OnHandleMessage.
	 */
	public static final int MSG_what_play_status_changed = 0;
	public static final int MSG_what_play_upd_seekbar = 1;
	public static final int MSG_what_play_upd_sing = 2;
	public static final int MSG_what_dwn_file = 3;
	public static final int MSG_what_dwn_file_fin = 4;
	public static final int MSG_what_flash_status = 5;
	
	/**
	 * The worker treats a null result as the end of the list.
	 */
	protected abstract String GetMp3File(int singIdx);
	protected abstract void OnItemClick(int itemIdx);
	protected abstract boolean OnHandleMessage(Message msg);
	protected abstract void LoadList();
	protected abstract String GetName();
	
	enum enmStatus {stop, running, downloadingFile,pause}
	
	/**
	 * Set on the UI thread by status messages and directly by Pause and Resume; OnBtnClick and the
	 * seek bar listener branch on it.
	 */
	enmStatus m_currentStatus;
	CThreadPlay m_playThread;
	/**
	 * m_bPlaySingle true stays on one track, false advances; m_bPlayNormal true stops at the end,
	 * false repeats the track or wraps the list.
	 */
	boolean m_bPlaySingle;
	boolean m_bPlayNormal;	
	// The wait dialog that subclasses show while their list loads
	ProgressDialog m_pd = null;
	
	/**
	 * Remote file to local path; filled from the map file in onCreate and extended after each
	 * successful download.
	 */
	HashMap<String, String> m_lstFilesMap = new HashMap<String, String>();
	
	/**
	 * Keys carry the class's local name, so each subclass keeps its own modes.
	 */
	protected void SavingSettings(SharedPreferences.Editor editor)
	{
		editor.putBoolean(getLocalClassName() + "_play_single", m_bPlaySingle);
		editor.putBoolean(getLocalClassName() + "_play_normal", m_bPlayNormal);
	}
	
	protected void LoadSettings(SharedPreferences sp)
	{
		// Both default to true: play the chosen track once, then stop.
		m_bPlaySingle = sp.getBoolean(getLocalClassName() + "_play_single", true);
		m_bPlayNormal = sp.getBoolean(getLocalClassName() + "_play_normal", true);	
		((RadioButton)this.findViewById(R.id.rbtnSingleSing)).setChecked(m_bPlaySingle);
		((RadioButton)this.findViewById(R.id.rbtnContinueSings)).setChecked(!m_bPlaySingle);
		((RadioButton)this.findViewById(R.id.rbtnPlayNormal)).setChecked(m_bPlayNormal);	
		((RadioButton)this.findViewById(R.id.rbtnRePlay)).setChecked(!m_bPlayNormal);	
	}
	
	/**
	 * One worker per playback, made by StartPlay; ForceStop only flags it, and the thread releases
	 * its own player on the way out.
	 */
	class CThreadPlay extends Thread
	{
		/**
		 * Read once per loop pass, so a quit takes effect within about one 100 ms sleep.
		 */
		boolean m_bQuit = false;
		MediaPlayer player = new MediaPlayer();
		int m_iCurSingIdx = 0;
		
		public CThreadPlay(int singIdx)
		{
			m_iCurSingIdx = singIdx;
		}
		
		public void Quit()
		{
			m_bQuit = true;
		}
		
		public void Pause()
		{
			// player is null once the worker has ended, making this a no-op.
			if(player != null)
			{
				Log.d("my", "pause");
				player.pause();
				m_currentStatus = enmStatus.pause;
				OnAfterSetStatus();
			}
		}
		
		public void Resume()
		{
			if(player != null)
			{
				player.start();
				m_currentStatus = enmStatus.running;
				OnAfterSetStatus();
			}	
		}
		
		public void SeekTo(int position)
		{
			if(player != null)
			{
				Log.d("my", "seek to:" + position);
				player.seekTo(position);
			}	
		}
		
		/**
		 * Posting to m_handler moves all view work onto the thread that owns the handler.
		 */
		void SendMsg(int what, int arg1, int arg2, Object obj)
		{
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			m_handler.sendMessage(msg);
		}
		
		@Override
		public void run() {			
			// Grade and term are fixed when the thread starts and pick the download directory.
			CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(m_app);	
			int iCurPosi = 0;
			// -1 means no track is loaded yet, so the first pass loads one.
			int iCurDuration = -1;
			int iUpdTick = 0;
			long iFlashTimer = 0;
			boolean bFlashFlag=true;
			while(!m_bQuit)
			{
				// A track counts as finished within 300 ms of its duration; e.g. duration 180000
				// and last position 179750 triggers the end-of-track step.
				if(iCurDuration == -1|| iCurPosi + 300 >= iCurDuration)
				{
					String strFile="";
					// At a track's end: single plus normal ends the worker; single plus replay
					// reloads the same index; continuous moves to the next index.
					if(iCurDuration!=-1)
					{
						if(m_bPlaySingle)
						{
							if(m_bPlayNormal)
								break; //notify parent
							player.seekTo(0); //repeat
						}
						else
							m_iCurSingIdx++;
					}
					strFile = GetMp3File(m_iCurSingIdx);
					// Past the end of the list normal mode stops, replay wraps to 0, and a list
					// empty at 0 ends the worker.
					if(strFile==null)
					{
						if(m_bPlayNormal)
							break;
						m_iCurSingIdx = 0;
						strFile = GetMp3File(m_iCurSingIdx);
						if(strFile == null)
							break; //no chance to play
					}
					SendMsg(MSG_what_play_upd_sing, m_iCurSingIdx, 0, null);
					// With both args -1 the base handler neither changes status nor moves the seek
					// bar, so only a subclass can act on it.
					SendMsg(MSG_what_play_status_changed, -1, -1, enmStatus.running);
					String strLclFile = m_lstFilesMap.get(strFile);
					if(strLclFile == null)
					{
						// The millisecond timestamp gives each download a fresh local name, which
						// is then stored in the map.
						strLclFile = m_app.GetMiscDwnFileDir(gt.Grade,gt.Term) + "/" + System.currentTimeMillis() + ".mp3"; 
						SendMsg(MSG_what_play_status_changed, -1, -1, enmStatus.downloadingFile);
						SendMsg(MSG_what_dwn_file, 0, 0, null);		
						// On failure, arg1 0 in the finish message opens the retry dialog and the
						// worker ends as below. Retry restarts through StartPlay(-1).
						if(!DownloadFile.DownloadFile(strFile, strLclFile))
						{
							SendMsg(MSG_what_dwn_file_fin, 0, 0, null);		
							break;
						}
						SendMsg(MSG_what_dwn_file_fin, 1, 0, null);
						m_lstFilesMap.put(strFile,strLclFile);
						// Persisting the pair lets the next onCreate reuse this file without
						// downloading.
						AppendFileMap(strFile, strLclFile);
					}
					// A file that cannot be prepared is dropped from the map, so a retry downloads
					// it again, and ends the worker as a failed download does.
					try {
						player.reset();
						player.setDataSource(strLclFile);
						player.prepare();
					} catch (IOException | IllegalStateException e) {
						e.printStackTrace();
						m_lstFilesMap.remove(strFile);
						SendMsg(MSG_what_dwn_file_fin, 0, 0, null);
						break;
					}
			
					player.seekTo(0);
					player.start();
					iCurPosi = 0;
					
					// Duration in ms; it becomes the seek bar maximum.
					iCurDuration = player.getDuration();	
					// The next pass raises it to 6, past the threshold of 3, so the seek bar
					// updates at once.
					iUpdTick = 5; //to force update seek pos
					
					Log.d("my", "New sing start:" + iCurDuration);	
					SendMsg(MSG_what_play_status_changed, 0, 0, enmStatus.running);
				}
				if(player.isPlaying())
				{					
					iUpdTick++;
					// Every third pass, about every 300 ms, the position goes to the seek bar.
					if(iUpdTick>=3)
					{
						iCurPosi = player.getCurrentPosition();	
						SendMsg(MSG_what_play_upd_seekbar, iCurDuration, iCurPosi, null);
						iUpdTick = 0;
					}		
					
					// Every 500 ms the flag alternates 1, 0, 1; the handler shows pause for odd
					// and pause_1 for even values, making the button blink.
					if(iFlashTimer < System.currentTimeMillis())
					{
						SendMsg(MSG_what_flash_status, bFlashFlag?1:0 , 0, null);
						iFlashTimer = System.currentTimeMillis()+500;
						if(!bFlashFlag)
							bFlashFlag = true;
						else
							bFlashFlag = false;
					}
					// Refreshed on every pass for the end-of-track check, even when the seek bar
					// is not updated.
					iCurPosi = player.getCurrentPosition();			
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Reached by Quit, by the end of the list or by a track that failed. The player is
			// released once and nulled so later Pause, Resume and SeekTo do nothing.
			if(player.isPlaying())
				player.stop();
			player.release();
			player = null;
			SendMsg(MSG_what_play_status_changed, 0, 0, enmStatus.stop);
		}		
	}
	
	/**
	 * The old thread is dropped without waiting, so it may still post messages until its loop sees
	 * the flag.
	 */
	void ForceStop()
	{
		if(m_playThread!=null)
		{
			m_playThread.Quit();
			m_playThread = null;
		}
	}
	
	public static final int OKCANCEL_POP_DLG_ID_REDOWN=0;
	public static final int OKCANCEL_POP_DLG_ID_REDOWN_List=1;
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there.
	 */
	Handler m_handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					// A subclass returns true to consume the message.
					if(!OnHandleMessage(msg))
					{
						switch(msg.what)
						{
						case MSG_what_play_upd_seekbar:
							{
								SeekBar sb = (SeekBar)findViewById(R.id.seekBarPlaySing);
								sb.setMax(msg.arg1);
								sb.setProgress(msg.arg2);
								
								DateFormat df = new SimpleDateFormat("mm:ss");
								// UTC formatting turns a millisecond count into minutes:seconds;
								// e.g. 65000 shows 01:05.
								df.setTimeZone(TimeZone.getTimeZone("UTC"));
								((TextView)findViewById(R.id.lblSingPlayStatus)).setText(df.format(new Date(msg.arg2)));
							}
							break;
						case MSG_what_play_status_changed:
							{
								// arg1 -1 skips the status change and arg2 -1 skips the seek bar;
								// the final stop message sends 0, resetting the bar.
								if(msg.arg1!=-1)
								{
									m_currentStatus = (enmStatus) msg.obj;
									OnAfterSetStatus();
								}
								if(msg.arg2!=-1)
								{
									SeekBar sb = (SeekBar)findViewById(R.id.seekBarPlaySing);
									sb.setProgress(msg.arg2);
								}
							}
							break;
						case MSG_what_flash_status:
							{
								ImageButton btn = (ImageButton)findViewById(R.id.imgBtnPlayer);
								btn.setImageResource(msg.arg1%2==0?R.drawable.pause_1:R.drawable.pause); 								
							}
							break;
							
						case MSG_what_dwn_file:
							// Any open progress dialog is dismissed before a new one is shown, so
							// only one stays up.
							if(m_pb!=null && m_pb.isShowing())
								m_pb.dismiss();
							m_pb = CCustomProgressDlg.show(m_ctx);
							break;
						case MSG_what_dwn_file_fin:
							if(m_pb!=null && m_pb.isShowing())
								m_pb.dismiss();
							// arg1 0 marks a failed download or prepare, offering back or retry.
							if(msg.arg1 == 0)
							{
								Common.SetupOKCancelPopMsgDlg(BaseSimplePlayerActivity.this,BaseSimplePlayerActivity.this, OKCANCEL_POP_DLG_ID_REDOWN,  
										"下载不成功", "请检查网络是否正常", 
										false,true,"返回", "重试");
							}
							break;
						}
					}
					super.handleMessage(msg);
				}
			};	
			
	@Override
	public void OnClosed(Dialog d, int id,enmResult re) {
		switch(id)
		{
		case OKCANCEL_POP_DLG_ID_REDOWN:
			switch(re)
			{
			case ok:
				d.dismiss();				
				StartPlay(-1);
				return ;
			case cancel:
				d.dismiss();
				return ;
			}
			break;
		case OKCANCEL_POP_DLG_ID_REDOWN_List:
			if(re == enmResult.ok)
			{
				LoadList();				
			}else
				BaseSimplePlayerActivity.this.finish();
			break;
		default:
			super.OnClosed(d, id, re);
			break;
		}
	}
	ProgressDialog m_pb = null;
	
    protected void onCreate(Bundle savedInstanceState) {
        this.m_bShowSettingButton = true;
        this.m_bShowBackButton = true;
    	super.onCreate(savedInstanceState);
    	  	    
    	m_currentStatus = enmStatus.stop;
    	
    	CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(m_app);
    	// The map is loaded before any playback so cached files are not fetched again.
    	LoadAllDownloadedMp3File(gt.Grade, gt.Term);

        SeekBar sb = (SeekBar) findViewById(R.id.seekBarPlaySing);
        // Dragging pauses the worker; while paused each progress change seeks and updates the time
        // label; releasing resumes.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(m_playThread!=null)		
					m_playThread.Resume();			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(m_playThread!=null)		
					m_playThread.Pause();			
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int i,boolean fromUser) {
				if(m_playThread!=null && m_currentStatus == enmStatus.pause)		
				{
					Log.d("my", "onProgressChanged");
					m_playThread.SeekTo(i);
					
					DateFormat df = new SimpleDateFormat("mm:ss");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					((TextView)findViewById(R.id.lblSingPlayStatus)).setText(df.format(new Date(i)));
				}		
			}
		});
        
        ListView lv = (ListView) findViewById(R.id.lvContent);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long rowId) {
						// Current playback ends before the subclass reacts to the new item.
						ForceStop();
						OnItemClick(position);					
					}
				});
        
        // Runs after the views exist because LoadSettings checks the radio buttons.
        this.LoadSettings(m_app.GetSharedPreferences());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The screen is kept on only while this activity is in the foreground.
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        SharedPreferences.Editor editor = m_app.GetSharedPreferences().edit();
        this.SavingSettings(editor);
        editor.commit();
        
        // The worker is told to quit, and it then releases its player.
        ForceStop();
    }
	
	/**
	 * Each radio button clears its partner by hand; a changed flag is read by a running worker at
	 * its next end-of-track check.
	 */
	public void OnBtnClick(View v)
	{
		switch(v.getId())
		{
		case R.id.imgBtnPlayer:
			{
				switch(m_currentStatus)
				{
				case stop:
					// Starts at the list's checked item.
					StartPlay(-1);
					break;
				case pause:
					m_playThread.Resume();
					break;
				case running:
					m_playThread.Pause();
					break;
				}	
			}
		   break;
		case R.id.rbtnSingleSing:
			{
				m_bPlaySingle = true;
				((RadioButton)this.findViewById(R.id.rbtnContinueSings)).setChecked(false);
			}
			break;
		case R.id.rbtnContinueSings:
			{
				m_bPlaySingle = false;
				((RadioButton)this.findViewById(R.id.rbtnSingleSing)).setChecked(false);
			}
			break;
		case R.id.rbtnPlayNormal:
			{
				((RadioButton)this.findViewById(R.id.rbtnRePlay)).setChecked(false);
				
				m_bPlayNormal = true;
			}
			break;
		case R.id.rbtnRePlay:
			{
				((RadioButton)this.findViewById(R.id.rbtnPlayNormal)).setChecked(false);
				
				m_bPlayNormal = false;
			}
			break;
		default:
			break;
		}
	}
	
	void StartPlay(int idx)
	{
		// -1 means the list's checked position, which ListView reports as -1 when none is checked.
		if(idx == -1)
		{
			ListView lv = (ListView) findViewById(R.id.lvContent);
			idx = lv.getCheckedItemPosition();
		}
		m_playThread = new CThreadPlay(idx);
		m_playThread.start();
	}
	
	/**
	 * Maps status to the play button image; downloadingFile leaves it unchanged.
	 */
	void OnAfterSetStatus()
	{
		switch(m_currentStatus)
		{
		case stop:
		{
			((ImageButton)this.findViewById(R.id.imgBtnPlayer)).setImageResource(R.drawable.play);
		}
		break;
		case pause:
		{
			((ImageButton)this.findViewById(R.id.imgBtnPlayer)).setImageResource(R.drawable.continue_play); 			
		}
		break;
		case running:
		{
			((ImageButton)this.findViewById(R.id.imgBtnPlayer)).setImageResource(R.drawable.pause); 			
		}
		break;
		}
	}
	
	
	/**
	 * The map file holds line pairs, remote URL then local path, each ended by CRLF; a final path
	 * without CRLF is still read, a URL with none after it is dropped.
	 */
	void LoadAllDownloadedMp3File(int grade,int term)
	{
		this.m_lstFilesMap.clear();
		String fileName =  m_app.GetMiscDwnFileDir(grade,term) + "/" + GetName() + ".map";
		File f = new File(fileName);
		if(f.exists())
		{
			try {
				FileInputStream fis = new FileInputStream(f);
				// The whole file is read with a single read call.
				byte[] bytsContent = new byte[(int) f.length()];
				fis.read(bytsContent);
				fis.close();
		   	    String strContent = new String(bytsContent, "UTF-8");
		   	    int start = 0;
		   	    while(start<strContent.length())
		   	    {
		   	    	int idx = strContent.indexOf("\r\n", start);
		   	    	if(idx == -1)
		   	    		break;
		   	    	String line = strContent.substring(start, idx);
		   	    	start = idx + 2;
		   	    	
		   	    	idx = strContent.indexOf("\r\n", start);
		   	    	String line1;
		   	    	if(idx == -1)
		   	    		line1 = strContent.substring(start);		   	    	
		   	    	else
		   	    		line1 = strContent.substring(start, idx);
		   	    	// Without a further CRLF, start jumps to the end and the loop stops.
		   	    	start = (idx == -1) ? strContent.length() : idx + 2;
		   	    	
		   	    	this.m_lstFilesMap.put(line,line1);
		   	    }

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	void AppendFileMap(String remoteUrl, String localFullFile)
	{
    	CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(m_app);
		String fileName =  m_app.GetMiscDwnFileDir(gt.Grade,gt.Term) + "/" + GetName() + ".map";
		try {
			{
				File f = new File(fileName);
	            // Append mode keeps earlier pairs; the format matches what
	            // LoadAllDownloadedMp3File reads.
	            OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(f,true));
	            output.write(remoteUrl);
	            output.write("\r\n");
	            output.write(localFullFile);
	            output.write("\r\n");
	            output.close(); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
