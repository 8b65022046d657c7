/*
 * Stand-in for the ERP side of the relay tunnel, which is not in this code. It keeps a few TLS
 * connections to the relay's inbound port, each authenticated with a relay_client row
 * ("AUTH name:password" after "HELLO"), answers "PING" with "PONG", and on "START REQUEST"
 * answers "READY4RESPONSE", reads the tunnelled raw HTTP request, hands it to an HTTP server
 * (a running ERP server) with "Connection: close", and writes that server's raw answer back.
 * After each request the connection is replaced by a new one, as the relay expects.
 *
 * Run: java stubs/relay-client/RelayClient.java relayHost inboundPort name password httpHost httpPort
 *      [truststore (001_belnorix/src/main/resources/belnorix/socket/server-keystore.jks)] [connections (2)]
 * -Drelay.tls=TLSv1.2 limits the TLS version the client offers.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class RelayClient {

	static String relayHost, name, password, httpHost;
	static int relayPort, httpPort;
	static SSLContext ssl;

	public static void main(String[] args) throws Exception {
		relayHost = args[0];
		relayPort = Integer.parseInt(args[1]);
		name = args[2];
		password = args[3];
		httpHost = args[4];
		httpPort = Integer.parseInt(args[5]);
		String trust = args.length > 6 ? args[6] : "001_belnorix/src/main/resources/belnorix/socket/server-keystore.jks";
		int connections = args.length > 7 ? Integer.parseInt(args[7]) : 2;

		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(trust)) {
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);

		for (int i = 0; i < connections; i++) {
			new Thread(RelayClient::serve).start();
		}
	}

	/** One slot: connect, authenticate, wait for requests; a new connection after each. */
	static void serve() {
		while (true) {
			try (SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(relayHost, relayPort)) {
				if (System.getProperty("relay.tls") != null) s.setEnabledProtocols(new String[] { System.getProperty("relay.tls") });
				InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				String line = readLine(in);
				if (!"HELLO".equals(line)) throw new IOException("Expected HELLO, got " + line);
				write(out, "AUTH " + name + ":" + password);
				line = readLine(in);
				if (!"AUTHOK".equals(line)) {
					System.err.println("Relay refused: " + line);
					System.exit(1);
				}
				System.out.println("Connected to the relay as " + name + " (" + s.getSession().getProtocol() + ")");
				while ((line = readLine(in)) != null) {
					if (line.equals("PING")) {
						write(out, "PONG");
					} else if (line.equals("START REQUEST")) {
						write(out, "READY4RESPONSE");
						tunnel(in, out);
						break;
					}
				}
			} catch (IOException ex) {
				System.err.println("Relay connection: " + ex.getMessage());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Reads one raw HTTP request from the relay, hands it to the HTTP server, writes back its answer. */
	static void tunnel(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		long length = 0;
		boolean chunked = false;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			String lower = line.toLowerCase();
			if (lower.startsWith("connection:")) continue;
			if (lower.startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
			if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) chunked = true;
			request.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		request.write("Connection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		if (chunked) {
			// size lines, data and the blank line after the chunk of size zero
			while (true) {
				String size = readLine(in);
				request.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					request.write((readLine(in) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					break;
				}
				request.write(in.readNBytes(n));
				request.write((readLine(in) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		} else {
			request.write(in.readNBytes((int) length));
		}

		try (Socket http = new Socket(httpHost, httpPort)) {
			http.getOutputStream().write(request.toByteArray());
			http.getOutputStream().flush();
			http.getInputStream().transferTo(out);
		}
		out.flush();
	}

	/** A line without its CR LF; null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	static void write(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
