/*
 * Holds a student's profile and moves it between a login JSON reply and SharedPreferences.
 * LoadFromLoginResponse or LoadFromLocal fills the fields, and SaveToLocal writes them back under
 * the same keys. Static helpers keep the last login time, phone number and password in the same
 * preferences, apart from any instance.
 */
package com.hw.Pupil.util;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class CUserInfo {
	/**
	 * Only Tel is set here; the other fields stay null until a load method runs.
	 */
	public CUserInfo(String tel)
	{
		Tel = tel;
	}
	/**
	 * A missing key or a non-numeric grade or semester throws JSONException rather than leaving a
	 * default. A JSON null comes back from getString as the text "null", which each string field
	 * turns into "". Returns true on every path that does not throw, and leaves Tel and Pw
	 * unchanged.
	 */
	public boolean LoadFromLoginResponse(JSONObject obj)
			throws JSONException
	{
			Name = obj.getString("studentName");
			if (Name.equals("null"))
				Name = "";
			School = obj.getString("schoolName");
			if (School.equals("null"))
				School = "";
			EngVer = obj.getString("englishVersion");
			if (EngVer.equals("null"))
				EngVer = "";
			Class = obj.getString("classesName");
			if (Class.equals("null"))
				Class = "";
			// A fresh CGradeTerm is made on every load, so a GradeTerm handed out earlier keeps
			// its old values.
			GradeTerm = new CGradeTerm();
			GradeTerm.Term = obj.getInt("semester");
			GradeTerm.Grade = obj.getInt("grade");
			return true;
	}
	
	public void LoadFromLocal(SharedPreferences sp)
	{
		// Keys match SaveToLocal; absent strings default to "" and an absent grade or semester
		// defaults to 1.
		Name = sp.getString("studentName", "");
		School = sp.getString("schoolName","");
		EngVer = sp.getString("englishVersion","");
		GradeTerm = new CGradeTerm();
		GradeTerm.Grade = sp.getInt("grade", 1);
		GradeTerm.Term = sp.getInt("semester", 1);
		Class = sp.getString("classesName","");
	}
	
	public void SaveToLocal(SharedPreferences sp)
	{
		// GradeTerm must be set first, by either load method, or this throws; commit writes
		// synchronously.
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString("studentName", Name);
		speditor.putString("schoolName", School);
		speditor.putString("englishVersion",EngVer);
		speditor.putInt("grade",GradeTerm.Grade);
		speditor.putInt("semester", GradeTerm.Term);
		speditor.putString("classesName",Class);
		speditor.commit();
	}
	
	public static void SaveLoginInfoToLocal(SharedPreferences sp,String tel,String pw)
	{
		SharedPreferences.Editor speditor = sp.edit();
		// Time is wall-clock milliseconds. Until this runs, GetLastTimeLoginTime returns 0 and the
		// tel and pw getters return null.
		speditor.putLong("LAST_TIME_LOGIN", System.currentTimeMillis());
		speditor.putString("LAST_TIME_LOGIN_TEL", tel);
		speditor.putString("LAST_TIME_LOGIN_PW", pw);
		speditor.commit();
	}
	
	public static void SavePw(SharedPreferences sp,String pw)
	{
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString("LAST_TIME_LOGIN_PW", pw);
		speditor.commit();
	}
	
	public static long GetLastTimeLoginTime(SharedPreferences sp)
	{
		return sp.getLong("LAST_TIME_LOGIN", 0);
	}
	public static String GetLastTimeLoginTel(SharedPreferences sp)
	{
		return sp.getString("LAST_TIME_LOGIN_TEL", null);
	}
	
	public static String GetLastTimeLoginPW(SharedPreferences sp)
	{
		return sp.getString("LAST_TIME_LOGIN_PW", null);
	}
	
	
	public String Tel;
	public String Pw;
	public String Name;
	public String School;
	public String EngVer;
	public String Class;
	public CGradeTerm GradeTerm;
}
