/*
 * Checks SplittingInputStream, which presents a wrapped stream as a run of chunks of a fixed byte
 * count: reads and skips stop at each chunk boundary, close() moves on to the next chunk, and the
 * wrapped stream is closed once, either when its data runs out or on finalClose(). The Source
 * helper counts how often the wrapped stream is closed, so each test can check that count.
 */
package de.obvetec.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SplittingInputStreamTest {

    /** counts how often the wrapped stream is closed */
    static class Source extends ByteArrayInputStream {
        /**
         * Incremented by every close() call; the tests expect 1 once the stream has ended and 0
         * while chunks remain.
         */
        int closed;

        Source(String text) {
            super(text.getBytes());
        }

        @Override
        public void close() {
            closed++;
        }
    }

    /**
     * Reads chunk after chunk until isFinished(): each readAllBytes stops at the current chunk's
     * end, and the following close() steps to the next chunk rather than ending the whole stream.
     */
    private static List<String> chunks(SplittingInputStream in) throws IOException {
        List<String> chunks = new ArrayList<>();
        while (!in.isFinished()) {
            chunks.add(new String(in.readAllBytes()));
            in.close();
        }
        return chunks;
    }

    @Test
    void readsChunksAndClosesTheSourceAtItsEnd() throws IOException {
        Source source = new Source("abcdefghij");
        SplittingInputStream in = new SplittingInputStream(source, 4);
        // Ten bytes with a chunk size of 4 give two full chunks of 4 and a last chunk of the 2
        // remaining bytes.
        assertEquals(List.of("abcd", "efgh", "ij"), chunks(in));
        assertTrue(in.isClosed());
        // The source was closed exactly once, when its data ran out; the extra close() and
        // finalClose() on the finished stream must not close it again.
        assertEquals(1, source.closed);
        in.close();
        in.finalClose();
        assertEquals(1, source.closed);
    }

    @Test
    void chunkBoundaries() throws IOException {
        // a source ending on a boundary gives an empty last chunk
        assertEquals(List.of("abcd", "efgh", ""), chunks(new SplittingInputStream(new Source("abcdefgh"), 4)));

        Source source = new Source("abcdefghij");
        SplittingInputStream in = new SplittingInputStream(source, 4);
        StringBuilder chunk = new StringBuilder();
        // read() returns -1 after 4 bytes although the source still holds 6, because the first
        // chunk ends there.
        for (int c; (c = in.read()) >= 0;) {
            chunk.append((char) c);
        }
        assertEquals("abcd", chunk.toString());
        assertEquals(0, in.available());
        assertEquals(-1, in.read(new byte[8], 0, 8));
        // Closing after a full chunk only moves on: the source stays open, and available() now
        // reports the 4 bytes of the next chunk out of the 6 left.
        in.close();
        assertFalse(in.isClosed());
        assertEquals(0, source.closed);
        assertEquals(4, in.available());
        byte[] buffer = new byte[8];
        assertEquals(3, in.read(buffer, 0, 3));
        // Only 1 byte of the chunk is left after 3, so the read returns 1 although 5 were asked
        // for.
        assertEquals(1, in.read(buffer, 3, 5));
        assertEquals("efgh", new String(buffer, 0, 4));
    }

    @Test
    void skipCountsTowardTheChunk() throws IOException {
        SplittingInputStream in = new SplittingInputStream(new Source("abcdefghij"), 4);
        // Skipped bytes use up the chunk, so 3 skipped from "abcd" leave only "d" to read.
        assertEquals(3, in.skip(3));
        assertEquals("d", new String(in.readAllBytes()));
        in.close();
        // In the second chunk skip(10) stops at the boundary after 4 bytes, leaving nothing to
        // read, and the next close() moves on to "ij".
        assertEquals(4, in.skip(10));
        assertEquals(0, in.readAllBytes().length);
        in.close();
        assertEquals("ij", new String(in.readAllBytes()));
    }

    @Test
    void finalCloseEndsEarly() throws IOException {
        Source source = new Source("abcdefghij");
        SplittingInputStream in = new SplittingInputStream(source, 4);
        in.read();
        assertFalse(in.markSupported());
        // finalClose() in the middle of the first chunk ends the whole stream at once and closes
        // the source.
        in.finalClose();
        assertTrue(in.isClosed());
        assertTrue(in.isFinished());
        assertEquals(1, source.closed);
    }
}
