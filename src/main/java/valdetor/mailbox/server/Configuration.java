/*
 * Holds every valid mailbox defined in the .xml files under lib/MailBox/conf in the user's home,
 * keyed by name, and routes each upload, download or compare to the mailbox named in the request.
 * One shared instance is kept and replaced by a fresh load on the first getInstance call after it
 * is older than eight minutes, so configuration edits take effect without a restart. Constructing
 * it also points the debug log at lib/MailBox/log/MailBox.log. A request naming an unknown mailbox
 * is only logged, with nothing written to the response.
 */
package valdetor.mailbox.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import valdetor.util.Debug;
import valdetor.xml.doc.DocReader;
import valdetor.xml.doc.IXMLNode;

public class Configuration {
    /**
     * Eight minutes in milliseconds: 1000 * 60 * 8 = 480000.
     */
    static final long TIMEOUT_AFTER = 1000 * 60 * 8; // 8 minutes

    long nLoadTime = System.currentTimeMillis();
    HashMap<String,MailBox> hsMailBox;

    static Configuration one = null;

    /**
     * Synchronized so concurrent requests never build two instances at once. A reload creates new
     * MailBox objects with new handlers, while requests already holding the old instance keep
     * using the old ones.
     */
    public static synchronized Configuration getInstance() throws Exception {
        if ((one != null) && one.isOutOfDate()) {
            one = null; // reload the configuration
        }

        if (one == null) {
            one = new Configuration();
        }

        return one;
    }

    public boolean isOutOfDate() {
        long nNow = System.currentTimeMillis();

        return ((nNow - nLoadTime) > TIMEOUT_AFTER);
    }

    public Configuration() throws IOException {
        hsMailBox = new HashMap<String,MailBox>();

        Debug.getInstance().setPrefix("MailBox ");

        // set up debug log.
        File fileHome = new File(System.getProperty("user.home"));
        File fileLib = new File(fileHome, "lib");
        File fileMailBox = new File(fileLib, "MailBox");
        File fileConf = new File(fileMailBox, "conf");
        File fileLog = new File(fileMailBox, "log");

        // mkdir creates only the last folder, so lib/MailBox must already exist for the log folder
        // to appear.
        fileLog.mkdir();

        fileLog = new File(fileLog, "MailBox.log");
        Debug.getInstance().setLogfile(fileLog.getAbsolutePath(), true);

        // now read all the .xml files in conf/
        File[] files = fileConf.listFiles();

        // listFiles returns null when conf is missing or not a folder, which leaves no mailboxes.
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".xml")) {
                    parse(f);
                }
            }
        }
    }

    final void parse(File f) {
        Debug.getInstance().log("Loading file: " + f);

        try (FileReader rdr = new FileReader(f)) {
            IXMLNode nRoot = DocReader.getInstance().parse(rdr);

            // Each child of the root is one mailbox; invalid ones are dropped, and a later mailbox
            // with the same name replaces an earlier one, even across files, whose listing order
            // is not fixed.
            if ((nRoot != null) && (nRoot.getChildren() != null)) {
                for (IXMLNode nMB : nRoot.getChildren()) {
                    MailBox mb = new MailBox(nMB);
                    if (mb.isValid()) {
                        hsMailBox.put(mb.getName(), mb);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A file that fails to parse is logged and skipped; mailboxes already added from it
            // stay.
            Debug.getInstance().log(ex);
        }
    }

    public void upload(String strMailBox, String strIP, String strIdentity,
                       String strCode, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
        MailBox mb = hsMailBox.get(strMailBox);

        if (mb != null) {
            mb.upload(strIP, strIdentity, strCode, request, response);
        } else {
            Debug.getInstance().log("Could not find mailbox " + strMailBox);
        }
    }

    public void download(String strMailBox, String strIP, String strIdentity,
                         String strCode, HttpServletResponse response) throws
        Exception {
        MailBox mb = hsMailBox.get(strMailBox);

        if (mb != null) {
            mb.download(strIP, strIdentity, strCode, response);
        } else {
            Debug.getInstance().log("Could not find mailbox " + strMailBox);
        }
    }

    public void compare(String strMailBox, String strIP, String strIdentity,
                        String strCode, HttpServletRequest request,
                        HttpServletResponse response) throws Exception {
        MailBox mb = hsMailBox.get(strMailBox);

        if (mb != null) {
            mb.compare(strIP, strIdentity, strCode, request, response);
        } else {
            Debug.getInstance().log("Could not find mailbox " + strMailBox);
        }
    }

    public static void main(String[] args) {
        try {
            Configuration.getInstance();

            String strIdentity = "ingen.oasis.ingen.customer.UpdateLocator";
            String strCode = "<code>";
            String strMailBox = "Locator";
            String strIP = "10.255.10.101";
            String strMode = "WRITE";
        }
        catch (Exception ex) {
            Debug.getInstance().log(ex);
        }
    }
}
