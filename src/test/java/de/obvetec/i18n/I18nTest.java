/*
 * Tests I18n, which finds message bundles for a class, for a named "package#name" bundle or for a
 * properties file, and formats a keyed message with parameters into a chosen locale. A missing key
 * renders as the class-qualified key between double hash marks, or as the bare key when the second
 * toString argument is true. File bundles follow edits, added locale files and deleted ones. The
 * default locale is pinned to English for the whole class and restored afterwards.
 */
package de.obvetec.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I18nTest {
	/**
	 * Holds the default locale from before the tests so that restoreLocale can put it back.
	 */
	private static Locale saved;

	// ResourceBundle falls back to the default locale before the base file: pin it
	@BeforeAll
	static void pinLocale() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
	}

	@AfterAll
	static void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	void classBundleMessage() {
		assertEquals("Hallo Bob, 3 neu", I18n.getInstance(I18nTest.class).message("hello", "Bob", 3).toString(Locale.GERMAN));
	}

	@Test
	void localeFallsBackToBaseFile() {
		I18n i18n = I18n.getInstance(I18nTest.class);
		// No French text is found, so the lookup falls back to the base file's English text.
		assertEquals("Hello Bob, 3 new", i18n.message("hello", "Bob", 3).toString(Locale.FRENCH));
		assertEquals("by full key", i18n.message("full").toString(Locale.GERMAN));
	}

	@Test
	void keysParametersAndMissingKeys() {
		I18n i18n = I18n.getInstance(I18nTest.class);
		// The quote and raw keys show that an apostrophe reaches the output both with and without
		// parameters.
		assertEquals("It's x", i18n.message("quote", "x").toString(Locale.ENGLISH));
		assertEquals("It's raw", i18n.message("raw").toString(Locale.ENGLISH));
		assertEquals("##de.obvetec.i18n.I18nTest.nokey##", i18n.message("nokey").toString(Locale.ENGLISH));
		assertEquals("nokey", i18n.message("nokey").toString(Locale.ENGLISH, true));
		assertEquals("by full key", i18n.message("full").toString(Locale.ENGLISH, true));
	}

	@Test
	void namedBundlesAndPackageFallback() {
		// two packages up: the key is relative to de.obvetec.i18n
		assertEquals("deep", I18n.getInstance("de.obvetec.i18n.x.y#messages").message("deep").toString(Locale.ENGLISH));
		// found only under de.obvetec.i18n by its bare name: full keys
		assertEquals("by name", I18n.getInstance("nopkg#i18ntest").message("k").toString(Locale.ENGLISH));
		// An unknown bundle name fails at getInstance already, not at the first message.
		assertThrows(MissingResourceException.class, () -> I18n.getInstance(I18nTest.class, "nosuch"));
	}

	/**
	 * Sets an explicit modification time, so each rewrite carries a timestamp that is later by a
	 * known amount however fast the test runs.
	 */
	private static void write(Path file, String text, long modified) throws Exception {
		Files.writeString(file, text);
		assertTrue(file.toFile().setLastModified(modified));
	}

	@Test
	void fileBundleFollowsEdits(@TempDir Path dir) throws Exception {
		// The rewrite below is stamped 2000 ms later than this.
		write(dir.resolve("msgs.properties"), "greet=Hello {0}\n", 1_000_000_000_000L);
		write(dir.resolve("msgs_de.properties"), "greet=Hallo {0}\n", 1_000_000_000_000L);
		// Although the instance is given the base file itself, the German lookup still reads
		// msgs_de.properties beside it.
		I18n i18n = I18n.getInstance(dir.resolve("msgs.properties").toFile());
		assertEquals("Hallo Ann", i18n.message("greet", "Ann").toString(Locale.GERMAN));
		write(dir.resolve("msgs_de.properties"), "greet=Servus {0}\n", 1_000_000_002_000L);
		assertEquals("Servus Ann", i18n.message("greet", "Ann").toString(Locale.GERMAN));
	}

	@Test
	void fileBundleLocaleFiles(@TempDir Path dir) throws Exception {
		write(dir.resolve("msgs.properties"), "greet=Hello {0}\nbase=base only\n", 1_000_000_000_000L);
		write(dir.resolve("msgs_de.properties"), "greet=Hallo {0}\n", 1_000_000_000_000L);
		// Here the bundle is named by its path without the .properties extension.
		File file = dir.resolve("msgs").toFile();
		I18n i18n = I18n.getInstance(file);
		assertEquals("base only", i18n.message("base").toString(Locale.GERMAN));
		assertEquals("Hello Ann", i18n.message("greet", "Ann").toString(Locale.FRENCH));
		assertEquals("##nokey##", i18n.message("nokey").toString(Locale.GERMAN));
		// A locale file created after the first lookup is used on the next call. Deleting
		// msgs_de.properties afterwards sends German back to the base text.
		write(dir.resolve("msgs_fr.properties"), "greet=Salut {0}\n", 1_000_000_002_000L);
		assertEquals("Salut Ann", i18n.message("greet", "Ann").toString(Locale.FRENCH));
		Files.delete(dir.resolve("msgs_de.properties"));
		assertEquals("Hello Ann", i18n.message("greet", "Ann").toString(Locale.GERMAN));
	}
}
