/*
 * Splits one play-list line into timed CSubject entries, their answers and a file name, using the
 * first three '&' characters as section bounds.
 */
package com.hw.Pupil.util;

import java.text.ParseException;
import java.util.ArrayList;

public class CSubjects {
	public String Filename;
	public CSubject[] Subjects;
	public String[] Answers;

	// Line layout: prefix&subjects separated by spaces&answers separated by spaces&file name
	public CSubjects(String strInfo) throws ParseException
	{
		// Text before the first '&' is skipped.
		int start = strInfo.indexOf('&') + 1, end;
		end = strInfo.indexOf('&', start);
		
		int idx = 0;
		ArrayList<CSubject> lstSubjects = new ArrayList<CSubject>();
		do
		{
			idx = strInfo.indexOf(' ', start);
			// Subject parsing stops at a space at or beyond the second '&', or at an entry titled
			// end, which is dropped.
			if ( idx >= end ) break;
			String strI = strInfo.substring(start, idx);
			start = idx + 1;
			
			CSubject s = new CSubject( strI);
			if ("end".equals(s.Title)) break;
			
			lstSubjects.add(s);
		}while( true );
		
		Subjects = new CSubject[lstSubjects.size()];
		for ( int i = 0; i < lstSubjects.size(); ++i )
		{
			Subjects[i] = lstSubjects.get(i);
		}
		

		start = end + 1;
		end = strInfo.indexOf('&', start);
		
		idx = 0;
		int idxAnswer = 0;
		// Answers is sized to the subject count, so unfilled slots stay null. Repeated spaces
		// between answers are skipped.
		Answers = new String[Subjects.length];
		while ( start < end )
		{
			idx = strInfo.indexOf(' ', start);
			if ( idx == -1 || idx >= end )
			{
				Answers[idxAnswer] = strInfo.substring(start, end);
				break;
			}
			Answers[idxAnswer++] = strInfo.substring(start, idx);
			
			start = idx + 1;
			while ( strInfo.charAt(start) == ' ' )
				++start;
		}

		this.Filename = strInfo.substring(end + 1);
	}
}
