/*
 * Blocking HTTP GET helpers built on CustomHttpResponseListener. Each method sends a request, then
 * sleeps in 100 ms steps until the listener stops waiting or an attempt limit is reached, and
 * finally reads whatever the listener holds. On a timeout the listener keeps its initial state, so
 * the caller gets false or null rather than an exception. The calling thread is held for up to the
 * timeout.
 */
package com.melvodor.pentascore.network;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.melvodor.pentascore.Utils;

public class NetworkManager {
	/**
	 * Check if device is connected to internet
	 */
	public static boolean isConnectedToInternet()
	{
		boolean response = false;
		int attempts = 0;
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
		Net.HttpRequest httpRequest = requestBuilder.newRequest().method(Net.HttpMethods.GET).url("http://www.google.com").build();
		CustomHttpResponseListener listener = new CustomHttpResponseListener();
		Gdx.net.sendHttpRequest(httpRequest, listener);
		while(listener.isWaiting())
		{
			Utils.sleep(100);
			attempts++;
			if(attempts >= 20)//2 seconds passed
				break;
		}
		// True for any response carrying a status code, even an error page; false on failure,
		// cancellation or timeout.
		response = listener.isConnected();
		return response;
	}

	
	public static JsonValue getRequest(String url)
	{
		JsonValue response = null;
		int attempts = 0;
		JsonReader reader = new JsonReader();
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
		Net.HttpRequest httpRequest = requestBuilder.newRequest().method(Net.HttpMethods.GET).url(url).build();
		CustomHttpResponseListener listener = new CustomHttpResponseListener();
		Gdx.net.sendHttpRequest(httpRequest, listener);
		while(listener.isWaiting())
		{
			Utils.sleep(100);
			attempts++;
			Gdx.app.log("PentaScore", "Sending get request to: " + url + ": " + attempts);
			if(attempts >= 50)//5 seconds passed
			{
				Gdx.app.log("PentaScore", "Timeout calling" + url);
				break;
			}
		}
		String content = listener.getContent();
		Gdx.app.log("PentaScore", "Content: " + content);
		// Null content, from a timeout, failure or cancellation, yields null; otherwise the whole
		// body is parsed as JSON.
		response = content == null ? null : reader.parse(content);
		return response;
	}
	
	public static byte[] downloadData(String url)
	{
		byte[] responseData = null;
		int attempts = 0;
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
		Net.HttpRequest httpRequest = requestBuilder.newRequest().method(Net.HttpMethods.GET).url(url).build();
		// Binary mode makes the listener keep raw bytes instead of a string.
		CustomHttpResponseListener listener = new CustomHttpResponseListener(true);
		Gdx.net.sendHttpRequest(httpRequest, listener);
		while(listener.isWaiting())
		{
			Utils.sleep(100);
			attempts++;
			if(attempts >= 100)//10 seconds passed
			{
				Gdx.app.log("PentaScore", "Timeout calling" + url);
				break;
			}
		}
		responseData = listener.getBytes();
		return responseData;
	}
	
}
