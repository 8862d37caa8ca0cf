package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * A <code>MapMessage</code> is a <code>Message</code> whose body consists of a
 * set of name/value pairs. A <code>MapMessage</code> is
 * often used to communicate the state of some aspect of the client's
 * environment. An agent responsible for monitoring a process's health may send
 * the process's state in a <code>MapMessage</code>.
 * <P>
 * 
 * The order of the items in the <code>MapMessage</code> body is not specified. A
 * client may access the items sequentially via the <code>getMapNames</code>
 * method, or may access them individually via the individual get methods. A
 * client should not depend on the order of the data added to a
 * <code>MapMessage</code>.
 */
public class MapMessage extends Message implements javax.jms.MapMessage {

    /**
     * Transient: the entries are written into the envelope body by writeBody, not through Java
     * serialization.
     */
    private transient Hashtable entries = new Hashtable();

    public MapMessage() {
        // Type code 3 marks this message as a map message.
        super(MAP_MESSAGE_TYPE);
    }

    MapMessage(Envelope envelope) throws IOException, MessageFormatException {
        super(envelope);
        // The body is an entry count followed by that many key/value pairs, matching the layout
        // writeBody writes.
        int entryNum = this.envelope.getMessage().readInt();
        StreamMessageInputStream streamMessageInputStream = new StreamMessageInputStream(this.envelope.getMessage());
        for (int i = 0; i < entryNum; i++) {
            String key = streamMessageInputStream.readString();
            Object value = streamMessageInputStream.readObject();
            // A key repeated in the body keeps only the last value read.
            entries.put(key, value);
        }
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        entries.clear();
    }

    public Object clone() {
        MapMessage msg = (MapMessage) super.clone();
        // The table is copied so changes to the clone's entries leave the original alone; the
        // values themselves are shared.
        msg.entries = (Hashtable) entries.clone();
        return msg;
    }

    /**
     * Returns the boolean value associated with the given name. {@link #setBoolean(String, boolean)}
     * 
     * @param name The name of the boolean
     * @return the boolean value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid.
     */
    @Override
    public boolean getBoolean(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Only "true" in any case gives true; any other string, including "yes", gives false.
        if (value instanceof String) return (((String) value).equalsIgnoreCase("true"));
        // A missing name also ends here, since null is no Boolean or String.
        throw new MessageFormatException("");
    }

    /**
     * Returns the byte value with the given name. {@link #setByte(String, byte)}
     * 
     * @param name The name of the byte
     * @return the byte value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid.
    */

    @Override
    public byte getByte(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        // Numeric string getters throw NumberFormatException for bad text, not
        // MessageFormatException.
        if (value instanceof String) return ((Byte.parseByte((String) value)));
        throw new MessageFormatException("");
    }

    /**
     * Returns the byte array value with the given name. {@link
     * #setBytes(String, byte[])}
     * 
     * @param name The name of the byte array
     * @return the byte array value with the given name. If there is no item by this name, a null value is
     *         returned.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid.
     */
    @Override
    public byte[] getBytes(String name) throws JMSException {
        Object value = entries.get(name);
        // Missing names give null instead of an error; the array is returned as stored, not
        // copied.
        if (value == null) return null;
        if (value instanceof byte[]) return ((byte[]) value);
        throw new MessageFormatException("");
    }

    /**
     * Returns the Unicode character value with the given name. {@link #setChar(String, char)}
     * 
     * @param name The name of the Unicode character
     * @return the Unicode character value with the given name.
     * 
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid
     */
    @Override
    public char getChar(String name) throws JMSException {
        char retval;
        Object value = entries.get(name);
        if (value instanceof Character) {
            retval = ((Character) value).charValue();
        } else if (value instanceof String) {
            // An empty string gives char 0 rather than an error; longer strings give only their
            // first character.
            if (((String) value).length() == 0) retval = (char) 0;
            else retval = ((String) value).charAt(0);
        } else throw new MessageFormatException("");
        return retval;
    }

    /**
     * Returns the double value with the given name. {@link #setDouble(String, double)}
     * 
     * @param name The name of the double
     * @return the double value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid
     */
    @Override
    public double getDouble(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        // Widening follows JMS rules: a float reads as double, but a double never reads as float.
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof String) return (Double.valueOf((String) value).doubleValue());
        throw new MessageFormatException("");
    }

    /**
     * Returns the float value with the given name. {@link #setFloat(String, float)}
     * 
     * @param name The name of the float
     * @return the float value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid
     */
    @Override
    public float getFloat(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        if (value instanceof String) return (Float.valueOf((String) value).floatValue());
        throw new MessageFormatException("");
    }

    /**
     * Returns the int value with the given name. {@link #setInt(String, int)}
     * 
     * @param name The name of the integer
     * @return the integer value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid
     */
    @Override
    public int getInt(String name) throws JMSException {

        Object value = entries.get(name);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        // Only narrower types widen to int; a Long or Character throws.
        if (value instanceof Byte) {
            return ((Byte) value).intValue();
        }
        if (value instanceof Short) {
            return ((Short) value).intValue();
        }
        if (value instanceof String) return (Integer.parseInt((String) value));
        throw new MessageFormatException("");
    }

    /**
     * Returns the long value with the given name. {@link #setLong(String, long)}
     * 
     * @param name The name of the long
     * @return the long value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid.
     */
    @Override
    public long getLong(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }

        if (value instanceof Byte) {
            return ((Byte) value).longValue();
        }
        if (value instanceof Short) {
            return ((Short) value).longValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        // Null falls through every check, so a missing name throws MessageFormatException.
        if (value instanceof String) return (Long.parseLong((String) value));
        throw new MessageFormatException("");
    }

    /**
     * Returns an <CODE>Enumeration</CODE> of all the names in the <CODE>MapMessage</CODE>.
     * 
     * @return an enumeration of all the names in this <CODE>MapMessage</CODE>
     * @exception JMSException If the message cannot be read due to some internal error.
     *
     * @see javax.jms.MapMessage#getMapNames()
     */
    @Override
    public Enumeration getMapNames() throws JMSException {
        return entries.keys();
    }

    /**
     * Returns the Java object value with the given name.
     * 
     * @param name The name of the Java object
     * @return the Java object value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     */
    @Override
    public Object getObject(String name) throws JMSException {
        return entries.get(name);
    }

    /**
     * Returns the short value with the given name. {@link #setShort(String, short)}
     * 
     * @param name The name of the short
     * @return the short value with the given name.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
     * @exception MessageFormatException If this type conversion is invalid
     */
    @Override
    public short getShort(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Short) {
            return ((Short) value).shortValue();
        }
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        if (value instanceof String) return (Short.parseShort((String) value));
        throw new MessageFormatException("");
    }

    /**
     * Returns the String value with the given name. {@link #setString(String, String)}
     * 
     * @param name The name of the String
     * @return the String value with the given name. If there is no item by this name, a null value is returned.
     * @exception JMSException If the JMS provider fails to read the message due to some internal error.
    */

    @Override
    public String getString(String name) throws JMSException {
        Object value = entries.get(name);
        if (value instanceof Boolean) return (String.valueOf(((Boolean) value).booleanValue()));
        if (value instanceof Byte) return (String.valueOf(((Byte) value).byteValue()));
        if (value instanceof Character) return (String.valueOf(((Character) value).charValue()));
        if (value instanceof Double) return (String.valueOf(((Double) value).doubleValue()));
        if (value instanceof Float) return (String.valueOf(((Float) value).floatValue()));
        if (value instanceof Integer) return (String.valueOf(((Integer) value).intValue()));
        if (value instanceof Long) return (String.valueOf(((Long) value).longValue()));
        if (value instanceof Short) return (String.valueOf(((Short) value).shortValue()));
        if (value instanceof String) return ((String) value);
        // The null check comes after all type checks because instanceof is false for null anyway;
        // unsupported types such as byte[] throw.
        if (value == null) return null;
        throw new MessageFormatException("");
    }

    /**
     * Indicates whether an item exists in this <CODE>MapMessage</CODE>.
     * 
     * @param name The name of the item to test
     * @return true if the item exists
     * @exception JMSException if the JMS provider fails to determine if the item exists due to some internal error.
     */
    @Override
    public boolean itemExists(String name) throws JMSException {
        return entries.containsKey(name);
    }

    /**
     * Writes the map entries into the message body.
     * 
     * @exception JMSException If the JMS provider fails to write the message body due to some internal error.
     */

    @Override
    void writeBody() throws JMSException {
        // The body is cleared first so the count and pairs replace any earlier body instead of
        // following it.
        envelope.getMessage().setBody(null);
        // The count is written before the pairs so the reading constructor knows how many to read.
        envelope.getMessage().writeInt(entries.size());
        StreamMessageOutputStream streamMessageOutputStream = new StreamMessageOutputStream(envelope.getMessage());

        // Pairs go out in hash table order, so the written order is not fixed.
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            try {
                String key = (String) keys.nextElement();
                streamMessageOutputStream.writeString(key);
                streamMessageOutputStream.writeObject(entries.get(key));
            } catch (IOException e) {
                JMSException jmse = new JMSException(e.getMessage());
                jmse.setLinkedException(e);
                throw jmse;
            }
        }
    }

    /**
     * Sets a boolean value with the given name, into the Map.
     * 
     * @param name The name of the boolean
     * @param value The boolean value to set in the Map.
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */
    @Override
    public void setBoolean(String name, boolean value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException(prAccessor.getString("MAP_MSG_BODY_READ_ONLY"));
        entries.put(name, new Boolean(value));
    }

    /**
     * Sets a byte value with the given name, into the Map.
     * 
     * @param name The name of the byte
     * @param value The byte value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
     */
    @Override
    public void setByte(String name, byte value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Byte(value));
    }

    /**
     * Sets a byte array value with the given name, into the Map. A null value removes the item.
     * 
     * @param name The name of the byte array
     * @param value The byte array value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */

    @Override
    public void setBytes(String name, byte[] value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        if (value == null) {
            // A null array removes the name, so a null is never stored and never written out.
            if (entries.get(name) != null) {
                entries.remove(name);
            }
        } else entries.put(name, value);
    }

    /**
     * Sets a portions of the byte array field with the given name, into the Map.
     * 
     * @param name The name of the byte array field
     * @param value The byte array value to set
     * @param offset The offset into the byte array to start from
     * @param length The number of bytes to copy.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
     */
    @Override
    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        // A zero length removes the name instead of storing an empty array.
        if (value == null || length == 0) {
            if (entries.get(name) != null) {
                entries.remove(name);
            }
        } else {
            byte[] newarray = new byte[length];
            // The slice is copied, so later changes to the caller's array do not reach the
            // message; a bad offset or length throws from arraycopy.
            System.arraycopy(value, offset, newarray, 0, length);
            entries.put(name, newarray);
        }
    }

    /**
     * Sets a Unicode character value with the given name, into the Map.
     * 
     * @param name The name of the Unicode character
     * @param value The Unicode character value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
     * @see javax.jms.MapMessage#setChar(java.lang.String, char) Sets a Unicode character value with the given name,
     *      into the Map.
     */
    @Override
    public void setChar(String name, char value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Character(value));
    }

    /**
     * Sets a double value with the given name, into the Map.
     * 
     * @param name The name of the double
     * @param value The double value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
     */
    @Override
    public void setDouble(String name, double value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Double(value));
    }

    /**
     * Sets a float value with the given name, into the Map.
     * 
     * @param name The name of the float
     * @param value The float value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */
    @Override
    public void setFloat(String name, float value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Float(value));
    }

    /**
     * Sets an int value with the given name, into the Map.
     * 
     * @param name The name of the int
     * @param value The int value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */

    @Override
    public void setInt(String name, int value) throws JMSException {

        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Integer(value));
    }

    /**
     * Sets a long value with the given name, into the Map.
     * 
     * @param name The name of the long
     * @param value The long value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */
    @Override
    public void setLong(String name, long value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Long(value));
    }

    /**
     * Sets an object value with the given name, into the Map. A null value removes the item.
     * 
     * @param name The name of the Java object
     * @param value The Java object value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
     */
    @Override
    public void setObject(String name, Object value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        // Null removes the name; other values are stored as given, with no type check here.
        if (value == null) {
            if (entries.get(name) != null) {
                entries.remove(name);
            }
        } else entries.put(name, value);
    }

    /**
     * Sets a short value with the given name, into the Map.
     * 
     * @param name The name of the short
     * @param value the short value to set in the Map.
     * 
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */

    @Override
    public void setShort(String name, short value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        entries.put(name, new Short(value));
    }

    /**
     * Sets a String value with the given name, into the Map. A null value removes the item.
     * 
     * @param name The name of the String
     * @param value The String value to set in the Map.
     * @exception JMSException If the JMS provider fails to write the message due to some internal error.
     * @exception javax.jms.MessageNotWriteableException If the message is in read-only mode.
    */

    @Override
    public void setString(String name, String value) throws JMSException {
        if (bodyReadOnly) throw new MessageNotWriteableException("Message body is Read-Only");
        // A null string removes the name, so getString then returns null.
        if (value == null) {
            if (entries.get(name) != null) {
                entries.remove(name);
            }
        } else entries.put(name, value);
    }

}
