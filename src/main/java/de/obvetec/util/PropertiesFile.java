package de.obvetec.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Properties reader. This class holds properties defined in a properties files.
 * If a properties file is changed, it can be reloaded in set intervals by a resource loader.
 * Additionally there is some comon functionallity for properties files such as retrieving lists of properties.
 */
public class PropertiesFile {

    private static final ErrorLogger logger = ErrorLogger.getLogger(PropertiesFile.class);

    /** property name for the interval in seconds in which changed properties files are loaded. Default: 60 seconds */
    public static final String CHECK_PROPERTIES_RELOAD_INTERVAL = "de.obvetec.util.CheckPropertiesReloadInterval";

    /** the file name */
    private final String filename;

    /** the resource loader which loads the file */
    private volatile ResourceLoader propertiesLoader;

    /** if there was an exception during loading, it is kept for later exception */
    private IOException loadException;

    /** all properties from the file */
    private volatile ReloadablePropertiesGroup allProperties;

    /** whether the resource loader thread is running */
    private static boolean resourceLoaderThreadRunning = false;

    /**
     * Holder class for a resource loader for utils properties file.
     * The class is only loaded when needed to prevent creating the resource loader when it isn't needed.
     */
    public static class UtilsPropertiesLoader {
        /** the utils properties reloader */
        public static final ResourceLoader INSTANCE = ResourceLoader.createReloadingResourceLoader(Numbers.parseInt
                (System.getProperty(CHECK_PROPERTIES_RELOAD_INTERVAL), 60) * 1000);

        static {
            // True only once this holder has been initialized and the loader was actually created.
            // The interval property is in seconds and multiplied by 1000, default 60.
            resourceLoaderThreadRunning = (INSTANCE != null);
        }

    }

    /** stops the thread which reloads the utils.properties file */
    public static void stopUtilsPropertiesReloadThread() {
        // Reading the flag instead of INSTANCE keeps this call from initializing the holder class
        // and creating a loader just to stop it.
        if (resourceLoaderThreadRunning) {
            UtilsPropertiesLoader.INSTANCE.interruptCheckThread();
        }
    }

    /**
     * Create a new properties file instance
     * @param filename the name of the filename
     */
    public PropertiesFile(String filename) {

        // Interval 0 means no resource loader, so the file is read once from the class path.
        this(filename, 0);
    }

    /**
     * Create a new properties file instance which will check for file changes in the given interval
     * @param filename the name of the filename
     * @param checkModifiedInterval check interval, values <= 0 are ignored.
     */
    public PropertiesFile(String filename, int checkModifiedInterval) {
        this.filename = filename;
        load(checkModifiedInterval);
    }

    /**
     * Creates a new properties file instance with an existing resource loader
     * @param filename the file filename
     * @param resourceLoader the resource loader
     */
    public PropertiesFile(String filename, ResourceLoader resourceLoader) {
        this.filename = filename;
        load(resourceLoader);
    }

    /**
     * Loads the file without the option of reloading it at runtime
     */
    protected synchronized void load() {
        load(0);
    }

    /**
     * Loads the file with the option of reloading it at runtime
     * @param checkModifiedInterval
     */
    protected synchronized void load(int checkModifiedInterval) {
        ResourceLoader resourceLoader = null;
        // Only a positive interval creates a loader. If creating it is denied with
        // AccessControlException, loading goes on without one and the file is read once.
        if (checkModifiedInterval > 0) {
            // An instance may register only one loader. A second reloading load throws.
            if (propertiesLoader != null) {
                throw new IllegalStateException("Callback already registered!");
            }

            try {
                resourceLoader = new ResourceLoader(checkModifiedInterval);
            } catch (AccessControlException ace) {
                logger.warn("Could not start observation thread. Reloading at runtime disabled for property file '" +
                        filename + "'.", ace);
            }
        }
        load(resourceLoader);
    }

    /**
     * loads the file with the given resource loader
     * @param loader
     */
    private synchronized void load(ResourceLoader loader) {
        InputStream in;
        if (loader != null) {
            if (propertiesLoader != null) {
                throw new IllegalStateException("Callback already registered!");
            }
            propertiesLoader = loader;
            // The callback is registered before the first read, and the initial stream is taken
            // through the loader by getInputStream.
            propertiesLoader.addCallback(filename, new ResourceCallback());

            in = getInputStream();
        } else {
            in = PropertiesFile.class.getResourceAsStream(filename);
        }
        load(in);
    }

    /**
     * Loads the properties from the given input stream
     * @param inStream the resource's input stream
     */
    private synchronized void load(InputStream inStream) {
        // A failed read on reload keeps the previous values and records the exception; on the
        // first load it leaves empty properties. A null stream also yields empty properties, which
        // on a reload replace all current values.
        Properties newProperties;
        if (inStream != null) {
            try {
                try {
                    newProperties = new Properties();
                    newProperties.load(inStream);
                } catch (IOException ioe) {
                    loadException = ioe;
                    logger.fatal("Could not load " + filename, ioe);
                    if (allProperties != null) {
                        return;
                    }
                    newProperties = new Properties();
                }
            } finally {
                Streams.close(inStream);
            }
        } else {
            logger.warn(filename + " not found!");
            newProperties = new Properties();
        }
        // The root group is created once with a null group name and afterwards reloaded in place,
        // so groups already handed out see the new values.
        if (allProperties == null) {
            allProperties = new ReloadablePropertiesGroup(newProperties, null);
        } else {
            allProperties.reload(newProperties);
        }
    }

    /**
     * @return the input stream which can be used wherever additional information is needed from the resource
     */
    public InputStream getInputStream() {
        // Without a loader the name resolves as a class path resource relative to this class. A
        // file the loader cannot find yields null. The caller closes the stream.
        if (propertiesLoader == null) {
            return PropertiesFile.class.getResourceAsStream(filename);
        } else {
            try {
                return propertiesLoader.getResourceAsStream(filename);
            } catch (FileNotFoundException fe) {
                return null;
            }
        }
    }

    /**
     * Returns a list of all property keys in the file.
     * The file beeing read separetaly and is not used for reloading.
     * @return list of property keys
     * @throws IOException if something goes wrong during reading
     */
    public List<String> getKeyList() throws IOException {
        // Keys come from the raw lines, not from Properties. Blank lines and lines starting with
        // '#' are skipped unless they continue a previous line. A trailing backslash joins the
        // next line, and only '=' separates key from value. Returns null when the file is not
        // found.
        InputStream inStream = getInputStream();
        if (inStream == null) return null;
        try {
            List<String> keyList = new ArrayList<String>();
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line;
            String mergePreviousLine = null;
            while ((line = reader.readLine()) != null) {
                // Tested before trim, so a backslash followed by trailing spaces does not continue
                // the line.
                boolean foundLineBreak = (line.length() > 0 && line.charAt(line.length() - 1) == '\\');
                line = line.trim();
                if (mergePreviousLine != null || !(line.length() == 0 || line.charAt(0) == '#')) {
                    // Unescaping happens per physical line before merging, which also drops the
                    // continuation backslash: the line a=b\ becomes a=b.
                    line = removeEscapeBackslashes(line);
                    if (mergePreviousLine != null) line = mergePreviousLine + line;
                    if (foundLineBreak) {
                        mergePreviousLine = line;
                    } else {
                        String key = Strings.splitAndGetPart(line, '=', 0);
                        keyList.add(key.trim());
                        mergePreviousLine = null;
                    }
                }
            }
            return keyList;
        } finally {
            inStream.close();
        }
    }

    /**
     * removes the escape characters (\)
     * @param line
     * @return the line with removed escape characters
     */
    private static String removeEscapeBackslashes(String line) {
        // Each backslash is dropped and the character after it kept as is. So \n becomes n, a
        // doubled backslash becomes one, and a trailing lone backslash vanishes. At least one
        // character goes, hence capacity length-1.
        if (line.indexOf('\\') < 0) return line;
        StringBuilder result = new StringBuilder(line.length() - 1);
        int index, lastIndex = 0;
        while ((index = line.indexOf('\\', lastIndex)) >= 0) {
            result.append(line.substring(lastIndex, index));
            lastIndex = index + 1;
            if (lastIndex < line.length()) result.append(line.charAt(lastIndex++));
        }
        result.append(line.substring(lastIndex));
        return result.toString();
    }

    /** override this method for reloading (initialization) in extending classes */
    protected void reload() {
    }

    /**
     * Returns the exception occured during loading of the properties file or null
     * @return the load exception or null
     */
    public IOException getLoadException() {
        return loadException;
    }

    /**
     * @return whether an exception occured during property loading
     */
    public boolean exceptionOccured() {
        return loadException != null;
    }

    /** stops the thread which reloads this property file */
    public void stopReloadThread() {
        if (propertiesLoader != null) propertiesLoader.interruptCheckThread();
    }

    /**
     * Throws an exception occured during property loading
     * @throws IOException
     */
    public void throwIfLoadException() throws IOException {
        if (loadException != null) {
            throw loadException;
        }
    }

    /**
     * Returns a property value with a given key or null
     * @param key the property key
     * @return found property
     */
    protected final String getProperty(String key) {
        // allProperties is never null after construction, since every load without an earlier
        // value creates it.
        return allProperties.get(key);
    }

    /**
     * Returns a property value with a given key or the given default value
     * @param key the property key
     * @param def the default value
     * @return found property
     */
    protected final String getProperty(String key, String def) {
        return allProperties.get(key, def);
    }

    /**
     * Returns a group of properties with a given group name
     * @param groupName the group name
     * @return group of properties
     */
    public final PropertiesGroup getPropertiesGroup(String groupName) {
        return allProperties.getPropertiesGroup(groupName);
    }

    /** returns all properties from the properties file */
    protected final PropertiesGroup getAllProperties() {
        return allProperties;
    }

    /**
     * Returns main properties groups from properties
     * @param properties
     * @return main groups
     */
    public static Map<String, PropertiesGroup> getMainGroups(Properties properties) {
        // One entry per top-level subgroup name. These are plain PropertiesGroup instances and do
        // not follow reloads.
        PropertiesGroup groups = new PropertiesGroup(properties, null);
        Set<String> subGroupNames = groups.getAllSubGroupNames();
        Map<String, PropertiesGroup> mainProps = new HashMap<String, PropertiesGroup>();
        for (String subGroupName : subGroupNames) {
            PropertiesGroup subGroup = groups.getPropertiesGroup(subGroupName);
            mainProps.put(subGroupName, subGroup);
        }
        return mainProps;
    }

    /**
     * Resource callback for the resource loader.
     */
    private class ResourceCallback implements ResourceLoader.ReloadableResourceCallback, ResourceLoader.ResourceNotFoundCallback {

        /** whether the resource was already not found by this object */
        private boolean notFoundLogged = false;

        /**
         * load runs under this PropertiesFile's monitor, then the reload hook lets subclasses
         * rebuild from the new values. Clearing notFoundLogged lets a later disappearance be
         * logged again.
         */
        public void hasChanged(String resourceName, InputStream inStream) {
            if (resourceName.equals(filename)) {
                if (logger.isDebugEnabled()) logger.debug("ResourceCallback - load for " + filename + " called");

                notFoundLogged = false;
                load(inStream);
                reload();
            } else {
                logger.warn("Unsupported resource :" + resourceName);
            }
        }

        /**
         * The variant without a stream does not reload; it only logs.
         */
        public void hasChanged(String resourceName) {
            logger.warn("ResourceCallback - hasChanged called!");
        }

        /**
         * Only the first miss is logged until the file is seen again.
         */
        public void notFound(String resourceName, FileNotFoundException fnfe) {
            if (!notFoundLogged) {
                logger.warn(fnfe.getMessage());
                notFoundLogged = true;
            }
        }
    }

    /**
     * Reloadable group of properties based on lock synchronization between reads and writes (reloads).
     * This group can not be used outside of PropertiesFile.
     */
    private class ReloadablePropertiesGroup extends PropertiesGroup {

        /** read write lock */
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /** the name of the reloadable group */
        private String groupName;

        /**
         * Creates a new reloadable group of properties.
         * @param parentProperties
         * @param groupName
         */
        public ReloadablePropertiesGroup(Properties parentProperties, String groupName) {
            super(parentProperties, groupName);
            this.groupName = groupName;
        }


        private ReloadablePropertiesGroup(Map<String, String> parentProperties, String groupName) {
            super(parentProperties, groupName);
            this.groupName = groupName;
        }

        void reload(Properties newProperties) {
            // The write lock keeps readers from seeing the group between clear and refill.
            lock.writeLock().lock();
            try {
                properties.clear();
                loadFromProperties(newProperties, groupName);
                reloadChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * reloads this group from the given map
         * @param newPropeties
         */
        private void reload(Map<String, String> newPropeties) {
            lock.writeLock().lock();
            try {
                properties.clear();
                loadFromMap(newPropeties, groupName);
                reloadChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Reloads subgroups of properties.
         */
        private void reloadChildren() {
            // Typed values and sub group names derived from the old contents are dropped.
            typedProperties.clear();
            allSubGroupNames = null;
            // Only reloadable subgroups survive. Each is refilled from this group's new map,
            // taking its own write lock while this one is held, and is put back under its group
            // name. Plain subgroups are discarded.
            List<ReloadablePropertiesGroup> reloadable = new ArrayList<ReloadablePropertiesGroup>(subGroups.size());
            for (PropertiesGroup propertiesGroup : subGroups.values()) {
                if (propertiesGroup instanceof ReloadablePropertiesGroup) {
                    reloadable.add((ReloadablePropertiesGroup) propertiesGroup);
                    ((ReloadablePropertiesGroup) propertiesGroup).reload(this.properties);
                }
            }
            subGroups.clear();
            for (ReloadablePropertiesGroup reloadableGroup : reloadable) {
                subGroups.put(reloadableGroup.groupName, reloadableGroup);
            }
        }

        @Override
        public PropertiesGroup getPropertiesGroup(String groupName) {
            // A missing subgroup is created from the current properties and cached, so later
            // reloads reach it through reloadChildren.
            lock.readLock().lock();
            try {
                // Readers share the read lock, so the map is locked too, as in PropertiesGroup.
                synchronized (subGroups) {
                    PropertiesGroup subGroup = subGroups.get(groupName);
                    if (subGroup == null) {
                        subGroup = new ReloadablePropertiesGroup(properties, groupName);
                        subGroups.put(groupName, subGroup);
                    }
                    return subGroup;
                }
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String get(String name) {
            lock.readLock().lock();
            try {
                return super.get(name);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String getIgnoreCase(String name) {
            lock.readLock().lock();
            try {
                return super.getIgnoreCase(name);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public <T> T getTyped(String key, T defaultValue, PropertiesGroup.TypedPropertyParser<T> parser) {
            lock.readLock().lock();
            try {
                return super.getTyped(key, defaultValue, parser);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<String> getAllSubGroupNames() {
            lock.readLock().lock();
            try {
                return super.getAllSubGroupNames();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<Map.Entry<String, String>> getAllPropertyNames() {
            lock.readLock().lock();
            try {
                // A copy is taken under the read lock so callers can iterate it while a reload
                // clears the map.
                return new HashSet<Map.Entry<String, String>>(super.getAllPropertyNames());
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<Map.Entry<String, String>> getEntries() {
            lock.readLock().lock();
            try {
                // Copied under the read lock for the same reason as getAllPropertyNames.
                return new HashSet<Map.Entry<String, String>>(super.getEntries());
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean isEmpty() {
            lock.readLock().lock();
            try {
                return super.isEmpty();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public void addAll(PropertiesGroup group) {
            lock.writeLock().lock();
            try {
                // Merged entries overwrite equal keys but are not in the file, so the next reload
                // from the file drops them.
                properties.putAll(group.properties);
                reloadChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
