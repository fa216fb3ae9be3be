// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * The streaming API; generated code that lacks stream support only names it.
 */
public interface OutputStream
{
}
