/*
 * Keeps a queue of uploads as numbered files FIFO-n.bin in lib/MailBox/data/<mailbox name> under
 * the user's home, tracked by two counters in Control.xml: LastWrite, the last number given to an
 * upload, and LastRead, the last number handed to a download. An upload takes LastWrite + 1; a
 * download sends LastRead + 1 when that is not beyond LastWrite and then deletes it; a compare
 * looks at that same next file without moving LastRead. The counters are saved before any body is
 * streamed, so the reserved number survives a restart. Every operation is synchronized on the
 * handler, so one runs at a time per handler.
 */
package valdetor.mailbox.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import valdetor.io.ControlFile;
import valdetor.io.RWFile;
import valdetor.util.Debug;

/**
 * A FIFO mode handler. Uses a Control file to manage a list of uploaded files.
 */

public class FIFO implements IAccessMethod {
    MailBox mb;
    File fileFolder;
    ControlFile cf;

    public FIFO(MailBox mb) throws IOException {
        this.mb = mb;

        File fileHome = new File(System.getProperty("user.home"));
        File fileLib = new File(fileHome, "lib");
        File fileMailBox = new File(fileLib, "MailBox");
        File fileData = new File(fileMailBox, "data");
        fileFolder = new File(fileData, mb.getName());

        // mkdir creates only the mailbox folder, so lib/MailBox/data must already exist.
        fileFolder.mkdir();

        File fileControl = new File(fileFolder, "Control.xml");
        cf = new ControlFile(fileControl, true);
    }

    /**
     * Holds the lock until the body is written, so a download never takes a number whose file is
     * still being written.
     */
    @Override
    public synchronized void upload(String strIP, String strIdentity,
                       HttpServletRequest request, HttpServletResponse response) throws
        IOException {
        int nFileNumber;

        // The number is reserved and saved before the body is written.
        synchronized (this) {
            // With LastWrite 4 this upload gets 5 and writes FIFO-5.bin.
            nFileNumber = cf.get("LastWrite", 0) + 1;
            cf.set("LastWrite", nFileNumber);
            cf.save();
        }

        File file = new File(fileFolder, "FIFO-" + nFileNumber + ".bin");

        try (InputStream is = request.getInputStream()) {
            long n = RWFile.write(file, is);

            // An empty body is not queued: its file is deleted, though LastWrite already counts
            // the number, so no later upload is given it.
            if (n > 0) {
                String strResponse = "Ok " + n + " bytes";
                response.setContentLength(strResponse.length());
                response.getOutputStream().write(strResponse.getBytes());
                String strLog = "Upload " + mb.getName() + " FIFO " +
                    nFileNumber + " by " +
                    strIdentity + " @ " + strIP + " bytes " + n;
                Debug.getInstance().log(strLog);
            }
            else {
                String strLog = "TOSSING EMPTY UPLOAD: " + mb.getName() +
                      " FIFO " +
                      nFileNumber + " by " +
                      strIdentity + " @ " + strIP;
                Debug.getInstance().log(strLog);
                
                file.delete();

                String strResponse = "Empty Upload";
                response.setContentLength(strResponse.length());
                response.getOutputStream().write(strResponse.getBytes());
            }
        }
        catch (IOException ex) {
            // A broken upload leaves no partial file to be delivered.
            file.delete();
            throw ex;
        }
    }

    /**
     * Holds the lock while streaming, so a failed download can hand its number back.
     */
    @Override
    public synchronized void download(String strIP, String strIdentity,
                         HttpServletResponse response) throws IOException {
        int nFileNumberWrite;
        int nFileNumber;

        synchronized (this) {
            nFileNumberWrite = cf.get("LastWrite", 0);
            nFileNumber = cf.get("LastRead", 0) + 1;

            // Nothing is queued when LastRead has caught up with LastWrite, and then the method
            // returns without writing to the response. With LastRead 3 and LastWrite 5, FIFO-4.bin
            // is sent and LastRead becomes 4.
            if (nFileNumber <= nFileNumberWrite) {
                cf.set("LastRead", nFileNumber);
                cf.save();
            }
        }

        if (nFileNumber <= nFileNumberWrite) {
            File file = new File(fileFolder, "FIFO-" + nFileNumber + ".bin");
            response.setContentLength((int) file.length());

            try (OutputStream os = response.getOutputStream()) {
                long n = RWFile.read(file, os);
                String strLog = "Download " + mb.getName() + " FIFO " +
                    nFileNumber + " by " +
                    strIdentity + " @ " + strIP + " bytes " + n;
                Debug.getInstance().log(strLog);
            }
            catch (IOException ex) {
                // The file stays and the next download offers it again.
                cf.set("LastRead", nFileNumber - 1);
                cf.save();
                throw ex;
            }
            // The file is removed only after it was streamed without error.
            file.delete();
        }
    }

    /**
     * Compares with the file that the next download would send, without consuming it.
     */
    @Override
    public synchronized void compare(String strIP, String strIdentity,
                       HttpServletRequest request, HttpServletResponse response) throws
        IOException {
        // Uses the same next number as download; the result is false when the queue is empty or
        // the file is absent, and otherwise depends on a byte-for-byte match of the whole body.
        int nFileNumber = cf.get("LastRead", 0) + 1;
        File file = new File(fileFolder, "FIFO-" + nFileNumber + ".bin");

        try (InputStream is = request.getInputStream()) {
            boolean b = (nFileNumber <= cf.get("LastWrite", 0)) && file.exists() &&
                Arrays.equals(is.readAllBytes(), RWFile.readBytes(file));
            String strResponse = String.valueOf(b);
            response.setContentLength(strResponse.length());
            response.getOutputStream().write(strResponse.getBytes());
            String strLog = "Compare " + mb.getName() + " FIFO " +
                nFileNumber + " by " +
                strIdentity + " @ " + strIP + " equal " + b;
            Debug.getInstance().log(strLog);
        }
    }
}
