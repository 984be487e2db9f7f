package de.obvetec.util.xml;

import de.obvetec.util.Base64;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lombok.SneakyThrows;

/**
 * XML Writer which wraps XMLStreamWriter to provide most important (known) functionality of it and adds {@link #newLine()} and
 * {@link #doNotIndent()} methods for better structure of the document in source code view, further adds some functionality like
 * {@link #xmlEncode(String, String)} and {@link #writeAsBase64(InputStream)}<br/>
 * <br/>
 * <em><b>Detailed functional description:</b></em><br/>
 * <ul>
 * <li>
 * Relying on the java {@link XMLStreamWriter} it automatically writes more or less correct XML documents (in terms of standard
 * conditions, no XML Schema conditions).</li>
 * <li>
 * It's possible to use this as a generic XML writer or as a XML fragments and XMLDSig writer. In fragment mode there is a blind
 * root element added. This is much more convenient than to use a {@link XMLStreamWriter} to create them. For XMLDSig there's a
 * flag {@link #doNotIndent()} available to assert parts of the XMLDSig to not be indented to sign them very easily.</li>
 * </ul>
 * 
 */
public class XMLWriter {
    private static final ErrorLogger logger = ErrorLogger.getLogger(XMLWriter.class);

    /**
     * One factory is created per class and shared by every writer instance.
     */
    private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();

    private final XMLStreamWriter xmlWriter;
    private final OutputStream outStream;
    private final String writerEncoding;
    /**
     * The indent state is shared with copies made by the copy constructor, so depth stays
     * consistent when writing switches between them.
     */
    private final IndentState indentState;
    private boolean xmlFragmentsAllowed = false;

    /**
     * depth counts the elements opened through this writer. doIndent is set after element calls
     * and cleared after character data, so whitespace is never added inside text content.
     */
    static class IndentState {
        private int depth = 0;
        private String insertion = "\t";
        private boolean doIndent = false;
    }

    /**
     * Shallow copy constructor, enables element context switches
     * 
     * @param xmlWriter
     *            context of XML writer to be copied
     */
    XMLWriter(XMLWriter xmlWriter) {
        // The copy shares the stream writer, the output stream and the indent state.
        // xmlFragmentsAllowed is not copied and stays false, so close() on a copy does not touch
        // the blind root.
        this.xmlWriter = xmlWriter.xmlWriter;
        this.writerEncoding = xmlWriter.writerEncoding;
        this.outStream = xmlWriter.outStream;
        this.indentState = xmlWriter.indentState;
    }

    /**
     * Creates an XML writer for the given output stream.
     * 
     * @param outStream
     *            the XML output stream for writing
     * @throws XMLStreamException
     *             when the underlying XMLStreamWriter system fails
     */
    public XMLWriter(OutputStream outStream) throws XMLStreamException {
        this(outStream, null, false);
    }

    /**
     * Creates an XML writer for the given output stream and encoding.
     * 
     * @param outStream
     *            the XML output stream for writing
     * @param encoding
     *            can be specified to encode the characters written using this encoding
     * @throws XMLStreamException
     *             when the underlying XMLStreamWriter system fails
     */
    public XMLWriter(OutputStream outStream, String encoding) throws XMLStreamException {
        this(outStream, encoding, false);
    }

    /**
     * Constructor which allows to write XML fragments to be consumed.
     * 
     * @param outStream
     *            the XML output stream for writing
     * @param encoding
     *            can be specified to encode the characters written using this encoding
     * @param xmlFragmentsAllowed
     *            set this true if you want to write fragments of XML without a defined root element.
     * @throws XMLStreamException
     *             when the underlying XMLStreamWriter system fails
     */
    public XMLWriter(OutputStream outStream, String encoding, boolean xmlFragmentsAllowed) throws XMLStreamException {
        // In fragment mode the filter starts inactive, so the blind root tag is written but its
        // bytes are discarded.
        if (xmlFragmentsAllowed) {
            outStream = new BlindRootFilterStream(outStream);
            this.xmlFragmentsAllowed = xmlFragmentsAllowed;
        }

        // A null encoding leaves the choice of encoding to the factory's default.
        this.xmlWriter = encoding == null ? factory.createXMLStreamWriter(outStream) : factory.createXMLStreamWriter(outStream,
                encoding);
        this.writerEncoding = encoding;
        this.outStream = outStream;

        this.indentState = new IndentState();

        // Order matters here. writeCharacters("") forces the pending start tag to be completed,
        // and flush pushes "<root>" into the still inactive filter. Only then is the filter
        // opened, so no root tag appears in the output.
        if (xmlFragmentsAllowed) {
            // start blind root element
            xmlWriter.writeStartElement(BlindRootFilterStream.BLIND_ROOT);
            xmlWriter.writeCharacters("");
            xmlWriter.flush();

            ((BlindRootFilterStream) outStream).active = true;
        }

    }

    /**
     * @param dtd
     *            DTD content as String
     * @throws XMLStreamException
     *             passed thru from underlying XMLStreamWriter
     */
    public void writeDTD(final String dtd) throws XMLStreamException {
        // The empty text completes any pending start tag before the DTD is written and turns off
        // indentation.
        writeCharacters("");
        xmlWriter.writeDTD(dtd);
    }

    private void newLine() throws XMLStreamException {
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Only after an element call does this write a newline and one insertion per depth level. For
     * example, depth 2 gives "\n\t\t".
     */
    private void indent() throws XMLStreamException {
        if (indentState.doIndent) {
            newLine();

            for (int i = 0; i < indentState.depth; i++) {
                xmlWriter.writeCharacters(indentState.insertion);
            }
        }
    }

    /**
     * By calling this method you tell the current and any next invocation of a method which puts XML characters to the output
     * that indendation mechanism is completely disabled. A new indentation is unlocked with the next call to
     * <br/>
     * {@link #writeEmptyElement(String)} or <br/>
     * {@link #writeStartElement(String)} <br/>
     * {@link #writeEndElement()} <br/>
     */
    public void doNotIndent() {
        indentState.doIndent = false;
    }

    /**
     * Writes a start of a XML 1.0 document, correct encoding is set automatically according to the available information
     * 
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeStartDocument() throws XMLStreamException {
        this.xmlWriter.writeStartDocument();
    }

    /**
     * Writes a start of a XML document
     * 
     * @param encoding
     *            a String to indicate an encoding specified at the beginning of the document (no encoding will be written, when
     *            this is null)
     * @param version
     *            the XML version being used
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        // With only a version, the version is written on its own. With neither encoding nor
        // version, the writer's default declaration is used.
        if (encoding != null) {
            this.xmlWriter.writeStartDocument(encoding, version);

        } else {
            if (version == null) {
                this.xmlWriter.writeStartDocument();

            } else {
                this.xmlWriter.writeStartDocument(version);
            }
        }
    }

    /**
     * Writes the end of an XML document, all non-ending elements will be closed.
     * 
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeEndDocument() throws XMLStreamException {
        this.xmlWriter.writeEndDocument();
    }

    /**
     * Writes out an empty element
     * 
     * @param name
     *            localName should be well-formed UTF-8
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeEmptyElement(String name) throws XMLStreamException {
        indent();
        this.xmlWriter.writeEmptyElement(name);
        indentState.doIndent = true;
    }

    /**
     * Writes the start for an element
     * 
     * @param name
     *            localName for an element
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeStartElement(String name) throws XMLStreamException {
        // Indentation happens before depth++, so the start tag lines up with its siblings. Its
        // children then get one more level.
        indent();
        indentState.depth++;
        this.xmlWriter.writeStartElement(name);
        indentState.doIndent = true;
    }

    /**
     * Writes the end for an element
     * 
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeEndElement() throws XMLStreamException {
        // depth is decremented before indenting, so the end tag lines up with its start tag. For
        // example, "\n\t<a>" is closed by "\n\t</a>".
        indentState.depth--;
        indent();

        this.xmlWriter.writeEndElement();
        indentState.doIndent = true;
    }

    /**
     * Write an attribute for an element
     * 
     * @param name
     *            the local name of the attribute
     * @param value
     *            a non-null value, null is replaced by the empty string
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeAttribute(String name, String value) throws XMLStreamException {
        // A null value is replaced because an attribute is always written, even when the value is
        // empty.
        if (value == null) {
            value = "";
        }
        this.xmlWriter.writeAttribute(name, value);
    }

    /**
     * Writes a simple element
     * 
     * @param name
     *            localName for an element
     * @param content
     *            content to write, may be empty string or null
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeSimpleElement(String name, String content) throws XMLStreamException {

        // With null content the end tag goes on its own indented line. With "" it follows the
        // start tag directly, because writeCharacters clears doIndent.
        writeStartElement(name);
        if (content != null) {
            writeCharacters(content);
        }
        writeEndElement();
    }

    /**
     * Writes characters and disables indentation until the next element call
     * 
     * @param string
     *            characters to write, one may want to close the indentation mechanism by calling {@link #doNotIndent()}
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeCharacters(String string) throws XMLStreamException {
        if (string != null) {
            this.xmlWriter.writeCharacters(string);
        }
        // doIndent is cleared even for null input, so the next end tag does not add whitespace
        // after the text.
        indentState.doIndent = false;
    }

    /**
     * Writes unescaped characters directly to the output stream, without indentation
     * 
     * @param string
     *            characters to write, one may want to close the indentation mechanism by calling {@link #doNotIndent()}
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeCharactersUnescaped(String string) throws XMLStreamException {
        // The empty text completes any pending start tag. flush then moves buffered writer output
        // to outStream, so the raw bytes that follow land after it and not before.
        if (string != null) {
            writeCharacters("");
            xmlWriter.flush();

            byte[] strBytes = null;

            // If no encoding was given, or the encoding is unsupported (only logged), the bytes
            // fall back to UTF-8, the stream writer's default.
            if (writerEncoding != null) {
                try {
                    strBytes = string.getBytes(writerEncoding);

                } catch (UnsupportedEncodingException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (strBytes == null) {
                strBytes = string.getBytes(StandardCharsets.UTF_8);
            }

            try {
                outStream.write(strBytes);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // IOException is wrapped so that callers only deal with XMLStreamException.
                throw new XMLStreamException(e);
            }
        }

        indentState.doIndent = false;
    }

    /**
     * Writes a comment, if you want to align your comment with your code, please execute a command like
     * <code>myXMLWriter.writeCharacters("");</code> before writing a comment.
     * @param comment
     *            the data that will be written
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeComment(String comment) throws XMLStreamException {
        // Indentation state is neither used nor changed here.
        this.xmlWriter.writeComment(comment);
    }

    /**
     * Writes an XML 1.0 entity reference
     * 
     * @param string
     *            the name of the entity (without free whitespace!)
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeEntityRef(String string) throws XMLStreamException {
        if (string != null) {
            this.xmlWriter.writeEntityRef(string);
        }
        indentState.doIndent = false;
    }

    /**
     * Writes a CDATA section to the output
     * 
     * @param data
     *            the data that will be written
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void writeCData(String data) throws XMLStreamException {
        this.xmlWriter.writeCData(data);
        indentState.doIndent = false;
    }

    /**
     * Frees any resources occupied
     * 
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void close() throws XMLStreamException {
        // Completes any pending start tag and flushes before the filter is toggled. Otherwise
        // buffered content could be discarded along with the blind end tag.
        xmlWriter.writeCharacters("");
        xmlWriter.flush();

        // The filter is closed so "</root>" is swallowed, then reopened so anything written while
        // closing still reaches the stream.
        if (xmlFragmentsAllowed) {
            // close blind root element
            ((BlindRootFilterStream) outStream).active = false;
            xmlWriter.writeEndElement();
            xmlWriter.flush();

            ((BlindRootFilterStream) outStream).active = true;
        }
        this.xmlWriter.close();

        // Failures while closing the stream are only logged at debug level and never thrown.
        try {
            outStream.close();

        } catch (Throwable e) {
            logger.debug(e.getMessage());
        }
    }

    /**
     * Flushes any written events to the output stream.
     * 
     * @throws XMLStreamException
     *             passthru from underlying XMLStreamWriter
     */
    public void flush() throws XMLStreamException {
        this.xmlWriter.flush();
    }

    /**
     * Writes the encoded input stream as base 64 encoded characters into the current element.
     * 
     * @param inputStream
     *            the input stream to base 64 encode and put it into current element. This input stream will be closed in any
     *            case, after exceptions or not. It's also closed, when this method succeeds.
     * @throws XMLStreamException
     *             any I/O error that happened
     */
    @SneakyThrows
    public void writeAsBase64(InputStream inputStream) throws XMLStreamException {
        // Completes the pending start tag and flushes so the Base64 bytes come after it. This also
        // clears doIndent, so the next end tag follows the data directly.
        writeCharacters("");
        flush();

        // The Base64 bytes go straight to outStream, bypassing the stream writer's escaping. Only
        // the write methods are forwarded. close and flush on this wrapper inherit OutputStream's
        // no-op versions.
        OutputStream out = new Base64.OutputStream(new OutputStream() {

            @Override
            public void write(int b) throws IOException {
                outStream.write(b);
            }

            @Override
            public void write(byte b[], int off, int len) throws IOException {
                outStream.write(b, off, len);
            }
        });

        // Because of @SneakyThrows, checked exceptions not declared here can still propagate. I/O
        // failures while copying are wrapped as XMLStreamException.
        try {
            Streams.copy(inputStream, out);
            // writes the last group and its padding; the wrapper's close leaves outStream open
            out.close();

        } catch (IOException e) {
            throw new XMLStreamException(e.getMessage(), e);

        } finally {
            // Failures during the final flush and close are logged, not thrown.
            try {
                outStream.flush();

            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            Streams.close(inputStream);
        }
    }

    /**
     * Method to directly produce a xml-encoded string without root tag. The text is written as character data.
     * 
     * @param str
     *            text to encode, this text will be added as character data
     * @param enc
     *            use this encoding to encode character data
     * @return the encoded text as plain string without a root element
     * @throws XMLStreamException
     *             when something failed in the underlying {@link XMLStreamWriter} system
     * @throws UnsupportedEncodingException
     *             if the specified encoding is not supported
     */
    public static String xmlEncode(String str, String enc) throws XMLStreamException, UnsupportedEncodingException {

        // No document or element is started, so only escaped character data reaches the buffer.
        // For example, "a<b" becomes "a&lt;b". The writer is flushed but not closed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLWriter xml = new XMLWriter(baos, enc);
        xml.writeCharacters(str);
        xml.flush();

        return baos.toString(enc);
    }

    /**
     * Applies {@link #xmlEncode(String, String)} using iso-8859-1 encoding
     * 
     * @param str
     *            the string to encode using iso-8859-1 encoding
     * @return an xml comfortable representation of the specified string
     * @throws XMLStreamException
     *             if the underlying xml encoder throws errors
     */
    public static String xmlEncodeIso(String str) throws XMLStreamException {
        try {
            // If the encoding is rejected, the input is returned unescaped.
            return xmlEncode(str, "ISO-8859-1");

        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            return str;
        }
    }

    /**
     * Applies {@link #xmlEncode(String, String)} using UTF-8 encoding
     * 
     * @param str
     *            the string to encode using UTF-8 encoding
     * @return an xml comfortable representation of the specified string
     * @throws XMLStreamException
     *             if the underlying xml encoder throws errors
     */
    public static String xmlEncodeUtf8(String str) throws XMLStreamException {
        try {
            // If the encoding is rejected, the input is returned unescaped.
            return xmlEncode(str, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            return str;
        }
    }

    /**
     * Output filter that discards every write while active is false. flush and close are always
     * passed through, whatever the state.
     */
    private class BlindRootFilterStream extends OutputStream {
        private final OutputStream out;
        private boolean active = false;
        static final String BLIND_ROOT = "root";

        public BlindRootFilterStream(OutputStream outStream) {
            this.out = outStream;
        }

        @Override
        public void write(int b) throws IOException {
            if (active) {
                out.write(b);
            }
        }

        @Override
        public void write(byte b[]) throws IOException {
            if (active) {
                out.write(b);
            }
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            if (active) {
                out.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }

}
