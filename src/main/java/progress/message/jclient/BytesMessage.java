/*
 * Implements the JMS bytes message on top of the stream object returned by envelope.getMessage(),
 * delegating every read and write to it. The readMode flag is the single gate: typed reads throw
 * MessageNotReadableException while it is false, and typed writes throw
 * MessageNotWriteableException while it is true. A message built by the public constructor starts
 * writable, and one built from an Envelope starts readable. reset() switches to reading from byte
 * 0, and clearBody() returns to writing. Read failures from the stream are translated, security
 * errors into JMSSecurityException and general and I/O errors into JMSException, keeping only the
 * message text.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/** 
 * The BytesMessage is the implementation of the JMS
 * BytesMessage class.
 **/

public class BytesMessage extends Message 
    implements javax.jms.BytesMessage
{
   // false while the body is written, true once reset() or receipt makes it readable
   boolean readMode = false;

   // Instantiates the BytesMessage object.

   
   public BytesMessage()
   {
      // Tags the message with the bytes type code; readMode keeps its false default, so the body
      // starts write-only.
      super(BYTES_MESSAGE_TYPE);
   }
   
   /**
    * Wraps an existing envelope whose body is already present; readMode is set true so the body
    * can only be read until clearBody() is called.
    */
   BytesMessage ( Envelope envelope)
   {
      super (envelope);
      readMode = true;
   }
   
   // TEST METHOD
   public static void main (String args[])
   {
      BytesMessage msg1 = new BytesMessage();
      
      System.out.println("Successfully instantiated BytesMessage.");
      try {
         
         msg1.writeUTF("It is time for all good men to run");
	 
	 
	 System.out.println("Marshalled and Unmarshalled Message String: " +
	 		      msg1.readUTF());
	 
      } catch (Exception t) {
         // Any failure from the write or the read is printed here rather than rethrown.
         t.printStackTrace();
      }
   }
   
   
   /* Methods defined in javax.jms.BytesMessage implementation */
   
   public void clearBody() throws JMSException
   {
      // The inherited clearBody runs first and only then is writing allowed again, so if it
      // throws, the message stays in its current mode.
      super.clearBody();
      readMode = false;
   }

   public long getBodyLength() throws JMSException
   {
      // Every read method opens with this same check, so no bytes are consumed from the stream
      // while the body is still being written.
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }
      // Uses the stream's length() rather than countUnread(), which the readBytes methods rely on
      // to detect the end of the body.
      return envelope.getMessage().length();
   }

   public boolean readBoolean() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }
      
      boolean value=false;
      try
      {
         value = envelope.getMessage().readBoolean();
      }
      catch (ESecurityGeneralException e)
      {
	  // Security failures are matched before the EGeneralException catch and surface as
	  // JMSSecurityException. Each catch passes on only the message text, because the
	  // JMSException(String) constructor attaches no cause.
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      
      return value;
   }

   public byte readByte() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }
      
      byte value=0;
      try
      {
         value = envelope.getMessage().readByte();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      
      return value;
   }

   // The JMS spec. allows both readBytes(byte[] value) and
   // readBytes(byte[] value, int length).

   public int readBytes(byte[] value) throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }
	 
      // A body with no unread bytes returns -1 before any read. Otherwise the result is whatever
      // read returns when asked for up to value.length bytes; for example, with 3 bytes left and
      // an 8-byte array, read is asked for up to 8.
      if (envelope.getMessage().countUnread() == 0)
      {
         return -1;					  			  
      }
      return envelope.getMessage().read(value,0,value.length);     
   }   

   public int readBytes(byte[] value, int length) throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }
      // length must lie in 0..value.length. With a 4-byte array, a length of 5 or -1 throws
      // IndexOutOfBoundsException before the unread count is checked, while a length of 0 with
      // bytes remaining asks read for nothing.
      if ((length < 0) || (length  >value.length))
      {
         throw new IndexOutOfBoundsException();
      }
	 
      if (envelope.getMessage().countUnread() == 0)
      {
         return -1;					  			  
      }
      return envelope.getMessage().read(value,0,length);   
      
   }

   public char readChar() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      char value='\0';
      try
      {
         value = envelope.getMessage().readChar();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      
      return value;
   }

   public double readDouble() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      double value=(double)0;
      try
      {
         value = envelope.getMessage().readDouble();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public float readFloat() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      float value=(float) 0.0;
      try
      {
         value = envelope.getMessage().readFloat();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public int readInt() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      int value=0;
      try
      {
         value = envelope.getMessage().readInt();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public long readLong() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      long value=(long)0;
      try
      {
         value = envelope.getMessage().readLong();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public short readShort() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      short value=(short)0;
      try
      {
         value = envelope.getMessage().readShort();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public String readUTF() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      String value="";
      try
      {
         value = envelope.getMessage().readUTF();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public int readUnsignedByte() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      int value=0;
      try
      {
         value = envelope.getMessage().readUnsignedByte();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public int readUnsignedShort() throws JMSException
   {
      if (readMode == false)
      {
         throw new MessageNotReadableException
	     (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      }

      int value=0;
      try
      {
         value = envelope.getMessage().readUnsignedShort();
      }
      catch (ESecurityGeneralException e)
      {
	  throw new JMSSecurityException(e.getMessage());
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
      return value;
   }

   public void reset() throws JMSException
   {
      try
       {	
         // readMode is set before the seek, so if the seek below fails, the message is already in
         // read mode.
         readMode = true;
	 // The rewind is skipped for a zero-capacity buffer, so gotoByte(0) is only called when the
	 // stream has room.
	 if (envelope.getMessage().cap() != 0)
	    {
               envelope.getMessage().gotoByte(0);
            }
      }
      catch (EGeneralException e)
      {
	  throw new JMSException(e.getMessage());
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
   }
// javax.jms.BytesMessage

   public void writeBoolean(boolean value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      // Unlike writeUTF, the typed writes are not wrapped in a try, so whatever the stream throws
      // here reaches the caller unchanged.
      envelope.getMessage().writeBoolean(value);
   }

   public void writeByte(byte value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeByte(value);
   }
   
   public void writeBytes(byte[] value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      // A null array is rejected with NullPointerException before the stream is touched.
      if (value == null)
      {
         throw new NullPointerException();
      }
      envelope.getMessage().write(value);
   }

   public void writeBytes(byte[] value, int offset, int length)
       throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      // Offset and length are passed on unchecked.
      if (value == null)
      {
         throw new NullPointerException();
      }
      envelope.getMessage().write(value, offset, length);
   }

   public void writeChar(char value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeChar(value);
   }

   public void writeDouble(double value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeDouble(value);
   }

   public void writeFloat(float value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeFloat(value);
   }

   public void writeInt(int value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeInt(value);
   }

   public void writeLong(long value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeLong(value);
   }

   /**
    * Accepts only the boxed primitives, byte[] and String, each written through its typed method.
    */
   public void writeObject(Object value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }


      // The instanceof chain fixes the encoding by runtime type: an Integer goes through writeInt,
      // a String through writeUTF and a byte[] through writeBytes, and each of these repeats the
      // readMode check.
      if (value instanceof Boolean)
      {
         writeBoolean(((Boolean) value).booleanValue());
      }
      else if (value instanceof Byte) 
      {    
         writeByte(((Byte) value).byteValue());
      }
      else if (value instanceof byte[]) 
      {
         writeBytes((byte[]) value);
      }
      else if (value instanceof Short) 
      {    
         writeShort(((Short) value).shortValue());
      }
      else if (value instanceof Character) 
      {    
         writeChar(((Character) value).charValue());
      }
      else if (value instanceof Integer) 
      {    
         writeInt(((Integer) value).intValue());
      }
      else if (value instanceof Long) 
      {    
         writeLong(((Long) value).longValue());
      }
      else if (value instanceof Float) 
      {    
         writeFloat(((Float) value).floatValue());
      }
      else if (value instanceof Double) 
      {    
         writeDouble(((Double) value).doubleValue());
      }
      else if (value instanceof String) 
      {    
         writeUTF(value.toString());
      }
      else if ( value == null)

      {
         // null fails every instanceof test above, so it can only reach this branch. Any other
         // type, such as java.util.Date, gets MessageFormatException and nothing is written.
         throw new NullPointerException();
      }
      else
      {
         throw new MessageFormatException
	     (prAccessor.getString(
	     "INVALID_OBJECT_TYPE"));
      }
   }

   public void writeShort(short value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      envelope.getMessage().writeShort(value);
   }

   public void writeUTF(String value) throws JMSException
   {
      if (readMode == true)
      {
         throw new MessageNotWriteableException
	     (prAccessor.getString("MSG_BODY_READ_ONLY"));
      }
      if (value == null)
      {
         throw new NullPointerException();
      }
      try
      {
          // Among the writers, only writeUTF handles IOException, turning it into a JMSException
          // with the same message.
          envelope.getMessage().writeUTF(value);
      }
      catch (IOException e)
      {
	  throw new JMSException(e.getMessage());
      }
   }
}
