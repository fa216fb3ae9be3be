/*
 * Builds the window's menu bar from a GOST instance and its spectral line panel. View holds radio
 * items bound to the panel's Actions, and the show-both item is stored in the panel's
 * showAllBasebandsButton and starts selected. Each Mode item calls switchToPanel and enables View
 * and Subbands only for the spectral line panel. The configuration type display and Why? button
 * sit at the right end.
 */
package edu.lorvero.sss.tools.gost;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * GOST's menu bar: the Mode menu switches panels; View and Subbands serve the
 * spectral line panel; at the right sit the configuration type and Why? button.
 */
class MenuBar extends JMenuBar {
    private static final long serialVersionUID = -1L;
    /**
     * Index i is passed to switchToPanel, so this order must match GOST's panel numbers, including
     * GOST.WIDEBAND and GOST.SPECTRAL_LINE.
     */
    private static final String[] MODES = {"Wideband", "Spectral Line", "Subarray"};

    MenuBar(GOST gost) {
        SpectralLinePanel slp = gost.getSpectralLinePanel();

        JMenu view = new JMenu("View");
        view.setMnemonic(KeyEvent.VK_V);
        ButtonGroup sides = new ButtonGroup();
        view.add(radio(slp.bbActionShowAC, sides));
        view.add(radio(slp.bbActionShowBD, sides));
        slp.showAllBasebandsButton = radio(slp.bbActionShowBoth, sides);
        slp.showAllBasebandsButton.setSelected(true);
        view.add(slp.showAllBasebandsButton);
        view.addSeparator();
        JMenuItem emptyRows = new JMenuItem(slp.emptyRowsAction);
        emptyRows.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        view.add(emptyRows);

        JMenu mode = new JMenu("Mode");
        mode.setMnemonic(KeyEvent.VK_M);
        ButtonGroup modes = new ButtonGroup();
        // A spectral-line-only GOST starts with Spectral Line selected; any other starts with
        // Wideband.
        int first = gost.isSpectralLineOnly() ? GOST.SPECTRAL_LINE : GOST.WIDEBAND;
        for (int i = 0; i < MODES.length; i++) {
            // A copy per pass, because the lambda cannot capture the changing loop variable.
            int panel = i;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(MODES[i], i == first);
            item.addActionListener(e -> {
                gost.switchToPanel(panel);
                view.setEnabled(panel == GOST.SPECTRAL_LINE);
                slp.subbandMenu.setEnabled(panel == GOST.SPECTRAL_LINE);
            });
            modes.add(item);
            mode.add(item);
        }
        // Selecting the first item through its constructor fires no action, so the enable state
        // the listener would set is set here once.
        view.setEnabled(first == GOST.SPECTRAL_LINE);
        slp.subbandMenu.setEnabled(first == GOST.SPECTRAL_LINE);

        add(mode);
        add(view);
        add(slp.subbandMenu);
        add(new HelpMenu());
        // Glue pushes the configuration type and Why? button to the right edge; the 5-pixel struts
        // keep them off it.
        add(Box.createHorizontalGlue());
        add(gost.cfgTypeDisplay);
        add(Box.createHorizontalStrut(5));
        add(gost.whyButton);
        add(Box.createHorizontalStrut(5));
    }

    private static JRadioButtonMenuItem radio(Action action, ButtonGroup group) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        group.add(item);
        return item;
    }
}
