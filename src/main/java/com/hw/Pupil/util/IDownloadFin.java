/*
 * Callback given the downloaded zip's path, or null when cancelled or failed.
 */
package com.hw.Pupil.util;

public interface IDownloadFin 
{
	void onPostExecute(String result);
}
