package progress.message.jclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * The DOM form of an XMLMessage body: parses XML text into a document and writes the document
 * back out. XMLMessage creates its implementation by class name, so an implementation needs a
 * public no-argument constructor.
 */
public interface XMLdomMessage {
  /**
   * Returns the document, creating an empty one if none is held yet.
   */
  Document getDocument();

  /**
   * Makes the given document the one held.
   */
  void setDocument(Document doc);

  /**
   * Parses the XML text read from the stream into the held document.
   */
  void parse(InputStream in) throws IOException;

  /**
   * Writes the held document as XML text to the stream.
   */
  void marshal(OutputStream out) throws IOException;
}
