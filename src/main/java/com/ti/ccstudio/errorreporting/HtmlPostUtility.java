/*
 * Sends crash-report files to an HTTP endpoint. ping checks only that the server answers at all,
 * and upload posts one file as a multipart/form-data body and turns any non-2xx status into an
 * IOException. Both get their connection from open, which builds a fresh one to the same URL with
 * the same timeouts, so calls are independent and the only state kept is the URL.
 */
package com.ti.ccstudio.errorreporting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HtmlPostUtility {

	/**
	 * Milliseconds; open applies it to both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 5000;
	private final String url;

	public HtmlPostUtility(String url) {
		this.url = url;
	}

	/**
	 * Any HTTP status counts as reachable, even 500. Only an IOException, such as a refused
	 * connection or a timeout, gives false. The request uses the connection's default method, GET.
	 */
	public boolean ping() {
		try {
			HttpURLConnection connection = open();
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void upload(File file) throws IOException {
		// The boundary is four dashes plus the hex of System.nanoTime. The same string opens the
		// part and, with a trailing "--", closes the body.
		String boundary = "----" + Long.toHexString(System.nanoTime());
		HttpURLConnection connection = open();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = connection.getOutputStream()) {
			// The part header names the form field "file" and uses the file's own name as
			// filename. The blank line after Content-Type ends the headers, so the raw bytes
			// follow directly.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			Files.copy(file.toPath(), out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code completes the request. A 2xx passes (201 / 100 = 2), while 500
		// / 100 = 5 throws.
		int code = connection.getResponseCode();
		connection.disconnect();
		if (code / 100 != 2) {
			throw new IOException("Upload to " + url + " failed: HTTP " + code);
		}
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
