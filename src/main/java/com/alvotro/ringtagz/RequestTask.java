/*
 * Sends one GET to urls[0] on AsyncTask's background executor and logs the response code; any
 * failure is logged and swallowed, and nothing is returned to the caller.
 */
package com.alvotro.ringtagz;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET request to the given URL in the background and logs the response code.
 */
public class RequestTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// getResponseCode is what actually sends the request.
			Log.i("RequestTask", "Response code " + connection.getResponseCode() + " for " + urls[0]);
			connection.disconnect();
		} catch (Exception e) {
			Log.e("RequestTask", "Request failed: " + e.getMessage());
		}
		return null;
	}
}
