/*
 * Accepts TCP connections on one port in a background thread and hands each socket to a new
 * Webclient running on its own thread. start binds the ServerSocket before starting that thread,
 * so a bind failure reaches the caller.
 */
package itx.r2brelay.web;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;

public class Webserver implements Runnable {

	protected Integer port;
	protected ServerSocket serverSocket=null;
	protected Thread thread=null;
	protected boolean running=false;
	
	public Webserver(Integer port) {
		this.port=port;
	}

	public void start() throws IOException, InvalidStateException {
		if (thread!=null) throw new InvalidStateException("Already running");
		running=true;
		serverSocket=new ServerSocket(port);
		thread=new Thread(this);
		thread.start();
	}


	public void run() {
		do {
			try {
				AppLogger.log("Waiting for connection...");
		    Socket clientSocket=serverSocket.accept();
		    Webclient c=new Webclient(clientSocket);
		    c.start();
			} catch (Exception ex) {			
				ex.printStackTrace();
			}
		} while(running);
	}
	
	
	
	
}
