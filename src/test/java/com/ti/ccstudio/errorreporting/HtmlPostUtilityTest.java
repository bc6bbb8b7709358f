/*
 * Checks that a server answering every request with HTTP 500 still counts as reachable for ping,
 * while upload of an empty temp file throws an IOException for the same status.
 */
package com.ti.ccstudio.errorreporting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HtmlPostUtilityTest {

	@Test
	void serverThatAnswersWithAnErrorIsReachableButRefusesTheUpload() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read before replying, so the client's POST body is consumed; -1
			// sends the 500 with no response body.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			HtmlPostUtility post = new HtmlPostUtility("http://127.0.0.1:" + server.getAddress().getPort() + "/fupload.php");
			assertTrue(post.ping());
			File file = File.createTempFile("errorlog", ".zip");
			file.deleteOnExit();
			assertThrows(IOException.class, () -> post.upload(file));
		} finally {
			server.stop(0);
		}
	}
}
