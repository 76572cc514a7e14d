/*
 * Reads the play-list files of one grade and term from the unzipped download folder into m_files,
 * a map from tape key to side key to an array of CSubjects. Load lists the folder and passes each
 * matching file to AddFile, which turns each CRLF-separated line into one CSubjects. The other
 * methods only read that map, so Load must run first. Lookups return null, false or zero for an
 * unknown tape or side, and the GetAll methods flatten one side into arrays for an intent.
 */
package com.hw.Pupil.util;

import android.util.Log;

import com.hw.Pupil.AppEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

public class CPlayFileInfo {
	AppEx m_app = null;
	
	public CPlayFileInfo( AppEx app)
	{
		this.m_app = app;
	}
	public Hashtable<Character, CSubjects[]> GetByTape( Character tape)
	{
		return m_files.get(tape);
	}

	public int GetTapeCount()
	{
		return m_files.size();
	}
	
	public boolean ContainSide( char tape, char side)
	{
		if ( m_files.containsKey(tape) )
		{
			Hashtable<Character, CSubjects[]> hsTape = m_files.get(tape);
			return hsTape.containsKey( side);
		}
		return false;
	}
	
	public int GetSubjectCount(char tape, char side)
	{
		if ( m_files.containsKey(tape) )
		{
			Hashtable<Character, CSubjects[]> hsTape = m_files.get(tape);
			if ( hsTape.containsKey( side) ) {
				CSubjects[] subjects = hsTape.get( side);
				return subjects.length;
			}
		}
		return 0;
	}
	
	public CSubjects Get(char tape, char side,
			int subject) {
		CSubjects result = null;
		// A negative index, or one past the end of the side, yields null.
		if ( subject < 0 ) {}
		else if ( m_files.containsKey(tape) )
		{
			Hashtable<Character, CSubjects[]> hsTape = m_files.get(tape);
			if ( hsTape.containsKey( side) ) {
				CSubjects[] subjects = hsTape.get( side);
				if ( subject < subjects.length) 
					result = subjects[subject];
			}
		}
		return result;
	}
	
	/**
	 * Keys are single characters taken from file names. A later file with the same tape and side
	 * replaces the earlier array.
	 */
	Hashtable<Character, Hashtable<Character, CSubjects[]>> m_files = 
			new Hashtable<Character, Hashtable<Character, CSubjects[]>>();
    
    public boolean Load( int grade, int term)
    {
		String strPath = m_app.GetDownloadResUnzipDir( grade, term) + "/file";
		Log.d("my", "load config file from:" + strPath);
		File f = new File(strPath);
		// listFiles gives null for a missing folder, so the loop runs zero times and Load still
		// returns true.
		File[] file = f.listFiles();
		for ( int i = 0; i < (file == null ? 0 : file.length); ++i )
		{
			// Only names ending in -.txt are parsed.
			if ( file[i].getName().endsWith("-.txt") == false ) continue;
			AddFile( strPath, file[i].getName());
		}
		
		return true;
    }

    public char GetPrevTape(char tape) {
		// Only tapes '1' and '2' move: '2' goes to '1' when tape '1' is loaded, and otherwise the
		// tape comes back unchanged.
		return (tape == '1') || (tape == '2' && m_files.containsKey('1')) ? '1' : tape;
	}

    public char GetNextTape(char tape) {
		return (tape == '2') || (tape == '1' && m_files.containsKey('2')) ? '2' : tape;
	}
	public int GetPrevSubject(char tape, char side, int subject) {
		// Stops at zero; the upper end is never checked.
		return subject > 0 ? subject-1 : subject;
	}
	public int GetNextSubject(char tape, char side, int subject) {
		if (m_files.containsKey(tape)) {
			Hashtable<Character, CSubjects[]> hsSide = m_files.get(tape);
			if ( hsSide.containsKey(side))
			{
				CSubjects[] subjects = hsSide.get( side);
				// With three entries, subject 1 becomes 2 and subject 2 stays 2.
				subject = subject + 1 < subjects.length ? subject+1 : subject;
			}
		}
		return subject;
	}
	
	// The tape and side are taken from fixed positions in the file name
	boolean AddFile(String path, String strName) {
		// Names need at least seven characters, or charAt throws outside the try below.
		Character cTape = strName.charAt(4);
		Character cSide = strName.charAt(6);

		// The tape map is stored before the file is read, so a file that fails to parse still
		// leaves an empty tape that GetTapeCount counts.
		Hashtable<Character, CSubjects[]> tape = GetByTape(cTape);
		if ( tape == null ){
			tape = new Hashtable<Character, CSubjects[]>();
			m_files.put(cTape, tape);
		}
		
		File f = new File( path + "/" + strName);
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] b = new byte[(int)f.length()];
			
		    fis.read( b);
		    fis.close();
			String content = new String(b, "UTF-8");
			int start = 0;
			int idx;
			ArrayList<CSubjects> lstSubjects = new ArrayList<CSubjects>();
			while (start < content.length())
			{
				// Lines are split on CRLF only. A trailing CRLF ends the loop without adding an
				// empty line.
				idx = content.indexOf("\r\n", start);
				String line;
				if ( idx == -1 )
				{
					line = content.substring(start);
				}
				else 
				{
					line = content.substring(start, idx);
				}
				if ( line == null ) break;
				CSubjects subject = new CSubjects(line);
				lstSubjects.add(subject);
				if ( idx == -1 ) break;
				start = idx + 2;
			}
			
			CSubjects[] subjectArray = new CSubjects[lstSubjects.size()];
			for ( int i = 0; i < lstSubjects.size(); ++i )
			{
				subjectArray[i] = lstSubjects.get(i);
			}
			tape.put(cSide, subjectArray);
			
    		return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public Object[] GetAllAnswersForIntent(char tape, char side) {
		if (m_files.containsKey(tape)) {
			Hashtable<Character, CSubjects[]> hsSide = m_files.get(tape);
			if (hsSide.containsKey(side)) {
				CSubjects[] subjects = hsSide.get(side);

				Object[] result = new Object[subjects.length];

				for (int i = 0; i < subjects.length; i++) {
					// Each entry gets its own copied String array, which is empty when Answers is
					// null.
					if ( subjects[i].Answers == null ){
						result[i] = new String[0];
					}
					else
					{
						String[] aryAnswers = new String[subjects[i].Answers.length];
						for (int j = 0; j < subjects[i].Answers.length; j++) {
							aryAnswers[j] = subjects[i].Answers[j];
						}
						result[i] = aryAnswers;
					}
				}
				
				return result;
			}
		}
		return null;
	}

	public Object[] GetAllSubjectPlayStartInfo(char tape, char side) {
		if (m_files.containsKey(tape)) {
			Hashtable<Character, CSubjects[]> hsSide = m_files.get(tape);
			if (hsSide.containsKey(side)) {
				CSubjects[] subjects = hsSide.get(side);

				Object[] result = new Object[subjects.length];

				for (int i = 0; i < subjects.length; i++) {
					if ( subjects[i].Subjects == null ){
						result[i] = new int[0];
					}
					else
					{
						// Start and end times are stored in pairs. For example, spans 0-1500 and
						// 2000-3000 give {0, 1500, 2000, 3000}.
						int[] aryPlayStart = new int[subjects[i].Subjects.length * 2];
						for (int j = 0; j < subjects[i].Subjects.length; j++) {
							aryPlayStart[j*2+0] = subjects[i].Subjects[j].VoiceInfo.Start;
							aryPlayStart[j*2+1] = subjects[i].Subjects[j].VoiceInfo.End;
						}
						result[i] = aryPlayStart;
					}
				}
				
				return result;
			}
		}
		return null;
	}
	
	public String[] GetAllPlayFileNames(char tape, char side) {
		if (m_files.containsKey(tape)) {
			Hashtable<Character, CSubjects[]> hsSide = m_files.get(tape);
			if (hsSide.containsKey(side)) {
				CSubjects[] subjects = hsSide.get(side);

				String[] result = new String[subjects.length];

				for (int i = 0; i < subjects.length; i++) {
					result[i] = subjects[i].Filename;
				}
				
				return result;
			}
		}
		return null;
	}
}
