// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package IceInternal;

/**
 * Base of the AMD callbacks: the servant answers the request through it, possibly later.
 */
public class IncomingAsync
{
    private final Incoming _in;

    public IncomingAsync(Incoming in)
    {
        _in = in;
    }

    protected BasicStream
    __os()
    {
        return _in.os();
    }

    protected void
    __response()
    {
        _in.__response();
    }

    /** A UserException goes back to the caller as itself; any other as an unknown exception. */
    public void
    ice_exception(Exception ex)
    {
        _in.__exception(ex);
    }
}
