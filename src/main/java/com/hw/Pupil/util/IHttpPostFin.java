/*
 * Callback receiving a request's id, reply buffer and count of valid bytes.
 */
package com.hw.Pupil.util;

public interface IHttpPostFin 
{
	void OnPostFin(int id,byte[] bytSrv,int nLen);
}
