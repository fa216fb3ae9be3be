// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package IceInternal;

import java.util.function.Consumer;

/**
 * One request: decodes its header into an Ice.Current, dispatches it to a servant and hands the
 * reply (status byte and encapsulation, as Ice sends it) to the sender once it is complete, which
 * for AMD operations is when the servant answers through its callback.
 */
public class Incoming
{
    private final BasicStream _is;
    private final Consumer<BasicStream> _replyTo;
    private BasicStream _os = new BasicStream();

    /**
     * @param is a request body: identity (name, category), facet (sequence of at most one
     *           string), operation, mode byte, context (string dictionary), parameter encapsulation
     */
    public Incoming(BasicStream is, Consumer<BasicStream> replyTo)
    {
        _is = is;
        _replyTo = replyTo;
    }

    public BasicStream is()
    {
        return _is;
    }

    public BasicStream os()
    {
        return _os;
    }

    public void
    invoke(Ice.Object servant)
    {
        Ice.Current current = new Ice.Current();
        current.id = new Ice.Identity(_is.readString(), _is.readString());
        String[] facet = _is.readStringSeq();
        // A facet sequence of two or more keeps only the first here; Ice rejects it with a
        // MarshalException.
        current.facet = facet.length == 0 ? "" : facet[0];
        current.operation = _is.readString();
        current.mode = Ice.OperationMode.values()[_is.readByte()];
        for(int n = _is.readSize() * 2; n > 0; --n)
        {
            _is.readString(); // the context is not used by the servants here
        }
        _os.writeByte((byte)0); // reply OK
        _os.startWriteEncaps();
        Ice.DispatchStatus status;
        try
        {
            status = servant.__dispatch(this, current);
        }
        catch(Exception ex)
        {
            __exception(ex);
            return;
        }
        if(status == Ice.DispatchStatus.DispatchOK)
        {
            __response();
        }
    }

    /** The results are written to os(); sends the reply. */
    public void
    __response()
    {
        _os.endWriteEncaps();
        _replyTo.accept(_os);
    }

    /** Replaces the reply with one for the exception and sends it. */
    public void
    __exception(Exception ex)
    {
        _os = new BasicStream();
        if(ex instanceof Ice.UserException)
        {
            _os.writeByte((byte)1);
            _os.startWriteEncaps();
            _os.writeUserException((Ice.UserException)ex);
            _os.endWriteEncaps();
        }
        else if(ex instanceof Ice.OperationNotExistException)
        {
            Ice.OperationNotExistException e = (Ice.OperationNotExistException)ex;
            _os.writeByte((byte)4);
            _os.writeString(e.id.name);
            _os.writeString(e.id.category);
            _os.writeStringSeq(e.facet.isEmpty() ? new String[0] : new String[] { e.facet });
            _os.writeString(e.operation);
        }
        else
        {
            _os.writeByte(ex instanceof Ice.LocalException ? (byte)5 : (byte)7); // unknown local / unknown
            _os.writeString(ex.toString());
        }
        _replyTo.accept(_os);
    }
}
