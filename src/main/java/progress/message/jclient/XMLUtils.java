package progress.message.jclient;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM helpers for the XML messages.
 */
class XMLUtils {
  /**
   * Copies the node and everything below it into the target document, as a new last child of
   * the document.
   */
  static void copyNode(Document target, Node src) {
    target.appendChild(target.importNode(src, true));
  }
}
