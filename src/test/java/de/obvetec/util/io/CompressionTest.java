/*
 * Checks that Compression.gunzip gives back exactly what Compression.gzip packed, also for empty
 * data, and that gunzip throws IOException for input without a gzip header or cut short.
 */
package de.obvetec.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CompressionTest {

    @Test
    void gunzipGivesBackWhatGzipPacked() throws IOException {
        byte[] data = "hello hello hello ".repeat(100).getBytes();
        byte[] packed = Compression.gzip(data);
        // The text is 18 bytes repeated 100 times, 1800 bytes in all, so requiring less than 450
        // packed bytes shows that the repetition was really compressed.
        assertTrue(packed.length < data.length / 4);
        // 0x1f and 0x8b are the gzip magic bytes; masking with 0xff turns the signed byte into
        // 0..255, so 0x8b compares as 139 and not as a negative number.
        assertEquals(0x1f, packed[0] & 0xff);
        assertEquals(0x8b, packed[1] & 0xff);
        assertArrayEquals(data, Compression.gunzip(packed));
    }

    @Test
    void emptyDataAndBrokenInput() throws IOException {
        assertEquals(0, Compression.gunzip(Compression.gzip(new byte[0])).length);
        assertThrows(IOException.class, () -> Compression.gunzip("no gzip".getBytes()));
        byte[] cut = Compression.gzip("some text to cut".getBytes());
        // The gzip trailer holds 8 bytes (CRC32 and input length), so dropping the last 6 leaves a
        // truncated stream that gunzip must reject.
        assertThrows(IOException.class, () -> Compression.gunzip(java.util.Arrays.copyOf(cut, cut.length - 6)));
    }
}
