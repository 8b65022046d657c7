/*
 * Stand-in for the licence server that belnorix.license.LicenseHandler posts to
 * (https://gateway.example/license/). It always refuses: every request gets the JSON answer
 * {"success": false, "error": true, "message": ...} that LicenseHandler.checkLicense reads as
 * "no valid licence". It makes no key and accepts none.
 *
 * Run: java stubs/licence-server/LicenceServer.java [port (443)] [keystore (stubs/stub-keystore.p12)]
 * It listens on 127.0.0.2, where stubs/hosts puts gateway.example; start the ERP with -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=stubs/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		String keystore = args.length > 1 ? args[1] : "stubs/stub-keystore.p12";

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		server.createContext("/license/", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String code = "";
			for (String pair : form.split("&")) {
				if (pair.startsWith("licenseCode=")) {
					code = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
				}
			}
			String message = code.isEmpty() ? "No license code" : "License code not valid";
			byte[] body = ("{\"success\": false, \"error\": true, \"message\": \"" + message + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("Licence server stand-in on https://127.0.0.2:" + port + "/license/ (always refuses)");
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
