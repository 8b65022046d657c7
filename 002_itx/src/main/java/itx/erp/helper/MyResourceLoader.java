/*
 * Turns a resource path into an open stream for the ResourceLoader interface. It tries, in order,
 * a regular file below the working directory (only for paths with a leading slash), the classpath
 * as given, and the classpath with a src prefix. It returns null when none of them matches.
 */
package itx.erp.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import belnorix.model.ResourceLoader;

public class MyResourceLoader implements ResourceLoader {

    @Override
    public InputStream getResource(String path) {
        if (path.startsWith("/")) {
            File file = new File("." + path);
            if (file.exists() && file.isFile()) {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }        
        InputStream is = MyResourceLoader.class.getResourceAsStream(path);
        if (is == null) {
            if (path.startsWith("/")) {
                is = MyResourceLoader.class.getResourceAsStream("/src" + path);
            } else {
                is = MyResourceLoader.class.getResourceAsStream("/src/" + path);
            }
        }
        return is;
    }

}
