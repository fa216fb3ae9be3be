package edu.lorvero.sss.tools.gost;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** The Help menu: the user documentation and the program's version. */
class HelpMenu extends JMenu {
    private static final long serialVersionUID = -1L;
    private static final String DOC_URL = "https://observatory.example/facilities/vla/docs/manuals/oss";

    HelpMenu() {
        super("Help");
        JMenuItem doc = new JMenuItem("Documentation");
        doc.addActionListener(e -> openWebpage(DOC_URL));
        add(doc);
        JMenuItem about = new JMenuItem("About");
        // Both properties are read at each click, and a missing one shows as "?".
        about.addActionListener(e -> JOptionPane.showMessageDialog(getTopLevelAncestor(),
                "GOST version " + System.getProperty("version.number", "?")
                + ", built " + System.getProperty("build.date", "?")));
        add(about);
    }

    /** Opens the page in the user's web browser, or shows its address if that cannot be done. */
    static void openWebpage(String url) {
        try {
            // Browsing may be unsupported or may fail, and a malformed address also throws; every
            // failure falls back to showing the address.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Please open " + url + " in your web browser.");
        }
    }
}
