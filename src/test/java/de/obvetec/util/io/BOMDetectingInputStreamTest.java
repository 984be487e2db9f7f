/*
 * Tests a stream wrapper that reads the first bytes to find a byte order mark, reports the
 * encoding, drops a UTF-8 mark but passes UTF-16 marks on, and still serves the bytes read ahead
 * through read, skip, available and mark/reset. Streams shorter than the look-ahead, empty or
 * holding only a mark must end cleanly.
 */
package de.obvetec.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BOMDetectingInputStreamTest {

    /**
     * A UTF-8 byte order mark followed by ABC, as the detection assertions show.
     */
    private static final byte[] UTF8 = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'A', 'B', 'C' };

    private static BOMDetectingInputStream stream(byte[] bytes) {
        // Each stream wraps a BufferedInputStream and is made as an anonymous subclass.
        return new BOMDetectingInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes))) {};
    }

    @Test
    void detectsAndSkipsTheUtf8Bom() throws IOException {
        BOMDetectingInputStream in = stream(UTF8);
        assertEquals("UTF-8", in.getDetectedEncoding());
        assertEquals("ABC", new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    void utf16BomsAreReportedAndPassedOn() throws IOException {
        for (String charset : new String[] { "UTF-16BE", "UTF-16LE" }) {
            // The UTF-16 mark is reported as plain UTF-16 and left in the data, and decoding the
            // bytes as UTF-16 yields "hi".
            byte[] bytes = "\uFEFFhi".getBytes(charset);
            BOMDetectingInputStream in = stream(bytes);
            assertEquals("UTF-16", in.getDetectedEncoding("ISO-8859-1"));
            assertArrayEquals(bytes, in.readAllBytes());
            assertEquals("hi", new String(bytes, "UTF-16"));
        }
    }

    @Test
    void withoutBomNothingIsDetectedAndAllBytesCome() throws IOException {
        BOMDetectingInputStream in = stream("plain".getBytes());
        assertNull(in.getDetectedEncoding());
        // With no mark found, the default argument is returned.
        assertEquals("ISO-8859-1", in.getDetectedEncoding("ISO-8859-1"));
        assertEquals("plain", new String(in.readAllBytes()));

        // shorter than the detection buffer, byte by byte
        in = stream(new byte[] { (byte) 0xFE, 'x' });
        assertNull(in.getDetectedEncoding());
        // The bytes read ahead for detection come back unchanged and in order.
        assertEquals(0xFE, in.read());
        assertEquals('x', in.read());
        assertEquals(-1, in.read());
    }

    @Test
    void readSkipAndAvailableAfterTheBom() throws IOException {
        BOMDetectingInputStream in = stream(UTF8);
        // The three mark bytes are not counted.
        assertEquals(3, in.available());
        assertEquals('A', in.read());
        assertEquals('B', in.read());
        in = stream(UTF8);
        // one byte from the detection buffer, one from the wrapped stream
        assertEquals(2, in.skip(2));
        assertEquals('C', in.read());
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
    }

    @Test
    void markAndResetBeforeAndInsideTheDetectionBuffer() throws IOException {
        BOMDetectingInputStream in = stream(UTF8);
        assertTrue(in.markSupported());
        // Marking before any read and resetting goes back to 'A', the first byte after the mark,
        // and the detected encoding stays UTF-8.
        in.mark(16);
        assertEquals('A', in.read());
        assertEquals('B', in.read());
        in.reset();
        assertEquals("UTF-8", in.getDetectedEncoding());
        in.mark(16);
        assertEquals('A', in.read());
        assertEquals('B', in.read());
        in.reset();
        byte[] rest = new byte[8];
        // After the reset one byte comes from the look-ahead buffer and the next read takes the
        // other two from the wrapped stream.
        assertEquals(1, in.read(rest, 0, 8));
        assertEquals(2, in.read(rest, 1, 7));
        assertEquals("ABC", new String(rest, 0, 3));
    }

    @Test
    void emptyStreamAndLoneBomEndAtOnce() throws IOException {
        assertEquals(-1, stream(new byte[0]).read());
        BOMDetectingInputStream in = stream(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
        assertEquals("UTF-8", in.getDetectedEncoding());
        // A stream holding only the mark reports UTF-8 and then ends at once.
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }
}
