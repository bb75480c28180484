package com.draritia.android.web;

import android.os.AsyncTask;

import com.draritia.android.utils.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A server request run off the UI thread. The callback hears onStart before the work, then either
 * onComplete with the result or onError when doBackgroundWork threw, both on the UI thread.
 */
public abstract class RequestTaskBase extends AsyncTask<String, Void, String> {
	private int key;
	private IRequestCallbackSimple callback;
	private String error;

	public RequestTaskBase(int key, IRequestCallbackSimple callback) {
		this.key = key;
		this.callback = callback;
	}

	public abstract String doBackgroundWork(String... params) throws Exception;

	/**
	 * Posts a form body and returns the reply text. Refused while the HTTP manager is shut.
	 */
	protected String doPostSimple(String url, String body) throws Exception {
		if (HttpManager.isShut())
			throw new IOException("HTTP manager is shut down");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				text.write(buf, 0, n);
			in.close();
			return text.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	@Override
	protected void onPreExecute() {
		callback.onStart(key);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			return doBackgroundWork(params);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (error != null)
			callback.onError(key, error);
		else
			callback.onComplete(key, result);
	}
}
