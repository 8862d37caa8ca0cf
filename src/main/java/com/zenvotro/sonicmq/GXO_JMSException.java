package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GXO_Exception;

import javax.jms.JMSException;

/**
 * Wraps a JMSException as a GXO exception.
 */
public class GXO_JMSException extends GXO_Exception
{
  /**
   * Only toString forwards to the wrapped exception; the message and cause are not passed to
   * GXO_Exception.
   */
  private JMSException m_exception;

  public GXO_JMSException(JMSException e) {
    m_exception = e;
  }

  public String toString() {
    return m_exception.toString();
  }
}
