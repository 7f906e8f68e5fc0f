/*
 * Keeps one shared instance that writes each message as a timestamp, the prefix, then the text,
 * flushing after every line; every method is synchronized on it, so lines from different threads
 * do not interleave and a new log file never swaps the stream mid-line.
 */
package valdetor.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The JVM's one log: timestamped lines to standard output, or to a file once one is set.
 */
public class Debug {
    static final Debug one = new Debug();

    String strPrefix = "";
    PrintStream ps = System.out;

    public static Debug getInstance() {
        return one;
    }

    public synchronized void setPrefix(String strPrefix) {
        this.strPrefix = strPrefix;
    }

    public synchronized void setLogfile(String strPath, boolean bAppend) throws IOException {
        PrintStream psNew = new PrintStream(new FileOutputStream(strPath, bAppend), true);

        // System.out stays open; only a stream from an earlier log file is closed.
        if (ps != System.out) {
            ps.close();
        }
        ps = psNew;
    }

    public synchronized void log(String str) {
        String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        ps.println(strTime + " " + strPrefix + str);
        ps.flush();
    }

    public synchronized void log(Exception ex) {
        log(ex.toString());
        ex.printStackTrace(ps);
        ps.flush();
    }
}
