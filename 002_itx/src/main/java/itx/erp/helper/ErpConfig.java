/*
 * Holds the application's configuration from two sources: a settings.ini file in the data
 * directory, and the base__setting table reached through the inherited connection. The ini file is
 * loaded once in the constructor, which also fills in defaults. init() creates the database models
 * in a fixed order, adds an admin account if the user table is empty, and then sends itself on the
 * message bus. getInputStream tries the servlet folder, the file system, several classpath
 * spellings and finally a lookup chain, and returns the first stream it finds. runsAsWinService()
 * works out its answer once and caches it in a static field shared by every instance.
 */
package itx.erp.helper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;

import belnorix.app.DbAppConfig;
import belnorix.db.model.DatabaseModel;
import belnorix.event.LookupChain;
import belnorix.event.MessageBus;
import belnorix.model.BaseStringMap;
import belnorix.setting.IniParser;
import belnorix.util.NumberUtil;
import belnorix.util.PasswordUtil;
import belnorix.util.StringUtil;

public class ErpConfig extends DbAppConfig {
    
    /**
     * Null unless setServletRoot is called; while it is null, getInputStream skips its
     * servlet-folder step.
     */
    protected String servletRoot = null;
    protected IniParser iniParser;
    /**
     * A three-state cache: null until runsAsWinService() first runs, then true or false for the
     * life of the class.
     */
    protected static Boolean isWinService = null;
    
    public ErpConfig() {
        
        // A main key is written only when it is missing, so values already in settings.ini are
        // kept. localOnly defaults to 0 when runsAsWinService() is true and to 1 otherwise. Any
        // exception is printed and swallowed, so the constructor does not throw on a bad or
        // missing file.
        try {
            iniParser = new IniParser(ErpObjectContainer.getInstance().getDataDir() + "/settings.ini");
            iniParser.load();
            if (iniParser.get("main", "serverPort") == null) {
                iniParser.set("main", "serverPort", 49365);
            }
            if (iniParser.get("main", "localOnly") == null) {
                iniParser.set("main", "localOnly", runsAsWinService() ? 0 : 1);
            }
            if (iniParser.get("main", "desktopMode") == null) {
                iniParser.set("main", "desktopMode", 1);
            }
            if (iniParser.get("main", "startBrowser") == null) {
                iniParser.set("main", "startBrowser", 1);
            }
            iniParser.saveIfNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String getAppName() {
        String n = ErpObjectContainer.getInstance().getProperty("publicAppName");
        if (n != null) {
            return n;
        }
        return "Contractbeheer";
    }

    /**
     * Both inputs are read only on the first call. The runwinservice system property must be
     * exactly "1", and os.name, lower-cased, must contain "win". An unset property or any other OS
     * name gives false, and later property changes are not seen.
     */
    public static boolean runsAsWinService() {
        if (isWinService == null) {
            isWinService = false;
            if ("1".equals(System.getProperty("runwinservice"))) {
                String osname = System.getProperty("os.name");
                if (osname != null) {
                    if (osname.toLowerCase().indexOf("win") != -1) {
                        isWinService = true;
                    }
                }
            }
        }
        return isWinService;
    }

    public IniParser getIniParser() {
        return iniParser;
    }

    @Override
    public Integer getLimit() {
        return 15;
    }
    
    /**
     * Settings are stored as text, so an integer read goes through getSetting and then
     * NumberUtil.tryParseInt.
     */
    public Integer getSettingInt(String settingCode) throws SQLException {
        String s = getSetting(settingCode);
        return NumberUtil.tryParseInt(s);
    }
    
    /**
     * Returns defaultValue whenever the one-argument overload yields null, for example when no
     * base__setting row has that code.
     */
    public Integer getSettingInt(String settingCode, Integer defaultValue) throws SQLException {
        Integer i = getSettingInt(settingCode);
        if (i != null) {
            return i;
        }
        return defaultValue;
    }
    
    /**
     * Only null is replaced by defaultValue; an empty string stored in the table is returned as it
     * is.
     */
    public String getSetting(String settingCode, String defaultValue) throws SQLException {
        String v = getSetting(settingCode);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }
    
    public String getSetting(String settingCode) throws SQLException {
        return connection.queryValue("select text_value from base__setting where setting_code = ?", 
                String.class, 
                settingCode);
    }
    
    /**
     * Integers share the text column: 5 is saved as "5", and null is passed on as a null value.
     */
    public void setSetting(String settingCode, Integer val) throws SQLException, IOException {
        setSetting(settingCode, val != null ? val.toString() : null);
    }
    
    /**
     * Looks up the existing row first so that the save carries its setting_id. When no row has
     * this code, the map is passed without a setting_id.
     */
    public void setSetting(String settingCode, String val) throws SQLException, IOException {
        Integer settingId = connection.queryValue("select setting_id from base__setting where setting_code = ?", 
                Integer.class, 
                settingCode);
        BaseStringMap bsm = new BaseStringMap();
        if (settingId != null) {
            bsm.setProperty("setting_id", settingId);
        }
        bsm.setProperty("setting_code", settingCode);
        bsm.setProperty("text_value", val);
        connection.save("base__setting", "setting_id", bsm);
    }    

    public String getServletRoot() {
        return servletRoot;
    }

    public void setServletRoot(String servletRoot) {
        this.servletRoot = servletRoot;
    }

    /**
     * Returns null rather than throwing when getInputStream finds nothing; otherwise it reads the
     * whole stream into a String and closes it.
     */
    public String getResourceAsString(String path) throws IOException {
        InputStream is = getInputStream(path);
        if (is == null) {
            return null;
        }
        String text = StringUtil.inputStream2String(is);
        is.close();
        return text;
    }
    
    /**
     * Returns the first non-null stream from, in order: the servlet's WEB-INF/classes folder, a
     * plain file, the classpath as given, the classpath with a src prefix, two src/main rewrites,
     * /static/ under itx/erp/resources, and any handler on LookupChain. Returns null when all of
     * them fail.
     */
    public InputStream getInputStream(String path) throws FileNotFoundException {
        if ((servletRoot != null) && path.startsWith("src/itx/erp/resources")) {
            // if running in servlet container, return file as input stream
            System.out.println("test1: " + servletRoot);
            System.out.println("test2: " + path);
            // For example, with servletRoot "/srv/app", the path "src/itx/erp/resources/a.html"
            // becomes the file /srv/app/WEB-INF/classes/a.html.
            String resourcePath = path.replace("src/itx/erp/resources/", "/WEB-INF/classes/");
            File servletFile = new File(servletRoot + resourcePath);
            System.out.println("test3: " + servletFile.getAbsolutePath());
            if (servletFile.exists()) {
                // A file whose absolute path does not start with servletRoot is not opened here,
                // and the search goes on with the later sources.
                if (servletFile.getAbsolutePath().startsWith(servletRoot)) {
                    return new FileInputStream(servletFile);
                }
            }
        }       
        File file = new File(path);
        // Directories are skipped. A file that cannot be opened after the check is printed, and
        // the search goes on.
        if (file.exists() && file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        InputStream is = ErpConfig.class.getResourceAsStream(path);
        if (is == null) {
            // The leading slash decides how the prefix is joined, so "/x" and "x" both become
            // "/src/x".
            if (path.startsWith("/")) {
                is = ErpConfig.class.getResourceAsStream("/src" + path);
            } else {
                is = ErpConfig.class.getResourceAsStream("/src/" + path);
            }
        }
        if (is == null) {
            // Removes the first 18 characters, which is the length of "src/main/resources". For
            // example, "src/main/resources/a.txt" is looked up as "/a.txt".
            if (path.startsWith("src/main")) {
                is = ErpConfig.class.getResourceAsStream(path.substring(18)); // strip source folder prefix
            }
        }
        if (is == null) {
            // Drops the 8-character "src/main" and adds a "../../../" prefix, so the relative name
            // starts by climbing out of this class's package itx/erp/helper.
            if (path.startsWith("src/main")) {
                is = ErpConfig.class.getResourceAsStream("../../../" + path.substring(8)); // strip source folder prefix
            }
        }
        if (is == null) {
            // Maps /static/ paths into the itx/erp/resources package, for example
            // "/static/app.css" to "/itx/erp/resources/static/app.css".
            if (path.startsWith("/static/")) {
                is = ErpConfig.class.getResourceAsStream("/itx/erp/resources" + path);
            }
        }
        // The last resort. The lookup result is cast to InputStream, so a registered handler must
        // return a stream or null.
        if (is == null) {
            is = (InputStream) LookupChain.getInstance().lookup("ErpConfig.getInputStream", path);
        }
        return is;
    }

    /**
     * A path exists if it is a file-system entry or a classpath resource. Otherwise it is retried
     * once with a /src prefix, and a path that already starts with /src ends the recursion with
     * false. For example, "img/a.png" is checked, then "/src/img/a.png", then false is returned.
     */
    public static Boolean resourceExists(String path) {
        URL u = ErpConfig.class.getResource(path);
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        if (u == null) {
            if (path.startsWith("/src")) {
                return false;
            } else if (path.startsWith("/")) {
                return resourceExists("/src" + path);
            } else {
                return resourceExists("/src/" + path);
            }
        }
        return true;
    }
    
    @Override
    public void init() throws Exception {
        initTables();
        
        DatabaseModel dmBase = ErpObjectContainer.getInstance().getDmBase();
        // The base model must be in place before the count below reads base__user.
        connection.initModel(dmBase);
        Integer cnt = connection.queryValue("select count(*) from base__user", Integer.class);
        // Adds an admin only when the user table is empty, so existing accounts are never
        // overwritten. When runsAsWinService() is true, the password is a fixed one written in the
        // code; otherwise it is a generated password that is hashed and never output here.
        if (cnt == 0) {
            BaseStringMap bsm = new BaseStringMap();
            bsm.setProperty("username", "admin");
            if (runsAsWinService()) {
                bsm.setProperty("password", User.hashPassword("admin123"));                
            } else {
                bsm.setProperty("password", User.hashPassword(PasswordUtil.generatePassword()));
            }
            bsm.setProperty("user_type", "admin");
            bsm.setProperty("activated", true);
            bsm.setProperty("edited", new Date());
            bsm.setProperty("created", new Date());
            connection.insertRecord("base__user", bsm);
        }
        DatabaseModel dmCustomer = ErpObjectContainer.getInstance().getDmCustomer();
        connection.initModel(dmCustomer);
        DatabaseModel dbWebmail = ErpObjectContainer.getInstance().getDmEmail();
        connection.initModel(dbWebmail);
        connection.initModel(ErpObjectContainer.getInstance().getDmSales());
        connection.initModel(ErpObjectContainer.getInstance().getDmRental());
        // Listeners receive this config only after the base, customer, email, sales and rental
        // models have all been initialised.
        MessageBus.getInstance().sendMessage("ErpConfig.initTables", this);
    }
    
    /**
     * The fallback is the same value the constructor writes, so it applies only when the ini file
     * lacks the key.
     */
    public Integer getServerPort() {
        return iniParser.getInt("main", "serverPort", 49365);
    }
    
    public boolean isLocalOnly() {
        return iniParser.getBool("main", "localOnly", true);
    }
    
    /**
     * Reads the jtoolbox.desktopMode system property, not the desktopMode key that the constructor
     * writes. It is always false when runsAsWinService() is true.
     */
    public boolean isDesktopMode() {
        if (runsAsWinService()) {
            return false;
        }
        return "1".equals(System.getProperty("jtoolbox.desktopMode"));
    }
    
    /**
     * The constructor writes no default for this key, so the result is false unless settings.ini
     * sets it.
     */
    public boolean skipPasswordCheck() {
        return iniParser.getBool("main", "skipPasswordCheck", false);
    }
    
    /**
     * True only when runsAsWinService() is false and desktop mode is on; the startBrowser key in
     * settings.ini is not read.
     */
    public boolean startBrowser() {
        if (runsAsWinService()) {
            return false;
        }
        if (!isDesktopMode()) {
            return false;
        }
        return true;
    }

    @Override
    public Integer getAppVersion() {
        return 20250327;
    }

    
}
