package belrivia.api;

import java.util.ArrayList;
import java.util.List;

import IceInternal.BasicStream;
import belrivia.model.Shape;

/**
 * sequence<Shape>: a size, then one reference per element; the elements are filled in when
 * readPendingObjects reads the instances.
 */
public final class ShapeListHelper
{
    public static void
    write(BasicStream __os, List<Shape> __v)
    {
        __os.writeSize(__v.size());
        for(Shape s : __v)
        {
            __os.writeObject(s);
        }
    }

    public static List<Shape>
    read(BasicStream __is)
    {
        final int __len = __is.readSize();
        final List<Shape> __v = new ArrayList<Shape>();
        for(int __i = 0; __i < __len; __i++)
        {
            final int __at = __i;
            __v.add(null);
            __is.readObject(v -> __v.set(__at, (Shape)v));
        }
        return __v;
    }
}
