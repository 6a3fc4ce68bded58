/*
 * Stand-in for the outside XML parser's XMLDocument, holding only the members the upgrader calls.
 * It wraps a JDK DOM document and writes it with the JDK's own XML support (javax.xml.transform).
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDocument
{
  Document _document;

  XMLDocument(Document document)
  {
    _document = document;
  }

  public Element getDocumentElement()
  {
    return _document.getDocumentElement();
  }

  /**
   * Writes the whole document as indented XML.
   */
  public void print(OutputStream out)
    throws Exception
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
    transformer.transform(new DOMSource(_document), new StreamResult(out));
  }
}
