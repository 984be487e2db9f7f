package de.obvetec.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * An {@link InputStream} which detects a Byte Order Mark (BOM) within the first 4
 * bytes of a wrapped input data and resolves the character encoding.<br><br>
 *
 * A UTF-8 BOM is skipped when reading. All other bytes of the detection buffer,
 * including a UTF-16 BOM, are forwarded to the caller.
 * 
 */
public class BOMDetectingInputStream extends FilterInputStream {

	/**
	 * 
	 * The first 4 bytes of the stream, needed for detection
	 */
	private byte[] detectionBuffer = null;
	/**
	 * 
	 * The read position within the detection buffer.<br>
	 * <code>-1</code> if all bytes of the detection buffer have been consumed.
	 */
	private int bufferPosition = 0;
	
	/**
	 * 
	 * The detection buffer for BOM at the time of calling
	 * {@link #mark(int)}, if any
	 */
	private byte[] markedBuffer = null;
	/**
	 * 
	 * The buffer position for BOM at the time of calling
	 * {@link #mark(int)}
	 */
	private int markedBufferPosition = 0;

	/**
	 * 
	 * The character encoding name resolved from the BOM, if any
	 */
	private String detectedEncoding = null;
	
	
	/**
	 * 
	 * Creates a new BOM lookup {@link InputStream} which detects the character encoding.
	 * 
	 * @param in the wrapped input stream
	 */
	protected BOMDetectingInputStream(InputStream in) {
		// The null check can only follow the super call, so a null stream is rejected right after
		// it has been stored.
		super(in);
		
		if (in == null)
			throw new NullPointerException("no input stream specified");
	}
	
	
	/**
	 * 
	 * Returns the character encoding as stated in the BOM.
	 * 
	 * @return detected encoding, <code>null</code> if none was found
	 * @throws IOException on read error
	 */
	public String getDetectedEncoding() throws IOException {
		// Detection reads up to 4 bytes from the wrapped stream; they stay buffered and are still
		// returned by the read methods. Without a BOM the field stays null, but later calls do not
		// read again because the buffer is already set.
		if (detectedEncoding == null) {
			fillDetectionBuffer();
		}
		
		return detectedEncoding;
	}
	
	/**
	 * Returns the character encoding as stated in the BOM.
	 * 
	 * @param fallbackEncoding the fallback if no BOM has been found
	 * @return detected encoding or the fallback if none was found
	 * @throws IOException on read error
	 */
	public String getDetectedEncoding(String fallbackEncoding) throws IOException {
		String encoding = getDetectedEncoding();
		if (encoding == null)
			return fallbackEncoding;
		return encoding;
	}
	
	
	/**
	 * 
	 * Reads a single byte of data
	 * 
	 * @see FilterInputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (bufferPosition < 0) // detection buffer already consumed
			return super.read();
		
		// from here read the remaining bytes of the detection buffer
		fillDetectionBuffer();
		if (bufferPosition < 0) // nothing buffered after a BOM
			return super.read();
		// Example: input EF BB BF 41 42 sets the position to 3, so the first read returns 0x41 and
		// position 4 ends buffer reads.
		byte result = detectionBuffer[bufferPosition++];
		if (bufferPosition == detectionBuffer.length) // all bytes from buffer were read
			bufferPosition = -1; // disable buffer read
		
		// Masking keeps bytes 0x80 to 0xFF in the range 128..255, so they are never confused with
		// the -1 end marker.
		return result & 0xFF; // return the byte as unsigned int
	}
	
	/**
	 * 
	 * Reads a buffered block of bytes
	 * 
	 * @see #read()
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (bufferPosition < 0) // detection buffer already consumed
			return super.read(b, off, len);
		
		fillDetectionBuffer();
		if (bufferPosition < 0) // nothing buffered after a BOM
			return super.read(b, off, len);
		// A call never mixes buffered and wrapped bytes. With position 3 of 4 and len 1024 it
		// returns 1, and the next call reads the wrapped stream.
		len = Math.min(len, detectionBuffer.length - bufferPosition); // only read from buffer...next read gets called
		System.arraycopy(detectionBuffer, bufferPosition, b, off, len);
		bufferPosition += len;
		if (bufferPosition == detectionBuffer.length) // all bytes from buffer were read
			bufferPosition = -1; // disable buffer read
		
		return len;
	}
	
	/** 
	 * 
	 * Skips bytes but considers BOM detection
	 * 
	 * @see #read()
	 */
	@Override
	public long skip(long n) throws IOException {
		if (bufferPosition < 0) // detection buffer already consumed
			return super.skip(n);
		
		fillDetectionBuffer();
		
		long bufferSkipped = Math.min(n, detectionBuffer.length - bufferPosition); 
		bufferPosition += bufferSkipped; // skip buffer until end...reset position to -1
		if (bufferPosition == detectionBuffer.length) // all bytes from buffer were read
			bufferPosition = -1; // disable buffer read
		n -= bufferSkipped;
		
		// The wrapped stream is only skipped when the buffer could not cover n.
		if (n == 0)
			return bufferSkipped; // return buffered parts; finished
		
		return super.skip(n) + bufferSkipped; // invoke original skipping and add the skipped buffer data
	}
	
	/**
	 * 
	 * Returns the available amount of bytes before blocking I/O.
	 * 
	 * @see #read()
	 */
	@Override
	public int available() throws IOException {
		if (bufferPosition < 0) // no buffer bytes left
			return super.available();
		
		fillDetectionBuffer();
		int availableInBuffer = (detectionBuffer.length - bufferPosition); // bytes remaining within buffer 
		return super.available() + availableInBuffer; // wrapped stream bytes before it blocks + remaining buffer bytes
	}
	
	
	/**
	 * 
	 * Marks the resetable position for the stream
	 * 
	 * @param readlimit the maximum amount of bytes to keep
	 * @see InputStream#mark(int)
	 */
	@Override
	public void mark(int readlimit) {
		// Before detection the saved values are null and 0. Reset then drops the buffer, and the
		// next read fills it again from the rewound wrapped stream.
		markedBuffer = detectionBuffer;
		markedBufferPosition = bufferPosition;
		super.mark(readlimit);
	}
	
	/**
	 * 
	 * Resets the stream and the detection buffer state to the marked position.
	 * 
	 * @see InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		detectionBuffer = markedBuffer;
		bufferPosition = markedBufferPosition;
		super.reset();
	}
	
	
	/**
	 * Fills the buffer at most once and sets the encoding and start position from it. It reads
	 * through super so the bytes come from the wrapped stream, and loops because a single read may
	 * return fewer bytes than requested.
	 */
	private void fillDetectionBuffer() throws IOException {
		if (detectionBuffer != null)
			return; // buffer already allocated
		
		detectionBuffer = new byte[4];
		for (int i = 0; i < detectionBuffer.length;) {
			int read = super.read(
					detectionBuffer, 
					i, 
					detectionBuffer.length - i);
			// On EOF the buffer shrinks to the bytes actually read, e.g. a 2 byte stream yields a
			// buffer of length 2, so the length checks below stay within range.
			if (read < 0) {
				// EOF : Shrink buffer
				byte[] tmpBuffer = detectionBuffer;
				detectionBuffer = new byte[i];
				System.arraycopy(tmpBuffer, 0, detectionBuffer, 0, i);
				break;
			}
			i += read;
		}
		
		// UTF-8 BOM is skipped, both UTF-16 byte orders are reported as UTF-16
		if (detectionBuffer.length >= 3 &&
			detectionBuffer[0] == (byte) 0xEF && 
			detectionBuffer[1] == (byte) 0xBB && 
			detectionBuffer[2] == (byte) 0xBF) {
			detectedEncoding = "UTF-8";
			bufferPosition = 3; // skip BOM
		}
		else if (detectionBuffer.length >= 2 &&
				detectionBuffer[0] == (byte) 0xFE && 
				detectionBuffer[1] == (byte) 0xFF) {
			// The position stays 0 so the UTF-16 BOM reaches the caller; a UTF-16 decoder uses it
			// to choose the byte order.
			detectedEncoding = "UTF-16";
		}
		else if (detectionBuffer.length >= 2 &&
				detectionBuffer[0] == (byte) 0xFF && 
				detectionBuffer[1] == (byte) 0xFE) {
			detectedEncoding = "UTF-16";
		}
		if (bufferPosition == detectionBuffer.length) // empty stream or a lone UTF-8 BOM
			bufferPosition = -1; // disable buffer read
	}
	
	
}
