package belrivia.api;

import java.util.ArrayList;
import java.util.List;

import IceInternal.BasicStream;

/**
 * sequence<long>: a size, then the longs.
 */
public final class LongListHelper
{
    public static void
    write(BasicStream __os, List<Long> __v)
    {
        __os.writeSize(__v.size());
        for(long l : __v)
        {
            __os.writeLong(l);
        }
    }

    public static List<Long>
    read(BasicStream __is)
    {
        final int __len = __is.readSize();
        final List<Long> __v = new ArrayList<Long>();
        for(int __i = 0; __i < __len; __i++)
        {
            __v.add(__is.readLong());
        }
        return __v;
    }
}
