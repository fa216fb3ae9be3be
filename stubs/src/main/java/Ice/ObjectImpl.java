// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

import IceInternal.BasicStream;
import IceInternal.Incoming;

/**
 * Base of servants and Ice classes: the ::Ice::Object operations and the ::Ice::Object slice.
 */
public abstract class ObjectImpl implements Object
{
    public boolean
    ice_isA(String s, Current __current)
    {
        return s.equals("::Ice::Object");
    }

    public void
    ice_ping(Current __current)
    {
    }

    public String[]
    ice_ids(Current __current)
    {
        return new String[] { "::Ice::Object" };
    }

    public String
    ice_id(Current __current)
    {
        return "::Ice::Object";
    }

    public static void
    __checkMode(OperationMode expected, OperationMode received)
    {
        // Idempotent expected with Nonmutating received also throws here, while Ice accepts that
        // pair.
        if(expected != received)
        {
            MarshalException ex = new MarshalException();
            ex.reason = "unexpected operation mode. expected = " + expected + " received = " + received;
            throw ex;
        }
    }

    public static DispatchStatus
    ___ice_isA(Object __obj, Incoming __inS, Current __current)
    {
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        String __id = __is.readString();
        __is.endReadEncaps();
        __inS.os().writeBool(__obj.ice_isA(__id, __current));
        return DispatchStatus.DispatchOK;
    }

    public static DispatchStatus
    ___ice_ping(Object __obj, Incoming __inS, Current __current)
    {
        __inS.is().startReadEncaps();
        __inS.is().endReadEncaps();
        __obj.ice_ping(__current);
        return DispatchStatus.DispatchOK;
    }

    public static DispatchStatus
    ___ice_ids(Object __obj, Incoming __inS, Current __current)
    {
        __inS.is().startReadEncaps();
        __inS.is().endReadEncaps();
        __inS.os().writeStringSeq(__obj.ice_ids(__current));
        return DispatchStatus.DispatchOK;
    }

    public static DispatchStatus
    ___ice_id(Object __obj, Incoming __inS, Current __current)
    {
        __inS.is().startReadEncaps();
        __inS.is().endReadEncaps();
        __inS.os().writeString(__obj.ice_id(__current));
        return DispatchStatus.DispatchOK;
    }

    /**
     * Ice classes without operations are not dispatched to.
     */
    public DispatchStatus
    __dispatch(Incoming in, Current __current)
    {
        // Throws for every operation, even the four ice_ ones above; Ice's own ObjectImpl
        // dispatches those itself.
        throw new OperationNotExistException(__current.id, __current.facet, __current.operation);
    }

    public void
    __write(BasicStream __os)
    {
        __os.writeTypeId("::Ice::Object");
        __os.startWriteSlice();
        __os.writeSize(0); // empty facet map, kept by the encoding
        __os.endWriteSlice();
    }

    public void
    __read(BasicStream __is, boolean __rid)
    {
        if(__rid)
        {
            __is.readTypeId();
        }
        __is.startReadSlice();
        if(__is.readSize() != 0)
        {
            throw new MarshalException("facet map of ::Ice::Object is not empty");
        }
        __is.endReadSlice();
    }
}
