/*
 * Unchecked counterpart of InternationalizedException with the same rule. A Message that is set is
 * rendered by both getMessage methods; otherwise the plain message text is returned.
 */
package de.obvetec.i18n;

import java.util.Locale;

public abstract class InternationalizedRuntimeException extends RuntimeException implements InternationalizableException {

	private Message message;

	protected InternationalizedRuntimeException() {
		super();
	}

	protected InternationalizedRuntimeException(Throwable cause) {
		super(cause);
	}

	protected InternationalizedRuntimeException(String message) {
		super(message);
	}

	protected InternationalizedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	protected InternationalizedRuntimeException(Message message) {
		super();
		this.message = message;
	}

	protected InternationalizedRuntimeException(Message message, Throwable cause) {
		super(cause);
		this.message = message;
	}

	public final boolean hasI18nMessage() {
		return message != null;
	}

	public Message getI18nMessage() {
		return message;
	}

	@Override
	public String getMessage() {
		return message != null? message.toString() : super.getMessage();
	}

	@Override
	public String getMessage(Locale locale) {
		// The locale only matters when a Message is set; otherwise the plain text is returned as
		// given.
		return message != null? message.toString(locale) : super.getMessage();
	}
}
