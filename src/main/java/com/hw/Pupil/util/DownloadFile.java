/*
 * Downloads a file on a background thread, shows its percent and size in the given views, unpacks
 * it as a zip and hands the result to a listener. The task takes three strings: URL, output base
 * name and target directory. The bytes go to dir/name.zip and are unpacked into dir/name/. Quit
 * sets a flag that the copy loop polls, which stops the download and skips unpacking. A static
 * method also copies a URL to a file on the calling thread, with no progress and no unpacking.
 */
package com.hw.Pupil.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile  extends AsyncTask<String, Integer, String> //参数：string：最后doInBackGround传到后面的参数,Integer：为进度条的类型，String：为返回值类型
{
	ProgressBar m_pb=null;
	TextView m_lblPercent=null;
	TextView m_lblFileSize=null;
	TextView m_lblTitle;
	Button m_btnCancel;
	String m_strOutputFileName;
	String m_strURL;
	IDownloadFin m_downloadFin=null;
	/**
	 * Written by Quit on one thread and read by the copy loop on another, hence volatile.
	 */
	volatile boolean m_bNeedQuit=false;
	String m_strPackageName;
	
	public DownloadFile(IDownloadFin dwnFin,ProgressBar pb,TextView lblPercent,TextView lblFileSize,TextView lblTitle,Button btnCancel,String pkName)
	{
		m_downloadFin=dwnFin;
		m_pb=pb;
		m_lblFileSize=lblFileSize;
		m_lblPercent=lblPercent;
		m_lblTitle=lblTitle;
		m_btnCancel=btnCancel;
		m_strPackageName=pkName;
	}
	
	public void Quit()
	{
		m_bNeedQuit=true;
	}
	
	@Override
	protected void onPreExecute() //此方法在主线程执行，任务执行前的准备
	{
		super.onPreExecute();
		m_pb.setVisibility(ProgressBar.VISIBLE); 
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) //更新进度
	{
		// progress[0] is a percent from 0 to 100, and progress[1] is the whole file size in whole
		// megabytes, as published by doInBackground.
		super.onProgressUpdate(progress);
		if(m_pb!=null)
			m_pb.setProgress(progress[0]);
		if(m_lblPercent!=null)
			m_lblPercent.setText(progress[0]+"%");
		if(m_lblFileSize!=null)
			m_lblFileSize.setText(progress[1].toString()+"Mb");
		// Hiding the cancel button once every byte is in keeps a late Quit from setting the flag
		// that would skip the unpack step.
		if (progress[0]==100)//到100%，说明已经下载完成，接下来解压
		{
			if( m_lblTitle !=null )
				m_lblTitle.setText("正在解压文件..."); 
			if( m_btnCancel !=null )
				m_btnCancel.setVisibility(Button.INVISIBLE); 
		}
	}
	
	/**
	 * Copies remoteUrl to outputFile, creating the parent directories first. Returns true on
	 * success, or false if the URL is malformed or a read or write fails.
	 */
	public static boolean DownloadFile(String remoteUrl,String outputFile )
    {
		try 
		{
			int count;
            URL url = new URL(remoteUrl);	            
            URLConnection connection = url.openConnection();
            connection.connect();
            
            int fileLength=connection.getContentLength();
            Log.d("my", "length of file: " + fileLength);
     
            InputStream input = new BufferedInputStream(url.openStream());
            
            File outFile=new File(outputFile);
            File fDir=new File( outFile.getParent() );
            if( !fDir.exists() ) fDir.mkdirs(); //需要保证该目录存在,即outputfile的父级目录存在 
            
	        OutputStream output = new FileOutputStream( outFile );
     		    
	        byte data[] = new byte[8192];
	        long total = 0;
	        // Copies in 8 KB chunks until the stream reports its end with -1.
	        while ((count = input.read(data)) != -1 )
	        {
	            total += count;
	            output.write(data, 0, count);
	        }

	        output.flush();
	        output.close();
	        input.close();
	        return true;
        } 
        catch (MalformedURLException e) { e.printStackTrace(); }
        catch (IOException e1) { e1.printStackTrace(); }
       
        return false;
    }
	
	@Override
	protected String doInBackground(String... aurl) //此方法是在副线程中执行
	{
		// aurl must hold at least three strings: URL, base file name without extension, and target
		// directory.
		m_strURL=aurl[0];
		m_strOutputFileName=aurl[1];
		String strDir=aurl[2];
		try {
            URL url = new URL(aurl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            
            int fileLength=connection.getContentLength();
            Log.d("my", "length of file: " + fileLength);
     
            InputStream input = new BufferedInputStream(url.openStream());
            
            File fDir=new File(strDir);
            fDir.mkdirs();
            
            File fLocalFile=new File(fDir, m_strOutputFileName + ".zip");
            
	        OutputStream output = new FileOutputStream( fLocalFile );
     		    
	        byte data[] = new byte[8192];
	        long total = 0;
	        int count;
	        // The flag is checked after each read, so after Quit the chunk just read is dropped
	        // and a partial .zip stays on disk.
	        while ((count = input.read(data)) != -1 && !m_bNeedQuit )
	        {
	            // Example: 524288 of 1048576 bytes gives 50 percent and a size of 1 Mb. Because
	            // total is a long, total*100 does not overflow for large files.
	            total += count;
	            // With no length given (-1, a chunked reply) no progress can be shown.
	            if( fileLength > 0 )
	            	publishProgress((int) (total * 100 / fileLength), fileLength/(1024*1024));
	            output.write(data, 0, count);
	        }

	        output.flush();
	        output.close();
	        input.close();
	        
	        Log.d("my", "download file finish");
	        
	        if( !m_bNeedQuit )
	        {
		        // strUnzipDir+".zip" is the same path as fLocalFile, since both are
		        // strDir/name.zip.
		        String strUnzipDir=strDir+"/"+m_strOutputFileName; //解压目录
		        if( !Common.UnpackZip(strUnzipDir+"/",strUnzipDir+".zip") ) //将下载的zip解压到同名目录
		        	return null; //a failed unpack is a failed download
		        
		        Log.d("my", "unzip OK");
		        
		        // On success the path of the zip is returned, not the unpack directory.
		        return strUnzipDir+".zip";
	        }
	        else return null;
        } 
        catch (Exception e) { e.printStackTrace(); }
        return null;
	}
		
	
	@Override
	protected void onPostExecute(String result) //此方法在主线程中执行，任务执行完成后的返回结果 
	{
		super.onPostExecute(result);
		// A null result means the download was cancelled, or its download or unpacking failed.
		if(m_downloadFin!=null)
			m_downloadFin.onPostExecute(result);
	}
	
}
