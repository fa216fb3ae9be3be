/*
 * Builds and runs a Swing window that shows one of three input panels (wideband, spectral line,
 * subarray), each paired with its own MessagePanel. That MessagePanel's problem type drives the
 * configuration-type label, the Why? button and whether Save is enabled. main sets the UTC zone
 * and Nimbus look, then on the event dispatch thread the constructor loads gost.properties, builds
 * the components and lays them out, and run() shows the window. Switching panels swaps the content
 * pane's second item and re-packs. Save runs a timer-driven sequence in SaveAction: reveal
 * basebands, pack, pull the window on screen, wait, capture it with Robot, ask for a file and
 * write a PNG whose tEXt metadata is built through an XML tree.
 */
package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Main window of GOST.  Switches between the wideband, spectral line and
 * subarray panels and saves snapshots of itself as PNG images whose text
 * metadata describes the configuration shown.
 */
public class GOST implements Runnable
  {
  //----------------------------------------------------------------

  public JFrame          pgmFrame;
  /**
   * Shows the text of the current CfgType; changeCfgType(CfgType, GOST) is the only method here
   * that rewrites it.
   */
  public JLabel          cfgTypeDisplay;
  /**
   * Hidden while the type is STANDARD; clicking it shows the current panel's MessagePanel in a
   * dialog.
   */
  public JButton         whyButton;

  /**
   * Indexed by WIDEBAND, SPECTRAL_LINE and SUBARRAY; only the entry at currentPanel is in the
   * content pane at any time.
   */
  private JPanel[]        mainPanels;          // The GOST panels.
  /**
   * Same indexes as mainPanels; changeCfgType(CfgType, MessagePanel) compares by identity against
   * msgPanel[currentPanel].
   */
  private MessagePanel[]  msgPanel;            // Shown as a dialog.
  private JButton        snapshotButton;      // To save screen contents.

  /**
   * Read by SaveAction, to decide whether to explain first, and by makePngKeyValuePairs.
   */
  private CfgType        currCfgType  = CfgType.STANDARD;
  private      int       currentPanel;        // Index of the panel shown.
  /**
   * Set by loadPropertiesFile, which the constructor runs before makeInputPanels reads this flag.
   */
  private      boolean   spectralLineOnly;    // From gost.properties.
  /**
   * Set once in run() after the window is first shown, never below 924 pixels.
   */
  private      int       fullPgmHeight;       // Decides snapshot auto-expansion.

  /**
   * Name of the native PNG metadata format passed to setFromTree; it is also the root element of
   * the XML built below.
   */
  private static final String PNG_ELEM_NAME
    = "javax_imageio_png_1.0";
  /**
   * Together with TEXT_CHUNK_END, wraps the tEXtEntry elements from buildPngTextChunkXml.
   */
  private static final String TEXT_CHUNK_START
    = "<?xml version='1.0'?><" + PNG_ELEM_NAME + "><tEXt>";
  private static final String TEXT_CHUNK_END
    = "</tEXt></" + PNG_ELEM_NAME + ">";

  //----------------------------------------------------------------

  /** Values for currentPanel. */
  static final int WIDEBAND      = 0;
  static final int SPECTRAL_LINE = 1;
  static final int SUBARRAY      = 2;

  /** GUI field input colors */
  static final Color INPUT_FOREGROUND = Color.blue;

  //----------------------------------------------------------------

  private GOST()
    {
    // Order matters: properties first because makeInputPanels reads spectralLineOnly and the title
    // reads version.number, and components before layout because layout adds mainPanels and
    // snapshotButton.
    loadPropertiesFile();
    initComponents();
    layoutComponents();
    }

  private void initComponents()
    {
    // version.number may come from gost.properties, which loadPropertiesFile loads into the system
    // properties; it is empty when absent.
    pgmFrame = new JFrame("GOST " + System.getProperty("version.number", "")
                            + " (v1.0)");
    pgmFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // One message panel per main panel.
    msgPanel   = new MessagePanel[3];
    // Three message panels, matching the three entries of mainPanels.
    for (int i = 0; i < 3; i++)
      msgPanel[i] = new MessagePanel(this);
    // The message panels must exist first because each panel constructor is handed one.
    makeInputPanels();

    // The Save action captures the program's own frame.
    snapshotButton = new JButton(new SaveAction(pgmFrame));
    snapshotButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
    //----------------------------------------------------------------

    cfgTypeDisplay        = new JLabel(CfgType.STD_WITH_JUST.text);
    cfgTypeDisplay.setOpaque(true);
    cfgTypeDisplay.setBackground(Color.white);
    cfgTypeDisplay.setHorizontalAlignment(JLabel.CENTER);
    cfgTypeDisplay.setBorder(BorderFactory.createLoweredBevelBorder());
    // Pinning the maximum to the preferred size stops the label from stretching.
    cfgTypeDisplay.setMaximumSize(cfgTypeDisplay.getPreferredSize());

    whyButton             = new JButton("Why?");
    // Negative insets shrink the button's margins below the default.
    whyButton.setMargin(new Insets(-1, -5, -1, -6)); // top, left, bot, right
    whyButton.addActionListener(new WhyButtonListener());

    //----------------------------------------------------------------
    pgmFrame.setJMenuBar(new MenuBar(this));
    }

  private void layoutComponents()
    {
    // Content pane order is gap, main panel, gap, Save button, gap, glue; switchToPanel relies on
    // the main panel being item 1.
    Container cp = pgmFrame.getContentPane();
    cp.setLayout(new BoxLayout(cp, BoxLayout.PAGE_AXIS));
    cp.add(Box.createRigidArea(new Dimension(0, 8)));
    cp.add(mainPanels[currentPanel]); // Add WIDEBAND or SPECTRAL_LINE or SUBARRAY panel
    cp.add(Box.createRigidArea(new Dimension(0, 8)));
    cp.add(snapshotButton);
    cp.add(Box.createRigidArea(new Dimension(0, 8)));
    cp.add(Box.createVerticalGlue());
    }

  @Override
  public void run()
    {
    // Remember the full window height; SaveAction uses it to decide
    //   whether a snapshot may expand the window.
    changeCfgType(CfgType.STANDARD, this);
    sizeAndPlaceWindow(0);
    pgmFrame.setVisible(true);
    // Example: a packed height of 880 gives 924, a height of 1000 gives 1000.
    fullPgmHeight = Math.max(pgmFrame.getSize().height, 924);
    // A screen shorter than the full window gets the empty-rows action and the short-screen
    // message.
    if (fullPgmHeight > Toolkit.getDefaultToolkit().getScreenSize().height)
      tellUserScreenTooShort();
    }

  /**
   * Packs the window and centers it horizontally on the screen.
   * A negative y keeps the current vertical position.
   */
  public void sizeAndPlaceWindow(int y)
    {
    pgmFrame.pack();
    // Example: screen width 1920 and frame width 1000 give x = 460; a frame wider than the screen
    // gets a negative x.
    int width   = pgmFrame.getWidth();
    int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    int x       = (screenWidth - width) / 2;
    // run() passes 0 to place the window at the top; switchToPanel passes -1.
    if (y < 0)
      y = pgmFrame.getLocation().y;
    pgmFrame.setLocation(x, y);
    }

  private void makeInputPanels()
    {
    mainPanels   = new JPanel[3];
    // Each panel gets the message panel with its own index.
    mainPanels[WIDEBAND] = new WidebandPanel(true, null, false, msgPanel[WIDEBAND]);
    mainPanels[SPECTRAL_LINE] = new SpectralLinePanel(this, msgPanel[SPECTRAL_LINE]);
    mainPanels[SUBARRAY] = new SubarrayPanel(msgPanel[SUBARRAY]);
    // The spectral line panel is shown first only when gost.properties asks for it.
    currentPanel = spectralLineOnly ? SPECTRAL_LINE : WIDEBAND;
    }

  /**
   * Shows the main panel with the given index.
   */
  public void switchToPanel(int index)
    {
    // An out-of-range index is ignored and nothing changes.
    if (index >= 0 && index < mainPanels.length)
      {
      // The type shown comes from the incoming panel's message panel, read before the swap.
      changeCfgType(msgPanel[index].getProblemType(), this);
      Container contentPane = pgmFrame.getContentPane();
      // Remove then insert at position 1, so the new panel sits between the first two rigid areas.
      contentPane.remove(mainPanels[currentPanel]);
      currentPanel = index;
      contentPane.add(mainPanels[currentPanel], 1); // Second item.
      sizeAndPlaceWindow(-1); // Leave the window v placement unchanged.
      }
    }

  public SpectralLinePanel getSpectralLinePanel()
    {
    // The cast holds because makeInputPanels stores a SpectralLinePanel at this index.
    return (SpectralLinePanel) mainPanels[SPECTRAL_LINE];
    }

  //----------------------------------------------------------------

  public void changeCfgType(CfgType newType, GOST pgm)
    {
    // STANDARD hides Why?; INVALID disables Save; any other type shows Why? and enables Save.
    currCfgType = newType;
    whyButton.setVisible(! newType.equals(CfgType.STANDARD));
    snapshotButton.setEnabled(! newType.equals(CfgType.INVALID));
    cfgTypeDisplay.setText(newType.text);
    }

  public void changeCfgType(CfgType newType, MessagePanel mp)
    {
    // Only reports from the visible panel's message panel change the display; others are picked up
    // later by switchToPanel through getProblemType.
    if (mp == msgPanel[currentPanel])
      changeCfgType(newType, this);
    }

  /** Returns true if gost.properties asked for spectral line only. */
  public boolean isSpectralLineOnly()
    {
    return spectralLineOnly;
    }

  //----------------------------------------------------------------

  private class WhyButtonListener implements ActionListener
    {
    public void actionPerformed(ActionEvent e)
      {
      // The MessagePanel component itself is the dialog's message.
      JOptionPane.showMessageDialog
        (pgmFrame,
         msgPanel[currentPanel],
         "Explanation of Configuration Type",
         JOptionPane.INFORMATION_MESSAGE);
      }
    }

  /**
   * Applies the spectral line panel's empty-rows action and tells the
   * user that the screen is too short for the full window.
   */
  public void tellUserScreenTooShort()
    {
    ((SpectralLinePanel) mainPanels[SPECTRAL_LINE]).emptyRowsAction.actionPerformed(null);
    // Lines are joined without separators, which suits the HTML the label renders.
    StringBuilder helpText = new StringBuilder();
    BufferedReader helpFile = new BufferedReader
      (new InputStreamReader(GOST.class.getResourceAsStream("shortScreenMsg.html")));
    try (helpFile)
      {
      String line;
      while (null != (line = helpFile.readLine()))
        helpText.append(line);
      }
    catch (IOException ex)
      {
      // Fallback HTML, used only when reading the resource throws IOException.
      helpText.append("<html><body><p>Failed to load help screen.  Brief help follows.</p>");
      helpText.append("<p>Use the <tt>F7</tt> key to toggle view of unused subbands.</p>");
      helpText.append("<p>See also the <tt><u>V</u>iew</tt> menu.</p>");
      helpText.append("</body></html>");
      }
    // A JLabel renders text starting with html as HTML.
    JOptionPane.showMessageDialog(pgmFrame, new JLabel(helpText.toString()));
    }

  //----------------------------------------------------------------

  private class SaveAction extends AbstractAction
    {
    private static final long serialVersionUID = -1L;

    // A timer-based sequence first expands, resizes and/or moves the target
    // window so that it is fully shown on screen, waits for that to take
    // effect, then calls captureTarget() and goes into the file save sequence.

    private Window target;
    /**
     * True only between scheduling the Timer and its call back, so the timer's call skips the
     * explanation and the screen adjustments.
     */
    private boolean internalCall;
    /**
     * Null until the first Save, then fixed for the life of the action.
     */
    private Boolean autoExpand;          // Snap reveals unused subbands?
    /**
     * Bounds come from getMaximumWindowBounds, read once when the action is built.
     */
    private int screenMinX;
    private int screenMaxX;
    private int screenMinY;
    private int screenMaxY;

    SaveAction(Window target)
      {
      super("Save");
      putValue(SHORT_DESCRIPTION, "Saves an image of this app.");
      this.target   = target;
      internalCall  = false;
      autoExpand    = null;

      Rectangle screen
        = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getMaximumWindowBounds();
      screenMinX = screen.x;
      screenMinY = screen.y;
      // Example: bounds x 0, width 1920 give screenMaxX 1920.
      screenMaxX = screenMinX + screen.width;
      screenMaxY = screenMinY + screen.height;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
      // Explains a non-standard configuration before the image is saved, once per Save: not again
      // on the Timer re-entry.
      if (!internalCall && currCfgType != CfgType.STANDARD)
        JOptionPane.showMessageDialog
          (pgmFrame,
           msgPanel[currentPanel],
           "Explanation of Configuration Type",
           JOptionPane.INFORMATION_MESSAGE);

      // Set when any step below changes the window, which forces a delayed retry before the
      // capture.
      boolean weModifiedTheScreen = false;
      if (autoExpand == null)
        // Decide once whether the snapshot may expand the window.
        autoExpand =
          Toolkit.getDefaultToolkit().getScreenSize().height >= fullPgmHeight;
      if (!internalCall)
        {
        if (autoExpand)
          {
          // Show all basebands so the screen capture includes them.
          SpectralLinePanel spl = getSpectralLinePanel();
          // The click happens only when either baseband panel is hidden, which avoids a needless
          // retry.
          if (   ! spl.getBasebandPanelAC().isVisible()
              || ! spl.getBasebandPanelBD().isVisible())
            {
            spl.showAllBasebandsButton.doClick();
            weModifiedTheScreen = true;
            }
          }
        // Packing happens only when the size differs from the preferred size.
        if (! target.getPreferredSize().equals(target.getSize()))
          {
          target.pack();
          weModifiedTheScreen = true;
          }
        if (movedTarget())
          weModifiedTheScreen = true;
        }

      // The single-shot 500 ms Timer calls this method again with internalCall true, so it skips
      // straight to capturing.
      if (weModifiedTheScreen)
        {
        // Ask for repeat of this method after the new sizeAndPos has time to
        // take effect.
        internalCall = true;
        Timer t = new Timer(500, this); // milliseconds
        t.setRepeats(false);
        t.start();
        return; // unfinished business
        }
      // Cleared before capturing so the next user Save goes through the full sequence.
      internalCall = false;

      BufferedImage capture = captureTarget();
      if (capture != null)
        {
        JFileChooser fileChooser = new JFileChooser();
        if (userWantsToSaveCapture(fileChooser))
          {
          File file = fileChooser.getSelectedFile();
          String fileName = file.getName();
          // Example: "cfg" becomes "cfg.png"; "cfg.PNG" is kept as it is.
          if (   ! fileName.endsWith(".png")
              && ! fileName.endsWith(".PNG") )
            file = new File(file.getAbsoluteFile() + ".png");
          writeImageToFile(capture, file);
          }
        }
      }

    /** Keep the snapped JFrame on-screen if it was off. */
    private boolean movedTarget()
      {
      boolean moved = false;

      Rectangle bounds = target.getBounds();
      int x = bounds.x;
      int w = bounds.width;
      // Example: screenMaxX 1920, x 1500, w 600 give x = 1320.
      if (x + w > screenMaxX)
        {
        x = screenMaxX - w;
        moved = true;
        }
      // Checked after the right edge, so a window wider than the screen ends with its left edge at
      // screenMinX.
      if (x < screenMinX)
        {
        x = screenMinX;
        moved = true;
        }

      int y = bounds.y;
      int h = bounds.height;
      // The same clamp vertically; for a window taller than the screen the top edge wins.
      if (y + h > screenMaxY)
        {
        y = screenMaxY - h;
        moved = true;
        }
      if (y < screenMinY)
        {
        y = screenMinY;
        moved = true;
        }

      if (moved)
        target.setLocation(x, y);

      return moved;
      }

    /**
     * Grabs the screen area of the target window; returns null and tells
     * the user if that fails.
     */
    private BufferedImage captureTarget()
      {
      BufferedImage capture = null;
      try
        {
        // Robot is bound to the window's own screen device, and getBounds gives the area to grab.
        Robot robot = new Robot(target.getGraphicsConfiguration().getDevice());
        capture = robot.createScreenCapture(target.getBounds());
        }
      catch (Exception ex)
        {
        ex.printStackTrace();
        JOptionPane.showMessageDialog
          (target,
           "<html>The automatic screen capture did not work.<br/>"
           + "Please use an external tool to take a snapshot of your configuration.<br/>"
           + "System said:<br/>"
           + ex.getMessage() + "</html>",
           "Snapshot Error",
           JOptionPane.ERROR_MESSAGE);
        }
      return capture;
      }

    private boolean userWantsToSaveCapture(JFileChooser fileChooser)
      {
      // Stays CANCEL_OPTION unless the dialog returns a different choice.
      int userChoice = JFileChooser.CANCEL_OPTION;
      // Flesh out the file chooser.
      fileChooser.setFileFilter
        ( new FileFilter()
          {
            @Override
            public String getDescription()
              {
              return "PNG files";
              }

            @Override
            public boolean accept(File f)
              {
              // Directories are accepted so the user can move through folders.
              String n = f.getName();
              return    f.isDirectory()
                     || n.endsWith(".png")
                     || n.endsWith(".PNG");
              }
          }
        );
      userChoice = fileChooser.showSaveDialog(target);
      // Any choice other than APPROVE_OPTION, including closing the dialog, counts as no.
      return userChoice == JFileChooser.APPROVE_OPTION;
      }

    private void writeImageToFile(BufferedImage capture, File file)
      {
      // Write out the meta info along with the image when possible.
      try
        {
        // When buildPngTextMetaData returns null, the plain write below is used instead.
        IIOMetadata metaData
          = GOST.buildPngTextMetaData(capture, makePngKeyValuePairs());
        if (metaData != null)
          {
          IIOImage img = new IIOImage(capture, null, metaData);
          // The first registered PNG writer is used, the same lookup buildPngTextMetaData makes.
          ImageWriter writer
            = ImageIO.getImageWritersBySuffix("png").next();
          try (FileOutputStream out = new FileOutputStream(file);
               ImageOutputStream imageOut = ImageIO.createImageOutputStream(out))
            {
            writer.setOutput(imageOut);
            writer.write(img);
            }
          // Runs after try-with-resources has closed both streams.
          writer.dispose();
          }
        else
          ImageIO.write(capture, "png", file);    // plain old vanilla
        }
      catch (Exception ex)
        {
        // A failed write or metadata step is reported with the exception message.
        StringBuilder msg
          = new StringBuilder("<html>Problem saving file.  System said:<br/>");
        msg.append("  \"").append(ex.getMessage()).append("\"<br/>");
        msg.append("You may need use an external tool to take a snapshot of your "
                   + "configuration.</html>");
        JOptionPane.showMessageDialog
          (target,
           msg.toString(),
           "File Save Error",
           JOptionPane.ERROR_MESSAGE);
        }
      }
    }

  //----------------------------------------------------------------

  private static SimpleDateFormat DF
    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  /**
   * The XML text is turned into a DOM by an identity Transformer, the writer's default metadata
   * for this image type is fetched, and the tree is merged in. An exception is printed; it yields
   * null only if it happens before the metadata is fetched.
   */
  private static IIOMetadata buildPngTextMetaData
    (RenderedImage       img,
     Map<String, String> keyValuePairs)
    {
    IIOMetadata metaData = null;

    String xml = buildPngTextChunkXml(keyValuePairs);
    StreamSource docSrc = new StreamSource(new StringReader(xml));
    DOMResult    domResult = new DOMResult();
    try
      {
      TransformerFactory.newInstance().newTransformer().
                         transform(docSrc, domResult);
      // For a DOMResult the node is the Document, so its first child is the javax_imageio_png_1.0
      // root element.
      Node xmlNode = domResult.getNode();
      ImageWriter imgWriter
        = ImageIO.getImageWritersBySuffix("png").next();
      metaData = imgWriter.getDefaultImageMetadata
                   (ImageTypeSpecifier.createFromRenderedImage(img),
                    null);
      metaData.setFromTree(PNG_ELEM_NAME, xmlNode.getFirstChild());
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    return metaData;
    }

  /** Key/value pairs written into the PNG tEXt chunk of a snapshot. */
  private Map<String, String> makePngKeyValuePairs()
    {
    // HashMap iteration order, not insertion order, decides the order of entries in the PNG.
    HashMap<String, String> pairs = new HashMap<String, String>();

    pairs.put("Author",         "NRAO");
    // The pattern gives a timestamp with milliseconds and a numeric zone offset.
    pairs.put("Creation Time",  DF.format(new Date()));
    pairs.put("Software",       "GOST");

    pairs.put("CfgType",        currCfgType.name());
    // Any index other than SPECTRAL_LINE or SUBARRAY is recorded as WIDEBAND.
    String rsrcType             = "WIDEBAND";
    if (currentPanel == SPECTRAL_LINE)
      rsrcType = "SPECTRAL_LINE";
    else if (currentPanel == SUBARRAY)
      rsrcType = "SUBARRAY";
    pairs.put("RsrcType",       rsrcType);

    // "?" stands in when these system properties are not set.
    pairs.put("Version",        System.getProperty("version.number",  "?"));
    pairs.put("BuildDate",      System.getProperty("build.date",      "?"));

    return pairs;
    }

  private static String buildPngTextChunkXml(Map<String, String> keyValuePairs)
    {
    // Example: an entry Software to GOST adds <tEXtEntry keyword="Software" value="GOST"/>; keys
    // and values go into the attributes as given.
    StringBuilder xml = new StringBuilder(TEXT_CHUNK_START);
    for (Map.Entry<String, String> e : keyValuePairs.entrySet())
      {
      xml.append("<tEXtEntry");
      xml.append(" keyword=\"").append(e.getKey()).append('"');
      xml.append(" value=\"").append(e.getValue()).append('"');
      xml.append("/>");
      }
    xml.append(TEXT_CHUNK_END);
    return xml.toString();
    }

  ////////////////////////////////////////////////////////////////////////

  private void loadPropertiesFile()
    {
    // The resource is looked up beside the GOST class.
    InputStream file = GOST.class.getResourceAsStream("gost.properties");
    Properties systemProperties = System.getProperties();
    spectralLineOnly = false;
    try (file)
      {
      // Loading into the system properties makes keys such as version.number visible to
      // System.getProperty elsewhere in this class.
      systemProperties.load(file);
      Object value = systemProperties.get("spectralLineOnly");
      if (value != null)
        spectralLineOnly = Boolean.parseBoolean(value.toString());
      }
    catch (IOException ex)
      {
      // A read failure leaves spectralLineOnly false, and the program still starts.
      System.err.println("Could not load from gost.properties.");
      ex.printStackTrace(System.err);
      }
    }

  ////////////////////////////////////////////////////////////////////////
  // Utilities used by Panels                                           //
  ////////////////////////////////////////////////////////////////////////

  public static void addBorder(JComponent component, String title)
    {
    // An etched border with the title on top.
    EtchedBorder eb = new EtchedBorder();
    TitledBorder tb = new TitledBorder(eb, title);
    tb.setTitlePosition(TitledBorder.TOP);
    component.setBorder(tb);
    }

  /**
   * Limits the maximum width to w pixels, keeping the preferred height.
   */
  static public void setMaxWidth(Component c, int w)
    {
    // Example: w 200 and preferred height 24 give a maximum of 200 by 24.
    Dimension d = new Dimension(w, (int) c.getPreferredSize().getHeight());
    c.setMaximumSize(d);
    }

  static public void constrainHeight(JComponent c)
    {
    // Keeps the current maximum width but caps the height at the preferred height.
    c.setMaximumSize
      (new Dimension (c.getMaximumSize().width,
                      c.getPreferredSize().height));
    }

  /**
   * Does the work on the repetitive, list of lists of UI components.
   */
  static public JPanel layoutAsGroup
    (Component[][]                 components,
     GroupLayout.Alignment[]       alignments)
    {
    // Rows may differ in length; the column count is the longest row. Example: {{a,b,c},{d}} gives
    // three columns, and row 1 fills columns 1 and 2 with the empty label.
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    layout.setAutoCreateGaps(true);

    int rows = components.length;
    int cols = components[0].length;
    for (int i = 1; i < rows; i++)
      if (components[i].length > cols)
        cols = components[i].length;
    // Missing or null cells are filled with this empty label so every row and column gets an
    // entry.
    Component dummy = new JLabel(""); // Needed for empty spaces.

    // Set the group's columns.
    GroupLayout.SequentialGroup hGrp = layout.createSequentialGroup();
    GroupLayout.ParallelGroup[] columnGroups = new GroupLayout.ParallelGroup[cols];
    for (int col = 0; col < cols; col++)
      {
      // Set the column's contents.
      GroupLayout.Alignment alignment
        = col < alignments.length ? alignments[col] : null;
      columnGroups[col] = layout.createParallelGroup(alignment != null
                                                   ? alignment
                                                   : GroupLayout.Alignment.LEADING);
      for  (int row = 0; row < rows; row++)
        {
        Component comp = col < components[row].length ? components[row][col] : null;
        columnGroups[col].addComponent(comp != null ? comp : dummy);
        }
      hGrp.addGroup(columnGroups[col]);
      }
    layout.setHorizontalGroup(hGrp);

    // Set the group's rows.
    GroupLayout.SequentialGroup vGrp = layout.createSequentialGroup();
    for (int row = 0; row < rows; row++)
      {
      GroupLayout.ParallelGroup rowGroup
        = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
      for (int col = 0; col < cols; col++)
        {
        Component comp = col < components[row].length ? components[row][col] : null;
        rowGroup.addComponent(comp != null ? comp : dummy);
        }
      vGrp.addGroup(rowGroup);
      }

    layout.setVerticalGroup(vGrp);

    panel.setLayout(layout);

    return panel;
    }

  //----------------------------------------------------------------

  /**
   * Tests whether the subband's first correlation product group can be
   * given the requested baseline board count; the old count is restored
   * afterwards.
   */
  public static boolean testBlbpRequest
    (EvlaWidarConfiguration  widar,
     WidarSubband                  sb,
     int                   sbBlbpRequest)
    {
    // Expects at least one correlation product group; only the first is probed.
    WidarCorrelationProductGroup pg = sb.getCorrelationProductGroups().get(0);
    int sbBlbpCountOld = pg.getBlbpCount();
    widar.getBaselineBoardPool();
    // setBlbpCount returns the count actually assigned; example: a request of 4 that gets 2 gives
    // false.
    int sbBlbpAssigned = pg.setBlbpCount(sbBlbpRequest);
    boolean requestHonored = sbBlbpAssigned == sbBlbpRequest;
    // Restoring the old count makes the probe leave the group as it found it.
    pg.setBlbpCount(sbBlbpCountOld);
    return requestHonored;
    }

  //==================================================================
  // Beginning of main routine.
  //==================================================================

  public static void main(String[] args)
    {
    // Makes UTC the default zone for date handling done later.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    // Keeps inactive text field text black.
    UIManager.put("TextField.inactiveForeground", Color.black);

    // Nimbus is chosen when installed; a failure to set it is ignored and the default look stays.
    for (UIManager.LookAndFeelInfo lafi : UIManager.getInstalledLookAndFeels())
      {
      String lafName = lafi.getName();
      if (lafName.equalsIgnoreCase("nimbus"))
        {
        try {UIManager.setLookAndFeel(lafi.getClassName()); }
        catch (Exception ex) { }
        break;
        }
      }

    // The window is built, and run() shows it, on the event dispatch thread.
    SwingUtilities.invokeLater(() -> new GOST().run());
    }

  } // end of GOST class.
