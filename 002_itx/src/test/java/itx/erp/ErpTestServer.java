package itx.erp;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belnorix.container.ObjectContainer;

/**
 * The ERP as StartApp starts it (headless, desktopMode=0) on a temporary user.home, shared by
 * the test classes of one run, with HTTP helpers.
 */
public class ErpTestServer {

	static StartApp app;
	static Path home;
	static int port;
	static final ObjectMapper json = new ObjectMapper();

	/** Starts the server once per run; later calls reuse it. */
	public static synchronized void start() throws Exception {
		if (app != null) return;
		home = Files.createTempDirectory("erp-home");
		Path data = Files.createDirectories(home.resolve("contractbeheer"));
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(data.resolve("settings.ini"),
				"[main]\ndesktopMode=0\nskipPasswordCheck=1\nserverPort=" + port + "\n");
		System.setProperty("user.home", home.toString());
		boot();
	}

	static void boot() throws Exception {
		app = new StartApp();
		app.startServer();
	}

	/** Stops the server and starts a new container and server on the same data folder. */
	public static void restart() throws Exception {
		app.server.stop();
		ErpObjectContainer.getInstance().getSqlConnection().close();
		Reset.clear();
		boot();
	}

	static class Reset extends ObjectContainer {
		static void clear() {
			instance = null;
		}
	}

	public static Path dataDir() {
		return home.resolve("contractbeheer");
	}

	/** A browser: its own cookies. */
	public static class Browser {
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		public int status;
		public String body;

		public String get(String path) throws IOException, InterruptedException {
			return send(HttpRequest.newBuilder(uri(path)).GET().build());
		}

		public JsonNode getJson(String path) throws IOException, InterruptedException {
			return json.readTree(get(path));
		}

		/** POSTs a JSON body to the URL (the action in its query). */
		public JsonNode postJson(String path, Object body) throws IOException, InterruptedException {
			String s = body instanceof String ? (String) body : json.writeValueAsString(body);
			return json.readTree(send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(s)).build()));
		}

		public String send(HttpRequest r) throws IOException, InterruptedException {
			HttpResponse<String> resp = client.send(r, HttpResponse.BodyHandlers.ofString());
			status = resp.statusCode();
			body = resp.body();
			return body;
		}

		/** Signs in as admin (skipPasswordCheck=1: any password). */
		public Browser loginAdmin() throws IOException, InterruptedException {
			get("/service/auth?a=auth&username=admin&password=x");
			return this;
		}
	}

	public static URI uri(String path) {
		return URI.create("http://localhost:" + port + path);
	}
}
