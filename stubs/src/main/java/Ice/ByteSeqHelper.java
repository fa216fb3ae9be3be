// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

public final class ByteSeqHelper
{
    public static byte[]
    read(IceInternal.BasicStream __is)
    {
        return __is.readByteSeq();
    }
}
