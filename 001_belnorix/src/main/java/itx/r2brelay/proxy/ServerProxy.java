/*
 * Accepts inbound relay connections on the configured port on its own thread, wraps each in an
 * RtobRelayClient and indexes authenticated clients by name. A listener attached to every client
 * adds it on AUTH and removes it on DISCONNECT, and getRelayClient hands an available client to a
 * request. The client lists are only touched inside synchronized methods of this proxy; lastNotice
 * is a concurrent map of the last event time per name, used to tell a briefly busy name from an
 * offline one. A ping handler is started alongside the accept thread.
 */
package itx.r2brelay.proxy;

import itx.r2brelay.AppConfig;
import itx.r2brelay.db.DbHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import belnorix.exception.InvalidStateException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.socket.SSLSocketFactory;
import belnorix.util.AppLogger;

public class ServerProxy implements Runnable
{

	protected AppConfig							appConfig		= AppConfig.getInstance();

	/**
	 * One name can hold several live connections at once.
	 */
	protected Map<String, List<RtobRelayClient>>	relayClients	= new HashMap<String, List<RtobRelayClient>>();
	/**
	 * Every accepted connection, authenticated or not, until it disconnects.
	 */
	protected List<RtobRelayClient>				clientList		= new ArrayList<RtobRelayClient>();

	protected Thread							thread			= null;
	protected ServerProxyPingHandler			pingHandler		= null;
	protected DbHandler dbhandler = new DbHandler();

	/**
	 * Updated on any event from a named client, on removal, and when a client is handed out.
	 */
	protected Map<String, Long> lastNotice 	= new ConcurrentHashMap<String, Long>(); 
			
	public ServerProxy()
	{

	}

	

	public void start() throws IOException, InvalidStateException
	{
		thread = new Thread(this);
		thread.start();

		pingHandler = new ServerProxyPingHandler(this);
		pingHandler.start();
	}

	@Override
	public void run()
	{
		ServerSocket s = null;
		try
		{
			System.out.println("Binding inbound @ " + appConfig.getInboundPort());
			// If binding fails, s stays null and the process exits below.
			s = SSLSocketFactory.createServerSocket(appConfig.getInboundPort());
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		if (s == null)
		{
			System.exit(0);
		}

		while (true)
		{
			System.out.println("Waiting for client..");
			try
			{
				Socket client = s.accept();
				handleClient(client);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Accept errors are logged and the loop continues, unless the server socket itself
				// is closed.
				if (s.isClosed())
				{
					System.err.println("Server socket closed.. stopping");
					System.exit(0);
				}

			}

		}

	}

	

	public synchronized void handleClient(Socket s) throws InvalidStateException
	{

		RtobRelayClient c = new RtobRelayClient(s);
		this.clientList.add(c);
		// The listener is attached before start, so no AUTH or DISCONNECT event is missed; it runs
		// on the client's thread and goes through the synchronized add and remove methods.
		c.setRelayListener(new RelayClientListener()
		{

			@Override
			public void message(RelayClientMessage m)
			{
				if (m.client.authName != null)
					lastNotice.put(m.client.authName, System.currentTimeMillis());
				
				if ("AUTH".equals(m.messageCode))
				{
					String authName = (String) m.value;
					addRelayClient(authName, m.client);
				}
				if ("DISCONNECT".equals(m.messageCode))
				{
					removeRelayClient(m.client);
				}

			}
		});
		c.start();

	}

	public synchronized void addRelayClient(String name, RtobRelayClient c)
	{
		AppLogger.log("addRelayClient( " + name + " )");
		if (!this.relayClients.containsKey(name))
		{
			// The list for a name is created on its first AUTH and kept afterwards, even once it
			// is empty.
			this.relayClients.put(name, new ArrayList<RtobRelayClient>());
		}

		this.relayClients.get(name).add(c);
	}

	public synchronized void removeRelayClient(RtobRelayClient c)
	{
		clientList.remove(c);
		// Connections that never authenticated are only in clientList.
		if (c.getAuthName() == null) return;
		
		lastNotice.put(c.authName, System.currentTimeMillis());
		if (this.relayClients.containsKey(c.getAuthName()))
		{
			this.relayClients.get(c.getAuthName()).remove(c);
		}
	}

	/**
	 * A name never seen since startup is checked in the database to choose "offline_not_seen" or
	 * "unknown_relay_name". Example for a known name whose list is empty: last event at t, request
	 * at t+4 s returns null, request at t+12 s throws "offline".
	 */
	public synchronized RtobRelayClient getRelayClient(String name) throws ObjectNotFoundException, SQLException
	{
		if (!this.relayClients.containsKey(name))
		{
			if (dbhandler.relayClientExists(name))
			throw new ObjectNotFoundException("Server offline", "offline_not_seen");
			else
			throw new ObjectNotFoundException("Unknown server", "unknown_relay_name");
			
		}
		List<RtobRelayClient> list = this.relayClients.get(name);
		
		
		if (list.size() == 0)
		{
			if (lastNotice.containsKey(name) && lastNotice.get(name) > (System.currentTimeMillis() - (10*1000)))
			{
				return null;
			}
			throw new ObjectNotFoundException("Server offline", "offline");
		}
		
		
		// The first available connection wins; markUsed runs under this lock, so two requests
		// never get the same one. Null means every listed connection is already used or not yet
		// flagged available.
		for (RtobRelayClient c : list)
		{
			if (c.availableForRelay())
			{
				
				c.markUsed();
				lastNotice.put(c.authName, System.currentTimeMillis());
				return c;
			}
		}
		
		return null;
	}

}
