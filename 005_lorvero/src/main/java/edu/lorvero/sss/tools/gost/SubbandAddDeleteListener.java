package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.model.resource.evla.WidarSubband;

/** Told when a subband table adds or deletes subbands. */
interface SubbandAddDeleteListener {
    /**
     * Receives null after fill, and subbandDeleted receives null after clear: a bulk change, not
     * one subband.
     */
    void subbandAdded(WidarSubband sb);
    void subbandDeleted(WidarSubband sb);
}
