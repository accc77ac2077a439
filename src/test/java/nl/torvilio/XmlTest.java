package nl.torvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;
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
        assertEquals("A & B", page.getElementText("head/title"));
        assertEquals("", page.getElementText("head/missing"));
        assertNull(page.findElement("body/missing"));

        page.setElementText("head/title", "C < D");
        page.setElementText("author", "Ann");
        page.findElement("body/img").removeSelf();
        page.findElement("body/p").firstChild().replaceSelf(new XMLText("Uno"));
        assertEquals("<page lang=\"en\"><head><title>C &lt; D</title></head><body><p>Uno<br/>two</p></body>"
                + "<author>Ann</author></page>", page.getOuterXML());
        assertEquals("<page lang=\"en\"><head><title>C &lt; D</title></head><body><p>Uno<br>two</p></body>"
                + "<author>Ann</author></page>", page.getOuterHTML());

        XMLDocument fromStream = new XMLDocument();
        fromStream.setAsXMLInputStream(new ByteArrayInputStream(SOURCE.getBytes(StandardCharsets.UTF_8)));
        assertEquals("<title>A &amp; B</title>", fromStream.documentElement().findElement("head/title").getOuterXML());
    }

    @Test
    public void binaryXmlReadsBackTheSameTree() {
        XMLDocument doc = new XMLDocument();
        doc.setAsXML(SOURCE);
        byte[] binary = doc.getAsBinaryXML();
        XMLDocument back = new XMLDocument();
        back.setAsBinaryXML(binary);
        assertEquals(doc.getAsXML(), back.getAsXML());
        assertArrayEquals(binary, back.getAsBinaryXML());
    }
}
