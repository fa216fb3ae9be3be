package belrivia.model;

import IceInternal.BasicStream;

/**
 * The Ice class ::belrivia::model::Shape. This code base uses none of its data members, so its
 * slice is empty; instances still travel by reference like any class instance.
 */
public class Shape extends Ice.ObjectImpl
{
    public void
    __write(BasicStream __os)
    {
        // The derived slice is written first and the base slice last; __read must take them in the
        // same order.
        __os.writeTypeId("::belrivia::model::Shape");
        __os.startWriteSlice();
        __os.endWriteSlice();
        super.__write(__os);
    }

    public void
    __read(BasicStream __is, boolean __rid)
    {
        // The type id is read here only when the caller has not already taken it.
        if(__rid)
        {
            __is.readTypeId();
        }
        __is.startReadSlice();
        __is.endReadSlice();
        // The base slice always carries its own type id, so true is passed.
        super.__read(__is, true);
    }
}
