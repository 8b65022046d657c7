/*
 * Checks outgoing mail on the shared test server by two routes: SMTP into an in-process GreenMail
 * server, and the relay, whose deliveries are read from numbered folders under relayOut. The
 * server keeps the e-mail settings between requests and across a restart, so each test that needs
 * SMTP saves them first through the service. The tests also cover stored SMTP credentials,
 * attachments kept with a message, template save and delete, and the password-reset flow from mail
 * link to new login. Messages from earlier tests stay in GreenMail, so each test takes the mail
 * count before a send and waits relative to that count.
 */
package itx.erp;

import static itx.erp.ErpTestServer.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import itx.erp.ErpTestServer.Browser;
import itx.erp.webmail.test.TestMail;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Mail by SMTP and by the relay, settings, templates, password reset. */
class MailJobsTest {

	static Browser admin;
	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
		// Port 0 lets the system pick a free port, and settings reads the real one back from
		// GreenMail.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/**
	 * The query ends in an empty smtpUsername, so a caller can append a user name directly.
	 */
	static String settings(String method) {
		return "fromName=Acme&fromEmail=noreply@acme.nl&sendMethod=" + method + "&smtpHost=localhost&smtpPort="
				+ smtp.getSmtp().getPort() + "&smtpTls=0&smtpUsername=";
	}

	/**
	 * The message is a JSON string in the data form field, sent in one multipart request with the
	 * attachment; the submitted file name may carry a folder, as in scans/factuur.txt.
	 */
	static JsonNode sendMessage(Path attachment, String submittedName, String subject) throws Exception {
		String data = new ObjectMapper().writeValueAsString(Map.of("subject", subject, "textContent", "<p>Zie bijlage, één</p>", "tos",
				List.of(Map.of("type", "to", "name", "Jan", "email", "jan@example.org"), Map.of("type", "to", "name", "Piet", "email", "piet@example.org"))));
		return admin.uploadAs("/service/emailMessage", attachment, submittedName, "a", "save", "data", data, "sendMail", "1");
	}

	/** The newest mail the relay stand-in delivered. */
	static JsonNode relayed() throws Exception {
		try (var dirs = Files.list(ErpTestServer.relayOut())) {
			// Folder names are compared as integers, so 10 ranks above 9, where a text compare
			// would not.
			Path last = dirs.max((a, b) -> Integer.compare(Integer.parseInt(a.getFileName().toString()), Integer.parseInt(b.getFileName().toString()))).get();
			JsonNode m = new ObjectMapper().readTree(last.resolve("mail.json").toFile());
			((com.fasterxml.jackson.databind.node.ObjectNode) m).put("dir", last.toString());
			return m;
		}
	}

	@Test
	void settingsSurviveARestartAndTheTestMailArrives() throws Exception {
		admin.getJson("/service/emailSettings?a=save&smtpPassword=&" + settings("smtp"));
		// The restart loads a new container on the same data folder, which shows the settings
		// outlast the container; a new Browser then signs in against it.
		ErpTestServer.restart();
		admin = new Browser().loginAdmin();
		JsonNode s = admin.getJson("/service/emailSettings?a=index").get("emailSettings");
		assertEquals("smtp", s.get("sendMethod").asText());
		assertEquals(smtp.getSmtp().getPort(), s.get("smtpPort").asInt());
		assertEquals("noreply@acme.nl", s.get("fromEmail").asText());

		// testMail sends with the settings given in the query.
		admin.getJson("/service/emailSettings?a=testMail&emailAddress=test@example.org&" + settings("smtp"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage m = last();
		assertEquals("Test mail", m.getSubject());
		assertEquals("test@example.org", m.getAllRecipients()[0].toString());

		smtp.setUser("mailer@acme.nl", "mailer", "geheim");
		admin.getJson("/service/emailSettings?a=save&smtpPassword=geheim&" + settings("smtp") + "mailer");
		int before = smtp.getReceivedMessages().length;
		// The password is left empty, so the mail arrives only if the server falls back to the
		// password stored for this host and user.
		admin.getJson("/service/emailSettings?a=testMail&emailAddress=test@example.org&smtpPassword=&" + settings("smtp") + "mailer");
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1), "the stored server gets the stored password");
		// This is the same GreenMail server under another host name; with an empty password, no
		// mail is expected within a second.
		admin.getJson("/service/emailSettings?a=testMail&emailAddress=test@example.org&smtpPassword=&" + settings("smtp").replace("localhost", "127.0.0.1") + "mailer");
		assertFalse(smtp.waitForIncomingEmail(1000, before + 2), "another server does not get it");
		// Clears the user name again so later tests send without credentials.
		admin.getJson("/service/emailSettings?a=save&smtpPassword=&" + settings("smtp"));
	}

	/**
	 * Returns the newest received message; callers wait for it first.
	 */
	static MimeMessage last() {
		MimeMessage[] all = smtp.getReceivedMessages();
		return all[all.length - 1];
	}

	@Test
	void messageWithAttachmentIsSentBySmtpAndKept(@TempDir Path tmp) throws Exception {
		// Sets SMTP here as well, since another test may have left the relay method saved.
		admin.getJson("/service/emailSettings?a=save&smtpPassword=&" + settings("smtp"));
		Path file = Files.writeString(tmp.resolve("factuur.txt"), "Factuur 42\n");
		int before = smtp.getReceivedMessages().length;
		JsonNode r = sendMessage(file, "scans/factuur.txt", "Uw factuur");
		assertTrue(r.get("sent").asBoolean(), admin.body);
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
		MimeMessage m = last();
		assertEquals("Uw factuur", m.getSubject());
		assertEquals(2, m.getAllRecipients().length);
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertTrue(((String) mp.getBodyPart(0).getContent()).contains("Zie bijlage, één"), "the body keeps its accents");
		// Only the base name of the submitted scans/factuur.txt reaches the mail.
		assertEquals("factuur.txt", mp.getBodyPart(1).getFileName());
		assertEquals("Factuur 42", new String(mp.getBodyPart(1).getInputStream().readAllBytes()).trim());

		int id = r.get("emailMessageId").asInt();
		JsonNode view = admin.getJson("/service/emailMessage?a=view&emailMessageId=" + id).get("emailMessage");
		int fileId = view.get("files").get(0).get("emailFileId").asInt();
		// The kept copy is byte-exact, including the trailing newline that the trim above dropped.
		assertEquals("Factuur 42\n", new String(admin.getBytes("/service/emailMessage?a=downloadFile&id=" + fileId)));
		assertTrue(texts(admin.getJson("/service/emailMessage?a=search&q=Uw%20factuur").get("emails"), "status").contains("sent"));
		admin.getJson("/service/emailMessage?a=deleteFile&fileId=" + fileId);
		assertEquals(0, admin.getJson("/service/emailMessage?a=view&emailMessageId=" + id).get("emailMessage").get("files").size());
		admin.getJson("/service/emailMessage?a=deleteMail&emailId=" + id);
		assertEquals(0, admin.getJson("/service/emailMessage?a=search&q=Uw%20factuur").get("rowCount").asInt());
	}

	@Test
	void relayIsTheDefaultMethodAndCarriesTheAttachment(@TempDir Path tmp) throws Exception {
		admin.getJson("/service/emailSettings?a=save&smtpPassword=&" + settings("unknown"));
		// An unknown method is stored as the relay method, the default.
		assertEquals("r2bmailserver", admin.getJson("/service/emailSettings?a=index").get("emailSettings").get("sendMethod").asText());
		int before = smtp.getReceivedMessages().length;
		sendMessage(Files.writeString(tmp.resolve("contract.txt"), "Contract\n"), "contract.txt", "Via relay");
		JsonNode m = relayed();
		assertEquals("Via relay", m.get("subject").asText());
		assertEquals(List.of("jan@example.org", "piet@example.org"), texts(m.get("tos"), "toEmail"));
		try (var files = Files.list(Path.of(m.get("dir").asText()))) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith("contract.txt")));
		}
		assertEquals(before, smtp.getReceivedMessages().length, "nothing went by SMTP");

		// The TestMail command also goes by the relay, since the relay method is still saved.
		new TestMail().run();
		assertEquals("recipient@example.org", relayed().get("tos").get(0).get("toEmail").asText());
	}

	@Test
	void templatesAreListedSavedAndDeleted() throws Exception {
		assertTrue(texts(admin.getJson("/service/emailTemplate?a=list").get("templates"), "templateCode").contains("RESET_PASSWORD"));
		int id = admin.postJson("/service/emailTemplate", Map.of("a", "save", "template", Map.of("fromName", "Acme", "fromEmail", "info@acme.nl",
				"subject", "Welkom", "content", "Hallo"))).get("emailTemplate").get("emailTemplateId").asInt();
		assertEquals("Welkom", admin.getJson("/service/emailTemplate?a=view&id=" + id).get("emailTemplate").get("subject").asText());
		admin.getJson("/service/emailTemplate?a=delete&id=" + id);
		// The ids are compared as text because texts returns each field with asText.
		assertFalse(texts(admin.getJson("/service/emailTemplate?a=list").get("templates"), "emailTemplateId").contains(String.valueOf(id)));
		assertEquals("EmailTemplate not found", admin.getJson("/service/emailTemplate?a=view&id=" + id).get("message").asText());
	}

	@Test
	void passwordResetMailLeadsToANewPassword() throws Exception {
		admin.getJson("/service/emailSettings?a=save&smtpPassword=&" + settings("smtp"));
		// An empty user_id makes the service create the user.
		admin.postJson("/service/users", Map.of("a", "save", "user_id", "", "username", "resetter", "password", "oud", "email", "resetter@example.org",
				"firstname", "R", "lastname", "S", "activated", "1", "userType", "user", "group_id", List.of()));
		int before = smtp.getReceivedMessages().length;
		// A browser that never signed in can ask for the reset.
		assertTrue(new Browser().getJson("/service/auth?a=requestPasswordReset&username_email=resetter").get("success").asBoolean());
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
		MimeMessage m = last();
		assertTrue(m.getAllRecipients()[0].toString().endsWith("<resetter@example.org>"));
		// Group 1 is the whole link, and group 2 is the token after sec=.
		Matcher link = Pattern.compile("href=\"(http://localhost:\\d+/resetpassword/\\?sec=([^\"]+))\"").matcher(GreenMailUtil.getBody(m));
		assertTrue(link.find(), GreenMailUtil.getBody(m));
		assertTrue(link.group(1).startsWith("http://localhost:" + ErpTestServer.port + "/"));
		String sec = link.group(2);

		Browser user = new Browser();
		assertEquals("resetter", user.getJson("/service/auth?a=checkSecurityToken&sec=" + sec).get("username").asText());
		// An unknown token is refused.
		assertEquals("Invalid security token", user.getJson("/service/auth?a=checkSecurityToken&sec=1.nope").get("message").asText());
		assertTrue(user.getJson("/service/auth?a=resetPassword&sec=" + sec + "&password=nieuw123").get("success").asBoolean());
		// A token works once, so the second reset is refused.
		assertEquals("Security token already used", user.getJson("/service/auth?a=resetPassword&sec=" + sec + "&password=anders456").get("message").asText());

		belnorix.setting.IniParser ini = ErpObjectContainer.getInstance().getAppConfig().getIniParser();
		// Turns on real password checks at runtime so the old and new passwords can be told apart;
		// finally turns them off again for the other tests sharing the server.
		ini.set("main", "skipPasswordCheck", 0);
		try {
			assertFalse(new Browser().getJson("/service/auth?a=auth&username=resetter&password=oud").get("success").asBoolean());
			assertTrue(new Browser().getJson("/service/auth?a=auth&username=resetter&password=nieuw123").get("success").asBoolean());
		} finally {
			ini.set("main", "skipPasswordCheck", 1);
		}

		int userId = 0;
		// Looks up the new user's id by name in the user index.
		for (JsonNode u : admin.getJson("/service/users?a=index").get("objects")) if (u.get("username").asText().equals("resetter")) userId = u.get("userId").asInt();
		assertTrue(admin.getJson("/service/users?a=resetPasswordMail&userId=" + userId).get("success").asBoolean());
		// The admin-sent reset mail is the second one since the count was taken.
		assertTrue(smtp.waitForIncomingEmail(5000, before + 2));
	}
}
