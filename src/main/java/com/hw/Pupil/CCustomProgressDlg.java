/*
 * Shows a progress dialog in a custom style whose content is swapped for its own layout once the
 * dialog is created.
 */
package com.hw.Pupil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Wait dialog in the style MyCustomProgressStyle, showing the layout lyt_dialog_progress.
 */
public class CCustomProgressDlg extends ProgressDialog {
	public CCustomProgressDlg(Context context) {
		super(context, R.style.MyCustomProgressStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_dialog_progress);
	}

	/**
	 * Builds and shows the dialog in one call; the caller keeps the returned dialog so it can
	 * dismiss it.
	 */
	public static ProgressDialog show(Context context) {
		CCustomProgressDlg dlg = new CCustomProgressDlg(context);
		dlg.show();
		return dlg;
	}
}
