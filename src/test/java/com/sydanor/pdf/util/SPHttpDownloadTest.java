/*
 * Starts an HTTP server on a free loopback port and checks SPHttpDownload against it. The handler
 * counts every request and answers /doc.json with a small JSON body and status 200. For /cut.pdf
 * it sends 1024 bytes and then aborts, and every other path gets a 404 with the body "missing".
 * downloadFile is expected to return 0 for a fresh download, 1 for a file already on disk without
 * making a request, and -1 for a 404 or a broken transfer. getJsonContent is expected to return
 * the body on 200 and an empty string otherwise.
 */
package com.sydanor.pdf.util;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SPHttpDownloadTest {
	private HttpServer server;
	private String base;
	/**
	 * Atomic because the handler runs on the server's thread while the test thread reads the
	 * count.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			if (exchange.getRequestURI().getPath().equals("/cut.pdf")) {
				// A length of 0 means chunked transfer, so the client cannot tell from the headers
				// how long the body should be.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[1024]);
				exchange.getResponseBody().flush();
				// Throwing after the flush aborts the exchange mid-body, so the client sees the
				// connection close early.
				throw new IOException("connection lost");
			}
			boolean found = exchange.getRequestURI().getPath().equals("/doc.json");
			byte[] body = (found ? "{\"pages\":2}" : "missing").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsOnceThenFindsTheFileAndFailsOnA404() throws Exception {
		assertEquals(0, SPHttpDownload.downloadFile(base + "/doc.json", "docs", "doc.json"));
		// The folder and name arguments resolve under the external storage directory.
		File file = new File(Environment.getExternalStorageDirectory(), "docs/doc.json");
		assertEquals("{\"pages\":2}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// Returns 1 with the request count still at 1, so an existing file is skipped without
		// contacting the server.
		assertEquals(1, SPHttpDownload.downloadFile(base + "/doc.json", "docs", "doc.json"));
		assertEquals(1, requests.get());

		assertEquals(-1, SPHttpDownload.downloadFile(base + "/gone.json", "docs", "gone.json"));

		// The connection drops after a quarter of the file: a failure, and no file left to skip.
		assertEquals(-1, SPHttpDownload.downloadFile(base + "/cut.pdf", "docs", "cut.pdf"));
		// A broken transfer must not leave a partial file that a later call would skip as already
		// downloaded.
		assertEquals(false, new File(Environment.getExternalStorageDirectory(), "docs/cut.pdf").exists());
	}

	@Test
	public void getsTheBodyOn200AndNothingOtherwise() {
		assertEquals("{\"pages\":2}", SPHttpDownload.getJsonContent(base + "/doc.json"));
		// The 404 body "missing" is not returned; any non-200 answer yields an empty string.
		assertEquals("", SPHttpDownload.getJsonContent(base + "/gone.json"));
	}
}
