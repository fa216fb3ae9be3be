/*
 * Declares the delegate calls behind a stateful service proxy: create a root, send object
 * containers and reference id maps, save, pass a nested array of per-plane double values, and
 * post-process. Each call takes the per-call context map last. Besides ServerError, each can throw
 * IceInternal.LocalExceptionWrapper.
 */
package belrivia.api;

import belrivia.ServerError;

public interface _MetadataStoreDel extends _StatefulServiceInterfaceDel
{
    void createRoot(java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;

    void updateObjects(belrivia.metadatastore.IObjectContainer[] containers, java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;

    void updateReferences(java.util.Map<String, String[]> idMap, java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;

    /**
     * Along with postProcess, one of only two calls here that return a result instead of void.
     */
    java.util.List<belrivia.model.Pixels> saveToDB(java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;

    void populateMinMax(double[][][] planeMinMax, java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;

    java.util.List<belrivia.grid.InteractiveProcessorPrx> postProcess(java.util.Map<String, String> __ctx)
        throws IceInternal.LocalExceptionWrapper,
               ServerError;
}
