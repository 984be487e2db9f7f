package de.obvetec.util.io;

import de.obvetec.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * Compress data
 *
 */
public class Compression {

	/**
	 * @param data the uncompressed data
	 * @return compressed data
	 * @throws IOException if compression fails
	 */
	public static byte[] gzip(byte[] data) throws IOException {
		// Initial capacities are only size hints; the output grows as needed.
		ByteArrayOutputStream gzipBytes = new ByteArrayOutputStream(data.length / 4);
		GZIPOutputStream gzipOut = new GZIPOutputStream(gzipBytes);
		// The gzip trailer is written only when gzipOut is finished, so the bytes are taken after
		// the copy has closed it.
		Streams.copyAndClose(new ByteArrayInputStream(data), gzipOut);
		return gzipBytes.toByteArray();
	}

	/**
	 * @param data the compressed data
	 * @return uncompressed data
	 * @throws IOException if decompression fails
	 */
	public static byte[] gunzip(byte[] data) throws IOException {
		ByteArrayOutputStream gunzipBytes = new ByteArrayOutputStream(data.length * 2);
		GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(data));
		Streams.copyAndClose(gzipIn, gunzipBytes);
		return gunzipBytes.toByteArray();
	}
	
}
