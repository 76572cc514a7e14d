/*
 * Holds a list of words with their audio file names and links them to a GridView. GetAdapter shows
 * each word in a cell, GetSelected reports which cells are chosen, and GetFullFileName builds the
 * path of an audio file for a grade and term.
 */
package com.hw.Pupil.util;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.hw.Pupil.AppEx;
import com.hw.Pupil.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CZhWords
{
	public int StartIdx;
	public String ClassIdx;
	public String []Words;
	public String []Mp3Files;

	public static SimpleAdapter GetAdapter(CZhWords words,Context ctx)
	{
		// Builds one map per word, each under key "k", which the adapter binds to lblItem.
		ArrayList<HashMap<String, String>> lst = new ArrayList<HashMap<String, String>>();
		for(int i = 0;i<words.Words.length;i++)
		{
			HashMap <String,String> hm = new HashMap<String, String>();
			hm.put("k",words.Words[i]);
			lst.add(hm);
		}
		SimpleAdapter a = new SimpleAdapter(ctx, lst, R.layout.lyt_zh_words_choose_item, new String[]{"k"}, new int[] {R.id.lblItem});
		return a;
	}

	public static Integer[] GetSelected(GridView grid)
	{
		ArrayList<Integer> lst = new ArrayList<Integer>();
		for(int i =0;i<grid.getCount();i++)
		{
			// The items are maps; a chosen word is a selected label in its shown cell.
			View v = grid.getChildAt(i - grid.getFirstVisiblePosition());
			if (v != null && v.findViewById(R.id.lblItem).isSelected())
				lst.add(i);
		}
		// Positions come out in ascending order; an empty selection gives an empty array, not
		// null.
		Integer [] aryRe = new Integer[lst.size()];
		lst.toArray(aryRe);
		return aryRe;
	}
	
	public String GetFullFileName(AppEx app,int grade,int term,int idx)
	{
		// idx indexes Mp3Files directly, so it must lie within that array.
		return app.GetDownloadZhWriteFullDir(grade,term)+"/"+Mp3Files[idx];
	}
}
