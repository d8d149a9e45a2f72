/*
 * Builds a GET URL from the packet's action, with each argument URL-encoded as a repeated "arg"
 * value. It reads the whole reply as UTF-8 and hands it to the handler on the calling thread.
 * Exactly one callback runs per request: onError for a non-200 status or an I/O failure, otherwise
 * onReceive with the body. The connection is disconnected in every case.
 */
package com.brivito.bbstory.control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends requests to the story server at http://host/action?arg=...&arg=... and blocks until
 * the handler has been given the reply.
 */
public class TransServer {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private final String host;

	public TransServer(String host) {
		this.host = host;
	}

	public void request(RequestPacket packet, ResponseHandler handler) {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder("http://").append(host).append('/').append(packet.action);
			for (int i = 0; i < packet.arguments.size(); i++) {
				// The first argument opens the query with '?' and each later one joins with '&';
				// arguments "a b" and 7 give ?arg=a+b&arg=7.
				url.append(i == 0 ? '?' : '&').append("arg=")
						.append(URLEncoder.encode(String.valueOf(packet.arguments.get(i)), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				handler.onError(this, packet, new ServerException(status));
				return;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			handler.onReceive(this, packet, body.toString("UTF-8"));
		} catch (IOException e) {
			handler.onError(this, packet, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
