package de.obvetec.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for streams.
 */
public class Streams {

    private static final ErrorLogger logger = ErrorLogger.getLogger(Streams.class);

    /**
     * Copies the input stream to its end into the output stream and flushes it. Neither stream is
     * closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }

    /**
     * Copies the input stream to its end into the output stream, then closes both, also when the
     * copy fails.
     */
    public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try (in; out) {
            copy(in, out);
        }
    }

    /**
     * Closes the given stream, which may be <code>null</code>. An IOException is logged.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error("Could not close " + closeable, e);
            }
        }
    }

    /**
     * Reads all bytes of the stream and closes it.
     */
    public static byte[] getAsByteArray(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
