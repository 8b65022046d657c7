/*
 * Runs a background thread that, every five seconds, copies the proxy's client list and calls
 * keepAlive on each copied client, stopping only when the thread is interrupted during the sleep.
 */
package itx.r2brelay.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;

public class ServerProxyPingHandler implements Runnable {
	
	protected Thread thread=null;
	protected ServerProxy serverProxy;
	
	public ServerProxyPingHandler(ServerProxy proxy) {
		serverProxy=proxy;
	}
	
	public void run() {
		for (;;) {
			try {
				doPings();
				Thread.sleep(5000l);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return;
			}
			
		}
	}

	public void start() throws InvalidStateException {
		if (thread!=null) throw new InvalidStateException("Already started");
		thread=new Thread(this);
		thread.start();
	}

	public void doPings() {
		List<RtobRelayClient> clients=new ArrayList<>();
		// The copy is taken while holding the ServerProxy monitor, so the keepAlive calls run
		// without that lock; clients added or removed meanwhile are picked up on the next round.
		synchronized(serverProxy) {
			clients.addAll(serverProxy.clientList);
		}
		AppLogger.log("doPings.. "+clients.size());
		for (RtobRelayClient c: clients) {
			// An IOException from one client is printed and the loop goes on with the remaining
			// clients.
			try {
				c.keepAlive();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
