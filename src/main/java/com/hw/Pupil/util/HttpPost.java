/*
 * Sends an HTTP request on a background thread and passes the whole reply body to a listener, with
 * an id that tells requests apart. doInBackground takes the URL, a body and an optional charset.
 * The constructor flag picks POST, which is the default, or GET. Both paths read the reply with
 * RcvData and yield an array of {byte buffer, Integer length}, or {null, 0} on failure.
 */
package com.hw.Pupil.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPost extends AsyncTask<String, String, Object[] >
{    
	IHttpPostFin m_interface=null;
	boolean m_bPost=true;
	int m_id;
	
	public HttpPost(IHttpPostFin listener,int id)
	{
		m_interface=listener;
		m_id=id;
	}
	
	public HttpPost(IHttpPostFin listener,int id,boolean bPost)
	{
		m_interface=listener;
		m_id=id;
		m_bPost=bPost;
	}
	
	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);
		// The buffer can be longer than the data, so listeners must use the length, not
		// bytSrv.length.
		m_interface.OnPostFin(m_id, (byte[])result[0], (Integer)result[1]);
    }

	public static Object[] Post(String strURL,String strPostData,String strEncoding)
	{
		try 
		{
			URL url = new URL(strURL);//服务器地址+登陆的地址
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST"); // 这个必须要，是指以POST方式向服务器post数据。    
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//设定请求格式
			con.setReadTimeout(5000);// 设置获取的超时时间
			
			//将要发送的字符串按指定编码转成字节
			byte[] bytOut=(strPostData==null ? null : (strEncoding==null ? strPostData.getBytes() : strPostData.getBytes(strEncoding)));
			
			if( bytOut != null )
			{				
				con.setRequestProperty("Content-Length", String.valueOf(bytOut.length));
				DataOutputStream outStream = new DataOutputStream(con.getOutputStream());// 打开连接输出流
				outStream.write(bytOut);// 字节输出到流中
				outStream.flush();
				outStream.close();
			}
			else
			{
				con.setRequestProperty("Content-Length", "0");
			}
			
			// 结束写入数据
			
			return RcvData(new DataInputStream(con.getInputStream()));
		} 
		catch (IOException e1) 
		{ 
			e1.printStackTrace(); 
		}
		return new Object[] {null,0};
	}
	
	/**
	 * Reads the stream to its end into a buffer that doubles each time it fills, so 1024 bytes
	 * read grow it to 2048, then 4096. Returns the buffer and the count of valid bytes, and closes
	 * the stream.
	 */
	public static Object[] RcvData(DataInputStream dis) throws IOException
	{
		byte[] byts= new byte[1024];
		int lenTmp,len=0;
		
		do
		{
			Log.d("my", "begin read. len:"+len+"buf:"+(byts.length-len));
			lenTmp=dis.read(byts,len,byts.length-len);
			Log.d("my", "read:"+lenTmp);
			if( lenTmp > 0)
			{
				len+=lenTmp;
				if( len >= byts.length )
				{
					Log.d("my","double buffer");
					byte[] bytsNew=new byte[byts.length*2];
					for(int i=0;i<byts.length;i++) bytsNew[i]=byts[i];
					byts=bytsNew;
				}
			}
			else
				break;
		}while( true );
		
		dis.close();
		return new Object[] { byts, len };
	}
	
	@Override
	protected Object[] doInBackground(String... strings) {
    	String strURL=strings[0];
    	String strPostData=strings[1];
		String strEncoding=(strings.length>2 ? strings[2] : null);
    
    	// Get ignores the body and the charset.
    	return (m_bPost ? Post( strURL, strPostData, strEncoding ) : Get(strURL) ); //strings[0]为访问的地址的网络路径。
    }    
    
	public static Object[] Get(String strURL)
	{
    	try { 
	    	  HttpClient httpclient = new DefaultHttpClient(); 
	    	  HttpGet request = new HttpGet();
	    	  URI website = new URI(strURL);
	    	  request.setURI(website);
	    	  HttpResponse response = httpclient.execute(request);
	    	  Object[] result = RcvData(new DataInputStream(response.getEntity().getContent()));
	    	  // The connection manager is shut down only after the body has been read in full.
	    	  httpclient.getConnectionManager().shutdown();
	    	  return result;
    	}
    	catch(Exception e) {
    	      Log.e("my", "Error in http connection "+e.toString());
    	      return new Object[] { null, 0};
    	  }
	}
}
