package de.obvetec.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Reads only parts from a wrapped {@link InputStream}.<br>
 * The {@link #close()} method only starts the next chunk until the end of
 * the wrapped stream has been reached, so the wrapped {@link InputStream}
 * can not be closed in an early state. 
 * Use {@link #finalClose()} if you want the wrapped {@link InputStream} 
 * to get closed.
 *
 */
public class SplittingInputStream extends FilterInputStream {

	private long offset = 0;
	private long splitSize;
	private long currentRead = 0;
	
	private boolean doFinalClose = false;
	private boolean closeDone = false;
	
	/**
	 * splitSize is the chunk length in bytes; currentRead counts the bytes handed out in the
	 * current chunk.
	 */
	public SplittingInputStream(InputStream in, long splitSize) {
		super(in);
		this.splitSize = splitSize;
	}
	
	
	@Override
	public int available() throws IOException {
		int available = super.available();
		// Clamps to the rest of the chunk: splitSize 100, currentRead 90 and 50 bytes available
		// gives 10.
		if (available + currentRead > splitSize)
			return (int) (splitSize - currentRead); // update to max available
		else 
			return available;
	}
	
	
	@Override
	public int read() throws IOException {
		// Returning -1 here ends only the chunk; close() resets the count to start the next one.
		if (currentRead >= splitSize)
			return -1; // chunk end reached
		
		int read = super.read();
		// The real end of the wrapped stream makes the next close() actually close it.
		if (read < 0)
			doFinalClose = true;
		else
			currentRead += 1;
		return read;
	}
	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (currentRead + len > splitSize) {
			// Example: splitSize 100, currentRead 98 and len 10 reads at most 2 bytes.
			len = (int) (splitSize - currentRead);
			if (len == 0)
				return -1; // chunk end reached
		}
		
		int read = super.read(b, off, len);
		if (read < 0)
			doFinalClose = true;
		else
			currentRead += read;
		return read;
	}
	
	
	@Override
	public long skip(long n) throws IOException {
		if (currentRead + n > splitSize)
			n = splitSize - currentRead;
		
		n = super.skip(n);
		currentRead += n; // skipped bytes belong to the chunk, as read ones do
		return n;
	}
	
	
	/**
	 * 
	 * Starts the next chunk; closes the wrapped stream only once its end
	 * has been reached or {@link #finalClose()} was called
	 */
	@Override
	public void close() throws IOException {
		if (doFinalClose) {
			// closeDone keeps the wrapped stream from being closed twice.
			if (!closeDone)	
				super.close();
			closeDone = true;
		}
		else
			currentRead = 0; // Chunk finished
	}
	
	
	@Override
	public boolean markSupported() {
		return false;
	}
	
	
	/**
	 * 
	 * Explicitly closes the wrapped {@link InputStream}.<br>
	 * {@link #close()} and following calls will actually close the stream
	 * 
	 * @throws IOException
	 */
	public void finalClose() throws IOException {
		if (!closeDone) {
			doFinalClose = true;
			close();
		}
	}
	
	
	/**
	 * 
	 * Return whether the wrapped {@link InputStream} has been fully
	 * read by previous read calls
	 * 
	 * @return whether end of stream has been reached
	 */
	public boolean isFinished() {
		return doFinalClose;
	}
	
	
	/**
	 * 
	 * Returns <code>true</code> if the wrapped {@link InputStream} has 
	 * been closed.
	 * 
	 * @return true if the wrapped stream has been closed
	 */
	public boolean isClosed() {
		return closeDone;
	}
	
	
}
