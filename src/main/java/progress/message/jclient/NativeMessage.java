/*
 * Wraps an envelope as a message of the native body type. It exposes the raw byte body, the
 * destination and reply-to addresses with their format codes, label fields such as reply priority
 * and route limit, and tracking numbers. Nearly every method delegates straight to the envelope or
 * its label. Those that can fail turn the client's checked exceptions into JMSException with the
 * original linked, and a missing reply tracking number becomes -1.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

public class NativeMessage extends Message
{
  // Native messages use body type 0.

  public static final int AF_NONE = 0; // no format
  public static final int AF_STRING = 1;
  public static final int AF_FIXED = 2;   // fixed address
  public static final int AF_VAR = 3;   // variable address


  NativeMessage (Envelope envelope)
  {
    super (envelope);
    // Forces the native body type whatever type the wrapped envelope carried, so an envelope built
    // elsewhere reads back as native.
    this.envelope.setBodyType(NATIVE_MESSAGE_TYPE);
  }

  public NativeMessage ()
  {
    super(NATIVE_MESSAGE_TYPE);
  }

  public static String addressToString(byte [] address, int addressFormat)
  {
    // All formatting is done by SubjectUtil.crackDestAddr; the format code tells it how to read
    // the bytes.
    return SubjectUtil.crackDestAddr(address, addressFormat);
  }

  public byte[] getBody () throws JMSException
  {
    try {
      // Each of the four client exceptions below becomes a JMSException with the same text and the
      // original kept as the linked exception.
      return envelope.getMessage().getBody();
    }
    catch (EPrivacyCompromised e) {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException(e);
      throw m;
    }
    catch (ENonrepudiationFailed e) {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException(e);
      throw m;
    }
    catch (EIntegrityCompromised e) {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException(e);
      throw m;
    }
    catch (EGeneralException e) {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException(e);
      throw m;
    }
  }

  public byte[] getDestAddr ()
  {
    return envelope.getDestAddr ();
  }

  public int getDestAddrFmt ()
  {
    return envelope.getDestAddrFmt ();
  }

  public long getGuarTracking ()
  {
    return envelope.getGuarTracking ();
  }

  public byte getReplyPriority ()
  {
    return envelope.getLabel().getReplyPriority ();
  }

  public byte[] getReplyToAddr ()
  {
    return envelope.getReplyToAddr ();
  }

  public int getReplyToAddrFmt ()
  {
    return envelope.getReplyToAddrFmt ();
  }

  public int getReplyTracking ()
  {
    try {
      return envelope.getReplyTracking ();
    }
    catch (ENoTrackingNum e) {
      // Callers must treat -1 as "no reply tracking number"; the envelope's ENoTrackingNum is not
      // passed on.
      return -1;
    }
  }

  public int getRouteLimit ()
  {
    return envelope.getLabel().getRouteLimit ();
  }

  public boolean isReply ()
  {
    return envelope.isReply ();
  }

  public boolean isRequest ()
  {
    return envelope.isRequest ();
  }

  public void setBody(byte[] body)
  {
    envelope.getMessage().setBody(body);
  }

  public void setDestAddr (byte[] addr, int fmt)
  {
    envelope.setDestAddr (addr, fmt);
  }

  void setReply (Message msg) throws JMSException
  {
    try {
      // Makes this envelope a reply to msg's envelope; if the envelope rejects msg as not a
      // request, the caller gets a JMSException with that cause linked.
      envelope.setReply (msg.envelope);
    }
    catch (EEnvelopeIsNotRequest e) {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException(e);
      throw m;
    }
  }

  public void setReplyPriority (byte priority)
  {
    envelope.getLabel().setReplyPriority (priority);
  }

  public void setRouteLimit (int plimit)
  {
    envelope.getLabel().setRouteLimit (plimit);
  }
}
