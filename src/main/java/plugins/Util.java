/*
 * Plays one time range of an audio file for the web page and can run a JavaScript callback when
 * the range ends. The play action queues a path with start and end positions to one worker thread,
 * which it creates on first use. The worker makes a local copy of the file if needed, prepares a
 * player, seeks to the start and polls the position until the end. It then releases the player and
 * posts an end message, which the handler turns into the JavaScript call. The bridge thread and
 * the worker share volatile flags and a lock-guarded queue, and the player is touched under the
 * worker object's monitor.
 */
package plugins;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hw.Pupil.AppEx;
import com.hw.Pupil.CCustomProgressDlg;
import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.Common;
import com.hw.Pupil.util.DownloadFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import wseemann.media.FFmpegMediaPlayer;

public class Util extends CordovaPlugin {
    /**
     * Set by each play call from its optional fourth argument, or null. It is read only when the
     * end message is handled, so a later play call replaces the callback of a range that is still
     * playing.
     */
    String m_callBackFunc;
    /**
     * For this message, arg1 of 1 shows the wait dialog and any other value hides it.
     */
    static public int MSG_ID_SHOW_WAITDLG = 1;
    static public int MSG_ID_END = 2;
    /**
     * The wait dialog now shown, or null. Only the handler reads or writes it.
     */
    ProgressDialog m_pd;
    Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_ID_SHOW_WAITDLG){
                if(msg.arg1 == 1){
                    // An open dialog is dismissed first, so two show messages in a row leave just
                    // one dialog.
                    if(m_pd != null){
                        m_pd.dismiss();
                        m_pd = null;
                    }
                    m_pd = CCustomProgressDlg.show(cordova.getActivity());
                    m_pd.setCancelable(false);
                }else{
                    if(m_pd != null){
                        m_pd.dismiss();
                        m_pd = null;
                    }
                }
            }else if(msg.what == MSG_ID_END){
                if(m_callBackFunc != null && m_callBackFunc.length() != 0)
                {
                    // For example, a callback of onEnd() is sent as javascript:onEnd();.
                    Util.this.webView.sendJavascript( "javascript:"+m_callBackFunc+";");
                }
            }
        }
    };

    /**
     * Worker that plays queued ranges one at a time, in the order they were queued.
     */
    class CThreadPlay extends Thread{
        class CPlayInfo{
            public CPlayInfo(String url, int start, int end){
                Url = url;
                Start = start;
                End = end;
            }
            public String Url;
            public int Start;//in millisecond
            /**
             * Also in milliseconds, and an absolute position in the file, not a length.
             */
            public int End;
        }
        /**
         * Null between ranges. Both the worker and the error listener write it, and run waits for
         * it to be null before it makes the next player.
         */
        volatile FFmpegMediaPlayer m_player = null;
        /**
         * Set only by the seek-complete listener. PlayCheck starts polling the position only after
         * it is true.
         */
        volatile boolean m_bSeekSuc = false;
        volatile boolean m_bNeedQuit;
        volatile boolean m_bRestartNewSession;
        volatile boolean m_bStop;
        boolean m_bPrepared = false;
        Lock m_locker = new ReentrantLock();
        List<CPlayInfo> m_lstPlayInfo = new ArrayList<CPlayInfo>();
        public CThreadPlay(){
        }
        /**
         * Only the queue is guarded by the lock. The restart flag makes PlayCheck leave its loops,
         * so the queued request is taken next; it is raised before the request is queued, so the
         * worker's clearing it for that request comes after.
         */
        public void Play(String url, int start, int end){
            m_bRestartNewSession = true;
            m_bStop = false;
            m_locker.lock();
            m_lstPlayInfo.add(new CPlayInfo(url, start, end));
            m_locker.unlock();
        }
        public void Stop(){
            m_bStop = true;
        }
        public void Quit(){
            m_bNeedQuit = true;
        }

        @Override
        public void run(){
            Log.d("my", "pg play thread started.");
            AppEx app = (AppEx)cordova.getActivity().getApplication();

            while(!m_bNeedQuit){
                CPlayInfo pi = null;
                m_locker.lock();
                // Takes the oldest request first.
                if(m_lstPlayInfo.size() > 0){
                    pi = m_lstPlayInfo.get(0);
                    m_lstPlayInfo.remove(0);
                }
                m_locker.unlock();
                if(pi == null){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // The request's path goes after a fixed base URL, and the local file name comes
                // from its last segment.
                pi.Url = "http://media.example/unit/"+pi.Url;

                //use the local copy if present, otherwise download it first
                String strLclFile = GetMp3FileFromUrl(pi.Url, app);

                // Cleared before the new player exists, so a seek from the last range cannot count
                // for this one.
                m_bSeekSuc = false;
                while(m_player != null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The start position is copied into a final local so the listener below can read
                // it.
                final int iStart = pi.Start;
                m_player = new FFmpegMediaPlayer();
                m_player.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(FFmpegMediaPlayer mp) {
                        mp.setOnSeekCompleteListener(new FFmpegMediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(FFmpegMediaPlayer fFmpegMediaPlayer) {
                                Log.d("my", "play url.seek ok. start...");
                                m_bSeekSuc = true;
                            }
                        });
                        m_bPrepared = true;
                        mp.start();
                        // Playback begins at the file's start and then jumps to iStart, and
                        // PlayCheck waits for that seek to finish.
                        mp.seekTo(iStart);
                    }
                });

                m_player.setOnErrorListener(new FFmpegMediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                        // The field is cleared with the release, under the lock that the worker
                        // holds while it uses the player, so the range ends as if played.
                        synchronized (CThreadPlay.this) {
                            mp.release();
                            if (m_player == mp)
                                m_player = null;
                        }
                        return false;
                    }
                });
                try {
                    m_player.reset();
                    m_player.setDataSource(strLclFile);
                    m_bPrepared = false;
                    m_player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    m_player.release();
                    m_player = null;
                    continue;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    m_player.release();
                    m_player = null;
                    continue;
                }

                // Cleared only now, so a play call made during the download or prepare makes
                // PlayCheck exit at once and End skip the callback.
                m_bRestartNewSession = false;
                // The length is also the seek timeout: start 2000 and end 5000 give up on the seek
                // after 3000 ms. An end at or before the start times out at once.
                PlayCheck(pi.Start, pi.End, pi.End - pi.Start);
            }
        }
        void PlayCheck(int startTime, int end, int duration){
            long start = System.currentTimeMillis();
            while(!m_bStop){
                //wait for the seek to complete or time out
                if(m_bSeekSuc){
                    break;
                }
                // A null player means the error listener has released it.
                if(m_player==null || m_bNeedQuit || m_bRestartNewSession){
                    break;
                }
                if( System.currentTimeMillis()-start >= duration ){
                    break;
                }
                Sleep(5);
            }

            //play until the end position is reached
            if(!m_bSeekSuc){
                End();
            }else {
                int iCurPosi = 0;
                while (true) {
                    if (m_player == null || m_bNeedQuit || m_bRestartNewSession || m_bStop) {
                        break;
                    }
                    // Stops 5 ms early: with end 5000 the loop ends once a poll reads 4995 or
                    // more. Because iCurPosi starts at 0, an end of 5 or less ends before the
                    // first poll.
                    if (iCurPosi + 5 >= end) {
                        break;
                    }
                    try {
                        // Reading under this object's monitor keeps the error listener and End
                        // from releasing the player during the call.
                        synchronized (this) {
                            if (m_player != null)
                                iCurPosi = m_player.getCurrentPosition();
                        }
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                End();
            }
        }
        /**
         * Shares its monitor with the position poll and the error listener, so the player is
         * released while neither of them is using it.
         */
        synchronized void End(){
            if(m_player != null) {
                if(m_player.isPlaying()){
                    m_player.stop();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_player.release();
                m_player = null;
            }

            // An explicit stop, or a new play that cuts this one short, releases the player without
            // running the JavaScript callback.
            if(!m_bStop && !m_bRestartNewSession) {
                Message msg = new Message();
                msg.what = MSG_ID_END;
                m_handler.sendMessage(msg);
            }
        }
        void Sleep(int millis){
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        /**
         * Builds the local path from the app's download folder for the current grade and term plus
         * the URL's last segment, so ".../unit/a/b.mp3" maps to "b.mp3" in that folder. Only the
         * file's existence is checked. A missing file is downloaded on the worker thread, with the
         * wait dialog shown before and hidden after.
         */
        String GetMp3FileFromUrl(String remoteUrl, AppEx app){
            CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(app);
            int idx = remoteUrl.lastIndexOf("/");
            String s = (idx==-1)?remoteUrl:remoteUrl.substring(idx+1);
            String strLclFile = app.GetMiscDwnFileDir(gt.Grade, gt.Term) + "/" + s;
            File f = new File(strLclFile);
            if(!f.exists()){
                Log.d("my", "play url.dwn to lcl:"+strLclFile);

                Message msg = new Message();
                msg.what = MSG_ID_SHOW_WAITDLG;
                msg.arg1 = 1;
                m_handler.sendMessage(msg);

                DownloadFile.DownloadFile(remoteUrl, strLclFile);

                Message msg1 = new Message();
                msg1.what = MSG_ID_SHOW_WAITDLG;
                msg1.arg1 = 0;
                m_handler.sendMessage(msg1);
            }
            return strLclFile;
        }
    }
    /**
     * Null until the first play and again after onPause.
     */
    CThreadPlay m_thread;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean bRet = false;
        if(action.equals("play")){
            // With fewer than three arguments the action returns false. A parse error after this
            // point is caught and logged, and the action still returns true.
            if(args.length()<3)
                return bRet;
            bRet = true;
            try {
                String url = args.getString(0);
                int start = args.getInt(1);
                int end = args.getInt(2);
                if(args.length() > 3) {
                    m_callBackFunc = args.getString(3);
                }else{
                    m_callBackFunc = null;
                }

                if(m_thread == null) {
                    m_thread = new CThreadPlay();
                    m_thread.start();
                }
                m_thread.Play(url, start, end);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else if(action.equals("stop")){
            bRet = true;
            // Stop only sets a flag that PlayCheck and End read. The next play clears it.
            if(m_thread != null){
                m_thread.Stop();
            }
        }

        return bRet;
    }
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if(m_thread != null){
            // Quit only sets a flag. The worker exits at its next loop check, and the next play
            // starts a new one.
            m_thread.Quit();
            m_thread = null;
        }
    }
    @Override
    public void onDestroy() {
        if(m_thread != null){
            // The reference is kept here, unlike in onPause.
            m_thread.Quit();
        }
        super.onDestroy();
    }
}
