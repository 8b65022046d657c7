/*
 * Process entry point: loads configuration, then starts the web server on the configured web port
 * and the relay proxy that accepts inbound relay connections. The order matters because both ports
 * come from AppConfig and are null until init has run. Any exception during startup is printed and
 * main returns.
 */
package itx.r2brelay;

import itx.r2brelay.proxy.ServerProxy;
import itx.r2brelay.web.Webserver;

import java.beans.PropertyVetoException;
import java.io.IOException;

import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;

public class StartRelay
{

	/**
	 * Set by main so other code can reach the running instance and its proxy.
	 */
	public static StartRelay	instance	= null;
	protected AppConfig			appConfig	= AppConfig.getInstance();

	protected ServerProxy		proxy;

	public ServerProxy getProxy()
	{
		return proxy;
	}

	public void setProxy(ServerProxy proxy)
	{
		this.proxy = proxy;
	}

	public void initDb() throws PropertyVetoException
	{	

	}

	public void startWeb() throws Exception
	{
		Integer serverPort = appConfig.getWebPort();

		AppLogger.log("Starting webserver @ " + serverPort);
		Webserver w = new Webserver(serverPort);
		w.start();

	}

	public void startServerProxy() throws IOException, InvalidStateException
	{
		proxy = new ServerProxy();
		proxy.start();

	}

	public static void main(String[] args)
	{
		try
		{
			// Must come first; startWeb and the proxy read ports that init loads.
			AppConfig.getInstance().init();
			StartRelay r = new StartRelay();
			instance = r;
			r.startWeb();
			r.startServerProxy();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
