/*
 * Base for checked exceptions that can carry a Message instead of plain text. When a Message is
 * set, both getMessage variants render it; otherwise they return the ordinary message.
 */
package de.obvetec.i18n;

import java.util.Locale;

public abstract class InternationalizedException extends Exception implements InternationalizableException {

	private Message message;

	protected InternationalizedException() {
		super();
	}

	protected InternationalizedException(String message) {
		super(message);
	}

	protected InternationalizedException(Throwable cause) {
		super(cause);
	}

	protected InternationalizedException(String message, Throwable cause) {
		super(message, cause);
	}

	protected InternationalizedException(Message message) {
		super();
		this.message = message;
	}

	protected InternationalizedException(Message message, Throwable cause) {
		super(cause);
		this.message = message;
	}

	public Message getI18nMessage() {
		return message;
	}

	@Override
	public final boolean hasI18nMessage() {
		return message != null;
	}

	@Override
	public String getMessage() {
		return message != null? message.toString() : super.getMessage();
	}

	@Override
	public String getMessage(Locale locale) {
		// A null locale passes through to Message, which then uses the default bundle.
		return message != null? message.toString(locale) : super.getMessage();
	}

	/**
	 * Works for any Throwable: only those implementing InternationalizableException receive the
	 * locale, and all others return their plain message.
	 */
	public static String getMessage(Throwable throwable, Locale locale) {
		if (throwable instanceof InternationalizableException)
			return ((InternationalizableException)throwable).getMessage(locale);
		return throwable.getMessage();
	}
}
