/*
 * Holds one URL and its request headers; each request calls open for a fresh connection carrying
 * every header added so far. postBinary streams a file up as the POST body and saves the reply in
 * a new temp file, while getBytes copies a GET reply into a file the caller names.
 */
package valdetor.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import valdetor.io.RWFile;
import valdetor.io.TempFile;

/**
 * One HTTP request to a URL, with the headers added before it is sent.
 */
public class HTTPSession {
    URL url;
    /**
     * Insertion order is kept; adding a name again replaces its value without moving it, so each
     * header is sent once.
     */
    LinkedHashMap<String,String> hsHeader = new LinkedHashMap<>();

    public HTTPSession(String strURL) throws IOException {
        url = new URL(strURL);
    }

    public void addHeader(String strName, String strValue) {
        hsHeader.put(strName, strValue);
    }

    HttpURLConnection open() throws IOException {
        HttpURLConnection huc = (HttpURLConnection) url.openConnection();

        for (Map.Entry<String,String> e : hsHeader.entrySet()) {
            huc.setRequestProperty(e.getKey(), e.getValue());
        }

        return huc;
    }

    /**
     * POSTs the bytes of file; returns a new temp file holding the reply body.
     */
    public File postBinary(File file) throws IOException {
        HttpURLConnection huc = open();
        huc.setRequestMethod("POST");
        huc.setRequestProperty("Content-Type", "application/octet-stream");
        huc.setDoOutput(true);
        // Content-Length comes from file.length() and the body is streamed unbuffered, so the file
        // must keep that size until the copy ends.
        huc.setFixedLengthStreamingMode(file.length());

        try (OutputStream os = huc.getOutputStream()) {
            RWFile.read(file, os);
        }

        // Reading the status completes the request; a 4xx or 5xx status throws before any temp
        // file exists.
        int nStatus = huc.getResponseCode();
        if (nStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new IOException("HTTP status " + nStatus + " from " + url);
        }

        File fileOut = TempFile.createTempFile("HTTPSession.bin");
        try (InputStream is = huc.getInputStream()) {
            RWFile.write(fileOut, is);
        }
        catch (IOException ex) {
            // A failed copy removes the partial temp file before rethrowing.
            fileOut.delete();
            throw ex;
        }

        return fileOut;
    }

    /**
     * GETs the URL into file; true when the status is 200.
     */
    public boolean getBytes(File file) throws IOException {
        HttpURLConnection huc = open();
        // Any other status leaves file untouched and returns false.
        boolean b = (huc.getResponseCode() == HttpURLConnection.HTTP_OK);

        if (b) {
            try (InputStream is = huc.getInputStream()) {
                RWFile.write(file, is);
            }
        }

        return b;
    }
}
