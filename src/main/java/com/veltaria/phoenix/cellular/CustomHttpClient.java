/*
 * Performs a blocking HTTP GET and returns the whole reply body as a UTF-8 string. A non-200
 * status, a timeout or an I/O error comes back as an exception. The calling thread waits until the
 * reply is read or a timeout is reached.
 */
package com.veltaria.phoenix.cellular;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomHttpClient {

	/**
	 * Used for both connecting and reading, so a slow server can take up to 30 s to accept and
	 * another 30 s for each stalled read.
	 */
	private static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds

	/** Sends a GET to the url and returns the reply's body; throws on any failure. */
	public static String executeHttpGet(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(HTTP_TIMEOUT);
		try {
			// getResponseCode sends the request. Any status other than 200, including other 2xx
			// codes, is thrown.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded only after it has all been read, so a multi-byte character split
			// across two 4096-byte reads stays whole.
			return out.toString("UTF-8");
		} finally {
			// Runs on every path, including when the non-200 exception is thrown.
			connection.disconnect();
		}
	}
}
