/*
 * ResourceBundle.getBundle is pointed at this class loader to build bundles from properties files
 * on disk. The bundle name it receives is a file path without the suffix.
 */
package de.obvetec.i18n;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

class ReloadingFileResourceLoader extends ClassLoader {
	private static final ClassLoader INSTANCE = new ReloadingFileResourceLoader();
	static final String PROPERTIES_SUFFIX = ".properties";
	static final ThreadLocal<File> bundleFile = new ThreadLocal<>();

	static ClassLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Each requested name is turned into a file, stored in the thread-local, and answered with
	 * ReloadingFileResourceBundle whatever the name.
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// name is actually a path without the properties suffix
		File bundleFile = new File(name + PROPERTIES_SUFFIX);
		ReloadingFileResourceLoader.bundleFile.set(bundleFile);
		return ReloadingFileResourceBundle.class;
	}


	@Override
	public InputStream getResourceAsStream(String name) {
		return super.getResourceAsStream(name);
	}

	static ResourceBundle getReloadingFileBundle(String bundleName, Locale locale) {
		try{
			return ResourceBundle.getBundle(bundleName, locale, getInstance());
		}finally{
			// Clearing in finally keeps the file from one lookup from staying on the thread for
			// later calls, even when getBundle throws.
			bundleFile.remove();
		}

	}
}
