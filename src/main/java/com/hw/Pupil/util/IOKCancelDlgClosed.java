/*
 * Callback telling which dialog closed, its id, and whether OK or cancel was chosen.
 */
package com.hw.Pupil.util;

import android.app.Dialog;

public interface IOKCancelDlgClosed 
{
	public enum enmResult{
		ok,
		cancel
	}
	
	void OnClosed(Dialog dlg,int id,enmResult result);
}
