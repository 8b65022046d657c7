/*
 * Drives the ERP's base services over HTTP through the shared ErpTestServer, mostly as a signed-in
 * admin Browser and sometimes as freshly created ordinary users. It covers users and groups with
 * their validation and admin-only checks, sign-in sessions and the jtbauth cookie, and app
 * settings with the activity log. Licence checks, notes, saved screen state, and file upload,
 * download and per-user permissions are covered too. All tests share one server and database, so
 * most pick their own names and read the newest activity entry right after the action they check.
 */
package itx.erp;

import static itx.erp.ErpTestServer.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpTestServer.Browser;

/** Users, groups, sessions, activity, settings, licence, notes, state, files. */
class BaseJobsTest {

	/**
	 * One admin sign-in, made once in start and reused by every test.
	 */
	static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
	}

	/**
	 * Posts a full user form: an empty user_id creates a new user, each group id becomes an entry
	 * of group_id, and every user made here gets the password "pw", which the direct auth check
	 * below relies on.
	 */
	static JsonNode saveUser(String username, String email, String... groupIds) throws Exception {
		return admin.postJson("/service/users", Map.of("a", "save", "user_id", "", "username", username, "password", "pw",
				"email", email, "firstname", "F", "lastname", "L", "activated", "1", "userType", "user", "group_id", List.of(groupIds)));
	}

	/**
	 * An empty userGroupId creates a new group.
	 */
	static JsonNode saveGroup(String name) throws Exception {
		return admin.postJson("/service/groups", Map.of("a", "save", "userGroupId", "", "group_name", name, "default_selected", "0"));
	}

	@Test
	void usersAreSavedListedAndDeletedByAnAdmin() throws Exception {
		// The new group's id comes back under group.userGroupId.
		int gid = saveGroup("Users-grp").get("group").get("userGroupId").asInt();
		JsonNode r = saveUser("ann", "ann@acme.example", String.valueOf(gid));
		assertTrue(r.get("success").asBoolean(), admin.body);
		int annId = r.get("user").get("userId").asInt();
		// bob is saved with an empty email, so the email is optional.
		saveUser("bob", "");

		// The view takes the id in its "user-" prefixed form, and listUserGroups returns ids as
		// "group-<id>".
		JsonNode view = admin.getJson("/service/users?a=view&userId=user-" + annId);
		assertEquals("ann@acme.example", view.get("user").get("email").asText());
		assertEquals(List.of("Users-grp"), texts(view.get("user").get("group"), "groupName"));
		assertTrue(texts(admin.getJson("/service/users?a=listUsers&q=an").get("records"), "defaultText").contains("ann"));
		assertTrue(texts(admin.getJson("/service/users?a=listUserGroups").get("records"), "id").contains("group-" + gid));

		assertTrue(admin.getJson("/service/users?a=delete&userId=" + annId).get("success").asBoolean());
		assertFalse(texts(admin.getJson("/service/users?a=index").get("objects"), "username").contains("ann"));
		// The first entry of the activity index is the newest one, the deletion just made.
		JsonNode act = admin.getJson("/service/activity?a=index").get("acts").get(0);
		assertEquals("user-deleted", act.get("code").asText());
		assertEquals(1, act.get("userId").asInt(), "the acting admin is logged, not the deleted user");
	}

	@Test
	void userRulesAndAdminChecks() throws Exception {
		saveUser("carl", "");
		// A name of only a space is rejected with the required-field message.
		assertEquals("verplicht", saveUser(" ", "").get("errors").get(0).get("message").asText());
		// Saving carl a second time is rejected with the name-in-use message.
		assertEquals("gebruikersnaam reeds in gebruik (1)", saveUser("carl", "").get("errors").get(0).get("message").asText());
		assertEquals("ongeldig adres", saveUser("dora", "not an address").get("errors").get(0).get("message").asText());

		// carl is an ordinary user: the admin-only indexes refuse him, yet he may view user 1, the
		// admin.
		Browser carl = new Browser().login("carl");
		assertEquals("Only admin allowed", carl.getJson("/service/users?a=index").get("message").asText());
		assertEquals("Only admin allowed", carl.getJson("/service/groups?a=index").get("message").asText());
		assertEquals("Only admin allowed", carl.getJson("/service/appSettings?a=index").get("message").asText());
		assertEquals("admin", carl.getJson("/service/users?a=view&userId=1").get("user").get("username").asText());
		// User 1 is the admin and cannot be deleted, even by an admin.
		assertEquals("Unable to delete admin", admin.getJson("/service/users?a=delete&userId=1").get("message").asText());

		// erik is saved without a userType; the assertion message states that a user without a
		// type is not an admin.
		admin.postJson("/service/users", Map.of("a", "save", "user_id", "", "username", "erik", "password", "pw", "email", "",
				"firstname", "E", "lastname", "L", "activated", "1", "group_id", List.of()));
		assertEquals("No administrator rights", new Browser().login("erik").getJson("/service/emailMessage?a=deleteMail&emailId=0").get("message").asText(),
				"no type is no admin");

		// The test config normally skips the password check. This block turns the check on to test
		// real authentication and restores it in finally, so later sign-ins keep working.
		belnorix.setting.IniParser ini = ErpObjectContainer.getInstance().getAppConfig().getIniParser();
		ini.set("main", "skipPasswordCheck", 0);
		try {
			assertTrue(new Browser().getJson("/service/auth?a=auth&username=carl&password=pw").get("success").asBoolean());
			// Sending the SHA-256 of "pw" instead of "pw" itself is refused; only the plain
			// password authenticates.
			assertFalse(new Browser().getJson("/service/auth?a=auth&username=carl&password=" + belnorix.util.CryptUtil.sha256("pw"))
					.get("success").asBoolean(), "the stored hash is no password");
		} finally {
			ini.set("main", "skipPasswordCheck", 1);
		}
	}

	@Test
	void groupsAreSortedViewedAndDeleted() throws Exception {
		int a = saveGroup("Grp-A").get("group").get("userGroupId").asInt();
		int b = saveGroup("Grp-B").get("group").get("userGroupId").asInt();
		// Groups get the same kind of validation as users: a name already in use, and a required
		// name when it is empty.
		assertEquals("groepsnaam reeds in gebruik (1)", saveGroup("Grp-A").get("errors").get(0).get("message").asText());
		assertEquals("verplicht", saveGroup("").get("errors").get(0).get("message").asText());

		// updateSort takes the ids in the wanted order, so B before A must then show in the index.
		assertTrue(admin.getJson("/service/groups?a=updateSort&ids=" + b + "," + a).get("success").asBoolean());
		List<String> names = texts(admin.getJson("/service/groups?a=index").get("objects"), "groupName");
		assertTrue(names.indexOf("Grp-B") < names.indexOf("Grp-A"), names.toString());
		assertEquals("Grp-A", admin.getJson("/service/groups?a=view&groupId=" + a).get("userGroup").get("groupName").asText());

		admin.getJson("/service/groups?a=deleteGroup&userGroupId=" + a);
		assertFalse(texts(admin.getJson("/service/groups?a=index").get("objects"), "groupName").contains("Grp-A"));
		// Viewing a deleted group answers "Group not found".
		assertEquals("Group not found", admin.getJson("/service/groups?a=view&groupId=" + a).get("message").asText());
	}

	@Test
	void loginSessionsAreListedAndDeleted() throws Exception {
		// A second admin sign-in gives a second session to list and delete.
		Browser other = new Browser().loginAdmin();
		JsonNode r = admin.getJson("/service/webSessions?a=search");
		int mine = r.get("currentWebSessionId").asInt();
		int theirs = other.getJson("/service/webSessions?a=search").get("currentWebSessionId").asInt();
		assertTrue(texts(r.get("websessions"), "webSessionId").contains(String.valueOf(theirs)));

		// Reads the other browser's jtbauth cookie value from its CookieManager.
		String code = ((java.net.CookieManager) other.client.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals("jtbauth")).findFirst().get().getValue();
		Browser linked = new Browser();
		linked.get("/service/users?a=index&jtbauth=" + code);
		// That session code passed as a URL parameter gives 401, so ordinary sign-in sessions are
		// taken only from the cookie.
		assertEquals(401, linked.status, "a sign-in session is not taken from the URL");
		// The local admin session differs: its code works as a URL parameter, and afterwards the
		// same browser is signed in without it.
		String local = ErpObjectContainer.getInstance().getWebSessionService().getLocalAdminSession().getCookieValue();
		assertEquals("admin", linked.getJson("/service/users?a=view&userId=1&jtbauth=" + local).get("user").get("username").asText());
		linked.get("/service/users?a=index");
		assertEquals(200, linked.status, "the desktop session stays in the cookie");

		// After the other session is deleted, its next request gets 401, while the admin's own
		// session id stays the same.
		admin.getJson("/service/webSessions?a=delete&webSessionId=" + theirs);
		other.getJson("/service/users?a=index");
		assertEquals(401, other.status, "the deleted session no longer signs in");
		assertEquals(mine, admin.getJson("/service/webSessions?a=search").get("currentWebSessionId").asInt());
	}

	@Test
	void settingsChangeIsSavedAndLogged() throws Exception {
		// The URL-encoded space arrives, so the stored name is "Test BV".
		admin.getJson("/service/appSettings?a=save&companyName=Test%20BV");
		assertEquals("Test BV", admin.getJson("/service/appSettings?a=index").get("settings").get("companyName").asText());
		JsonNode act = admin.getJson("/service/activity?a=index").get("acts").get(0);
		// The activity's short description ends with "=> " followed by the new value.
		assertTrue(act.get("shortDescription").asText().endsWith("=> Test BV"), act.toString());
		JsonNode view = admin.getJson("/service/activity?a=view&activityId=" + act.get("activityId").asInt());
		assertEquals("appsetting-changed", view.get("activity").get("code").asText());
	}

	@Test
	void activityHoldsTheChangedValues() throws Exception {
		int id = saveGroup("Act-grp").get("group").get("userGroupId").asInt();
		// Passing the existing id makes the save an update; the activity entry then holds the old
		// and the new name as its first value pair.
		admin.postJson("/service/groups", Map.of("a", "save", "user_group_id", id, "userGroupId", id, "group_name", "Act-grp2", "default_selected", "0"));
		JsonNode act = admin.getJson("/service/activity?a=index").get("acts").get(0);
		JsonNode values = admin.getJson("/service/activity?a=view&activityId=" + act.get("activityId").asInt()).get("activity").get("values");
		JsonNode v = values.get(0);
		assertEquals("Act-grp", v.get("oldValue").asText());
		assertEquals("Act-grp2", v.get("newValue").asText());
	}

	@Test
	void licenceRefusalIsShownWhileTheTrialRuns() throws Exception {
		// An unknown code is refused, and a saved invalid code is kept and shown, yet the licence
		// index returns an empty body while the trial runs.
		JsonNode r = admin.getJson("/service/license?a=checkLicenseCode&code=ANY-CODE");
		assertEquals("License code not valid", r.get("licenseMessage").asText());
		r = admin.getJson("/service/license?a=saveSettings&appLicenseCode=ABC");
		assertFalse(r.get("validLicense").asBoolean());
		r = admin.getJson("/service/license?a=settings");
		assertFalse(r.get("licenseValidLicense").asBoolean());
		assertEquals("ABC", r.get("appLicenseCode").asText());
		assertEquals("", admin.get("/service/license?a=index").trim(), "within the 30-day trial no banner");
		saveUser("licuser", "");
		assertEquals("Only admin allowed", new Browser().login("licuser").getJson("/service/license?a=settings").get("message").asText());
	}

	@Test
	void notesAreSortedEditedAndDeleted() throws Exception {
		// Notes belong to a refObject/refId pair; search lists them in the order they were saved
		// until updateSort sets a new order.
		int n1 = admin.getJson("/service/note?a=save&refObject=customer&refId=77&shortNote=Bellen&longNote=Over&important=1").get("noteId").asInt();
		int n2 = admin.getJson("/service/note?a=save&refObject=customer&refId=77&shortNote=Mailen&longNote=x&important=0").get("noteId").asInt();
		assertEquals(List.of("Bellen", "Mailen"), texts(admin.getJson("/service/note?a=search&refObject=customer&refId=77").get("notes"), "shortNote"));
		admin.getJson("/service/note?a=updateSort&noteIds=" + n2 + "," + n1);
		assertEquals(List.of("Mailen", "Bellen"), texts(admin.getJson("/service/note?a=search&refObject=customer&refId=77").get("notes"), "shortNote"));

		// Saving with a noteId edits that note, and important=0 clears its flag.
		admin.getJson("/service/note?a=save&noteId=" + n1 + "&shortNote=Terugbellen&longNote=Later&important=0");
		JsonNode note = admin.getJson("/service/note?a=view&noteId=" + n1).get("note");
		assertEquals("Later", note.get("longNote").asText());
		assertFalse(note.get("important").asBoolean());
		admin.getJson("/service/note?a=delete&noteId=" + n2);
		assertEquals(List.of("Terugbellen"), texts(admin.getJson("/service/note?a=search&refObject=customer&refId=77").get("notes"), "shortNote"));
		// Creating and deleting a note is logged under the Customer object with id 77, and the
		// deleted note's short text appears in the description.
		assertTrue(texts(admin.getJson("/service/activity?a=index&refObject=Customer&refId=77").get("acts"), "shortDescription")
				.containsAll(List.of("Note created", "Note deleted: Mailen")), "note activity is logged on its customer");
	}

	@Test
	void screenStateIsSavedAndLoaded() throws Exception {
		// Saving the same name and key again replaces the data; an unknown key loads with no data
		// field at all.
		admin.getJson("/service/state?a=save&name=grid&key=customers&data=a1");
		admin.getJson("/service/state?a=save&name=grid&key=customers&data=a2");
		assertEquals("a2", admin.getJson("/service/state?a=load&name=grid&key=customers").get("data").asText());
		assertNull(admin.getJson("/service/state?a=load&name=grid&key=none").get("data"));
	}

	@Test
	void filesAreUploadedReadAndGuardedByPermissions(@TempDir Path tmp) throws Exception {
		// The text file is 18 bytes, 9 for each line, which the size reported by the upload must
		// match.
		Path txt = Files.writeString(tmp.resolve("notes.txt"), "line one\nline two\n");
		Path png = tmp.resolve("red.png");
		// An all-black 300x200 PNG; its sample is expected to be 100 pixels wide.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", png.toFile());

		JsonNode r = admin.upload("/service/files", txt, "a", "save", "ref_description", "Notities", "note", "n");
		int txtId = r.get("file").get("dbFileId").asInt();
		assertEquals(18, r.get("file").get("size").asInt());
		// Exactly one activity entry is logged for the new file, by admin, with a null old value
		// and the description as the new value.
		assertEquals(1, admin.getJson("/service/activity?a=index&refObject=DbFile&refId=" + txtId).get("acts").size());
		JsonNode act = admin.getJson("/service/activity?a=index&shortDescription=New%20file&refObject=DbFile&refId=" + txtId).get("acts").get(0);
		assertEquals("admin", act.get("username").asText());
		JsonNode value = admin.getJson("/service/activity?a=view&activityId=" + act.get("activityId").asInt()).get("activity").get("values").get(0);
		assertTrue(value.get("oldValue").isNull());
		assertEquals("Notities", value.get("newValue").asText());
		int pngId = admin.upload("/service/files", png, "a", "save", "ref_description", "Scan", "note", "").get("file").get("dbFileId").asInt();

		assertTrue(texts(admin.getJson("/service/files?a=search&q=Notities").get("files"), "originalFilename").contains("notes.txt"));
		assertArrayEquals(Files.readAllBytes(txt), admin.getBytes("/service/files?a=downloadFile&dbFileId=" + txtId));
		// An image gets a sample 100 pixels wide, while a non-image file gets the stock 100x100
		// file picture from the resources.
		assertEquals(100, ImageIO.read(new java.io.ByteArrayInputStream(admin.getBytes("/service/files?a=sample&id=" + pngId))).getWidth());
		assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/itx/erp/resources/file-100x100.png")), admin.getBytes("/service/files?a=sample&id=" + txtId));

		saveUser("filer", "");
		Browser filer = new Browser().login("filer");
		// A user without permission is refused both the download and the sample, with the file id
		// in the message.
		assertEquals("No access to file, " + txtId, filer.getJson("/service/files?a=downloadFile&dbFileId=" + txtId).get("message").asText());
		assertEquals("No access to file, " + pngId, filer.getJson("/service/files?a=sample&id=" + pngId).get("message").asText());
		// Finds filer's id in the user index, because the result of saveUser was not kept.
		int filerId = 0;
		JsonNode users = admin.getJson("/service/users?a=index").get("objects");
		for (JsonNode u : users) if (u.get("username").asText().equals("filer")) filerId = u.get("userId").asInt();
		// Granting read access to "user-<id>" through saveSettings makes the file visible to
		// filer: view reports read, the download works, and search lists only this file.
		admin.postJson("/service/files", Map.of("a", "saveSettings", "dbFileId", txtId, "refDescription", "Notities", "note", "",
				"permissions", List.of(Map.of("userGroupId", "user-" + filerId, "accessMethod", "read"))));
		assertEquals("read", filer.getJson("/service/files?a=view&dbFileId=" + txtId).get("accessMethod").asText());
		assertArrayEquals(Files.readAllBytes(txt), filer.getBytes("/service/files?a=downloadFile&dbFileId=" + txtId));
		assertEquals(List.of("notes.txt"), texts(filer.getJson("/service/files?a=search").get("files"), "originalFilename"));

		// openFile is refused outside desktop mode; once deleted, the PNG no longer appears in
		// search.
		assertEquals("Not in desktop mode", admin.getJson("/service/files?a=openFile&dbFileId=" + txtId).get("message").asText());
		admin.getJson("/service/files?a=delete&dbFileId=" + pngId);
		assertFalse(texts(admin.getJson("/service/files?a=search").get("files"), "originalFilename").contains("red.png"));
	}
}
