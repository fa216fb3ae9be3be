/*
 * Backs a Swing table with one baseband's subbands as 32 fixed slots, where a null slot is an
 * empty row, or, when no baseband is given, with a single row for the template. An edit changes
 * the subband's first correlation product group in place; ticking Use puts a clone of the template
 * into the baseband, and unticking removes it. After each edit the model reports the baseband's
 * summed data rate and tells its input listener; adds and deletes go to the add/delete listener,
 * with null for the bulk changes made by clear and fill.
 */
package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The subbands of one baseband, one row per subband slot; ticking "Use" adds a
 * subband made from the template.  Each baseline board pair (BlBP) gives 256
 * channels x polarization products, times the recirculation factor, which can
 * be at most 128 MHz / bandwidth.  The data rate assumes 27 antennas.
 */
class SubbandTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1L;
    static final int SLOTS = 32;
    private static final BigDecimal MAX_BW_MHZ = new BigDecimal(128);
    private static final String[] COLUMNS
        = {"Use", "BW (MHz)", "Pol", "BlBPs", "Recirc", "Channels", "Res (kHz)", "MB/s"};
    /**
     * Indexed by the count typed in the Pol column: 1 gives RR, 2 gives RR and LL, and 4 gives
     * every StokesParameter; 0 and 3 are null and refused.
     */
    private static final StokesParameter[][] POL_PRODUCTS = {null,
        {StokesParameter.RR}, {StokesParameter.RR, StokesParameter.LL}, null, StokesParameter.values()};

    private final EvlaWidarConfiguration widar;
    private final WidarBaseband bb;
    private final WidarSubband template;
    private final WidarSubband[] slots;
    private double dumpTime;
    private final BasebandDataRateListener rateListener;
    private final SbInputChangeListener inputListener;
    private final SubbandAddDeleteListener addDeleteListener;

    SubbandTableModel(EvlaWidarConfiguration widar, WidarBaseband bb, WidarSubband template, double dumpTime,
            BasebandDataRateListener rateListener, SbInputChangeListener inputListener,
            SubbandAddDeleteListener addDeleteListener) {
        this.widar = widar;
        this.bb = bb;
        this.template = template;
        this.dumpTime = dumpTime;
        this.rateListener = rateListener;
        this.inputListener = inputListener;
        this.addDeleteListener = addDeleteListener;
        // copyOf pads with null up to 32 entries, giving a slot array apart from the baseband's
        // own; template mode keeps slots null.
        slots = bb == null ? null : Arrays.copyOf(bb.getWidarSubbands(), SLOTS);
    }

    /** A one-row table for editing the template itself. */
    SubbandTableModel(WidarSubband template) {
        this(null, null, template, 0, null, null, null);
    }

    JTable makeTable(boolean filtered) {
        JTable table = new JTable(this);
        table.getColumnModel().getColumn(0).setPreferredWidth(35);
        if (filtered) {
            // Every column is made unsortable, so rows keep their slot order while the filter
            // hides rows; allowFiltering starts false, so all rows show.
            TableRowSorter<SubbandTableModel> sorter = new TableRowSorter<SubbandTableModel>(this);
            for (int c = 0; c < COLUMNS.length; c++) {
                sorter.setSortable(c, false);
            }
            sorter.setRowFilter(new SubbandRowFilter());
            table.setRowSorter(sorter);
        }
        return table;
    }

    WidarSubband getSubband(int row) {
        return bb == null ? template : slots[row];
    }

    @Override
    public int getRowCount() {
        return bb == null ? 1 : SLOTS;
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Use is editable only with a baseband, and the five input columns only on filled rows;
        // Channels, Res and MB/s are derived.
        return col == 0 ? bb != null : col < 5 && getSubband(row) != null;
    }

    @Override
    public Object getValueAt(int row, int col) {
        WidarSubband sb = getSubband(row);
        if (col == 0 || sb == null) {
            // Use shows whether the slot is filled; an empty slot shows blank text in the other
            // columns.
            return col == 0 ? sb != null : "";
        }
        WidarCorrelationProductGroup pg = sb.getCorrelationProductGroups().get(0);
        int chPp = channelsTimesProducts(pg);
        // Channels per product: 1 BlBP at recirculation 2 gives a chPp of 512, and 2 products give
        // 256 channels.
        int channels = pg.getPolarizationProducts().isEmpty() ? 0 : chPp / pg.getPolarizationProducts().size();
        BigDecimal bwMhz = sb.getBandwidth().toUnits(FrequencyUnits.MEGAHERTZ);
        switch (col) {
            case 1: return bwMhz.stripTrailingZeros().toPlainString();
            case 2: return Integer.toString(pg.getPolarizationProducts().size());
            case 3: return Integer.toString(pg.getBlbpCount());
            case 4: return Integer.toString(pg.getIntegrationTime().getRecirculationFactor());
            case 5: return Integer.toString(channels);
            // Resolution in kHz to 3 places: 128 MHz over 256 channels gives 500, and 2 MHz over
            // 256 gives 7.8125, shown as 7.813.
            case 6: return channels == 0 ? "" : bwMhz.multiply(new BigDecimal(1000))
                    .divide(new BigDecimal(channels), 3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            // Blank while dumpTime is 0, as in the template table, where rateFor would divide by
            // zero.
            default: return dumpTime > 0 ? WidebandPanel.dataRate2Text(rateOf(sb)) : "";
        }
    }

    private DataRate rateOf(WidarSubband sb) {
        WidarCorrelationProductGroup pg = sb.getCorrelationProductGroups().get(0);
        return WidebandPanel.rateFor(WidebandPanel.ALL_ANTENNAS, channelsTimesProducts(pg), dumpTime);
    }

    /** Each BlBP gives 256 channels x polarization products, times the recirculation factor. */
    private static int channelsTimesProducts(WidarCorrelationProductGroup pg) {
        return 256 * pg.getBlbpCount() * pg.getIntegrationTime().getRecirculationFactor();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            // Adding only into an empty slot and deleting only a filled one stops a repeated tick
            // from cloning twice; inputsChanged runs either way.
            if (Boolean.TRUE.equals(value) && slots[row] == null) {
                addDeleteListener.subbandAdded(add(row));
            } else if (Boolean.FALSE.equals(value) && slots[row] != null) {
                WidarSubband sb = slots[row];
                bb.removeSubband(sb);
                slots[row] = null;
                addDeleteListener.subbandDeleted(sb);
            }
            inputsChanged();
            return;
        }
        WidarSubband sb = getSubband(row);
        WidarCorrelationProductGroup pg = sb.getCorrelationProductGroups().get(0);
        int n;
        try {
            if (col == 1) {
                BigDecimal mhz = new BigDecimal(value.toString().trim());
                // 128 MHz halved 0 to 12 times:
                for (int k = 0; k <= 12; k++) {
                    // compareTo ignores scale, so 64.0 matches 64. Only 128 MHz divided by 1 up to
                    // 4096 is taken, down to 0.03125 MHz, and the recirculation factor is cut to
                    // 128/bandwidth: 16 MHz (k=3) turns a factor of 16 into 8. Any other value
                    // leaves the subband as it was.
                    if (mhz.compareTo(MAX_BW_MHZ.divide(BigDecimal.valueOf(1 << k))) == 0) {
                        sb.setBandwidth(Frequency.parse(mhz.toPlainString(), FrequencyUnits.MEGAHERTZ));
                        pg.getIntegrationTime().setRecirculationFactor(
                                Math.min(pg.getIntegrationTime().getRecirculationFactor(), 1 << k));
                    }
                }
            } else if ((n = Integer.parseInt(value.toString().trim())) > 0) {
                if (col == 2 && n < POL_PRODUCTS.length && POL_PRODUCTS[n] != null) {
                    Set<StokesParameter> products = pg.getPolarizationProducts();
                    products.clear();
                    products.addAll(Arrays.asList(POL_PRODUCTS[n]));
                } else if (col == 3 && (widar == null || GOST.testBlbpRequest(widar, sb, n))) {
                    pg.setBlbpCount(n);
                } else if (col == 4 && Integer.bitCount(n) == 1 && n <= MAX_BW_MHZ.divide(
                        sb.getBandwidth().toUnits(FrequencyUnits.MEGAHERTZ), 0, RoundingMode.DOWN).intValue()) {
                    pg.getIntegrationTime().setRecirculationFactor(n);
                }
            }
        } catch (NumberFormatException ex) {
            // Not a number: the old value stays.
        }
        // The row is redrawn and the listeners are told even when the value was refused, so the
        // table shows the old value again.
        fireTableRowsUpdated(row, row);
        inputsChanged();
    }

    /** Puts a copy of the template into the slot, with as many of its BlBPs as are free. */
    private WidarSubband add(int row) {
        // Only clones go into the baseband; the template itself stays outside it.
        WidarSubband sb = template.clone();
        bb.addSubband(sb);
        for (WidarCorrelationProductGroup pg : sb.getCorrelationProductGroups()) {
            // Each group's BlBP count is applied again through setBlbpCount once the clone is in
            // the baseband.
            pg.setBlbpCount(pg.getBlbpCount());
        }
        slots[row] = sb;
        return sb;
    }

    private void inputsChanged() {
        // Template mode has no listeners, so nothing is reported.
        if (bb != null) {
            rateListener.newBasebandDataRate(getTotalDataRate());
            inputListener.sbInputsUpdated();
        }
    }

    void refresh() {
        fireTableDataChanged();
    }

    void updateWholeTable() {
        fireTableDataChanged();
    }

    void updateDumpTime(double seconds) {
        // The whole table is refired so the MB/s column is recomputed with the new dump time.
        dumpTime = seconds;
        fireTableDataChanged();
    }

    boolean hasSubbands() {
        return subbandCount() > 0;
    }

    int subbandCount() {
        int count = 0;
        for (WidarSubband sb : slots) {
            if (sb != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums rateOf over the filled slots, each priced at 27 antennas and the current dump time.
     */
    DataRate getTotalDataRate() {
        DataRate total = new DataRate();
        for (WidarSubband sb : slots) {
            if (sb != null) {
                total.add(rateOf(sb));
            }
        }
        return total;
    }

    /** Removes every subband of the baseband. */
    void clear() {
        removeAll();
        fireTableDataChanged();
        // A null subband tells the listener that many subbands changed at once.
        addDeleteListener.subbandDeleted(null);
        inputsChanged();
    }

    /** Replaces the baseband's subbands with count copies of the template. */
    void fill(int count) {
        removeAll();
        // Fills rows 0 to count-1, at most 32; a count of 0 or less just empties the baseband.
        for (int row = 0; row < count && row < SLOTS; row++) {
            add(row);
        }
        fireTableDataChanged();
        addDeleteListener.subbandAdded(null);
        inputsChanged();
    }

    private void removeAll() {
        // Each subband leaves the baseband as well as its slot, so the two stay in step.
        for (int row = 0; row < SLOTS; row++) {
            if (slots[row] != null) {
                bb.removeSubband(slots[row]);
                slots[row] = null;
            }
        }
    }
}
