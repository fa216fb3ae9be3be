/*
 * Tests build GOST's main window through its private constructor on the event thread, then work
 * its Swing components as a user would, reaching private fields and methods by reflection. Every
 * interaction goes through onEdt, which also waits for one round of work the interaction posted,
 * so the asserts read displays that listeners have already updated. Each test starts from a fresh
 * window made in startGost, with its spectral-line panel cached in slp, and closeGost disposes the
 * frame afterwards. Results are read from label and field text and from cfgTypeDisplay; the last
 * test calls a static check directly, without the window.
 */
package edu.lorvero.sss.tools.gost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Drives GOST's window as main builds it (without showing it). Needs a display, e.g. Xvfb. */
public class GostTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; only the PNG test writes
     * into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GOST gost;
    private SpectralLinePanel slp;

    /**
     * Unlike Runnable, a Step may throw checked exceptions, so reflective calls such as get can
     * run inside onEdt.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread and lets the work it queued there finish. */
    private static void onEdt(Step step) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // carries the step's exception off the event thread so the test thread rethrows it with
        // its own type.
        Exception[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception ex) {
                // Errors are not caught here; invokeAndWait reports them wrapped in an
                // InvocationTargetException instead.
                failure[0] = ex;
            }
        });
        // The event queue is first in, first out, so this empty task runs only after what the step
        // posted with invokeLater; tasks posted by those tasks in turn are not waited for.
        SwingUtilities.invokeAndWait(() -> { });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String field) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and a wrong name throws NoSuchFieldException; because the cast is unchecked, a
        // wrong expected type fails only where the caller uses the value.
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private String text(String slpField) throws Exception {
        Object c = get(slp, slpField);
        return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText();
    }

    private void enter(String slpField, String value) throws Exception {
        JTextField field = get(slp, slpField);
        onEdt(() -> {
            field.setText(value);
            // setText alone notifies no action listeners; postActionEvent notifies them as
            // pressing Enter would.
            field.postActionEvent();
        });
    }

    private void subbandMenu(int menu, int item) throws Exception {
        // The top-level entry must be a submenu for the cast; going by the callers, entry 1 is
        // Clear, entries 2 to 4 are Fill 8, 16 and 32, and item 0 is All.
        onEdt(() -> ((JMenu) slp.subbandMenu.getItem(menu)).getItem(item).doClick());
    }

    private SubbandTableModel table(String bbPanel) throws Exception {
        // Two reflective hops: first the baseband panel held in slp, then that panel's own
        // subbandTableModel field.
        return get(get(slp, bbPanel), "subbandTableModel");
    }

    @Before
    public void startGost() throws Exception {
        onEdt(() -> {
            // The no-argument constructor is not public, so it is opened with setAccessible; it
            // runs on the event thread because it builds Swing components.
            Constructor<GOST> c = GOST.class.getDeclaredConstructor();
            c.setAccessible(true);
            gost = c.newInstance();
        });
        // gost is assigned by now, because onEdt returns only after the constructor has finished.
        slp = gost.getSpectralLinePanel();
    }

    @After
    public void closeGost() throws Exception {
        onEdt(() -> gost.pgmFrame.dispose());
    }

    @Test
    public void modeMenuSwitchesPanels() throws Exception {
        Container cp = gost.pgmFrame.getContentPane();
        // Index 1 of the content pane holds the current mode's panel, and switching modes replaces
        // that component.
        assertSame(slp, cp.getComponent(1));
        JMenu mode = gost.pgmFrame.getJMenuBar().getMenu(0);
        onEdt(() -> mode.getItem(GOST.WIDEBAND).doClick());
        assertTrue(cp.getComponent(1) instanceof WidebandPanel);
        onEdt(() -> mode.getItem(GOST.SUBARRAY).doClick());
        assertTrue(cp.getComponent(1) instanceof SubarrayPanel);
        assertFalse(slp.subbandMenu.isEnabled());
    }

    @Test
    public void bandChangeRetunesBasebands() throws Exception {
        JComboBox<?> receivers = get(slp, "receiverChooser");
        onEdt(() -> receivers.setSelectedIndex(3)); // C band: 8-bit at 6.5 and 5.5 GHz
        // The A/C baseband centered at 6.5 GHz shows the 1 GHz span from 6 to 7 GHz.
        assertEquals("6 GHz - 7 GHz", ((JTextField) get(get(slp, "bbPanelAC0"), "bbRangeDisplay")).getText());
        assertEquals("A/C Basebands", text("bbLabelAC"));

        enter("bbCenterInputAC01", "9.5"); // beyond C band
        assertEquals("[!] A/C Basebands", text("bbLabelAC"));
        assertEquals(CfgType.INVALID.text, gost.cfgTypeDisplay.getText());
    }

    @Test
    public void addingSubbandsChangesTotals() throws Exception {
        subbandMenu(2, 0); // Fill 8 subbands, All: 4 x 8 in the Q band's 3-bit basebands
        // 4 x 8 = 32 subbands used of 64; 8192 channels over 32 subbands works out to 256 per
        // subband.
        assertEquals("32 of 64", text("blbpDisplay"));
        assertEquals("8192 of 16384", text("totChDisplay"));
        assertEquals("7.67 MB/s", text("dataRateDisplay"));

        // Setting column 0 of row 8 to true adds one subband, so the count goes from 32 to 33.
        onEdt(() -> table("bbPanelAC1").setValueAt(true, 8, 0));
        assertEquals("33 of 64", text("blbpDisplay"));
        subbandMenu(1, 0); // Clear, All
        assertEquals("0 of 64", text("blbpDisplay"));
    }

    @Test
    public void tooHighDataRateIsWarnedAndExplained() throws Exception {
        subbandMenu(3, 0); // Fill 16 subbands, All
        // With every baseband holding 16 subbands, a dump time of 0.5 drives the rate past a
        // limit: the label gains "[%]" and "[limits]", the type becomes RSRO and the why button
        // appears.
        enter("dumpTimeInput", "0.5");
        assertEquals("[%] Total Data Rate [limits]", text("dataRateLabel"));
        assertEquals(CfgType.RSRO.text, gost.cfgTypeDisplay.getText());
        assertTrue(gost.whyButton.isVisible());

        // The click is posted rather than run through onEdt, so the test thread stays free to look
        // for the dialog while the click has not yet returned.
        SwingUtilities.invokeLater(gost.whyButton::doClick);
        JDialog why = null;
        // Polls up to 50 times at 100 ms each, about five seconds, for a showing JDialog; within a
        // pass the last one found wins.
        for (int i = 0; i < 50 && why == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    why = (JDialog) w;
                }
            }
        }
        // msgPanel is an array indexed by the mode constants; its text is read before the dialog
        // is closed.
        MessagePanel[] msgPanels = get(gost, "msgPanel");
        JEditorPane msg = get(msgPanels[GOST.SPECTRAL_LINE], "msgArea");
        String shown = msg.getDocument().getText(0, msg.getDocument().getLength());
        boolean inDialog = SwingUtilities.isDescendingFrom(msg, why);
        JDialog dialog = why;
        // The dialog is closed before the asserts, so a failing assert does not leave it open.
        onEdt(() -> dialog.dispose());
        assertTrue(inDialog);
        assertTrue(shown.contains("60 MB/s"));
    }

    @Test
    public void savedPngCarriesTextMetadata() throws Exception {
        // Component 3 of the content pane is a button whose Action declares a private
        // writeImageToFile(BufferedImage, File); a blank 40 by 30 image is enough, because only
        // the metadata is checked.
        Action save = ((JButton) gost.pgmFrame.getContentPane().getComponent(3)).getAction();
        Method write = save.getClass().getDeclaredMethod("writeImageToFile", BufferedImage.class, File.class);
        write.setAccessible(true);
        File png = tmp.newFile("snap.png");
        onEdt(() -> write.invoke(save, new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), png));

        // Reads the file back with the first PNG reader and collects the tEXt entries of the
        // standard PNG metadata tree by keyword; a repeated keyword keeps its last value.
        ImageReader reader = ImageIO.getImageReadersBySuffix("png").next();
        reader.setInput(ImageIO.createImageInputStream(png));
        IIOMetadata md = reader.getImageMetadata(0);
        NodeList entries = ((Element) md.getAsTree("javax_imageio_png_1.0")).getElementsByTagName("tEXtEntry");
        Map<String, String> text = new HashMap<String, String>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            text.put(e.getAttribute("keyword"), e.getAttribute("value"));
        }
        assertEquals("GOST", text.get("Software"));
        assertEquals("SPECTRAL_LINE", text.get("RsrcType"));
        assertEquals("STANDARD", text.get("CfgType"));
        // A missing entry gives null, so this also passes when version.number is unset and no
        // Version entry is written.
        assertEquals(System.getProperty("version.number"), text.get("Version"));
    }

    /** P-band clears after a band change; recirculation 64 is shared risk, above 64 resident. */
    @Test
    public void warningsFollowTheSetup() throws Exception {
        JComboBox<?> receivers = get(slp, "receiverChooser");
        // Index 0 gives shared risk; going back to the last receiver, Q, returns the setup to
        // standard, so the warning does not linger.
        onEdt(() -> receivers.setSelectedIndex(0)); // P
        assertEquals(CfgType.SHARED_RISK.text, gost.cfgTypeDisplay.getText());
        onEdt(() -> receivers.setSelectedIndex(receivers.getItemCount() - 1)); // back to Q
        assertEquals(CfgType.STANDARD.text, gost.cfgTypeDisplay.getText());

        SubbandTableModel t = table("bbPanelAC1");
        onEdt(() -> {
            // Column 0 turns on the first subband, column 1 takes its bandwidth and column 4 its
            // recirculation, both given as strings.
            t.setValueAt(true, 0, 0);
            t.setValueAt("2", 0, 1); // MHz
            t.setValueAt("64", 0, 4);
        });
        assertEquals(CfgType.SHARED_RISK.text, gost.cfgTypeDisplay.getText());
        onEdt(() -> {
            t.setValueAt("1", 0, 1);
            t.setValueAt("128", 0, 4);
        });
        assertEquals(CfgType.RSRO.text, gost.cfgTypeDisplay.getText());
    }

    @Test
    public void mixedSamplersAreSharedRisk() throws Exception {
        // Switching only A/C to 8-bit marks the receiver label with "[#]"; switching B/D as well
        // clears the mark and the warning.
        onEdt(() -> ((JRadioButton) get(slp, "bbButtonAC8")).doClick()); // Q band: B/D stays 3-bit
        assertEquals("[#] Receiver Band", text("receiverLabel"));
        assertEquals(CfgType.SHARED_RISK.text, gost.cfgTypeDisplay.getText());
        onEdt(() -> ((JRadioButton) get(slp, "bbButtonBD8")).doClick());
        assertEquals("Receiver Band", text("receiverLabel"));
        assertEquals(CfgType.STANDARD.text, gost.cfgTypeDisplay.getText());
    }

    @Test
    public void moreThan16SubbandsInABasebandAreSharedRisk() throws Exception {
        // 32 subbands in A2/C2 alone exceed 16 in one baseband; clearing just that baseband brings
        // the type back to STANDARD.
        subbandMenu(4, 5); // Fill 32 subbands, A2/C2
        assertEquals(CfgType.SHARED_RISK.text, gost.cfgTypeDisplay.getText());
        subbandMenu(1, 5); // Clear, A2/C2
        assertEquals(CfgType.STANDARD.text, gost.cfgTypeDisplay.getText());
    }

    @Test
    public void blbpTestLeavesEveryProductGroupAsItWas() {
        // The new subband already has one product group (get(0) below); a second is added and each
        // gets a blbp count of 1, so the subband totals 2.
        WidarSubband sb = new WidarSubband();
        WidarCorrelationProductGroup second = new WidarCorrelationProductGroup(sb);
        sb.getCorrelationProductGroups().add(second);
        sb.getCorrelationProductGroups().get(0).setBlbpCount(1);
        second.setBlbpCount(1);
        // The request of 3 is accepted, and the total of 2 afterwards shows that the check put
        // every group's count back.
        assertTrue(GOST.testBlbpRequest(new Resource().getBackend(CorrelatorName.WIDAR), sb, 3));
        assertEquals(2, sb.getBlbpCount());
    }
}
