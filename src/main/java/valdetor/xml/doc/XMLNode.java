/*
 * Wraps a DOM Element: getAttributeValue returns null for an absent attribute instead of the empty
 * string DOM gives, and getChildren builds a fresh list of new wrappers on each call, skipping
 * text, comment and other non-element nodes.
 */
package valdetor.xml.doc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IXMLNode over a DOM element.
 */
class XMLNode implements IXMLNode {
    Element element;

    XMLNode(Element element) {
        this.element = element;
    }

    @Override
    public String getAttributeValue(String strName) {
        return element.hasAttribute(strName) ? element.getAttribute(strName) : null;
    }

    @Override
    public List<IXMLNode> getChildren() {
        ArrayList<IXMLNode> al = new ArrayList<>();
        NodeList nl = element.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                al.add(new XMLNode((Element) n));
            }
        }

        return al;
    }
}
