package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.measure.DataRate;

/** Told the new total data rate of a baseband's subbands. */
interface BasebandDataRateListener {
    /**
     * Called with the summed rate of the slots in use, after every change to a baseband's table.
     */
    void newBasebandDataRate(DataRate newRate);
}
