/*
 * Tests a properties reader that turns dotted keys into nested groups, loads files from the class
 * path by relative or absolute name, and can watch a file for changes on a background thread. The
 * static helpers let the reload tests rewrite a file in the test class-path directory and then
 * wait for the watcher's callbacks. Each reload test stops its thread and deletes its file in a
 * finally block.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class PropertiesFileTest {

    /**
     * Directory of the compiled test classes, worked out once; the reload tests write there so the
     * loaders find the files under a leading-slash name.
     */
    static final Path DIR = classPathDir();

    /**
     * Turns the code-source URL into a Path; any failure becomes an IllegalStateException, so the
     * class fails to initialize.
     */
    static Path classPathDir() {
        try {
            return Path.of(PropertiesFileTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** writes beside and moves, so a check thread never reads half a file; the time differs from the last write */
    static void write(Path file, String text, long lastModified) throws Exception {
        Path tmp = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), text);
        tmp.toFile().setLastModified(lastModified);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Sleeps in 20 ms steps until the list has at least size entries or 10 seconds pass; it never
     * fails by itself, so a timeout shows up as the next assertion failing.
     */
    static void await(List<?> list, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; list.size() < size && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    void groupsAndSubGroups() throws Exception {
        PropertiesFile file = new PropertiesFile("PropertiesFileTest.properties");
        PropertiesGroup a = file.getPropertiesGroup("a");
        // Group a holds x directly and y and z through subgroups b and b.c; getEntries lists only
        // the direct key, while getAllPropertyNames counts all three.
        assertEquals("1", a.get("x"));
        assertEquals("2", a.getPropertiesGroup("b").get("y"));
        assertEquals("3", a.getPropertiesGroup("b").getPropertiesGroup("c").get("z"));
        assertEquals(Set.of("b"), a.getAllSubGroupNames());
        assertEquals(Set.of(Map.entry("x", "1")), a.getEntries());
        assertEquals(3, a.getAllPropertyNames().size());
        // The key list keeps the file's order, for example a.x before top, rather than sorting.
        assertEquals(List.of("a.x", "a.b.y", "a.b.c.z", "top", "n", "long.key"), file.getKeyList());
        assertFalse(file.exceptionOccured());
    }

    @Test
    void valuesDefaultsAndTypes() throws Exception {
        // A null group name gives the root group, from which dotted keys such as long.key can
        // still be read whole.
        PropertiesGroup all = new PropertiesFile("/de/obvetec/util/PropertiesFileTest.properties").getPropertiesGroup(null);
        assertEquals("ab", all.get("long.key"));
        assertEquals("d", all.get("missing", "d"));
        assertEquals("t", all.get("top", "d"));
        // getIgnoreCase matches X to x, and an absent key gives null.
        assertEquals("1", all.getPropertiesGroup("a").getIgnoreCase("X"));
        assertNull(all.getIgnoreCase("nothing"));
        AtomicInteger parsed = new AtomicInteger();
        PropertiesGroup.TypedPropertyParser<Integer> parser = v -> {
            parsed.incrementAndGet();
            return Integer.valueOf(v);
        };
        // The second getTyped call returns 42 with the parser count still at 1, so a parsed value
        // is kept after the first read; an absent key gives the default 7.
        assertEquals(42, all.getTyped("n", 0, parser));
        assertEquals(42, all.getTyped("n", 0, parser));
        assertEquals(1, parsed.get(), "kept");
        assertEquals(7, all.getTyped("none", 7, parser));
        assertTrue(all.getPropertiesGroup("nope").isEmpty());

        // A missing resource yields an empty root group and a null key list instead of an
        // exception.
        PropertiesFile missing = new PropertiesFile("/no/such.properties");
        assertTrue(missing.getPropertiesGroup(null).isEmpty());
        assertNull(missing.getKeyList());

        Properties properties = new Properties();
        properties.setProperty("g.k", "v");
        properties.setProperty("h.i.j", "w");
        // getMainGroups groups by the first key segment; addAll then merges h's subgroup i into g
        // while g keeps its own k.
        Map<String, PropertiesGroup> main = PropertiesFile.getMainGroups(properties);
        assertEquals(Set.of("g", "h"), main.keySet());
        assertEquals("w", main.get("h").getPropertiesGroup("i").get("j"));
        PropertiesGroup g = main.get("g");
        g.addAll(main.get("h"));
        assertEquals(Set.of("i"), g.getAllSubGroupNames());
        assertEquals("v", g.get("k"));
    }

    @Test
    void reloadsChangedFileWithCallbackAndHook() throws Exception {
        Path path = DIR.resolve("PropertiesFileTest-reload.properties");
        List<String> reloads = new CopyOnWriteArrayList<>();
        long time = System.currentTimeMillis() - 10000;
        write(path, "a.x=1\na.b.y=2\nn=1\n", time);
        // The overridden reload records n at each reload; the second argument 50 goes with the
        // reload thread that the finally block stops.
        PropertiesFile file = new PropertiesFile("/PropertiesFileTest-reload.properties", 50) {
            protected void reload() {
                reloads.add(getProperty("n"));
            }
        };
        try {
            // The groups are fetched before the rewrite, so the later checks show that existing
            // group objects see the new values without a fresh lookup.
            PropertiesGroup a = file.getPropertiesGroup("a");
            PropertiesGroup b = a.getPropertiesGroup("b");
            PropertiesGroup root = file.getPropertiesGroup(null);
            // Reading n as 1 here makes the later read show that a kept typed value is replaced
            // after the reload.
            assertEquals(1, root.getTyped("n", 0, Integer::parseInt));
            write(path, "a.x=9\na.b.y=8\nn=2\n", time + 2000);
            await(reloads, 1);
            // Exactly one reload happened, and by the time reload ran, getProperty already
            // returned the new value.
            assertEquals(List.of("2"), reloads);
            assertEquals("9", a.get("x"));
            assertEquals("8", b.get("y"));
            assertEquals(2, root.getTyped("n", 0, Integer::parseInt));
            assertEquals(Set.of("a"), root.getAllSubGroupNames());
        } finally {
            file.stopReloadThread();
            Files.deleteIfExists(path);
        }
    }

    @Test
    void resourceLoaderCallbacks() throws Exception {
        // A period of 0 gives no loader at all.
        assertNull(ResourceLoader.createReloadingResourceLoader(0));
        ResourceLoader loader = ResourceLoader.createReloadingResourceLoader(50);
        Path path = DIR.resolve("PropertiesFileTest-loader.properties");
        List<String> calls = new CopyOnWriteArrayList<>();
        try {
            // Before the file exists, asking for the stream throws FileNotFoundException.
            assertThrows(FileNotFoundException.class, () -> loader.getResourceAsStream("/PropertiesFileTest-loader.properties"));
            loader.addCallback("/PropertiesFileTest-loader.properties", new ResourceLoader.ResourceNotFoundCallback() {
                public void hasChanged(String name) {
                    calls.add("changed " + name);
                }

                public void notFound(String name, FileNotFoundException e) {
                    // Records only the first not-found report, so repeated reports while the file
                    // is missing do not change the expected list.
                    if (calls.isEmpty()) calls.add("not found " + name);
                }
            });
            await(calls, 1);
            // A second callback for the same name implements the stream variant; "wrong call"
            // never appears, so only hasChanged with the stream is called for it.
            loader.addCallback("/PropertiesFileTest-loader.properties", new ResourceLoader.ReloadableResourceCallback() {
                public void hasChanged(String name) {
                    calls.add("wrong call");
                }

                public void hasChanged(String name, InputStream in) {
                    calls.add("stream " + new BufferedReader(new InputStreamReader(in)).lines().findFirst().get());
                }
            });
            write(path, "k=v", System.currentTimeMillis());
            await(calls, 3);
            // Expected order: one not-found report, then, once the file appears, the name-only
            // change for the first callback and the first line of the stream for the second.
            assertEquals(List.of("not found /PropertiesFileTest-loader.properties",
                    "changed /PropertiesFileTest-loader.properties", "stream k=v"), calls);
        } finally {
            loader.interruptCheckThread();
            Files.deleteIfExists(path);
        }
    }
}
