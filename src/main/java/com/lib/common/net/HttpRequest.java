package com.lib.common.net;

import android.os.AsyncTask;

import com.lib.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches Url off the UI thread and hands the body to DataProcess there. Then, on the UI thread,
 * OnSuccess is called when Process returned true, OnError when the request failed or Process
 * returned false.
 */
public class HttpRequest extends AsyncTask<Void, Void, Boolean> {
	String Url;
	IHttpRequestCallback Callback;
	IDataProcess DataProcess;

	public HttpRequest(String Url, IHttpRequestCallback Callback, IDataProcess DataProcess) {
		this.Url = Url;
		this.Callback = Callback;
		this.DataProcess = DataProcess;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			InputStream is = new URL(Url).openStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Utils.CopyStream(is, body);
			is.close();
			return DataProcess.Process(body.toString("UTF-8"));
		}
		catch (Exception ex) {
			Utils.Log("HttpRequest Exception: " + ex.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean Result) {
		if (Result)
			Callback.OnSuccess();
		else
			Callback.OnError();
	}
}
