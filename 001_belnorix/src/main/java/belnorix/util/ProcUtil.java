/*
 * Runs external commands, opens a URL in the desktop browser, detects the host OS from the os.name
 * property, finds the application's directory and checks for a console. Commands are passed as
 * argument arrays to Runtime.exec, so no shell parses them. The console check is cached in a
 * static field after its first call.
 */
package belnorix.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class ProcUtil {

  protected static Boolean hasConsole = null;

  /**
   * Reads stdout to end of stream, which returns once the process closes its output. It decodes
   * with the platform default charset and trims surrounding whitespace.
   */
  public static String execReturn(String... cmds) throws IOException {
    Runtime r = Runtime.getRuntime();
    Process proc = r.exec(cmds);
    BufferedInputStream bis = new BufferedInputStream(proc.getInputStream());
    String s = new String(bis.readAllBytes());
    // Called only after stdout has reached end of stream, so the full output has already been
    // read.
    proc.destroy();
    return s.trim();
  }

  /**
   * Waits for the process and returns its exit code. Only stdout is drained; the text is
   * discarded.
   */
  public static int execReturnInt(String... cmds) throws IOException {
    Runtime r = Runtime.getRuntime();
    Process proc = r.exec(cmds);
    BufferedInputStream bis = new BufferedInputStream(proc.getInputStream());
    // drain the output so the process does not block on a full pipe
    new String(bis.readAllBytes());
    return proc.onExit().join().exitValue();
  }

  /**
   * Starts the platform opener without waiting for it, so failures inside the opener go
   * unreported. Detection here matches "win", while isWindows needs the full word "windows".
   */
  public static void openUrlInBrowser(String url) throws IOException {
    String os = System.getProperty("os.name").toLowerCase();
    if (os.contains("win")) {
      // windows
      String[] cmds = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
      Runtime rt = Runtime.getRuntime();
      rt.exec(cmds);
    } else if (os.contains("linux")) {
      // linux
      String[] cmds = new String[] { "xdg-open", url };
      Runtime rt = Runtime.getRuntime();
      rt.exec(cmds);
    } else if (os.contains("mac")) {
      // mac
      String[] cmds = new String[] { "open", url };
      Runtime rt = Runtime.getRuntime();
      rt.exec(cmds);
    } else {
      System.err.println("Error: ProcUtil.openUrlInBrowser(): failed to detect OS");
    }
  }

  public static boolean isMac() {
    String n = System.getProperty("os.name");
    if (n != null && n.toLowerCase().contains("mac")) {
      return true;
    }
    return false;
  }

  public static boolean isLinux() {
    String n = System.getProperty("os.name");
    if (n != null && n.toLowerCase().contains("linux")) {
      return true;
    }
    return false;
  }

  public static boolean isWindows() {
    String n = System.getProperty("os.name");
    if (n != null && n.toLowerCase().contains("windows")) {
      return true;
    }
    return false;
  }

  /**
   * Tries three sources in order: the jpackage launcher path, the JVM launch command, then the
   * working directory. It returns null only when all three are missing.
   */
  public static String getAppPath() {
    String p = System.getProperty("jpackage.app-path");
    if (p != null) {
      if (isMac()) {
        // Cuts from the bundle name onward, e.g. "/a/dist/App.app/Contents/MacOS/App" becomes
        // "/a/dist/", the folder holding the .app bundle.
        p = p.replaceFirst("[^\\/]*?\\.app\\/Contents\\/MacOS\\/.*$", "");
        File f = new File(p);
        if (f.exists() && f.isDirectory()) {
          return f.getAbsolutePath();
        }
      }
      // Reached when the path is not on macOS or the stripped path is not a directory; the
      // launcher's parent directory is used instead.
      File f = new File(p);
      if (f.getParentFile().isDirectory()) {
        return f.getParent();
      }
    }

    // This property holds the main class or jar path and its arguments. It only yields a result
    // when its text, taken as a file path, has an existing parent directory.
    p = System.getProperty("sun.java.command");
    if (p != null) {
      File f = new File(p);
      if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
        return f.getParent();
      }
    }

    p = System.getProperty("user.dir");
    if (p != null) {
      return p;
    }

    return null;
  }

  /**
   * The first result is stored in the Boolean field and never rechecked.
   */
  public static boolean hasConsole() {
    if (hasConsole == null) {
      hasConsole = System.console() != null;
    }
    return hasConsole;
  }

  public static void main(String[] args) {
    try {
      String s = "/Users/jdoe/projects/jtoolbox/dist/Sample App.app/Contents/MacOS/Sample App";
      s = s.replaceFirst("[^\\/]*?\\.app\\/Contents\\/MacOS\\/.*$", "");
      System.out.println("app path: " + s);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
