package belrivia.api.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import IceInternal.BasicStream;
import IceInternal.Incoming;

import belrivia.ServerError;
import belrivia.api.*;
import belrivia.model.Shape;

/**
 * Hosts a small IRoi servant and hands it encoded requests through _IRoiDisp, the way an Ice
 * server does: findByAnyIntersection, uploadMask and an operation IRoi does not have. Prints what
 * the servant received and the reply it answered with.
 */
public class RoiDispatchExample
{
    /**
     * Answers findByAnyIntersection with the first shape it got and uploadMask with no object;
     * the other operations are not served here and answer ServerError.
     */
    public static class Servant extends _IRoiDisp
    {
        public final List<String> received = new ArrayList<String>();

        public void findByAnyIntersection_async(AMD_IRoi_findByAnyIntersection cb, long imageId, List<Shape> shapes, RoiOptions opts, Ice.Current c)
        {
            receive(c.operation + "(imageId=" + imageId + ", shapes=[" + names(shapes) + "], opts=" + names(Arrays.asList(opts)) + ")");
            cb.ice_response(shapes.get(0));
        }

        public void uploadMask_async(AMD_IRoi_uploadMask cb, long roiId, int z, int t, byte[] bytes, Ice.Current c)
        {
            receive(c.operation + "(roiId=" + roiId + ", z=" + z + ", t=" + t + ", bytes=" + Arrays.toString(bytes) + ")");
            cb.ice_response(null);
        }

        private void receive(String call)
        {
            System.out.println("servant received " + call);
            received.add(call);
        }

        public void findByRoi_async(AMD_IRoi_findByRoi cb, long roiId, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void findByImage_async(AMD_IRoi_findByImage cb, long imageId, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void findByPlane_async(AMD_IRoi_findByPlane cb, long imageId, int z, int t, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void findByIntersection_async(AMD_IRoi_findByIntersection cb, long imageId, Shape shape, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getPoints_async(AMD_IRoi_getPoints cb, long shapeId, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getRoiStats_async(AMD_IRoi_getRoiStats cb, long roiId, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getShapeStats_async(AMD_IRoi_getShapeStats cb, long shapeId, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getShapeStatsList_async(AMD_IRoi_getShapeStatsList cb, List<Long> shapeIdList, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getRoiMeasurements_async(AMD_IRoi_getRoiMeasurements cb, long imageId, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getMeasuredRois_async(AMD_IRoi_getMeasuredRois cb, long imageId, long annotationId, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getMeasuredRoisMap_async(AMD_IRoi_getMeasuredRoisMap cb, long imageId, List<Long> annotationIds, RoiOptions opts, Ice.Current c) throws ServerError { throw new ServerError(); }
        public void getTable_async(AMD_IRoi_getTable cb, long annotationId, Ice.Current c) throws ServerError { throw new ServerError(); }
    }

    /** Class names, numbered by instance, so that one instance reached twice shows the same number. */
    static String names(List<?> objects)
    {
        Map<Object, Integer> numbers = new IdentityHashMap<Object, Integer>();
        List<String> names = new ArrayList<String>();
        for(Object o : objects)
        {
            names.add(o == null ? "null" : o.getClass().getSimpleName() + "#" + numbers.computeIfAbsent(o, k -> numbers.size() + 1));
        }
        return String.join(", ", names);
    }

    /** A request body for the object "roi": header, then the parameters params writes. */
    public static byte[] request(String operation, Consumer<BasicStream> params)
    {
        BasicStream os = new BasicStream();
        os.writeString("roi");
        os.writeString("");
        os.writeStringSeq(new String[0]); // no facet
        os.writeString(operation);
        os.writeByte((byte)Ice.OperationMode.Normal.ordinal());
        os.writeSize(0); // no context
        os.startWriteEncaps();
        params.accept(os);
        os.endWriteEncaps();
        return os.toArray();
    }

    /** Dispatches a request to the servant and returns its decoded reply. */
    public static String dispatch(Ice.Object servant, byte[] request)
    {
        String[] reply = new String[1];
        new Incoming(new BasicStream(request), os -> reply[0] = decodeReply(new BasicStream(os.toArray()))).invoke(servant);
        return reply[0];
    }

    static String decodeReply(BasicStream is)
    {
        byte status = is.readByte();
        switch(status)
        {
            case 0:
            {
                Ice.Object[] ret = new Ice.Object[1];
                is.startReadEncaps();
                is.readObject(v -> ret[0] = v);
                is.readPendingObjects();
                is.endReadEncaps();
                return "answer " + names(Arrays.asList(ret));
            }
            case 1:
            {
                is.startReadEncaps();
                is.readBool();
                return "user exception " + is.readString();
            }
            case 4:
            {
                Ice.Identity id = new Ice.Identity(is.readString(), is.readString());
                String[] facet = is.readStringSeq();
                return new Ice.OperationNotExistException(id, facet.length == 0 ? "" : facet[0], is.readString()).toString();
            }
            default:
                return "reply status " + status + ": " + is.readString();
        }
    }

    public static void main(String[] args)
    {
        Servant servant = new Servant();
        Shape repeated = new Shape();
        byte[] find = request("findByAnyIntersection", os -> {
            os.writeLong(7);
            ShapeListHelper.write(os, Arrays.asList(repeated, new Shape(), repeated));
            os.writeObject(new RoiOptions());
            os.writePendingObjects();
        });
        byte[] upload = request("uploadMask", os -> {
            os.writeLong(12);
            os.writeInt(0);
            os.writeInt(3);
            os.writeByteSeq(new byte[] { 1, 0, 1, 1 });
        });
        byte[] unknown = request("deleteRoi", os -> {});
        for(byte[] req : Arrays.asList(find, upload, unknown))
        {
            System.out.println("request of " + req.length + " bytes");
            System.out.println("reply: " + dispatch(servant, req));
        }
    }
}
