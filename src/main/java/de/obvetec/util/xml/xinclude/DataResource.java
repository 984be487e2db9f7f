package de.obvetec.util.xml.xinclude;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Interface that summarizes every kind of {@link URL} or resource that can be represented as {@link URL} or
 * {@link InputStream}
 */
public interface DataResource {

    /**
     * @return {@code true}, if the resource is available, {@code false}, otherwise.
     */
    boolean isAvailable();

    /**
     * @return the {@link URL} for that resource
     * @throws FileNotFoundException
     *             if the corresponding {@link URL} could not be found
     */
    URL getUrl() throws FileNotFoundException;

    /**
     * @return an input stream for the specified object
     * @throws FileNotFoundException
     *             if the resource could not be found
     * @throws IOException
     *             if the stream could not be opened
     */
    InputStream openStream() throws FileNotFoundException, IOException;

    /**
     * Navigates from the current resource to the given {@code resourcePath}.
     * @param resourcePath
     *            Relative Path in the resource-tree.
     * @return the navigated resource
     * @throws FileNotFoundException
     *             if the navigation failed
     */
    DataResource navigate(String resourcePath) throws FileNotFoundException;

}
