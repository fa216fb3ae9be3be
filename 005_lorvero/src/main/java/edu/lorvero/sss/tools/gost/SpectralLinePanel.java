/*
 * Lets a user lay out spectral-line correlator subbands. A receiver chooser, per-side 3-bit or
 * 8-bit buttons, and center-frequency and dump-time fields drive one working Resource, while six
 * BasebandPanel tables, one per baseband pair, show and edit its subbands. Choosing a receiver
 * sets the dump time, clicks the quantization buttons and loads default centers; each quantization
 * click runs respondToQuantChange, which rearranges panels, retunes the antenna electronics,
 * activates only the pairs in use and republishes warnings. Table edits flow back through
 * sbInputsUpdated and newBasebandDataRate to refresh totals, board-pair usage and recirculation
 * warnings on the shared MessagePanel. The constructor must build, wire and create the menu before
 * selecting a receiver, since that selection drives everything else.
 */
package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

class SpectralLinePanel extends JPanel implements SubbandAddDeleteListener {
    
    private static final long serialVersionUID = -1;
    
    /**
     * These texts are passed to MessagePanel together with their labels in the warning calls
     * below, alongside each label itself.
     */
    private static final String RECEIVER_LABEL_TEXT = "Receiver Band";
    private static final String BB_CTR_LABEL_TEXT_AC = "A/C Basebands";
    private static final String BB_CTR_LABEL_TEXT_BD = "B/D Basebands";
    private static final String CMD_3_BIT = "3-bit";
    private static final String CMD_8_BIT = "8-bit";
    
    /**
     * The shared-risk scan uses >= this value and the RSRO scan uses >
     * RECIRCULATION_RSRO_RISK_THRESHOLD, so a recirculation factor of exactly 64 is shared risk
     * only, while 128 is RSRO.
     */
    public static final int MAX_RECIRCULATION_GENERAL_OBSERVING = 64;
    public static final int RECIRCULATION_RSRO_RISK_THRESHOLD = 64;  // same value as MAX_RECIRCULATION_GENERAL_OBSERVING
    
    // The Receiver chooser's list of receiver bands and default values:
    private final Receiver[] receivers = {
        new Receiver("P",  "224-480 MHz",  new String[] {"0.608",  "0.534"},                  3),
        new Receiver("L",  "1-2 GHz",      new String[] {"1.776",  "1.314"},                  3),
        new Receiver("S",  "2-4 GHz",      new String[] {"3.5",    "2.5"},                    3),
        new Receiver("C",  "4-8 GHz",      new String[] {"6.5",    "5.5"},                    3),
        new Receiver("X",  "8-12 GHz",     new String[] {"10.5",   "9.5"},                    3),
        new Receiver("Ku", "12-18 GHz",    new String[] {"15.5",   "14.5"},                   3),
        new Receiver("K", "18-26.5 GHz",   new String[] {"25.0",   "23.0",  "21.0",  "19.0"}, 3),
        new Receiver("Ka", "26.5-40 GHz",  new String[] {"36.0",   "34.0",  "32.0",  "30.0"}, 3),
        new Receiver("Q", "40-50 GHz",     new String[] {"47.0",   "45.0",  "43.0",  "41.0"}, 3),
    };
    
    /**
     * Working model owned by this panel: resource supplies widar, whose signal source is antElec;
     * retune and every BasebandPanel operate on these objects, not on the separate Resource built
     * inside initSubbandTemplate.
     */
    private Resource resource;
    /**
     * Both stay null until ReceiverListener first runs, which the constructor forces by selecting
     * a receiver; respondToQuantChange and retune need selectedReceiverBand set.
     */
    private Receiver selectedReceiver;
    private ReceiverBand selectedReceiverBand;
    private EvlaAntennaElectronics antElec;
    private EvlaWidarConfiguration widar;
    /**
     * Blueprint for new subbands, built by initSubbandTemplate from its own Resource and handed to
     * every BasebandPanel's table model and to the Template dialog.
     */
    private WidarSubband subbandTemplate;
    /**
     * Last accepted dump time in seconds. DumpTimeListener restores the field to it on bad input,
     * and BasebandPanel.updateDumpTime overwrites it with each accepted value.
     */
    private double dumpTimeSeconds;
    
    // Callback objects, for communicating with container:
    private GOST gostRoot;
    /**
     * Owner of the Template dialog and the window that updateHeight repacks after every height
     * change.
     */
    private JFrame parentFrame;
    /**
     * Receives every warning this panel raises; each call names the label that carries the mark.
     */
    private MessagePanel msgPanel;
    
    /**
     * Created only after all BasebandPanels and actions exist, because its actions capture those
     * panel references when constructed.
     */
    SubbandMenu subbandMenu;
    
    // Components contained within:
    private JPanel topLeftPanel;
    /**
     * Blank panels sized like the 8-bit panels; updateDummyAndBD0Panels shows one only when its
     * side is 8-bit and the other side is 3-bit.
     */
    private JPanel bbPanelDummyAC, bbPanelDummyBD;
    private JPanel bbPanel, bbPanelTop, bbPanelBottom;
    private JLabel receiverLabel, bbLabelAC, bbLabelBD;
    private JLabel bbCenterLabelAC01, bbCenterLabelAC2, bbCenterLabelBD01, bbCenterLabelBD2;
    private JLabel dumpTimeLabel, dataRateLabel, blbpLabel, totChLabel;
    private JLabel hiddenSubbandsWarning;
    private JComboBox <Receiver> receiverChooser;
    private JRadioButton bbButtonAC3, bbButtonAC8, bbButtonBD3, bbButtonBD8;
    /**
     * The *01 fields hold the A0/C0 or B0/D0 center when that side is 8-bit and the A1/C1 or B1/D1
     * center when it is 3-bit; the *2 fields are shown and read only for a 3-bit side.
     */
    private RationalTextField bbCenterInputAC01, bbCenterInputAC2, bbCenterInputBD01, bbCenterInputBD2;
    private RationalTextField dumpTimeInput, dataRateDisplay, blbpDisplay, totChDisplay;
    
    /**
     * Only the X0 panel of an 8-bit side, or the X1 and X2 panels of a 3-bit side, are active;
     * respondToQuantChange keeps this in step with the radio buttons.
     */
    private BasebandPanel bbPanelAC0, bbPanelAC1, bbPanelAC2;
    private BasebandPanel bbPanelBD0, bbPanelBD1, bbPanelBD2;
    
    // Singleton actions: vvv
    BbPanelHideShowAction bbActionShowAC;
    BbPanelHideShowAction bbActionShowBD;
    BbPanelHideShowAction bbActionShowBoth;
    EmptyRowsShowHideAction emptyRowsAction;
    /**
     * forceShowBoth clicks this item when both sides become 8-bit, so it has to be assigned before
     * such a change happens.
     */
    JRadioButtonMenuItem showAllBasebandsButton;
    // -------------------/

    /*
    The SpectralLinePanel height (as reported by getPreferredSize().height) switches between
    minimized/no-scrolling (e.g. in use, not editing all the subbands)
    and maximized/maybe-scrolling (editing subbands).
    */
    boolean minimizeHeight;
    // Set a preference for what the maximum height is (though it could be smaller if needed):
    int prefHeight3Bit;
    /**
     * Both start equal to the height measured in layoutComponents; updateHeight chooses between
     * them when empty rows are not filtered.
     */
    int prefHeight8Bit;
    /**
     * Every updateHeight call keeps this width, so only the height of the panel ever changes.
     */
    int prefWidth;
    
    /**
     * Order matters here: components exist before connectComponents wires them, panels exist
     * before SubbandMenu references them, and the receiver selection comes last because its
     * listener chain reaches the menu, the actions and every panel.
     */
    SpectralLinePanel(GOST gost, MessagePanel messagePanel) {
        this.gostRoot = gost;
        this.parentFrame = gostRoot.pgmFrame;
        msgPanel = messagePanel;
     
        // Retrieve the Subband defaults, by constructing a WidarSubband.
        resource = new Resource();
        widar = resource.getBackend(CorrelatorName.WIDAR);
        antElec = widar.getSignalSource();
        initSubbandTemplate();
        
        dumpTimeSeconds = 5.0; // we will populate subband table from the comboBox.
    
        initComponents();
        layoutComponents();
        connectComponents();
        
        // Make the Menu *after* creating everything and    
        // connecting Actions:
        subbandMenu = new SubbandMenu();
        
        // Moving from the default index 0 to the last receiver fires ReceiverListener, which sets
        // selectedReceiver, the dump time, the quantization and the centers; the last entry in the
        // list has four centers, so both sides start 3-bit.
        receiverChooser.setSelectedIndex(receiverChooser.getItemCount() - 1);
    }
    
    /**
     * Initialize the subbandTemplate (i.e. blueprint) for making new Subbands, 
     * based on SSS/Catalina defaults. 
     */
    private void initSubbandTemplate() {
        /*
         * We need a Subband object to use as a starting point.
         * Catalina provides the defaults, so delegate both making and initializing the 
         * Subband to Catalina proper.
         */
        
        EvlaWidarConfiguration currWidar;
        Resource currRes;
        EvlaAntennaElectronics antElec;
        
        // A fresh resource:
        currRes = new Resource();
        // The fresh electronics are retuned before A0/C0 is read, so the subband below is made
        // from a tuned baseband.
        currWidar = currRes.getBackend(CorrelatorName.WIDAR);
        antElec = currWidar.getSignalSource();
        antElec.retune();
        
        // The new subband is added and then read back as element 0, so the template is the object
        // the baseband holds after addSubband; a missing A0/C0 falls back to a bare WidarSubband.
        WidarBaseband bb = currWidar.getWidarBaseband("A0/C0");
        if (bb != null) {
            bb.addSubband(bb.makeNewSubband());
            subbandTemplate = bb.getWidarSubbands()[0];
        } else {
            // Pretty much impossible, yet still possible:
            subbandTemplate = new WidarSubband();
        }
        
        // Now, adjust a few things, to conform with SpectralLinePanel expectations:
        subbandTemplate.setBandwidth(new Frequency("0.128")); // passed in as GHz, i.e. 128 MHz
        // Only the first product group is adjusted: all four products LL, LR, RL and RR are added
        // and one baseline board pair is set. The recirculation scans likewise read group 0 of
        // each subband.
        WidarCorrelationProductGroup prodGrp = subbandTemplate.getCorrelationProductGroups().get(0);
        prodGrp.addPolarizationProduct(StokesParameter.LL);
        prodGrp.addPolarizationProduct(StokesParameter.LR);
        prodGrp.addPolarizationProduct(StokesParameter.RL);
        prodGrp.addPolarizationProduct(StokesParameter.RR);
        prodGrp.setBlbpCount(1);
        
    }
    
    /**
     * Creates every control but wires none; listeners come later in connectComponents, so the
     * setText calls here fire nothing.
     */
    private void initComponents() {
        
        receiverLabel = new JLabel(RECEIVER_LABEL_TEXT);
        receiverChooser = new JComboBox<Receiver>(receivers);
        
        bbLabelAC = new JLabel(BB_CTR_LABEL_TEXT_AC);
        bbLabelBD = new JLabel(BB_CTR_LABEL_TEXT_BD);
        
        bbButtonAC3 = new JRadioButton(CMD_3_BIT);
        bbButtonAC8 = new JRadioButton(CMD_8_BIT);
        bbButtonBD3 = new JRadioButton(CMD_3_BIT);
        bbButtonBD8 = new JRadioButton(CMD_8_BIT);
        
        // Each side's pair sits in its own ButtonGroup, so A/C and B/D choose 3-bit or 8-bit
        // independently, with one button per side selected at a time.
        ButtonGroup bgAC = new ButtonGroup();
        bgAC.add(bbButtonAC3);
        bgAC.add(bbButtonAC8);
        
        ButtonGroup bgBD = new ButtonGroup();
        bgBD.add(bbButtonBD3);
        bgBD.add(bbButtonBD8);
        
        bbCenterLabelAC01 = new JLabel(" A1/C1"); // tricky
        bbCenterLabelAC2 = new JLabel("A2/C2");
        bbCenterLabelBD01 = new JLabel(" B1/D1"); // tricky
        bbCenterLabelBD2 = new JLabel("B2/D2");
        
        bbCenterInputAC01 = new RationalTextField(10);
        bbCenterInputAC2 = new RationalTextField(10);
        bbCenterInputBD01 = new RationalTextField(10);
        bbCenterInputBD2 = new RationalTextField(10);
        
        dumpTimeLabel = new JLabel("Dump Time (s) [defaults]");
        dataRateLabel = new JLabel("Total Data Rate [limits]");
        blbpLabel = new JLabel("Baseline Board Pairs Used");
        totChLabel = new JLabel("Channels x Polarization Products Used");

        // Some things need their 'name' set:
        receiverLabel.setName("receiver");
        bbLabelAC.setName("bbAC");
        bbLabelBD.setName("bbBD");
        dumpTimeLabel.setName("slDumpTime");
        dataRateLabel.setName("slDataRate");
        
        // Shared by both clickable labels below; it is effectively final, which the anonymous
        // listeners require.
        String defaultsHelp = "https://observatory.example/facilities/vla/docs/manuals/oss/performance/tim-res";
        
        dumpTimeLabel.setToolTipText("Click to open documentation in your web browser");
        dumpTimeLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                HelpMenu.openWebpage(defaultsHelp);
            }
        });
        dataRateLabel.setToolTipText("Click to open documentation in your web browser");
        dataRateLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                HelpMenu.openWebpage(defaultsHelp);
            }
        });
        
        // Starts as "5.0" from dumpTimeSeconds; the first receiver selection replaces it with that
        // receiver's default.
        dumpTimeInput = new RationalTextField(1);
        dumpTimeInput.setText(Double.toString(dumpTimeSeconds));
        dataRateDisplay = new RationalTextField("");
        // The read-only displays are disabled and written only by code: the total data rate,
        // channels used and board pairs used.
        dataRateDisplay.setEnabled(false);
        totChDisplay = new RationalTextField();
        totChDisplay.setEnabled(false);
        blbpDisplay = new RationalTextField();
        blbpDisplay.setEnabled(false);

        // The JComboBox appears too narrow. Add 10 pixels:
        Dimension ps = receiverChooser.getPreferredSize();
        // The maximum size is pinned to the widened preferred size so the layout cannot stretch
        // the chooser.
        receiverChooser.setPreferredSize(new Dimension(ps.width + 10, ps.height));
        receiverChooser.setMaximumSize(receiverChooser.getPreferredSize());
        
        // Heights of the input elements must be constrained. What a hassle.
        receiverChooser.setForeground(GOST.INPUT_FOREGROUND);
        
        bbButtonAC3.setForeground(GOST.INPUT_FOREGROUND);
        bbButtonAC8.setForeground(GOST.INPUT_FOREGROUND);
        bbButtonBD3.setForeground(GOST.INPUT_FOREGROUND);
        bbButtonBD8.setForeground(GOST.INPUT_FOREGROUND);
        
        bbCenterInputAC01.setForeground(GOST.INPUT_FOREGROUND);
        bbCenterInputAC2.setForeground(GOST.INPUT_FOREGROUND);
        bbCenterInputBD01.setForeground(GOST.INPUT_FOREGROUND);
        bbCenterInputBD2.setForeground(GOST.INPUT_FOREGROUND);
        
        dumpTimeInput.setForeground(GOST.INPUT_FOREGROUND);
        
        GOST.constrainHeight(bbCenterInputAC01);
        GOST.constrainHeight(bbCenterInputAC2);
        GOST.constrainHeight(bbCenterInputBD01);
        GOST.constrainHeight(bbCenterInputBD2);
        GOST.constrainHeight(dumpTimeInput);
        GOST.constrainHeight(dataRateDisplay);
        GOST.constrainHeight(totChDisplay);
        GOST.constrainHeight(blbpDisplay);
        
        // initBbPanels needs widar and antElec, which the constructor sets before it calls
        // initComponents.
        initBbPanels();
        
        // Notification about any "used" subbands that are hidden:
        hiddenSubbandsWarning = new JLabel("<html><font color=\"#AA0000\"><b>"
                + "One or more subbands are currently hidden.  Use the <tt><u>V</u>iew</tt> menu to unhide.</b></font></html>");
        // The banner stays visible until layoutComponents has measured the panel, so the recorded
        // height includes room for it.
        hiddenSubbandsWarning.setAlignmentX(0.5f);
        hiddenSubbandsWarning.setHorizontalAlignment(JLabel.CENTER);
    }
    
    private void initBbPanels() {
        
        // A and B Baseband Panels; and Dummy panels for when only showing one set.
        
        // get the quantization of *at least one* of the basebands set correctly
        antElec.configureFor(ReceiverBand.EVLA_Q);
        antElec.retune();
        
        // BasebandPanel reads the baseband's proxied range and initial quantization when it is
        // built, so these four take the Q-band tuning for their range text and border title.
        bbPanelAC1 = new BasebandPanel(widar.getWidarBaseband("A1/C1"), this, "A1/C1");
        bbPanelAC2 = new BasebandPanel(widar.getWidarBaseband("A2/C2"), this, "A2/C2");
        bbPanelBD1 = new BasebandPanel(widar.getWidarBaseband("B1/D1"), this, "B1/D1");
        bbPanelBD2 = new BasebandPanel(widar.getWidarBaseband("B2/D2"), this, "B2/D2");
        
        // switch the WIDAR to 8-bit and complete the rest of the basebands:
        antElec.configureFor(ReceiverBand.EVLA_C);
        antElec.retune();

        bbPanel = new JPanel();
        bbPanelTop = new JPanel();
        bbPanelBottom = new JPanel();

        // Built after the switch to C band, so the two X0 panels take their range and border title
        // from that 8-bit tuning.
        bbPanelAC0 = new BasebandPanel(widar.getWidarBaseband("A0/C0"), this, "A0/C0");
        bbPanelBD0 = new BasebandPanel(widar.getWidarBaseband("B0/D0"), this, "B0/D0");

        bbPanelDummyAC = new JPanel(); // same size as bbPanelAC0
        bbPanelDummyBD = new JPanel(); // same size as bbPanelBD0
        
        // The sizes are copied once, from the X0 panels' preferred sizes right after construction.
        bbPanelDummyAC.setPreferredSize(bbPanelAC0.getPreferredSize());
        bbPanelDummyBD.setPreferredSize(bbPanelBD0.getPreferredSize());
        
        // start with only one layout, we'll adjust when we know the Receiver:
        bbPanelAC0.setVisible(false);   bbPanelBD0.setVisible(false);
        // The X0 and dummy panels start hidden, giving the all-3-bit arrangement; the quantization
        // listeners set the real visibility once a receiver is chosen.
        bbPanelDummyAC.setVisible(false);    bbPanelDummyBD.setVisible(false);
    }
    
    private void layoutComponents() {
        topLeftPanel = makeTopLeftPanel();

        Component[][] c = {
            {dumpTimeLabel, dumpTimeInput},
            {dataRateLabel, dataRateDisplay},
            {totChLabel, totChDisplay},
            {blbpLabel, blbpDisplay},
        };
        // Right-hand group: the editable dump time plus the three read-only totals.
        JPanel topRight = GOST.layoutAsGroup(c, new GroupLayout.Alignment[]{GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING});
        GOST.addBorder(topRight, "");
        
        // bbPanelTop: contains panels for A and C BasebandPairs:
        bbPanelTop.setLayout(new BoxLayout(bbPanelTop, BoxLayout.LINE_AXIS));
        // Top row order: strut, A0/C0, A1/C1, strut, A2/C2, dummy, strut. When A/C is 8-bit, only
        // A0/C0 and possibly the dummy show; when it is 3-bit, only A1/C1 and A2/C2 show.
        bbPanelTop.add(Box.createHorizontalStrut(5));
        bbPanelTop.add(bbPanelAC0);
        bbPanelTop.add(bbPanelAC1);
        bbPanelTop.add(Box.createHorizontalStrut(5));
        bbPanelTop.add(bbPanelAC2);
        bbPanelTop.add(bbPanelDummyAC);
        bbPanelTop.add(Box.createHorizontalStrut(5));
        // bbPanelBottom: contains panels for B and D BasebandPairs:
        bbPanelBottom.setLayout(new BoxLayout(bbPanelBottom, BoxLayout.LINE_AXIS));
        // The bottom row mirrors the top for B/D; updateDummyAndBD0Panels may move B0/D0 to the
        // end of the top row.
        bbPanelBottom.add(Box.createHorizontalStrut(5));
        bbPanelBottom.add(bbPanelBD0);
        bbPanelBottom.add(bbPanelBD1);
        bbPanelBottom.add(Box.createHorizontalStrut(5));
        bbPanelBottom.add(bbPanelBD2);
        bbPanelBottom.add(bbPanelDummyBD);
        bbPanelBottom.add(Box.createHorizontalStrut(5));
        GOST.constrainHeight(bbPanelBottom);
        // Organize bbPanelTop and bbPanelBottom vertically:
        bbPanel.setLayout(new BoxLayout(bbPanel, BoxLayout.PAGE_AXIS));
        bbPanel.add(bbPanelTop);
        bbPanel.add(bbPanelBottom);
        // now, top-level components: topLeftPanel and topRight.
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
        topPanel.add(Box.createHorizontalStrut(5));
        topPanel.add(topLeftPanel);
        topPanel.add(Box.createHorizontalStrut(5));
        topPanel.add(topRight);
        topPanel.add(Box.createHorizontalStrut(5));
        GOST.constrainHeight(topPanel);
        // topPanel on top of big ol' bbPanel
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(topPanel);
        add(Box.createRigidArea(new Dimension(0, 5)));
        add(bbPanel);
        add(hiddenSubbandsWarning);
        setVisible(true);
        // record this default size for reference:
        prefWidth = getPreferredSize().width;
        prefHeight3Bit = getPreferredSize().height;
        prefHeight8Bit = prefHeight3Bit;
        hiddenSubbandsWarning.setVisible(false);
    }
    
    private void connectComponents() {
        receiverChooser.addActionListener(new ReceiverListener());
        // One listener per side serves both of its buttons, since getActionCommand tells 3-bit
        // from 8-bit.
        QuantListenerAC qac = new QuantListenerAC();
        bbButtonAC3.addActionListener(qac);
        bbButtonAC8.addActionListener(qac);
        QuantListenerBD qbd = new QuantListenerBD();
        bbButtonBD3.addActionListener(qbd);
        bbButtonBD8.addActionListener(qbd);
        // One listener serves all four center fields and keeps a last good value per field; both
        // Enter and focus loss commit an entry.
        CenterFreqListener cfl = new CenterFreqListener();
        bbCenterInputAC01.addActionListener(cfl);
        bbCenterInputAC01.addFocusListener(cfl);
        bbCenterInputAC2.addActionListener(cfl);
        bbCenterInputAC2.addFocusListener(cfl);
        bbCenterInputBD01.addActionListener(cfl);
        bbCenterInputBD01.addFocusListener(cfl);
        bbCenterInputBD2.addActionListener(cfl);
        bbCenterInputBD2.addFocusListener(cfl);
        DumpTimeListener dtl = new DumpTimeListener();
        dumpTimeInput.addActionListener(dtl);
        dumpTimeInput.addFocusListener(dtl);
        
        // This visibility is a tricky, interdependent business. Centralize it:
        // rather than implement as Commands, make these Actions that can be linked to anything.
        bbActionShowAC = new BbPanelHideShowAction("Show only A/C", bbPanelTop, true, bbPanelBottom, false);
        bbActionShowBD = new BbPanelHideShowAction("Show only B/D", bbPanelTop, false, bbPanelBottom, true);
        bbActionShowBoth = new BbPanelHideShowAction("Show both A/C and B/D", bbPanelTop, true, bbPanelBottom, true);
        
        emptyRowsAction = new EmptyRowsShowHideAction();
    }
    
    /*********** Accessors for testing  and other "connections": **********/
    JPanel getTopLeftPanel() {
        return topLeftPanel;
    }
    
    JPanel getBasebandPanel() {
        return bbPanel;
    }
    
    JPanel getBasebandPanelAC() {
        return bbPanelTop;
    }
    
    JPanel getBasebandPanelBD() {
        return bbPanelBottom;
    }
    
    private JPanel makeTopLeftPanel() {
        
        // Got to make buttonPanels so that their default padding matches in layout:
        JPanel buttonPanelAC = new JPanel();
        buttonPanelAC.setLayout(new BoxLayout(buttonPanelAC, BoxLayout.LINE_AXIS));
        buttonPanelAC.add(bbButtonAC3);
        buttonPanelAC.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanelAC.add(bbButtonAC8);
        buttonPanelAC.add(Box.createRigidArea(new Dimension(5, 0)));
        GOST.addBorder(buttonPanelAC, "");
        JPanel buttonPanelBD = new JPanel();
        buttonPanelBD.setLayout(new BoxLayout(buttonPanelBD, BoxLayout.LINE_AXIS));
        buttonPanelBD.add(bbButtonBD3);
        buttonPanelBD.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanelBD.add(bbButtonBD8);
        buttonPanelBD.add(Box.createRigidArea(new Dimension(5, 0)));
        GOST.addBorder(buttonPanelBD, "");
        
        // Two labels are made from the same text because a Swing component can sit in only one
        // container.
        String centerText = "<html><u>Center Freq (GHz)</u></html>";
        JLabel ctrLabel1 = new JLabel(centerText);
        JLabel ctrLabel2 = new JLabel(centerText);
        ctrLabel1.setHorizontalAlignment(JLabel.CENTER);
        ctrLabel2.setHorizontalAlignment(JLabel.CENTER);
        // Three rows of six columns. The header row puts glue above the small center labels and
        // the "Center Freq" headings above the two input columns.
        Component[][] c = {
                    {receiverLabel, receiverChooser, Box.createHorizontalGlue(), ctrLabel1, Box.createHorizontalGlue(), ctrLabel2},
            {bbLabelAC, buttonPanelAC, bbCenterLabelAC01, bbCenterInputAC01, bbCenterLabelAC2, bbCenterInputAC2},
            {bbLabelBD, buttonPanelBD, bbCenterLabelBD01, bbCenterInputBD01, bbCenterLabelBD2, bbCenterInputBD2}
        };
        JPanel basebandPanel = GOST.layoutAsGroup(c, 
            new GroupLayout.Alignment[]{
                GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.CENTER,
                GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING,
                GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING});

        // An empty glue row under the grid absorbs extra vertical space in the outer panel.
        JPanel gluePanel = new JPanel();
        gluePanel.setLayout(new BoxLayout(gluePanel, BoxLayout.LINE_AXIS));
        gluePanel.add(Box.createGlue());
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
        outerPanel.add(basebandPanel);
        outerPanel.add(gluePanel);
        GOST.addBorder(outerPanel, "");
        return outerPanel;
    }
    
    @Override
    public void subbandAdded(WidarSubband sb) {
        // Each add or delete refreshes all tables, recomputes the height and rechecks the per-side
        // subband limit.
        updateSubbands(); 
        updateHeight();
        publishTooManySubbandsWarning();
    }
    
    @Override
    public void subbandDeleted(WidarSubband sb) {
        updateSubbands();
        updateHeight();
        publishTooManySubbandsWarning();
    }
    
    /** More than 16 subbands in any active baseband of a side makes this shared risk. */
    private void publishTooManySubbandsWarning() {
        // Each side is judged and published separately against its own label. Inactive panels
        // report false, so for example 17 subbands left in A1/C1 stop counting once A/C switches
        // to 8-bit.
        msgPanel.publishTooManySubbandsWarning(bbPanelAC0.hasTooManySubbands()
                || bbPanelAC1.hasTooManySubbands() || bbPanelAC2.hasTooManySubbands(), bbLabelAC);
        msgPanel.publishTooManySubbandsWarning(bbPanelBD0.hasTooManySubbands()
                || bbPanelBD1.hasTooManySubbands() || bbPanelBD2.hasTooManySubbands(), bbLabelBD);
    }
    
    /**
     * The number of centers picks the quantization in ReceiverListener: two means both sides 8-bit
     * with one center per side, and four means both sides 3-bit with one center per baseband pair.
     */
    private class Receiver {
        String name;    // i.e. P, L, C, X
        String range;   // i.e. "4-8 GHz", etc.
        String[]ctrs;   // i.e. {"6.5", 5.5"}
        /**
         * In seconds; copied into the dump-time field when this receiver is chosen.
         */
        double defaultDumpTime;
        
        Receiver(String n, String r, String[] bbCtrs, double ddt) {
            this.name = n;
            this.range = r;
            this.ctrs = bbCtrs;
            this.defaultDumpTime = ddt;
        }
        
        @Override
        public String toString() {
            // This is what the chooser displays, for example "C (4-8 GHz)".
            return name + " (" + range + ")";
        }
    }
    
    private class ReceiverListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs on every selection, including the programmatic one at the end of the
            // constructor.
            selectedReceiver = (Receiver) receiverChooser.getSelectedItem();
            // The band name is built by prefixing, for example "Ku" becomes "EVLA_Ku", and is then
            // looked up with ReceiverBand.fromString.
            selectedReceiverBand = ReceiverBand.fromString("EVLA_" + selectedReceiver.name);
            
            // change the DumpTime input to reflect this Receiver; then NEXT, 
            // update all the BasebandPanels with the new dump time:
            dumpTimeInput.setText(Double.toString(selectedReceiver.defaultDumpTime));
            // setText fires no action, so the first registered action listener is called directly;
            // connectComponents registered the DumpTimeListener there, and its handler ignores the
            // event, so null is passed. This pushes the new time to all six panels before the
            // quantization changes.
            dumpTimeInput.getActionListeners()[0].actionPerformed(null);
            
            // If this Receiver doesn't support 3-bit (e.g. L or S) then disable
            // those buttons:
            boolean disable3Bit = selectedReceiverBand.equals(ReceiverBand.EVLA_L)
                               || selectedReceiverBand.equals(ReceiverBand.EVLA_S);
            // The 3-bit buttons for L and S are disabled before any clicks; those receivers have
            // two centers, so only the 8-bit buttons get clicked.
            bbButtonAC3.setEnabled(!disable3Bit);
            bbButtonBD3.setEnabled(!disable3Bit);
            
            // Select a new bit quantization for this new Receiver:
            if (selectedReceiver.ctrs.length == 2) {
                // doClick fires even on an already selected button, so respondToQuantChange runs
                // once per click. The A/C click still sees the previous B/D setting until the B/D
                // click follows, and both runs retune with the old center texts.
                bbButtonAC8.doClick(); bbButtonBD8.doClick(); // 8-bit
                bbCenterInputAC01.setText(selectedReceiver.ctrs[0]); // A0/C0
                // The hidden *2 fields get the same center as their side, so a later switch to
                // 3-bit starts both of that side's pairs at that value.
                bbCenterInputAC2.setText(selectedReceiver.ctrs[0]);
                bbCenterInputBD01.setText(selectedReceiver.ctrs[1]); // B0/D0
                bbCenterInputBD2.setText(selectedReceiver.ctrs[1]);
            } else {
                bbButtonAC3.doClick(); bbButtonBD3.doClick(); // 3-bit
                bbCenterInputAC01.setText(selectedReceiver.ctrs[0]); // A1/C1
                bbCenterInputAC2.setText(selectedReceiver.ctrs[1]); // A2/C2
                bbCenterInputBD01.setText(selectedReceiver.ctrs[2]); // B1/D1
                bbCenterInputBD2.setText(selectedReceiver.ctrs[3]);  // B2/D2
            }
            
            // This tunes to the new centers; the retunes inside the quantization clicks ran before
            // these setText calls.
            retune(); 
            updateSubbands();
        }
    }
    
    private class QuantListenerAC implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean acIs3Bit = CMD_3_BIT.equals(e.getActionCommand());
            // The same field serves A0/C0 or A1/C1, so only its label changes between the two.
            bbCenterLabelAC01.setText(acIs3Bit ? "A1/C1" : "A0/C0");
            bbCenterLabelAC2.setVisible(acIs3Bit);
            bbCenterInputAC2.setVisible(acIs3Bit);
            
            bbPanelAC0.setVisible(!acIs3Bit);
            bbPanelAC1.setVisible(acIs3Bit);
            bbPanelAC2.setVisible(acIs3Bit);
            
            // The other side's state is read from its button, which during ReceiverListener may
            // still hold the previous receiver's choice.
            respondToQuantChange(acIs3Bit, bbButtonBD3.isSelected());
        }
    }
    
    private class QuantListenerBD implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean bdIs3Bit = CMD_3_BIT.equals(e.getActionCommand());
            bbCenterLabelBD01.setText(bdIs3Bit ? "B1/D1" : "B0/D0");
            bbCenterLabelBD2.setVisible(bdIs3Bit);
            bbCenterInputBD2.setVisible(bdIs3Bit);
            
            bbPanelBD0.setVisible( ! bdIs3Bit);
            bbPanelBD1.setVisible(bdIs3Bit);
            bbPanelBD2.setVisible(bdIs3Bit);

            respondToQuantChange(bbButtonAC3.isSelected(), bdIs3Bit);
        }
    }
    
    private class CenterFreqListener implements ActionListener, FocusListener {

        /**
         * Holds the last committed text per field. A field missing from the map has never had a
         * good value committed, so a bad entry there is left as typed; text set by
         * ReceiverListener is recorded only once the user commits it.
         */
        private HashMap<RationalTextField, String> mostRecentGoodValue = new HashMap<RationalTextField, String>();
        
        private void update(RationalTextField source) {
            boolean revert = false;
            String newText = source.getText();
            double newValue = 0;
            try {
                newValue = Double.parseDouble(newText);
                // Zero and negative values are rejected along with unparseable text; for example
                // "0" or "abc" typed after an accepted "6.5" puts "6.5" back.
                if (newValue <= 0) {
                    revert = true;
                }
            } catch (Exception ex) {
                revert = true;
            }
            
            if (revert) {
                String goodText = mostRecentGoodValue.get(source);
                if (goodText != null) {
                    source.setText(goodText);
                }
            } else {
                // retune reads all four fields, not just the one that changed, and then all tables
                // refresh.
                mostRecentGoodValue.put(source, newText);

                retune();
                updateSubbands();

            }
        }
        
        public void actionPerformed(ActionEvent e) {
            update((RationalTextField) e.getSource());
        }
        
        public void focusLost(FocusEvent e) {
            update((RationalTextField) e.getSource());
        }
        
        /**
         * Selecting all on focus lets a typed value replace the old one outright.
         */
        public void focusGained(FocusEvent e) {
            ((RationalTextField) e.getSource()).selectAll();
        }
    }
    
    private class DumpTimeListener implements ActionListener, FocusListener {
        
        private void update() {
            boolean revert = false;
            double newValue = 0;
            try {
                newValue = Double.parseDouble(dumpTimeInput.getText());
                if (newValue <= 0) {
                    revert = true;
                }
            } catch (Exception ex) {
                revert = true;
            }        
        
            // Bad input restores the last accepted time; for example "-1" after 3.0 shows "3.0"
            // again, and no panel is touched.
            if (revert) {
                dumpTimeInput.setText(Double.toString(dumpTimeSeconds));
            } else {
                // Each panel's updateDumpTime also stores the value in dumpTimeSeconds, so the
                // warning below sees the new time; each call also triggers that panel's rate and
                // input refresh.
                bbPanelAC0.updateDumpTime(newValue);
                bbPanelAC1.updateDumpTime(newValue);
                bbPanelAC2.updateDumpTime(newValue);
                bbPanelBD0.updateDumpTime(newValue);
                bbPanelBD1.updateDumpTime(newValue);
                bbPanelBD2.updateDumpTime(newValue);
                msgPanel.publishDumpTimeWarning(dumpTimeSeconds, dumpTimeLabel, "Dump Time (s) [defaults]");
            }

            // Runs whether or not the input was accepted.
            updateSubbands();
        }
        
        public void actionPerformed(ActionEvent e) {
            update();
        }
        
        public void focusLost(FocusEvent e) {
            update();
        }
        
        public void focusGained(FocusEvent e) {
            dumpTimeInput.selectAll();
        }
    }
    
/***************** CODE TO HANDLE BASEBANDS, SUBBANDS, RETUNING, UPDATES, ETC. ****************/
    
    /**
     * Class BasebandPanel represents the panel/table which contains one row for each Correlator Subband. 
     */
    private class BasebandPanel
    extends JPanel
    implements BasebandDataRateListener, SbInputChangeListener
    {
        private static final long serialVersionUID = -1;

        private String name;
        /**
         * Every construction in this class passes the enclosing panel here, so calls through
         * client and through SpectralLinePanel.this reach the same object.
         */
        private SpectralLinePanel client;
        private JLabel bbDataRateLabel;
        /**
         * Latest total from this table model; updateTotalDataRate sums it only while this pair is
         * in use.
         */
        private DataRate dataRate;
        private RationalTextField bbRangeDisplay;
        private RationalTextField dataRateDisplay;
        private SubbandTableModel subbandTableModel;
        /**
         * Kept so setSubbandFiltering can switch its allowFiltering flag directly.
         */
        private SubbandRowFilter subbandRowFilter;
        /**
         * Inactive panels ignore fill requests and report neither subbands nor an excess, so only
         * the pairs in use count toward those checks.
         */
        private boolean isActive;
    
        public BasebandPanel(WidarBaseband bb, SpectralLinePanel slp, String name) {
            this.client = slp;
            this.isActive = true;
            // The range shown at construction; retune rewrites it after each tuning.
            bbRangeDisplay = new RationalTextField(bb.getProxiedRange().toString());
            bbRangeDisplay.setEnabled(false);
            GOST.constrainHeight(bbRangeDisplay);
            
            dataRate = new DataRate();
            dataRateDisplay = new RationalTextField();
            dataRateDisplay.setEnabled(false);
            GOST.constrainHeight(dataRateDisplay);
            
            JLabel freqLabel = new JLabel("Range");
            bbDataRateLabel = new JLabel("Data Rate");
            bbDataRateLabel.setName(name + "sbDataRate");
            bbDataRateLabel.setPreferredSize(freqLabel.getPreferredSize());

            // The model gets the shared template, the current dumpTimeSeconds and this panel
            // twice, since it implements both listener interfaces, so table changes come back
            // through newBasebandDataRate and sbInputsUpdated.
            subbandTableModel = new SubbandTableModel(widar, bb, subbandTemplate, dumpTimeSeconds, this, this, client);
            JTable table = subbandTableModel.makeTable(true);
            // The cast relies on makeTable installing a TableRowSorter whose filter is a
            // SubbandRowFilter.
            subbandRowFilter = (SubbandRowFilter)((TableRowSorter)table.getRowSorter()).getRowFilter();
     
            // Surround the Table with the rest of the panel:
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            Component[][] c = {
                {freqLabel, bbRangeDisplay, bbDataRateLabel, dataRateDisplay}
            };
            JPanel topPanel = GOST.layoutAsGroup(c, 
                    new GroupLayout.Alignment[]{
                        GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING,
                        GroupLayout.Alignment.TRAILING, GroupLayout.Alignment.LEADING});
            JPanel sbPanel = new JPanel();
            sbPanel.setLayout(new BoxLayout(sbPanel, BoxLayout.PAGE_AXIS));
            // The table is not in a JScrollPane, so its header must be added by hand to appear.
            sbPanel.add(table.getTableHeader());
            sbPanel.add(table);
            
            this.add(topPanel);
            this.add(Box.createRigidArea(new Dimension(0, 5)));
            this.add(sbPanel);
                     
            // Gives a title such as "3-bit Baseband A1/C1", fixed by the quantization at
            // construction.
            GOST.addBorder(this, ""+bb.getInitialQuantization()+"-bit Baseband " + bb.getName());
            setVisible(true);
        }
    
        /**
         * Only the flag flips; the table keeps its rows, and reactivate refreshes the model when
         * the pair comes back into use.
         */
        void deactivate() {
            isActive = false;
        }
    
        void reactivate() {
            isActive = true;
            subbandTableModel.refresh();
        }
        
        /**
         * Clears even an inactive panel, unlike fillSubbands, which skips it.
         */
        void removeAllSubbands() {
            subbandTableModel.clear();
        }
        
        /**
         * The requested count comes from the menu: 8, 16 or 32.
         */
        void fillSubbands(int subbandCount) {
            if (isActive) {
                subbandTableModel.fill(subbandCount);
            }
        }
        
        boolean hasSubbands() {
            return isActive && subbandTableModel.hasSubbands();
        }
        
        boolean hasTooManySubbands() {
            return isActive && subbandTableModel.subbandCount() > 16;
        }

        void setSubbandFiltering(boolean filteringOn) {
            // Each of the six calls sets the same minimizeHeight and repacks, so a filtering
            // change repacks once per panel.
            subbandRowFilter.allowFiltering = filteringOn;
            subbandTableModel.updateWholeTable();
            // We, BasebandPanel, just set filtering on (or off). We *also* need to update 
            // the SpectralLinePanel height (which is where parentFrame.pack comes in):
            client.minimizeHeight = filteringOn;
            client.updateHeight();
        }
        
        void updateSubbands(JLabel label) {
            subbandTableModel.updateWholeTable();
        }
        
        /**
         * Writes the enclosing panel's dumpTimeSeconds, then republishes this panel's rate and
         * inputs; each of the six calls from DumpTimeListener therefore recomputes the totals and
         * board usage again.
         */
        void updateDumpTime(double newValue) {
            dumpTimeSeconds = newValue;
            subbandTableModel.updateDumpTime(newValue);
            newBasebandDataRate(subbandTableModel.getTotalDataRate());
            sbInputsUpdated();
        }
    
        @Override
        public void newBasebandDataRate(DataRate newRate) {
            // Stored before updateTotalDataRate runs, so the sum includes this panel's new rate.
            this.dataRate = newRate;
            this.dataRateDisplay.setText(WidebandPanel.dataRate2Text(dataRate));
            client.updateTotalDataRate(); // tell the client that he needs to update his DataRate total
        }
        
        @Override
        public void sbInputsUpdated() {
            client.updateBlbpUsage();
            // The recirculation warnings are queued on the event thread so they run after the
            // current update finishes. Each is evaluated when it runs, not when it is queued.
            // One warning per label: RSRO, when found, outranks shared risk.
            SwingUtilities.invokeLater(()-> msgPanel.publishRecircWarning(client.checkACRecircRSRORisk() == CfgType.RSRO ? CfgType.RSRO : client.checkACRecircSharedRisk(), bbLabelAC));
            SwingUtilities.invokeLater(()-> msgPanel.publishRecircWarning(client.checkBDRecircRSRORisk() == CfgType.RSRO ? CfgType.RSRO : client.checkBDRecircSharedRisk(), bbLabelBD));
            // All six tables refresh first; then the rate is read again and republished, which
            // also recomputes the overall total.
            SpectralLinePanel.this.updateSubbands(); //refresh correlation products
            newBasebandDataRate(subbandTableModel.getTotalDataRate()); //refresh getTotalDataRate
        }
    }
    /***************************************************************************************************************************************/
    
    
    /**
     * Shows the number of baseline board pairs owned, and the channels x polarization products they provide.
     */
    private void updateBlbpUsage() {
        // Board pairs owned in the backend's pool, shown against 64. Each pair counts 256
        // channel-polarization products, so 64 pairs give the 16384 ceiling; for example 10 owned
        // shows "10 of 64" and "2560 of 16384".
        int used = widar.getBaselineBoardPool().getBlbpsOwned();
        blbpDisplay.setText(Integer.toString(used) + " of 64");
        int chPpUsed = 256 * used;
        totChDisplay.setText(Integer.toString(chPpUsed) + " of 16384");
    }
    
    private void updateTotalDataRate() {
        // Sums only the panels in use under the current buttons; for example A/C 3-bit with B/D
        // 8-bit adds A1/C1, A2/C2 and B0/D0, ignoring the rates left in inactive panels.
        DataRate rate = new DataRate();
        if (bbButtonAC8.isSelected()) {
            rate.add(bbPanelAC0.dataRate);
        } else {
            rate.add(bbPanelAC1.dataRate);
            rate.add(bbPanelAC2.dataRate);
        }
        if (bbButtonBD8.isSelected()) {
            rate.add(bbPanelBD0.dataRate);
        } else {
            rate.add(bbPanelBD1.dataRate);
            rate.add(bbPanelBD2.dataRate);
        }
        
        // Ensure that we haven't exceeded data rate threshold
        msgPanel.publishDataRateWarning(rate, dataRateLabel, "Total Data Rate [limits]");
        
        // Tables refresh before the total is written to its display.
        updateSubbands();
        
        dataRateDisplay.setText(WidebandPanel.dataRate2Text(rate));
    }
    
    /**
     * @return CfgType.SHARED_RISK if any active A/C subband has a recirculation factor of at least
     *         MAX_RECIRCULATION_GENERAL_OBSERVING, otherwise CfgType.STANDARD
     */
    private CfgType checkACRecircSharedRisk() {
        CfgType currCfg = CfgType.STANDARD;
        
        if (bbButtonAC8.isSelected()) {
            currCfg = checkSbRecircSharedRisk(bbPanelAC0, currCfg);
        } else {
            // The same result is threaded through, so once A1/C1 yields SHARED_RISK the A2/C2 scan
            // stops before its first row.
            currCfg = checkSbRecircSharedRisk(bbPanelAC1, currCfg);
            currCfg = checkSbRecircSharedRisk(bbPanelAC2, currCfg);
        }
        
        return currCfg;
    }
    
    /**
     * Same as the A/C check, over the B/D panels chosen by the B/D buttons.
     */
    private CfgType checkBDRecircSharedRisk() {
        CfgType currCfg = CfgType.STANDARD;
        
        if (bbButtonBD8.isSelected()) {
            currCfg = checkSbRecircSharedRisk(bbPanelBD0, currCfg);
        } else {
            currCfg = checkSbRecircSharedRisk(bbPanelBD1, currCfg);
            currCfg = checkSbRecircSharedRisk(bbPanelBD2, currCfg);
        }
        
        return currCfg;
    }
    /***************************************************************************************************************************************************************/
    
    /**
     * @return CfgType.RSRO if any active A/C subband has a recirculation factor above
     *         RECIRCULATION_RSRO_RISK_THRESHOLD, otherwise CfgType.STANDARD
     */
    private CfgType checkACRecircRSRORisk() {
        CfgType rsroCfg = CfgType.STANDARD;
        
        if (bbButtonAC8.isSelected()) {
            rsroCfg = checkSbRecircRSRORisk(bbPanelAC0, rsroCfg);
        } else {
            rsroCfg = checkSbRecircRSRORisk(bbPanelAC1, rsroCfg);
            rsroCfg = checkSbRecircRSRORisk(bbPanelAC2, rsroCfg);
        }
        return rsroCfg;
    }
    
    private CfgType checkBDRecircRSRORisk() {
        CfgType rsroCfg = CfgType.STANDARD;
        
        if (bbButtonBD8.isSelected()) {
            rsroCfg = checkSbRecircRSRORisk(bbPanelBD0, rsroCfg);
        } else {
            rsroCfg = checkSbRecircRSRORisk(bbPanelBD1, rsroCfg);
            rsroCfg = checkSbRecircRSRORisk(bbPanelBD2, rsroCfg);
        }
        return rsroCfg;
    }
    /***************************************************************************************************************************************************************/
    
    
    private CfgType checkSbRecircSharedRisk(BasebandPanel bbPan, CfgType currCfg) {
        // Scans rows until SHARED_RISK is found, skipping rows with no subband and checking only
        // the first product group. An incoming SHARED_RISK comes back without a scan, and an empty
        // table returns currCfg unchanged.
        int numRows = bbPan.subbandTableModel.getRowCount();
         for (int i = 0; i < numRows && currCfg != CfgType.SHARED_RISK; i++) {
            WidarSubband sb = bbPan.subbandTableModel.getSubband(i);
            if (sb != null) {
                WidarCorrelationProductGroup prodGrp = sb.getCorrelationProductGroups().get(0);
                if (prodGrp != null 
                      && prodGrp.getIntegrationTime().getRecirculationFactor() >= MAX_RECIRCULATION_GENERAL_OBSERVING )
                {
                    currCfg = CfgType.SHARED_RISK;
                }
            }
        }
        return currCfg;
    }
    
    /**
     * Same scan as the shared-risk one but with a strict >, so a factor of 64 stays STANDARD here
     * while it is SHARED_RISK there.
     */
    private CfgType checkSbRecircRSRORisk(BasebandPanel bbPan, CfgType currCfg) {
        int numRows = bbPan.subbandTableModel.getRowCount();
         for (int i = 0; i < numRows && currCfg != CfgType.RSRO; i++) {
            WidarSubband sb = bbPan.subbandTableModel.getSubband(i);
            if (sb != null) {
                WidarCorrelationProductGroup prodGrp = sb.getCorrelationProductGroups().get(0);
                if (prodGrp != null 
                      && prodGrp.getIntegrationTime().getRecirculationFactor() > RECIRCULATION_RSRO_RISK_THRESHOLD )
                {
                    currCfg = CfgType.RSRO;
                }
            }
        }
        return currCfg;
    }
    
    
    /****************************************************************************************************************************************************************
     * Harmonize GOST ButtonGroups, BasebandPanels, menu entries for 3-bit vs 8-bit selection.
     * @param acIs3Bit  whether the A/C basebands are 3-bit
     * @param bdIs3Bit  whether the B/D basebands are 3-bit
     ****************************************************************************************************************************************************************/
    private void respondToQuantChange(boolean acIs3Bit, boolean bdIs3Bit) {
        
        // Panel placement and the show-both reset come first, so visibility is settled before the
        // heights are computed at the end.
        updateDummyAndBD0Panels(acIs3Bit, bdIs3Bit);
        forceShowBoth();
        
        // getCenterFreqs reads the radio buttons, which already show the new selection when this
        // runs.
        retune();
        
        // Harmonize the BasebandPanels, activating only those in use:
       if (acIs3Bit) {
            // 3-bit uses the X1 and X2 panels and 8-bit uses the X0 panel; reactivating refreshes
            // a panel's table model, while deactivating leaves its rows in place.
            bbPanelAC0.deactivate();
            bbPanelAC1.reactivate();
            bbPanelAC2.reactivate();
        } else {
            bbPanelAC0.reactivate();
            bbPanelAC1.deactivate();
            bbPanelAC2.deactivate();
        }
        if (bdIs3Bit) {
            bbPanelBD0.deactivate();
            bbPanelBD1.reactivate();
            bbPanelBD2.reactivate();
        } else {
            bbPanelBD0.reactivate();
            bbPanelBD1.deactivate();
            bbPanelBD2.deactivate();
        }
        emptyRowsAction.setEmptyRowsVisible(!acIs3Bit ^ bdIs3Bit); // hide empty rows if one is 8-bit and other is 3-bit

        // Harmonize the menu actions:
        updateSubbandMenuActions(acIs3Bit, bdIs3Bit);

        updateSubbands(); // with the change of quantization, we need to update the disabled flag
        updateTotalDataRate();
        updateBlbpUsage();
        remindUserAboutHiddenSubbands();
        updateHeight();
        
        // Now, publish whether the current Receiver and "3-bit vs 8-bit" selections are compatible.
        msgPanel.publish3BitReceiverWarning(selectedReceiverBand, acIs3Bit, bdIs3Bit, receiverLabel, RECEIVER_LABEL_TEXT);
        
        // Warn the user if P-band or 4-band is chosen:
        msgPanel.publishPBandReceiverWarning(selectedReceiverBand.equals(ReceiverBand.EVLA_P), receiverLabel, RECEIVER_LABEL_TEXT);
        msgPanel.publish4BandReceiverWarning(selectedReceiverBand.equals(ReceiverBand.EVLA_4), receiverLabel, RECEIVER_LABEL_TEXT);
        // Mixed 3-bit and 8-bit sampling is shared risk. It is marked on the receiver label, whose
        // text only this method sets, so a later retune does not clear the marker.
        msgPanel.publishMixedQuantWarning(acIs3Bit != bdIs3Bit, receiverLabel, RECEIVER_LABEL_TEXT);
        // Only active basebands count towards the subband limit, and which are active changes here.
        publishTooManySubbandsWarning();
    }
    
    /**
     * Per-pair clear and fill entries are enabled only for panels active under the current
     * quantization. The "All" entries are not touched here: fill skips inactive panels on its own,
     * but clear does not.
     */
    private void updateSubbandMenuActions(boolean acIs3Bit, boolean bdIs3Bit) {
        subbandMenu.clearA0C0.setEnabled( ! acIs3Bit);
        subbandMenu.clearA1C1.setEnabled(  acIs3Bit);
        subbandMenu.clearA2C2.setEnabled(  acIs3Bit);
        subbandMenu.clearB0D0.setEnabled( ! bdIs3Bit);
        subbandMenu.clearB1D1.setEnabled(  bdIs3Bit);
        subbandMenu.clearB2D2.setEnabled(  bdIs3Bit);
        
        subbandMenu.fillA0C0_8.setEnabled( ! acIs3Bit);
        subbandMenu.fillA1C1_8.setEnabled(  acIs3Bit);
        subbandMenu.fillA2C2_8.setEnabled(  acIs3Bit);
        subbandMenu.fillB0D0_8.setEnabled( ! bdIs3Bit);
        subbandMenu.fillB1D1_8.setEnabled(  bdIs3Bit);
        subbandMenu.fillB2D2_8.setEnabled(  bdIs3Bit);
        
        subbandMenu.fillA0C0_16.setEnabled( ! acIs3Bit);
        subbandMenu.fillA1C1_16.setEnabled(  acIs3Bit);
        subbandMenu.fillA2C2_16.setEnabled(  acIs3Bit);
        subbandMenu.fillB0D0_16.setEnabled( ! bdIs3Bit);
        subbandMenu.fillB1D1_16.setEnabled(  bdIs3Bit);
        subbandMenu.fillB2D2_16.setEnabled(  bdIs3Bit);
        
        subbandMenu.fillA0C0_32.setEnabled( ! acIs3Bit);
        subbandMenu.fillA1C1_32.setEnabled(  acIs3Bit);
        subbandMenu.fillA2C2_32.setEnabled(  acIs3Bit);
        subbandMenu.fillB0D0_32.setEnabled( ! bdIs3Bit);
        subbandMenu.fillB1D1_32.setEnabled(  bdIs3Bit);
        subbandMenu.fillB2D2_32.setEnabled(  bdIs3Bit);
    }
    
    /**
     * Moves the B0/D0 panel to the top row when both sides are 8-bit, and shows
     * the Dummy panels that stand in for a missing 8-bit panel.
     */
    private void updateDummyAndBD0Panels(boolean acIs3Bit, boolean bdIs3Bit) {

        boolean isPure8Bit = ( ! acIs3Bit) && ( ! bdIs3Bit);
        if (isPure8Bit) {
            // With both sides 8-bit, B0/D0 joins A0/C0 at the end of the top row, leaving only
            // hidden panels in the bottom row. The parent checks make repeated calls harmless.
            if (bbPanelBD0.getParent() != bbPanelTop) {
                bbPanelBottom.remove(bbPanelBD0);
                bbPanelTop.add(bbPanelBD0);
            }
        } else {
            if (bbPanelBD0.getParent() != bbPanelBottom) {
                bbPanelTop.remove(bbPanelBD0);
                // Index 0 puts it back at the front of the bottom row, ahead of the leading strut.
                bbPanelBottom.add(bbPanelBD0, 0);
            }
        }
        
        // show a Dummy Panel only when one side is 8-bit and the other is 3-bit:
        bbPanelDummyAC.setVisible(bdIs3Bit && ! acIs3Bit);
        bbPanelDummyBD.setVisible(acIs3Bit && ! bdIs3Bit);
    }
    

    private void retune() {
        /*
         * Tune the Frontend, when frequency inputs or quantization change:
         */
        Frequency ac0;
        Frequency ac1;
        Frequency ac2;
        Frequency bd0;
        Frequency bd1;
        Frequency bd2;
        int s;
        boolean success = true;
    
        try {
            // The current band is configured first. Any exception from here to the end of the loop
            // marks the tuning failed instead of escaping.
            antElec.configureFor(selectedReceiverBand);
        
            Map<String,Frequency> f = getCenterFreqs();
            ac0 = f.get("A0/C0");
            ac1 = f.get("A1/C1");
            ac2 = f.get("A2/C2");
            bd0 = f.get("B0/D0");
            bd1 = f.get("B1/D1");
            bd2 = f.get("B2/D2");
            // The map size encodes the quantization mix: 2 for both 8-bit, 4 for both 3-bit, 3 for
            // mixed. For example, receiver C with both sides 8-bit gives {A0/C0: 6.5 GHz, B0/D0:
            // 5.5 GHz} and calls tuneTo(ac0, bd0).
            s = f.size();
            if (s == 2) {
                antElec.tuneTo(ac0, bd0);
            } else if (s == 4) {
                antElec.tuneTo(ac1, ac2, bd1, bd2);
            } else { // s == 3
                // In the mixed case the 3-bit pair's centers come first and the 8-bit center last;
                // the trailing boolean is true when A/C is the 8-bit side.
                if (bbButtonAC8.isSelected()) {
                    // AC=8bit means A1 and A2 are null:
                    antElec.tuneTo(bd1, bd2, ac0, true);
                } else {
                    // BD=8bit means B1 and B2 are null:
                    antElec.tuneTo(ac1, ac2, bd0, false);
                }
            }
            // Each baseband the backend lists gets its normalized range written to its panel.
            // success stays true only if every listed center equals the requested frequency, and a
            // name outside the switch changes nothing.
            for (CorrelatorBaseband bb : widar.getBasebands()) {
                FrequencyRange bbRange = bb.getProxiedRange().normalize();
                Frequency bbCenter =  bbRange.getCenterFrequency();
                String freqText = bbRange.toString();
                switch (bb.getName()) {
                    case "A0/C0": 
                        bbPanelAC0.bbRangeDisplay.setText(freqText);
                        success &= bbCenter.equals(ac0); 
                        break;
                    case "A1/C1": 
                        bbPanelAC1.bbRangeDisplay.setText(freqText); 
                        success &= bbCenter.equals(ac1); 
                        break;
                    case "A2/C2": 
                        bbPanelAC2.bbRangeDisplay.setText(freqText); 
                        success &= bbCenter.equals(ac2); 
                        break;
                    case "B0/D0": 
                        bbPanelBD0.bbRangeDisplay.setText(freqText); 
                        success &= bbCenter.equals(bd0); 
                        break;
                    case "B1/D1": 
                        bbPanelBD1.bbRangeDisplay.setText(freqText); 
                        success &= bbCenter.equals(bd1); 
                        break;
                    case "B2/D2": 
                        bbPanelBD2.bbRangeDisplay.setText(freqText); 
                        success &= bbCenter.equals(bd2); 
                        break;
                }
            }
        } catch (Exception ex) {
            success = false;
        }
        
        // Publish whether the tuning succeeded:
        if (bbLabelAC != null) {
            // Both labels get the same result; the null checks cover calls made before the labels
            // exist.
            msgPanel.publishTuningProblem(success, bbLabelAC, BB_CTR_LABEL_TEXT_AC);
        }
        if (bbLabelBD != null) {
            msgPanel.publishTuningProblem(success, bbLabelBD, BB_CTR_LABEL_TEXT_BD);
        }    
    }
    
    private Map<String,Frequency> getCenterFreqs() {
        // The *01 fields feed X0 or X1 depending on quantization, and the *2 fields are read only
        // for a 3-bit side; every text is parsed as GHz.
        HashMap<String,Frequency> m = new HashMap<>();
        boolean bdIs3Bit = bbButtonBD3.isSelected();
        if (bbButtonAC3.isSelected()) {
            if (bdIs3Bit) {
                m.put("A1/C1", Frequency.parse(bbCenterInputAC01.getText(),FrequencyUnits.GIGAHERTZ));
                m.put("A2/C2", Frequency.parse(bbCenterInputAC2.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B1/D1", Frequency.parse(bbCenterInputBD01.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B2/D2", Frequency.parse(bbCenterInputBD2.getText(), FrequencyUnits.GIGAHERTZ));
            } else {
                m.put("A1/C1", Frequency.parse(bbCenterInputAC01.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("A2/C2", Frequency.parse(bbCenterInputAC2.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B0/D0", Frequency.parse(bbCenterInputBD01.getText(), FrequencyUnits.GIGAHERTZ));
            }
        } else {
            if (bdIs3Bit) {
                m.put("A0/C0", Frequency.parse(bbCenterInputAC01.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B1/D1", Frequency.parse(bbCenterInputBD01.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B2/D2", Frequency.parse(bbCenterInputBD2.getText(), FrequencyUnits.GIGAHERTZ));
            } else {
                m.put("A0/C0", Frequency.parse(bbCenterInputAC01.getText(), FrequencyUnits.GIGAHERTZ));
                m.put("B0/D0", Frequency.parse(bbCenterInputBD01.getText(), FrequencyUnits.GIGAHERTZ));
            }
        }
        return m;
    }

    
    /**
     * Refreshes all six tables, active or not; nearly every change calls this, including
     * updateTotalDataRate.
     */
    private void updateSubbands() {
        bbPanelAC0.updateSubbands(bbLabelAC);
        bbPanelAC1.updateSubbands(bbLabelAC);
        bbPanelAC2.updateSubbands(bbLabelAC);
        
        bbPanelBD0.updateSubbands(bbLabelBD);
        bbPanelBD1.updateSubbands(bbLabelBD);
        bbPanelBD2.updateSubbands(bbLabelBD);
    }
     
    
    
    /******************************** Subband Menu & Actions ********************************/
    class SubbandMenu extends JMenu {
        static final long serialVersionUID = -1;
        
        // Everything clear-able:
        private ClearSubbandsAction clearAll, clearAllAC, clearAllBD;
        private ClearSubbandsAction clearA0C0, clearA1C1, clearA2C2;
        private ClearSubbandsAction clearB0D0, clearB1D1, clearB2D2;
        
        // Everything fillable:
        private FillSubbandsAction fillAll_32, fillAllAC_32, fillAllBD_32;
        private FillSubbandsAction fillA0C0_32, fillA1C1_32, fillA2C2_32;
        private FillSubbandsAction fillB0D0_32, fillB1D1_32, fillB2D2_32;
        
        private FillSubbandsAction fillAll_16, fillAllAC_16, fillAllBD_16;
        private FillSubbandsAction fillA0C0_16, fillA1C1_16, fillA2C2_16;
        private FillSubbandsAction fillB0D0_16, fillB1D1_16, fillB2D2_16;
        
        private FillSubbandsAction fillAll_8, fillAllAC_8, fillAllBD_8;
        private FillSubbandsAction fillA0C0_8, fillA1C1_8, fillA2C2_8;
        private FillSubbandsAction fillB0D0_8, fillB1D1_8, fillB2D2_8;
        
        // Dialog for editing the template used for new Subbands:
        private JDialog subbandTemplateDialog;
        
        /**
         * The call order sets the menu order: Template item, Clear, then Fill 8, 16 and 32.
         */
        SubbandMenu() {
            super("Subbands");
            setMnemonic(KeyEvent.VK_S);

            makeSubbandTemplateItem();
            
            makeClearMenu();
            makeFillMenu_8();
            makeFillMenu_16();
            makeFillMenu_32();
        }
        
        private void makeSubbandTemplateItem() {
            JMenuItem menuItem = new JMenuItem("Template...");
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is built once, on first use, and reused after that; it is modal,
                    // so setVisible blocks until it is closed.
                    if (subbandTemplateDialog == null) {
                       makeSubbandTemplateDialog();
                    }
                    subbandTemplateDialog.setVisible(true);
                }
            });
            add(menuItem);        
        }
        
        private void makeSubbandTemplateDialog() {
            // A single-row table over subbandTemplate, the same object every BasebandPanel's model
            // received.
            SubbandTableModel tableModel = new SubbandTableModel(subbandTemplate);
            JTable table = tableModel.makeTable(false);
            JScrollPane scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            
            // Next, make the table height just right:
            int w = table.getPreferredScrollableViewportSize().width;
            // The viewport is one row high, so the dialog packs to the template row without
            // scrollbars.
            int h = table.getRowHeight(0); // one row
            table.setPreferredScrollableViewportSize(new Dimension(w, h));

            JFrame dialogOwner = parentFrame;
            subbandTemplateDialog = new JDialog(dialogOwner, "Template for New Subbands", true);
            subbandTemplateDialog.getContentPane().add(scroll);
            subbandTemplateDialog.pack();
            // Placed 50 pixels right of and below the frame's corner.
            subbandTemplateDialog.setLocation(dialogOwner.getLocation().x + 50, dialogOwner.getLocation().y + 50);
        }
        
        private void makeClearMenu() {
            /*
             * make the "clear" menu:
             */
            clearAll = new ClearSubbandsAction("All", bbPanelAC0, bbPanelAC1, bbPanelAC2, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            clearAllAC = new ClearSubbandsAction("All A/C", bbPanelAC0, bbPanelAC1, bbPanelAC2);
            clearAllBD = new ClearSubbandsAction("All B/D", bbPanelBD0, bbPanelBD1, bbPanelBD2);
            
            clearA0C0 = new ClearSubbandsAction("A0/C0", bbPanelAC0);
            clearA1C1 = new ClearSubbandsAction("A1/C1", bbPanelAC1);
            clearA2C2 = new ClearSubbandsAction("A2/C2", bbPanelAC2);
            clearB0D0 = new ClearSubbandsAction("B0/D0", bbPanelBD0);
            clearB1D1 = new ClearSubbandsAction("B1/D1", bbPanelBD1);
            clearB2D2 = new ClearSubbandsAction("B2/D2", bbPanelBD2);

            JMenu clear = new JMenu("Clear");
            clear.add(new JMenuItem(clearAll));
            clear.add(new JMenuItem(clearAllAC));
            clear.add(new JMenuItem(clearAllBD));
            clear.add(new JMenuItem(clearA0C0));
            clear.add(new JMenuItem(clearA1C1));
            clear.add(new JMenuItem(clearA2C2));
            clear.add(new JMenuItem(clearB0D0));
            clear.add(new JMenuItem(clearB1D1));
            clear.add(new JMenuItem(clearB2D2));
            
            add(clear);
        }
        
        private void makeFillMenu_8() {
            /*
             * make the "fill 8 subbands" menu
             */
            int subbandCount = 8;
            // Although the "All" actions list all six panels, fillSubbands skips inactive ones;
            // for example, with A/C 3-bit, "All A/C" fills A1/C1 and A2/C2 with 8 each and leaves
            // A0/C0 alone.
            fillAll_8 = new FillSubbandsAction("All", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            fillAllAC_8 = new FillSubbandsAction("All A/C", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2);
            fillAllBD_8 = new FillSubbandsAction("All B/D", subbandCount, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            
            fillA0C0_8 = new FillSubbandsAction("A0/C0", subbandCount, bbPanelAC0);
            fillA1C1_8 = new FillSubbandsAction("A1/C1", subbandCount, bbPanelAC1);
            fillA2C2_8 = new FillSubbandsAction("A2/C2", subbandCount, bbPanelAC2);
            fillB0D0_8 = new FillSubbandsAction("B0/D0", subbandCount, bbPanelBD0);
            fillB1D1_8 = new FillSubbandsAction("B1/D1", subbandCount, bbPanelBD1);
            fillB2D2_8 = new FillSubbandsAction("B2/D2", subbandCount, bbPanelBD2);

            JMenu fill = new JMenu("Fill " + subbandCount + " subbands");
            fill.add(new JMenuItem(fillAll_8));
            fill.add(new JMenuItem(fillAllAC_8));
            fill.add(new JMenuItem(fillAllBD_8));
            fill.add(new JMenuItem(fillA0C0_8));
            fill.add(new JMenuItem(fillA1C1_8));
            fill.add(new JMenuItem(fillA2C2_8));
            fill.add(new JMenuItem(fillB0D0_8));
            fill.add(new JMenuItem(fillB1D1_8));
            fill.add(new JMenuItem(fillB2D2_8));
            
            add(fill);            
        }

        private void makeFillMenu_16() {
            /*
             * make the "fill 16 subbands" menu
             */
            int subbandCount = 16;
            // Same set of actions as the 8-subband menu, with 16 per panel.
            fillAll_16 = new FillSubbandsAction("All", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            fillAllAC_16 = new FillSubbandsAction("All A/C", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2);
            fillAllBD_16 = new FillSubbandsAction("All B/D", subbandCount, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            
            fillA0C0_16 = new FillSubbandsAction("A0/C0", subbandCount, bbPanelAC0);
            fillA1C1_16 = new FillSubbandsAction("A1/C1", subbandCount, bbPanelAC1);
            fillA2C2_16 = new FillSubbandsAction("A2/C2", subbandCount, bbPanelAC2);
            fillB0D0_16 = new FillSubbandsAction("B0/D0", subbandCount, bbPanelBD0);
            fillB1D1_16 = new FillSubbandsAction("B1/D1", subbandCount, bbPanelBD1);
            fillB2D2_16 = new FillSubbandsAction("B2/D2", subbandCount, bbPanelBD2);

            JMenu fill = new JMenu("Fill " + subbandCount + " subbands");
            fill.add(new JMenuItem(fillAll_16));
            fill.add(new JMenuItem(fillAllAC_16));
            fill.add(new JMenuItem(fillAllBD_16));
            fill.add(new JMenuItem(fillA0C0_16));
            fill.add(new JMenuItem(fillA1C1_16));
            fill.add(new JMenuItem(fillA2C2_16));
            fill.add(new JMenuItem(fillB0D0_16));
            fill.add(new JMenuItem(fillB1D1_16));
            fill.add(new JMenuItem(fillB2D2_16));
            
            add(fill);            
        }
        
        private void makeFillMenu_32() {
            /*
             * make the "fill 32 subbands" menu
             */
            int subbandCount = 32;
            // Same set of actions as the 8-subband menu, with 32 per panel.
            fillAll_32 = new FillSubbandsAction("All", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            fillAllAC_32 = new FillSubbandsAction("All A/C", subbandCount, bbPanelAC0, bbPanelAC1, bbPanelAC2);
            fillAllBD_32 = new FillSubbandsAction("All B/D", subbandCount, bbPanelBD0, bbPanelBD1, bbPanelBD2);
            
            fillA0C0_32 = new FillSubbandsAction("A0/C0", subbandCount, bbPanelAC0);
            fillA1C1_32 = new FillSubbandsAction("A1/C1", subbandCount, bbPanelAC1);
            fillA2C2_32 = new FillSubbandsAction("A2/C2", subbandCount, bbPanelAC2);
            fillB0D0_32 = new FillSubbandsAction("B0/D0", subbandCount, bbPanelBD0);
            fillB1D1_32 = new FillSubbandsAction("B1/D1", subbandCount, bbPanelBD1);
            fillB2D2_32 = new FillSubbandsAction("B2/D2", subbandCount, bbPanelBD2);

            JMenu fill = new JMenu("Fill " + subbandCount + " subbands");
            fill.add(new JMenuItem(fillAll_32));
            fill.add(new JMenuItem(fillAllAC_32));
            fill.add(new JMenuItem(fillAllBD_32));
            fill.add(new JMenuItem(fillA0C0_32));
            fill.add(new JMenuItem(fillA1C1_32));
            fill.add(new JMenuItem(fillA2C2_32));
            fill.add(new JMenuItem(fillB0D0_32));
            fill.add(new JMenuItem(fillB1D1_32));
            fill.add(new JMenuItem(fillB2D2_32));
            
            add(fill);            
        }
    }
    
    /**
     * When initialized, this Action removes all the Subbands from the BasebandPanels supplied.
     */
    class ClearSubbandsAction extends AbstractAction {
        private final static long serialVersionUID = -1;

        private BasebandPanel[] basebands;
        
        ClearSubbandsAction(String name, BasebandPanel ... targets) {
            super(name);
            this.basebands = targets;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each listed panel is cleared, active or not.
            for (BasebandPanel bbp : basebands) {
                bbp.removeAllSubbands();
            }
            // Clearing may empty a hidden row, so the banner is re-evaluated.
            remindUserAboutHiddenSubbands();
        }
    }
    
    /**
     * When initialized, this Action fills the given number of Subbands in the BasebandPanels supplied.
     */
    class FillSubbandsAction extends AbstractAction {
        private final static long serialVersionUID = -1;

        private BasebandPanel[] basebands;
        private int subbandCount;
        
        FillSubbandsAction(String name, int subbandCount, BasebandPanel ... targets) {
            super(name);
            this.basebands = targets;
            this.subbandCount = subbandCount;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            for (BasebandPanel bbp : basebands) {
                // Inactive panels ignore this, so only pairs in use gain subbands.
                bbp.fillSubbands(subbandCount);
            }
            remindUserAboutHiddenSubbands();
        }
    }
    
    
    /**
     * When initialized, this Action causes certain BasebandPanels to be visible or not (depending on the constructor arguments).
     */
    class BbPanelHideShowAction extends AbstractAction {
        private final static long serialVersionUID = -1;

        private Component target1, target2;
        private boolean target1Visible, target2Visible;
        
        /***
         * 
         * @param name goes to the menu item
         * @param tgt1 is probably the A/C Baseband JPanel
         * @param tgt1Vis whether tgt1 is visible or not, when action is performed
         * @param tgt2 is, similarly, probably the B/D Baseband JPanel
         * @param tgt2Vis similar to tgt1Vis
         */
        BbPanelHideShowAction(String name, Component tgt1, boolean tgt1Vis, Component tgt2, boolean tgt2Vis) {
            putValue(Action.NAME, name);
            this.target1 = tgt1;
            this.target2 = tgt2;
            this.target1Visible = tgt1Vis;
            this.target2Visible = tgt2Vis;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the two row panels change; which baseband panels each row holds is set by
            // updateDummyAndBD0Panels, so with both sides 8-bit the top row holds both sides.
            target1.setVisible(target1Visible);
            target2.setVisible(target2Visible);
            remindUserAboutHiddenSubbands();
            updateHeight();
        }
    }
    
    /**
     * Hide or show empty rows in all the Basebands' subband tables
     */
    class EmptyRowsShowHideAction extends AbstractAction {
        private final static long serialVersionUID = -1;
        
        private static final String HIDE_MSG = "Hide Unused Subbands";
        private static final String SHOW_MSG = "Show Unused Subbands";
        
        /**
         * True while empty rows are filtered out; the menu text then offers to show them.
         */
        private boolean hide;
        
        EmptyRowsShowHideAction() {
            hide = false;
            putValue(Action.NAME, HIDE_MSG);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            toggleHidden();
        }
        
        /**
         * Shows or hides the empty rows; does nothing if they are already in the requested state.
         */
        public void setEmptyRowsVisible(boolean visible) {
            // Asking for the state already in place returns at once, so respondToQuantChange can
            // call this on every change without repeated repacks.
            if (hide == ! visible) {
                return;
            } else {                
                hide = ! visible;
                putValue(Action.NAME, hide ? SHOW_MSG : HIDE_MSG);
                // Filtering follows the hide flag on all six panels, active or not.
                bbPanelAC0.setSubbandFiltering(hide);
                bbPanelAC1.setSubbandFiltering(hide);
                bbPanelAC2.setSubbandFiltering(hide);
                bbPanelBD0.setSubbandFiltering(hide);
                bbPanelBD1.setSubbandFiltering(hide);
                bbPanelBD2.setSubbandFiltering(hide);
                remindUserAboutHiddenSubbands();
                updateHeight();
            }
        }
        
        public void toggleHidden() {
            setEmptyRowsVisible(hide); // "toggle" is not needed, just the opposite of what was visible(hide)
        }
    }

    /**
     * Shows the notification banner if a hidden baseband panel contains subbands.
     */
    private void remindUserAboutHiddenSubbands() {
        // A/C is checked first, and B/D only if A/C found nothing. A row counts only when hidden
        // with subbands in its active panels; for example, hiding B/D while B1/D1 holds subbands
        // shows the banner.
        boolean showMsg = false;
        if ( ! getBasebandPanelAC().isVisible()) {
            if (bbButtonAC8.isSelected()) {
                showMsg = bbPanelAC0.hasSubbands();
            } else {
                showMsg = bbPanelAC1.hasSubbands() || bbPanelAC2.hasSubbands();
            }
        }
        if ( ! showMsg) {
            if ( ! getBasebandPanelBD().isVisible()) {
                if (bbButtonBD8.isSelected()) {
                    showMsg = bbPanelBD0.hasSubbands();
                } else {
                    showMsg = bbPanelBD1.hasSubbands() || bbPanelBD2.hasSubbands();
                }
            }
        }
        hiddenSubbandsWarning.setVisible(showMsg);
    }
    
    /**
     * Because the SubbandTables each filter on and off (the *Visible* values)
     * the containing SpectralLinePanel (this) must be smart about its preferred height.
     */
    private void updateHeight() {
        // Unfiltered, the panel uses the recorded height, taking the 8-bit value when both sides
        // are 8-bit or a row is hidden. Filtered, it uses the minimum height so the panel shrinks
        // to its content.
        int h;
        if( ! minimizeHeight) {
            h = prefHeight3Bit;
            if (bbButtonAC8.isSelected() && bbButtonBD8.isSelected()) {
                h = prefHeight8Bit;
            } else if ( ! bbPanelTop.isVisible() || ! bbPanelBottom.isVisible()) {
                h = prefHeight8Bit;
            }
        } else {
            h = getMinimumSize().height;
        }
        setPreferredSize(new Dimension(prefWidth, h));
        // Repacking the frame applies the new preferred size to the window.
        parentFrame.pack();
    }

    private void forceShowBoth() {
         // With both sides 8-bit, all panels sit in the top row, so "only A/C" would still show
         // B0/D0 and "only B/D" would hide it. Both rows are therefore forced visible and those
         // two actions disabled; any other mix re-enables them.
         boolean acIs8Bit = bbButtonAC8.isSelected();
         boolean bdIs8Bit = bbButtonBD8.isSelected();
         boolean bothAre8Bit = acIs8Bit && bdIs8Bit;
         if(bothAre8Bit) {
             showAllBasebandsButton.doClick();
         }
         bbActionShowAC.setEnabled(!bothAre8Bit);
         bbActionShowBD.setEnabled(!bothAre8Bit);
   }
}
