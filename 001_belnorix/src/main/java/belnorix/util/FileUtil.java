/*
 * Small file and stream helpers for cleaning names and paths, copying streams into and out of
 * files, reading a file as text or Base64, and writing text, bytes or characters to a file. The
 * copies run through a 4096-byte buffer and return the number of bytes moved. Text conversions use
 * the platform default charset.
 */
package belnorix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

public class FileUtil
{
  public FileUtil()
  {
  }


  /**
   * Returns the lowercased text after the last dot, or null when there is no dot or nothing
   * follows it; "Report.PDF" gives "pdf".
   */
  public static String extension(String filename)
  {
    if (filename == null){return null;}
    
    int l = filename.lastIndexOf('.');
    if (l==-1){return null;}
  
    String p = filename.substring(l+1);
    p=p.toLowerCase();
    if (p.length()==0){return null;}
  
    return p;  
  }



  /**
   * For example, "C:\docs\..\x.txt" becomes "C:/docs/../x.txt", then "C:/docs/x.txt" once each
   * slash followed by dots is removed. It then becomes "C/docs/x.txt" once every character other
   * than letters, digits, slash, dot, hyphen, underscore, space and at-sign is dropped. Null gives
   * an empty string.
   */
  public static String normalizePath(String p)
  {
    if (p == null) { return ""; }

    p = p.replaceAll("\\\\", "/");; // win filepath to unix
    p = p.replaceAll("(\\/\\.+)", "");
    p = p.replaceAll("[^A-Za-z0-9\\/\\.\\-_ @]", ""); // strip out any naughty chars

    return p;
  }



  /**
   * Cuts after the last forward slash and then after the last backslash, so mixed separators work:
   * "a/b\c.txt" gives "c.txt".
   */
  public static String basename(String f)
  {
    int p = f.lastIndexOf('/');
    if (p != -1){ f = f.substring(p + 1);}

    p = f.lastIndexOf('\\');
    if (p != -1){ f = f.substring(p + 1);}

    return f;
  }



  /**
   * The base name is taken before cleaning, so the separator search still sees backslashes.
   */
  public static String normalizedBasename(String f){return normalizePath(basename(f));}



  public static Integer inputStream2File(InputStream is, String f)
      throws java.io.IOException
  {
    return inputStream2File(is,new File(f));          
  }



  /**
   * Overwrites f. When the copy completes, it closes both the file and the caller's input stream.
   */
  public static Integer inputStream2File(InputStream is, File f)
      throws java.io.IOException
  {
    int r=0;
    
    BufferedInputStream bis  = new BufferedInputStream(is);
    OutputStream bos = new BufferedOutputStream( new FileOutputStream( f ));

    byte[] buf = new byte[4096];
        
    int len;
    while( (len=bis.read(buf)) !=-1 )
    {
      bos.write(buf,0,len);
      r=r+len;
    }
    
    bis.close();
    bos.close();
        
    return r;  
  }


 
  /**
   * Closing the buffered wrapper also flushes and closes the caller's os.
   */
  public static Integer file2outputstream(File f, OutputStream os)
      throws java.io.IOException
  {  
    int r=0;
    
    BufferedInputStream bis  = new BufferedInputStream(new FileInputStream(f));
    OutputStream bos = new BufferedOutputStream(os);

    byte[] buf = new byte[4096];
        
    int len;
    while( (len=bis.read(buf)) !=-1 )
    {
      bos.write(buf,0,len);
      r=r+len;
    }
    
    bis.close();
    bos.close();
        
    return r;
  }



  public static String file2string(File f)
  throws java.io.IOException
  {      
    // new String(bytes) decodes with the platform default charset.
    InputStream  is = new BufferedInputStream(new FileInputStream(f));
    byte[] bytes = is.readAllBytes();
    is.close();

    return new String(bytes);               
  }
 
  

  public static String file2base64(File f)
  throws java.io.IOException
  {      
    InputStream  is = new BufferedInputStream(new FileInputStream(f));
    byte[] bytes = is.readAllBytes();
    is.close();

    // Uses the basic Base64 encoder, which produces one line with no line breaks.
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static String file2base64(String f)
  throws java.io.IOException
  {
    return file2base64(new File(f));               
  }

  

  public static String file2string(String path)
  throws java.io.IOException
  {
    return file2string(new File(path));               
  }

  /** The file's text, or defaultValue when it cannot be read. */
  public static String file2string(String path, String defaultValue)
  {
    try {
      return file2string(new File(path));
    } catch (IOException ex) {
      return defaultValue;
    }
  }



  public static void string2file(String output, File f)
      throws java.io.IOException
  {
    // Replaces any existing content of f and encodes with the platform default charset.
    PrintWriter pw = new PrintWriter(new FileOutputStream(f));

    pw.write(output);
    pw.close();
  }



  public static void string2file(String output, String file)
      throws java.io.IOException
  {
    File f = new File(file);
    PrintWriter pw = new PrintWriter(new FileOutputStream(f));

    pw.write(output);
    pw.close();
  }



  public static void byte2file(byte[] data, File f)
      throws java.io.IOException
  {
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
    os.write(data);
    os.close();
  }



  public static void byte2file(byte[] data, String f)
      throws java.io.IOException
  {
    byte2file(data, new File(f));
  }

  //nb char not byte

  public static void char2file(char[] data, File f)
      throws java.io.IOException
  {
    OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f));
    os.write(data);
    os.close();
  }
  



  public static void char2file(char[] data, String f)
      throws java.io.IOException
  {
    char2file(data, new File(f));
  }



  /**
   * Neither stream is closed or flushed here; the caller owns both.
   */
  public static Integer copy(InputStream is, OutputStream os)
      throws java.io.IOException
  {
    int r = 0;

    BufferedInputStream bis = new BufferedInputStream(is);

    byte[] buf = new byte[4096];

    int len;
    while ((len = bis.read(buf)) != -1)
    {
      os.write(buf, 0, len);
      r = r + len;
    }

    return r;
  }



  public static Integer copy(InputStream is, PrintWriter pw)
      throws java.io.IOException
  {
    int r = 0;

    BufferedInputStream bis = new BufferedInputStream(is);

    byte[] buf = new byte[4096];

    int len;
    while ((len = bis.read(buf)) != -1)
    {
      // The return counts bytes read, not characters written.
      pw.write(new String(buf, 0, len));
      r = r + len;
    }

    return r;
  }



  public static void main(String[] args)
  {
    try
    {
      // Prints the Base64 encoding of a fixed sample string as a manual check.
      System.out.println("Test: " + Base64.getEncoder().encodeToString("blabla lets fff... goooo!!".getBytes()));
  
    }
    catch(Exception ex){ex.printStackTrace();}
  }
}
