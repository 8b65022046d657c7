/*
 * Starts the relay in-process the way StartRelay does, against a MariaDB test database, and checks
 * it end to end. HTTP on the web port is tunnelled through a relay client process to an echo
 * server. The route and error endpoints answer JSON, and the TLS inbound port runs a line protocol
 * of HELLO, AUTH, PING/PONG and QUIT. Setup creates tables and rows, writes a config file under a
 * temporary user.home and initialises AppConfig, in that order, before the servers and the client
 * start. All tests share that one running relay.
 */
package itx.r2brelay;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The relay as StartRelay starts it, on MariaDB (database r2brelay_test), with the relay client
 * stand-in from stubs/ tunnelling to a small HTTP server that echoes each request.
 */
class RelayTest {

	/**
	 * Needs a database server listening locally on port 3306 with the r2brelay_test database.
	 */
	static final String DB = "jdbc:mysql://127.0.0.1:3306/r2brelay_test";
	static int webPort, inboundPort;
	static HttpServer echo;
	static Process client;

	/**
	 * Opens and closes a socket on port 0 to learn a free port number; nothing holds the port
	 * until the relay binds it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement()) {
			String ddl = new String(RelayTest.class.getResourceAsStream("/itx/r2brelay/relay-tables.sql").readAllBytes());
			// Comments are removed before splitting on ";" so a semicolon inside a -- comment
			// cannot cut a statement; blank pieces, such as the one after the last semicolon, are
			// skipped.
			for (String sql : ddl.replaceAll("--[^\n]*", "").split(";")) {
				if (!sql.isBlank()) st.execute(sql);
			}
			// Emptying both tables lets the fixed ids 1 and 2 be inserted on every run; routes go
			// first because they refer to a client id.
			st.execute("delete from relay_route");
			st.execute("delete from relay_client");
			// Client 1 has a name, an alias and one route; client 2 is hosted, has no route and
			// never connects, which the route and offline checks below rely on.
			st.execute("insert into relay_client (relay_client_id, relay_name, relay_alias, relay_password) values (1, 'acme', 'acme-alias', 'geheim')");
			st.execute("insert into relay_client (relay_client_id, relay_name, relay_password, hosted) values (2, 'quiet', 'x', 1)");
			st.execute("insert into relay_route (relay_client_id, route_url) values (1, 'https://acme.example/erp/')");
		}
		webPort = freePort();
		inboundPort = freePort();
		Path home = Files.createTempDirectory("relay-home");
		Files.createDirectories(home.resolve("r2brelay"));
		Files.writeString(home.resolve("r2brelay/config.ini"), "[main]\ndb.hostname=127.0.0.1:3306\ndb.username=root\ndb.password=\n"
				+ "db.name=r2brelay_test\n[relay]\ninboundPort=" + inboundPort + "\nwebPort=" + webPort + "\n");
		// Pointing user.home at the temporary directory makes the relay read this config.ini, with
		// the test database and the two free ports; it has to happen before AppConfig is
		// initialised.
		System.setProperty("user.home", home.toString());

		AppConfig.getInstance().init();
		StartRelay.instance = new StartRelay();
		StartRelay.instance.startWeb();
		StartRelay.instance.startServerProxy();

		echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", ex -> {
			byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("Return2Base-Relay-Path")
					+ "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
		// The client runs as a separate JVM in source-file mode. It gets the relay host and
		// inbound port, its name and password, the echo server address to forward to, and the
		// keystore; inheritIO sends its output to the test log.
		client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "../stubs/relay-client/RelayClient.java",
				"127.0.0.1", String.valueOf(inboundPort), "acme", "geheim", "127.0.0.1", String.valueOf(echo.getAddress().getPort()),
				"src/main/resources/belnorix/socket/server-keystore.jks").inheritIO().start();
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until a request through
		// /relay/acme/ reaches the echo server, which shows the client is connected; if it never
		// does, setup just continues.
		for (int i = 0; i < 100 && !http("GET /relay/acme/ HTTP/1.1\r\nHost: x\r\n\r\n").contains("GET /relay/acme/"); i++) Thread.sleep(200);
	}

	@AfterAll
	static void stop() {
		client.destroy();
		echo.stop(0);
	}

	/** Sends a raw request to the relay's web port and reads the answer to its end. */
	static String http(String request) throws IOException {
		// readAllBytes returns only when the relay closes the connection, so each call uses one
		// socket and gets one complete answer.
		try (Socket s = new Socket("127.0.0.1", webPort)) {
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void getAndPostAreTunnelledToTheClient() throws Exception {
		String r = http("GET /relay/acme/service/lang?x=1 HTTP/1.1\r\nHost: relay\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		// The echo shows that the tunnelled request keeps the full /relay/acme path and gains a
		// Return2Base-Relay-Path header of /relay/acme.
		assertTrue(r.contains("GET /relay/acme/service/lang?x=1\n/relay/acme\n"), r);

		r = http("POST /relay/acme/save HTTP/1.1\r\nHost: relay\r\nContent-Type: text/plain\r\nContent-Length: 11\r\n\r\nhello world");
		assertTrue(r.contains("POST /relay/acme/save\n/relay/acme\nhello world"), r);
	}

	@Test
	void chunkedBodiesPassWhole() throws Exception {
		// The echo body shows the two chunks joined, 5 + 26 characters, so neither chunk was cut
		// or lost in the tunnel.
		String r = http("POST /relay/acme/chunks HTTP/1.1\r\nHost: relay\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n1a\r\n, a chunk of 26 characters\r\n0\r\n\r\n");
		assertTrue(r.contains("POST /relay/acme/chunks\n/relay/acme\nhello, a chunk of 26 characters"), r);
	}

	@Test
	void routesAndErrorsAnswerTheCodedJson() throws Exception {
		// The root path answers a plain body ending in OK. Route lookups accept a name or an alias
		// and give a fixed admin URL for a hosted client. The error codes separate an unknown
		// name, a known client that has never connected, and a path outside /relay and /route.
		assertTrue(http("GET / HTTP/1.1\r\n\r\n").endsWith("\nOK"));
		assertTrue(http("GET /route/acme HTTP/1.1\r\n\r\n").contains("\"url\":\"https://acme.example/erp/\""));
		assertTrue(http("GET /route/acme-alias HTTP/1.1\r\n\r\n").contains("\"relay_name\":\"acme\""));
		assertTrue(http("GET /route/quiet HTTP/1.1\r\n\r\n").contains("\"url\":\"https://admin.relay-host.example/quiet/\""), "hosted");
		assertTrue(http("GET /route/nobody HTTP/1.1\r\n\r\n").contains("\"message\":\"Unknown relay name\""));
		assertTrue(http("GET /relay/nobody/ HTTP/1.1\r\n\r\n").contains("\"error_code\":\"unknown_relay_name\""));
		assertTrue(http("GET /relay/quiet/ HTTP/1.1\r\n\r\n").contains("\"error_code\":\"offline_not_seen\""));
		assertTrue(http("GET /elsewhere/x HTTP/1.1\r\n\r\n").contains("\"error_code\":\"route_not_found\""));
	}

	/**
	 * Trusts only the certificate in the bundled keystore and allows just one TLS version, so the
	 * test can try both 1.3 and 1.2 against the inbound port.
	 */
	static SSLSocket connect(String tls) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		ks.load(RelayTest.class.getResourceAsStream("/belnorix/socket/server-keystore.jks"), "KEYSTORE_PASSWORD".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", inboundPort);
		s.setEnabledProtocols(new String[] { tls });
		return s;
	}

	@Test
	void clientsAuthenticateAndAreKeptAliveByPingPong() throws Exception {
		try (SSLSocket s = connect("TLSv1.3")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			assertEquals("HELLO", in.readLine());
			out.println("AUTH acme:wrong");
			assertEquals("ERROR:Invalid password", in.readLine());
			// After a wrong password the relay sends one error line and closes, so the next read
			// hits the end of the stream.
			assertNull(in.readLine(), "the relay closes after a refusal");
		}
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement()) {
			// Clearing last_connection lets the test see the relay set it again on a successful
			// AUTH.
			st.execute("update relay_client set last_connection = null where relay_name = 'acme'");
		}
		try (SSLSocket s = connect("TLSv1.2")) {
			// A 35-second read timeout leaves room for the relay's ping, which is expected after
			// 20 idle seconds.
			s.setSoTimeout(35000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			assertEquals("HELLO", in.readLine());
			out.println("NOOP");
			// A command other than AUTH before sign-in gets an error line, but the connection
			// stays open.
			assertEquals("ERROR:Unknown command", in.readLine());
			out.println("AUTH acme:geheim");
			assertEquals("AUTHOK", in.readLine());
			try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("select last_connection from relay_client where relay_name = 'acme'")) {
				assertTrue(rs.next() && rs.getTimestamp(1) != null);
			}
			assertEquals("PING", in.readLine(), "after 20 idle seconds");
			out.println("PONG");
			// QUIT ends the session; the relay closes the connection, so readLine returns null.
			out.println("QUIT");
			assertNull(in.readLine());
		}
	}
}
