/*
 * Represents one configured mailbox: its name, a mode of FIFO or SINGLETON, and an ordered list of
 * access entries built from its child nodes. Each request first needs an access entry whose
 * identity, IP and code all match, then the WRITE or READ right for the operation, and is then
 * passed to the handler for the mode, built on first use. A refused request is only logged, and
 * nothing is written to the response.
 */
package valdetor.mailbox.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import valdetor.util.Debug;
import valdetor.util.NString;
import valdetor.xml.doc.IXMLNode;

public class MailBox {
    String strName;
    String strMode;
    ArrayList<Access> alAccess;
    IAccessMethod am = null;

    public MailBox(IXMLNode n) {
        alAccess = new ArrayList<>();

        strName = n.getAttributeValue("name");
        strMode = n.getAttributeValue("mode");

        if (n.getChildren() != null) {
            for (IXMLNode nC : n.getChildren()) {
                // Every child node becomes an access entry, whatever its element name.
                Access a = new Access(nC);
                alAccess.add(a);
            }
        }
    }

    public boolean isValid() {
        return (NString.blank(strName) == false) && (isFIFO() || isSingleton());
    }

    /**
     * Entries are tried in configuration order and the first one matching identity, address and
     * code wins, so one identity can have several entries with different addresses or codes. Null
     * means no entry matched.
     */
    Access getAccess(String strIP, String strIdentity, String strCode) {
        Access a = null;

        for (Access aT : alAccess) {
            // test identity
            if (NString.equals(aT.getIdentity(), strIdentity)) {
                if (aT.isIPMatch(strIP)) {
                    if (aT.isCodeMatch(strCode)) {
                        a = aT;
                        break;
                    }
                }
            }
        }

        return a;
    }

    public void upload(String strIP, String strIdentity, String strCode,
                       HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
        Access a = getAccess(strIP, strIdentity, strCode);

        if (a != null) {
            // Upload needs the WRITE right; download and compare go through isReadAllowed instead,
            // which refuses and logs in the same way.
            if (a.isWrite()) {
                getAccessMethod().upload(strIP, strIdentity, request, response);
            } else {
                Debug.getInstance().log(
                    "Found account, but no WRITE access for IP=" +
                    strIP + ", ID=" + strIdentity);

            }
        } else {
            Debug.getInstance().log(
                "No access for IP=" + strIP + ", ID=" + strIdentity);

        }
    }

    public void download(String strIP, String strIdentity, String strCode,
                         HttpServletResponse response) throws Exception {
        if (isReadAllowed(strIP, strIdentity, strCode)) {
            getAccessMethod().download(strIP, strIdentity, response);
        }
    }

    /**
     * Needs READ access, since the answer reveals the content.
     */
    public void compare(String strIP, String strIdentity, String strCode,
                        HttpServletRequest request,
                        HttpServletResponse response) throws Exception {
        if (isReadAllowed(strIP, strIdentity, strCode)) {
            getAccessMethod().compare(strIP, strIdentity, request, response);
        }
    }

    /**
     * Logs a refusal.
     */
    boolean isReadAllowed(String strIP, String strIdentity, String strCode) {
        boolean b = false;
        Access a = getAccess(strIP, strIdentity, strCode);

        if (a != null) {
            if (a.isRead()) {
                b = true;
            } else {
                Debug.getInstance().log(
                    "Found account, but no READ access for IP=" +
                    strIP + ", ID=" + strIdentity);
            }
        } else {
            Debug.getInstance().log(
                "No access for IP=" + strIP + ", ID=" + strIdentity);
        }

        return b;
    }

    /**
     * Created lazily once per MailBox; synchronized, so concurrent first use builds one handler.
     */
    public synchronized IAccessMethod getAccessMethod() throws IOException {
        if (am == null) {
            // Configuration keeps only mailboxes that pass isValid, so for those one of the two
            // branches applies and the result is not null.
            if (isFIFO()) {
                am = new FIFO(this);
            } else if (isSingleton()) {
                am = new Singleton(this);
            }
        }

        return am;
    }

    public String getName() {
        return strName;
    }

    public boolean isSingleton() {
        return NString.equals(strMode, "SINGLETON");
    }

    public boolean isFIFO() {
        return NString.equals(strMode, "FIFO");
    }
}
