/*
 * Checks XMLWriter's output character for character: escaping in attributes and text, indentation
 * with tabs and a newline before each nested element, fragment mode without a single root which
 * also closes its target, Base64 content that closes its input even when reading fails, the other
 * content kinds, unescaped text written in the writer's encoding, and the static xmlEncode
 * helpers.
 */
package de.obvetec.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

class XMLWriterTest {

    /**
     * Shared target of the tests that write through XMLWriter; text() decodes it as UTF-8.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private String text() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writesAnIndentedDocument() throws XMLStreamException {
        XMLWriter xml = new XMLWriter(out, "UTF-8");
        xml.writeStartDocument("UTF-8", "1.0");
        xml.writeStartElement("doc");
        xml.writeAttribute("id", "1 & <2>");
        xml.writeStartElement("list");
        xml.writeSimpleElement("item", "a<b");
        xml.writeEmptyElement("e");
        xml.writeEndElement();
        xml.writeEndElement();
        xml.writeEndDocument();
        xml.close();
        // No newline follows the declaration, each nested start tag gets a newline and one tab per
        // level, and only elements with children put their end tag on its own line.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc id=\"1 &amp; &lt;2&gt;\">\n"
                + "\t<list>\n\t\t<item>a&lt;b</item>\n\t\t<e/>\n\t</list>\n</doc>", text());
    }

    @Test
    void fragmentsHaveNoRoot() throws XMLStreamException {
        // A one-element array, so the anonymous stream's close() can record the call.
        boolean[] closed = { false };
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The third argument true allows several top-level elements, a and b, without a root.
        XMLWriter xml = new XMLWriter(target, "UTF-8", true);
        xml.writeSimpleElement("a", "1");
        xml.writeStartElement("b");
        xml.writeEmptyElement("c");
        xml.writeEndElement();
        xml.close();
        // Closing the writer closed the target stream too.
        assertEquals("<a>1</a>\n<b>\n\t<c/>\n</b>", target.toString(StandardCharsets.UTF_8));
        assertTrue(closed[0]);
    }

    @Test
    void base64OfOneTwoAndThreeBytes() throws XMLStreamException {
        XMLWriter xml = new XMLWriter(out, "UTF-8", true);
        // One and two bytes need the padding "==" and "=", three bytes need none, and four bytes
        // give one full group plus "ZA==".
        for (String s : new String[] { "a", "ab", "abc", "abcd" }) {
            xml.writeStartElement("b");
            xml.writeAsBase64(new ByteArrayInputStream(s.getBytes()));
            xml.writeEndElement();
        }
        xml.close();
        assertEquals("<b>YQ==</b>\n<b>YWI=</b>\n<b>YWJj</b>\n<b>YWJjZA==</b>", text());
    }

    @Test
    void base64ClosesItsInputAlsoOnFailure() throws XMLStreamException {
        boolean[] closed = { false, false };
        XMLWriter xml = new XMLWriter(out, "UTF-8", true);
        xml.writeStartElement("b");
        // The single byte 0xff encodes as "/w==".
        xml.writeAsBase64(new ByteArrayInputStream(new byte[] { (byte) 0xff }) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }

            @Override
            public void close() {
                closed[1] = true;
            }
        };
        // The read failure is rethrown as XMLStreamException with the IOException as its cause,
        // and the input is still closed.
        XMLStreamException e = assertThrows(XMLStreamException.class, () -> xml.writeAsBase64(broken));
        assertEquals("broken", e.getCause().getMessage());
        assertTrue(closed[0] && closed[1]);
        xml.writeEndElement();
        xml.close();
        // The failed call added nothing to the element's content.
        assertEquals("<b>/w==</b>", text());
    }

    @Test
    void contentKindsAndIndentRules() throws XMLStreamException {
        XMLWriter xml = new XMLWriter(out, "UTF-8");
        // A null encoding leaves the encoding attribute out of the declaration.
        xml.writeStartDocument(null, "1.0");
        xml.writeDTD("<!DOCTYPE r>");
        xml.writeStartElement("r");
        // A null attribute value is written as an empty one.
        xml.writeAttribute("n", null);
        xml.writeComment(" c ");
        // An empty string keeps start and end tag together, while a null value puts the end tag on
        // its own indented line.
        xml.writeSimpleElement("empty", "");
        xml.writeSimpleElement("none", null);
        xml.writeStartElement("ent");
        xml.writeEntityRef("amp");
        // A null text adds nothing.
        xml.writeCharacters(null);
        xml.writeEndElement();
        xml.writeStartElement("cd");
        xml.writeCData("x <y>");
        xml.writeEndElement();
        xml.writeStartElement("raw");
        xml.writeCharactersUnescaped("<b>ü</b>");
        xml.writeEndElement();
        // After doNotIndent no newline or tabs precede flat, though the closing r tag still starts
        // a new line.
        xml.doNotIndent();
        xml.writeEmptyElement("flat");
        xml.writeEndElement();
        xml.close();
        assertEquals("<?xml version=\"1.0\"?><!DOCTYPE r><r n=\"\"><!-- c -->\n\t<empty></empty>\n\t<none>\n\t</none>\n"
                + "\t<ent>&amp;</ent>\n\t<cd><![CDATA[x <y>]]></cd>\n\t<raw><b>ü</b></raw><flat/>\n</r>", text());
    }

    @Test
    void unescapedCharactersUseTheWritersEncoding() throws XMLStreamException {
        // With ISO-8859-1 the ä is one byte, and the "<" stays unescaped.
        XMLWriter xml = new XMLWriter(out, "ISO-8859-1");
        xml.writeStartElement("r");
        xml.writeCharactersUnescaped("ä<");
        xml.writeEndElement();
        xml.close();
        assertEquals("<r>ä<</r>", out.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    void xmlEncodeEscapesCharacterData() throws Exception {
        // Double quotes are left as they are; only "<", ">" and "&" are escaped here.
        assertEquals("a&lt;b &amp; \"c\" ü", XMLWriter.xmlEncodeUtf8("a<b & \"c\" ü"));
        assertEquals("x&gt;y ä", XMLWriter.xmlEncodeIso("x>y ä"));
        assertEquals("q&amp;", XMLWriter.xmlEncode("q&", "UTF-16"));
        // An unknown encoding name is reported as XMLStreamException.
        assertThrows(XMLStreamException.class, () -> XMLWriter.xmlEncode("q", "NO-SUCH-ENCODING"));
    }
}
