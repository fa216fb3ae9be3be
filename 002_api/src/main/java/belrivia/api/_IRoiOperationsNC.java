/*
 * Declares the same asynchronous IRoi operations as _IRoiOperations, without the trailing
 * Ice.Current. _IRoiDisp supplies matching final methods that forward each call to the
 * Current-taking form with null, so callers of these methods reach the same implementation with no
 * request context.
 */
package belrivia.api;

import belrivia.ServerError;

public interface _IRoiOperationsNC extends _ServiceInterfaceOperationsNC
{
    void findByRoi_async(AMD_IRoi_findByRoi cb, long roiId, RoiOptions opts)
        throws ServerError;

    void findByImage_async(AMD_IRoi_findByImage cb, long imageId, RoiOptions opts)
        throws ServerError;

    void findByPlane_async(AMD_IRoi_findByPlane cb, long imageId, int z, int t, RoiOptions opts)
        throws ServerError;

    void findByIntersection_async(AMD_IRoi_findByIntersection cb, long imageId, belrivia.model.Shape shape, RoiOptions opts)
        throws ServerError;

    void findByAnyIntersection_async(AMD_IRoi_findByAnyIntersection cb, long imageId, java.util.List<belrivia.model.Shape> shapes, RoiOptions opts)
        throws ServerError;

    void getPoints_async(AMD_IRoi_getPoints cb, long shapeId)
        throws ServerError;

    void getRoiStats_async(AMD_IRoi_getRoiStats cb, long roiId)
        throws ServerError;

    void getShapeStats_async(AMD_IRoi_getShapeStats cb, long shapeId)
        throws ServerError;

    void getShapeStatsList_async(AMD_IRoi_getShapeStatsList cb, java.util.List<Long> shapeIdList)
        throws ServerError;

    void getRoiMeasurements_async(AMD_IRoi_getRoiMeasurements cb, long imageId, RoiOptions opts)
        throws ServerError;

    void getMeasuredRois_async(AMD_IRoi_getMeasuredRois cb, long imageId, long annotationId, RoiOptions opts)
        throws ServerError;

    void getMeasuredRoisMap_async(AMD_IRoi_getMeasuredRoisMap cb, long imageId, java.util.List<Long> annotationIds, RoiOptions opts)
        throws ServerError;

    void getTable_async(AMD_IRoi_getTable cb, long annotationId)
        throws ServerError;

    /**
     * The parameter order matches the Current-taking form exactly, so forwarding needs no
     * reordering and only the Ice.Current is dropped.
     */
    void uploadMask_async(AMD_IRoi_uploadMask cb, long roiId, int z, int t, byte[] bytes)
        throws ServerError;
}
