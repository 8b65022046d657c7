/*
 * Handles one HTTP connection on its own thread. It reads the request header byte by byte and
 * stores a POST body in a temporary file. It then routes by path to a plain OK reply, to a relay
 * client found by name through the running ServerProxy, or to a route lookup in the database
 * answered as JSON. The parsed method, path, headers and body file are per-connection state that
 * the relay client receives through handleRequest(this). Any exception is answered with a JSON
 * error object. The body file is deleted and the socket closed when run ends.
 */
package itx.r2brelay.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.r2brelay.AppConfig;
import itx.r2brelay.StartRelay;
import itx.r2brelay.db.DbHandler;
import itx.r2brelay.proxy.RtobRelayClient;
import itx.r2brelay.proxy.ServerProxy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.exception.ResourceException;
import belnorix.model.BaseStringMap;
import belnorix.util.AppLogger;
import belnorix.util.HttpTransferHelper;
import belnorix.util.NumberUtil;

public class Webclient implements Runnable {

	/**
	 * Size of the header buffer: reading stops two bytes short of it, and a header whose size ends
	 * up above this minus ten is rejected.
	 */
	protected final static int maxHttpHeaderSize=8192;
	protected static String httpTempDir=null;
	/**
	 * Shared by all connections; it is read and advanced only inside the synchronized
	 * nextClientNo.
	 */
	protected static Integer clientCounter=1;
  
	protected Integer clientNo; 
	protected Socket socket;
	protected InputStream is;
	public OutputStream os;
	protected Thread thread=null;
	protected String requestMethod=null;
	protected String requestPath=null;
	protected String requestVersion=null;
	public String relayName=null;
	public Map<String, String> httpHeader=new HashMap<>();
	public byte[] bufHttpHeader; //allocated per request in readHttpHeader
	public int sizeHttpHeader;
	/**
	 * Set by readHttpHeader to \r\n when the header ends with a CRLF blank line, and to \n
	 * otherwise.
	 */
	public String endOfLineChars="\n";
	/**
	 * Holds the POST body for this connection only; created by readBody and deleted at the end of
	 * run.
	 */
	public File fileRequest=null;
	
	protected long lastActivity=-1;
	
	public Webclient(Socket s) {
		this.socket=s;
		clientNo=nextClientNo();
	}
	
	/**
	 * Returns the current count and then increments it under the class lock, so concurrent
	 * connections get distinct numbers starting at 1.
	 */
	public synchronized static Integer nextClientNo() {
			return clientCounter++;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public void start() {
		thread=new Thread(this);
		thread.start();
	}
	
		/**
		 * Input is shut down before any reply is written, so the header and body must already be
		 * read by then. SocketException is logged as a disconnect and ObjectNotFoundException by
		 * its message only; any other exception prints a stack trace.
		 */
		public void run() {
		 try {
				lastActivity=System.currentTimeMillis();
				log("Client connected: "+socket.getInetAddress());
			  is=socket.getInputStream(); 
			  
			  readHttpHeader(is);
			  if ("POST".equals(requestMethod)) { // doesn't accept body unless POST is requested
			  	readBody(is);
			  }
			  socket.shutdownInput();
			  
        os=socket.getOutputStream();
        
        routeRequest();
        os.flush();
        
        socket.shutdownOutput();
			  socket.close();
			  log("Disconnected: "+socket);
			} catch (Exception ex) {		
				if (ex instanceof SocketException) {
					log("Disconnected: "+socket);
				} else if (ex instanceof ObjectNotFoundException) {
					log("Error: "+ex.getMessage());
				} else {
					ex.printStackTrace();
				}
				// The error reply carries the exception message and, for a JTBException, its error
				// code; an IOException while sending it is ignored.
				try {
					Map<String, Object> r=new HashMap<String,Object>();
					r.put("error", true);
					r.put("message", ex.getMessage());
					if (ex instanceof JTBException) {
						r.put("error_code",((JTBException)ex).getErrorCode());
					}
					writeJson(r);
				} catch (IOException ex2) {
					
				}
			}
      // Closes the socket here when an exception skipped the close inside the try block.
      if (socket!=null && !socket.isClosed()) {
      	try {
    				socket.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
      }
      // Runs whether or not the request succeeded, so no body file outlives its connection.
      if (fileRequest!=null) {
      	fileRequest.delete();
      }
	}
	
	
	/**
	 * Header names are stored lower-cased, and the value is matched case-insensitively, so "gzip,
	 * Chunked" also counts as chunked.
	 */
	public boolean chunkedTransferEncoding() {
		String strTransferEncoding=httpHeader.get("transfer-encoding");
		if (strTransferEncoding==null || strTransferEncoding.toLowerCase().indexOf("chunked")==-1) {
			return false;
		}
		return true;
	}
		
	/**
	 * For "/relay/abc?x=1" the query is cut off and the split gives ["", "relay", "abc"], so
	 * tokens[2] is the name. Paths with fewer than three tokens, or with another first segment,
	 * get a route_not_found JSON error.
	 */
	public void routeRequest() throws IOException, InvalidStateException, ObjectNotFoundException, ResourceException, InterruptedException, SQLException {
		String path=requestPath!=null ? requestPath :"";
		int qidx=path.indexOf('?');
		if (qidx!=-1) path=path.substring(0, qidx);
		if ("".equals(path) || "/".equals(path)) {
			writeResponse("OK");
		} else if ("/favicon.ico".equals(path)){
			writeResponse("No favicon ;)", 404);
		} else {
			String[] tokens=path.split("\\/");
			if (tokens.length>=3 && "relay".equals(tokens[1])) {
				handleRelay(tokens[2]);
			} else if (tokens.length>=3 && ("route".equals(tokens[1]))) {
				handleRoute(tokens[2]); 
			} else {
				Map<String, Object> r2=new HashMap<>();
				r2.put("error", true);
				r2.put("message", "Route not found");
				r2.put("error_code", "route_not_found");
				writeJson(r2);
			}			
		}
	}
	
	/**
	 * Polls the proxy up to 50 times with a 100 ms sleep after each miss, about five seconds in
	 * all, before failing with no_resource. The client found is then handed this Webclient through
	 * handleRequest.
	 */
	public void handleRelay(String relayName) throws InvalidStateException, ObjectNotFoundException, InterruptedException, ResourceException, IOException, SQLException {
		if (relayName==null || relayName.trim().length()==0) throw new InvalidStateException("Relay name not set", "relay_name_not_set");
		this.relayName=relayName;
		ServerProxy proxy=StartRelay.instance.getProxy();
		
		RtobRelayClient c=null;
		int max=50;
		do {
		  c=proxy.getRelayClient(relayName);
		  if (c==null) Thread.sleep(100);
		} while (c==null && --max>0);
		
		if (c==null) {
			throw new ResourceException("Unable to get a free slot, try again later", "no_resource");
		}
		AppLogger.log("handle req!");
		c.handleRequest(this);		
	}
	
	
	/**
	 * Hosted routes get a URL built from the relay name under the admin host, and other routes get
	 * their stored route_url. An unknown name yields an error object, which writeJson still sends
	 * with status 200.
	 */
	public void handleRoute(String relayName) throws InvalidStateException, ObjectNotFoundException, InterruptedException, ResourceException, IOException, SQLException {
		if (relayName==null || relayName.trim().length()==0) throw new InvalidStateException("Relay name not set");
		DbHandler h=new DbHandler();
		BaseStringMap relayClient=h.getRoute(relayName);
		Map<String, Object> result=new HashMap<>();
		if (relayClient==null) {
			result.put("error", true);
			result.put("message", "Unknown relay name");
			writeJson(result);
		} else {
			result.put("success", true);
			if (relayClient.getPropertyBool("hosted")) result.put("url", "https://admin.relay-host.example/"+relayClient.getProperty("relay_name")+"/");
			else result.put("url", relayClient.getProperty("route_url"));
			result.put("relay_name", relayClient.getProperty("relay_name"));
			result.put("relay_alias", relayClient.getProperty("relay_alias"));
			writeJson(result);
		}
	}
	
	
	public void writeResponse(String s) throws IOException {
		writeResponse(s, 200);
	}
	
	/**
	 * Writes a minimal header with \n line endings, the given status code, CORS headers and no
	 * Content-Length. The output shutdown afterwards marks the end of the body for the client.
	 */
	public void writeResponse(String s, Integer httpCode) throws IOException {
		os=new BufferedOutputStream(socket.getOutputStream());
    os.write(("HTTP/1.1 "+httpCode+" OK\n").getBytes());
    os.write(("Server: Report2Base Relay\n").getBytes());
    os.write(("Access-Control-Allow-Origin: *\n").getBytes());
    os.write(("Access-Control-Allow-Headers: *\n").getBytes());
    os.write(("Access-Control-Expose-Headers: *\n").getBytes());
    os.write(("Content-type: text/html\n").getBytes());
    os.write(("\n").getBytes());
    os.write(s.getBytes());
    os.flush();
    socket.shutdownOutput();
	}
	
	/**
	 * Uses the same framing as writeResponse but always sends status 200 with a Jackson-serialized
	 * body.
	 */
	public void writeJson(Object o) throws IOException {
		ObjectMapper om=new ObjectMapper();
		String json=om.writeValueAsString(o);
		
		os=new BufferedOutputStream(socket.getOutputStream());
    os.write(("HTTP/1.1 200 OK\n").getBytes());
    os.write(("Server: Report2Base Relay\n").getBytes());
    os.write(("Access-Control-Allow-Origin: *\n").getBytes());
    os.write(("Access-Control-Allow-Headers: *\n").getBytes());
    os.write(("Access-Control-Expose-Headers: *\n").getBytes());
    os.write(("Content-type: application/json\n").getBytes());
    os.write(("\n").getBytes());
    os.write(json.getBytes());
    os.flush();
    socket.shutdownOutput();		
	}

	public void log(String l) {
		AppLogger.log("Webclient["+clientNo+"] "+l);
	}
	
	/**
	 * Reads a single byte at a time, so nothing past the blank line is consumed. For "GET /
	 * HTTP/1.1\r\n\r\n" the last \n lands at index 17; the size of 18 is cut to 16, leaving "GET /
	 * HTTP/1.1\r\n". The \r left on each line is whitespace to the \s+ split and to trim.
	 */
	public void readHttpHeader(InputStream is) throws IOException, InvalidStateException {
	  bufHttpHeader=new byte[maxHttpHeaderSize];
		sizeHttpHeader=0;
		int b=0;
    // The loop also ends at end of stream, or once the size reaches two bytes below the buffer
    // length.
    while((b=is.read())>-1 && sizeHttpHeader<maxHttpHeaderSize-2) {
		  bufHttpHeader[sizeHttpHeader++]=(byte)b;
		  // Requiring more than four bytes keeps the index sizeHttpHeader-3 in range.
		  if (sizeHttpHeader>4) {
		  	if (bufHttpHeader[sizeHttpHeader-1]=='\n' && bufHttpHeader[sizeHttpHeader-2]=='\n') {
		  		sizeHttpHeader--;
		  		endOfLineChars="\n";
		  		break;
		  	} else if (bufHttpHeader[sizeHttpHeader-1]=='\n' && bufHttpHeader[sizeHttpHeader-2]=='\r' && bufHttpHeader[sizeHttpHeader-3]=='\n') {
		  		sizeHttpHeader=sizeHttpHeader-2;
		  		endOfLineChars="\r\n";
		  		break;
		  	}
		  }
		}
		// A header that filled the buffer without a blank line stops at size 8190, which is above
		// the limit here, and is rejected.
		if (sizeHttpHeader>maxHttpHeaderSize-10) throw new InvalidStateException("Header too large");
		String headerLines[];
		String header=new String(bufHttpHeader, 0, sizeHttpHeader);
		
		headerLines=header.split("\\n");
		if (headerLines.length>0) {
			String[] firstline=headerLines[0].split("\\s+");
			if (firstline.length>=1) requestMethod=firstline[0];
			if (firstline.length>=2) requestPath=firstline[1];
			if (firstline.length>=3) requestVersion=firstline[2];  
		}
		// Every line containing a colon becomes an entry keyed by its trimmed, lower-cased name; a
		// later duplicate replaces an earlier one.
		for (String hl: headerLines) {
			int sepcol=hl.indexOf(':'); // eg: Content-Length: 23054\r\n
			if (sepcol!=-1) {
				String headerName=hl.substring(0, sepcol).trim().toLowerCase();
				String headerVal=hl.substring(sepcol+1).trim();
				httpHeader.put(headerName, headerVal);
			}
		}
	}
	
	/**
	 * Creates the http folder under the configured temp dir once and caches its absolute path. It
	 * then names the file after the current millisecond, counting upward while that name exists.
	 * Because the method is synchronized and creates the file before returning, concurrent callers
	 * here never pick the same name.
	 */
	public static synchronized File createTempfile() throws IOException {
		if (httpTempDir==null) {
			String dir=AppConfig.getInstance().getTempDir()+"/"+"http";
			File f=new File(dir);
			if (!f.exists() && !f.mkdirs()) throw new IOException("Unable to create r2b/tmp/http-temp folder");
			httpTempDir=f.getAbsolutePath();
		}
		// temp dir is available if we reached this point
		long l=System.currentTimeMillis();
		File f=null;
		do {
			f=new File(httpTempDir+"/temp-"+l);
			if (f.exists()) l++;
		} while (f.exists()); // in case we got a collision we will try the next ms
		f.createNewFile();
		return f;
	}
	
	/**
	 * The temp file is created before the length checks, so it exists, even if empty, when the
	 * body is skipped. A chunked body goes through copyChunk into the file; otherwise the helper
	 * is given the content length and copies the stream into the file.
	 */
	public void readBody(InputStream is) throws IOException, InvalidStateException, NumberFormatException, InterruptedException {
		fileRequest=createTempfile();
		
		boolean chunked=chunkedTransferEncoding();
		Integer contentlen=NumberUtil.tryParseInt(httpHeader.get("content-length"));
		int clen=(contentlen!=null ? contentlen.intValue() : -1);
		// chunked bodies carry their own lengths and usually come without content-length
		if (!chunked && clen<=0) {
			return;
		}
		if (chunked) {
			try (BufferedOutputStream os=new BufferedOutputStream(new FileOutputStream(fileRequest))) {
				HttpTransferHelper ctu=new HttpTransferHelper(5000);
				ctu.copyChunk(is, os);
				os.flush();
				os.close();
			}
		} else {
			HttpTransferHelper ctu=new HttpTransferHelper(5000);
			ctu.setContentLength(clen);
			ctu.copyStream(is, fileRequest);
		}
	}
	
}
