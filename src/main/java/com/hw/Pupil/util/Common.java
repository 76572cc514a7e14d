/*
 * Shared helpers for the app's screens: pop-up dialogs wired to callback interfaces, grade and
 * term radio buttons, and the download, unzip, lookup and cleanup of per grade-term resource
 * files. Resource files sit under app.GetDwnFileDir() as "<grade>-<term>.zip" next to a folder of
 * the same stem, and GetFullDwnResFile, GetCountFilePathByCurrentGradeTerm and DeleteAllResButSCur
 * all rely on that naming. Grade and term come from the logged-in user's profile, or from the
 * trivial values in preferences when nobody is logged in. The rest are small utilities for HTTP
 * POST, URL and GBK encoding, random digit codes, the clipboard and the system download manager.
 */
package com.hw.Pupil.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hw.Pupil.AppEx;
import com.hw.Pupil.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Common {
	/**
	 * Shows the dialog, then hides each unwanted area (header, login, register, cancel) by setting
	 * its container to GONE. Login and register dismiss the dialog and then report the choice to
	 * eventHandler, while cancel only dismisses and reports nothing. eventHandler is touched only
	 * when login or register is shown. The dialog is not returned, so the caller cannot dismiss it
	 * directly.
	 */
	public static void SetupPopMsgDlg(Activity activity,final IPopMenuClosed eventHandler,
			String msg,boolean cancelable,
			String headerMsg,
			boolean showCancelButton,String strCancelButtonTitle,
			boolean showLoginButton,
			boolean showRegButton)
	{
		
		final Dialog dlg = new Dialog(activity);
		dlg.setContentView(R.layout.lyt_pop_msg);
		TextView lbl = (TextView) dlg.findViewById(R.id.lblMsg);
		lbl.setText(msg);
		if(headerMsg ==null || headerMsg.length()==0)
		{
			dlg.findViewById(R.id.lytHeader).setVisibility(View.GONE);
		}
		dlg.setCancelable(cancelable);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dlg.show();
		if(showLoginButton)
		{
			((Button) dlg.findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					eventHandler.OnMenuItemClicked(IPopMenuClosed.enmMenuItem.login);
				}
			});
		}
		else
		{
			dlg.findViewById(R.id.lytLogin).setVisibility(View.GONE);
		}
		if(showRegButton)
		{
			((Button) dlg.findViewById(R.id.btnReg)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					eventHandler.OnMenuItemClicked(IPopMenuClosed.enmMenuItem.reg);
				}
			});
		}
		else
		{
			dlg.findViewById(R.id.lytReg).setVisibility(View.GONE);
		}
		
		if(showCancelButton)
		{
			// A null title keeps the layout's own cancel text.
			if(strCancelButtonTitle!=null)
			{
				((Button) dlg.findViewById(R.id.btnCancel)).setText(strCancelButtonTitle);
			}
			
			((Button) dlg.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}
		else
		{
			dlg.findViewById(R.id.lytCancel).setVisibility(View.GONE);
		}
		
	}

	public static Dialog SetupOKCancelPopMsgDlg(Activity activity,final IOKCancelDlgClosed dlgt,
			final int id,
			String msg1,String msg2,boolean cancelable,boolean showCancelButton)
	{
		// Null titles keep the OK and Cancel texts from the layout.
		return SetupOKCancelPopMsgDlg(activity,dlgt,id,msg1,msg2,cancelable,showCancelButton,null,null);
	}
	/**
	 * Each button dismisses the dialog before calling dlgt.OnClosed with the given id, so one
	 * handler can tell several dialogs apart. An empty or null msg1 or msg2 hides that line. The
	 * dialog is returned so the caller can dismiss it itself.
	 */
	public static Dialog SetupOKCancelPopMsgDlg(Activity activity,final IOKCancelDlgClosed dlgt,
			final int id,
			String msg1,String msg2,boolean cancelable,boolean showCancelButton,String cancelButtonTitle,String okButtonTitle)
	{
		final Dialog dlg = new Dialog(activity);
		dlg.setContentView(R.layout.lyt_pop_ok_cancel_res);
		
		TextView lbl = (TextView) dlg.findViewById(R.id.lblTitle1);
		if(msg1==null || msg1.length()==0)
		{
			lbl.setVisibility(View.GONE);
		}
		else
		{
			lbl.setText(msg1);
		}
		
		lbl = (TextView) dlg.findViewById(R.id.lblTitle2);
		if(msg2==null || msg2.length()==0)
		{
			lbl.setVisibility(View.GONE);
		}
		else
		{
			lbl.setText(msg2);
		}
		if (!showCancelButton)
		{
			// The tvGridLine view goes with the cancel button, so both hide together.
			dlg.findViewById(R.id.btnCancel).setVisibility(View.GONE);
			dlg.findViewById(R.id.tvGridLine).setVisibility(View.GONE);
		}
		else
		{
			if(cancelButtonTitle!=null)
				((Button)dlg.findViewById(R.id.btnCancel)).setText(cancelButtonTitle);
		}
		if(okButtonTitle !=null)
			((Button)dlg.findViewById(R.id.btnOK)).setText(okButtonTitle);
		dlg.setCancelable(cancelable);
		dlg.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dlg.show();
		
			((Button) dlg.findViewById(R.id.btnOK))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dlg.dismiss();
							dlgt.OnClosed(dlg, id, IOKCancelDlgClosed.enmResult.ok);
						}
					});
			((Button) dlg.findViewById(R.id.btnCancel))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dlg.dismiss();
							dlgt.OnClosed(dlg, id, IOKCancelDlgClosed.enmResult.cancel);
						}
					});
		return dlg;
	}
	
	/**
	 * Reads S_GRADE and S_TERM as zero-based indexes into the button lists: S_GRADE 2 checks
	 * rbtnGrade3 and unchecks the rest. Missing keys give 0, which checks the first buttons; a
	 * value outside the list leaves every button in that group unchecked. Preferences come from
	 * the file named app.NAME().
	 */
	public static void SetGradeByLocalSaving(Activity activity)
	{
		AppEx app = (AppEx) activity.getApplication();
		SharedPreferences settings = activity.getApplicationContext()
				.getSharedPreferences(app.NAME(), Activity.MODE_PRIVATE);
		int iGrade = settings.getInt("S_GRADE", 0);
		int iTerm = settings.getInt("S_TERM", 0);
		
		final int[] grades = { R.id.rbtnGrade1, R.id.rbtnGrade2,
				R.id.rbtnGrade3, R.id.rbtnGrade4, R.id.rbtnGrade5 };
		for (int i = 0; i < grades.length; i++) {
			RadioButton rb = (RadioButton) activity.findViewById(grades[i]);
			rb.setChecked(iGrade == i);
		}
		int [] terms = { R.id.rbtnTerm1, R.id.rbtnTerm2, };
		for(int i =0;i<terms.length;i++)
		{
			RadioButton rb = (RadioButton) activity.findViewById(terms[i]);
			rb.setChecked(iTerm == i);
		}
	}
	
	/**
	 * Enables or disables the same five grade and two term buttons, looked up inside view rather
	 * than in an activity.
	 */
	public static void EnableGradeTerm(View view,boolean bool)
	{
		final int[] grades = { R.id.rbtnGrade1, R.id.rbtnGrade2,
				R.id.rbtnGrade3, R.id.rbtnGrade4, R.id.rbtnGrade5 };
		for (int i = 0; i < grades.length; i++) {
			view.findViewById(grades[i]).setEnabled(bool);
		}
		int [] terms = { R.id.rbtnTerm1, R.id.rbtnTerm2, };
		for(int i =0;i<terms.length;i++)
		{
			view.findViewById(terms[i]).setEnabled(bool);
		}
	}
	
	public static String GetFullDwnResFile(AppEx app,int iGrade,int iTerm)
	{
		// Grade 3, term 1 gives "<download dir>/3-1.zip".
		return app.GetDwnFileDir()+"/"+iGrade+"-"+iTerm+".zip";
	}

	/**
	 * path is joined to entry names by plain concatenation, so it must end with a separator.
	 * Returns false on the first IOException or out-of-folder entry and leaves files already
	 * written in place; returns true once every entry is written.
	 */
	public static boolean UnpackZip(String path, String fullZipFileName) {
		try {
			InputStream is = new FileInputStream(fullZipFileName);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// The trailing separator stops a sibling folder whose name merely starts with the same
			// text from passing the prefix check.
			String strDir = new File(path).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				// An entry whose name leads outside the unpack folder fails the unpack.
				if (!new File(path + filename).getCanonicalPath().startsWith(strDir)) {
					zis.close();
					return false;
				}

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(path + filename);
					// A failed mkdirs, including when the folder already exists, is only logged
					// and the unpack goes on.
					if (!fmd.mkdirs())
						Log.e("my", "unzip. create dir fail:" + filename);
					continue;
				}

				// An existing file of the same name is overwritten.
				FileOutputStream fout = new FileOutputStream(path + filename);
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}
	/**
	 * Returns bare names, not full paths, in whatever order listFiles gives.
	 */
	public static String[] GetFiles(String DirectoryPath) {
		Log.d("Files", "Path: " + DirectoryPath);
		File f = new File(DirectoryPath);
		File[] file = f.listFiles();
		String[] filesName = new String[file.length];
		Log.d("Files", "Size: " + file.length);
		for (int i = 0; i < file.length; i++) {
			filesName[i] = file[i].getName();
		}
		return filesName;
	}

	
	
	/**
	 * Stores only grade_trivial and term_trivial; the trivial flag that GetTrivialGradeTerm reads
	 * is not written here.
	 */
	public static void SaveTrivialGradeTerm(SharedPreferences settings,int iGrade,int iTerm)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("grade_trivial", iGrade);
		editor.putInt("term_trivial",iTerm);
		editor.commit();
	}
	/**
	 * Absent values give grade 0, term 0 and Trivial false, unlike LoadFromLocal's defaults of 1.
	 */
	public static CGradeTerm GetTrivialGradeTerm(SharedPreferences settings)
	{
		CGradeTerm gt = new CGradeTerm();
		gt.Trivial = settings.getBoolean("trivial", false);
		gt.Grade=settings.getInt("grade_trivial",0);
		gt.Term = settings.getInt("term_trivial",0);
		return gt;
	}
	public static CGradeTerm GetGradeTermByCurLoginStatus(AppEx app)
	{
		if(app.IsLogin())
		{
			// Returns the profile's own CGradeTerm, so changes to the result change the logged-in
			// user's data.
			return app.UserInfo.GradeTerm;
		}
		else
		{
			return GetTrivialGradeTerm(app.GetSharedPreferences());
		}
	}
	public static String GetCountFilePathByCurrentGradeTerm(AppEx app,int iGrade,int iTerm)
	{
		// Grade 3, term 1 gives "<download dir>/3-1/file/count", inside the folder named like the
		// 3-1.zip archive.
		return app.GetDwnFileDir() +"/"+iGrade+"-"+iTerm+ "/file/count";
	}
	/**
	 * Sends strPostData as the raw body, so the caller must encode it; the writer uses the
	 * platform default charset. Each response line gets a "\n" appended, so a non-empty result
	 * ends with one. Any IOException, including the 5 s read timeout or an error status from
	 * getInputStream, gives null.
	 */
	public static String Post(String strURL, String strPostData) {
		try {
			URL url = new URL(strURL);
			// 根据URL连接打开一个Http连接
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setDoOutput(true);
			// 设置使用POST的方式发送
			connection.setRequestMethod("POST"); // 设置请求方式为post,默认是GET

			connection.setReadTimeout(5000);
			Writer writer = new OutputStreamWriter(
					connection.getOutputStream());
			writer.write(strPostData);
			writer.flush();
			writer.close();
			InputStreamReader isr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader reader = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			String result = sb.toString();
			isr.close();
			reader.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * Valid input is 1 to 10, mapped to index num-1 of the ten-entry table, so 3 returns aryZh[2];
	 * 0, negatives and anything above 10 return '-'.
	 */
	public static char ConvertNum2Zh(int num)
	{
		char[] aryZh={'\u4e00','\u4e8c','\u4e09','\u56db','\u4e94','\u516d','\u4e03','\u516b','\u4e5d','\u5341'} ;
		if(num>0 && num<11)
		{
			return aryZh[num-1];
		}
		else
			return '-';
	}

	/**
	 * Pads single digits with a leading zero: 7 gives "07", while 12 stays "12".
	 */
	public static String FormatNumTo2Char(int num) {
		return (num < 10) ? ("0" + num) : String.valueOf(num);
	}

	/**
	 * Percent-encodes text as GBK form data, with spaces as '+'; returns null if GBK is
	 * unavailable.
	 */
	public static String EncodingGBKItem(String text) {
		try {
			return URLEncoder.encode(text, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins pairs as key=value with '&', both parts GBK-encoded: [("a","1"),("b","2")] gives
	 * "a=1&b=2", and an empty list gives "".
	 */
	public static String Encoding4SMS(ArrayList<Pair<String, String>> lst) {
		String re = "";
		for (int i = 0; i < lst.size(); i++) {
			if (re.length() > 0)
				re += "&";
			Pair<String, String> p = lst.get(i);
			re += EncodingGBKItem(p.first) + "=" + EncodingGBKItem(p.second);
		}
		return re;
	}

	/**
	 * Children are removed first because File.delete cannot remove a directory that still has
	 * entries; failed deletes are ignored.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
	/**
	 * Produces len decimal digits, one per random byte, from the byte's absolute value mod 10. For
	 * example, -23 gives 3, 47 gives 7, and -128 gives 8 because the negation is done in int. len
	 * 0 gives "".
	 */
	public static String GetRandomCode(int len)
	{
		byte[] bytsCode= new byte[len];
		SecureRandom r = new SecureRandom();
		r.nextBytes(bytsCode);
		StringBuilder sb = new StringBuilder();
		for(int i =0;i<bytsCode.length;i++)
		{
			if(bytsCode[i]<0)
				sb.append(-bytsCode[i]%10);
			else
				sb.append(bytsCode[i]%10);
		}
		return sb.toString();
	}

	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String text) {
		try {
			// Below API 11 only the older android.text.ClipboardManager exists; any exception from
			// either path returns false.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(null,text);
				clipboard.setPrimaryClip(clip);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Keeps the resources of two grade-term pairs and deletes every other zip in the download
	 * folder, together with the folder named like it, plus every other folder. With grade 3 term 1
	 * and grade1 2 term 2, "1-1.zip" is deleted and folder "1-1" emptied, while "3-1.zip" and
	 * "2-2" stay. Plain files that are not zips are left alone.
	 */
	public static void DeleteAllResButSCur(AppEx app, int grade, int term,int grade1, int term1)
	{
		final String root = app.GetDwnFileDir();
		File f = new File(root);
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			
			String fileName = files[i].getName();
			if (fileName.endsWith(".zip")) {
				if(!fileName.endsWith(grade+"-"+term+".zip") &&
				   !fileName.endsWith(grade1+"-"+term1+".zip"))
				{
					Log.d("my", "Del file:" + files[i].getName());
					files[i].delete();
					// The folder name is the text before the first dot, so "1-1.zip" maps to
					// "1-1".
					int dotIdx = fileName.indexOf(".");
					// RecurDelAllFiles only empties the folder; the folder itself is deleted when
					// the loop reaches its own entry, if it was present when listed.
					RecurDelAllFiles(root+"/"+fileName.substring(0,dotIdx));
				}
			} else {
				if(files[i].isDirectory())
				{
					// 文件夹存在
					if (!fileName.endsWith(grade + "-" + term)
							&& !fileName.endsWith(grade1 + "-" + term1)) {
						RecurDelAllFiles(root + "/" + fileName);
						Log.d("my", "Del folder:" + fileName);
						files[i].delete();
					}
				}
			}

		}

	}
	
	/**
	 * Deletes everything below dir depth-first, but not dir itself. A missing path or a plain file
	 * lists as null and is only logged.
	 */
	public static void RecurDelAllFiles(String dir)
	{
		Log.d("my", "deleting folder:" + dir);
		File f = new File(dir);
		File[] files = f.listFiles();
		if (files==null)
		{
			Log.d("my", "not files in "+dir);
		}
		else
		{
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					RecurDelAllFiles(files[i].getAbsolutePath());
				Log.d("my", "Del:" + files[i].getName());
				files[i].delete();
			}
		}
	}
	
	/**
	 * Reads the whole Version.txt under the unzip folder of the current grade and term as UTF-8,
	 * in one read call. Returns null when the file is missing or reading fails.
	 */
	public static String GetCurVer(AppEx app)
	{
		String s=null;
		final CGradeTerm gt = Common.GetGradeTermByCurLoginStatus(app);
		String strPath = app.GetDownloadResUnzipDir(gt.Grade, gt.Term)+
				"/file/Version.txt";
		final File f = new File(strPath);
		if (f.exists())
		{
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
				byte[] bytsContent = new byte[(int) f.length()];
				fis.read(bytsContent);
				fis.close();
				s = new String(bytsContent,"UTF-8");
			} catch (Exception ex) {
				Log.e("my", "load current ver fail.");
				ex.printStackTrace();
			}

		}
		
		return s;
		
	}
	
	public static String EncodeGB(String path) {
        String[] split = path.split("/");
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            split[0] = split[0] + "/" + split[i];
        }
        split[0] = split[0].replaceAll("\\+", "%20");
		return split[0];}

    /**
     * Queues url with the system DownloadManager into the public Downloads folder, named by the
     * last path segment of the encoded URI, over Wi-Fi or mobile but not roaming. Returns the
     * download id that DownloadManager uses to track the request.
     */
    public static long DownloadViaSystem(Context ctx, String url) {
        Log.d("my","download:"+url);
        Uri resource = Uri.parse(EncodeGB(url));
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type is taken from the extension of the unencoded url.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
		String strFullDstFilePath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString()+ "/"	+ resource.getLastPathSegment();
		File f = new File(strFullDstFilePath);
		// An older file of the same name is removed first so the new download can take that exact
		// name.
		if(f.exists()) {
			f.delete();
			Log.d("my","Del:"+strFullDstFilePath);
		}
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, resource.getLastPathSegment());
        request.setTitle(ctx.getResources().getString(R.string.app_name));
        DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }
	
}
