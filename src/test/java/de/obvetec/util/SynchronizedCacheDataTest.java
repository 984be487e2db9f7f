/*
 * Tests a holder that builds its value lazily through an overridable initData: a null result is
 * not kept, so the next getData asks again, while the non-null "v2" is kept, as the final count of
 * two calls shows.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SynchronizedCacheDataTest {

	@Test
	void initDataRunsOnceAndAgainAfterNull() {
		final AtomicInteger calls = new AtomicInteger();
		final SynchronizedCacheData<String> data = new SynchronizedCacheData<String>() {
			@Override
			protected String initData() {
				// the first call gives null, so the second getData has to ask again
				return calls.incrementAndGet() == 1 ? null : "v" + calls.get();
			}
		};
		assertNull(data.getData());
		assertEquals("v2", data.getData());
		assertEquals("v2", data.getData());
		assertEquals(2, calls.get());
	}
}
