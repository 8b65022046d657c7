/*
 * Application-wide bean container: a lazily created singleton filled from a bean definition file,
 * with typed getters for configuration, database models, services and controllers, plus exact-path
 * URL lookup for routing. It also decides where the program keeps its data on disk and derives the
 * temp and files folders beneath that folder, creating each on first use.
 */
package itx.erp;

import itx.core.web.BaseController;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.customer.service.CustomerService;
import itx.erp.helper.ErpConfig;
import itx.erp.helper.MyResourceLoader;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.service.EmailService;

import java.io.File;
import java.io.InputStream;

import belnorix.container.ObjectContainer;
import belnorix.container.UrlBean;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.util.AppLogger;

import org.eclipse.jetty.server.LocalConnector;

public class ErpObjectContainer extends ObjectContainer {

	public static boolean HOSTED = false;
	public static boolean RTOB_ENABLED = true;
	public static boolean CONTRACTS_ENABLED = false;
	public static String CONTEXT_PATH = null;

	/**
	 * Cached after the first successful getDataDir call; null means not yet resolved.
	 */
	protected String dataDir = null;
	/**
	 * Jetty connector for in-process requests that bypass the network socket; StartApp sets it
	 * when the server starts.
	 */
	protected LocalConnector localConnector;

	public LocalConnector getLocalConnector() {
		return localConnector;
	}

	public void setLocalConnector(LocalConnector localConnector) {
		this.localConnector = localConnector;
	}

	public String getDataDir() throws FileException {
		if (dataDir != null) {
			return dataDir;
		}

		// As a Windows service the folder goes under C:\ProgramData, or under the C: drive root if
		// that location is missing or could not be created; in this branch a failed mkdir does not
		// throw.
		if (ErpConfig.runsAsWinService()) {
			File f = new File("C:\\ProgramData\\");
			if (f.exists()) {
				f = new File("C:\\ProgramData\\Contractbeheer");
				if (!f.exists()) {
					try {
						f.mkdir();
					} catch (Exception ex) {
						f = null;
						// noinspection CallToPrintStackTrace
						ex.printStackTrace();

					}
				}
			}
			if (f == null || !f.exists()) {
				f = new File("C:\\Contractbeheer");
				if (!f.exists())
					f.mkdir();
			}
			dataDir = f.getAbsolutePath();
			AppLogger.log("Datadir: " + dataDir);
			return dataDir;
		}

		// Otherwise it lives under the user's Documents folder when that exists, else directly in
		// the home folder, with the working directory used if user.home is unset; failure to
		// create it throws.
		String userHome = System.getProperty("user.home");
		if (userHome == null) {
			userHome = new File(".").getAbsolutePath();
		}

		File docs = new File(userHome + "/Documents");
		if (docs.exists()) {
			String p = docs.getAbsolutePath() + "/contractbeheer";
			File f = new File(p);
			if (!f.exists()) {
				if (!f.mkdir())
					throw new FileException("Unable to create data dir");
			}
			dataDir = f.getAbsolutePath();
		} else {
			File f = new File(userHome + "/contractbeheer");
			if (!f.exists()) {
				if (!f.mkdir())
					throw new FileException("Unable to create data dir");
			}
			dataDir = f.getAbsolutePath();
		}
		AppLogger.log("Datadir: " + dataDir);
		return dataDir;
	}

	public String getTempDir() throws FileException {
		String d = getDataDir();
		// The data folder is resolved first, and tmp is created beneath it if missing.
		File ftmp = new File(d + "/tmp");
		if (!ftmp.exists()) {
			if (!ftmp.mkdir())
				throw new FileException("Unable to create temp-folder (" + d + File.separator + "tmp)");
		}
		return ftmp.getAbsolutePath();
	}

	/**
	 * Builds an unused path in the temp folder by inserting a counter before the last extension.
	 * For example, report.pdf is tried as is, then report-1.pdf, report-2.pdf and so on up to
	 * 10000, and a name with no dot gets the counter at the end. The file itself is not created.
	 */
	public String getTempFile(String filename) throws FileException {
		String tempDir = ErpObjectContainer.getInstance().getTempDir();

		String p1 = filename;
		String p2 = "";
		if (filename.indexOf('.') != -1) {
			p2 = filename.substring(filename.lastIndexOf('.'));
			p1 = filename.substring(0, filename.length() - p2.length());
		}
		String tempfile = null;
		for (int x = 0; x <= 10000; x++) {
			tempfile = tempDir + "/" + p1;
			if (x == 0) {
				tempfile += p2;
			} else {
				tempfile += "-" + x + p2;
			}
			File f = new File(tempfile);
			if (!f.exists()) {
				break;
			}
		}
		if (tempfile == null) {
			throw new FileException("Error creating temp file");
		}
		return tempfile;
	}

	/**
	 * Deletes plain files in the temp folder but leaves subfolders; errors are printed, not
	 * thrown.
	 */
	public void cleanTemp() {
		try {
			String d = getTempDir();
			if (d == null || d.trim().length() == 0) {
				return;
			}
			File ftmp = new File(d);
			if (!ftmp.exists()) {
				return;
			}
			File[] files = ftmp.listFiles();
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same pattern as getTempDir, for the files folder.
	 */
	public String getFilesDir() throws FileException {
		String d = getDataDir();
		File ftmp = new File(d + "/files");
		if (!ftmp.exists()) {
			if (!ftmp.mkdir())
				throw new FileException("Unable to create files-folder (" + d + File.separator + "files)");
		}
		return ftmp.getAbsolutePath();
	}

	/**
	 * The first call builds the instance, parses beans.xml loaded through MyResourceLoader and
	 * then calls doAutostart; any failure is rethrown unchecked as a RuntimeException.
	 */
	public static ErpObjectContainer getInstance() {
		if (ObjectContainer.instance == null) {
			instance = new ErpObjectContainer();

			MyResourceLoader mrl = new MyResourceLoader();
			try (InputStream is = mrl.getResource("/itx/erp/base/conf/beans.xml")) {
				instance.parseXml(is);
				instance.doAutostart();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return (ErpObjectContainer) instance;
	}

	public ErpConfig getAppConfig() throws ContainerException {
		return (ErpConfig) getBean("appConfig");
	}

	public SqlConnection getSqlConnection() throws ContainerException {
		return (SqlConnection) getBean("sqlConnection");
	}

	public DatabaseModel getDmBase() throws ContainerException {
		return (DatabaseModel) getBean("dmBase");
	}

	public DatabaseModel getDmCustomer() throws ContainerException {
		return (DatabaseModel) getBean("dmCustomer");
	}

	public DatabaseModel getDmContracts() throws ContainerException {
		return (DatabaseModel) getBean("dmContracts");
	}

	public DatabaseModel getDmSales() throws ContainerException {
		return (DatabaseModel) getBean("dmSales");
	}

	public DatabaseModel getDmRental() throws ContainerException {
		return (DatabaseModel) getBean("dmRental");
	}

	public GroupService getGroupService() throws ContainerException {
		return (GroupService) getBean("groupService");
	}

	public UserService getUserService() throws ContainerException {
		return (UserService) getBean("userService");
	}

	public CustomerService getCustomerService() throws ContainerException {
		return (CustomerService) getBean("customerService");
	}

	public WebSessionService getWebSessionService() throws ContainerException {
		return (WebSessionService) getBean("webSessionService");
	}

	/**
	 * Unlike the other getters, wraps the container exception in an unchecked one.
	 */
	public SalesSettings getSalesSettings() {
		try {
			return (SalesSettings) getBean("salesSettings");
		} catch (ContainerException e) {
			throw new RuntimeException(e);
		}
	}

	public DatabaseModel getDmEmail() throws ContainerException {
		return (DatabaseModel) getBean("dmEmail");
	}

	public EmailService getEmailService() throws ContainerException {
		return (EmailService) getBean("emailService");
	}

	public EmailSettings getEmailSettings() throws ContainerException {
		return (EmailSettings) getBean("emailSettings");
	}

	/**
	 * Returns null when the bean is null or not a controller, and the routing filter turns that
	 * into the 404 controller.
	 */
	public BaseController getController(String ref) throws ContainerException {
		Object o = getBean(ref);
		if (o == null || !(o instanceof BaseController)) {
			return null;
		}
		return (BaseController) o;
	}

	/**
	 * Exact string match against the registered URL keys, with no prefix or pattern matching, so
	 * /a/ and /a are different routes.
	 */
	public UrlBean lookupUrl(String u) {
		for (String p : urls.keySet()) {
			if (p.equals(u)) {
				return (UrlBean) urls.get(p);
			}
		}
		return null;
	}
}
