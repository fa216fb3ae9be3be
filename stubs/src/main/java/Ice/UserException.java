// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * An exception an operation declares; it is sent back to the caller in the reply.
 */
public abstract class UserException extends Exception
{
    /** Writes the exception's type id and slices. */
    public abstract void __write(IceInternal.BasicStream __os);
}
