// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * The target servant has no operation of the requested name.
 */
public class OperationNotExistException extends LocalException
{
    /**
     * Extends LocalException directly here; in Ice it is a RequestFailedException.
     */
    public Identity id;

    public String facet;

    public String operation;

    public OperationNotExistException(Identity id, String facet, String operation)
    {
        this.id = id;
        this.facet = facet;
        this.operation = operation;
    }

    public String
    getMessage()
    {
        return "operation " + operation + " does not exist on " + id.category + "/" + id.name
            + (facet.isEmpty() ? "" : " -f " + facet);
    }
}
