/*
 * Writes timestamped log lines to the console, to an optional per-day file in a chosen folder, and
 * to registered listeners. The static methods all forward to one lazily created shared instance.
 * setLogFolder opens or closes the file stream, and writeLog appends to it under the instance
 * lock. If a write fails, the stream is dropped, so later lines go only to the console and to
 * listeners. Listeners receive the bare message without the timestamp.
 */
package belnorix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppLogger {
    /**
     * SimpleDateFormat is not thread-safe, which is why timestamp() is synchronized.
     */
    protected SimpleDateFormat sdf_hms = new SimpleDateFormat("HH:mm:ss");
    protected static AppLogger instance = null;

    public interface AppLoggerListener {
        public void logMessage(String s);
        public void logError(String s);
    }

    protected List<AppLoggerListener> listeners;
    protected String logfolder;
    /**
     * Folder the open stream belongs to; initFilelog uses it to keep the stream open when the same
     * folder is set again.
     */
    protected String currentLogfolder = null;
    /**
     * Null means file logging is off, and writeLog then returns without writing.
     */
    protected OutputStream outputStream = null;
    /**
     * Line ending for the file only; console output uses println.
     */
    protected String eol = "\n";

    public AppLogger() {
        listeners = new ArrayList<AppLoggerListener>();
        if(ProcUtil.isWindows()) eol = "\r\n";
    }

    public void addListener(AppLoggerListener l) {
        listeners.add(l);
    }

    public void removeListener(AppLoggerListener l) {
        listeners.remove(l);
    }

    public synchronized String timestamp() {
        return sdf_hms.format(new Date());
    }

    /**
     * The stack trace goes only to the file, not to the console or to listeners.
     */
    public void _log(String s, Exception ex) {
        _log(s);
        if(ex != null) writeLog(exception2string(ex));
    }

    public void _log(String s) {
        String line = "[" + timestamp() + "] " + s;
        System.out.println(line);
        writeLog(line);
        for(AppLoggerListener l : listeners) l.logMessage(s);
    }    

    public void _error(String s, Exception ex) {
        _error(s);
        if(ex != null) writeLog(exception2string(ex));
    }

    public void _error(String s) {
        String line = "[" + timestamp() + "] " + s;
        System.err.println(line);
        writeLog(line);
        for(AppLoggerListener l : listeners) l.logError(s);
    }

    public static void log(String s) {
        getInstance()._log(s);
    }

    /**
     * Only ex.toString() is appended to the message; unlike error(String, Exception), no stack
     * trace is written anywhere.
     */
    public static void log(String s, Exception ex) {
        getInstance()._log(s + ": " + ex.toString());
    }

    public static void error(String s) {
        getInstance()._error(s);
    }

    /**
     * The console and listeners get the message with ex.toString(); the file additionally gets the
     * text from exception2string.
     */
    public static void error(String s, Exception ex) {
        getInstance()._error(s + ": " + ex.toString(), ex);
    }

    /**
     * Result is "Error: " plus getMessage() (which may print as "null"), a newline, then the full
     * printed stack trace.
     */
    public String exception2string(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();
        StringBuilder b = new StringBuilder();
        b.append("Error: "); b.append(ex.getMessage()); b.append("\n");
        b.append(sw.toString());
        try {
            sw.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return b.toString();
    }

    public void setLogFolder(String f) {
        logfolder = f;
        initFilelog();
    }

    protected void writeLog(String s) {
        synchronized(this) {
            if(outputStream == null) return;
            try {
                // getBytes() encodes with the platform default charset.
                outputStream.write(s.getBytes());
                outputStream.write(eol.getBytes());
            } catch(IOException e) {
                // After the first failure, file logging stays off until initFilelog opens a new
                // stream.
                outputStream = null;
                System.out.println("Error writing to log: " + e.getMessage());
                System.out.println("Logging stopped");
                e.printStackTrace();
            }
        }
    }

    /**
     * A blank folder, a missing path or a path that is not a directory closes any open log; the
     * folder is never created.
     */
    protected void initFilelog() {
        if(logfolder == null || logfolder.trim().length() == 0) {
            _closeLog();
            return;
        }
        File f = new File(logfolder);
        if(!f.exists() || !f.isDirectory()) {
            _closeLog();
            return;
        }
        // The log already open in this folder stays open.
        if(outputStream != null && currentLogfolder != null && currentLogfolder.equals(logfolder)) {
            return;
        }
        synchronized(this) {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The name is "eo-" plus the current date as yyyyMMdd plus ".log", fixed when the
            // stream opens, so a long run keeps writing to the day it started.
            String file = f.getAbsolutePath() + File.separator + "eo-" + sdf.format(new Date()) + ".log";
            try {
                // Opened in append mode, so later runs on the same day add to the existing file.
                outputStream = new FileOutputStream(new File(file), true);
            } catch(FileNotFoundException e) {
                System.out.println("Error creating logfile: " + file);
                e.printStackTrace();
            }
            // Set even when opening failed; because the keep-open check also needs a non-null
            // stream, setting the same folder again retries.
            currentLogfolder = logfolder;
        }
    }

    protected void _closeLog() {
        synchronized(this) {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
        }
    }

    public static void closeLog() {
        getInstance()._closeLog();
    }

    /**
     * Not synchronized, unlike CacheUtil.getInstance.
     */
    public static AppLogger getInstance() {
        if(instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

}
