/*
 * Counts down on a background thread, sending the handler one message per second and a final one
 * when done.
 */
package com.hw.Pupil.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class CountTask extends Thread{
	public CountTask(Handler h, int iWhatId, int count) {
		m_iCount = count;
		m_h = h;
		m_iWhatId = iWhatId;
	}

	Handler m_h;
	int m_iWhatId;
	int m_iCount = 0;

	/**
	 * With count 3, this sends what 0 with arg1 2, 1 and 0, each followed by a one-second sleep,
	 * and finally what m_iWhatId with arg1 -1. A count of 0 or less sends only the final message.
	 */
	public void run() {
		int iCurProgress = m_iCount;
		while (iCurProgress > 0) {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = --iCurProgress;
			m_h.sendMessage(msg);
			SystemClock.sleep(1000);
		}

		Message msg = new Message();
		msg.what = m_iWhatId;
		msg.arg1 = -1;
		m_h.sendMessage(msg);
	}
}
