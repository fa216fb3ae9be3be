package edu.lorvero.sss.tools.gost;

/** Told when a user changes a subband's inputs. */
interface SbInputChangeListener {
    /**
     * Called after the rate listener, and only by tables bound to a baseband.
     */
    void sbInputsUpdated();
}
