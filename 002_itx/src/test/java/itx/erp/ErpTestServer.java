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
		startStub("licence-server/LicenceServer.java", "127.0.0.2", "443");
		startStub("mail-relay/MailRelay.java", "127.0.0.3", relayOut().toString(), "443");
		boot();
	}

	/** The folder where the mail relay stand-in delivers. */
	public static Path relayOut() {
		return home.resolve("relay-out");
	}

	/** Starts a stand-in from stubs/ (its arguments, then the keystore) unless its address answers; it ends with the JVM. */
	static void startStub(String source, String host, String... args) throws Exception {
		int port = Integer.parseInt(args[args.length - 1]);
		if (listening(host, port)) return;
		Path stubs = Path.of(System.getProperty("user.dir"), "..", "stubs").normalize();
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				stubs.resolve(source).toString()));
		cmd.addAll(java.util.List.of(args));
		cmd.add(stubs.resolve("stub-keystore.p12").toString());
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		for (int i = 0; i < 100 && !listening(host, port); i++) Thread.sleep(200);
	}

	static boolean listening(String host, int port) {
		try (java.net.Socket s = new java.net.Socket(host, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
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
			return login("admin");
		}

		/** Saves the sales settings with prices entered excl_vat or incl_vat. */
		public JsonNode inputPrice(String inputPrice) throws IOException, InterruptedException {
			return getJson("/service/salesSettings?a=save&inputPrice=" + inputPrice + "&weekPrices=1&monthPrices=0"
					+ "&startMonthInvoice=1&slotplanPrices=0&rentalDailyStartTime=08:00&rentalDailyEndTime=18:00");
		}

		public Browser login(String username) throws IOException, InterruptedException {
			get("/service/auth?a=auth&username=" + username + "&password=x");
			return this;
		}

		/** POSTs multipart/form-data: the fields, then one file part named "file". */
		public JsonNode upload(String path, Path file, String... fields) throws IOException, InterruptedException {
			return uploadAs(path, file, file.getFileName().toString(), fields);
		}

		/** As upload, with the file name the browser sends. */
		public JsonNode uploadAs(String path, Path file, String submittedName, String... fields) throws IOException, InterruptedException {
			String b = "----erptest";
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2) {
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + submittedName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
			out.write(Files.readAllBytes(file));
			out.write(("\r\n--" + b + "--\r\n").getBytes());
			return json.readTree(send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + b)
					.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build()));
		}

		public byte[] getBytes(String path) throws IOException, InterruptedException {
			HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
			status = resp.statusCode();
			return resp.body();
		}
	}

	/** The field of each element of a JSON list, as text. */
	public static java.util.List<String> texts(JsonNode list, String field) {
		java.util.List<String> l = new java.util.ArrayList<>();
		list.forEach(n -> l.add(n.get(field).asText()));
		return l;
	}

	public static URI uri(String path) {
		return URI.create("http://localhost:" + port + path);
	}
}
