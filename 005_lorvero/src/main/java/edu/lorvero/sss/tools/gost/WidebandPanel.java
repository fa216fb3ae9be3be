/*
 * Computes a wideband setup's correlator data rate from the receiver, samplers, antenna count and
 * dump time, shows it in a disabled field and publishes the matching warnings through the
 * MessagePanel. Any action or loss of focus on an input runs update, which reads and range-checks
 * the fields, sets the package-visible dataRate and republishes the warnings; changed then asks
 * the owning SubarrayPanel, if there is one, to redo its total. The static rateFor and
 * dataRate2Text are also used by SubbandTableModel to price single subbands.
 */
package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.DataRateUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The wideband (continuum) setup: 128 MHz subbands of 64 channels in 4
 * polarization products (256 per subband); 8-bit sampling gives 2 x 1 GHz in
 * 16 subbands, 3-bit sampling 4 x 2 GHz in 64.  In a subarray the panel also
 * takes the number of antennas and tells its owner of each change.
 */
class WidebandPanel extends JPanel {
    private static final long serialVersionUID = -1L;
    static final int ALL_ANTENNAS = 27;
    private static final String RECEIVER_TEXT = "Receiver Band";
    private static final String SAMPLER_TEXT = "Samplers";
    private static final String DUMP_TIME_TEXT = "Dump Time (s)";
    private static final String DATA_RATE_TEXT = "Data Rate [limits]";
    /**
     * Counts the panels made so far, so that each gets its own label names: wb0, wb1 and so on.
     */
    private static int panelCount;

    private final boolean checkDataRate;
    private final boolean inSubarray;
    private final SubarrayPanel owner;
    private final MessagePanel msgPanel;
    private final JComboBox<String> receiverChooser = new JComboBox<String>();
    private final JRadioButton bit3 = new JRadioButton("3-bit");
    private final JRadioButton bit8 = new JRadioButton("8-bit", true);
    private final RationalTextField antennaInput;
    private final RationalTextField dumpTimeInput = new RationalTextField("3.0");
    private final RationalTextField dataRateDisplay = new RationalTextField(10);
    private final JLabel receiverLabel = new JLabel(RECEIVER_TEXT);
    private final JLabel samplerLabel = new JLabel(SAMPLER_TEXT);
    private final JLabel dumpTimeLabel = new JLabel(DUMP_TIME_TEXT);
    private final JLabel dataRateLabel = new JLabel(DATA_RATE_TEXT);
    private double antennas;
    private double dumpTime = 3.0;
    DataRate dataRate;

    /**
     * @param checkDataRate whether this panel publishes its own data rate warning
     * @param owner told of each change, or null
     * @param inSubarray whether the panel is one subarray of several
     */
    WidebandPanel(boolean checkDataRate, SubarrayPanel owner, boolean inSubarray, MessagePanel messagePanel) {
        this.checkDataRate = checkDataRate;
        this.owner = owner;
        this.inSubarray = inSubarray;
        this.msgPanel = messagePanel;
        // A subarray starts at 13 antennas; any other panel starts at all 27.
        antennas = inSubarray ? 13 : ALL_ANTENNAS;
        // Outside a subarray this field is built but not laid out, so it keeps 27, which update
        // reads.
        antennaInput = new RationalTextField(Integer.toString((int) antennas));
        String id = "wb" + (panelCount++);
        receiverLabel.setName(id + "receiver");
        samplerLabel.setName(id + "sampler");
        dumpTimeLabel.setName(id + "dumpTime");
        dataRateLabel.setName(id + "dataRate");
        for (ReceiverBand band : ReceiverBand.values()) {
            receiverChooser.addItem(band.getDisplayName());
        }
        // Items were added in ReceiverBand.values() order, so index and ordinal agree, both here
        // and in update.
        receiverChooser.setSelectedIndex(ReceiverBand.EVLA_X.ordinal());
        ButtonGroup samplers = new ButtonGroup();
        samplers.add(bit3);
        samplers.add(bit8);
        JPanel samplerPanel = new JPanel();
        samplerPanel.add(bit3);
        samplerPanel.add(bit8);
        dataRateDisplay.setEnabled(false);

        // Listeners are added only after the fields are filled, and the constructor ends with
        // update rather than changed, so the owner is not asked for a total while its array still
        // holds null for this panel.
        ActionListener al = e -> changed();
        FocusAdapter fl = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                changed();
            }
        };
        receiverChooser.addActionListener(al);
        bit3.addActionListener(al);
        bit8.addActionListener(al);
        for (RationalTextField f : new RationalTextField[] {antennaInput, dumpTimeInput}) {
            f.setForeground(GOST.INPUT_FOREGROUND);
            f.addActionListener(al);
            f.addFocusListener(fl);
            GOST.constrainHeight(f);
        }
        GOST.constrainHeight(dataRateDisplay);

        Component[][] c = {
            {receiverLabel, receiverChooser},
            {samplerLabel, samplerPanel},
            {inSubarray ? new JLabel("Antennas") : null, inSubarray ? antennaInput : null},
            {dumpTimeLabel, dumpTimeInput},
            {dataRateLabel, dataRateDisplay},
        };
        add(GOST.layoutAsGroup(c, new GroupLayout.Alignment[] {GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING}));
        GOST.addBorder(this, "Wideband Continuum");
        update();
    }

    /** The correlator output of antennas antennas for chPp channels x polarization products. */
    static DataRate rateFor(int antennas, long chPp, double dumpSeconds) {
        // Multiplying by 1L makes the product a long. 27 antennas give 351 baselines.
        long baselines = antennas * (antennas - 1L) / 2;
        // 8 bytes per channel-product per baseline per dump, divided by the dump time to 3 places:
        // 351 x 4096 x 8 = 11,501,568 bytes every 3 s gives 3,833,856 B/s.
        BigDecimal bytes = BigDecimal.valueOf(baselines * chPp * 8);
        return new DataRate(bytes.divide(BigDecimal.valueOf(dumpSeconds), 3, RoundingMode.HALF_UP),
                DataRateUnits.BYTES_PER_SECOND);
    }

    static String dataRate2Text(DataRate rate) {
        return rate.toUnits(DataRateUnits.MEGABYTES_PER_SECOND).setScale(2, RoundingMode.HALF_UP).toPlainString() + " MB/s";
    }

    private void changed() {
        update();
        if (owner != null) {
            owner.updateTotal();
        }
    }

    /** Reads a number in [min, max] from the field, or puts the last good value back. */
    private static double read(RationalTextField field, double last, double min, double max) {
        try {
            double v = Double.parseDouble(field.getText());
            if (v >= min && v <= max) {
                return v;
            }
        } catch (NumberFormatException ex) {
            // The last good value is put back below.
        }
        field.setText(BigDecimal.valueOf(last).stripTrailingZeros().toPlainString());
        return last;
    }

    private void update() {
        ReceiverBand band = ReceiverBand.values()[receiverChooser.getSelectedIndex()];
        boolean is3Bit = bit3.isSelected();
        // Floored after the range check, so 12.7 counts as 12 antennas.
        antennas = Math.floor(read(antennaInput, antennas, 2, ALL_ANTENNAS));
        // Double.MIN_VALUE is the smallest positive double, so 0 and negative values are refused
        // and rateFor never divides by zero.
        dumpTime = read(dumpTimeInput, dumpTime, Double.MIN_VALUE, Double.MAX_VALUE);
        // 3-bit sampling has 64 subbands and 8-bit has 16, each with 256 channel-products: 16384
        // or 4096 in all.
        dataRate = rateFor((int) antennas, (is3Bit ? 64 : 16) * 256L, dumpTime);
        dataRateDisplay.setText(dataRate2Text(dataRate));
        // In a subarray checkDataRate is false, and SubarrayPanel warns on the summed total
        // instead.
        if (checkDataRate) {
            msgPanel.publishDataRateWarning(dataRate, dataRateLabel, DATA_RATE_TEXT);
        }
        msgPanel.publishDumpTimeWarning(dumpTime, dumpTimeLabel, DUMP_TIME_TEXT);
        msgPanel.publish3BitReceiverWarning(band, is3Bit, is3Bit, receiverLabel, RECEIVER_TEXT);
        msgPanel.publishPBandReceiverWarning(band == ReceiverBand.EVLA_P, receiverLabel, RECEIVER_TEXT);
        msgPanel.publish4BandReceiverWarning(band == ReceiverBand.EVLA_4, receiverLabel, RECEIVER_TEXT);
        if (inSubarray) {
            msgPanel.publish3BitSubarrayWarning(is3Bit, samplerLabel, SAMPLER_TEXT);
        }
    }
}
