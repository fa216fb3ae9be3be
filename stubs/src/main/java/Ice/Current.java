// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * What a dispatched request names: target identity, facet, operation and mode.
 */
public class Current
{
    public Identity id;

    public String facet;

    public String operation;

    public OperationMode mode;
}
