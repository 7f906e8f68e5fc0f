package valdetor.mailbox.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valdetor.io.RWFile;
import valdetor.mailbox.Client;
import valdetor.mailbox.CopyFile;

/**
 * Serves src/main/webapp in an embedded Jetty on loopback, with user.home in a temp folder.
 */
class MailBoxTest {
    static final String ID = "valdetor.mailbox.CopyFile";
    static final String RULE = "<Access identity=\"" + ID + "\" code=\"test\" ip=\"127.0.0.1\" mode=\"READWRITE\"/>";

    static Server server;
    static String strURL;
    static File fileHome;

    @BeforeAll
    static void start() throws Exception {
        fileHome = Files.createTempDirectory("MailBoxTest").toFile();
        System.setProperty("user.home", fileHome.getPath());
        File fileMailBox = new File(fileHome, "lib/MailBox");
        new File(fileMailBox, "data/Locked").mkdirs();
        new File(fileMailBox, "conf").mkdirs();
        RWFile.writeString(new File(fileMailBox, "data/Locked/SINGLETON.bin"), "original");
        RWFile.writeString(new File(fileMailBox, "conf/MailBox.xml"), "<MailBoxes>" +
            "<MailBox name=\"Queue\" mode=\"FIFO\">" + RULE + "</MailBox>" +
            "<MailBox name=\"Latest\" mode=\"SINGLETON\">" + RULE + "</MailBox>" +
            "<MailBox name=\"Locked\" mode=\"SINGLETON\">" +
            "<Access identity=\"" + ID + "\" code=\"test\" ip=\"127.0.0.1\" mode=\"READ\"/>" +
            "<Access identity=\"Remote\" code=\"test\" ip=\"127.0.0.2;127.0.1.*\" mode=\"READWRITE\"/>" +
            "<Access identity=\"Writer\" code=\"test\" ip=\"127.0.0.1\" mode=\"WRITE\"/>" +
            "</MailBox><MailBox mode=\"FIFO\">" + RULE + "</MailBox></MailBoxes>");
        RWFile.writeString(new File(fileMailBox, "conf/Extra.xml"), "<MailBoxes>" +
            "<MailBox name=\"Files\" mode=\"FIFO\">" + RULE + "</MailBox>" +
            "<MailBox name=\"Stack\" mode=\"LIFO\">" + RULE + "</MailBox></MailBoxes>");

        server = new Server();
        ServerConnector sc = new ServerConnector(server);
        sc.setHost("127.0.0.1");
        server.addConnector(sc);
        server.setHandler(new WebAppContext("src/main/webapp", "/MailBox"));
        server.start();
        strURL = "http://127.0.0.1:" + sc.getLocalPort() + "/MailBox";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    Client client(String strIdentity, String strCode) throws Exception {
        return new Client(strURL, strIdentity, strCode);
    }

    @Test
    void fifoDeliversEachUploadOnceInOrder() throws Exception {
        Client c = client(ID, "test");
        assertEquals(3, c.send("Queue", "one"));
        c.send("Queue", "two");

        assertEquals("one", c.receiveString("Queue"));
        assertEquals("two", c.receiveString("Queue"));
        assertEquals("", c.receiveString("Queue"));
    }

    @Test
    void singletonKeepsTheLatestUploadForEveryRead() throws Exception {
        Client c = client(ID, "test");
        c.send("Latest", "first");
        c.send("Latest", "second");

        assertEquals("second", c.receiveString("Latest"));
        assertEquals("second", c.receiveString("Latest"));
    }

    @Test
    void refusedUploadsLeaveTheMailBoxUntouched() throws Exception {
        // A refused upload gets an empty reply, which Client.send cannot parse.
        assertThrows(Exception.class, () -> client(ID, "wrong").send("Locked", "x"));
        assertThrows(Exception.class, () -> client("Remote", "test").send("Locked", "x"));
        assertThrows(Exception.class, () -> client(ID, "test").send("Locked", "x"));

        assertEquals("original", client(ID, "test").receiveString("Locked"));
    }

    @Test
    void requestWithoutModeGets400() throws Exception {
        HttpURLConnection huc = (HttpURLConnection) new URL(strURL + "/MailBox").openConnection();
        huc.setRequestProperty("MailBox", "Latest");

        assertEquals(400, huc.getResponseCode());
    }

    @Test
    void settingsLoadEveryFileDropInvalidEntriesAndReloadWhenOld() throws Exception {
        Configuration c = Configuration.getInstance();
        assertEquals(java.util.Set.of("Queue", "Latest", "Locked", "Files"), c.hsMailBox.keySet());

        assertSame(c, Configuration.getInstance());
        c.nLoadTime -= Configuration.TIMEOUT_AFTER + 1;
        assertNotSame(c, Configuration.getInstance());
    }

    @Test
    void copyFileSendsEveryFileAndNeedsAMailBox() throws Exception {
        Client c = client(ID, "test");
        File fileA = new File(fileHome, "a.txt");
        File fileB = new File(fileHome, "b.txt");
        RWFile.writeString(fileA, "alpha");
        RWFile.writeString(fileB, "beta");

        CopyFile.main(new String[] {"-url", strURL, "-id", "test", "-send", fileA.getPath()});
        assertEquals("", c.receiveString("Files"));

        CopyFile.main(new String[] {"-url", strURL, "-mb", "Files", "-id", "test",
                                    "-send", fileA.getPath(), fileB.getPath(), "-delete"});
        assertFalse(fileA.exists() || fileB.exists());
        assertEquals("alpha", c.receiveString("Files"));
        assertEquals("beta", c.receiveString("Files"));
    }

    @Test
    void copyFileReceivesTheNextFile() throws Exception {
        client(ID, "test").send("Files", "gamma");
        File fileOut = new File(fileHome, "out.txt");

        CopyFile.main(new String[] {"-url", strURL, "-mb", "Files", "-id", "test",
                                    "-receive", fileOut.getPath()});
        assertEquals("gamma", RWFile.readString(fileOut));
    }

    @Test
    void compareMatchesWhatAReadWouldReturn() throws Exception {
        Client c = client(ID, "test");
        c.send("Latest", "now");
        assertTrue(c.isEqual("Latest", "now"));
        assertFalse(c.isEqual("Latest", "then"));

        c.send("Queue", "next");
        assertTrue(c.isEqual("Queue", "next"));
        assertEquals("next", c.receiveString("Queue"));

        assertFalse(client("Writer", "test").isEqual("Locked", "original"));
    }
}
