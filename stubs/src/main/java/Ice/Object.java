// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * A servant or an instance of an Ice class.
 */
public interface Object
{
    boolean ice_isA(String s, Current __current);

    void ice_ping(Current __current);

    String[] ice_ids(Current __current);

    String ice_id(Current __current);

    DispatchStatus __dispatch(IceInternal.Incoming in, Current __current);

    void __write(IceInternal.BasicStream __os);

    void __read(IceInternal.BasicStream __is, boolean __rid);
}
