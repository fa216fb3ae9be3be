/*
 * Declares the servant side of IRoi in asynchronous form, with an AMD callback as the first
 * parameter and an Ice.Current as the last. _IRoiDisp's static helpers call exactly these methods
 * after reading the arguments, so an implementation answers by completing the callback; the void
 * return carries nothing. A ServerError or other exception thrown from these methods is passed to
 * the callback by the dispatcher.
 */
package belrivia.api;

import belrivia.ServerError;

public interface _IRoiOperations extends _ServiceInterfaceOperations
{
    void findByRoi_async(AMD_IRoi_findByRoi cb, long roiId, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void findByImage_async(AMD_IRoi_findByImage cb, long imageId, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    /**
     * z and t arrive as the client sent them, with no range check before this call.
     */
    void findByPlane_async(AMD_IRoi_findByPlane cb, long imageId, int z, int t, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void findByIntersection_async(AMD_IRoi_findByIntersection cb, long imageId, belrivia.model.Shape shape, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void findByAnyIntersection_async(AMD_IRoi_findByAnyIntersection cb, long imageId, java.util.List<belrivia.model.Shape> shapes, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void getPoints_async(AMD_IRoi_getPoints cb, long shapeId, Ice.Current __current)
        throws ServerError;

    void getRoiStats_async(AMD_IRoi_getRoiStats cb, long roiId, Ice.Current __current)
        throws ServerError;

    void getShapeStats_async(AMD_IRoi_getShapeStats cb, long shapeId, Ice.Current __current)
        throws ServerError;

    void getShapeStatsList_async(AMD_IRoi_getShapeStatsList cb, java.util.List<Long> shapeIdList, Ice.Current __current)
        throws ServerError;

    void getRoiMeasurements_async(AMD_IRoi_getRoiMeasurements cb, long imageId, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void getMeasuredRois_async(AMD_IRoi_getMeasuredRois cb, long imageId, long annotationId, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void getMeasuredRoisMap_async(AMD_IRoi_getMeasuredRoisMap cb, long imageId, java.util.List<Long> annotationIds, RoiOptions opts, Ice.Current __current)
        throws ServerError;

    void getTable_async(AMD_IRoi_getTable cb, long annotationId, Ice.Current __current)
        throws ServerError;

    /**
     * bytes holds the raw mask content as read from the request.
     */
    void uploadMask_async(AMD_IRoi_uploadMask cb, long roiId, int z, int t, byte[] bytes, Ice.Current __current)
        throws ServerError;
}
