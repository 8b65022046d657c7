/*
 * Builds a URL from a base and an ordered list of query parameters, which can be created by
 * parsing an existing URL, edited, and serialized again. create decodes the parameters and
 * buildUrl encodes them, both as UTF-8 form encoding, so a space round-trips as "+". Duplicate
 * keys are allowed and keep their order.
 */
package belnorix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UrlBuilder {
  
  protected String baseUrl;
  protected List<KeyVal> params;
  
  /**
   * Mutable pair; setParam changes value in place, so list order is kept.
   */
  public static class KeyVal {
    public String key;
    public String value;
    
    public KeyVal(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
  
  public UrlBuilder(String baseUrl) {
    this.baseUrl = baseUrl;
    this.params = new ArrayList<KeyVal>();
  }
  
  public void addParam(String key, String val) {
    this.params.add(new KeyVal(key, val));
  }
  
  public void setParam(String key, Integer value) {
    this.setParam(key, value == null ? null : value.toString());
  }
  
  /**
   * Updates every entry with this key, not just the first; only when none exists is a new entry
   * appended.
   */
  public void setParam(String key, String value) {
    boolean set = false;
    for (KeyVal kv : this.params) {
      if (kv.key.equals(key)) {
        kv.value = value;
        set = true;
      }
    }
    if (!set) {
      this.addParam(key, value);
    }
  }
  
  public String buildUrl() throws UnsupportedEncodingException {
    StringBuilder buf = new StringBuilder();
    buf.append(this.baseUrl);
    for (int x = 0; x < this.params.size(); x++) {
      if (x == 0) {
        buf.append("?");
      } else {
        buf.append("&");
      }
      buf.append(URLEncoder.encode(this.params.get(x).key, "UTF-8"));
      if (this.params.get(x).value != null) {
        buf.append("=");
        buf.append(URLEncoder.encode(this.params.get(x).value, "UTF-8"));
      }
    }
    return buf.toString();
  }
  
  /**
   * Create an UrlBuilder from an existing URL.
   * 
   * @param u the URL to parse, optionally with a query string
   * @return a builder holding the base URL and the decoded query parameters
   * @throws UnsupportedEncodingException
   */
  public static UrlBuilder create(String u) throws UnsupportedEncodingException {
    String url = u;
    if (u.indexOf('?') == -1) {
      return new UrlBuilder(u);
    }
    // Only the first "?" splits base from query; later ones stay in the query.
    url = u.substring(0, u.indexOf('?'));
    UrlBuilder b = new UrlBuilder(url);
    String strparams = u.substring(u.indexOf('?') + 1);
    String[] params = strparams.split("&");
    for (String p : params) {
      String key = p;
      String value = null;
      // A piece with no "=" is kept as an undecoded key with a null value. The limit of 2 keeps
      // any further "=" inside the value.
      if (p.contains("=")) {
        String[] toks = p.split("=", 2);
        key = URLDecoder.decode(toks[0], "UTF-8");
        value = URLDecoder.decode(toks[1], "UTF-8");
      }
      b.addParam(key, value);
    }
    return b;
  }
  
  public static void main(String[] args) {
    try {
      UrlBuilder b = UrlBuilder.create("https://www.test.example/?hmz=x&jojo=y");
      b.setParam("hmz", "w");
      System.out.println("Test: " + b.buildUrl());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

}
