package belnorix.app;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import belnorix.db.common.SqlConnection;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.UnsupportedException;
import belnorix.model.BaseStringMap;
import belnorix.model.appconfig.GroupSetting;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

/**
 * App config stored in a database (SQLite or MySQL), with single settings and groups of setting values.
 * 
 */
public abstract class DbAppConfig {

  /**
   * Used only when open() connects with SQLite.
   */
  protected String databaseFile;
  protected SqlConnection connection = null;

  public abstract Integer getAppVersion();

  /**
   * Returns null if neither location exists. A path without a leading slash is first resolved
   * relative to this class's package, then under "/src/". For example, "cfg/a.sql" is tried as
   * belnorix/app/cfg/a.sql, then /src/cfg/a.sql.
   */
  public static InputStream getResourceAsInput(String p) {

    InputStream is = DbAppConfig.class.getResourceAsStream(p);
    if (is == null) {
      if (p.startsWith("/")) {
        is = DbAppConfig.class.getResourceAsStream("/src" + p);
      } else {
        is = DbAppConfig.class.getResourceAsStream("/src/" + p);
      }
    }

    return is;
  }

  public abstract String getAppName();

  /** The page size of searches. */
  public abstract Integer getLimit();

  /** Called by the container once the connection is set. */
  public abstract void init() throws Exception;

  public String getLicenseCode() throws SQLException {
    return this.getProperty("appLicenseCode");
  }

  public void setLicenseCode(String c) throws SQLException, IOException {
    // A null code is stored as an empty string rather than being left unset, so getLicenseCode
    // then returns "" and not null.
    this.setProperty("appLicenseCode", (c != null ? c.trim() : ""));
  }

  /**
   * Tables are created right away, so the connection must already be connected. It must be SQLite
   * or MySQL, or initTables throws UnsupportedException.
   */
  public void setConnection(SqlConnection con) throws Exception {
    this.connection = con;
    this.initTables();
  }

  public SqlConnection getConnection() {
    return connection;
  }

  /**
   * Open the database file.
   * 
   * @throws Exception
   */
  public void open() throws Exception {

    // Only a SQLite connection is opened here, and a new one is created when none is set. A MySQL
    // connection given through setConnection is used as it is.
    if (connection == null || connection instanceof SqlLiteConnection) {

      if (connection == null) {
        connection = new SqlLiteConnection();
      }

      ((SqlLiteConnection) connection).setPath(databaseFile);
      connection.connect();
    }
    this.initTables();

  }

  public String getDatabaseFile() {
    return databaseFile;
  }

  public void setDatabaseFile(String databaseFile) {
    this.databaseFile = databaseFile;
  }

  /**
   * Creates only the missing tables and never alters existing ones. Both dialects use the same
   * layout: setting keyed by a unique key, and group_setting_value unique per (group_setting_id,
   * key).
   */
  protected void initTables() throws Exception {

    if (connection instanceof SqlLiteConnection) {
      this.initTablesSqlite();
    } else if (connection instanceof MysqlConnection) {
      this.initTablesMysql();
    } else {
      throw new UnsupportedException("Database type not supported");
    }

  }

  protected void initTablesMysql() throws Exception {

    boolean updated = false;
    SqlDatabase sqldb = connection.getSqlDatabase();

    // key is backquoted because it is a reserved word in MySQL. It is varchar(128) rather than
    // text so that it can carry the unique index.
    if (!sqldb.hasTable("setting")) {
      String sqlSettings = "create table setting (\n" + "\tid integer primary key auto_increment,\n"
          + "\t`key` varchar(128),\n" + "\tvalue text,\n" + "\tunique uc_key (`key`)\n" + ")\n";
      connection.query(sqlSettings);
      updated = true;
    }

    if (!sqldb.hasTable("group_setting")) {
      String sqlSettings = "create table group_setting (\n" + "\tid integer primary key auto_increment,\n"
          + "\tcode text,\n" + "\tdescription text,\n" + "\tsort integer\n" + ")\n";
      connection.query(sqlSettings);
      updated = true;
    }

    if (!sqldb.hasTable("group_setting_value")) {
      String sqlSettings = "create table group_setting_value (\n"
          + "\tid integer primary key auto_increment,\n" + "\tgroup_setting_id integer,\n"
          + "\t`key` varchar(128),\n" + "\tvalue text,\n" + "\tunique uc_key (group_setting_id, `key`)\n" + ")\n";
      connection.query(sqlSettings);
      updated = true;
    }

    connection.resetSqlDatabase();

  }

  protected void initTablesSqlite() throws Exception {

    // Keyed by tbl_name so that each table check is a single map lookup.
    Map<String, BaseStringMap> records = connection.queryMap("tbl_name", "select * from sqlite_master");

    if (!records.containsKey("setting")) {
      String sqlSettings = "create table setting (\n" + "\tid integer primary key autoincrement,\n"
          + "\tkey text,\n" + "\tvalue text,\n" + "\tconstraint uc_key unique (key)\n" + ")\n";
      connection.query(sqlSettings);
    }

    if (!records.containsKey("group_setting")) {
      String sqlSettings = "create table group_setting (\n" + "\tid integer primary key autoincrement,\n"
          + "\tcode text,\n" + "\tdescription text,\n" + "\tsort integer\n" + ")\n";
      connection.query(sqlSettings);
    }

    if (!records.containsKey("group_setting_value")) {
      String sqlSettings = "create table group_setting_value (\n"
          + "\tid integer primary key autoincrement,\n" + "\tgroup_setting_id integer,\n"
          + "\tkey text,\n" + "\tvalue text,\n" + "\tconstraint uc_key unique (group_setting_id, key)\n"
          + ")\n";
      connection.query(sqlSettings);
    }

  }

  /**
   * Set a property into the "setting" table.
   *
   * @param k
   *          (String) - The name of the setting.
   * @param v
   *          (String) - The value of the setting.
   * @throws SQLException
   *           , IOException
   */
  public void setProperty(String k, String v) throws SQLException, IOException {

    BaseStringMap m = new BaseStringMap();
    m.setProperty("key", k);
    m.setProperty("value", v);

    // encloseCol quotes the column name for the current dialect, because key is reserved in MySQL.
    Integer id = connection.queryInteger("select id from setting where " + connection.encloseCol("key") + " = ?", k);

    if (id == null) {
      connection.insertRecord("setting", m);
    } else {
      connection.updateRecord("setting", "id=" + id, m);
    }
  }

  /**
   * Save a setting Double.
   *
   * @param k
   *          (String) - The property name.
   * @param d
   *          (Double) - The property value.
   * @throws SQLException
   *           , IOException
   */
  public void setProperty(String k, Double d) throws SQLException, IOException {
    // A null Double is ignored and the stored value is kept. The Boolean overload stores null as
    // "0" instead.
    if (d != null) {
      this.setProperty(k, Double.toString(d));
    }
  }

  /**
   * Retrieve a setting Double.
   *
   * @param k
   *          (String) - The property name.
   * @return Double - The property value.
   * @throws SQLException
   *           , IOException
   */
  public Double getPropertyDouble(String k) throws SQLException, IOException {
    String v = getProperty(k);
    return NumberUtil.tryParseDouble(v);
  }

  /**
   * Retrieve a setting as Long.
   *
   * @param k
   *          (String) - The property name.
   * @return Long - The property value.
   * @throws SQLException
   *           , IOException
   */
  public Long getPropertyLong(String k) throws SQLException, IOException {
    String v = getProperty(k);
    return NumberUtil.tryParseLong(v);
  }

  /**
   * Save a setting Integer.
   *
   * @param k
   *          (String) - The property name.
   * @param d
   *          (Integer) - The property value.
   * @throws SQLException
   *           , IOException
   */
  public void setProperty(String k, Integer d) throws SQLException, IOException {
    if (d != null) {
      this.setProperty(k, Integer.toString(d));
    }
  }

  /**
   * Retrieve a setting as Integer.
   *
   * @param k
   *          (String) - The property name.
   * @return Integer - The property value.
   * @throws SQLException
   *           , IOException
   */
  public Integer getPropertyInt(String k) throws SQLException, IOException {
    String v = getProperty(k);
    return NumberUtil.tryParseInt(v);
  }

  /**
   * Retrieve a setting as String
   *
   * @param k
   *          (String) - The property name.
   * @return String - The property value.
   * @throws SQLException
   */
  public String getProperty(String k) throws SQLException {

    // Returns null when the key has no row.
    Object o = connection.queryValue("select value from setting where " + connection.encloseCol("key") + " = ?",
        String.class, k);
    return (String) o;

  }

  /**
   * Save a setting as boolean.
   *
   * @param k
   *          (String) - The property name.
   * @param b
   *          (Boolean) - The property value.
   * @throws SQLException
   *           , IOException
   */
  public void setProperty(String k, Boolean b) throws SQLException, IOException {

    // A null Boolean is stored as "0", i.e. false.
    if (b == null)
      b = false;
    this.setProperty(k, (b) ? "1" : "0");

  }

  /**
   * Retrieve a setting as boolean.
   *
   * @param k
   *          (String) - The property name.
   * @return Boolean - The property value.
   * @throws SQLException
   */
  public Boolean getPropertyBoolean(String k, Boolean defaultVal) throws SQLException {

    String o = connection.queryValue("select value from setting where " + connection.encloseCol("key") + " = ?",
        String.class, k);

    // A missing value and a value BooleanUtil recognises as neither true nor false both return
    // defaultVal.
    if (o == null) {
      return defaultVal;
    } else if (BooleanUtil.isTrue(o)) {
      return true;
    } else if (BooleanUtil.isFalse(o)) {
      return false;
    } else {
      return defaultVal;
    }

  }

  /**
   * Get an identifier for this app.
   *
   * @return String
   * @throws SQLException
   */
  public String getAppUid() throws SQLException, IOException {

    String appuid = this.getProperty("appuid");

    // The first call creates and stores a random UUID. Later calls return that same value.
    if (appuid == null) {
      appuid = UUID.randomUUID().toString();
      this.setProperty("appuid", appuid);
    }

    return appuid;
  }

  public Long getAppInitTime() throws SQLException, IOException {

    // The time of the first call is stored in milliseconds since the epoch. The return value is
    // re-read from the table so that it matches what was stored.
    if (this.getProperty("appInitTime") == null) {
      this.setProperty("appInitTime", Long.toString(System.currentTimeMillis()));
    }

    return NumberUtil.tryParseLong(this.getProperty("appInitTime"));
  }

  /**
   * Returns a list of groups.
   *
   * @param groupCode
   *          (String) - The group code to return.
   * @return List<GroupSetting> - The group setting values.
   * @throws SQLException
   */

  public List<GroupSetting> getGroups(String groupCode) throws SQLException {

    List<GroupSetting> r = new ArrayList<GroupSetting>();
    // Groups with equal sort values keep insertion order through the id tiebreak.
    List<BaseStringMap> l = connection.queryList("select * from group_setting where code = ? order by sort, id",
        groupCode);
    for (BaseStringMap gs : l) {
      GroupSetting g = new GroupSetting();
      g.setId(gs.getPropertyInt("id"));
      g.setCode(gs.getProperty("code"));
      g.setDescription(gs.getProperty("description"));
      g.setSort(gs.getPropertyInt("sort"));

      // Values are loaded with one query per group.
      List<BaseStringMap> vals = connection.queryList(
          "select * from group_setting_value where group_setting_id = ?", g.getId());
      g.setValues(vals);
      r.add(g);
    }

    return r;
  }

  /**
   * Add a settings group item.
   *
   * @param groupCode
   *          (String) - The group code to add.
   * @return Integer - The id of the record added.
   * @throws SQLException
   */
  public Integer addGroup(String groupCode) throws SQLException {
    return this.addGroup(groupCode, null, null);
  }

  /**
   * Add a settings group item.
   *
   * @param groupCode
   *          (String) - The group code to add.
   * @param description
   *          (String) - The description to add.
   * @param sort
   *          (Integer) - The sort number.
   * @return Integer - The id of the record to be added.
   * @throws SQLException
   */
  public Integer addGroup(String groupCode, String description, Integer sort) throws SQLException {
    return connection.insertQuery("insert into group_setting (code, description, sort) values (?, ?, ?)",
        groupCode, description, sort);
  }

  /**
   * Save a settings group, including values.
   *
   * @param g
   *          (GroupSetting) - The group setting to save.
   * @param values
   *          (List<BaseStringMap>) - A list of values to save in the group.
   * @throws IOException
   * @throws SQLException
   */
  public void saveGroup(GroupSetting g, List<BaseStringMap> values) throws IOException, SQLException {

    BaseStringMap m = new BaseStringMap();
    // The id is included only when it is already known. For a new group, the generated id is
    // written back to g, so saving g again updates the same row.
    if (g.getId() != null) {
      m.setProperty("id", g.getId());
    }
    m.setProperty("code", g.getCode());
    m.setProperty("description", g.getDescription());
    m.setProperty("sort", g.getSort());
    if (g.getId() == null) {
      Integer id = connection.insertRecord("group_setting", m);
      g.setId(id);
    } else {
      connection.updateRecord("group_setting", "id=" + g.getId(), m);
    }

    if (values != null) {
      for (int x = 0; x < values.size(); x++) {

        BaseStringMap bsm = values.get(x);
        // This sets the group id on the caller's maps. A group that was just inserted only gets
        // its id here.
        bsm.setProperty("group_setting_id", g.getId());
        String key = bsm.getProperty("key");
        // Each value is upserted by key. Stored keys missing from values are kept; use
        // deleteGroupValues to clear them.
        Integer gsId = connection.queryValue(
            "select id from group_setting_value where group_setting_id = ? and " + connection.encloseCol("key")
                + " = ?",
            Integer.class, g.getId(), key);
        if (gsId == null) {
          connection.insertRecord("group_setting_value", bsm);
        } else {
          connection.updateRecord("group_setting_value", "id=" + gsId, bsm);
        }

      }
    }
  }

  /**
   * Save a settings group, including values.
   *
   * @param g
   *          (GroupSetting) - The group setting to save.
   * @throws IOException
   * @throws SQLException
   */
  public void saveGroup(GroupSetting g) throws IOException, SQLException {
    // Saves the values of the group's map. The map keys themselves are not written; each value's
    // own "key" property is used.
    List l = new ArrayList<>(g.getValues().values());
    this.saveGroup(g, l);
    System.out.println("saveGroup");
  }

  /**
   * Set a settings group value.
   *
   * @param groupId
   *          (Integer) - The group setting id to save this value in.
   * @param key
   *          (String) - The key name for the setting value.
   * @param val
   *          (Integer) - The value to store.
   * @throws SQLException
   */
  public void setGroupProperty(Integer groupId, String key, Integer val) throws SQLException {
    // A null Integer is stored as an empty string. The setting-table overload skips null instead.
    String v = (val != null) ? val.toString() : "";
    setGroupProperty(groupId, key, v);
  }

  /**
   * Set a settings group value.
   *
   * @param groupId
   *          (Integer) - The group setting id to save this value in.
   * @param key
   *          (String) - The key name for the setting value.
   * @param val
   *          (String) - The value to store.
   * @throws SQLException
   */
  public void setGroupProperty(Integer groupId, String key, String val) throws SQLException {

    Integer id = connection.queryInteger("select id from group_setting_value where group_setting_id = ? and "
        + connection.encloseCol("key") + " = ?", groupId, key);

    if (id == null) {
      connection.insertQuery(
          "insert into group_setting_value (group_setting_id, " + connection.encloseCol("key")
              + ", value) values (?, ?, ?)",
          groupId, key, val);
    } else {
      connection.query("update group_setting_value set group_setting_id=?, " + connection.encloseCol("key")
          + "=?, value=? where id = ?", groupId, key, val, id);
    }

  }

  /**
   * Delete a settings group and all values in that group.
   *
   * @param sg
   *          (GroupSetting) - The group to delete.
   * @throws SQLException
   */
  public void deleteGroup(GroupSetting sg) throws SQLException {
    // Values are deleted before the group so that none are left pointing at a removed group. If
    // the second delete fails, the values are already gone and the group row remains.
    connection.query("delete from group_setting_value where group_setting_id = ?", sg.getId());
    connection.query("delete from group_setting where id = ?", sg.getId());
  }

  /**
   * Delete group settings information.
   *
   * @param settingGroupId
   *          (Integer) - The group setting id to delete.
   * @throws SQLException
   */
  public void deleteGroup(Integer settingGroupId) throws SQLException {
    connection.query("delete from group_setting_value where group_setting_id = ?", settingGroupId);
    connection.query("delete from group_setting where id = ?", settingGroupId);
  }

  /**
   * Delete settings values from the group_setting_value table.
   * 
   * @param settingGroupId
   *          (Integer) - The group setting id you want to clear all the values from.
   * @throws SQLException
   */
  public void deleteGroupValues(Integer settingGroupId) throws SQLException {
    connection.query("delete from group_setting_value where group_setting_id = ?", settingGroupId);
  }

  /**
   * Retrieve a list of values in a settings group.
   * 
   * @param settingGroupId
   *          (Integer) - The settings group id to retrieve values for.
   * @return List<BaseStringMap> - The list of values in the group.
   * @throws SQLException
   */
  public List<BaseStringMap> getGroupValues(Integer settingGroupId) throws SQLException {

    List<BaseStringMap> l = connection.queryBsmList("select * from group_setting_value where group_setting_id = ?",
        settingGroupId);

    return l;
  }

  public static void main(String[] args) {
  }

}
