/*
 * Narrows the generic pool contract to pools that lend char arrays.
 */
package de.obvetec.util.xml.xinclude;

@SuppressWarnings("javadoc")
interface CharArrayPool extends Pool<char[]> {}
