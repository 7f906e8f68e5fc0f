/*
 * Command-line front end to Client: it reads the server address, mailbox name and code from
 * switches, then either uploads every file listed after -send or downloads the mailbox into the
 * single file after -receive. The Client identity is this class's fully qualified name, so the
 * server needs an access entry for that identity with the -id value as its code. Errors are
 * logged, and only a failed send changes the exit code.
 */
package valdetor.mailbox;

import java.io.File;

import valdetor.util.CLI;
import valdetor.util.Debug;
import valdetor.util.NString;

/**
 * The MailBox test CLI client.
 */

public class CopyFile {
    /**
     * Exits after sending each file given after -send, or after one -receive. A failed send exits
     * with nRC 16.
     */
    public static void main(String[] args) {
        int nRC = 0;

        try {
            // With no arguments the usage is printed and main returns normally.
            if ((args == null) || (args.length == 0)) {
                System.out.println("Missing command line arguments.");
                System.out.println("  mb_copy -url http://10.255.12.111/MailBox -mb Test -id test [-send file | -receive file] [-pattern] [-delete]");
                return;
            }

            CLI cli = new CLI(args);

            String strURL = cli.getNextAfterBasicSwitch("-url");
            if (NString.blank(strURL)) {
                throw new Exception("-url switch is required");
            }

            String strMailBox = cli.getNextAfterBasicSwitch("-mb");
            if (NString.blank(strMailBox)) {
                throw new Exception("-mb (mail box) switch is required");
            }

            String strID = cli.getNextAfterBasicSwitch("-id");
            if (NString.blank(strID)) {
                throw new Exception("-id (code/identity) switch is required");
            }

            Client client = new Client(strURL, CopyFile.class.getName(), strID);

            String strSend = cli.getNextAfterBasicSwitch("-send");
            String strReceive = cli.getNextAfterBasicSwitch("-receive");

            if ((strSend == null) && (strReceive == null)) {
                throw new Exception("must specifiy -send or -receive");
            }

            if ((strSend != null) && (strReceive != null)) {
                throw new Exception("specifiy EITHER -send or -receive");
            }

            // for send, go through every file given after -send
            if (strSend != null) {
                // nOffset counts the files after -send: 0 is the first, 1 the second, and the loop
                // ends at the first null.
                int nOffset = 0;

                while (true) {
                    File f = cli.getNextAfterBasicSwitchAsFile("-send", nOffset);

                    if (f == null) {
                        break;
                    }

                    boolean b = send(client, strMailBox, f);

                    // A failed send sets the exit code but the loop goes on with the next file;
                    // -delete removes only files that were confirmed sent.
                    if (!b) {
                        nRC = 16;
                    }
                    else if (cli.hasBasicSwitch("-delete") == true) {
                        System.out.println("Deleting file " + f);
                        f.delete();
                    }

                    nOffset++;
                }
            }
            else {
                client.receive(strMailBox, new File(strReceive));
            }
        }
        catch (Exception ex) {
            // Missing switches land here and are logged without setting nRC, so they do not
            // produce a nonzero exit.
            Debug.getInstance().log(ex);
        }

        if (nRC != 0) {
            System.exit(nRC);
        }
    }

    static boolean send(Client client, String strMailBox, File file) throws Exception {
        boolean b = false;

        System.out.println("Sending file " + file + "...");

        int nCount = client.send(strMailBox, file);

        // Success needs the reply count to equal the file size: a 1024-byte file answered "Ok 1024
        // bytes" passes, "Ok 1000 bytes" prints an error, and -1 (no count in the reply) means not
        // sent.
        if (nCount == file.length()) {
            System.out.println("File sent ok.");
            b = true;
        }
        else if (nCount >= 0) {
            System.out.println("Error sending file.");
        }
        else {
            System.out.println("FILE NOT SENT.");
        }

        return b;
    }
}
