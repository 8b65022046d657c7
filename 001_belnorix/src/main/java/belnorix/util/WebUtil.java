/*
 * Chooses a MIME type from a file name's extension, used for file parts in multipart uploads.
 * Extensions must match the listed strings exactly; any other extension, or a null one, gets
 * application/octet-stream.
 */
package belnorix.util;

public class WebUtil {
  
  public static String contentTypeByFilename(String filename) {
    String ext = FileUtil.extension(filename);
    if ("txt".equals(ext)) {
      return "text/plain";
    } else if ("htm".equals(ext) || "html".equals(ext)) {
      return "text/html";
    } else if ("gif".equals(ext)) {
      return "image/gif";
    } else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
      return "image/jpg";
    } else if ("png".equals(ext)) {
      return "image/png";
    } else if ("js".equals(ext) || "cjs".equals(ext)) {
      return "application/javascript";
    } else if ("css".equals(ext)) {
      return "text/css";
    } else {
      return "application/octet-stream";
    }
  }

}
