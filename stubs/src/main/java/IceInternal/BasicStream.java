// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package IceInternal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import Ice.MarshalException;

/**
 * Writes and reads the Ice 1.0 encoding: little-endian ints and longs, sizes as one byte (or 255
 * and an int), strings as size and UTF-8 bytes, encapsulations as size, encoding 1.0 and data,
 * slices as size and data, class instances as references (negative indexes) followed by the
 * instances themselves (written by writePendingObjects). A stream is either written or read.
 */
public class BasicStream
{
    private ByteBuffer _buf;
    private final ArrayDeque<int[]> _encaps = new ArrayDeque<int[]>(); // {start, size}
    private int _writeSlice;

    // Type ids and instances are numbered per encapsulation.
    private Map<String, Integer> _typeIdsOut;
    private Map<Ice.Object, Integer> _objectsOut;
    private List<Ice.Object> _pendingOut;
    private List<String> _typeIdsIn;
    private Map<Integer, Ice.Object> _objectsIn;
    private Map<Integer, List<Patcher>> _patches;

    /** An empty stream to write. */
    public BasicStream()
    {
        _buf = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        resetObjects();
    }

    /** A stream reading the given bytes. */
    public BasicStream(byte[] data)
    {
        _buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        resetObjects();
    }

    /** The bytes written so far. */
    public byte[]
    toArray()
    {
        byte[] b = new byte[_buf.position()];
        _buf.duplicate().flip().get(b);
        return b;
    }

    private ByteBuffer
    expand(int n)
    {
        if(_buf.remaining() < n)
        {
            ByteBuffer b = ByteBuffer.allocate(Math.max(_buf.capacity() * 2, _buf.position() + n));
            _buf = b.order(ByteOrder.LITTLE_ENDIAN).put(_buf.flip());
        }
        return _buf;
    }

    private void
    resetObjects()
    {
        _typeIdsOut = new HashMap<String, Integer>();
        _objectsOut = new IdentityHashMap<Ice.Object, Integer>();
        _pendingOut = new ArrayList<Ice.Object>();
        _typeIdsIn = new ArrayList<String>();
        _objectsIn = new HashMap<Integer, Ice.Object>();
        _patches = new HashMap<Integer, List<Patcher>>();
    }

    public void writeByte(byte v) { expand(1).put(v); }
    public void writeBool(boolean v) { expand(1).put(v ? (byte)1 : (byte)0); }
    public void writeInt(int v) { expand(4).putInt(v); }
    public void writeLong(long v) { expand(8).putLong(v); }

    /**
     * Reading past the end throws java.nio.BufferUnderflowException here, which Incoming reports
     * as an unknown exception, whereas Ice throws Ice.UnmarshalOutOfBoundsException.
     */
    public byte readByte() { return _buf.get(); }
    public boolean readBool() { return _buf.get() != 0; }
    public int readInt() { return _buf.getInt(); }
    public long readLong() { return _buf.getLong(); }

    public void
    writeSize(int v)
    {
        if(v > 254)
        {
            writeByte((byte)-1);
            writeInt(v);
        }
        else
        {
            writeByte((byte)v);
        }
    }

    public int
    readSize()
    {
        byte b = readByte();
        if(b != -1)
        {
            return b & 0xff;
        }
        int v = readInt();
        if(v < 0)
        {
            throw new MarshalException("negative size " + v);
        }
        return v;
    }

    public void
    writeString(String v)
    {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        writeSize(b.length);
        expand(b.length).put(b);
    }

    public String
    readString()
    {
        return new String(readByteSeq(), StandardCharsets.UTF_8);
    }

    public void
    writeStringSeq(String[] v)
    {
        writeSize(v.length);
        for(String s : v)
        {
            writeString(s);
        }
    }

    public String[]
    readStringSeq()
    {
        String[] v = new String[readSize()];
        for(int i = 0; i < v.length; ++i)
        {
            v[i] = readString();
        }
        return v;
    }

    public void
    writeByteSeq(byte[] v)
    {
        writeSize(v.length);
        expand(v.length).put(v);
    }

    public byte[]
    readByteSeq()
    {
        byte[] v = new byte[readSize()];
        _buf.get(v);
        return v;
    }

    public void
    startWriteEncaps()
    {
        _encaps.push(new int[] { _buf.position(), 0 });
        writeInt(0);
        writeByte((byte)1);
        writeByte((byte)0);
        resetObjects();
    }

    public void
    endWriteEncaps()
    {
        int start = _encaps.pop()[0];
        _buf.putInt(start, _buf.position() - start);
    }

    public void
    startReadEncaps()
    {
        int start = _buf.position();
        int sz = readInt();
        if(sz < 6 || sz > _buf.limit() - start)
        {
            throw new MarshalException("encapsulation size " + sz + " out of bounds");
        }
        byte major = readByte();
        byte minor = readByte();
        if(major != 1 || minor != 0)
        {
            throw new MarshalException("unsupported encoding " + major + "." + minor);
        }
        _encaps.push(new int[] { start, sz });
        resetObjects();
    }

    public void
    endReadEncaps()
    {
        int[] e = _encaps.pop();
        if(_buf.position() != e[0] + e[1])
        {
            throw new MarshalException("encapsulation of " + e[1] + " bytes was read up to byte "
                                       + (_buf.position() - e[0]));
        }
    }

    public void
    startWriteSlice()
    {
        writeInt(0);
        _writeSlice = _buf.position();
    }

    public void
    endWriteSlice()
    {
        _buf.putInt(_writeSlice - 4, _buf.position() - _writeSlice + 4);
    }

    public void
    startReadSlice()
    {
        int sz = readInt();
        if(sz < 4 || sz - 4 > _buf.remaining())
        {
            throw new MarshalException("slice size " + sz + " out of bounds");
        }
    }

    public void
    endReadSlice()
    {
    }

    /** A type id is written once per encapsulation, later only its number. */
    public void
    writeTypeId(String id)
    {
        Integer index = _typeIdsOut.get(id);
        writeBool(index != null);
        if(index != null)
        {
            writeSize(index);
        }
        else
        {
            _typeIdsOut.put(id, _typeIdsOut.size() + 1);
            writeString(id);
        }
    }

    public String
    readTypeId()
    {
        if(readBool())
        {
            return _typeIdsIn.get(readSize() - 1);
        }
        String id = readString();
        _typeIdsIn.add(id);
        return id;
    }

    /** Writes a reference; the instance itself follows in writePendingObjects. */
    public void
    writeObject(Ice.Object v)
    {
        if(v == null)
        {
            writeInt(0);
            return;
        }
        Integer index = _objectsOut.get(v);
        if(index == null)
        {
            index = _objectsOut.size() + 1;
            _objectsOut.put(v, index);
            _pendingOut.add(v);
        }
        writeInt(-index);
    }

    public void
    writePendingObjects()
    {
        while(!_pendingOut.isEmpty())
        {
            List<Ice.Object> batch = _pendingOut;
            _pendingOut = new ArrayList<Ice.Object>();
            writeSize(batch.size());
            for(Ice.Object v : batch)
            {
                writeInt(_objectsOut.get(v));
                v.__write(this); // may add references to _pendingOut
            }
        }
        writeSize(0);
    }

    /**
     * With a patcher, reads a reference and patches it when the instance is known. Without one
     * (from readPendingObjects), reads an instance of the class its type id names.
     */
    public void
    readObject(Patcher patcher)
    {
        int index = readInt();
        if(patcher != null)
        {
            if(index > 0)
            {
                throw new MarshalException("object reference " + index + " is not negative");
            }
            Ice.Object v = _objectsIn.get(-index);
            if(index == 0 || v != null)
            {
                patcher.patch(v);
            }
            else
            {
                _patches.computeIfAbsent(-index, k -> new ArrayList<Patcher>()).add(patcher);
            }
            return;
        }
        if(index <= 0)
        {
            throw new MarshalException("object instance index " + index + " is not positive");
        }
        String id = readTypeId();
        Ice.Object v = newInstance(id);
        _objectsIn.put(index, v);
        v.__read(this, false);
        List<Patcher> waiting = _patches.remove(index);
        if(waiting != null)
        {
            for(Patcher p : waiting)
            {
                p.patch(v);
            }
        }
    }

    public void
    readPendingObjects()
    {
        int num;
        do
        {
            num = readSize();
            for(int i = 0; i < num; ++i)
            {
                readObject(null);
            }
        }
        while(num > 0);
        if(!_patches.isEmpty())
        {
            throw new MarshalException("no instance received for object index " + _patches.keySet());
        }
    }

    public void
    writeUserException(Ice.UserException v)
    {
        writeBool(false); // the exceptions here carry no class instances
        v.__write(this);
    }

    /** "::a::b::C" is the Ice class a.b.C. */
    private static Ice.Object
    newInstance(String id)
    {
        try
        {
            // Only a class named after the type id is tried, with no object factories and none of
            // Ice's slicing down to a known base type, so an unknown type id fails at once.
            String name = id.substring(2).replace("::", ".");
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader())
                .asSubclass(Ice.Object.class).getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException | ClassCastException | StringIndexOutOfBoundsException ex)
        {
            throw new MarshalException("no Ice class for type id " + id);
        }
    }
}
