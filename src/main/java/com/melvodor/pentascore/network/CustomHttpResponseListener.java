/*
 * Collects the outcome of one HTTP request so that a polling thread can read it. The callbacks
 * fill the fields and then clear waiting; the caller loops on isWaiting, then reads isConnected
 * and either getContent or getBytes.
 */
package com.melvodor.pentascore.network;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;

public class CustomHttpResponseListener implements Net.HttpResponseListener {
	/**
	 * Volatile because the callbacks run on another thread than the poller. Writing it last also
	 * makes the earlier field writes visible once the poller reads false.
	 */
	volatile boolean waiting = true;
	boolean connected = false;
	/**
	 * Chooses where the result goes: text in content or raw data in bytes, leaving the other null.
	 */
	boolean binaryMode = false;
	String content = null;
	byte[] bytes = null;
	
	public CustomHttpResponseListener()
	{
		binaryMode = false;
	}
	
	public CustomHttpResponseListener(boolean _binaryMode)
	{
		binaryMode = _binaryMode;
	}

	public boolean isWaiting() {
		return waiting;
	}
	
	public boolean isConnected()
	{
		return connected;
	}

	public String getContent() {
		return content;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
		// Any real status code counts as connected, error codes included; only -1 does not.
		connected = (httpResponse.getStatus().getStatusCode() != -1);
		if(!binaryMode)
		{
			content = httpResponse.getResultAsString();
		}
		else
		{
			bytes = httpResponse.getResult();
			Gdx.app.log("PentaScore", "Got bytes: " + bytes.length);
		}
		Gdx.app.log("PentaScore", "Got response: " + httpResponse.getStatus().getStatusCode());
		waiting = false; 
	}

	@Override
	public void failed(Throwable t) {
		waiting = false;
		connected = false;
		Gdx.app.log("PentaScore", "Failed to connect to internet");
	}

	@Override
	public void cancelled() {
		waiting = false;
		connected = false;
		Gdx.app.log("PentaScore", "Network connection cancelled");
	}
}
