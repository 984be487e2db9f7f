/*
 * Tests the checked and unchecked exception bases, which carry either a localisable Message or
 * plain text. Small subclasses give access to both constructor forms, and one message built from
 * I18nTest's bundle drives the checks. getMessage(Locale) renders that message per locale, plain
 * getMessage equals the Message's toString, and the static getMessage(Throwable, Locale) also
 * accepts throwables of other types.
 */
package de.obvetec.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class InternationalizedExceptionTest {
	/**
	 * Exposes both constructor forms of the base class: a Message with a cause, and plain text.
	 */
	static class Checked extends InternationalizedException {
		Checked(Message message, Throwable cause) { super(message, cause); }
		Checked(String message) { super(message); }
	}

	static class Unchecked extends InternationalizedRuntimeException {
		Unchecked(Message message) { super(message); }
		Unchecked(String message, Throwable cause) { super(message, cause); }
	}

	private final Message message = I18n.getInstance(I18nTest.class).message("hello", "Eve", 1);

	@Test
	void messageInLocale() {
		Checked e = new Checked(message, null);
		assertEquals("Hallo Eve, 1 neu", e.getMessage(Locale.GERMAN));
		// Locale.ROOT finds no German text, so the base English text appears.
		assertEquals("Hello Eve, 1 new", InternationalizedException.getMessage(e, Locale.ROOT));
	}

	@Test
	void withAndWithoutMessage() {
		Throwable cause = new IllegalStateException("plain cause");
		Checked e = new Checked(message, cause);
		assertTrue(e.hasI18nMessage());
		assertSame(cause, e.getCause());
		assertEquals(message.toString(), e.getMessage());
		Checked plain = new Checked("plain");
		assertFalse(plain.hasI18nMessage());
		assertEquals("plain", plain.getMessage(Locale.GERMAN));
		// For an ordinary exception, the static helper returns its plain message.
		assertEquals("plain cause", InternationalizedException.getMessage(cause, Locale.GERMAN));
	}

	@Test
	void runtimeException() {
		Unchecked e = new Unchecked(message);
		assertEquals("Hallo Eve, 1 neu", e.getMessage(Locale.GERMAN));
		assertEquals("Hello Eve, 1 new", InternationalizedException.getMessage(e, Locale.ROOT));
		assertEquals(message.toString(), e.getMessage());
		Unchecked plain = new Unchecked("text", null);
		assertFalse(plain.hasI18nMessage());
		assertEquals("text", plain.getMessage(Locale.GERMAN));
	}
}
