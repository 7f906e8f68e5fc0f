package valdetor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named values kept in a file, in the XML form of java.util.Properties.
 */
public class ControlFile {
    File file;
    Properties p = new Properties();

    /**
     * A missing file starts empty when bCreate is true.
     */
    public ControlFile(File file, boolean bCreate) throws IOException {
        this.file = file;

        // When bCreate is false a missing file throws FileNotFoundException. When it is true, an
        // existing file is still loaded and only a missing one starts empty.
        if (!bCreate || file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                p.loadFromXML(is);
            }
        }
    }

    public int get(String strName, int nDefault) {
        String str = p.getProperty(strName);

        // A stored value that is not a whole number throws NumberFormatException rather than
        // falling back to nDefault.
        return (str == null) ? nDefault : Integer.parseInt(str);
    }

    public void set(String strName, int n) {
        p.setProperty(strName, String.valueOf(n));
    }

    public void save() throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            p.storeToXML(os, null);
        }
    }
}
