/*
 * Plays a recorded listening-calculation exercise for a grade and term. The user picks a tape
 * number, side A or B and a starting subject from labels and dialogs, and the matching audio file
 * plays through a MediaPlayer. A background CPlayAsyncTask polls the player every 50 ms under a
 * lock on the activity, announcing each subject as its start offset passes and blinking the pause
 * icon. ForceStop, reached from tape, side, navigation and lifecycle changes, sets the shared
 * volatile status to stop and releases the player under the same lock. The selection, play
 * position and playing flag are saved to shared preferences in onDestroy and read back in
 * onCreate, which resumes playback when it was running.
 */
package com.hw.Pupil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hw.Pupil.util.CGradeTerm;
import com.hw.Pupil.util.CPlayFileInfo;
import com.hw.Pupil.util.CSubjects;
import com.hw.Pupil.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListenCalculateActivity extends BaseActivity {
    public static final int ID = 1502142230;
    MediaPlayer m_player = null;    //负责播放录音
    /**
     * Subject and timing data for the loaded grade and term; every tape, side and subject lookup
     * below goes through it.
     */
    CPlayFileInfo m_fi = null;
    /**
     * Null while stopped; StartPlay sets it and ForceStop clears it, and doInBackground reads it
     * only under the activity lock.
     */
    CSubjects m_curSubjects = null; //保存当前的录音信息
    /**
     * Volatile because the play task's loop reads it on a background thread while the UI thread
     * changes it.
     */
    volatile enmStatus m_curStatus; //当前状态
    /**
     * Index of the next subject still to be announced: a value of 3 means subjects 1 to 3 have
     * started, the label shows 第 3 题, and the task waits for Subjects[3].Start.
     */
    int m_iNextSubject = 0; //下一题
    /**
     * Replaced on every StartPlay; the replay button calls into it while paused.
     */
    CPlayAsyncTask m_statusControl = null; //播放时的异步任务

    /**
     * Result code returned to the caller when the grade change screen comes back cancelled.
     */
    public static final int RE_Need_Dwn_Res_file = 1;

    @Override
    protected int GetContentViewId() {
        return R.layout.listen_calculate;
    }

    @Override
    protected void OnBeforeBack() {
        this.ForceStop();
    }

    @Override
    protected void OnLogout() {
        this.ForceStop();
        super.OnLogout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate, so they already hold these values while the base
        // class builds the screen.
        m_bShowSettingButton = true;
        m_bShowBackButton = true;
        m_curStatus = enmStatus.stop;

        super.onCreate(savedInstanceState);

        // Loads the logged-in user's grade and term, or when logged out the grade and term read
        // from shared preferences, and titles the screen with them in Chinese numerals.
        m_fi = new CPlayFileInfo(m_app);
        if (m_app.IsLogin()) {
            //已知年级、学期加载该年级该学期的所有录音信息
            m_fi.Load(m_app.UserInfo.GradeTerm.Grade, m_app.UserInfo.GradeTerm.Term);
            String title = Common.ConvertNum2Zh(m_app.UserInfo.GradeTerm.Grade) + "年级第" + Common.ConvertNum2Zh(m_app.UserInfo.GradeTerm.Term) + "学期听算";
            ((TextView) findViewById(R.id.lblTitle)).setText(title);
        } else {
            ((EditText) findViewById(R.id.tbPw)).setEnabled(false);
            CGradeTerm gt = Common.GetTrivialGradeTerm(m_app.GetSharedPreferences());
            m_fi.Load(gt.Grade, gt.Term);
            String title = Common.ConvertNum2Zh(gt.Grade) + "年级第" + Common.ConvertNum2Zh(gt.Term) + "学期听算";
            ((TextView) findViewById(R.id.lblTitle)).setText(title);
        }

        // Keys are the class's toString() plus a suffix, matching onDestroy and ClearAllSetting;
        // defaults are tape 1, side A and -1 for no saved subject or position.
        SharedPreferences sf = m_app.GetSharedPreferences();
        int tape = sf.getInt(ListenCalculateActivity.class.toString() + "tape", 1);
        char side = (char) sf.getInt(ListenCalculateActivity.class.toString() + "side", 'A');
        int subject = sf.getInt(ListenCalculateActivity.class.toString() + "subject", -1);
        int currentPosition = sf.getInt(ListenCalculateActivity.class.toString() + "player_position", -1);

        ((TextView) findViewById(R.id.lblTape)).setText(String.valueOf(tape));
        // OnTapeSelected sets side visibility and checks the sides first; the saved side is
        // applied after it so it overrides that default.
        this.OnTapeSelected();
        ((RadioButton) findViewById(R.id.rbtnSideA)).setChecked(side == 'A');
        ((RadioButton) findViewById(R.id.rbtnSideB)).setChecked(side == 'B');
        // The saved subject is a zero-based index, so index 2 shows as 3. Playback resumes at the
        // saved millisecond position only when a subject, a position and the playing flag were all
        // saved.
        if (subject != -1) {
            ((TextView) findViewById(R.id.lblSubject)).setText(String.valueOf(subject + 1));

            if (currentPosition != -1) {
                boolean bPlaying = sf.getBoolean(ListenCalculateActivity.class.toString() + "playing", false);

                if (bPlaying) {
                    StartPlay(currentPosition);
                }
            }
        }

        SetSubjectTextViewEvent();
    }

    //设置磁带和题目控件的点击事件
    void SetSubjectTextViewEvent() {
        //磁带控件
        final TextView txtDisk = (TextView) findViewById(R.id.lblTape);
        // Tapping the tape label opens a single-choice list of tapes 1 to GetTapeCount,
        // preselecting the entry whose first character matches the current label.
        txtDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                char cTape = GetSelectedTape();
                int iSelectedIdx = 0;

                List<String> list = new ArrayList<String>();
                int iTapeCount = m_fi.GetTapeCount();
                for (int i = 1; i <= iTapeCount; ++i) {
                    String val = Integer.toString(i);
                    list.add(val);
                    if (val.charAt(0) == cTape) {
                        iSelectedIdx = i - 1;
                    }
                }
                final String[] items = list.toArray(new String[]{});

                // No item listener is set, so the choice is read from the dialog's list only when
                // OK is pressed; Cancel leaves tape and playback unchanged.
                new AlertDialog.Builder(m_ctx)
                        .setTitle("选择磁带")
                        .setSingleChoiceItems(
                                items,
                                iSelectedIdx,
                                null
                        )
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListView lstTmp = ((AlertDialog) dialogInterface).getListView();
                                int selectedPosition = lstTmp.getCheckedItemPosition();

                                txtDisk.setText(items[selectedPosition]);
                                // Playback stops before the side buttons are rebuilt for the new
                                // tape.
                                ForceStop();
                                ListenCalculateActivity.this.OnTapeSelected();
                            }
                        })
                        .show();
            }
        });

        //题目控件
        final TextView lblSubject = (TextView) findViewById(R.id.lblSubject);
        // Lists subjects 1 to the count for the current tape and side, preselecting the current
        // zero-based subject index.
        lblSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iSubjectCount = m_fi.GetSubjectCount(GetSelectedTape(), GetSelectedSide());
                int iSelSubject = GetSelectedSubject();

                List<String> list = new ArrayList<String>();
                for (int i = 1; i <= iSubjectCount; ++i) {
                    list.add(Integer.toString(i));
                }
                final String[] items = list.toArray(new String[]{});

                new AlertDialog.Builder(m_ctx)
                        .setTitle("题目选择")
                        .setSingleChoiceItems(
                                items,
                                iSelSubject,
                                null
                        )
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListView lstTmp = ((AlertDialog) dialogInterface).getListView();
                                int selectedPosition = lstTmp.getCheckedItemPosition();

                                lblSubject.setText(items[selectedPosition]);
                                // Choosing a subject stops playback; the next StartPlay loads the
                                // data and file for the chosen subject.
                                ForceStop();
                                ListenCalculateActivity.this.OnSubjectSelected();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus moves from the password box to the play button, and the screen stays on while this
        // screen is in the foreground; onPause clears the flag.
        findViewById(R.id.tbPw).clearFocus();
        findViewById(R.id.btnPlay).requestFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void OnBeforeTurnToOtherActivityByMenu(Class targetClass) {
        super.OnBeforeTurnToOtherActivityByMenu(targetClass);

        // Leaving for login, student-info change or registration stops playback; this method stops
        // nothing for other menu targets.
        if (targetClass == LoginActivity.class) {
            ForceStop();
        } else if (targetClass == ChangeStudentInfoActivity.class) {
            ForceStop();
        } else if (targetClass == RegActivity.class) {
            ForceStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The state is saved before ForceStop, because ForceStop releases and nulls the player,
        // and the saved position and flag would then be -1 and false. The tape is stored as the
        // number parsed from its first character, the side as its character code and the subject
        // as its zero-based index.
        SharedPreferences.Editor editor = m_app.GetSharedPreferences().edit();
        editor.putInt(ListenCalculateActivity.class.toString() + "tape", Integer.parseInt(String.valueOf(GetSelectedTape())));
        editor.putInt(ListenCalculateActivity.class.toString() + "side", GetSelectedSide());
        editor.putInt(ListenCalculateActivity.class.toString() + "subject", GetSelectedSubject());
        editor.putInt(ListenCalculateActivity.class.toString() + "player_position", m_player == null ? -1 : m_player.getCurrentPosition());
        editor.putBoolean(ListenCalculateActivity.class.toString() + "playing", m_player == null ? false : m_player.isPlaying());
        editor.commit();

        ForceStop();
        super.onDestroy();
    }

    /**
     * Removes the five keys onDestroy writes, so the next onCreate falls back to tape 1, side A
     * and no subject or position.
     */
    public static void ClearAllSetting(AppEx app) {
        SharedPreferences.Editor editor = app.GetSharedPreferences().edit();
        editor.remove(ListenCalculateActivity.class.toString() + "tape");
        editor.remove(ListenCalculateActivity.class.toString() + "side");
        editor.remove(ListenCalculateActivity.class.toString() + "subject");
        editor.remove(ListenCalculateActivity.class.toString() + "player_position");
        editor.remove(ListenCalculateActivity.class.toString() + "playing");
        editor.commit();
    }

    //响应事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A logout reported by the answer screen logs out here too; other results from it are
            // ignored.
            case ListenCalculateAnswerActivity.ID:
                switch (resultCode) {
                    case OPR_RES_logout:
                        this.OnLogout();
                        break;
                }
                break;
            // A RESULT_CANCELED for this request finishes this screen with RE_Need_Dwn_Res_file for
            // the caller.
            case RE_ChangeGradeActivity:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        setResult(RE_Need_Dwn_Res_file);
                        finish();
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //按钮点击事件
    public void OnBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btnTopTape: {
                TextView tv = (TextView) findViewById(R.id.lblTape);
                // Up and down step the tape label through the tape data, then stop playback and
                // refresh the side buttons for the new tape.
                tv.setText(String.valueOf(m_fi.GetPrevTape(tv.getText().charAt(0))));
                ForceStop();
                OnTapeSelected();
                break;
            }
            case R.id.btnBottomTape: {
                TextView tv = (TextView) findViewById(R.id.lblTape);
                tv.setText(String.valueOf(m_fi.GetNextTape(tv.getText().charAt(0))));
                ForceStop();
                OnTapeSelected();
                break;
            }
            // Switching side stops playback and resets the subject label to 1 when the side has
            // subjects.
            case R.id.rbtnSideA:
            case R.id.rbtnSideB:
                this.ForceStop();
                this.OnSideSelected();
                break;
            // Previous and next subject lookups return zero-based indexes, shown plus one; unlike
            // the tape and side controls these don't stop playback.
            case R.id.btnTopSubject: {
                TextView tv = (TextView) findViewById(R.id.lblSubject);
                tv.setText(String.valueOf(m_fi.GetPrevSubject(GetSelectedTape(), GetSelectedSide(), GetSelectedSubject()) + 1));
                break;
            }
            case R.id.btnBottomSubject: {
                TextView tv = (TextView) findViewById(R.id.lblSubject);
                tv.setText(String.valueOf(m_fi.GetNextSubject(GetSelectedTape(), GetSelectedSide(), GetSelectedSubject()) + 1));
                break;
            }
            case R.id.btnCheckAns: {
                // Answers are checked only when logged in and the typed text equals the stored
                // password; either failure shows a message and leaves playback alone.
                if (!m_app.IsLogin()) {
                    Common.SetupPopMsgDlg(this, this, "登录后才能检查答案", true, "消息提示", true, null, true, true);
                    break;
                }

                final EditText tb = (EditText) findViewById(R.id.tbPw);
                String strInputPw = tb.getText().toString();

                if (!strInputPw.equals(m_app.UserInfo.Pw)) {
                    Common.SetupPopMsgDlg(this, this, "请输入正确的密码", true, null, true, "确定", false, false);
                    break;
                }

                // Playback stops before the answer screen opens. It receives the side's answers
                // and subject start info, the current subject index, grade and term, the tape as a
                // number ('3' - '0' = 3) and the side character.
                this.ForceStop();
                Intent it = new Intent(this, ListenCalculateAnswerActivity.class);
                it.putExtra(ListenCalculateAnswerActivity.ANSWER, m_fi.GetAllAnswersForIntent(GetSelectedTape(), GetSelectedSide()));
                it.putExtra(ListenCalculateAnswerActivity.PLAY_INFO, m_fi.GetAllSubjectPlayStartInfo(GetSelectedTape(), GetSelectedSide()));
                it.putExtra(ListenCalculateAnswerActivity.CUR_SUBJECT, this.GetSelectedSubject());
                it.putExtra(ListenCalculateAnswerActivity.GRADE, m_app.UserInfo.GradeTerm.Grade);
                it.putExtra(ListenCalculateAnswerActivity.TERM, m_app.UserInfo.GradeTerm.Term);
                it.putExtra(ListenCalculateAnswerActivity.TAPE, this.GetSelectedTape() - '0');
                it.putExtra(ListenCalculateAnswerActivity.SIDE, this.GetSelectedSide());

                // The request code matches the first case in onActivityResult, where a result of
                // OPR_RES_logout logs out.
                startActivityForResult(it, ListenCalculateAnswerActivity.ID);
                // The password box is cleared so the next check needs it typed again.
                tb.setText("");
                break;
            }
            case R.id.btnPlay: {
                // One button cycles states: paused resumes, playing pauses, and stopped starts the
                // selected subject's file from position 0.
                switch (m_curStatus) {
                    case pause:
                        m_player.start();
                        ChangeStatus(enmStatus.playing);
                        break;
                    case playing:
                        m_player.pause();
                        ChangeStatus(enmStatus.pause);
                        break;
                    case stop:
                        StartPlay(0);
                        break;
                }
                break;
            }
            case R.id.btnReplayCurrentSubject: {
                // While playing, a press seeks back to the start of the subject now shown. A
                // second press within 300 ms first steps back one: with m_iNextSubject 3, the
                // first press replays subject 3. A quick second press lowers it to 2 and seeks to
                // subject 2, so the task announces subject 3 again when its start comes.
                if (m_curStatus == enmStatus.playing && m_iNextSubject > 0) {
                    if (System.currentTimeMillis() - m_lLastTimeClickReplay < 300) {
                        --m_iNextSubject;
                    }
                    if (m_iNextSubject > 0) {
                        m_player.seekTo(m_curSubjects.Subjects[m_iNextSubject - 1].VoiceInfo.Start);
                        ((TextView) findViewById(R.id.lblCurSubject)).setText("第 " + (m_iNextSubject) + " 题");
                    }
                }

                Log.d("my", "Next subject:" + m_iNextSubject);
                // Stored on every press so the next press can measure the 300 ms gap.
                m_lLastTimeClickReplay = System.currentTimeMillis();

                switch (m_curStatus) {
                    // When paused, the press resumes and seeks to the current subject's start, or
                    // to the first subject's when none has started yet; when stopped it starts
                    // playing from 0.
                    case pause:
                        m_player.start();
                        m_statusControl.MoveToSubject(m_iNextSubject > 0 ? m_iNextSubject - 1 : m_iNextSubject);
                        ChangeStatus(enmStatus.playing);
                        break;
                    case playing:
                        break;
                    case stop:
                        StartPlay(0);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Time of the previous replay press in milliseconds since the epoch; 0 until the first press.
     */
    long m_lLastTimeClickReplay = 0;

    void StartPlay(int initialPlayPosition) {
        // The subject data comes from the selected tape, side and subject; null means the resource
        // wasn't read, so nothing plays and the status is unchanged.
        m_curSubjects = m_fi.Get(GetSelectedTape(), GetSelectedSide(), GetSelectedSubject());
        if (m_curSubjects == null) {
            Toast.makeText(this, "当前文件没有正确读取，请重新下载资源", Toast.LENGTH_SHORT).show();
            return;
        }

        String strFullPath;
        // The audio folder follows the same grade and term choice as onCreate, with the subject
        // data's file name appended.
        if (m_app.IsLogin()) {
            strFullPath = Common.GetCountFilePathByCurrentGradeTerm(m_app, m_app.UserInfo.GradeTerm.Grade, m_app.UserInfo.GradeTerm.Term);
        } else {
            CGradeTerm gt = Common.GetTrivialGradeTerm(m_app.GetSharedPreferences());
            strFullPath = Common.GetCountFilePathByCurrentGradeTerm(m_app, gt.Grade, gt.Term);
        }
        strFullPath += "/" + m_curSubjects.Filename;
        Log.d("my", strFullPath);

        try {
            // Any earlier player is released before a new one is prepared synchronously from the
            // file and started.
            if (m_player != null) {
                m_player.release();
            }

            m_player = new MediaPlayer();
            m_player.reset();
            m_player.setDataSource(strFullPath);
            m_player.prepare();
            m_player.start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "当前文件没有正确读取，请重新下载资源", Toast.LENGTH_SHORT).show();
            return;
        }

        // The status is set to playing before the task starts, since the task returns at once when
        // it sees stop. The task then seeks to the initial position, such as one restored in
        // onCreate.
        ChangeStatus(enmStatus.playing);
        m_statusControl = new CPlayAsyncTask(initialPlayPosition);
        m_statusControl.execute();
    }

    //当选择一盘磁带之后要做的事情
    void OnTapeSelected() {
        // The tape is identified by the first character of its label.
        TextView tv = (TextView) findViewById(R.id.lblTape);
        char cTape = tv.getText().toString().charAt(0);

        //A、B面的放音按钮是否可见
        boolean bVisibleA = false;
        boolean bVisibleB = false;

        //判断B面放音按钮是否可见
        RadioButton rbtnB = (RadioButton) findViewById(R.id.rbtnSideB);
        // A side button shows only when the tape has that side. A is handled last, and
        // GetSelectedSide reports A whenever its button is checked, so a tape with both sides
        // defaults to A. The play button hides when the tape has neither side.
        if (m_fi.ContainSide(cTape, 'B')) {
            rbtnB.setChecked(true);
            rbtnB.setEnabled(true);
            rbtnB.setVisibility(View.VISIBLE);
            bVisibleB = true;
        } else {
            rbtnB.setChecked(false);
            rbtnB.setVisibility(View.INVISIBLE);
        }

        //判断A面放音按钮是否可见
        RadioButton rbtnA = (RadioButton) findViewById(R.id.rbtnSideA);
        if (m_fi.ContainSide(cTape, 'A')) {
            rbtnA.setChecked(true);
            rbtnA.setEnabled(true);
            rbtnA.setVisibility(View.VISIBLE);
            bVisibleA = true;
        } else {
            rbtnA.setChecked(false);
            rbtnA.setVisibility(View.INVISIBLE);
        }

        ((ImageButton) findViewById(R.id.btnPlay)).setVisibility(bVisibleA || bVisibleB ? View.VISIBLE : View.INVISIBLE);
    }

    //当选择A面或B面之后要做什么
    void OnSideSelected() {
        TextView tv = (TextView) findViewById(R.id.lblSubject);
        int iSubjectCount = m_fi.GetSubjectCount(this.GetSelectedTape(), this.GetSelectedSide());
        // The label resets to 1 only when the side has subjects; otherwise the old number stays.
        if (iSubjectCount > 0) {
            tv.setText("1");
        }
    }

    //当选择某一题之后要做什么事
    void OnSubjectSelected() {

    }

    /**
     * B is assumed whenever the A button is unchecked, including when it is hidden.
     */
    public char GetSelectedSide() {
        return ((RadioButton) findViewById(R.id.rbtnSideA)).isChecked() ? 'A' : 'B';
    }

    /**
     * Only the first character of the label is returned, as a digit character rather than a
     * number.
     */
    public char GetSelectedTape() {
        TextView lblTape = (TextView) findViewById(R.id.lblTape);
        return lblTape.getText().charAt(0);
    }

    /**
     * Converts the one-based label to a zero-based index, so "3" gives 2; the label must hold a
     * number or parseInt throws.
     */
    public int GetSelectedSubject() {
        TextView lbl = (TextView) findViewById(R.id.lblSubject);
        return Integer.parseInt(lbl.getText().toString()) - 1;
    }

    /**
     * Every status change goes through here so the play button icon matches the status.
     */
    void ChangeStatus(enmStatus newStatus) {
        m_curStatus = newStatus;
        OnAfterStatusChanged();
    }

    //当状态改变之后要做的事情
    void OnAfterStatusChanged() {
        ImageButton btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        switch (m_curStatus) {
            // Stopping clears the subject label and resets m_iNextSubject, so the next play
            // announces from the first subject again.
            case stop:
                btnPlay.setImageResource(R.drawable.play);
                ((TextView) findViewById(R.id.lblCurSubject)).setText("");

                m_iNextSubject = 0;
                break;
            case pause:
                btnPlay.setImageResource(R.drawable.continue_play);
                break;
            case playing:
                btnPlay.setImageResource(R.drawable.pause);
                break;
        }
    }

    //响应返回键事件
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_curStatus = enmStatus.stop;
        ForceStop();
    }

    //停止播放
    void ForceStop() {
        // The password reset task, when one exists, is told to quit so it won't clear the box
        // later.
        if (m_resetPwTask != null) {
            m_resetPwTask.Quit();
        }

        // The stop status is written before taking the lock, so the play task's loop, which checks
        // it on every pass, stops reading the player.
        m_curStatus = enmStatus.stop;

        //等待AsyncTask执行完
        SystemClock.sleep(55);

        // The play task reads the player and subjects only under this lock and only while the
        // status is not stop, so it never meets them released.
        synchronized (this) {
            // The subject index and subject data are reset only when a player existed.
            if (m_player != null) {
                if (m_player.isPlaying()) {
                    m_player.stop();
                }
                m_player.release();
                m_player = null;

                m_iNextSubject = 0;
                m_curSubjects = null;
            }
        }
    }

    /**
     * Result of the play task; onPostExecute acts only on ok.
     */
    public enum enmPlayResult {
        ok,
        fail
    }

    /**
     * Background poller started by StartPlay. It seeks to the start position, then every 50 ms
     * reads the player position to announce subjects, blink the pause icon and detect the end of
     * the file.
     */
    class CPlayAsyncTask extends AsyncTask<Integer, Integer, enmPlayResult> {
        /**
         * Blink period of the pause icon in milliseconds.
         */
        final int FLASH_TIME_SPAN = 500;
        /**
         * Millisecond position the task seeks to before polling.
         */
        int m_iCurPosition;

        public CPlayAsyncTask(int currentPosition) {
            m_iCurPosition = currentPosition;
        }

        /**
         * Runs on the caller's thread and seeks straight to the given subject's start; the replay
         * button calls it while paused, when a player and subject data exist.
         */
        public void MoveToSubject(int subjectIndex) {
            m_player.seekTo(m_curSubjects.Subjects[subjectIndex].VoiceInfo.Start);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is a subject index to show (shown plus one), or -1 for no label change;
            // values[1], when present, is the blink counter or -1. Any other negative first value
            // shows the start text.
            if (values[0] != -1) {
                TextView tv = (TextView) findViewById(R.id.lblCurSubject);

                //播放当前的题目
                if (values[0] < 0) {
                    tv.setText("开始播放");
                } else {
                    tv.setText("第 " + (values[0] + 1) + " 题");
                }
            }

            if (values.length > 1 && values[1] != -1) {
                ImageButton btn = (ImageButton) findViewById(R.id.btnPlay);
                // Even counts show pause_1 and odd ones pause, so the icon alternates on each
                // blink.
                btn.setImageResource(values[1] % 2 == 0 ? R.drawable.pause_1 : R.drawable.pause);
            }
        }

        @Override
        protected void onPostExecute(enmPlayResult result) {
            super.onPostExecute(result);
            //将播放按钮改为"播放"
            if (result == enmPlayResult.ok) {
                ChangeStatus(enmStatus.stop);
            }
        }

        @Override
        protected enmPlayResult doInBackground(Integer... params) {
            publishProgress(-1);
            // The first seek is done under the activity lock after checking the status, like every
            // player access in this task.
            synchronized (ListenCalculateActivity.this) {
                // A stop that came before this task ran may have released the player already.
                if (m_curStatus == enmStatus.stop) {
                    return enmPlayResult.ok;
                }
                m_player.seekTo(m_iCurPosition);
            }

            // The first deadline is 500 in absolute milliseconds, long passed, so the first
            // playing pass blinks at once; later deadlines are 500 ms after each blink.
            long iTimeToFlash = FLASH_TIME_SPAN;
            int iCurrentFlashImage = 0;

            // Each pass takes the lock, rechecks the status and reads the position; between passes
            // it sleeps 50 ms outside the lock so the UI thread can stop the player.
            while (m_curStatus != enmStatus.stop) {
                synchronized (ListenCalculateActivity.this) {
                    // ForceStop may have come since the check above.
                    if (m_curStatus == enmStatus.stop) {
                        break;
                    }
                    int iCurPosition = m_player.getCurrentPosition();

                    // Reaching the duration ends the task with ok, which onPostExecute turns into
                    // stop; the player itself stays until the next StartPlay or ForceStop.
                    if (iCurPosition >= m_player.getDuration()) {
                        return enmPlayResult.ok;
                    }

                    // Blinking happens only while playing; while paused the icon keeps the
                    // continue image set by ChangeStatus.
                    if (m_curStatus == enmStatus.playing && System.currentTimeMillis() > iTimeToFlash) {
                        publishProgress(-1, ++iCurrentFlashImage);
                        iTimeToFlash = System.currentTimeMillis() + FLASH_TIME_SPAN;
                    }

                    // At most one subject is announced per pass: once the position passes the next
                    // subject's start, its index is published and the counter moves on; after the
                    // last subject no more are checked.
                    if (m_iNextSubject < m_curSubjects.Subjects.length &&
                            iCurPosition >= m_curSubjects.Subjects[m_iNextSubject].VoiceInfo.Start) {
                        publishProgress(m_iNextSubject, -1);
                        ++m_iNextSubject;
                    }
                }

                SystemClock.sleep(50);
            }

            return enmPlayResult.ok;
        }
    }

    public enum enmStatus {
        stop,       //停止
        playing,    //正在播放
        pause       //暂停播放
    }

    /**
     * Only ForceStop uses this field here, telling the task to quit when it is set.
     */
    CResetPwTask m_resetPwTask = null;

    /**
     * Waits up to 60 seconds, polling every 10 ms, then clears the password box unless Quit was
     * called first.
     */
    class CResetPwTask extends AsyncTask<Integer, Integer, Integer> {
        boolean m_bQuit = false;

        public void Quit() {
            m_bQuit = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, where the password box can be changed.
            super.onProgressUpdate(values);
            ((EditText) findViewById(R.id.tbPw)).setText("");
        }

        @Override
        protected Integer doInBackground(Integer... strings) {
            // 1000 * 60 = 60000 ms.
            final long MAX_TIME_WAIT_TO_RESET_PW_MS = 1000 * 60;
            long lStart = System.currentTimeMillis();

            while (!m_bQuit) {
                if (System.currentTimeMillis() - lStart < MAX_TIME_WAIT_TO_RESET_PW_MS) {
                    SystemClock.sleep(10);
                } else {
                    break;
                }
            }

            // A quit request skips clearing the box.
            if (!m_bQuit) {
                publishProgress(0);
            }

            return null;
        }
    }
}
