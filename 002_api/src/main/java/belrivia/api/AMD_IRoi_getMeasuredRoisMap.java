package belrivia.api;

/**
 * Answers one getMeasuredRoisMap request, once: with ice_response or with ice_exception.
 */
public interface AMD_IRoi_getMeasuredRoisMap
{
    /**
     * The result type is not part of this code base: the answer is an Ice class instance, or null.
     */
    void ice_response(Ice.Object __ret);

    /**
     * A ServerError reaches the caller as itself, any other exception as an unknown exception.
     */
    void ice_exception(java.lang.Exception ex);
}
