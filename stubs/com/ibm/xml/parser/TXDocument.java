// Stand-in for IBM XML4J's com.ibm.xml.parser.TXDocument, which cannot be had: a DOM Document that
// hands every call on to a document of the JDK's own DOM, plus the printWithFormat that
// progress.message.jclient.XMLdomMessageImpl calls. Written from its callers.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;

public class TXDocument implements Document {
    private final Document doc;

    public TXDocument() {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Wraps a document that a parser built. */
    public TXDocument(Document doc) {
        this.doc = doc;
    }

    /** Writes the document as indented XML to the writer and flushes it. */
    public void printWithFormat(Writer out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e.getMessage());
        }
        out.flush();
    }

    public Node adoptNode(Node arg0) throws DOMException {
        return doc.adoptNode(arg0);
    }
    public Node appendChild(Node arg0) throws DOMException {
        return doc.appendChild(arg0);
    }
    public Node cloneNode(boolean arg0) {
        return doc.cloneNode(arg0);
    }
    public short compareDocumentPosition(Node arg0) throws DOMException {
        return doc.compareDocumentPosition(arg0);
    }
    public Attr createAttributeNS(String arg0, String arg1) throws DOMException {
        return doc.createAttributeNS(arg0, arg1);
    }
    public Attr createAttribute(String arg0) throws DOMException {
        return doc.createAttribute(arg0);
    }
    public CDATASection createCDATASection(String arg0) throws DOMException {
        return doc.createCDATASection(arg0);
    }
    public Comment createComment(String arg0) {
        return doc.createComment(arg0);
    }
    public DocumentFragment createDocumentFragment() {
        return doc.createDocumentFragment();
    }
    public Element createElementNS(String arg0, String arg1) throws DOMException {
        return doc.createElementNS(arg0, arg1);
    }
    public Element createElement(String arg0) throws DOMException {
        return doc.createElement(arg0);
    }
    public EntityReference createEntityReference(String arg0) throws DOMException {
        return doc.createEntityReference(arg0);
    }
    public ProcessingInstruction createProcessingInstruction(String arg0, String arg1) throws DOMException {
        return doc.createProcessingInstruction(arg0, arg1);
    }
    public Text createTextNode(String arg0) {
        return doc.createTextNode(arg0);
    }
    public NamedNodeMap getAttributes() {
        return doc.getAttributes();
    }
    public String getBaseURI() {
        return doc.getBaseURI();
    }
    public NodeList getChildNodes() {
        return doc.getChildNodes();
    }
    public DocumentType getDoctype() {
        return doc.getDoctype();
    }
    public Element getDocumentElement() {
        return doc.getDocumentElement();
    }
    public String getDocumentURI() {
        return doc.getDocumentURI();
    }
    public DOMConfiguration getDomConfig() {
        return doc.getDomConfig();
    }
    public Element getElementById(String arg0) {
        return doc.getElementById(arg0);
    }
    public NodeList getElementsByTagNameNS(String arg0, String arg1) {
        return doc.getElementsByTagNameNS(arg0, arg1);
    }
    public NodeList getElementsByTagName(String arg0) {
        return doc.getElementsByTagName(arg0);
    }
    public Object getFeature(String arg0, String arg1) {
        return doc.getFeature(arg0, arg1);
    }
    public Node getFirstChild() {
        return doc.getFirstChild();
    }
    public DOMImplementation getImplementation() {
        return doc.getImplementation();
    }
    public String getInputEncoding() {
        return doc.getInputEncoding();
    }
    public Node getLastChild() {
        return doc.getLastChild();
    }
    public String getLocalName() {
        return doc.getLocalName();
    }
    public String getNamespaceURI() {
        return doc.getNamespaceURI();
    }
    public Node getNextSibling() {
        return doc.getNextSibling();
    }
    public String getNodeName() {
        return doc.getNodeName();
    }
    public short getNodeType() {
        return doc.getNodeType();
    }
    public String getNodeValue() throws DOMException {
        return doc.getNodeValue();
    }
    public Document getOwnerDocument() {
        return doc.getOwnerDocument();
    }
    public Node getParentNode() {
        return doc.getParentNode();
    }
    public String getPrefix() {
        return doc.getPrefix();
    }
    public Node getPreviousSibling() {
        return doc.getPreviousSibling();
    }
    public boolean getStrictErrorChecking() {
        return doc.getStrictErrorChecking();
    }
    public String getTextContent() throws DOMException {
        return doc.getTextContent();
    }
    public Object getUserData(String arg0) {
        return doc.getUserData(arg0);
    }
    public String getXmlEncoding() {
        return doc.getXmlEncoding();
    }
    public boolean getXmlStandalone() {
        return doc.getXmlStandalone();
    }
    public String getXmlVersion() {
        return doc.getXmlVersion();
    }
    public boolean hasAttributes() {
        return doc.hasAttributes();
    }
    public boolean hasChildNodes() {
        return doc.hasChildNodes();
    }
    public Node importNode(Node arg0, boolean arg1) throws DOMException {
        return doc.importNode(arg0, arg1);
    }
    public Node insertBefore(Node arg0, Node arg1) throws DOMException {
        return doc.insertBefore(arg0, arg1);
    }
    public boolean isDefaultNamespace(String arg0) {
        return doc.isDefaultNamespace(arg0);
    }
    public boolean isEqualNode(Node arg0) {
        return doc.isEqualNode(arg0);
    }
    public boolean isSameNode(Node arg0) {
        return doc.isSameNode(arg0);
    }
    public boolean isSupported(String arg0, String arg1) {
        return doc.isSupported(arg0, arg1);
    }
    public String lookupNamespaceURI(String arg0) {
        return doc.lookupNamespaceURI(arg0);
    }
    public String lookupPrefix(String arg0) {
        return doc.lookupPrefix(arg0);
    }
    public void normalize() {
        doc.normalize();
    }
    public void normalizeDocument() {
        doc.normalizeDocument();
    }
    public Node removeChild(Node arg0) throws DOMException {
        return doc.removeChild(arg0);
    }
    public Node renameNode(Node arg0, String arg1, String arg2) throws DOMException {
        return doc.renameNode(arg0, arg1, arg2);
    }
    public Node replaceChild(Node arg0, Node arg1) throws DOMException {
        return doc.replaceChild(arg0, arg1);
    }
    public void setDocumentURI(String arg0) {
        doc.setDocumentURI(arg0);
    }
    public void setNodeValue(String arg0) throws DOMException {
        doc.setNodeValue(arg0);
    }
    public void setPrefix(String arg0) throws DOMException {
        doc.setPrefix(arg0);
    }
    public void setStrictErrorChecking(boolean arg0) {
        doc.setStrictErrorChecking(arg0);
    }
    public void setTextContent(String arg0) throws DOMException {
        doc.setTextContent(arg0);
    }
    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
        return doc.setUserData(arg0, arg1, arg2);
    }
    public void setXmlStandalone(boolean arg0) throws DOMException {
        doc.setXmlStandalone(arg0);
    }
    public void setXmlVersion(String arg0) throws DOMException {
        doc.setXmlVersion(arg0);
    }
}
