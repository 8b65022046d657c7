/*
 * WebSocket server endpoint that keeps its session, sets the session's user state to
 * unauthenticated when none is stored yet, and registers a MyMessageExtMessage handler bound to
 * this endpoint. Incoming text reads the client address and user from session properties and
 * forwarded-address headers. sendMessage writes text back only while the session is open.
 */
package test;

import java.io.IOException;
import java.util.Collections;

import itx.r2b.controller.websocket.WebsocketClient;

import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.Session;

@ServerEndpoint
public class MyWebsocket implements WebsocketClient {

	protected Integer userId;
	protected boolean isAuthenticated;
	protected Session session;
		
	@OnOpen
	public synchronized void onOpen(Session session, EndpointConfig config) 
	{
		this.session = session;
		// putIfAbsent keeps any user state already stored in the session properties instead of
		// resetting it.
		this.session.getUserProperties().putIfAbsent(MyMessageExtMessage.SESSION_USER_STATE, MyMessageExt.UNAUTHENTICATED);
		
		session.addMessageHandler(new MyMessageExtMessage(this));
	}
	 
	@OnClose
	public synchronized void onClose(Session session, CloseReason reason) 
	{
	}
	
	@OnError
	public synchronized void onError(Throwable e) 
	{
		// Errors are ignored.
	}
	 
	@OnMessage
	public void handleMessage(String message) 
	{		
		String clientIp = (String)this.session.getUserProperties().get(MyAccessHandler.SESSION_CLIENT_IP);
		
		MyAccessHandler.getServer().hasRoom(13);
		

			User u = (User)this.session.getUserProperties().get(MyAccessHandler.SESSION_CLIENT_USER);
			
			// Without the proxy the forwarded-address headers are absent and the addresses are null.
			String ip1 = this.session.getRequestHeaders().getOrDefault(MyAccessHandler.CLIENT_IP, Collections.singletonList(null)).get(0);
			// The singleton null list makes get(0) return null for a missing header instead of
			// failing on a null list.
			String ip2 = this.session.getRequestHeaders().getOrDefault(MyAccessHandler.CLIENT_IP_CF, Collections.singletonList(null)).get(0);
	}
	
	public boolean isAuthenticated() {
		return isAuthenticated;
	}	
	
	// Sends the message only while the session is open; otherwise it is dropped.
	public synchronized void sendMessage(String msg) {
		
		// The null check covers calls made before onOpen has stored the session.
		if( this.session != null && this.session.isOpen() ) {
			try {
				// The basic remote blocks until the text is sent, and the method lock keeps
				// concurrent callers from sending at once.
				this.session.getBasicRemote().sendText(msg);
			}
			catch (IOException e) {
				// A failed send drops the message.
			}
		}
	}
}
