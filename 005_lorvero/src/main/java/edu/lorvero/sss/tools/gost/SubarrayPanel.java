/*
 * Places two WidebandPanels side by side, each built as a subarray that reports to this panel, and
 * shows the sum of their data rates in a disabled field with its own limit warning. Every change
 * in a WidebandPanel calls updateTotal, which reads each subarray's dataRate field.
 */
package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.measure.DataRate;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Two subarrays, each a wideband setup on its own antennas; their data rates add up. */
class SubarrayPanel extends JPanel {
    private static final long serialVersionUID = -1L;
    private static final String DATA_RATE_TEXT = "Total Data Rate [limits]";

    private final MessagePanel msgPanel;
    private final WidebandPanel[] subarrays = new WidebandPanel[2];
    private final JLabel dataRateLabel = new JLabel(DATA_RATE_TEXT);
    private final RationalTextField dataRateDisplay = new RationalTextField(10);

    SubarrayPanel(MessagePanel messagePanel) {
        msgPanel = messagePanel;
        dataRateLabel.setName("saDataRate");
        dataRateDisplay.setEnabled(false);
        GOST.constrainHeight(dataRateDisplay);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
        for (int i = 0; i < subarrays.length; i++) {
            // checkDataRate is false, so only the summed rate is checked against the limits, not
            // each subarray's own.
            subarrays[i] = new WidebandPanel(false, this, true, msgPanel);
            GOST.addBorder(subarrays[i], "Subarray " + (i + 1));
            row.add(subarrays[i]);
        }
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(row);
        add(GOST.layoutAsGroup(new Component[][] {{dataRateLabel, dataRateDisplay}},
                new GroupLayout.Alignment[] {GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING}));
        // Runs only once both panels exist; while the loop runs, the array still holds null.
        updateTotal();
    }

    void updateTotal() {
        DataRate total = new DataRate();
        for (WidebandPanel wb : subarrays) {
            // Each panel's constructor already set its dataRate, so none is null here.
            total.add(wb.dataRate);
        }
        dataRateDisplay.setText(WidebandPanel.dataRate2Text(total));
        msgPanel.publishDataRateWarning(total, dataRateLabel, DATA_RATE_TEXT);
    }
}
