/*
 * Opens a bundled Cordova web page for the item ID given in the intent, adding the user's grade
 * and term as query parameters, and holds a dim-screen wake lock while the activity lives.
 */
package com.hw.Pupil;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;

import org.apache.cordova.CordovaActivity;

public class ClickReadPhonegapActivity extends CordovaActivity
{
	PowerManager.WakeLock m_wl;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Acquired before the ID check, so an early finish still reaches onDestroy, which releases
        // it.
        m_wl =pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        m_wl.acquire();
        
        String id = this.getIntent().getStringExtra("ID");
        // A missing or empty ID closes the screen without loading a page.
        if(id==null || id.isEmpty())          
        {
        	finish();
        	return;  
        }  
        
        AppEx app = (AppEx)getApplication();
        String url = "file:///android_asset/www/index.html?id=" + id + "&level=" + app.UserInfo.GradeTerm.Grade + "&semester=" + app.UserInfo.GradeTerm.Term;
        
        super.loadUrl(url);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		m_wl.release();
	}
}
