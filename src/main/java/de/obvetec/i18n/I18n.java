/*
 * Resolves localized message texts from resource bundles. It hands out one shared instance per
 * class and bundle name, per "prefix#name" string, or per properties file, and each cache is
 * guarded by locking its own map. Class-based instances search for the bundle from the class's
 * package upward and prefix keys with the class name. File-based instances load through
 * ReloadingFileResourceLoader and use keys unchanged. Message objects created by message() call
 * back into getString or getStringOrKey when rendered.
 */
package de.obvetec.i18n;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;
import de.obvetec.util.TwoKeyMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18n {
	private static final ErrorLogger logger = ErrorLogger.getLogger(I18n.class);
	private static final TwoKeyMap<Class, String, I18n> class2instance = new TwoKeyMap<>();
	private static final Map<String, I18n> name2instance = new HashMap<>(4);
	private static final Map<File, I18n> file2instance = new HashMap<>(4);
	private static final String DEFAULT_BUNDLE_NAME = "messages";
	private static final String DEFAULT_BUNDLE_PREFIX = "de.obvetec.i18n.";

	private String bundleName = null;
	private transient ResourceBundle defaultBundle = null;
	private String fullKeyPrefix;
	private String smallKeyPrefix;

	private File bundleFile = null;

	private I18n fallbackI18n = null;

	public static I18n getInstance(Class aClass) {
		return getInstance(aClass, DEFAULT_BUNDLE_NAME);
	}

	public static I18n getInstance(String fullName) {
		synchronized (name2instance) {
			I18n instance = name2instance.get(fullName);
			if (instance == null) {
				// The text before the last '#' becomes the key prefix and the text after it the
				// bundle name, e.g. "de.x.Foo#messages".
				String[] parts = Strings.splitAtLast(fullName, '#');
				instance = new I18n(parts[0], parts[1]);
				name2instance.put(fullName, instance);
			}
			return instance;
		}
	}

	public static I18n getInstance(Class aClass, String bundleName) {
		synchronized (class2instance) {
			I18n instance = class2instance.get(aClass, bundleName);
			if (instance == null) {
				// A null class gives no key prefix, so only the bare bundle name and the name
				// under de.obvetec.i18n are tried.
				instance = new I18n(aClass == null? null : aClass.getName(), bundleName);
				class2instance.put(aClass, bundleName, instance);
			}
			return instance;
		}
	}

	public static I18n getInstance(File bundleFile) {
		synchronized (file2instance) {
			I18n instance = file2instance.get(bundleFile);
			if (instance == null) {
				instance = new I18n(bundleFile);
				file2instance.put(bundleFile, instance);
			}
			return instance;
		}
	}

	private I18n(String keyPrefix, String localName) {
		if (keyPrefix != null) {
			fullKeyPrefix = keyPrefix + ".";
			int index = keyPrefix.length();
			bundleName = fullKeyPrefix + localName;
			// Example for class de.x.Foo and name messages: this tries de.x.Foo.messages, then
			// de.x.messages, then de.messages. If the bundle is found at de.x.messages, index
			// points at the dot before Foo, so smallKeyPrefix becomes "Foo.". If it is found on
			// the first try, smallKeyPrefix becomes empty, so keys are looked up bare first.
			while(true) {
				try {
					defaultBundle = ResourceBundle.getBundle(bundleName);
					break;
				}catch(MissingResourceException mre) {
					// The search stops before reaching a prefix without a dot, so the name alone
					// is left to the fallback below.
					if ((index = keyPrefix.lastIndexOf('.', index-1)) > 0)
						bundleName = keyPrefix.substring(0, index + 1) + localName;
					else
						break;
				}
			}
			if (defaultBundle != null) {
				smallKeyPrefix = fullKeyPrefix.substring(index + 1);
			} // else will be handled below
		} else
			fullKeyPrefix = "";
		// Fallback: the bare bundle name, then the same name under de.obvetec.i18n. If both are
		// missing, the second exception is logged and the first is rethrown. smallKeyPrefix is
		// null here, so only full keys are used.
		if (defaultBundle == null) {
			try {
				defaultBundle = ResourceBundle.getBundle(localName);
				bundleName = localName;
			}catch(MissingResourceException mre) {
				bundleName = DEFAULT_BUNDLE_PREFIX + localName;
				try {
					defaultBundle = ResourceBundle.getBundle(bundleName);
				}catch(MissingResourceException mre2) {
					logger.error(mre2.getMessage(), mre2);
					throw mre;
				}
			}
			smallKeyPrefix = null;
		}
	}

	private I18n(File bundleFile) {
		// The absolute path without .properties acts as the bundle name; with fullKeyPrefix null,
		// keys are used unchanged.
		bundleName = Strings.removeSuffix(bundleFile.getAbsolutePath(), ReloadingFileResourceLoader.PROPERTIES_SUFFIX);
		defaultBundle = ReloadingFileResourceLoader.getReloadingFileBundle(bundleName, Locale.getDefault());
		this.bundleFile = bundleFile;
		smallKeyPrefix = null;
		fullKeyPrefix = null;
	}

	@Override
	public  int hashCode() {
		return bundleName.hashCode();
	}

	@Override
	public  boolean equals(Object obj) {
		// File-based instances compare by file only and name-based ones by bundle name; a
		// file-based instance never equals a name-based one.
		if (obj instanceof I18n) {
			I18n other = (I18n)obj;
			if (bundleFile != null)
				return bundleFile.equals(other.bundleFile);
			else if (other.bundleFile == null)
				return bundleName.equals(other.bundleName);
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getName() + '@' + bundleName;
	}

	private String fullKey(String key) {
		if (fullKeyPrefix == null)
			return key;
		return fullKeyPrefix + key;
	}

	private String smallKey(String key) {
		return smallKeyPrefix + key;
	}

	public Message message(String key, Object... parameters) {
		return new Message(this, key, parameters);
	}

	private ResourceBundle getBundle(Locale locale) {
		if (bundleFile != null)
			return ReloadingFileResourceLoader.getReloadingFileBundle(bundleName, locale);
		return ResourceBundle.getBundle(bundleName, locale);
	}

	String getString(Locale locale, String key) {
		// A null locale uses the bundle loaded at construction time with the default locale;
		// otherwise the bundle is looked up on each call.
		return getStringFromBundle(locale == null? defaultBundle : getBundle(locale), key, locale, false);
	}

	String getStringOrKey(Locale locale, String key) {
		return getStringFromBundle(locale == null? defaultBundle : getBundle(locale), key, locale, true);
	}

	private String getStringFromBundle(ResourceBundle bundle, String key, Locale locale, boolean ignoreUndefined) {
		// Lookup order is the short key relative to the bundle's package, then the full key, then
		// the fallback instance if one is set. Without a fallback, getStringOrKey yields the key
		// itself. getString instead logs and returns the full key wrapped in ##, e.g.
		// ##de.x.Foo.title##.
		if (smallKeyPrefix != null) {
			try {
				return bundle.getString(smallKey(key));
			} catch (MissingResourceException mre) {
				// proceed to full key
			}

		}
		try {
			return bundle.getString(fullKey(key));
		} catch (MissingResourceException mre) {
			if (fallbackI18n != null) {
				if (ignoreUndefined)
					return fallbackI18n.getStringOrKey(locale, key);
				return fallbackI18n.getString(locale, key);
			} else if (ignoreUndefined)
				return key;

			ErrorLogger.logError(mre.getMessage(), mre);
			return "##" + fullKey(key) + "##";
		}
	}
}
