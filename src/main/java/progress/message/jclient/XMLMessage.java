package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import org.w3c.dom.Document;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * XML text message with two body forms: XML text in the envelope buffer (MODE_NONE) or a parsed
 * DOM (MODE_DOCUMENT). Only one form is live at a time.
 */
public class XMLMessage extends TextMessage {
  // internal representation of XML document
  private XMLdomMessage domMessage;

  // classname of the domMessage that is used
  private String domMessageClassname = "progress.message.jclient.XMLdomMessageImpl";

  // Current state of the message object.
  private int state = MODE_NONE;
  private static final int MODE_NONE = 0;
  private static final int MODE_DOCUMENT = 1;
  /**
   * Modes 2 and 3 are never set in this class.
   */
  private static final int MODE_RESERVED_2 = 2;
  private static final int MODE_RESERVED_3 = 3;

  public XMLMessage () {
    super();
    // Only new messages set the body type. A message built from an envelope keeps the type that
    // envelope already has.
    envelope.setBodyType(XML_MESSAGE_TYPE);
  }

  // intended to be used only internally!
  XMLMessage (Envelope env) {
    super (env);
  }

  /**
  * Each time the body of a Message is cleared, the body is re-initialized.
  **/
  public void clearBody()
	throws JMSException {
    // clear the state of the message
    setState(MODE_NONE);

    super.clearBody();
  }
 
  /**
	* Create a copy of this JMS message.
	*
	* @return the cloned Message
	*/
  public Object clone () {
    // The DOM goes into the body first, so the copy carries the document as text and starts in
    // MODE_NONE without sharing this message's DOM.
    try {
      marshalDomToBody();
    } catch (JMSException e) {
      throw new IllegalStateException(e.getMessage());
    }
    XMLMessage msg = (XMLMessage)super.clone();
    msg.setState(MODE_NONE);
    return msg;
  }
  
  /**
   * Instantiated by reflection from the current classname. Any failure (class missing, no public
   * no-argument constructor, wrong type) becomes XMLMESSAGE_005.
   */
  private XMLdomMessage newDomMessage()
    throws JMSException {
    XMLdomMessage temp;
    try {
      temp = (XMLdomMessage)
        Class.forName(domMessageClassname).newInstance();
    } catch(Exception e) {
      JMSException jme = new JMSException(prAccessor.getString("XMLMESSAGE_005"));
      jme.setLinkedException(e);
      throw jme;
    }
    return temp;
  }

  /**
	* Return a Document interface to the XML message body. Private work
  * area from which to construct the XML document, stored in the
  * message body.
  *
  * @return the Document object
  * 
  * @exception JMSException if message construction fails
  */
  public Document getDocument()
    throws JMSException {

    // get document: MODE_DOCUMENT
    if (getState() == MODE_DOCUMENT) {
      return domMessage.getDocument();
    }

    // get document: MODE_NONE
    String data = null;
    // The text is read from byte 0 because earlier reads may have moved the buffer pointer.
    try {
      // Move the current read pointer to the beginning, before
      // getting the value of the buffer (going from MODE_NONE
      // to MODE_DOCUMENT).
      if (envelope.getMessage().cap() != 0)
        envelope.getMessage().gotoByte(0);
    
      // Obtain the input String from the buffer.
      data = getText();
    } catch (Exception ex) {
      JMSException jme =
	      new JMSException(prAccessor.getString("XMLMESSAGE_001"));
      jme.setLinkedException(ex);
      throw jme;
    }

    // jump to MODE_DOCUMENT state only when everything 
    // seams to be OK.
    try {
      // When the text is null nothing is parsed, and the DOM wrapper's own document is returned.
      domMessage = newDomMessage();
      if (data != null)
      {
        // parse string of xml
        ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes());
        domMessage.parse(bis);
      }

      // Clear the buffer, and make the pointer point there. Go to
      // MODE_DOCUMENT state.
      envelope.getMessage().setBody(null);
      setState(MODE_DOCUMENT);

      return domMessage.getDocument();
    } catch (Exception ex) {
      JMSException jme =
	      new JMSException(prAccessor.getString("XMLMESSAGE_002"));
      jme.setLinkedException(ex);
      throw jme;
    }
  }

  /**
	* Get the text string containing this message's XML data.
	*
	* <P>If the <code>setText</code> method was used to set the message 
	* body data, this method returns that same data. Otherwise, this method 
	* returns a <code>String</code> created from the message DOM.
	* 
	* <P><B>Note:</B> If the message DOM has been modified "out-of-band", 
	* the string returned from this method may or may not reflect that modification.
	*
	* @return this message's XML data in XML string form
	*
	* @exception JMSException if JMS fails due to internal
	* error.
	*
	* @see #getDocument()
	*/
  public String getText()
    throws JMSException {

    // In document mode the DOM is serialized into the body on every call, so later changes to the
    // DOM show up in the next getText.
    if ( getState() == MODE_DOCUMENT )
      marshalDomToBody();

    return super.getText();
  }

  /**
	* Get the current classname of the XMLdomMessage used to instantiate document.
	* <b>Note:<b> If the classname is being used while currently holding and
	* using a document the result is undefined.
	*/
  public String getXMLdomMessageClassname()
	{
		return domMessageClassname;
	}
  
  /**
   * gets the state
   */
  private int getState () {
    return this.state;
  }

  /**
   * Writes the internal DOM to the message body while in MODE_DOCUMENT.
   *
   * @exception JMSException if the internal DOM
   * marshalling fails.
   *
   * @exception MessageNotWriteableException if message
   * is in read only mode.
   */
  void marshalDomToBody ()
    throws JMSException, MessageNotWriteableException {
    if (getState() == MODE_DOCUMENT) {
      try {
        // serialize the document into the body
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        domMessage.marshal(out);
        // Decodes with the platform default charset, then rewrites the whole body as one UTF
        // string.
        String doc = new String(out.toByteArray());
        envelope.getMessage().setBody(null);
        envelope.getMessage().writeUTF(doc);
      } catch (IOException ex) {
        JMSException jme =
          new JMSException(prAccessor.getString("XMLMESSAGE_004"));
        jme.setLinkedException(ex);
        throw jme;
      }
    }
  }

  /**
	* Set the document of this message's XML data.
	*
	* @param doc document
	*
	* @exception JMSException if JMS fails due to internal
  * error.
	* @exception MessageNotWriteableException if message
	* is in read only mode.
	*
	* @see #setText(String text)
	*/
  public void setDocument(Document doc)
    throws JMSException {
    if (bodyReadOnly)
      throw new MessageNotWriteableException("");

    // Clear the buffer to begin writing in it.
    // MODE_NONE
    envelope.getMessage().setBody(null);

    // An existing DOM wrapper is reused. A new one comes from the current classname only when
    // leaving MODE_NONE.
    if ( getState() != MODE_DOCUMENT ) {
      domMessage = newDomMessage();
    } 

    // MODE_DOCUMENT
    setState(MODE_DOCUMENT);
    domMessage.setDocument(doc);
  }

  /**
	* Set the text of the message's XML data to be the xml document specified.
	*
	* @param text string in XML format
	*
	* @exception JMSException if JMS fails due to internal
  * error.
	* @exception MessageNotWriteableException if message
	* is in read only mode.
	*
	* @see #setDocument()
	*/
  public void setText(String text)
    throws JMSException {
    if (bodyReadOnly)
      throw new MessageNotWriteableException("");

    try {
      envelope.getMessage().setBody(null);
      envelope.getMessage().writeUTF(text);
      // The mode changes only after the write succeeds; moving to MODE_NONE drops the DOM
      // reference.
      setState(MODE_NONE);
    } catch (IOException ex) {
      JMSException jme = new JMSException("");
      jme.setLinkedException(ex);
      throw jme;
    }
  }
  
  /**
	* Set method for the XMLdomMessage. The value should be any class 
	* that implements progress.message.jclient.XMLdomMessage and has a no 
	* argument constructor.
	* <b>Note:</b> Setting the class name is required for every 
	* XMLMessage object that is created if the classname is not the same.
	*/
  public void setXMLdomMessageClassname(String xmlClassname)
    throws JMSException {
    // The live DOM wrapper was built from the old class, so the classname cannot change while in
    // document mode.
    if (getState() == MODE_DOCUMENT)
			throw new JMSException(prAccessor.getString("XMLMESSAGE_006")); 
    domMessageClassname = xmlClassname;
  }

  /**
   * set the state. Also set the domdocument
   * to null to free the memory if we are leaving MODE_DOCUMENT.
   */
  private void setState (int newState) {
    state = newState;

    // Any mode other than MODE_DOCUMENT drops the DOM reference so it can be garbage collected.
    if (newState == MODE_DOCUMENT) {
    } else if ( domMessage != null ) {
      domMessage = null;
    }
  }
}
