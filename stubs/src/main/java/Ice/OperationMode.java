// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * Operation modes in their wire order (the byte in a request is the ordinal).
 */
public enum OperationMode
{
    Normal,
    Nonmutating,
    Idempotent
}
