package belnorix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around URLConnection to make things a bit easier.
 * Set the url by passing it to the constructor, or call
 * setUrl(). Set the connect and read timeouts by calling
 * setConnectTimeout() and setReadTimeout(); both default
 * to 5000 msec. If you need
 * to send any custom request data (usually in a POST request),
 * call setRequestData(). Additional request headers can be
 * set by calling setRequestHeader() (like Accept-Language). If
 * you want RequestUrl to send a properly encoded dataset of
 * parameters to the server, you can do this by calling
 * setRequestParam(); RequestUrl will handle all the dirty
 * work for you automatically. You cannot combine
 * setRequestParam and setRequestData. Next, call get() or
 * post() to actually do something.
 * 
 * getResponseData() will return the response data;
 * getHeadersAsText() will return any response headers to you.
 * If deemed necessary, the underlying HttpURLConnection can also
 * be retrieved with getURLConnection().
 */
public class RequestUrl {

  protected String url;
  protected String requestData = null;
  protected Map<String, String> requestParams = null;
  protected Map<String, File> requestFiles = null;
  protected Map<String, String> requestHeaders = null;
  protected HttpURLConnection ucon = null;
  protected String responseData = null;
  /**
   * Both timeouts are in milliseconds and are unboxed when applied, so they must not be null.
   */
  protected Integer connectTimeout = 5000;
  protected Integer readTimeout = 5000;

  public RequestUrl(String url) {
    this.setUrl(url);
    this.requestHeaders = new HashMap<String, String>();
  }

  public String getUrl() {
    return this.url;
  }
  
  public void setUrl(String url) {
    this.url = url;
  }

  public Integer getConnectTimeout() {
    return this.connectTimeout;
  }

  public void setConnectTimeout(Integer connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public Integer getReadTimeout() {
    return this.readTimeout;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }
  
  public String getRequestData() {
    return this.requestData;
  }

  public void setRequestData(String data) {
    this.requestData = data;
  }

  public void setRequestHeader(String k, String v) {
    this.requestHeaders.put(k, v);
  }

  public void setRequestParam(String k, String v) {
    if (this.requestParams == null) {
      this.requestParams = new HashMap<String, String>();
    }
    this.requestParams.put(k, v);
  }

  public void setRequestFile(String k, File f) {
    if (this.requestFiles == null) {
      this.requestFiles = new HashMap<String, File>();
    }
    this.requestFiles.put(k, f);
  }

  public String getResponseData() {
    return this.responseData;
  }

  public void setResponseData(String responseData) {
    this.responseData = responseData;
  }

  /**
   * Must follow get() or post(), since it reads the stored connection. The status message comes
   * first, then one line per header value. Entries under the null key, the status line, are
   * written without a name.
   */
  public String getHeadersAsText() {
    StringBuilder buf = new StringBuilder();
    try {
      buf.append(this.getURLConnection().getResponseMessage()).append("\n");
    } catch (IOException ioe) { }
    Map<String, List<String>> headers = this.getURLConnection().getHeaderFields();
    for (String headerName : headers.keySet()) {
      List<String> vals = headers.get(headerName);
      for (String v : vals) {
        if (headerName == null) {
          buf.append(v).append("\n");
        } else {
          buf.append(headerName).append(": ").append(v).append("\n");
        }
      }
    }
    return buf.toString();
  }

  public HttpURLConnection getURLConnection() {
    return this.ucon;
  }

  /**
   * Each call opens a new connection and replaces any earlier one and its response.
   */
  public void get() throws IOException, URISyntaxException {
    URI uri = new URI(this.url);
    URL u = uri.toURL();
    this.ucon = (HttpURLConnection)u.openConnection();
    this.ucon.setConnectTimeout(this.connectTimeout);
    this.ucon.setReadTimeout(this.readTimeout);
    this.ucon.setRequestMethod("GET");
    // Headers are applied before connect(), because request properties cannot be set once the
    // connection is open.
    for (String headerName : requestHeaders.keySet()) {
      this.ucon.setRequestProperty(headerName, this.requestHeaders.get(headerName));
    }
    this.ucon.setUseCaches(false);
    this.ucon.connect();
    try {
      InputStream is = this.ucon.getInputStream();
      this.responseData = StringUtil.inputStream2String(is);
      is.close();
    } catch (IOException ex) {
      try {
        InputStream is2 = this.ucon.getErrorStream();
        this.responseData = StringUtil.inputStream2String(is2);
        if (this.responseData != null && this.responseData.length() > 0) {
          AppLogger.error("Invalid response: " + this.responseData);
        }
      } catch (Exception e) {
        // ignore
      }
      throw ex;
    }
    this.ucon.disconnect();
  }

  public void post() throws IOException, URISyntaxException {
    URI uri = new URI(this.url);
    URL u = uri.toURL();
    this.ucon = (HttpURLConnection)u.openConnection();
    this.ucon.setConnectTimeout(this.connectTimeout);
    this.ucon.setReadTimeout(this.readTimeout);
    this.ucon.setRequestMethod("POST");
    for (String headerName : requestHeaders.keySet()) {
      this.ucon.setRequestProperty(headerName, this.requestHeaders.get(headerName));
    }
    this.ucon.setUseCaches(false);
    this.ucon.setDoOutput(true);
    this.ucon.connect();
    OutputStream os = this.ucon.getOutputStream();
    // When any parameter is set, requestData is ignored. Parameters are form-encoded as UTF-8,
    // e.g. {"a b": "x&y"} becomes "a+b=x%26y". They are sent in HashMap order, which is
    // unspecified.
    if (this.requestParams != null) {
      StringBuilder b = new StringBuilder();
      for (String k : this.requestParams.keySet()) {
        String val = this.requestParams.get(k);
        k = URLEncoder.encode(k, "UTF-8");
        if (val != null) {
          val = URLEncoder.encode(val, "UTF-8");
        }
        if (b.length() > 0) {
          b.append("&");
        }
        b.append(k);
        b.append("=");
        b.append(val);
      }
      os.write(b.toString().getBytes("UTF-8"));
    } else if (this.requestData != null) {
      // Raw request data is encoded with the platform default charset, not UTF-8.
      os.write(this.requestData.getBytes());
    }
    os.close();
    // Unlike get(), an error status throws here without reading the error stream into
    // responseData.
    InputStream is = this.ucon.getInputStream();
    responseData = StringUtil.inputStream2String(is);
    is.close();
    this.ucon.disconnect();
  }

  /**
   * POST as multipart/form-data: each request parameter as a form field (UTF-8), each request
   * file as a file part under its own name. An error status throws, as in post().
   */
  public void postMultipart() throws IOException {
    String boundary = "----RequestUrl" + Long.toHexString(System.nanoTime());
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (this.requestParams != null) {
      for (String k : this.requestParams.keySet()) {
        String val = this.requestParams.get(k);
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n"
            + (val == null ? "" : val) + "\r\n").getBytes("UTF-8"));
      }
    }
    if (this.requestFiles != null) {
      for (String k : this.requestFiles.keySet()) {
        File f = this.requestFiles.get(k);
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"; filename=\""
            + f.getName() + "\"\r\nContent-Type: " + WebUtil.contentTypeByFilename(f.getName()) + "\r\n\r\n")
            .getBytes("UTF-8"));
        body.write(Files.readAllBytes(f.toPath()));
        body.write("\r\n".getBytes("UTF-8"));
      }
    }
    body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

    this.ucon = (HttpURLConnection) URI.create(this.url).toURL().openConnection();
    this.ucon.setConnectTimeout(this.connectTimeout);
    this.ucon.setReadTimeout(this.readTimeout);
    this.ucon.setRequestMethod("POST");
    for (String headerName : requestHeaders.keySet()) {
      this.ucon.setRequestProperty(headerName, this.requestHeaders.get(headerName));
    }
    this.ucon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    this.ucon.setUseCaches(false);
    this.ucon.setDoOutput(true);
    try (OutputStream os = this.ucon.getOutputStream()) {
      body.writeTo(os);
    }
    try (InputStream is = this.ucon.getInputStream()) {
      this.responseData = StringUtil.inputStream2String(is);
    }
    this.ucon.disconnect();
  }

  public static void main(String[] args) { // test function
    try {
      RequestUrl u = new RequestUrl("https://www.testhost.example/test123.php");
      u.setRequestData("blalbala");
      u.post();
      System.out.println(u.getResponseData());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
