/*
 * Serializes and deserializes an object graph over a DataOutput or DataInput, with one set of
 * Stream overloads serving both directions: each call writes its argument when the archive was
 * built on an output, and reads and returns a value when it was built on an input. Primitives and
 * byte arrays go out as raw data. Objects go through Stream(Object), which tags each one with a
 * null marker, a back-reference id, or a class (an id, or a marker plus the name) followed by its
 * contents. Class and object ids are handed out in first-seen order from counters kept in shared
 * tables, so a reader must make exactly the same sequence of calls as the writer. ISerialize types
 * take part by calling Stream on this archive from their Serialize method.
 */
package progress.message.util.serialize;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Archive {
    /**
     * Tag words written where an object id would otherwise go; neither has REFERENCE_FLAG set, so
     * a reader can tell them apart from back-references by that bit alone.
     */
    static final int CLASS_MARKER = 0x20000001;
    static final int NULL_MARKER  = 0x20000002;

    /**
     * ORed into every object id, so the first object gets 0x40000000, the second 0x40000001, and
     * so on; on read, a set bit means the value names an object seen earlier.
     */
    static final int REFERENCE_FLAG = 0x40000000;

    /**
     * Exact classes compared with == in Stream(Object) and isStreamable, so a subclass of Vector
     * is not treated as a Vector.
     */
    static final Class BOOLEAN_CLASS   = new Boolean(true).getClass();
    static final Class CHARACTER_CLASS = new Character('a').getClass();
    static final Class DOUBLE_CLASS    = new Double(0.0).getClass();
    static final Class FLOAT_CLASS     = new Float(0.0f).getClass();
    static final Class INTEGER_CLASS   = new Integer(0).getClass();
    static final Class LONG_CLASS      = new Long(0L).getClass();
    static final Class STRING_CLASS    = new String().getClass();
    static final Class VECTOR_CLASS    = new Vector(0).getClass();

    /**
     * Each constructor sets exactly one of these and leaves the other null; which one is null
     * decides IsLoading and IsStoring.
     */
    DataInput  input;
    DataOutput output;

    /**
     * Next class id and next object id to hand out; writer and reader must advance them in the
     * same order for ids to match.
     */
    int classCount;
    int objectCount;

    /**
     * On store, classTable maps Class to id and objectTable maps IdentityKey to flagged id; on
     * load, both map an Integer id back to the Class or the object.
     */
    Hashtable classTable;
    Hashtable objectTable;

//
//  Constructors
//
    public Archive(DataInput i) {
        this.resetTables();
        input = i;
    }

    public Archive(DataOutput o) {
        this.resetTables();
        output = o;
    }

    public Archive(InputStream i) {
        this.resetTables();
        input  = new DataInputStream(i);
    }

    public Archive(OutputStream o) {
        this.resetTables();
        output = new DataOutputStream(o);
    }

    /**
     * Returns the id of a class already written, or registers the class under the next id and
     * returns -1 so the caller writes its name instead. Example: the first String written gets -1
     * (marker plus name) and takes id 0; a later String writes just 0.
     */
    int lookupClassId(Class c) {
        Integer i = (Integer) classTable.get(c);

        if (i != null)
            return i.intValue();
        else {
            classTable.put(c, new Integer(classCount++));

            return -1;
        }
    }

    /**
     * Works like lookupClassId but by object identity. Two equal but distinct objects, including
     * distinct String instances with the same text, are each written in full, while the same
     * instance written twice becomes a reference the second time.
     */
    int lookupObjectId(Object o) {
        IdentityKey key = new IdentityKey(o);

        Integer i = (Integer) objectTable.get(key);

        if (i != null)
            return i.intValue();
        else {
            objectTable.put(key, new Integer(objectCount++ | REFERENCE_FLAG));

            return -1;
        }
    }

    /**
     * Starts id numbering from zero; reader and writer must reset at the same point in the stream
     * or later ids will not match.
     */
    void resetTables() {
        classCount   = 0;
        objectCount  = 0;
        classTable   = new Hashtable();
        objectTable  = new Hashtable();
    }

    public boolean IsLoading() {
        return output == null;
    }

    public boolean IsStoring() {
        return input == null;
    }

    //
    // Resolves a class id, loading the class by name when it is new
    //
    Class readClass(int id) throws EArchiveException {
        String s;
        Class  c;

        // Any value other than the marker is an id assigned earlier on this side, in order of
        // first appearance.
        if (id != CLASS_MARKER)
            return (Class) classTable.get(new Integer(id));

        try {
            s = input.readUTF();

            // Loads the class without initializing it, so the isStreamable check happens before
            // any static initializer of the named class runs.
            c = Class.forName(s, false, Archive.class.getClassLoader());

            if (c != null) {
                if (!isStreamable(c))
                    throw new EArchiveException("Class " + s + " is not serializable.");

                // Registers the class under the next id, matching the order in which lookupClassId
                // numbered it on the writing side.
                classTable.put(new Integer(classCount++), c);

                return c;
            }
            else
                throw new EArchiveException("Class " + s + " not found.");
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
        catch (ClassNotFoundException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    //
    // Tells whether instances of a class can be read from an archive
    //
    private static boolean isStreamable(Class c) {
        // Only the exact wrapper, String and Vector classes handled by Stream(Object), or
        // implementors of ISerialize, may be named in the stream.
        return c == BOOLEAN_CLASS || c == CHARACTER_CLASS || c == DOUBLE_CLASS
            || c == FLOAT_CLASS || c == INTEGER_CLASS || c == LONG_CLASS
            || c == STRING_CLASS || c == VECTOR_CLASS
            || ISerialize.class.isAssignableFrom(c);
    }

    //
    // Loads a class by name without the check of readClass; not called
    //
    private Class readClassUnchecked(String s) throws EArchiveException {
        Class c;

        try {
            c = Class.forName(s, false, Archive.class.getClassLoader());

            if (c != null) {
                classTable.put(new Integer(classCount++), c);

                return c;
            }
            else
                throw new EArchiveException("Class " + s + " not found.");
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
        catch (ClassNotFoundException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    //
    // Writes a known class id, or the marker and name of a new class
    //
    void writeClass(Class c) throws EArchiveException {
        try {
            int id = lookupClassId(c);

            if (id != -1)
                output.writeInt(id);
            else {
                // A first occurrence is written as the marker followed by the class name in
                // modified UTF-8, which readClass reads back and registers.
                output.writeInt(CLASS_MARKER);
                output.writeUTF(c.getName());
            }
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    /**
     * Primitive overloads carry no tag or id, only the raw value, so the reader must call the
     * matching overload at the same point; on store the argument is returned unchanged, and on
     * load it is ignored.
     */
    public byte Stream(byte value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeByte(value);

                return value;
            }
            else
                return input.readByte();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public char Stream(char value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeChar(value);

                return value;
            }
            else
                return input.readChar();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public double Stream(double value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeDouble(value);

                return value;
            }
            else
                return input.readDouble();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public float Stream(float value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeFloat(value);

                return value;
            }
            else
                return input.readFloat();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public int Stream(int value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeInt(value);

                return value;
            }
            else
                return input.readInt();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public long Stream(long value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeLong(value);

                return value;
            }
            else
                return input.readLong();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    /**
     * Boxed overloads go through Stream(Object), so they carry a class tag and object id and may
     * be null; the cast only narrows the returned value.
     */
    public Boolean Stream(Boolean value) throws EArchiveException {
        return (Boolean) Stream((Object) value);
    }

    public Character Stream(Character value) throws EArchiveException {
        return (Character) Stream((Object) value);
    }

    public Double Stream(Double value) throws EArchiveException {
        return (Double) Stream((Object) value);
    }

    public Float Stream(Float value) throws EArchiveException {
        return (Float) Stream((Object) value);
    }

    public Integer Stream(Integer value) throws EArchiveException {
        return (Integer) Stream((Object) value);
    }

    public Long Stream(Long value) throws EArchiveException {
        return (Long) Stream((Object) value);
    }

    /**
     * On store, writes NULL_MARKER, a back-reference id, or the class followed by the contents; on
     * load, reads the leading int and takes the matching case. The argument is ignored when
     * loading.
     */
    public Object Stream(Object object) throws EArchiveException {
        if (IsStoring()) {
            try {
                if (object == null) {
                    output.writeInt(NULL_MARKER);

                    return object;
                }

                // Registering the id before the contents are written lets a Vector or ISerialize
                // object that contains itself be written as a reference instead of recursing
                // without end.
                int id = lookupObjectId(object);

                if (id != -1)
                    output.writeInt(id);
                else {
                    Class c = object.getClass();

                    writeClass(c);

                    if (c == BOOLEAN_CLASS)
                        output.writeBoolean(((Boolean) object).booleanValue());
                    else if (c == CHARACTER_CLASS)
                            output.writeChar(((Character) object).charValue());
                    else if (c == DOUBLE_CLASS)
                            output.writeDouble(((Double) object).doubleValue());
                    else if (c == FLOAT_CLASS)
                            output.writeFloat(((Float) object).floatValue());
                    else if (c == INTEGER_CLASS)
                            output.writeInt(((Integer) object).intValue());
                    else if (c == LONG_CLASS)
                            output.writeLong(((Long) object).longValue());
                    else if (c == STRING_CLASS)
                            output.writeUTF((String) object);
                    else if (c == VECTOR_CLASS) {
                        Vector vector = (Vector) object;

                        // The size goes first, then each element through Stream(Object), so
                        // elements may be null, shared or nested.
                        output.writeInt(vector.size());

                        for (int i = 0; i < vector.size(); i++)
                            Stream(vector.elementAt(i));
                    }
                    else
                        ((ISerialize) object).Serialize(this);
                }
            }
            catch (IOException ex) {
                throw new EArchiveException(ex.getMessage());
            }

            return object;
        }
        else {
            try {
                // The first int is NULL_MARKER, a flagged object id, CLASS_MARKER or a class id;
                // the last two are followed by the object's contents.
                int id = input.readInt();

                if (id == NULL_MARKER)
                    return null;
                else if ((id & REFERENCE_FLAG) != 0)
                    return objectTable.get(new Integer(id));
                else {
                    try {
                        // The object takes its id before its contents, as on write
                        Integer objectId = new Integer(objectCount++ | REFERENCE_FLAG);
                        Class  c = readClass(id);

                        Object o = null;

                        if (c == BOOLEAN_CLASS)
                            o = new Boolean(input.readBoolean());
                        else if (c == CHARACTER_CLASS)
                                o = new Character(input.readChar());
                        else if (c == DOUBLE_CLASS)
                                o = new Double(input.readDouble());
                        else if (c == FLOAT_CLASS)
                                o = new Float(input.readFloat());
                        else if (c == INTEGER_CLASS)
                                o = new Integer(input.readInt());
                        else if (c == LONG_CLASS)
                                o = new Long(input.readLong());
                        else if (c == STRING_CLASS)
                                o = input.readUTF();
                        else if (c == VECTOR_CLASS) {
                            int count = input.readInt();
                            Vector vector = new Vector(count);

                            o = vector;
                            // The vector is registered before its elements are read, so an element
                            // that refers back to this vector resolves to it.
                            objectTable.put(objectId, o);

                            for (int i = 0; i < count; i++)
                                vector.addElement(Stream((Object) null));
                        }
                        else {
                            try {
                                // Needs an accessible no-argument constructor; a class read by
                                // name has already passed isStreamable, so any class not handled
                                // above is an ISerialize for the cast below.
                                o = c.newInstance();
                            }
                            catch (InstantiationException ex) {
                                throw new EArchiveException(ex.getMessage());
                            }
                            catch (IllegalAccessException ex) {
                                throw new EArchiveException(ex.getMessage());
                            }

                            // Registered before Serialize fills it in, for the same reason as in
                            // the vector case.
                            objectTable.put(objectId, o);
                            ((ISerialize) o).Serialize(this);
                        }

                        // This is the only registration for the scalar types; for the vector and
                        // ISerialize cases it stores the same mapping again.
                        objectTable.put(objectId, o);

                        return o;
                    }
                    catch (IOException ex) {
                        throw new EArchiveException(ex.getMessage());
                    }
                }
            }
            catch (IOException ex) {
                throw new EArchiveException(ex.getMessage());
            }
        }
    }

    public String Stream(String value) throws EArchiveException {
        return (String) Stream((Object) value);
    }

    public Vector Stream(Vector value) throws EArchiveException {
        return (Vector) Stream((Object) value);
    }

    public short Stream(short value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeShort(value);

                return value;
            }
            else
                return input.readShort();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    public boolean Stream(boolean value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeBoolean(value);

                return value;
            }
            else
                return input.readBoolean();
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }

    /**
     * Written as an int length followed by the bytes, with no class tag or identity tracking, so
     * the value must be non-null when storing and the same array written twice is sent twice.
     */
    public byte[] Stream(byte[] value) throws EArchiveException {
        try {
            if (IsStoring()) {
                output.writeInt(value.length);
                output.write(value);

                return value;
            }
            else {
                int    length = input.readInt();
                // The array is sized from the length just read, and readFully throws if the input
                // ends before that many bytes arrive; the error is wrapped in EArchiveException.
                byte[] bytes = new byte[length];

                input.readFully(bytes);

                return bytes;
            }
        }
        catch (IOException ex) {
            throw new EArchiveException(ex.getMessage());
        }
    }
}
