/*
 * Starts one embedded Jetty for the whole class, serving the webapp under /MailBox on loopback,
 * with its data and conf folders seeded in a temp home, then drives it through Client, CopyFile,
 * raw sockets and HttpURLConnection. All tests share that server and folder, so FIFO items left by
 * one test would surface in another.
 */
package valdetor.mailbox.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
        // Jetty closes a connection whose unread body arrives late, without saying so, and a reused
        // connection would then fail the next request.
        System.setProperty("http.keepAlive", "false");
        fileHome = Files.createTempDirectory("MailBoxTest").toFile();
        // Set before Jetty starts, so the webapp's lib/MailBox folders resolve inside the temp
        // directory.
        System.setProperty("user.home", fileHome.getPath());
        File fileMailBox = new File(fileHome, "lib/MailBox");
        new File(fileMailBox, "data/Locked").mkdirs();
        new File(fileMailBox, "conf").mkdirs();
        // Seeds the Locked singleton with the content the refusal test expects to survive.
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
        // No port is set, so the URL takes whatever port getLocalPort reports after start.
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
        // 3 is the byte length of "one".
        assertEquals(3, c.send("Queue", "one"));
        c.send("Queue", "two");

        assertEquals("one", c.receiveString("Queue"));
        assertEquals("two", c.receiveString("Queue"));
        // An empty FIFO reads as an empty string.
        assertEquals("", c.receiveString("Queue"));
    }

    /**
     * Sends the headers and the first nSent characters of strBody, and waits until the server has
     * written them.
     */
    Socket startUpload(String strBody, int nSent) throws Exception {
        // A raw socket lets the body stop partway, leaving the upload open.
        Socket s = new Socket("127.0.0.1", new URL(strURL).getPort());
        s.getOutputStream().write(("POST /MailBox/MailBox HTTP/1.1\r\nHost: 127.0.0.1\r\nIdentity: " + ID +
            "\r\nCode: test\r\nMailBox: Queue\r\nMode: WRITE\r\nContent-Length: " + strBody.length() +
            "\r\n\r\n" + strBody.substring(0, nSent)).getBytes());
        File fileFolder = new File(fileHome, "lib/MailBox/data/Queue");
        // Polls until a FIFO file holding exactly nSent bytes appears, proving the server has
        // stored the partial body.
        while (!Arrays.stream(fileFolder.listFiles()).anyMatch(f -> f.getName().startsWith("FIFO") && f.length() == nSent)) {
            Thread.sleep(10);
        }
        return s;
    }

    @Test
    void fifoHandsOutEachItemWholeEvenWhenATransferIsSlowOrBreaks() throws Exception {
        Client c = client(ID, "test");

        Socket s = startUpload("slow upload", 4);
        // The read starts while the item is still incomplete; getting "slow upload" after the rest
        // arrives shows a read waits for the whole item rather than returning part of it.
        Future<String> f = Executors.newSingleThreadExecutor().submit(() -> c.receiveString("Queue"));
        Thread.sleep(300);
        s.getOutputStream().write(" upload".getBytes());
        assertEquals("slow upload", f.get());
        s.close();

        // Closed after 6 of its 13 characters, this upload is never handed out: the first read
        // afterwards gets an empty reply, and "after" comes on the next.
        startUpload("broken upload", 6).close();
        c.send("Queue", "after");
        assertEquals("", c.receiveString("Queue"));
        assertEquals("after", c.receiveString("Queue"));

        // 32 << 20 is 33,554,432 bytes, far more than the 4096-byte receive buffer and 1000-byte
        // read below can take in.
        byte[] bytes = new byte[32 << 20];
        c.send("Queue", bytes);
        try (Socket sRead = new Socket()) {
            sRead.setReceiveBufferSize(4096);
            sRead.connect(new InetSocketAddress("127.0.0.1", new URL(strURL).getPort()));
            sRead.getOutputStream().write(("GET /MailBox/MailBox HTTP/1.1\r\nHost: 127.0.0.1\r\nIdentity: " + ID +
                "\r\nCode: test\r\nMailBox: Queue\r\nMode: READ\r\n\r\n").getBytes());
            sRead.getInputStream().read(new byte[1000]);
            // Linger with timeout 0 makes close reset the connection mid-download; the item must
            // still reach the next reader whole.
            sRead.setSoLinger(true, 0);
        }
        assertArrayEquals(bytes, c.receiveBytes("Queue"));
    }

    @Test
    void singletonKeepsTheLatestUploadForEveryRead() throws Exception {
        Client c = client(ID, "test");
        c.send("Latest", "first");
        c.send("Latest", "second");

        // A singleton is not consumed by reading, so both reads return the latest upload.
        assertEquals("second", c.receiveString("Latest"));
        assertEquals("second", c.receiveString("Latest"));
    }

    @Test
    void refusedUploadsLeaveTheMailBoxUntouched() throws Exception {
        // A refused upload gets an empty reply, which Client.send reports as -1.
        assertEquals(-1, client(ID, "wrong").send("Locked", "x"));
        assertEquals(-1, client("Remote", "test").send("Locked", "x"));
        // ID holds only READ on Locked.
        assertEquals(-1, client(ID, "test").send("Locked", "x"));

        assertEquals("original", client(ID, "test").receiveString("Locked"));
    }

    @Test
    void requestWithoutModeGets400() throws Exception {
        HttpURLConnection huc = (HttpURLConnection) new URL(strURL + "/MailBox").openConnection();
        huc.setRequestProperty("MailBox", "Latest");

        // Same servlet path the raw sockets use; a missing Mode header alone brings status 400.
        assertEquals(400, huc.getResponseCode());
    }

    @Test
    void settingsLoadEveryFileDropInvalidEntriesAndReloadWhenOld() throws Exception {
        Configuration c = Configuration.getInstance();
        // Queue, Latest, Locked and Files come from both conf files; the unnamed box and LIFO
        // Stack are absent.
        assertEquals(java.util.Set.of("Queue", "Latest", "Locked", "Files"), c.hsMailBox.keySet());

        assertSame(c, Configuration.getInstance());
        // Ageing nLoadTime past TIMEOUT_AFTER makes the next getInstance load a new Configuration,
        // while a fresh one is reused.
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

        // Without -mb nothing reaches Files, which still reads empty.
        CopyFile.main(new String[] {"-url", strURL, "-id", "test", "-send", fileA.getPath()});
        assertEquals("", c.receiveString("Files"));

        // Both paths are values of -send, read until the next switch; -delete removes each file
        // once sent.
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
        // Comparing does not consume: Queue still yields "next" afterwards.
        assertTrue(c.isEqual("Latest", "now"));
        assertFalse(c.isEqual("Latest", "then"));

        c.send("Queue", "next");
        assertTrue(c.isEqual("Queue", "next"));
        assertEquals("next", c.receiveString("Queue"));

        // Writer may only write Locked, so the comparison reports false even though the content
        // matches.
        assertFalse(client("Writer", "test").isEqual("Locked", "original"));
    }
}
