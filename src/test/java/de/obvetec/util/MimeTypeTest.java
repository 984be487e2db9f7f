/*
 * Tests the MIME type lookups, each on a small file written to a temp directory: mime-util by
 * content and by name, activation by name, and resolveMimeType, which tries content, then name,
 * then a fallback. The same PNG bytes are written under names that do or do not end in .png, so a
 * content-based answer can be told apart from a name-based one.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimeTypeTest {

    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0 };

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    File dir;

    private File file(String name, byte[] content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    void resolvesByContentThenNameThenFallback() throws IOException {
        // A .dat name says nothing about the type, so image/png must come from the content.
        assertEquals("image/png", MimeType.resolveMimeType(file("picture.dat", PNG)));
        assertEquals("text/plain", MimeType.getMagicMime(file("notes.txt", "plain text\n".getBytes())));
        // neither content nor name known to mime-util: activation's default answer
        assertEquals("application/octet-stream", MimeType.resolveMimeType(file("data.qqzz", "qqq\n".getBytes())));
    }

    @Test
    void mimeUtilLookupsReturnNullWhenNothingFits() throws IOException {
        File png = file("picture.dat", PNG);
        File text = file("notes.txt", "plain text\n".getBytes());
        assertEquals("image/png", MimeType.getMimeTypeByMagicMimeUtil(png));
        // mime-util's content lookup finds nothing for plain text, although getMagicMime gave
        // text/plain for the same kind of file.
        assertNull(MimeType.getMimeTypeByMagicMimeUtil(text));

        assertEquals("image/png", MimeType.getMimeTypeFromFileNameByMimeUtil("x.png"));
        assertNull(MimeType.getMimeTypeFromFileNameByMimeUtil("x.qqzz"));

        assertEquals("image/png", MimeType.getMimeTypeByMimeUtil(png, "picture.dat"));
        assertEquals("text/plain", MimeType.getMimeTypeByMimeUtil(text, "notes.txt"));
        // For a file that does not exist, the given name decides.
        assertEquals("text/plain", MimeType.getMimeTypeByMimeUtil(new File(dir, "missing"), "given.txt"));
        assertNull(MimeType.getMimeTypeByMimeUtil(file("data.qqzz", "qqq\n".getBytes()), "data.qqzz"));
    }

    @Test
    void activationLooksAtTheNameOnly() throws IOException {
        // Activation goes by file name, so the PNG bytes under .dat give the default type.
        assertEquals("application/octet-stream", MimeType.getMimeTypeByActivationOrURL(file("picture.dat", PNG)));
        assertEquals("image/png", MimeType.getMimeTypeByActivationOrURL(file("picture.png", PNG)));
        // The file does not exist; only its .txt name is used.
        assertEquals("text/plain", MimeType.getMimeType(new File(dir, "missing.txt")));
    }
}
