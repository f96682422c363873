/*
 * Replaces android.util.Xml.parse under Robolectric with the JDK's SAX parser. The stream is
 * wrapped with the encoding's standard name, and the app's ContentHandler receives the events
 * directly, so the handlers run unchanged. A parser configuration failure is rethrown as a
 * SAXException, which is what the replaced method declares.
 */
package uk.gov.selrara.android.host;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import android.util.Xml;

/**
 * Host part: Robolectric has no native expat behind android.util.Xml.parse, so the JDK's
 * namespace-aware SAX parser drives the app's android.sax handlers unchanged.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Enum names such as UTF_8 become charset names such as UTF-8.
		source.setEncoding(encoding.name().replace('_', '-'));
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser report namespace URIs and local names, which
		// android.sax elements are matched on.
		factory.setNamespaceAware(true);
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
