/*
 * Splits a string into whitespace-separated tokens; out-of-range token indexes return a default
 * instead of throwing.
 */
package belnorix.util;

public class StringTokenizer {
  
  protected String[] tokens;
  
  public StringTokenizer(String s) {
    s = s.trim();
    
    // Needed because splitting an empty string with split returns one empty token rather than
    // none.
    if (s.length() == 0) {
      this.tokens = new String[0];
      return;
    }
    
    this.tokens = s.split("\\s+");
  }
  
  public int tokenCount() {
    return this.tokens.length;
  }
  
  public String getToken(int no) {
    return this.getToken(no, null);
  }
  
  public String getToken(int no, String defaultVal) {
    if (no >= 0 && no < this.tokens.length) {
      return this.tokens[no];
    }
    return defaultVal;
  }

}
