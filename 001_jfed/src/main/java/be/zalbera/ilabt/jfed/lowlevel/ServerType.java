package be.zalbera.ilabt.jfed.lowlevel;

/** The kinds of server an authority offers. */
public enum ServerType {
    /**
     * Keys of an authority's URL map.
     */
    SLICE_AUTHORITY, AGGREGATE_MANAGER
}
