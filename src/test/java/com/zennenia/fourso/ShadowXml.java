/*
 * Routes Android's Xml.parse calls, for a string or for a byte stream with a named encoding, into
 * one private helper that builds a namespace-aware JDK SAX reader and feeds it the caller's
 * ContentHandler. A parser configuration failure surfaces as a SAXException.
 */
package com.zennenia.fourso;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Part of the host: Android's Xml.parse runs on the native Expat parser, which Robolectric lacks,
 * so here it runs on the JDK's SAX parser (registered in robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new InputSource(new StringReader(xml)), contentHandler);
        } catch (IOException e) {
            // A StringReader has nothing to fail on, so an IOException here is unexpected;
            // wrapping it keeps the public form throwing SAXException only.
            throw new AssertionError(e);
        }
    }

    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The enum's constant names use underscores, so for example UTF_8 becomes UTF-8, the
        // charset name that InputSource expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // With namespace awareness on, startElement receives namespace URIs and local names
            // rather than only qualified names.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
