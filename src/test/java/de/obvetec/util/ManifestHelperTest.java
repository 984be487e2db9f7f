/*
 * Tests the manifest helper in two ways: through its command-line main, whose output is captured
 * and parsed back into a Manifest, and through its static readers for the manifests of classes,
 * packages and jars. run and print call main by reflection on a given Class, so the same steps
 * work for a copy of the helper loaded by a separate class loader. print always keeps the output
 * in printed, even when main throws. The conflict tests build small jars in a temp directory whose
 * manifests require versions of one another's packages.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestHelperTest {

    /**
     * Output of the last main call, set in finally, so a test can inspect it after an expected
     * exception.
     */
    private String printed;

    /** Runs main of that ManifestHelper class and reads what it printed, also kept in {@link #printed}, as a manifest. */
    private Manifest run(Class<?> helper, String... args) throws Throwable {
        print(helper, args);
        return new Manifest(new ByteArrayInputStream(printed.getBytes(StandardCharsets.UTF_8)));
    }

    private void print(Class<?> helper, String... args) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // UTF-8 is used both here and when decoding, so the printed manifest reads back the way it
        // was written.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            // The cast to Object passes args as the one String[] parameter instead of spreading it
            // as varargs.
            helper.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever main throws; the cause is rethrown so assertThrows sees
            // the original exception type.
            throw e.getCause();
        } finally {
            System.setOut(out);
            printed = bytes.toString("UTF-8");
        }
    }

    private Manifest run(String... args) throws Throwable {
        return run(ManifestHelper.class, args);
    }

    private String print(String... args) throws Throwable {
        print(ManifestHelper.class, args);
        return printed.trim();
    }

    @Test
    void printsVersionsAndWritesAManifest() throws Throwable {
        // -i prints the implementation version and -s the specification version of a package on
        // the test class path.
        assertEquals("1.1.1", print("-i", "javax.activation"));
        assertEquals("1.1", print("-s", "javax.activation"));
        // -t sets the title, -r the revision and -v the version; the package names that follow get
        // sections whose required versions are read back below.
        Manifest mf = run("-t", "T", "-r", "42", "-v", "2.0", "javax.activation", "org.slf4j");
        Attributes main = mf.getMainAttributes();
        assertEquals("T", main.getValue("Implementation-Title"));
        assertEquals("2.0", ManifestHelper.getImplementationVersion(mf));
        assertEquals("42", ManifestHelper.getImplementationRevision(mf));
        // Build-Date must have the form yyyy-MM-dd HH:mm.
        assertTrue(main.getValue("Build-Date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("1.1.1", ManifestHelper.getRequiredImplementationVersion(mf, "javax.activation"));
        assertEquals("1.5.6", ManifestHelper.getRequiredImplementationVersion(mf, "org.slf4j"));
    }

    @Test
    void aVersionOnlyInItsJarsSectionIsNoConflict() throws Throwable {
        // log4j's jar names its Implementation-Version only in the section for org.apache.log4j
        Manifest mf = run("-c", "-v", "2.0", "de.obvetec.util", "org.apache.log4j");
        // With -c the run must succeed and write a section for both packages.
        assertEquals(Set.of("de.obvetec.util", "org.apache.log4j"), mf.getEntries().keySet());
    }

    @Test
    void optionRules() throws Throwable {
        // With -s and -i together the implementation version is printed, the same as with -i
        // alone.
        assertEquals("1.1.1", print("-s", "-i", "javax.activation"));
        // An unknown package prints the text null instead of failing.
        assertEquals("null", print("-i", "no.such.pkg"));
        // -i without a package name is rejected.
        assertThrows(IllegalArgumentException.class, () -> print("-i"));
        // A bare first argument is taken as the version, and no title or revision is written.
        Manifest mf = run("3.1", "javax.activation");
        assertEquals("3.1", ManifestHelper.getImplementationVersion(mf));
        assertNull(ManifestHelper.getImplementationRevision(mf));
        assertNull(ManifestHelper.getAttributeValue(mf, "Implementation-Title"));
        assertEquals(Set.of("javax.activation"), mf.getEntries().keySet());
    }

    @Test
    void readsTheManifestOfADependencysJar() {
        Manifest log4j = ManifestHelper.getManifest(Logger.class);
        // log4j's jar has its version as Bundle-Version and in its package section, not as a main
        // Implementation-Version.
        assertEquals("1.2.17", ManifestHelper.getAttributeValue(log4j, "Bundle-Version"));
        assertNull(ManifestHelper.getImplementationVersion(log4j));
        assertEquals("1.2.17", ManifestHelper.getRequiredImplementationVersion(log4j, "org.apache.log4j"));
        assertNull(ManifestHelper.getRequiredImplementationVersion(log4j, "javax.activation"));
        Manifest activation = ManifestHelper.getManifest(javax.activation.DataHandler.class.getPackage());
        assertEquals("1.1", ManifestHelper.getSpecificationVersion(activation));
        assertEquals("1.1.1", ManifestHelper.getImplementationVersion(activation));
        // Unknown package names and null manifests give null instead of throwing.
        assertNull(ManifestHelper.getManifest("no.such.pkg"));
        assertNull(ManifestHelper.getImplementationVersion(null));
        assertNull(ManifestHelper.getRequiredSpecificationVersion(null, "x"));
    }

    @Test
    void readsTheManifestBesideAClassesDirectory(@TempDir Path tmp) throws Exception {
        // The space in the directory name, which the location URL percent-encodes, must not stop
        // the manifest beside the classes from being found.
        Path root = tmp.resolve("a b");
        Path classFile = root.resolve("de/obvetec/util/Pair.class");
        Files.createDirectories(classFile.getParent());
        try (InputStream in = Pair.class.getResourceAsStream("Pair.class")) {
            Files.copy(in, classFile);
        }
        // With a null parent the class cannot come from the test class path, so its location is
        // this temp directory.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {root.toUri().toURL()}, null)) {
            Class<?> pair = loader.loadClass(Pair.class.getName());
            // With no META-INF/MANIFEST.MF under the classes root there is no manifest.
            assertNull(ManifestHelper.getManifest(pair));
            Files.createDirectories(root.resolve("META-INF"));
            Files.write(root.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 7.7\n".getBytes());
            assertEquals("7.7", ManifestHelper.getImplementationVersion(ManifestHelper.getManifest(pair)));
        }
    }

    @Test
    void conflictsWithWhatAPackagesManifestRequires(@TempDir Path tmp) throws Throwable {
        // The separate loader sees only the helper's classes, log4j and three generated jars:
        // p.app requires p.lib 2.0 at revision 7 and p.old 1.0, while p.lib has revision 6 and
        // p.old is version 0.9.
        URL[] path = {ManifestHelper.class.getProtectionDomain().getCodeSource().getLocation(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation(),
                jar(tmp, "p/app", "Implementation-Version: 1.0\n\nName: p.lib\nImplementation-Version: 2.0\n"
                        + "Implementation-Revision: 7\n\nName: p.old\nImplementation-Version: 1.0\n"),
                jar(tmp, "p/lib", "Implementation-Version: 2.0\nImplementation-Revision: 6\n"),
                jar(tmp, "p/old", "Implementation-Version: 0.9\n")};
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(path, null)) {
            Thread.currentThread().setContextClassLoader(loader); // its own log4j configures itself through it
            Class<?> helper = loader.loadClass(ManifestHelper.class.getName());
            // a revision conflict alone throws only with -e
            Manifest mf = run(helper, "-c", "1", "p.app", "p.lib");
            // The conflict is stored as an attribute in the section of the package it concerns.
            assertEquals("p.app uses version 7", mf.getAttributes("p.lib").getValue("Revision-Conflict"));
            assertNull(mf.getAttributes("p.lib").getValue("Version-Conflict"));
            // -e makes the revision conflict fatal, yet the manifest is printed before the
            // exception, as printed shows.
            String msg = assertThrows(IllegalStateException.class, () -> print(helper, "-c", "-e", "1", "p.app", "p.lib")).getMessage();
            assertTrue(msg.startsWith("Revision conflicts:"), msg);
            assertTrue(printed.contains("Revision-Conflict: p.app uses version 7"), printed);

            // Without -c the version conflict is only recorded; with -c the same call throws.
            mf = run(helper, "1", "p.app", "p.old");
            assertEquals("p.app uses version 1.0", mf.getAttributes("p.old").getValue("Version-Conflict"));
            msg = assertThrows(IllegalStateException.class, () -> print(helper, "-c", "1", "p.app", "p.old")).getMessage();
            assertTrue(msg.startsWith("Version conflicts:\n\np.app uses a newer version of p.old"), msg);
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    private static URL jar(Path dir, String pkg, String manifest) throws IOException {
        // Slashes become underscores, so each package gets its own flat jar name.
        Path jar = dir.resolve(pkg.replace('/', '_') + ".jar");
        // The required Manifest-Version header is put in front of each given text.
        Manifest mf = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes(StandardCharsets.UTF_8)));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
            // The only entry is a directory for the package path.
            out.putNextEntry(new JarEntry(pkg + "/"));
        }
        return jar.toUri().toURL();
    }

    @Test
    void checkVersionsComparesNumbersThenSuffixes() {
        Map<String, Attributes> entries = new HashMap<>();
        Attributes lib = new Attributes();
        entries.put("lib", lib);
        // A null second version is no conflict, and nothing is recorded.
        assertNull(ManifestHelper.checkVersions("1.2", null, "lib", "app", "Version", entries));
        // These two strings count as equal despite the leading blank and the _ in place of -, so
        // lib stays empty.
        assertNull(ManifestHelper.checkVersions("1.2.3-SNAPSHOT", " 1.2.3_SNAPSHOT", "lib", "app", "Version", entries));
        assertTrue(lib.isEmpty());
        // Parts compare as numbers, so 10 is newer than 2; the message says which side is newer
        // and lib's section records the app's version.
        assertTrue(ManifestHelper.checkVersions("1.2", "1.10", "lib", "app", "Version", entries)
                .startsWith("app uses a newer version of lib"));
        assertEquals("app uses version 1.10", lib.getValue("Version-Conflict"));
        // 1.2.0 counts as newer than 1.2, so the app's 1.2 is older; the kind argument picks the
        // attribute name, here Revision-Conflict.
        assertTrue(ManifestHelper.checkVersions("1.2.0", "1.2", "lib", "app", "Revision", entries)
                .startsWith("app uses an older version of lib"));
        assertEquals("app uses version 1.2", lib.getValue("Revision-Conflict"));
        // Equal numbers with different suffixes still conflict, and the same attribute is
        // overwritten, which leaves lib with two attributes.
        assertTrue(ManifestHelper.checkVersions("1.2-rc1", "1.2", "lib", "app", "Version", entries)
                .startsWith("version suffixes are not equal"));
        assertEquals("app uses version 1.2", lib.getValue("Version-Conflict"));
        // A package with no entry of its own still reports a conflict; there is just no section to
        // record it in.
        assertNotNull(ManifestHelper.checkVersions("2", "1", "other", "app", "Version", entries));
        assertEquals(2, lib.size());
    }
}
