package de.obvetec.util.xml.xinclude;

import de.obvetec.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wrapper class around a java.io.File, that is used as a data resource in this API.
 * 
 */
public class FileResource implements DataResource {
    private final File file;

    /**
     * @param file
     *            represents the {@link #file}
     */
    public FileResource(File file) {
        this.file = file;
    }

    /**
     * @param filePath
     *            the corresponding file path of the resource
     */
    public FileResource(String filePath) {
        this(new File(filePath));
    }

    /**
     * @see FileInputStream#FileInputStream(File)
     */
    @Override
    public InputStream openStream() throws FileNotFoundException {
        // Throws FileNotFoundException when the file is missing or cannot be opened.
        return new FileInputStream(this.file);
    }

    /**
     * @see File#toURI()
     */
    @Override
    public URL getUrl() throws FileNotFoundException {
        try {
            return this.file.toURI().toURL();

        } catch (MalformedURLException e) {
            // The URL error is converted so callers only handle the declared
            // FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean isAvailable() {
        // True only for an existing regular file. Directories report false.
        return this.file.isFile();
    }

    @Override
    public FileResource navigate(String resourcePath) {
        // resourcePath is resolved against the directory containing this file, not against the
        // file itself; a bare file name lies in the working directory.
        return new FileResource(Files.getAbsoluteFileWithRelativePath(this.file.getAbsoluteFile().getParentFile(), resourcePath));
    }

    @Override
    public String toString() {
        return this.file.toString();
    }
}
