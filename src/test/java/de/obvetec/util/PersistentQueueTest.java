/*
 * Tests a queue that writes each added item to its own file in a directory, named by a number, and
 * that a second instance over the same directory can read back. Each test adds and pops items on a
 * fresh temporary directory, then checks the pop order and the file names left on disk. The second
 * constructor argument varies between tests, from 1 to 20.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentQueueTest {

    /**
     * JUnit gives each test its own empty directory, so the file-name checks see only files that
     * the test wrote.
     */
    @TempDir
    File dir;

    /**
     * Pops until hasMoreItems is false and returns the items in pop order; the empty-directory
     * check after draining shows that popping also removes each item's file.
     */
    private static List<Object> drain(PersistentQueue queue) throws Exception {
        List<Object> items = new ArrayList<>();
        while (queue.hasMoreItems()) {
            items.add(queue.popItem());
        }
        return items;
    }

    @Test
    void reopenedQueueResumesInOrder() throws Exception {
        PersistentQueue queue = new PersistentQueue(dir, 2);
        for (int i = 1; i <= 5; i++) {
            queue.addItem("item" + i);
        }
        // Popping item1 before reopening means the reopened queue must skip it, and item6, added
        // after a pop, must still come last.
        assertEquals("item1", queue.popItem());
        queue.addItem("item6");

        // A second instance reads the same directory and gives the remaining order; once it is
        // drained, no file is left.
        assertEquals(List.of("item2", "item3", "item4", "item5", "item6"), drain(new PersistentQueue(dir, 2)));
        assertEquals(0, dir.list().length);
    }

    @Test
    void headStaysUntilPoppedAndEmptyQueueGivesNull() throws Exception {
        PersistentQueue queue = new PersistentQueue(dir, 1);
        assertFalse(queue.hasMoreItems());
        // On an empty queue both getItem and popItem return null rather than throwing.
        assertNull(queue.getItem());
        assertNull(queue.popItem());
        queue.addItem("a");
        queue.addItem("b");
        // getItem only peeks: two calls return the same head, and the later drain still yields
        // both items.
        assertEquals("a", queue.getItem());
        assertEquals("a", queue.getItem());
        assertEquals(List.of("a", "b"), drain(queue));
        // ids restart at 1 once drained
        queue.addItem("c");
        // After the drain, adding c writes file "1", so numbering starts again at 1 instead of
        // going on to 3.
        assertArrayEquals(new String[] { "1" }, dir.list());
    }

    @Test
    void reopeningSortsIdsNumericallyAndLoadsDiskOnlyItems() throws Exception {
        PersistentQueue queue = new PersistentQueue(dir, 20);
        List<Object> expected = new ArrayList<>();
        // Twelve items make names up to two digits, so reading them back in string order would put
        // 10 and 11 before 2; the exact list checks numeric order.
        for (int i = 0; i < 12; i++) {
            queue.addItem(i);
            expected.add(i);
        }
        // Reopened with 3 against the 12 stored items, then one more is added, which must come
        // after all the stored ones.
        PersistentQueue reopened = new PersistentQueue(dir, 3);
        reopened.addItem(12);
        expected.add(12);
        assertEquals(expected, drain(reopened));
    }

    @Test
    void itemThatCannotBeWrittenLeavesNoFile() throws Exception {
        PersistentQueue queue = new PersistentQueue(dir, 1);
        // A plain Object cannot be serialized, and the later check that only file "1" exists shows
        // the failed add left no file and did not use up number 1.
        assertThrows(NotSerializableException.class, () -> queue.addItem(new Object()));
        queue.addItem("a");
        assertArrayEquals(new String[] { "1" }, dir.list());
        assertEquals(List.of("a"), drain(new PersistentQueue(dir, 1)));
    }

    @Test
    void missingItemFilesFailThePop() throws Exception {
        PersistentQueue queue = new PersistentQueue(dir, 1);
        queue.addItem("a");
        queue.addItem("b");
        // Removing the second item's file makes the next pop fail, even though the head's own file
        // is still there.
        assertTrue(new File(dir, "2").delete());
        RuntimeException e = assertThrows(RuntimeException.class, queue::popItem);
        assertTrue(e.getMessage().startsWith("Cannot find persistent item"), e.getMessage());

        // A new instance over the same directory, after c is added and file "1" removed, fails the
        // pop with a message naming c.
        queue = new PersistentQueue(dir, 1);
        queue.addItem("c");
        assertTrue(new File(dir, "1").delete());
        e = assertThrows(RuntimeException.class, queue::popItem);
        assertTrue(e.getMessage().startsWith("Couldn't delete item c"), e.getMessage());
    }
}
