package valdetor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies whole files to and from streams, bytes and strings (default charset).
 */
public class RWFile {
    /**
     * Replaces file with the rest of is; returns the byte count.
     */
    public static long write(File file, InputStream is) throws IOException {
        // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the file is
        // already there.
        return Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Sends file to os; a missing file sends nothing and returns 0.
     */
    public static long read(File file, OutputStream os) throws IOException {
        long n = 0;

        // This check is what makes a missing file count as empty rather than throwing
        // NoSuchFileException.
        if (file.exists()) {
            n = Files.copy(file.toPath(), os);
        }

        return n;
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    public static String readString(File file) throws IOException {
        // Decodes with the platform default charset, so readString only round-trips writeString
        // under the same default.
        return new String(readBytes(file));
    }

    public static void writeString(File file, String str) throws IOException {
        writeBytes(file, str.getBytes());
    }
}
