package belrivia.api;

/**
 * The IRoi service as a servant sees it.
 */
public interface IRoi extends Ice.Object, _IRoiOperations, _IRoiOperationsNC
{
}
