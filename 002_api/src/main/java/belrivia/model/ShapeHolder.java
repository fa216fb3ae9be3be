package belrivia.model;

/**
 * Receives a Shape read by reference.
 */
public final class ShapeHolder
{
    public Shape value;

    public IceInternal.Patcher
    getPatcher()
    {
        // Runs once the referenced instance has been read; until then value stays null.
        return v -> value = (Shape)v;
    }
}
