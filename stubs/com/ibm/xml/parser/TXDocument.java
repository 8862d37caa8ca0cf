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
    /**
     * Every call goes on to this JDK document, so nodes made through the wrapper are owned by it
     * and not by the TXDocument: their getOwnerDocument gives the inner document, and they are
     * plain JDK nodes rather than XML4J's own node classes.
     */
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
            // The output comes from the JDK's default Transformer, so the indenting and the XML
            // declaration follow the JDK's rules, not XML4J's formatting.
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e.getMessage());
        }
        out.flush();
    }

    public Node adoptNode(Node source) throws DOMException {
        return doc.adoptNode(source);
    }
    public Node appendChild(Node newChild) throws DOMException {
        return doc.appendChild(newChild);
    }
    public Node cloneNode(boolean deep) {
        return doc.cloneNode(deep);
    }
    public short compareDocumentPosition(Node other) throws DOMException {
        return doc.compareDocumentPosition(other);
    }
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return doc.createAttributeNS(namespaceURI, qualifiedName);
    }
    public Attr createAttribute(String name) throws DOMException {
        return doc.createAttribute(name);
    }
    public CDATASection createCDATASection(String data) throws DOMException {
        return doc.createCDATASection(data);
    }
    public Comment createComment(String data) {
        return doc.createComment(data);
    }
    public DocumentFragment createDocumentFragment() {
        return doc.createDocumentFragment();
    }
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return doc.createElementNS(namespaceURI, qualifiedName);
    }
    public Element createElement(String tagName) throws DOMException {
        return doc.createElement(tagName);
    }
    public EntityReference createEntityReference(String name) throws DOMException {
        return doc.createEntityReference(name);
    }
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return doc.createProcessingInstruction(target, data);
    }
    public Text createTextNode(String data) {
        return doc.createTextNode(data);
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
    public Element getElementById(String elementId) {
        return doc.getElementById(elementId);
    }
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return doc.getElementsByTagNameNS(namespaceURI, localName);
    }
    public NodeList getElementsByTagName(String tagname) {
        return doc.getElementsByTagName(tagname);
    }
    public Object getFeature(String feature, String version) {
        return doc.getFeature(feature, version);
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
    public Object getUserData(String key) {
        return doc.getUserData(key);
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
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        return doc.importNode(importedNode, deep);
    }
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return doc.insertBefore(newChild, refChild);
    }
    public boolean isDefaultNamespace(String namespaceURI) {
        return doc.isDefaultNamespace(namespaceURI);
    }
    public boolean isEqualNode(Node arg) {
        return doc.isEqualNode(arg);
    }
    public boolean isSameNode(Node other) {
        // The wrapper is never the inner document, so passing this TXDocument itself here gives
        // false, unlike a real TXDocument, which is its own node.
        return doc.isSameNode(other);
    }
    public boolean isSupported(String feature, String version) {
        return doc.isSupported(feature, version);
    }
    public String lookupNamespaceURI(String prefix) {
        return doc.lookupNamespaceURI(prefix);
    }
    public String lookupPrefix(String namespaceURI) {
        return doc.lookupPrefix(namespaceURI);
    }
    public void normalize() {
        doc.normalize();
    }
    public void normalizeDocument() {
        doc.normalizeDocument();
    }
    public Node removeChild(Node oldChild) throws DOMException {
        return doc.removeChild(oldChild);
    }
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        return doc.renameNode(n, namespaceURI, qualifiedName);
    }
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return doc.replaceChild(newChild, oldChild);
    }
    public void setDocumentURI(String documentURI) {
        doc.setDocumentURI(documentURI);
    }
    public void setNodeValue(String nodeValue) throws DOMException {
        doc.setNodeValue(nodeValue);
    }
    public void setPrefix(String prefix) throws DOMException {
        doc.setPrefix(prefix);
    }
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        doc.setStrictErrorChecking(strictErrorChecking);
    }
    public void setTextContent(String textContent) throws DOMException {
        doc.setTextContent(textContent);
    }
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return doc.setUserData(key, data, handler);
    }
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        doc.setXmlStandalone(xmlStandalone);
    }
    public void setXmlVersion(String xmlVersion) throws DOMException {
        doc.setXmlVersion(xmlVersion);
    }
}
