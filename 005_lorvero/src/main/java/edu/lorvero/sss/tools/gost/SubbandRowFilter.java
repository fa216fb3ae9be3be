package edu.lorvero.sss.tools.gost;

import javax.swing.RowFilter;

/** Hides the rows of unused subbands while allowFiltering is true. */
class SubbandRowFilter extends RowFilter<SubbandTableModel, Integer> {
    boolean allowFiltering;

    @Override
    public boolean include(Entry<? extends SubbandTableModel, ? extends Integer> entry) {
        // The identifier is the model row, which getSubband takes as the slot index.
        return !allowFiltering || entry.getModel().getSubband(entry.getIdentifier()) != null;
    }
}
