package valdetor.xml.doc;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads an XML document with the JDK's parser.
 */
public class DocReader {
    static final DocReader one = new DocReader();

    public static DocReader getInstance() {
        return one;
    }

    /**
     * Returns the root element.
     */
    public IXMLNode parse(Reader rdr) throws Exception {
        // A new factory and builder are made per call, because DocumentBuilder is not thread-safe.
        // Parsing is not namespace-aware, and malformed input throws SAXException.
        return new XMLNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                           .parse(new InputSource(rdr)).getDocumentElement());
    }
}
