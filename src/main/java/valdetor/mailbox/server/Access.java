/*
 * Holds one access entry read from the identity, code, ip and mode attributes of a configuration
 * node; MailBox uses it to decide whether a request may read or write.
 */
package valdetor.mailbox.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valdetor.util.NString;
import valdetor.xml.doc.IXMLNode;

public class Access {
    String strIdentity;
    String strCode;
    String strIP;
    String strMode;

    public Access(IXMLNode n) {
        strIdentity = n.getAttributeValue("identity");
        strCode = n.getAttributeValue("code");
        strIP = n.getAttributeValue("ip");
        strMode = n.getAttributeValue("mode");
    }

    public String getIdentity() {
        return strIdentity;
    }

    public boolean isCodeMatch(String str) {
        return NString.equals(str, strCode);
    }

    /**
     * A blank ip list allows any address. Otherwise the entries, split on comma or semicolon, are
     * tried in order until one matches: "*" matches all, an entry containing "*" is a regular
     * expression matched against the whole address, and any other entry must equal it ignoring
     * case.
     */
    public boolean isIPMatch(String str) {
        boolean b = true;

        if (NString.blank(strIP) == false) {
            b = false;
            for (String strIPT : NString.tokenize(strIP, ",;")) {

                if (strIPT.equals("*")) {
                    b = true; // fast match for all
                }
                else if (strIPT.contains("*")) {
                    Pattern p = Pattern.compile(strIPT);
                    Matcher m = p.matcher(str);
                    b = m.matches();
                }
                else {
                    b = (strIPT.compareToIgnoreCase(str) == 0);

                }

                if (b == true) {
                    break;
                }
            }
        }

        return b;
    }

    /**
     * A substring test, so a mode such as READWRITE grants both rights.
     */
    public boolean isRead() {
        return ((strMode != null) && strMode.contains("READ"));
    }

    public boolean isWrite() {
        return ((strMode != null) && strMode.contains("WRITE"));
    }
}
