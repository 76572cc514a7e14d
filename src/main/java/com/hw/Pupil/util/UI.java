/*
 * Reads and sets the grade radio buttons (1 to 5) and the term radio buttons (1 to 2) inside a
 * view. Each button's position in its array plus one is its value.
 */
package com.hw.Pupil.util;

import android.view.View;
import android.widget.RadioButton;

import com.hw.Pupil.R;

public class UI 
{
	public static int[] GetSelGrade( View v )
	{
		// An entry stays 0 when nothing in that group is checked. If several are checked, the last
		// one wins.
		int[] re={0,0};
		
    	int re_id_grade[] = {R.id.rbtnGrade1,R.id.rbtnGrade2,R.id.rbtnGrade3,R.id.rbtnGrade4,R.id.rbtnGrade5}; 
    	for(int i=0;i<re_id_grade.length;i++)
    	{
    		RadioButton rb=(RadioButton) v.findViewById(re_id_grade[i]);
    		if( rb.isChecked() ) re[0]=i+1;
    	}
    	
    	int re_id_term[] = {R.id.rbtnTerm1,R.id.rbtnTerm2}; 
    	for(int i=0;i<re_id_term.length;i++)
    	{
    		RadioButton rb=(RadioButton) v.findViewById(re_id_term[i]);
    		if( rb.isChecked() ) re[1]=i+1;
    	}
    	
    	return re;
	}
	
	public static void SetGradeTerm(View v,int grade,int term)
	{
    	int re_id_grade[] = {R.id.rbtnGrade1,R.id.rbtnGrade2,R.id.rbtnGrade3,R.id.rbtnGrade4,R.id.rbtnGrade5};
    	for(int i=0;i<re_id_grade.length;i++)
    	{
    		RadioButton rb=(RadioButton) v.findViewById(re_id_grade[i]);
    		// Example: grade 3 checks rbtnGrade3 and unchecks the rest. A value out of range
    		// leaves every button in that group unchecked.
    		rb.setChecked( (i+1) == grade );
    	}

    	int re_id_term[] = {R.id.rbtnTerm1,R.id.rbtnTerm2}; 
    	for(int i=0;i<re_id_term.length;i++)
    	{
    		RadioButton rb=(RadioButton) v.findViewById(re_id_term[i]);
    		rb.setChecked( (i+1) == term );
    	}
	}
}
