package belrivia.api;

/**
 * Writes the answer to a findByPlane request into the reply and sends it.
 */
final class _AMD_IRoi_findByPlane extends IceInternal.IncomingAsync implements AMD_IRoi_findByPlane
{
    public _AMD_IRoi_findByPlane(IceInternal.Incoming in)
    {
        super(in);
    }

    public void
    ice_response(Ice.Object __ret)
    {
        IceInternal.BasicStream __os = this.__os();
        __os.writeObject(__ret);
        __os.writePendingObjects();
        __response();
    }
}
