// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * Ice also has DispatchUserException; this stub has only these two.
 */
public enum DispatchStatus
{
    /** The reply has been written and is sent when the dispatch returns. */
    DispatchOK,
    /** The reply is sent later, by the AMD callback. */
    DispatchAsync
}
