/*
 * Receives remote IRoi calls for an Ice servant and passes each one to an asynchronous
 * implementation method. __dispatch looks up the operation name in __all by binary search and uses
 * the index to pick a static ___ helper. That helper checks the call mode, reads the arguments
 * from the request's encapsulation, wraps the Incoming request in the matching AMD callback and
 * calls the servant's *_async method with the Ice.Current. Every helper returns DispatchAsync at
 * once, so the reply goes out later, when the servant completes the callback. The Current-free
 * *_async overloads forward with a null Current, and __ids backs ice_isA, ice_ids and ice_id.
 */
package belrivia.api;

import Ice.DispatchStatus;
import Ice.OperationMode;

import IceInternal.BasicStream;
import IceInternal.Incoming;

import belrivia.ServerError;
import belrivia.model.Shape;
import belrivia.model.ShapeHolder;

/**
 * Abstract: a concrete servant extends this class and supplies the *_async methods that take an
 * Ice.Current, which are the ones every ___ helper below calls; this class only reads arguments
 * and routes calls.
 */
public abstract class _IRoiDisp extends Ice.ObjectImpl implements IRoi
{
    /**
     * Always throws, so state can never be copied into this servant from another Ice.Object.
     */
    protected void
    ice_copyStateFrom(Ice.Object __obj)
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Must stay in sorted order because ice_isA uses binarySearch. ice_id reads index 1, so a new
     * entry that sorts before "::belrivia::api::IRoi" would silently change the reported type id.
     */
    public static final String[] __ids =
    {
        "::Ice::Object",
        "::belrivia::api::IRoi",
        "::belrivia::api::ServiceInterface"
    };

    /**
     * Binary search over the sorted __ids; for example "::belrivia::api::ServiceInterface" is
     * found at index 2 and gives true, while an unrelated or misspelled id gives a negative result
     * and false.
     */
    public boolean
    ice_isA(String s)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    /**
     * Same lookup as the overload above; the Ice.Current is not consulted.
     */
    public boolean
    ice_isA(String s, Ice.Current __current)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    /**
     * Lists every type id this servant answers to, in the same sorted order that ice_isA searches.
     */
    public String[]
    ice_ids()
    {
        return __ids;
    }

    public String[]
    ice_ids(Ice.Current __current)
    {
        return __ids;
    }

    public String
    ice_id()
    {
        // Index 1 is "::belrivia::api::IRoi" only because of the current sort order of __ids.
        return __ids[1];
    }

    public String
    ice_id(Ice.Current __current)
    {
        return __ids[1];
    }

    /**
     * Static form, so __write can emit the type id before any instance state; it reads the same
     * entry as ice_id.
     */
    public static String
    ice_staticId()
    {
        return __ids[1];
    }

    /**
     * Current-free overloads: each one passes its arguments through unchanged and adds null as the
     * Ice.Current, so an implementation reached this way receives no request context. Declaring
     * them final keeps a subclass from making the two forms behave differently.
     */
    final public void
    findByAnyIntersection_async(AMD_IRoi_findByAnyIntersection __cb, long imageId, java.util.List<belrivia.model.Shape> shapes, RoiOptions opts)
        throws ServerError
    {
        findByAnyIntersection_async(__cb, imageId, shapes, opts, null);
    }

    final public void
    findByImage_async(AMD_IRoi_findByImage __cb, long imageId, RoiOptions opts)
        throws ServerError
    {
        findByImage_async(__cb, imageId, opts, null);
    }

    final public void
    findByIntersection_async(AMD_IRoi_findByIntersection __cb, long imageId, belrivia.model.Shape shape, RoiOptions opts)
        throws ServerError
    {
        findByIntersection_async(__cb, imageId, shape, opts, null);
    }

    final public void
    findByPlane_async(AMD_IRoi_findByPlane __cb, long imageId, int z, int t, RoiOptions opts)
        throws ServerError
    {
        findByPlane_async(__cb, imageId, z, t, opts, null);
    }

    final public void
    findByRoi_async(AMD_IRoi_findByRoi __cb, long roiId, RoiOptions opts)
        throws ServerError
    {
        findByRoi_async(__cb, roiId, opts, null);
    }

    final public void
    getMeasuredRois_async(AMD_IRoi_getMeasuredRois __cb, long imageId, long annotationId, RoiOptions opts)
        throws ServerError
    {
        getMeasuredRois_async(__cb, imageId, annotationId, opts, null);
    }

    final public void
    getMeasuredRoisMap_async(AMD_IRoi_getMeasuredRoisMap __cb, long imageId, java.util.List<Long> annotationIds, RoiOptions opts)
        throws ServerError
    {
        getMeasuredRoisMap_async(__cb, imageId, annotationIds, opts, null);
    }

    final public void
    getPoints_async(AMD_IRoi_getPoints __cb, long shapeId)
        throws ServerError
    {
        getPoints_async(__cb, shapeId, null);
    }

    final public void
    getRoiMeasurements_async(AMD_IRoi_getRoiMeasurements __cb, long imageId, RoiOptions opts)
        throws ServerError
    {
        getRoiMeasurements_async(__cb, imageId, opts, null);
    }

    final public void
    getRoiStats_async(AMD_IRoi_getRoiStats __cb, long roiId)
        throws ServerError
    {
        getRoiStats_async(__cb, roiId, null);
    }

    final public void
    getShapeStats_async(AMD_IRoi_getShapeStats __cb, long shapeId)
        throws ServerError
    {
        getShapeStats_async(__cb, shapeId, null);
    }

    final public void
    getShapeStatsList_async(AMD_IRoi_getShapeStatsList __cb, java.util.List<Long> shapeIdList)
        throws ServerError
    {
        getShapeStatsList_async(__cb, shapeIdList, null);
    }

    final public void
    getTable_async(AMD_IRoi_getTable __cb, long annotationId)
        throws ServerError
    {
        getTable_async(__cb, annotationId, null);
    }

    /**
     * The mask bytes are handed on exactly as received, with no copy or length check at this
     * level.
     */
    final public void
    uploadMask_async(AMD_IRoi_uploadMask __cb, long roiId, int z, int t, byte[] bytes)
        throws ServerError
    {
        uploadMask_async(__cb, roiId, z, t, bytes, null);
    }

    /**
     * Handles findByRoi: reads a long roiId, then a RoiOptions class instance, in exactly the
     * order the client wrote them, and starts the asynchronous work.
     */
    public static DispatchStatus
    ___findByRoi(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        // Verifies that the request's declared mode matches Normal before any argument is read.
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        // Each startReadEncaps must be paired with endReadEncaps after the last argument and
        // pending object have been read.
        __is.startReadEncaps();
        long roiId;
        roiId = __is.readLong();
        RoiOptionsHolder opts = new RoiOptionsHolder();
        // A class-typed value is not returned directly: the patcher sets opts.value once the
        // instance is available, which can be deferred until readPendingObjects.
        __is.readObject(opts.getPatcher());
        // Resolves the deferred class instances; until this runs, opts.value cannot be relied on.
        __is.readPendingObjects();
        __is.endReadEncaps();
        // From here the callback owns the Incoming request, and the reply or error is written only
        // when the servant, possibly on another thread, completes it.
        AMD_IRoi_findByRoi __cb = new _AMD_IRoi_findByRoi(__inS);
        // Anything the servant throws while starting the work, whether a ServerError or a runtime
        // exception, goes to the callback, so the client still gets an error reply.
        try
        {
            __obj.findByRoi_async(__cb, roiId, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        // DispatchAsync tells the Ice runtime not to reply now, because the callback sends the
        // reply.
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Same flow as ___findByRoi, with imageId as the leading long.
     */
    public static DispatchStatus
    ___findByImage(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_findByImage __cb = new _AMD_IRoi_findByImage(__inS);
        try
        {
            __obj.findByImage_async(__cb, imageId, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Reads imageId, then z and t as ints, then the options; the read order must match the
     * client's write order exactly, or every later field is misread.
     */
    public static DispatchStatus
    ___findByPlane(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        int z;
        z = __is.readInt();
        int t;
        t = __is.readInt();
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_findByPlane __cb = new _AMD_IRoi_findByPlane(__inS);
        try
        {
            __obj.findByPlane_async(__cb, imageId, z, t, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Two class-typed arguments: both patchers are registered first and both values are filled by
     * the one readPendingObjects call below, so neither shape.value nor opts.value may be used
     * before it.
     */
    public static DispatchStatus
    ___findByIntersection(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        ShapeHolder shape = new ShapeHolder();
        __is.readObject(shape.getPatcher());
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_findByIntersection __cb = new _AMD_IRoi_findByIntersection(__inS);
        try
        {
            __obj.findByIntersection_async(__cb, imageId, shape.value, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Shape is a class type, so the list's elements, like opts, are completed only once
     * readPendingObjects has run.
     */
    public static DispatchStatus
    ___findByAnyIntersection(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        java.util.List<Shape> shapes;
        shapes = belrivia.api.ShapeListHelper.read(__is);
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_findByAnyIntersection __cb = new _AMD_IRoi_findByAnyIntersection(__inS);
        try
        {
            __obj.findByAnyIntersection_async(__cb, imageId, shapes, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Only a plain long arrives and no class instance, so the encapsulation closes without a
     * readPendingObjects step.
     */
    public static DispatchStatus
    ___getPoints(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long shapeId;
        shapeId = __is.readLong();
        __is.endReadEncaps();
        AMD_IRoi_getPoints __cb = new _AMD_IRoi_getPoints(__inS);
        try
        {
            __obj.getPoints_async(__cb, shapeId, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    public static DispatchStatus
    ___getRoiStats(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long roiId;
        roiId = __is.readLong();
        __is.endReadEncaps();
        AMD_IRoi_getRoiStats __cb = new _AMD_IRoi_getRoiStats(__inS);
        try
        {
            __obj.getRoiStats_async(__cb, roiId, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    public static DispatchStatus
    ___getShapeStats(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long shapeId;
        shapeId = __is.readLong();
        __is.endReadEncaps();
        AMD_IRoi_getShapeStats __cb = new _AMD_IRoi_getShapeStats(__inS);
        try
        {
            __obj.getShapeStats_async(__cb, shapeId, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * The id list is read through LongListHelper; an empty list is passed on to the servant as
     * read, with no check here.
     */
    public static DispatchStatus
    ___getShapeStatsList(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        java.util.List<Long> shapeIdList;
        shapeIdList = belrivia.api.LongListHelper.read(__is);
        __is.endReadEncaps();
        AMD_IRoi_getShapeStatsList __cb = new _AMD_IRoi_getShapeStatsList(__inS);
        try
        {
            __obj.getShapeStatsList_async(__cb, shapeIdList, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    public static DispatchStatus
    ___getRoiMeasurements(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_getRoiMeasurements __cb = new _AMD_IRoi_getRoiMeasurements(__inS);
        try
        {
            __obj.getRoiMeasurements_async(__cb, imageId, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Two longs are read in order, imageId then annotationId; because both are the same width,
     * swapping the reads would silently exchange the two ids instead of failing.
     */
    public static DispatchStatus
    ___getMeasuredRois(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        long annotationId;
        annotationId = __is.readLong();
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_getMeasuredRois __cb = new _AMD_IRoi_getMeasuredRois(__inS);
        try
        {
            __obj.getMeasuredRois_async(__cb, imageId, annotationId, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * annotationIds is a sequence of longs, not class instances, so readPendingObjects is needed
     * here for opts alone.
     */
    public static DispatchStatus
    ___getMeasuredRoisMap(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long imageId;
        imageId = __is.readLong();
        java.util.List<Long> annotationIds;
        annotationIds = belrivia.api.LongListHelper.read(__is);
        RoiOptionsHolder opts = new RoiOptionsHolder();
        __is.readObject(opts.getPatcher());
        __is.readPendingObjects();
        __is.endReadEncaps();
        AMD_IRoi_getMeasuredRoisMap __cb = new _AMD_IRoi_getMeasuredRoisMap(__inS);
        try
        {
            __obj.getMeasuredRoisMap_async(__cb, imageId, annotationIds, opts.value, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    public static DispatchStatus
    ___getTable(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long annotationId;
        annotationId = __is.readLong();
        __is.endReadEncaps();
        AMD_IRoi_getTable __cb = new _AMD_IRoi_getTable(__inS);
        try
        {
            __obj.getTable_async(__cb, annotationId, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * The mask arrives as a byte sequence after roiId, z and t and needs no patcher.
     */
    public static DispatchStatus
    ___uploadMask(IRoi __obj, Incoming __inS, Ice.Current __current)
    {
        __checkMode(OperationMode.Normal, __current.mode);
        BasicStream __is = __inS.is();
        __is.startReadEncaps();
        long roiId;
        roiId = __is.readLong();
        int z;
        z = __is.readInt();
        int t;
        t = __is.readInt();
        byte[] bytes;
        bytes = Ice.ByteSeqHelper.read(__is);
        __is.endReadEncaps();
        AMD_IRoi_uploadMask __cb = new _AMD_IRoi_uploadMask(__inS);
        try
        {
            __obj.uploadMask_async(__cb, roiId, z, t, bytes, __current);
        }
        catch(Exception ex)
        {
            __cb.ice_exception(ex);
        }
        return DispatchStatus.DispatchAsync;
    }

    /**
     * Must stay sorted, because __dispatch binary-searches it, and the case numbers in __dispatch
     * are indexes into this array. Inserting a name shifts every later index and would route calls
     * to the wrong helper. The four built-in ice_ operations sit here too, so they go through the
     * same switch.
     */
    private final static String[] __all =
    {
        "findByAnyIntersection",
        "findByImage",
        "findByIntersection",
        "findByPlane",
        "findByRoi",
        "getMeasuredRois",
        "getMeasuredRoisMap",
        "getPoints",
        "getRoiMeasurements",
        "getRoiStats",
        "getShapeStats",
        "getShapeStatsList",
        "getTable",
        "ice_id",
        "ice_ids",
        "ice_isA",
        "ice_ping",
        "uploadMask"
    };

    public DispatchStatus
    __dispatch(Incoming in, Ice.Current __current)
    {
        // Example: "getTable" is found at index 12 and goes to ___getTable, while an unknown name
        // such as "getTables" gets a negative insertion point.
        final int pos = java.util.Arrays.binarySearch(__all, __current.operation);
        if(pos < 0)
        {
            // An unknown operation fails here, reporting the target identity, facet and operation
            // name.
            throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
        }

        switch(pos)
        {
            case 0:
            {
                return ___findByAnyIntersection(this, in, __current);
            }
            case 1:
            {
                return ___findByImage(this, in, __current);
            }
            case 2:
            {
                return ___findByIntersection(this, in, __current);
            }
            case 3:
            {
                return ___findByPlane(this, in, __current);
            }
            case 4:
            {
                return ___findByRoi(this, in, __current);
            }
            case 5:
            {
                return ___getMeasuredRois(this, in, __current);
            }
            case 6:
            {
                return ___getMeasuredRoisMap(this, in, __current);
            }
            case 7:
            {
                return ___getPoints(this, in, __current);
            }
            case 8:
            {
                return ___getRoiMeasurements(this, in, __current);
            }
            case 9:
            {
                return ___getRoiStats(this, in, __current);
            }
            case 10:
            {
                return ___getShapeStats(this, in, __current);
            }
            case 11:
            {
                return ___getShapeStatsList(this, in, __current);
            }
            case 12:
            {
                return ___getTable(this, in, __current);
            }
            // Indexes 13 to 16 are the built-in Ice operations, handled by helpers inherited from
            // Ice.ObjectImpl.
            case 13:
            {
                return ___ice_id(this, in, __current);
            }
            case 14:
            {
                return ___ice_ids(this, in, __current);
            }
            case 15:
            {
                return ___ice_isA(this, in, __current);
            }
            case 16:
            {
                return ___ice_ping(this, in, __current);
            }
            case 17:
            {
                return ___uploadMask(this, in, __current);
            }
        }

        // Unreachable while every index of __all has a case; the throw still gives every path an
        // exit when assertions are disabled.
        assert(false);
        throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
    }

    /**
     * Writes this type's slice as its type id followed by an empty slice, since this type adds no
     * fields, and then the base Ice.Object part.
     */
    public void
    __write(BasicStream __os)
    {
        __os.writeTypeId(ice_staticId());
        __os.startWriteSlice();
        __os.endWriteSlice();
        super.__write(__os);
    }

    /**
     * Mirror of __write: the type id is read only when __rid is true, meaning the caller has not
     * already consumed it, and the base part is always read with true because its own id follows
     * in the stream.
     */
    public void
    __read(BasicStream __is, boolean __rid)
    {
        if(__rid)
        {
            __is.readTypeId();
        }
        __is.startReadSlice();
        __is.endReadSlice();
        super.__read(__is, true);
    }

    /**
     * The Ice.OutputStream and Ice.InputStream path always fails with MarshalException for this
     * type; only the BasicStream methods above marshal it.
     */
    public void
    __write(Ice.OutputStream __outS)
    {
        Ice.MarshalException ex = new Ice.MarshalException();
        ex.reason = "type belrivia::api::IRoi was not generated with stream support";
        throw ex;
    }

    public void
    __read(Ice.InputStream __inS, boolean __rid)
    {
        Ice.MarshalException ex = new Ice.MarshalException();
        ex.reason = "type belrivia::api::IRoi was not generated with stream support";
        throw ex;
    }
}
