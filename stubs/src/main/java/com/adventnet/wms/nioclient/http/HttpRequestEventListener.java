/*
 * Stand-in for the messaging library's socket listener: what a WebSocketRequest reports.
 */
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener
{
	void onConnectError(HttpRequestWrapper req);

	void onReadTimeout(HttpRequestWrapper req);

	void onConnect(HttpRequestWrapper req);

	void onSubmit(HttpRequestWrapper req);

	void onSubmitError(HttpRequestWrapper req);

	void onWriteRefill(HttpRequestWrapper req);

	void onResponse(HttpRequestWrapper req);

	void onResponseError(HttpRequestWrapper req);

	void onDisconnect(HttpRequestWrapper req);

	void onPingSent(HttpRequestWrapper req);

	void onPongReceived(HttpRequestWrapper req, byte[] payload);
}
