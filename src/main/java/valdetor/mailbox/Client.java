/*
 * Talks to the mailbox servlet over HTTP, sending the identity, code, mailbox name and a Mode
 * header of WRITE, READ or COMPARE with each request. The byte and String send overloads write
 * their data to a temporary file and end in the File overload, which posts it and reads the byte
 * count from the reply. receiveBytes and receiveString add a temporary file and a conversion on
 * top of a READ. Each temporary file is deleted in a finally block once used.
 */
package valdetor.mailbox;

import java.io.File;
import java.net.URL;

import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.net.HTTPSession;
import valdetor.util.NString;

public class Client {
    URL url;
    String strIdentity;
    String strCode;

    public Client(String strURL, String strIdentity, String strCode) throws Exception {
        // The endpoint is strURL with /MailBox appended, and every request goes to that same
        // address.
        url = new URL(strURL + "/MailBox");
        this.strIdentity = strIdentity;
        this.strCode = strCode;
    }

    /**
     * Shared by receiveBytes and receive, so both send the same four headers.
     */
    HTTPSession getHUCForRead(String strMailBox) throws Exception {
        HTTPSession get = new HTTPSession(url.toString());
        get.addHeader("Identity", strIdentity);
        get.addHeader("Code", strCode);
        get.addHeader("MailBox", strMailBox);
        get.addHeader("Mode", "READ");

        return get;
    }

    public int send(String strMailBox, byte[] bytes) throws Exception {
        // A null array returns -1 without contacting the server, the same value as a reply that
        // carries no count.
        int nBytes = -1;

        if (bytes != null) {
            File file = TempFile.createTempFile("ValdetorMailBox.bin");
            try {
                RWFile.writeBytes(file, bytes);
                nBytes = send(strMailBox, file);
            }
            finally {
                file.delete();
            }
        }

        return nBytes;
    }

    public int send(String strMailBox, String str) throws Exception {
        int nBytes = -1;

        if (str != null) {
            // getBytes uses the platform default charset, as does receiveString when it decodes,
            // so both ends need the same default for text to survive.
            nBytes = send(strMailBox, str.getBytes());
        }

        return nBytes;
    }

    /**
     * Parses the server reply "Ok <n> bytes" and returns n; "Empty Upload" gives 0. A reply without
     * a second word, such as the empty reply to a refused upload, gives -1.
     */
    public int send(String strMailBox, File file) throws Exception {
        int nBytes = -1;

        if (file != null) {
            HTTPSession post = new HTTPSession(url.toString());
            post.addHeader("Identity", strIdentity);
            post.addHeader("Code", strCode);
            post.addHeader("MailBox", strMailBox);
            post.addHeader("Mode", "WRITE");

            File fileOut = post.postBinary(file);
            String str = RWFile.readString(fileOut);
            fileOut.delete();

            String[] astr = NString.splitBy(str, ' ');

            if (astr.length > 1) {
                nBytes = valdetor.math.Integer.parse(astr[1]);
            }
        }

        return nBytes;
    }

    public byte[] receiveBytes(String strMailBox) throws Exception {
        byte[] bytes = null;

        HTTPSession get = getHUCForRead(strMailBox);

        File file = TempFile.createTempFile("ValdetorMailBox.bin");

        try {
            // On false the result stays null rather than becoming an empty array.
            if (get.getBytes(file)) {
                bytes = RWFile.readBytes(file);
            }
        }
        finally {
            file.delete();
        }

        return bytes;
    }

    public String receiveString(String strMailBox) throws Exception {
        String str = null;

        byte[] bytes = receiveBytes(strMailBox);

        if (bytes != null) {
            str = new String(bytes);
        }

        return str;
    }

    public long receive(String strMailBox, File file) throws Exception {
        HTTPSession get = getHUCForRead(strMailBox);

        // The success flag from getBytes is not checked, so the result is just the file's length
        // afterwards, which is 0 when the file does not exist.
        get.getBytes(file);

        return file.length();
    }

    public boolean isEqual(String strMailBox, String strText) throws Exception {
        boolean bOk = false;

        // Null text returns false without a request; otherwise the text is posted with Mode
        // COMPARE and the reply, "true" or "false" from the server, is searched for "true".
        if (strText != null) {
            File file = TempFile.createTempFile("ValdetorMailBox.bin");
            RWFile.writeString(file, strText);

            HTTPSession post = new HTTPSession(url.toString());
            post.addHeader("Identity", strIdentity);
            post.addHeader("Code", strCode);
            post.addHeader("MailBox", strMailBox);
            post.addHeader("Mode", "COMPARE");

            File fileOut = null;
            try {
                fileOut = post.postBinary(file);
                String str = RWFile.readString(fileOut);

                bOk = str.contains("true");
            }
            finally {
                file.delete();
                if (fileOut != null) {
                    fileOut.delete();
                }
            }
        }

        return bOk;
    }
}
