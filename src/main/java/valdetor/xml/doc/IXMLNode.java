package valdetor.xml.doc;

import java.util.List;

/**
 * An XML element.
 */
public interface IXMLNode {
    /**
     * null when the attribute is absent.
     */
    String getAttributeValue(String strName);

    /**
     * The child elements only, never text or comments.
     */
    List<IXMLNode> getChildren();
}
