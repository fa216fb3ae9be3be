// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * A failure of the run time, as opposed to a UserException declared by an operation.
 */
public abstract class LocalException extends RuntimeException
{
}
