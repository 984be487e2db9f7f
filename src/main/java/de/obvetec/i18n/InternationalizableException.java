/*
 * Exceptions whose message can be rendered for a given locale.
 */
package de.obvetec.i18n;

import java.util.Locale;

public interface InternationalizableException {
	String getMessage(Locale locale);
	Message getI18nMessage();
	boolean hasI18nMessage();
}
