/*
 * Tests the named id generators kept in a static registry shared by all tests. A generator is
 * registered under a name with either a last id or an initializer, fetched again by name, and
 * removed. Because the registry outlives each test, the after-each hook removes every name used
 * here, so initGenerator cannot fail on a name a previous test left behind. The tests check that
 * ids continue after the last id, that a validator skips rejected ids, and that the int accessor
 * refuses values past Integer.MAX_VALUE.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IdGeneratorTest {

    @AfterEach
    void removeGenerators() {
        // Removal runs even after a failed test, and removing an absent name is allowed, since
        // removeGenerator just returns null for it.
        for (String name : new String[] {"t.orders", "t.validated", "t.overflow"}) IdGenerator.removeGenerator(name);
    }

    @Test
    void namedGeneratorContinuesAfterLastId() {
        IdGenerator generator = IdGenerator.initGenerator("t.orders", 10);
        assertEquals(11, generator.getNextId());
        assertEquals(12, IdGenerator.getInstance("t.orders").getNextId());
        assertEquals(13, generator.getNextIntId());
    }

    @Test
    void initializerIsAskedOnceAndValidatorSkipsTakenIds() {
        AtomicInteger asked = new AtomicInteger();
        Set<Long> taken = Set.of(21L, 22L, 24L);
        // The initializer supplies last id 20 and the validator rejects 21, 22 and 24, so the ids
        // run 23, 25, 26, while the counter shows the initializer ran once over three calls.
        IdGenerator generator = IdGenerator.initGenerator("t.validated", () -> { asked.incrementAndGet(); return 20; },
                id -> !taken.contains(id));
        assertEquals(23, generator.getNextId());
        assertEquals(25, generator.getNextId());
        assertEquals(26, generator.getNextId());
        assertEquals(1, asked.get());
    }

    @Test
    void getNextIntIdThrowsPastIntRangeUntilLastIdIsLowered() {
        IdGenerator generator = IdGenerator.initGenerator("t.overflow", Integer.MAX_VALUE - 1);
        assertEquals(Integer.MAX_VALUE, generator.getNextIntId());
        // Each refused call still uses up an id: MAX_VALUE+1 and MAX_VALUE+2 go to the two
        // throwing calls, so getNextId then returns MAX_VALUE+3.
        assertThrows(IllegalStateException.class, generator::getNextIntId);
        assertThrows(IllegalStateException.class, generator::getNextIntId);
        assertEquals(Integer.MAX_VALUE + 3L, generator.getNextId());
        // Lowering the last id brings the counter back into int range, so the next int id is 6.
        generator.setLastId(5);
        assertEquals(6, generator.getNextIntId());
    }

    @Test
    void duplicateUnknownRemovedAndReinitializedNames() {
        IdGenerator first = IdGenerator.initGenerator("t.orders", 1);
        // A second init for a registered name throws and leaves the first generator and its
        // counter in place, which then yields 2.
        assertThrows(IllegalStateException.class, () -> IdGenerator.initGenerator("t.orders", 50));
        assertEquals(2, IdGenerator.getInstance("t.orders").getNextId());
        assertSame(first, IdGenerator.removeGenerator("t.orders"));
        assertNull(IdGenerator.removeGenerator("t.orders"));
        assertThrows(IllegalStateException.class, () -> IdGenerator.getInstance("t.orders"));
        IdGenerator second = IdGenerator.initGenerator("t.orders", 100);
        assertSame(second, IdGenerator.getInstance("t.orders"));
        assertEquals(101, second.getNextId());
        // The removed generator keeps its own counter and returns 3 after its name was taken by a
        // new generator starting at 100.
        assertEquals(3, first.getNextId());
    }
}
