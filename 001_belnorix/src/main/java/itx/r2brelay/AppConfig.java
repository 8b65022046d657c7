/*
 * Reads relay settings from an INI file in the user's home directory and builds a pooled MySQL
 * data source from them; one shared instance is handed out by getInstance. init must run before
 * anything else uses the instance: it loads the file first and only then creates the pool, so
 * getConnection before init dereferences a null pool and both port getters return null. Missing
 * port entries are handed to tryParseInt together with the default ports.
 */
package itx.r2brelay;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import belnorix.setting.IniParser;
import belnorix.util.AppLogger;
import belnorix.util.NumberUtil;
import belnorix.util.ProcUtil;

public class AppConfig
{

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	protected static AppConfig instance		= null;

	/**
	 * DbHandler.getRoute reads this flag to choose the localhost fallback route URL over the
	 * public one.
	 */
	public static boolean DEBUG				= false;

	protected ComboPooledDataSource dbpool;

	protected Integer		inboundPort;
	protected Integer		webPort;
	
	protected String		databaseHostname;
	protected String		databaseUsername;
	protected String		databasePassword;
	protected String		databaseName;

	public AppConfig()
	{

	}

	public void init() throws PropertyVetoException, FileNotFoundException, IOException
	{
		loadConfig();

		AppLogger.log("Loading stuff.. " + databaseHostname);
		// Create ComboPooledDataSource object
		 dbpool = new ComboPooledDataSource();
		 dbpool.setDriverClass("com.mysql.jdbc.Driver");
		 dbpool.setUser(databaseUsername);
		 dbpool.setPassword(databasePassword);
		 dbpool.setMaxPoolSize(30);
		 dbpool.setMinPoolSize(2);
		 dbpool.setIdleConnectionTestPeriod(60);
		 dbpool.setJdbcUrl("jdbc:mysql://" + databaseHostname + "/" + databaseName + "?autoReconnect=true");

	}

	public void loadConfig() throws PropertyVetoException, FileNotFoundException, IOException
	{

		// The path is fixed relative to user.home; a missing file stops init here, before any pool
		// is built.
		File f = new File(System.getProperty("user.home") + "/r2brelay/config.ini");
		if (!f.exists())
			throw new FileNotFoundException("config.ini not found");

		IniParser p = new IniParser(f);
		p.load();

		this.databaseHostname = p.get("main", "db.hostname");
		this.databaseUsername = p.get("main", "db.username");
		this.databasePassword = p.get("main", "db.password");
		this.databaseName = p.get("main", "db.name");
		
		
		String h = p.get("relay", "inboundPort");
		this.inboundPort = NumberUtil.tryParseInt(h, 8099);

		h = p.get("relay", "webPort");
		this.webPort = NumberUtil.tryParseInt(h, 47300);

	}

	public Connection getConnection() throws SQLException
	{
		return dbpool.getConnection();
	}

	public String getTempDir()
	{
		// On Windows the path is fixed on drive C; elsewhere it sits beside config.ini.
		if (ProcUtil.isWindows())
		{
			return ("C:\\tmp\\r2b");
		}
		return System.getProperty("user.home") + "/r2brelay/tmp";
	}

	public Integer getInboundPort()
	{
		return inboundPort;
	}

	public Integer getWebPort()
	{
		return webPort;
	}

	/**
	 * Synchronized, so two threads making the first call at the same time still share one
	 * instance.
	 */
	public synchronized static AppConfig getInstance()
	{
		if (instance == null) instance = new AppConfig();
		return instance;
	}

}
