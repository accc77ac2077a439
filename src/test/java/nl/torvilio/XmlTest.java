/*
 * Checks the DOM in nl.torvilio.xml and the token writer in nl.torvilio.ml. A small page is parsed
 * from a string and from a stream, navigated with slash-separated paths, edited, and written back
 * as XML and as HTML. A document is also round-tripped through its binary form. The last test
 * parses a truncated binary stream on a daemon thread with a five-second join, so a parser that
 * hangs fails the test instead of blocking the run.
 */
package nl.torvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import nl.torvilio.ml.MLTokenType;
import nl.torvilio.ml.XMLWriter;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;
import nl.torvilio.xml.XMLText;

/** L1 the XML DOM, L2 binary XML. */
@RunWith(RobolectricTestRunner.class)
public class XmlTest {
    private static final String SOURCE =
            "<page lang=\"en\"><head><title>A &amp; B</title></head><body><p>One<br/>two</p><img src=\"x.png\"/></body></page>";

    @Test
    public void parsesNavigatesEditsAndWritesXmlAndHtml() {
        XMLDocument doc = new XMLDocument();
        doc.setAsXML(SOURCE);
        XMLElement page = doc.documentElement();
        assertEquals("en", page.getAttribute("lang"));
        // Entities are decoded in the text that is read back, so &amp; becomes &.
        assertEquals("A & B", page.getElementText("head/title"));
        // A missing path gives "" from getElementText but null from findElement.
        assertEquals("", page.getElementText("head/missing"));
        assertNull(page.findElement("body/missing"));

        page.setElementText("head/title", "C < D");
        // Setting the text of a path that does not exist creates the element, appended after body
        // as the expected output shows.
        page.setElementText("author", "Ann");
        page.findElement("body/img").removeSelf();
        // replaceSelf returns the node it replaced, here the text One, which is then moved under
        // author to give AnnOne.
        XMLNode one = page.findElement("body/p").firstChild().replaceSelf(new XMLText("Uno"));
        page.findElement("author").appendChild(one);
        assertEquals("<page lang=\"en\"><head><title>C &lt; D</title></head><body><p>Uno<br/>two</p></body>"
                + "<author>AnnOne</author></page>", page.getOuterXML());
        // The HTML form writes the empty br as <br> without the slash, and everything else matches
        // the XML form.
        assertEquals("<page lang=\"en\"><head><title>C &lt; D</title></head><body><p>Uno<br>two</p></body>"
                + "<author>AnnOne</author></page>", page.getOuterHTML());

        XMLWriter writer = new XMLWriter();
        // The doctype is written from an empty ML_DOCTYPE token followed by its data.
        // ML_CLOSEEMPTY then closes p as a self-closed tag.
        writer.put(MLTokenType.ML_DOCTYPE, "");
        writer.put(MLTokenType.ML_DOCTYPEDATA, "html");
        writer.put(MLTokenType.ML_START, "p");
        writer.put(MLTokenType.ML_CLOSEEMPTY, "p");
        assertEquals("<!DOCTYPE html><p/>", writer.toString());

        XMLDocument fromStream = new XMLDocument();
        fromStream.setAsXMLInputStream(new ByteArrayInputStream(SOURCE.getBytes(StandardCharsets.UTF_8)));
        // A tree parsed from bytes writes the same escaped entity as one parsed from a string.
        assertEquals("<title>A &amp; B</title>", fromStream.documentElement().findElement("head/title").getOuterXML());
    }

    @Test
    public void binaryXmlReadsBackTheSameTree() {
        XMLDocument doc = new XMLDocument();
        doc.setAsXML(SOURCE);
        XMLText script = new XMLText("a < b");
        script.setCdata(true);
        doc.documentElement().findElement("head").appendChild(script);
        byte[] binary = doc.getAsBinaryXML();
        XMLDocument back = new XMLDocument();
        back.setAsBinaryXML(binary);
        // The expected output holds the text as plain a < b before the round trip and wrapped in a
        // CDATA section after it. The binary bytes must still match exactly.
        assertEquals(doc.getAsXML().replace("a < b", "<![CDATA[a < b]]>"), back.getAsXML());
        assertArrayEquals(binary, back.getAsBinaryXML());
    }

    @Test
    public void binaryXmlFromAStreamThatEndsInsideANumberEnds() throws InterruptedException {
        XMLDocument back = new XMLDocument();
        // The stream is cut short after one byte, and the parse runs on its own thread so the join
        // can time out.
        Thread parse = new Thread(() -> back.setAsBinaryInputStream(new ByteArrayInputStream(new byte[] {(byte) 0x81})));
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse(parse.isAlive());
        // Input that ends this early leaves the document without a root element.
        assertNull(back.documentElement());
    }
}
