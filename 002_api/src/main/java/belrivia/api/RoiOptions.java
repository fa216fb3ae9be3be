package belrivia.api;

import IceInternal.BasicStream;

/**
 * The Ice class ::belrivia::api::RoiOptions. This code base uses none of its data members, so its
 * slice is empty; instances still travel by reference like any class instance.
 */
public class RoiOptions extends Ice.ObjectImpl
{
    public void
    __write(BasicStream __os)
    {
        __os.writeTypeId("::belrivia::api::RoiOptions");
        __os.startWriteSlice();
        __os.endWriteSlice();
        super.__write(__os);
    }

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
}
