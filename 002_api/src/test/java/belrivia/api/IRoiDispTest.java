/*
 * Drives the servant's dispatch with requests built by the example helpers, where a callback
 * marshals each request's arguments. The three cases are a call the servant answers, a call the
 * servant rejects, and an operation name the servant lacks. Each test checks what the servant
 * recorded, the reply text or the thrown exception.
 */
package belrivia.api;

import static belrivia.api.example.RoiDispatchExample.dispatch;
import static belrivia.api.example.RoiDispatchExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import IceInternal.BasicStream;
import IceInternal.Incoming;
import belrivia.api.example.RoiDispatchExample.Servant;
import belrivia.model.Shape;

public class IRoiDispTest
{
    @Test
    public void dispatchDecodesArgumentsAndAnswersThroughCallback()
    {
        Servant servant = new Servant();
        // The same Shape instance goes in twice, so the expected text, with Shape#1 in first and
        // third place, requires both entries to decode to one object.
        Shape repeated = new Shape();
        String reply = dispatch(servant, request("findByAnyIntersection", os -> {
            os.writeLong(7);
            ShapeListHelper.write(os, Arrays.asList(repeated, new Shape(), repeated));
            os.writeObject(new RoiOptions());
            // Object arguments are written as references, and writing the pending objects
            // afterward puts their data into the stream.
            os.writePendingObjects();
        }));
        assertEquals(Arrays.asList("findByAnyIntersection(imageId=7, shapes=[Shape#1, Shape#2, Shape#1], opts=RoiOptions#1)"),
                     servant.received);
        assertEquals("answer Shape#1", reply);
    }

    @Test
    public void serverErrorThrownByServantIsAnsweredAsUserException()
    {
        String reply = dispatch(new Servant(), request("findByRoi", os -> {
            os.writeLong(3);
            os.writeObject(null);
            os.writePendingObjects();
        }));
        assertEquals("user exception ::belrivia::ServerError", reply);
    }

    @Test
    public void unknownOperationGivesOperationNotExistException()
    {
        Ice.Current current = new Ice.Current();
        current.id = new Ice.Identity("roi", "");
        current.facet = "";
        current.operation = "deleteRoi";
        current.mode = Ice.OperationMode.Normal;
        try
        {
            // An empty input buffer and a callback that does nothing are enough here, because the
            // test expects the failure to come from the operation name alone.
            new Servant().__dispatch(new Incoming(new BasicStream(new byte[0]), os -> {}), current);
            fail();
        }
        catch(Ice.OperationNotExistException ex)
        {
            assertEquals("deleteRoi", ex.operation);
        }
    }
}
