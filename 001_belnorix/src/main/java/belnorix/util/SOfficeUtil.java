/*
 * Finds a LibreOffice or OpenOffice soffice executable and uses it to convert documents to PDF
 * headlessly. lookupSOffice does the search once and caches its result in static fields; later
 * calls only recheck that the cached file still exists.
 */
package belnorix.util;

import java.io.File;
import java.io.IOException;

public class SOfficeUtil {
  
  /**
   * Set after the first search, even when nothing was found, so a failed search is not repeated.
   */
  protected static boolean sofficeLookedup = false;
  protected static File sofficeFile = null;

  public static boolean sofficeInstalled() {
    File f = lookupSOffice();
    if (f != null) {
      return true;
    }
    return false;
  }
  
  public static void convertToPdf(String doc, String outputDir) throws IOException {
    convertToPdf(new File(doc), new File(outputDir));
  }

  public static void convertToPdf(File doc, File outputDir) throws IOException {
    // Blocks until soffice exits; the PDF is written into outputDir, and the exit code is not
    // checked.
    File soffice = lookupSOffice();
    ProcUtil.execReturnInt(
      soffice.getAbsolutePath(),
      "--headless",
      "--convert-to",
      "pdf",
      "--outdir",
      outputDir.getAbsolutePath(),
      doc.getAbsolutePath()
    );
  }

  static public File lookupSOffice() {
    // After the first search, a missing or deleted file returns null without searching again.
    if (sofficeLookedup) {
      if (sofficeFile != null && sofficeFile.exists()) {
        return sofficeFile;
      }
      return null;
    }
    File bin = null;
    if (ProcUtil.isWindows()) {
      File folder = new File("C:\\Program Files");
      if (folder.exists() && folder.isDirectory()) {
        // Takes the first directory whose lower-cased name contains either product name and
        // assumes program\soffice.exe inside it.
        for (File f : folder.listFiles()) {
          String n = f.getName().toLowerCase();
          if (n.contains("libreoffice") || n.contains("openoffice")) {
            bin = new File(f.getAbsolutePath() + "\\program\\soffice.exe");
            break;
          }
        }
      }
      // A match here replaces one found under C:\Program Files.
      folder = new File("C:\\Program Files (x86)");
      if (folder.exists() && folder.isDirectory()) {
        for (File f : folder.listFiles()) {
          String n = f.getName().toLowerCase();
          if (n.contains("libreoffice") || n.contains("openoffice")) {
            bin = new File(f.getAbsolutePath() + "\\program\\soffice.exe");
            break;
          }
        }
      }
    }
    // Linux and macOS use one fixed path; there is no search.
    if (ProcUtil.isLinux()) {
      bin = new File("/usr/bin/soffice");
    }
    if (ProcUtil.isMac()) {
      bin = new File("/usr/bin/soffice");
    }
    sofficeLookedup = true;
    sofficeFile = bin;
    if (bin != null && bin.exists()) {
      return bin;
    }
    return null;
  }
  
  public static void main(String[] args) {

    try {
      convertToPdf("C:\\Users\\jdoe\\Documents\\test doc 1.odt", "C:\\Users\\jdoe\\Documents");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

}
