package progress.message.jclient;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * J8: an XML message given a DOM travels as the copy that publish and send make of it.
 */
public class XMLMessageTest {

    @Test
    public void documentReachesTheReceiverAndStaysWithTheSender() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("order")).appendChild(doc.createTextNode("42"));
        XMLMessage sent = new XMLMessage();
        sent.setDocument(doc);

        XMLMessage copy = (XMLMessage) sent.clone();
        XMLMessage received = new XMLMessage(copy.getEnvelope());

        assertEquals("42", received.getDocument().getDocumentElement().getTextContent());
        assertEquals("order", sent.getDocument().getDocumentElement().getNodeName());
    }
}
