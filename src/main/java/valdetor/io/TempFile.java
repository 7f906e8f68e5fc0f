package valdetor.io;

import java.io.File;
import java.io.IOException;

public class TempFile {
    /**
     * A new empty file in the temp folder, named from strName's prefix and extension.
     */
    public static File createTempFile(String strName) throws IOException {
        int nDot = strName.lastIndexOf('.');

        if (nDot < 0) {
            return File.createTempFile(strName, null);
        }

        // For example, "HTTPSession.bin" gives prefix "HTTPSession" and suffix ".bin". A prefix
        // under three characters throws IllegalArgumentException.
        return File.createTempFile(strName.substring(0, nDot), strName.substring(nDot));
    }
}
