/*
 * Tests the HTTP helpers against local servers. RequestUrl does GET, form POST and multipart
 * upload against an in-process JDK HttpServer that echoes what it received. RawHttpRequest is run
 * over a TLS socket from the project's SSLSocketFactory and over plain TCP. The chunked and
 * length-bounded stream copies of HttpTransferHelper and ChunkTransferUtil are also checked. All
 * tests share the echo server, which is started once before them and stopped after them.
 */
package belnorix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import belnorix.socket.RawHttpRequest;
import belnorix.socket.SSLSocketFactory;

/** RequestUrl, RawHttpRequest over TLS, the chunked copies. */
class HttpHelpersTest {

	/**
	 * Shared by all tests; base holds the scheme, host and port chosen when the server starts.
	 */
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The echo is method, URI, the Content-Type and X-Test headers (null when absent), a
			// newline, then the body, so each assertion sees exactly what the client sent.
			byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ ex.getRequestHeaders().getFirst("X-Test") + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			// The path /missing answers 404, which RequestUrl is expected to turn into an
			// IOException.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void requestUrlGetsPostsAndUploads(@TempDir Path dir) throws Exception {
		RequestUrl get = new RequestUrl(base + "/items?q=1");
		get.setRequestHeader("X-Test", "yes");
		get.get();
		// A GET sends no Content-Type, so the echo shows null in that place.
		assertEquals("GET /items?q=1 null yes\n", get.getResponseData());

		RequestUrl post = new RequestUrl(base + "/form");
		post.setRequestParam("a b", "x&y");
		post.post();
		// The name and value are form-encoded: the space becomes "+" and "&" becomes "%26", giving
		// "a+b=x%26y".
		assertEquals("POST /form application/x-www-form-urlencoded null\na+b=x%26y", post.getResponseData());

		RequestUrl up = new RequestUrl(base + "/upload");
		up.setRequestParam("name", "Jan");
		up.setRequestFile("file-1", Files.writeString(dir.resolve("a.txt"), "inhoud\n").toFile());
		up.postMultipart();
		String r = up.getResponseData();
		// The boundary is generated, so only the prefix is compared; a part's header and its value
		// are separated by a blank CRLF line.
		assertTrue(r.startsWith("POST /upload multipart/form-data; boundary="), r);
		assertTrue(r.contains("name=\"name\"\r\n\r\nJan\r\n"), r);
		assertTrue(r.contains("name=\"file-1\"; filename=\"a.txt\"") && r.contains("inhoud\n"), r);

		assertThrows(java.io.IOException.class, () -> new RequestUrl(base + "/missing").get());
	}

	@Test
	void rawRequestGoesOverTls() throws Exception {
		// readAllBytes waits for the end of the client's stream, and the reply carries the
		// request's length: 16 for the request line, 9 for the Host line and 2 for the blank line,
		// 27 in all.
		ServerSocket tls = SSLSocketFactory.createServerSocket(0);
		Thread t = new Thread(() -> {
			try (Socket s = tls.accept()) {
				String req = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\n\r\n" + req.length()).getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		RawHttpRequest r = new RawHttpRequest("127.0.0.1", tls.getLocalPort());
		r.setSecure(true);
		String answer = new String(r.request2bytes("GET / HTTP/1.1\r\nHost: x\r\n\r\n"), StandardCharsets.UTF_8);
		assertEquals("HTTP/1.1 200 OK\r\n\r\n27", answer);
		tls.close();

		ServerSocket tls2 = SSLSocketFactory.createServerSocket(0);
		new Thread(() -> {
			try (Socket s = tls2.accept()) {
				s.getInputStream().read();
			} catch (Exception e) {
			}
		}).start();
		RawHttpRequest elsewhere = new RawHttpRequest("127.0.0.2", tls2.getLocalPort());
		elsewhere.setSecure(true);
		assertThrows(javax.net.ssl.SSLHandshakeException.class, () -> elsewhere.request2bytes("GET / HTTP/1.1\r\nHost: x\r\n\r\n"),
				"the certificate names 127.0.0.1 and localhost only");
		tls2.close();

		// Without setSecure the same class speaks plain HTTP to the echo server; Connection: close
		// makes the server end the connection after replying, so the read can finish.
		RawHttpRequest plain = new RawHttpRequest("127.0.0.1", server.getAddress().getPort());
		assertTrue(new String(plain.request2bytes("GET /raw HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")).contains("GET /raw"));
	}

	/**
	 * Chunk sizes are hex: 5 for "hello" and 1a = 26 for the second chunk, followed by the
	 * zero-size last chunk and the empty trailer line.
	 */
	static final String CHUNKED = "5\r\nhello\r\n1a\r\n, a chunk of 26 characters\r\n0\r\n\r\n";

	/**
	 * Records a close() call instead of closing, so a test can check that a copy leaves its target
	 * open.
	 */
	static class Recording extends ByteArrayOutputStream {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	@Test
	void chunkedBodiesAreCopiedWholeAndTheStreamStaysOpen() throws Exception {
		Recording out = new Recording();
		// The bytes after the terminating chunk model the next message on the same connection; the
		// copy must stop at the end of the body.
		InputStream in = new ByteArrayInputStream((CHUNKED + "NEXT").getBytes(StandardCharsets.ISO_8859_1));
		// The copy keeps the chunk framing: the output equals the input body byte for byte, sizes
		// and CRLFs included.
		new HttpTransferHelper(1000).copyChunk(in, out);
		assertEquals(CHUNKED, out.toString(StandardCharsets.ISO_8859_1));
		assertFalse(out.closed);

		Recording out2 = new Recording();
		InputStream in2 = new ByteArrayInputStream((CHUNKED + "NEXT").getBytes(StandardCharsets.ISO_8859_1));
		ChunkTransferUtil.copyChunk(in2, out2);
		assertEquals(CHUNKED, out2.toString(StandardCharsets.ISO_8859_1));
		// ChunkTransferUtil reads no further than the final CRLF, so "NEXT" is still waiting in
		// the stream.
		assertEquals("NEXT", new String(in2.readAllBytes()), "nothing after the body is read");
		assertFalse(out2.closed);

		// ISO-8859-1 maps each char to one byte, so the NUL stays a single data byte inside the
		// 3-byte chunk.
		String binary = "3\r\nA\0B\r\n0\r\n\r\n";
		Recording out3 = new Recording();
		ChunkTransferUtil.copyChunk(new ByteArrayInputStream(binary.getBytes(StandardCharsets.ISO_8859_1)), out3);
		assertEquals(binary, out3.toString(StandardCharsets.ISO_8859_1), "a zero byte is data, not the end");

		// a body of known length ends the copy although the connection stays open
		java.io.PipedOutputStream writer = new java.io.PipedOutputStream();
		java.io.PipedInputStream open = new java.io.PipedInputStream(writer);
		writer.write("hello".getBytes());
		HttpTransferHelper h = new HttpTransferHelper(1000);
		h.setContentLength(5);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		h.copyStream(open, (OutputStream) plain);
		assertEquals("hello", plain.toString());
		// The constructor argument acts as an idle limit: the pipe is now empty and still open, so
		// this copy fails with an IOException instead of waiting forever.
		assertThrows(java.io.IOException.class, () -> new HttpTransferHelper(300).copyStream(open, (OutputStream) plain), "an idle source times out");

		java.io.PipedOutputStream late = new java.io.PipedOutputStream();
		java.io.PipedInputStream slow = new java.io.PipedInputStream(late);
		// The writer sends its bytes after a 300 ms sleep; the helper built without an argument
		// waits for them instead of failing like the one above.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				late.write("later".getBytes());
			} catch (Exception e) {
			}
		}).start();
		HttpTransferHelper noLimit = new HttpTransferHelper();
		noLimit.setContentLength(5);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		noLimit.copyStream(slow, (OutputStream) got);
		assertEquals("later", got.toString(), "without a timeout a pause is waited out");
	}
}
