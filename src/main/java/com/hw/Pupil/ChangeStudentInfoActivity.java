/*
 * Edits the student's name, school, class and grade and term. onCreate fills the fields from
 * m_app.UserInfo. OK validates the three text fields and posts them as a URL-encoded form to the
 * server's user update path through HttpPost tagged with ID. OnPostFin parses the JSON reply; on
 * status success it copies the form into UserInfo, saves it locally and closes, otherwise it shows
 * the server message or a retry toast.
 */
package com.hw.Pupil;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hw.Pupil.util.HttpPost;
import com.hw.Pupil.util.IHttpPostFin;
import com.hw.Pupil.util.UI;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeStudentInfoActivity extends BaseActivity implements IHttpPostFin {
    /**
     * Tags this screen's post so OnPostFin can tell its reply from those it hands to the base
     * class.
     */
    public final static int ID=1502141938;
    
    protected void OnBeforeBack()
    {
    	
    }
    
	@Override
	protected  int GetContentViewId() {
		return R.layout.changestudentinfo;
	}

    protected void onCreate(Bundle savedInstanceState) {
        // Neither the settings nor the back button is shown.
        this.m_bShowSettingButton = false;
        this.m_bShowBackButton = false;
    	super.onCreate(savedInstanceState);
    	
        // Only non-empty stored values are copied into the fields.
        if(this.m_app.UserInfo.Name!=null && this.m_app.UserInfo.Name.length()>0)
        {
        	EditText tb = (EditText)this.findViewById(R.id.tbName);
        	tb.setText(this.m_app.UserInfo.Name);
        }
        if(this.m_app.UserInfo.Class!=null && this.m_app.UserInfo.Class.length()>0)
        {
        	EditText tb = (EditText)this.findViewById(R.id.tbClass);
        	tb.setText(this.m_app.UserInfo.Class);
        }
        if(this.m_app.UserInfo.School!=null && this.m_app.UserInfo.School.length()>0)
        {
        	EditText tb = (EditText)this.findViewById(R.id.tbSchool);
        	tb.setText(this.m_app.UserInfo.School);
        }
    	 
        UI.SetGradeTerm(findViewById(R.id.lytGradeTerm), m_app.UserInfo.GradeTerm.Grade, m_app.UserInfo.GradeTerm.Term);
    }
    
    public void OnBtnClick(View v)
    {
    	switch(v.getId())
    	{
    	case R.id.btnReturn:
    		setResult(RESULT_CANCELED);
            finish();    	
    		break;
    	case R.id.btnOK:
    		{
    			EditText tbName = (EditText)this.findViewById(R.id.tbName);
    			// Fields are checked in order name, school, class; the first empty one shows a
    			// toast and nothing is sent.
    			if(tbName.getText().length() == 0)
    			{
    				Toast.makeText(ChangeStudentInfoActivity.this, "请输入学生姓名", Toast.LENGTH_SHORT).show();   					
    				return;
    			}
    			
    			EditText tbSchool = (EditText)this.findViewById(R.id.tbSchool);
    			if(tbSchool.getText().length() == 0)
    			{
    				Toast.makeText(ChangeStudentInfoActivity.this, "请输入学校名称", Toast.LENGTH_SHORT).show(); 
    				return;
    			}
    			EditText tbClass = (EditText)this.findViewById(R.id.tbClass);
    			if(tbClass.getText().length() == 0)
    			{
    				Toast.makeText(ChangeStudentInfoActivity.this, "请输入班级序号", Toast.LENGTH_SHORT).show(); 
    				return;
    			}
    			
    			// Index 0 is the grade and index 1 the term, sent as semester.
    			int[] aryGT = UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
    			String strURL = m_app.GetSvr() + "/job/user/update";
    			// The three typed values pass through Uri.encode; the phone number goes in as
    			// stored.
    			String strPostData="classesName="+ Uri.encode(tbClass.getText().toString())
    					+ "&semester=" + aryGT[1] 
    					+ "&grade=" + aryGT[0]
    					+ "&schoolName=" + Uri.encode(tbSchool.getText().toString())
    					+ "&studentName=" + Uri.encode(tbName.getText().toString())
    					+ "&userName=" + m_app.UserInfo.Tel;
    			 
    		    HttpPost post = new   HttpPost(this, ChangeStudentInfoActivity.ID);
    		    post.execute(new String[]{strURL,strPostData});
    		}
    		break;
    	}
    }

	@Override
	public void OnPostFin(int id, byte[] byts, int len) {
		switch(id)
		{
		case ChangeStudentInfoActivity.ID:
			// A null body means the request failed.
			if(byts==null)
				Toast.makeText(ChangeStudentInfoActivity.this, "操作失败！请重试", Toast.LENGTH_SHORT).show(); 
			else
			{
				String result = new String(byts, 0, len);
				Log.d("my",result);
				try {
					JSONObject jObject = new JSONObject(result);
					String msg=jObject.getString("status");
					// Values are read from the form again at reply time, so whatever the fields
					// hold then is what gets saved.
					if(msg!=null && msg.contentEquals("success"))
					{					
        				EditText tb = (EditText)this.findViewById(R.id.tbName);
        				m_app.UserInfo.Name = tb.getText().toString();
        				
        				EditText tb1 = (EditText)this.findViewById(R.id.tbSchool);
        				m_app.UserInfo.School = tb1.getText().toString();
        				
        				EditText tb2 = (EditText)this.findViewById(R.id.tbClass);
        				m_app.UserInfo.Class = tb2.getText().toString();
        				
        				int[] aryGT = UI.GetSelGrade(findViewById(R.id.lytGradeTerm));
        				m_app.UserInfo.GradeTerm.Grade = aryGT[0];
        				m_app.UserInfo.GradeTerm.Term = aryGT[1];
        				m_app.UserInfo.SaveToLocal(m_app.GetSharedPreferences());
    					
        				// The screen closes with RESULT_CANCELED here too, the same result as
        				// Return.
        				this.setResult(RESULT_CANCELED);
        				this.finish();
					}else
						Toast.makeText(ChangeStudentInfoActivity.this, jObject.getString("message"), Toast.LENGTH_SHORT).show(); 
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ChangeStudentInfoActivity.this, "操作请求失败！请重试", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			// Replies with other IDs go to the base class.
			super.OnPostFin(id, byts, len);
			break;
		}
	}
}
