package de.obvetec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads resources from the class path and observes them.
 * Resource names are resolved like {@link Class#getResource(String)} does: a name starting with '/'
 * is absolute, any other name is relative to the package de.obvetec.util.
 * A check thread compares the last modification time of every observed resource in set intervals
 * and notifies the callbacks of a resource when it has changed.
 */
public class ResourceLoader {

    private static final ErrorLogger logger = ErrorLogger.getLogger(ResourceLoader.class);

    /** last modification time recorded for a resource which was not found */
    private static final long NOT_FOUND = -1l;

    /** the observed resources by name */
    private final Map<String, ObservedResource> resources = new ConcurrentHashMap<String, ObservedResource>();

    /** the thread checking the resources for modifications */
    private final CheckThread checkThread;

    /**
     * Callback for a changed resource.
     */
    public interface ResourceCallback {

        /**
         * Called when the resource has changed.
         * @param resourceName the name the callback was registered with
         */
        void hasChanged(String resourceName);
    }

    /**
     * Callback for a changed resource which gets the changed content.
     */
    public interface ReloadableResourceCallback extends ResourceCallback {

        /**
         * Called instead of {@link #hasChanged(String)} when the resource has changed.
         * @param resourceName the name the callback was registered with
         * @param inStream a new stream of the resource; it is closed by the resource loader after the call
         */
        void hasChanged(String resourceName, InputStream inStream);
    }

    /**
     * Callback which is additionally notified while the resource can't be found.
     */
    public interface ResourceNotFoundCallback extends ResourceCallback {

        /**
         * Called at every check while the resource can't be found.
         * @param resourceName the name the callback was registered with
         * @param fnfe the exception describing the missing resource
         */
        void notFound(String resourceName, FileNotFoundException fnfe);
    }

    /**
     * Creates a resource loader and starts its check thread (a daemon thread).
     * @param checkModifiedInterval the check interval in milliseconds, must be positive
     * @throws AccessControlException if the check thread may not be started
     */
    public ResourceLoader(int checkModifiedInterval) {
        checkThread = new CheckThread(checkModifiedInterval);
        checkThread.start();
    }

    /**
     * Creates a resource loader which checks its resources in the given interval.
     * @param checkModifiedInterval the check interval in milliseconds
     * @return the resource loader or null if the interval isn't positive or the check thread may not be started
     */
    public static ResourceLoader createReloadingResourceLoader(int checkModifiedInterval) {
        if (checkModifiedInterval <= 0) {
            return null;
        }
        try {
            return new ResourceLoader(checkModifiedInterval);
        } catch (AccessControlException ace) {
            logger.warn("Could not start observation thread. Reloading of resources at runtime disabled.", ace);
            return null;
        }
    }

    /**
     * Registers a callback for the resource with the given name. The first registration of a resource
     * records its current last modification time; later changes are reported to all its callbacks.
     * @param resourceName the resource name
     * @param callback the callback to notify
     */
    public void addCallback(String resourceName, ResourceCallback callback) {
        final ObservedResource resource = resources.computeIfAbsent(resourceName,
                name -> new ObservedResource(getLastModified(getResource(name))));
        resource.callbacks.add(callback);
    }

    /**
     * Opens a new stream of the resource with the given name.
     * @param resourceName the resource name
     * @return the stream, to be closed by the caller
     * @throws FileNotFoundException if the resource doesn't exist or can't be opened
     */
    public InputStream getResourceAsStream(String resourceName) throws FileNotFoundException {
        final URL url = getResource(resourceName);
        if (url == null) {
            throw new FileNotFoundException("Resource '" + resourceName + "' not found");
        }
        try {
            return url.openStream();
        } catch (IOException ioe) {
            FileNotFoundException fnfe = new FileNotFoundException("Could not open resource '" + resourceName + "': " + ioe.getMessage());
            fnfe.initCause(ioe);
            throw fnfe;
        }
    }

    /** stops the check thread */
    public void interruptCheckThread() {
        checkThread.interrupt();
    }

    /**
     * @return the URL of the resource or null if it doesn't exist
     */
    private static URL getResource(String resourceName) {
        return ResourceLoader.class.getResource(resourceName);
    }

    /**
     * Returns the last modification time of the resource at the given URL.
     * @param url the resource URL, may be null
     * @return the last modification time, 0 if unknown, NOT_FOUND for a null URL
     */
    private static long getLastModified(URL url) {
        if (url == null) {
            return NOT_FOUND;
        }
        // A file is asked directly, since a file URL connection opens a stream of the file just to
        // tell the modification time.
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).lastModified();
            } catch (URISyntaxException | IllegalArgumentException e) {
                return new File(url.getPath()).lastModified();
            }
        }
        try {
            return url.openConnection().getLastModified();
        } catch (IOException ioe) {
            logger.warn("Could not get the modification time of " + url, ioe);
            return 0;
        }
    }

    /**
     * Checks all observed resources and notifies the callbacks of the changed or missing ones.
     */
    private void checkResources() {
        for (Map.Entry<String, ObservedResource> entry : resources.entrySet()) {
            final String resourceName = entry.getKey();
            final ObservedResource resource = entry.getValue();
            final URL url = getResource(resourceName);
            final long lastModified = getLastModified(url);
            if (url == null) {
                // Recorded as missing, so the resource counts as changed when it shows up again.
                resource.lastModified = NOT_FOUND;
                notifyNotFound(resourceName, resource.callbacks);
            } else if (lastModified != resource.lastModified) {
                if (logger.isDebugEnabled()) logger.debug("Resource '" + resourceName + "' has changed");
                resource.lastModified = lastModified;
                notifyChanged(resourceName, resource.callbacks);
            }
        }
    }

    /**
     * Calls the callbacks of a changed resource; a reloadable callback gets a new stream of its own.
     */
    private void notifyChanged(String resourceName, List<ResourceCallback> callbacks) {
        for (ResourceCallback callback : callbacks) {
            if (callback instanceof ReloadableResourceCallback) {
                final InputStream inStream;
                try {
                    inStream = getResourceAsStream(resourceName);
                } catch (FileNotFoundException fnfe) {
                    // vanished since the check
                    if (callback instanceof ResourceNotFoundCallback) {
                        ((ResourceNotFoundCallback) callback).notFound(resourceName, fnfe);
                    }
                    continue;
                }
                try {
                    ((ReloadableResourceCallback) callback).hasChanged(resourceName, inStream);
                } finally {
                    Streams.close(inStream);
                }
            } else {
                callback.hasChanged(resourceName);
            }
        }
    }

    /**
     * Calls the not found callbacks of a missing resource.
     */
    private void notifyNotFound(String resourceName, List<ResourceCallback> callbacks) {
        final FileNotFoundException fnfe = new FileNotFoundException("Resource '" + resourceName + "' not found");
        for (ResourceCallback callback : callbacks) {
            if (callback instanceof ResourceNotFoundCallback) {
                ((ResourceNotFoundCallback) callback).notFound(resourceName, fnfe);
            }
        }
    }

    /**
     * An observed resource: its recorded last modification time and its callbacks.
     */
    private static class ObservedResource {

        /** the recorded last modification time, NOT_FOUND if the resource was missing */
        volatile long lastModified;

        /** the registered callbacks; copied on write, so the check thread iterates without locking */
        final List<ResourceCallback> callbacks = new CopyOnWriteArrayList<ResourceCallback>();

        ObservedResource(long lastModified) {
            this.lastModified = lastModified;
        }
    }

    /**
     * The daemon thread checking the resources once per interval.
     */
    private class CheckThread extends InterruptableWaitLoopThread {

        CheckThread(long checkModifiedInterval) {
            super(checkModifiedInterval, true);
            setName("ResourceLoader check thread");
        }

        @Override
        protected void doExecute() {
            checkResources();
        }
    }
}
