// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package IceInternal;

/**
 * Receives a class instance once the stream has read it (instances follow their references).
 */
public interface Patcher
{
    void patch(Ice.Object v);
}
