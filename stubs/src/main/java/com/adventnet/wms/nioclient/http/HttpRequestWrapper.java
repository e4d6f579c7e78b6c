/*
 * Stand-in for the messaging library's request wrapper: what a listener is handed, holding the
 * last text frame and the handshake's answer headers.
 */
package com.adventnet.wms.nioclient.http;

import java.util.Hashtable;

public class HttpRequestWrapper
{
	private final String uri;
	private final Hashtable<String, String> headers = new Hashtable<>();
	private volatile String response = "";

	public HttpRequestWrapper(String uri)
	{
		this.uri = uri;
	}

	public HttpRequestWrapper getResponse()
	{
		return this;
	}

	public String getResponseString()
	{
		return response;
	}

	public Hashtable<String, String> getResponseHeaders()
	{
		return headers;
	}

	public void setResponseString(String response)
	{
		this.response = response;
	}

	@Override
	public String toString()
	{
		return "HttpRequestWrapper[" + uri + "]";
	}
}
