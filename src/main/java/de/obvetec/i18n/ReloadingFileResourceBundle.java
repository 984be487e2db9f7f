package de.obvetec.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import de.obvetec.util.ErrorLogger;

/**
 * Bundle of the properties file that {@link ReloadingFileResourceLoader#bundleFile} holds when
 * ResourceBundle creates it. The file is read again on lookup when its last-modified time has
 * changed. A missing file gives an empty bundle, so lookups go on to the parent.
 */
public class ReloadingFileResourceBundle extends ResourceBundle {
	private static final ErrorLogger logger = ErrorLogger.getLogger(ReloadingFileResourceBundle.class);
	private final File file;
	private long lastModified = -1;
	private Properties properties = new Properties();

	public ReloadingFileResourceBundle() {
		file = ReloadingFileResourceLoader.bundleFile.get();
		reloadIfModified();
	}

	private synchronized Properties reloadIfModified() {
		long modified = file.lastModified();
		if (modified != lastModified) {
			Properties newProperties = new Properties();
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					newProperties.load(in);
				} catch (IOException e) {
					logger.error("Could not read " + file, e);
					return properties;
				}
			}
			properties = newProperties;
			lastModified = modified;
		}
		return properties;
	}

	@Override
	protected Object handleGetObject(String key) {
		return reloadIfModified().getProperty(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		Set<String> keys = new HashSet<>(reloadIfModified().stringPropertyNames());
		if (parent != null)
			keys.addAll(Collections.list(parent.getKeys()));
		return Collections.enumeration(keys);
	}
}
