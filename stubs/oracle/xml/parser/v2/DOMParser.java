/*
 * Stand-in for the outside XML parser's DOMParser, holding only the members the upgrader calls.
 * It hands the real work on to the JDK's own XML support (javax.xml.parsers).
 */
package oracle.xml.parser.v2;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser
{
  boolean     _preserveWhitespace = true;
  int         _validationMode     = 0;
  boolean     _retainCDATA        = true;
  XMLDocument _document           = null;

  public void setPreserveWhitespace(boolean preserve)
  {
    _preserveWhitespace = preserve;
  }

  public void setValidationMode(int mode)
  {
    _validationMode = mode;
  }

  public void retainCDATASection(boolean retain)
  {
    _retainCDATA = retain;
  }

  /**
   * Parses the stream; malformed XML throws an exception carrying the parser's message.
   */
  public void parse(InputStream in)
    throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(0 != _validationMode);
    factory.setCoalescing(!_retainCDATA);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // throws on fatal errors without printing them.
    builder.setErrorHandler(new DefaultHandler());
    _document = new XMLDocument(builder.parse(in));
    if (!_preserveWhitespace)
    {
      dropWhitespace(_document.getDocumentElement());
    }
  }

  public XMLDocument getDocument()
  {
    return _document;
  }

  private void dropWhitespace(Node parent)
  {
    NodeList children = parent.getChildNodes();
    for (int i=children.getLength()-1; i>=0; --i)
    {
      Node node = children.item(i);
      if (Node.TEXT_NODE == node.getNodeType() && 0 == node.getNodeValue().trim().length())
      {
        parent.removeChild(node);
      }
      else
      {
        dropWhitespace(node);
      }
    }
  }
}
