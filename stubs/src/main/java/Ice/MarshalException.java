// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * A request or reply whose bytes do not match what is read from them.
 */
public class MarshalException extends LocalException
{
    public String reason;

    public MarshalException()
    {
    }

    public MarshalException(String reason)
    {
        this.reason = reason;
    }

    public String
    getMessage()
    {
        return reason;
    }
}
