package progress.message.jclient;

import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parsers.TXDOMParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used internally to abstract the parsing and unparsing of xml
 * to the internal dom document object of the XMLMessage. This class is 
 * constructed with the assumption that it will be used in a private
 * fashion to the XMLMessage object. If users need to change the implementation
 * of the parser or parsers one would also try to use the XMLdomMessage as a 
 * model for their implementation.
 */
public class XMLdomMessageImpl implements XMLdomMessage {
  /**
   * Null until getDocument, parse or setDocument assigns it.
   */
  private TXDocument document;
  public XMLdomMessageImpl () {
  }

  /**
	* This function returns a Document interface to the internal
  * DOM data structure.
	*
	* @return the Document object 
  */
  public Document getDocument () {
    if ( document == null ) {
      document = new TXDocument();
    }
    return document;
  }

  /**
	* This function writes the internal DOM document to
  * the stream. 
	*
  * @param s the output stream to store the data to.
	* @exception IOException if JMS fails due to input/output
  * error.
  */
  public void marshal (OutputStream s) 
    throws IOException { 
    OutputStreamWriter writer = new OutputStreamWriter(s);
    document.printWithFormat(writer);
  }

  /**
  * This function parses the stream into the internal DOM document.
  *
  * @param e the input stream to read the data from.
  * @exception IOException if JMS fails due to input/output
  * error or a parse error. 
  */
  public void parse (InputStream e)
    throws IOException {
    try {
      TXDOMParser parser = new TXDOMParser();
      // Every external entity resolves to empty input, so parsing never reads DTDs or external
      // entities from files or the network.
      parser.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
          }
        });
      parser.parse(new InputSource(e));
      document = (TXDocument)parser.getDocument();
    } catch ( SAXException ex ) {
      throw new IOException(ex.getMessage());
    } catch ( NoClassDefFoundError ex ) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
  * This function sets the internal DOM document, copying it
  * if it is not a TXDocument.
  *
  * @param doc the DOM document.
  */
  public void setDocument (Document doc) {
    if ( doc instanceof TXDocument ) {
      document = (TXDocument)doc;
    } else {
      // A document that is not a TXDocument is copied, from its first child node on. A
      // TXDocument is kept by reference, not copied.
      TXDocument tmp = new TXDocument();
      XMLUtils.copyNode(tmp, doc.getFirstChild());
      document = tmp;
    }
  }
}
