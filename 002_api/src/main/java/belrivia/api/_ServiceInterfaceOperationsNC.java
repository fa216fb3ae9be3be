package belrivia.api;

/**
 * Operations common to all services; none are dispatched by _IRoiDisp.
 */
public interface _ServiceInterfaceOperationsNC
{
}
