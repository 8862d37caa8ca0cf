package progress.message.jclient;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM helpers for the XML messages.
 */
class XMLUtils {
  /**
   * Copies the node and the siblings after it, each with everything below it, into the target
   * document as its new last children. A document type is left out: DOM cannot import one.
   */
  static void copyNode(Document target, Node src) {
    // Passing a document's first child copies every top-level node. The target must not yet hold a
    // root element when the chain has one, as a document takes only one.
    for (Node n = src; n != null; n = n.getNextSibling())
      if (n.getNodeType() != Node.DOCUMENT_TYPE_NODE)
        target.appendChild(target.importNode(n, true));
  }
}
