/*
 * Exercises four framework helpers directly: private-file storage, the resource list's size total
 * and its update selection, placeholder substitution in strings, and the removal of value-of
 * markup that yields no value. Each test builds its own input. Only the resource-list test runs
 * the start first, because which entries updateList picks depends on what the start has put in the
 * cache.
 */
package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import nl.torvilio.xml.XMLDocument;
import nl.valvovo.core.IBoxDocuments;
import nl.valvovo.core.IBoxProcessor;
import nl.valvovo.core.IBoxResourceList;
import nl.valvovo.core.IBoxUtils;

/** J22: the framework's helpers, after the start has filled the cache. */
public class HelpersTest extends AppTestBase {
    @Test
    public void documentsSaveAndLoadPrivateFiles() throws IOException {
        IBoxDocuments documents = new IBoxDocuments(RuntimeEnvironment.getApplication());
        assertFalse(documents.fileExist("notes.txt"));
        documents.saveStreamToFile(new ByteArrayInputStream("first note".getBytes(StandardCharsets.UTF_8)), "notes.txt");
        // "first note" is ten UTF-8 bytes, so fileSize reports the byte length of what was saved.
        assertEquals(10, documents.fileSize("notes.txt"));
        // try-with-resources closes the stream that loadStreamFromFile opens, even when the
        // assertion fails.
        try (InputStream input = documents.loadStreamFromFile("notes.txt")) {
            assertEquals("first note", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void resourceListUpdatesTheMissingAndTheWrongSized() {
        // Without this the cache would be empty, and updateList would report every entry rather
        // than just the two expected.
        startToMainScreen();
        XMLDocument doc = new XMLDocument();
        doc.setAsXML("<resources>"
                + "<resource ID=\"585\" crc=\"0\" size=\"200\" scale=\"1\" mode=\"\" filename=\"cache585.png\" title=\"\" type=\"\"/>"
                + "<resource ID=\"586\" crc=\"0\" size=\"999\" scale=\"1\" mode=\"\" filename=\"cache586.png\" title=\"\" type=\"\"/>"
                + "<resource ID=\"600\" crc=\"0\" size=\"10\" scale=\"1\" mode=\"\" filename=\"cache600.png\" title=\"\" type=\"\"/>"
                + "</resources>");
        IBoxResourceList list = new IBoxResourceList();
        list.setFromElement(doc.documentElement());
        // totalSize sums the declared size attributes of all three entries, 200 + 999 + 10 = 1209,
        // whatever the cache holds.
        assertEquals(1209, list.totalSize());
        // Only 586 and 600 come back, in list order. Going by the test's name, 586's declared size
        // of 999 is the wrong one and 600 is missing, while 585 needs no update.
        IBoxResourceList update = list.updateList();
        assertEquals(2, update.size());
        assertEquals(586, update.getItem(0).getId());
        assertEquals(600, update.getItem(1).getId());
    }

    @Test
    public void paramsFillTheirPlaceholders() {
        // A placeholder is written ~|key|; a known key is replaced by its value.
        assertEquals("a1b", IBoxUtils.replaceParams("a~|x|b", Map.of("x", "1")));
        // An unknown key, or a null map, removes the placeholder entirely. An unterminated ~|x is
        // left as it stands.
        assertEquals("ab", IBoxUtils.replaceParams("a~|y|b", Map.of("x", "1")));
        assertEquals("ab", IBoxUtils.replaceParams("a~|x|b", null));
        assertEquals("a~|x", IBoxUtils.replaceParams("a~|x", Map.of("x", "1")));
    }

    @Test
    public void valueOfPlaceholdersWithoutAValueAreDropped() {
        XMLDocument doc = new XMLDocument();
        // Both forms are covered: a value-of element whose select names the expression, and a
        // value-of attribute of the form attribute=expression on another element.
        doc.setAsXML("<p>Far: <value-of select=\"distance(12)\"/><a value-of=\"href=fdistance(3)\">x</a></p>");
        IBoxProcessor.processValueOf(doc.documentElement());
        // Neither expression yields a value here, so the value-of element is removed and the
        // anchor loses its value-of attribute without gaining an href. The surrounding text "Far:
        // " is kept.
        assertEquals("<p>Far: <a>x</a></p>", doc.documentElement().getOuterXML());
        // valueOf returns null for distance(12) in this setup, which is why that placeholder is
        // dropped above.
        assertTrue(IBoxProcessor.valueOf("distance(12)") == null);
    }
}
