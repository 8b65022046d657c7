/*
 * Exercises three settings stores against files in a JUnit temporary directory: a properties-file
 * config with numbered groups, an INI parser, and a database-backed config with groups of
 * key/value settings. The properties and INI tests write through one instance, then load into a
 * fresh one, so their assertions check only what reached the file. The database test must set the
 * file and call open before any property call.
 */
package belnorix.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belnorix.model.BaseStringMap;
import belnorix.model.appconfig.GroupSetting;
import belnorix.setting.IniParser;

/** The settings stores. */
class SettingsStoresTest {

	@TempDir
	Path dir;

	@Test
	void baseAppConfigKeepsPropertiesAndGroups() {
		BaseAppConfig c = new BaseAppConfig();
		c.setProperty("title", "Acme");
		// The test expects this sequence to leave canon then epson. The next group number is 3,
		// and position 1 still reads canon's ip "b", so deleting hp does not renumber the
		// remaining groups.
		c.setGroupProperties("printers", List.of(Map.of("name", "hp", "ip", "a"), Map.of("name", "canon", "ip", "b")));
		c.insertGroup("printers", Map.of("name", "epson"));
		c.deleteGroup("printers", 0);
		assertTrue(c.save(dir.resolve("app.properties").toString()));

		BaseAppConfig d = new BaseAppConfig();
		// Loading a file that does not exist reports false instead of throwing, and leaves the
		// instance usable for the next load.
		assertFalse(d.load(dir.resolve("none.properties").toString()));
		assertTrue(d.load(dir.resolve("app.properties").toString()));
		assertEquals("Acme", d.getProperty("title"));
		// The two-argument form returns the supplied default when the key is absent.
		assertEquals("x", d.getProperty("missing", "x"));
		List<Map<String, String>> printers = d.getGroupProperties("printers");
		assertEquals(List.of("canon", "epson"), printers.stream().map(m -> m.get("name")).toList());
		assertEquals(3, (int) d.nextGroupNo("printers"));
		assertEquals("b", d.getGroupProperty("printers", 1, "ip"));
	}

	@Test
	void iniParserReadsWritesAndDefaults() throws Exception {
		Path f = dir.resolve("settings.ini");
		Files.writeString(f, "[main]\nport=8080\ndebug=1\nname=server\n");
		IniParser p = new IniParser(f.toString());
		p.load();
		// The getters with a default cover both a missing key in an existing section ("nothing")
		// and a section that is absent ("other").
		assertEquals(8080, p.getInt("main", "port"));
		assertTrue(p.getBool("main", "debug", false));
		assertEquals("dflt", p.get("main", "nothing", "dflt"));
		assertEquals(7, p.getInt("other", "x", 7));
		// After the port changes and the file is saved, a fresh parser still finds name=server, so
		// save writes back keys that were not touched.
		p.set("main", "port", 9090);
		p.save();
		IniParser q = new IniParser(f.toString());
		q.load();
		assertEquals(9090, q.getInt("main", "port"));
		assertEquals("server", q.get("main", "name"));
	}

	/**
	 * Fixed answers for the members the subclass overrides, with an init that does nothing, so the
	 * config can run on a bare database file.
	 */
	static class Config extends DbAppConfig {
		public Integer getAppVersion() { return 1; }
		public String getAppName() { return "test"; }
		public Integer getLimit() { return 10; }
		public void init() {}
	}

	@Test
	void dbAppConfigKeepsSettingsAndGroupSettings() throws Exception {
		Config c = new Config();
		c.setDatabaseFile(dir.resolve("cfg.db").toString());
		c.open();
		c.setProperty("name", "Acme");
		c.setProperty("rate", 2.5);
		c.setProperty("count", 7);
		c.setProperty("on", true);
		// Setting an existing key again must replace its value, not add a second row.
		c.setProperty("name", "Acme BV");
		assertEquals("Acme BV", c.getProperty("name"));
		assertEquals(2.5, c.getPropertyDouble("rate"));
		assertEquals(7, c.getPropertyInt("count"));
		assertTrue(c.getPropertyBoolean("on", false));
		assertFalse(c.getPropertyBoolean("off", false));
		// Two calls must return the same uid for one database.
		String uid = c.getAppUid();
		assertEquals(uid, c.getAppUid(), "one uid per database");
		assertTrue(c.getAppInitTime() <= System.currentTimeMillis());

		// addGroup returns the new group's id. The group object for saveGroup comes from
		// getGroups, and each value map carries a "key" and a "value" entry.
		Integer id = c.addGroup("printer", "Kantoor", 1);
		BaseStringMap v = new BaseStringMap();
		v.setProperty("key", "ip");
		v.setProperty("value", "10.0.0.5");
		GroupSetting g = c.getGroups("printer").get(0);
		c.saveGroup(g, List.of(v));
		c.setGroupProperty(id, "port", 9100);
		GroupSetting read = c.getGroups("printer").get(0);
		assertEquals("10.0.0.5", read.getValue("ip"));
		assertEquals(9100, read.getValueInt("port"));
		// Deleting by id must also remove the group's values, since the type then lists no groups.
		c.deleteGroup(id);
		assertTrue(c.getGroups("printer").isEmpty());
	}
}
