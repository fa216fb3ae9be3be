package be.zalbera.ilabt.jfed.experimenter_gui.slice;

/** The steps of an experiment's life cycle; READY and FAILED end it. */
public enum SliceState {
    /**
     * TabStyle colours READY green, FAILED and EXPIRED red, and the rest yellow.
     */
    PENDING, RESTORING, CREATED, RESERVING, FUTURE_RESERVATION, PROVISIONING, TESTING, READY, FAILED, EXPIRING, EXPIRED
}
