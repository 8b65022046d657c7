/*
 * Stand-in for the mail relay that itx.erp.webmail.service.EmailService posts to with the send
 * method "r2bmailserver" (https://www.mailrelay.example/api/r2bmail). It takes the multipart
 * post (json_mail, licenseCode, appUid, appInitTime and one part per attachment) and delivers the
 * mail into a folder: <out>/<n>/mail.json holds the json_mail field as sent, the attachments lie
 * beside it under their file names. It answers {"success": true}, or {"success": false,
 * "message": ...} when there is no json_mail.
 *
 * Run: java stubs/mail-relay/MailRelay.java [out folder (mail-relay-out)] [port (443)] [keystore (stubs/stub-keystore.p12)]
 * It listens on 127.0.0.3, where stubs/hosts puts www.mailrelay.example (see LicenceServer.java
 * for the ERP's start options).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MailRelay {

	public static void main(String[] args) throws Exception {
		Path out = Path.of(args.length > 0 ? args[0] : "mail-relay-out");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		String keystore = args.length > 2 ? args[2] : "stubs/stub-keystore.p12";
		Files.createDirectories(out);
		AtomicInteger count = new AtomicInteger();
		try (var list = Files.list(out)) {
			count.set((int) list.count());
		}

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.3", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		server.createContext("/api/r2bmail", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			byte[] body = ex.getRequestBody().readAllBytes();
			String answer = "{\"success\": false, \"message\": \"No mail\"}";
			if (bm.find()) {
				Path dir = out.resolve(String.valueOf(count.incrementAndGet()));
				Files.createDirectories(dir);
				boolean mail = false;
				for (Part p : parts(body, ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
					if (p.filename != null) {
						Files.write(dir.resolve(Path.of(p.filename).getFileName()), p.data);
					} else if ("json_mail".equals(p.name)) {
						Files.write(dir.resolve("mail.json"), p.data);
						mail = true;
					}
				}
				if (mail) answer = "{\"success\": true}";
			}
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		server.start();
		System.out.println("Mail relay stand-in on https://127.0.0.3:" + port + "/api/r2bmail, delivering into " + out.toAbsolutePath());
	}

	record Part(String name, String filename, byte[] data) {
	}

	/** Splits a multipart/form-data body at the boundary lines. */
	static java.util.List<Part> parts(byte[] body, byte[] boundary) {
		java.util.List<Part> parts = new java.util.ArrayList<>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, boundary, headerStart);
			if (headerEnd < 0 || next < 0) break;
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			parts.add(new Part(n.find() ? n.group(1) : null, f.find() ? f.group(1) : null, data));
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static SSLContext sslContext(String keystore) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
