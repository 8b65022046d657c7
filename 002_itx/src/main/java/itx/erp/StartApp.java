/*
 * Starts the application. It prepares the container, runs an embedded Jetty server that sends
 * every path to one router servlet, and then either opens the desktop browser window or waits on
 * the server. Hiding that window stops the server, and the process exits once the chosen path
 * returns.
 */
package itx.erp;

import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.MultipartConfigElement;

import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import belnorix.util.AppLogger;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StartApp {

	protected Server server;
	protected ErpObjectContainer oc;

	public void startServer() throws Exception {
		
		oc = ErpObjectContainer.getInstance();

		ErpConfig appConfig = oc.getAppConfig();
		Integer serverPort = appConfig.getServerPort();

		String bindAddress;
		// Local-only mode listens on the loopback name, otherwise on all interfaces; the URL
		// property below always uses localhost.
		if (appConfig.isLocalOnly()) {
			bindAddress = "localhost";
		} else {
			bindAddress = "0.0.0.0";
		}

		System.setProperty("erp.weburl", "http://localhost:" + serverPort + "/");

		AppLogger.log("Binding @ " + bindAddress + ":" + serverPort);

		server = new Server(new InetSocketAddress(bindAddress, serverPort));

		// Registered both with the container, for in-process calls, and as a server connector
		// before start.
		LocalConnector localConnector = new LocalConnector(server);
		oc.setLocalConnector(localConnector);

		ServletHandler handler = new ServletHandler();
		ServletHolder sh = handler.addServletWithMapping(RouterController.class, "/*");
		// Multipart uploads are staged in the container's temp folder.
		sh.getRegistration().setMultipartConfig(new MultipartConfigElement(oc.getTempDir()));

		ServletContextHandler sch = new ServletContextHandler();
		sch.setHandler(handler);

		server.setHandler(sch);

		// Start the server
		server.addConnector(localConnector);
		server.start();
	}

	public void startBrowser() {
		
		BrowserApplication.onhidden = evt -> {
			try {
				server.stop();
			} catch (Exception e) {
				// noinspection CallToPrintStackTrace
				e.printStackTrace();
			}
		};
		BrowserApplication app = new BrowserApplication();		
		app.start();		
	}

	public static void main(String[] args) {
		try {

			ErpObjectContainer oc = ErpObjectContainer.getInstance();

			oc.cleanTemp();
			
			if (ErpConfig.runsAsWinService()) {
				System.setProperty("jtoolbox.desktopMode", "0");
			} else {
				// Desktop mode is set to 1 unless the ini says 0, in which case the property is
				// left unset rather than set to 0.
				if (!"0".equals(oc.getAppConfig().getIniParser().get("main", "desktopMode"))) {
					System.setProperty("jtoolbox.desktopMode", "1");
				}
			}
			
			StartApp app = new StartApp();
			app.startServer();
			
			if(oc.getAppConfig().startBrowser()) {
				app.startBrowser();			
			}else {
				app.server.join();
			}
			
			System.exit(0);
			
		} catch (Exception ex) {
			// Walks to the innermost cause so the dialog shows the root message, e.g. the error
			// wrapped by getInstance.
			Throwable ex2 = ex;
			while (ex2.getCause() != null) {
				ex2 = ex2.getCause();
			}
			JOptionPane.showMessageDialog(null, "Error: " + ex2.getMessage());
			// noinspection CallToPrintStackTrace
			ex.printStackTrace();
			System.exit(0);
		}
	}

}
