/*
 * Parses one timed entry: start and end times are read from fixed character positions and
 * converted to milliseconds, and the title follows the second comma.
 */
package com.hw.Pupil.util;

import android.util.Log;

import java.text.ParseException;

public class CSubject {
	public String Title;
	public CVoiceInfo VoiceInfo;
	
	// Times are read as mm:ss plus a frame count of 40 ms each, giving milliseconds
	public CSubject(String strInfo) throws ParseException
	{
		Log.d("my", strInfo);
		VoiceInfo = new CVoiceInfo();
		int start = 0, idx = strInfo.indexOf(',');
		
		// For 01, 30 and 05 at positions 3-4, 6-7 and 9-10 this gives (1*60+30)*1000 + 5*40 =
		// 90200. The end time uses positions 15-22 the same way.
		VoiceInfo.Start = (strInfo.charAt(3) - '0') * 10 + (strInfo.charAt(4) - '0');
		VoiceInfo.Start = VoiceInfo.Start * 60 + (strInfo.charAt(6) - '0') * 10 + (strInfo.charAt(7) - '0');
		VoiceInfo.Start = VoiceInfo.Start * 1000 + ((strInfo.charAt(9) - '0') * 10 + (strInfo.charAt(10) - '0')) * 40;
		start = idx + 1;
		
		idx = strInfo.indexOf(',', start);
		VoiceInfo.End = (strInfo.charAt(15) - '0') * 10 + (strInfo.charAt(16) - '0');
		VoiceInfo.End = VoiceInfo.End * 60 + (strInfo.charAt(18) - '0') * 10 + (strInfo.charAt(19) - '0');
		VoiceInfo.End = VoiceInfo.End * 1000 + ((strInfo.charAt(21) - '0') * 10 + (strInfo.charAt(22) - '0')) * 40;
		start = idx + 1;
		
		// With fewer than two commas, start becomes 0 and the whole string becomes the title.
		Title = strInfo.substring(start);
	}
}
