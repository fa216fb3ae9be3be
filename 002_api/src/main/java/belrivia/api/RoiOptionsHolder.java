package belrivia.api;

/**
 * Receives a RoiOptions read by reference.
 */
public final class RoiOptionsHolder
{
    public RoiOptions value;

    public IceInternal.Patcher
    getPatcher()
    {
        return v -> value = (RoiOptions)v;
    }
}
