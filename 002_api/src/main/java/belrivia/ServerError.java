package belrivia;

/**
 * The user exception the IRoi operations declare. Its data members are not used by this code
 * base, so it carries none.
 */
public class ServerError extends Ice.UserException
{
    public void
    __write(IceInternal.BasicStream __os)
    {
        __os.writeString("::belrivia::ServerError");
        __os.startWriteSlice();
        __os.endWriteSlice();
    }
}
