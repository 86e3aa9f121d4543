package com.lib.common.net;

/**
 * Called on the UI thread when an HttpRequest ends.
 */
public interface IHttpRequestCallback {
	void OnSuccess();
	void OnError();
}
