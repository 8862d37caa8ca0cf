// Stand-in for IBM XML4J's com.ibm.xml.parsers.TXDOMParser, which cannot be had: parses with the
// JDK's DocumentBuilder and hands back a com.ibm.xml.parser.TXDocument. Only what
// progress.message.jclient.XMLdomMessageImpl calls; written from its callers.
package com.ibm.xml.parsers;

import com.ibm.xml.parser.TXDocument;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TXDOMParser {
    private EntityResolver resolver;
    private Document document;

    public void setEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public void parse(InputSource source) throws SAXException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            if (resolver != null) {
                b.setEntityResolver(resolver);
            }
            document = new TXDocument(b.parse(source));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e.getMessage());
        }
    }

    public Document getDocument() {
        return document;
    }
}
