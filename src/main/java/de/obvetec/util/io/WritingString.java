package de.obvetec.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * 
 * Writes string data by a call from end user
 *
 */
public interface WritingString {
	
	/**
	 * 
	 * Writes the string which should be output to
	 * the specified writer.
	 * 
	 * @param out the output writer
	 * @throws IOException on output error
	 */
	void writeTo(Writer out) throws IOException;
	
}
