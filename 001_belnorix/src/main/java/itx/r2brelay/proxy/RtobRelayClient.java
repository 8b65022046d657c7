/*
 * Serves one inbound relay connection on its own thread: it greets with HELLO, reads line commands
 * and reports AUTH and DISCONNECT to its listener. After a successful AUTH the client is flagged
 * available; ServerProxy hands it out through markUsed, and handleRequest, run on the caller's
 * thread, sends START REQUEST, waits for READY4RESPONSE (which ends the command loop without
 * closing the socket), forwards the buffered HTTP request and streams the reply to the web client.
 * keepAlive, called periodically from outside, pings quiet clients and stops stale or overlong
 * ones.
 */
package itx.r2brelay.proxy;

import itx.r2brelay.db.DbHandler;
import itx.r2brelay.web.Webclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;
import belnorix.util.HttpTransferHelper;

public class RtobRelayClient implements Runnable
{

	protected Socket			socket;
	protected Thread			thread								= null;
	protected boolean			running								= false;

	protected OutputStream		bos									= null;
	protected InputStream		bis									= null;

	/**
	 * Basis for the 5-second authentication deadline and the 5-minute lifetime cap in keepAlive.
	 */
	protected long				started								= System.currentTimeMillis();
	/**
	 * Refreshed by every line read, known command or not.
	 */
	protected long				lastKeepalive						= System.currentTimeMillis();
	/**
	 * -1 means no PING has been sent yet.
	 */
	protected long				lastPing							= -1;
	protected long				lastPong							= -1;
	
	protected String			authName							= null;
	protected boolean			authenticated						= false;
	protected boolean			availableForRelay					= false;
	protected boolean			notifyReadyReceived					= false;

	/**
	 * Once set by handleRequest, keepAlive skips every timeout check.
	 */
	protected boolean			handlingRequest						= false;
	protected boolean			controlThread						= true;

	protected RelayClientListener	relayListener					= null;
	
	/**
	 * Monitor that run notifies on READY4RESPONSE and handleRequest waits on.
	 */
	protected Object			notifyReady							= new Object();

	public RtobRelayClient(Socket socket)
	{
		this.socket = socket;
	}

	public RelayClientListener getRelayListener()
	{
		return relayListener;
	}

	public void setRelayListener(RelayClientListener relayListener)
	{
		this.relayListener = relayListener;
	}

	public String getAuthName()
	{
		return authName;
	}

	public void setAuthName(String authName)
	{
		this.authName = authName;
	}

	public boolean availableForRelay()
	{
		return availableForRelay;
	}

	/**
	 * Clearing the flag first stops any later getRelayClient call from handing this connection out
	 * again.
	 */
	public void markUsed()
	{
		availableForRelay = false;
		controlThread = false;
		thread.interrupt();
	}

	public void start() throws InvalidStateException
	{
		// A client can be started only once.
		if (thread != null) throw new InvalidStateException("Thread already started");
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Closing the socket makes a read blocked in run fail, which ends its loop.
	 */
	public void stop()
	{
		running = false;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		thread.interrupt();
	}

	@Override
	public void run()
	{
		AppLogger.log("CONNECT: " + socket.getRemoteSocketAddress());
		running = true;

		try
		{
			bos = new BufferedOutputStream(socket.getOutputStream());
			bis = new BufferedInputStream(socket.getInputStream());

			writeLine("HELLO");

			String line;
			while (running && (line = readLine()) != null)
			{
				// Any line counts as activity for keepAlive, including unknown commands.
				lastKeepalive = System.currentTimeMillis();

				if (line.startsWith("AUTH"))
				{
					// A failed password gets an error line and ends the session; a malformed line
					// or database error throws and is reported by the catch below.
					if (handleAuth(line))
					{
						writeLine("AUTHOK");
						availableForRelay = true;
					}
					else
					{
						writeLine("ERROR:Invalid password");
						break;
					}
					continue;
				}

				if (line.startsWith("READY4RESPONSE"))
				{
					// The flag is set before notifying, so handleRequest still sees it if the
					// notify comes before its wait starts.
					notifyReadyReceived = true;
					synchronized (notifyReady)
					{
						notifyReady.notify();
					}
					// Returns instead of breaking, so the socket stays open and no DISCONNECT is
					// published; handleRequest now owns the streams.
					return;
				}
				
				if (line.startsWith("PONG"))
				{
					lastPong = System.currentTimeMillis();
					continue;
				}

				if (line.startsWith("QUIT"))
				{
					break;
				}

				writeLine("ERROR:Unknown command");

			}

		}
		catch (SSLHandshakeException ex)
		{
			AppLogger.error("Error, " + ex.getMessage());
		}
		catch (Exception ex)
		{
			// A SocketException is expected when stop closes the socket, so only its message is
			// logged.
			if (ex instanceof SocketException)
				AppLogger.error("Error, " + ex.getMessage());
			else
				ex.printStackTrace();
			try
			{
				// A failure while writing the error line is ignored, because the connection is
				// usually already gone.
				writeLine("ERROR:" + ex.getMessage());
			}
			catch (IOException e)
			{

			}

		}

		if (bis != null)
		{
			try
			{
				bis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		running = false;

		// DISCONNECT makes ServerProxy drop this client; clearing the listener afterwards turns
		// later publishMessage calls into no-ops.
		publishMessage("DISCONNECT");
		relayListener = null;
		AppLogger.log("DISCONNECT: " + socket.getRemoteSocketAddress());
	}

	

	/**
	 * Expects "AUTH name:pass": index 5 skips "AUTH ", and trim removes the newline, so "AUTH
	 * box1:secret\n" gives name "box1" and pass "secret". A line without a colon makes substring
	 * throw StringIndexOutOfBoundsException.
	 */
	public boolean handleAuth(String authLine) throws SQLException
	{
		int colon = authLine.indexOf(':');

		String name = authLine.substring(5, colon).trim();
		String pass = authLine.substring(colon + 1).trim();

		System.out.println("Validating: " + name);

		DbHandler h = new DbHandler();
		if (h.validateRelayClient(name, pass))
		{
			this.authName = name;
			this.authenticated = true;
			AppLogger.log("Auth: " + name);
			publishMessage("AUTH", name);
			return true;
		}

		AppLogger.error("Authentication failed: " + name);
		return false;
	}

	public void keepAlive() throws IOException
	{

		long now = System.currentTimeMillis();

		// Reports the loss of the socket; this does nothing once run has already cleared the
		// listener.
		if (socket == null || socket.isClosed())
		{
			publishMessage("DISCONNECT");
			return;
		}

		// No timeouts apply while a request is being relayed.
		if (handlingRequest) return;
		

		// An unauthenticated connection gets 5 seconds from accept.
		if (!authenticated && (now - started) > (5 * 1000))
		{
			stop();
			return;
		}

		// One PING is sent per quiet period, because lastPing must be older than the last line
		// read. Example: last line at 0 s, PING at 21 s, none at 25 s since lastPing is now newer,
		// stop at 41 s.
		long diff = (now - lastKeepalive);
		if (diff > (40 * 1000))
		{
			stop();
		}

		if (diff > (20 * 1000))
		{
			if (lastPing < lastKeepalive)
			{
				lastPing = now;
				writeLine("PING");
			}
		}

		// Connections not serving a request are stopped after 5 minutes whatever their activity.
		if ((now - started) > (5 * 60 * 1000))
		{
			stop();
		}

	}

	/**
	 * Reads one byte at a time so nothing past the newline is taken from bis; the returned line
	 * keeps its '\n'. Input longer than 2000 bytes comes back in pieces, and end of stream returns
	 * null even when bytes were already read.
	 */
	public String readLine() throws IOException
	{
		byte buf[] = new byte[2048];
		int p = 0;
		int value;

		do
		{
			value = bis.read();
			if (value < 0) return null;

			buf[p] = (byte) value;
			p++;
		} while (value != '\n' && p < 2000);

		return new String(buf, 0, p);

	}

	/**
	 * Each line is flushed at once so the peer sees commands without delay.
	 */
	public void writeLine(String s) throws IOException
	{
		if (!s.endsWith("\n")) s = s + "\n";
		bos.write(s.getBytes());
		bos.flush();
	}

	
	public void publishMessage(String messageCode)
	{
		publishMessage(messageCode, null);
	}
	
	/**
	 * Without a listener the event is dropped.
	 */
	public void publishMessage(String messageCode, Object val)
	{
		if (relayListener == null) return;

		RelayClientMessage m = new RelayClientMessage();
		m.messageCode = messageCode;
		m.client = this;
		m.value = val;

		relayListener.message(m);
	}

	public void handleRequest(Webclient webclient) throws IOException, InterruptedException, InvalidStateException
	{
		// Set first so keepAlive cannot stop the connection while the request is relayed.
		handlingRequest = true;
		
		// Notify client
		writeLine("START REQUEST");
		synchronized (notifyReady)
		{
			// Waits at most 5000 ms; if the notify came before this wait, the wait runs out the
			// full time and the flag check below still passes.
			notifyReady.wait(5000);
		}
		if (!notifyReadyReceived)
			throw new InvalidStateException("Connection timed out");
		
		
		
		AppLogger.log("write header - " + webclient.relayName);
		// Write header
		bos.write(webclient.bufHttpHeader, 0, webclient.sizeHttpHeader);

		// The extra header gives the peer the relay path the request arrived on.
		if (webclient.relayName != null)
			bos.write(("Return2Base-Relay-Path: /relay/" + webclient.relayName + webclient.endOfLineChars).getBytes());

		
		// This blank line ends the header block.
		bos.write(webclient.endOfLineChars.getBytes());
		bos.flush();

		// Write body
		if (webclient.fileRequest != null && webclient.fileRequest.length() > 0)
		{
			AppLogger.log("write body");
			// A chunked request body is copied with copyChunk; any other body is copied as a plain
			// stream with copyStream.
			if (webclient.chunkedTransferEncoding())
			{
				HttpTransferHelper ctu = new HttpTransferHelper(5000);
				ctu.copyChunk(webclient.fileRequest, bos);
			}
			else
			{
				HttpTransferHelper ctu = new HttpTransferHelper(5000);
				ctu.copyStream(webclient.fileRequest, bos);

			}

		}
		bos.flush();
		// TLS 1.2 has no half-close (the peer takes close_notify as the end of the connection), so
		// there the end of the request is left to its HTTP framing.
		if (!(socket instanceof SSLSocket) || "TLSv1.3".equals(((SSLSocket) socket).getSession().getProtocol()))
			socket.shutdownOutput();

		// Start receiving datastream from client until it closes
		long lastRead = System.currentTimeMillis();
		// The reply is copied until end of stream; a zero-byte read counts as idle and more than
		// 5000 ms without data throws.
		int r = -1;
		byte buf[] = new byte[4096];
		do
		{

			r = 0;
			r = bis.read(buf, 0, 4096);

			if (r > 0)
			{
				lastRead = System.currentTimeMillis();
				webclient.os.write(buf, 0, r);
				webclient.os.flush();
			}

			if (r == 0)
			{
				if ((System.currentTimeMillis() - lastRead) > (5000))
					throw new IOException("Relay timeout");
				Thread.sleep(100);
			}
		} while (r != -1);

		webclient.os.flush();
		AppLogger.log("Data written...");

		// Closing here ends the connection; DISCONNECT then removes it from the proxy's lists.
		socket.close();

		publishMessage("DISCONNECT");
		
	}

	

	/**
	 * Reads byte by byte until a blank line (LF LF or LF CR LF) or 40958 bytes, then splits at
	 * '\n' and keeps each "name: value" pair trimmed, which also drops a trailing '\r'. A later
	 * header with the same name overwrites an earlier one.
	 */
	public Map<String, String> readHttpHeader(InputStream is) throws IOException
	{

		byte buf[] = new byte[40960];
		int p = 0;
		int r = 0;
		while ((r = is.read()) > -1 && p < 40958)
		{
			buf[p] = (byte) (r);
			p++;
			if (p > 4)
			{
				if (
					(buf[p - 1] == '\n' && buf[p - 2] == '\n')
						||
						(buf[p - 1] == '\n' && buf[p - 2] == '\r' && buf[p - 3] == '\n')
				)
				{
					break;
				}

			}
		}
		String header = new String(buf, 0, p);

		String[] headerLines = header.split("\\n");

		Map<String, String> m = new HashMap<String, String>();
		for (String hl : headerLines)
		{

			int sepcol = hl.indexOf(':');
			if (sepcol != -1)
			{
				String headerName = hl.substring(0, sepcol).trim();
				String headerVal = hl.substring(sepcol + 1).trim();
				m.put(headerName, headerVal);
			}

		}

		return m;
	}

}
