/*
 * Holds a bundle, a key and arguments, and looks up the text only when rendered, so each call can
 * choose a locale.
 */
package de.obvetec.i18n;

import java.text.MessageFormat;
import java.util.Locale;

public class Message {
	private final I18n i18n;
	private final String key;
	private final Object[] parameters;

	Message(I18n i18n, String key, Object... parameters) {
		this.i18n = i18n;
		this.key = key;
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		return toString(null);
	}

	public String toString(Locale locale) {
		return toString(locale, false);
	}

	public String toString(Locale locale, boolean keyIfUnavailable) {
		String str = keyIfUnavailable?	i18n.getStringOrKey(locale, key): i18n.getString(locale, key);
		// MessageFormat runs only when there are arguments, so text without arguments is returned
		// as stored, with quotes and braces left untouched.
		if (parameters == null || parameters.length == 0)
			return str;
		return MessageFormat.format(str, parameters);
	}

}
