/*
 * Stores a mailbox's content as one file, SINGLETON.bin, in lib/MailBox/data/<mailbox name> under
 * the user's home. Upload writes the request body to it, and download streams it without removing
 * it, so every read returns the latest upload; compare checks a body against it. The methods are
 * synchronized on the handler, so on the same handler a read or compare never overlaps a write.
 */
package valdetor.mailbox.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import valdetor.io.RWFile;
import valdetor.util.Debug;

/**
 * A singleton mode handler. Holds a single file, replaced by each upload.
 */
public class Singleton implements IAccessMethod {
    MailBox mb;
    File file;

    public Singleton(MailBox mb) {
        this.mb = mb;

        File fileHome = new File(System.getProperty("user.home"));
        File fileLib = new File(fileHome, "lib");
        File fileMailBox = new File(fileLib, "MailBox");
        File fileData = new File(fileMailBox, "data");
        File fileFolder = new File(fileData, mb.getName());

        // Only the last folder is created, so its parents must already exist.
        fileFolder.mkdir();

        file = new File(fileFolder, "SINGLETON.bin");
    }

    @Override
    public synchronized void upload(String strIP, String strIdentity, HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        try (InputStream is = request.getInputStream()) {
            // Unlike FIFO, an empty body is still written and answered with "Ok 0 bytes".
            long n = RWFile.write(file, is);
            String strResponse = "Ok " + n + " bytes";
            response.setContentLength(strResponse.length());
            response.getOutputStream().write(strResponse.getBytes());
            String strLog = "Upload " + mb.getName() + " singleton by " +
                strIdentity + " @ " + strIP + " bytes " + n;
            Debug.getInstance().log(strLog);
        }
    }

    @Override
    public synchronized void download(String strIP, String strIdentity, HttpServletResponse response) throws
        IOException {
        // Before any upload the file is absent and File.length gives 0.
        response.setContentLength((int)file.length());

        try (OutputStream os = response.getOutputStream()) {
            long n = RWFile.read(file, os);
            String strLog = "Download " + mb.getName() + " singleton by " +
                strIdentity + " @ " + strIP + " bytes " + n;
            Debug.getInstance().log(strLog);
        }
    }

    @Override
    public synchronized void compare(String strIP, String strIdentity, HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        try (InputStream is = request.getInputStream()) {
            // False while nothing was uploaded.
            boolean b = file.exists() && Arrays.equals(is.readAllBytes(), RWFile.readBytes(file));
            String strResponse = String.valueOf(b);
            response.setContentLength(strResponse.length());
            response.getOutputStream().write(strResponse.getBytes());
            String strLog = "Compare " + mb.getName() + " singleton by " +
                strIdentity + " @ " + strIP + " equal " + b;
            Debug.getInstance().log(strLog);
        }
    }
}
