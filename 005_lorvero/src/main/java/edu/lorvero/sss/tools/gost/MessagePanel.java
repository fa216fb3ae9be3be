package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.DataRateUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class MessagePanel extends JPanel {
	private static final long serialVersionUID = -1L;
	private GOST client;
	private JEditorPane msgArea;
	private JScrollPane scroller;
	private static final Color NORMAL_COLOR = Color.black;
	private static final Color ALMOST_NORMAL_COLOR = new Color(0, 85, 0);
	private static final Color WARNING_COLOR = new Color(0, 0, 170);
	private static final Color SEVERE_WARNING_COLOR = new Color(255, 85, 0);
	private static final Color ERROR_COLOR = new Color(170, 0, 0);
	private static final String STD_MODE_TEXT = "This configuration qualifies as a <b>Standard Mode</b>.";
	private static final String DATA_RATE_WARNING = "<font color=\"#000000\">[*] This data rate requires you to enter a special justification in the proposal tool." 
		+ "The upper data rate limit for standard modes that do <i>not</i> require justification is 25 MB/s.</font>";
	private static final String DATA_RATE_ERROR = "<font color=\"#FF5500\">[%] This data rate makes this a <b><i>Resident</i> Shared Risk</b> configuration." 
		+ "The upper data rate limit is 25 MB/s for standard modes and 60 MB/s for non-resident shared risk modes.</font>";
	private static final String MIXED_QUANT_WARNING = "<font color=\"#0000AA\">[#] Simultaneous use of both the 3-bit and 8-bit digital samplers makes this "
		+ "a <b>Shared Risk</b> configuration.</font>";
	private static final String SUBARRAY_3BIT_WARNING = "<font color=\"#0000AA\">[+] Using the 3-bit digital samplers with subarrays makes this "
		+ "a <b>Shared Risk</b> configuration.</font>";
	private static final String RECEIVER_3BIT_WARNING = "<font color=\"#FF5500\">[~] Using the 3-bit digital samplers with the L or S receiver bands makes "
		+ "this a <b><i>Resident</i> Shared Risk</b> configuration.</font>";
	private static final String RSRO_DUMPTIME_WARNING = "<font color=\"#FF5500\">[-] Using a dump time under 50 ms makes this a <b><i>Resident</i> Shared Risk</b> "
		+ "configuration.</font>";
	private static final String INVALID_DUMPTIME_WARNING = "<font color=\"#AA0000\">[!] Dump times below 5 ms are not possible.</font>";
	private static final String SRO_RECIRCULATION_WARNING = "<font color=\"#0000AA\">[-] Using a recirculation factor of 64 makes this a <b>Shared Risk</b> " + 
		"configuration.</font>";
	private static final String RSRO_RECIRCULATION_WARNING = "<font color=\"#0000AA\">[-] Using a recirculation factor greater than 64 makes this a <b><i>Resident</i> " + 
		"Shared Risk</b> configuration.</font>";
	private static final String TUNING_ERROR = "<font color=\"#AA0000\">[!] The frequencies you selected cannot be tuned by the antennas. " +
		"Use the Resource Configuration Tool at https://obs.observatory.example/rct to get a better understanding of the problem. </font>";
	private static final String SRO_PBAND_WARNING = "<font color=\"#0000AA\">[-] Using P-Band makes this a <b>Shared Risk</b> configuration.</font>";
	private static final String RSRO_4BAND_WARNING = "<font color=\"#0000AA\">[-] Using 4-Band makes this a <b><i>Resident</i> Shared Risk</b> " + 
		"configuration.</font>";
	private static final String SRO_SUBBAND_COUNT_MESSAGE = "<font color=\"#0000AA\">[-] Using more than 16 subbands in a baseband makes this a <b>Shared Risk</b> configuration.</font>";
	// constants used by the configuration tool to classify different modes.
	// maximum data rate for "standard modes"
	static final BigDecimal DATA_RATE_MBS_MAX_STD = new BigDecimal("25.0");
	static final BigDecimal DATA_RATE_MBS_MAX_NON_RES = new BigDecimal("60.0");
	// problem messages and types, keyed by problem source id
	private Map<String,String> problems;
	private Map<String,CfgType> problemTypes;
	private static final String PSRC_DRW = "_DRW"; // data rate warning
	private static final String PSRC_3BSA = "_3BSA"; // 3-bit with subarrays
	private static final String PSRC_3BRX = "_3BRX"; // 3-bit with L or S receivers
	private static final String PSRC_DTW = "_DTW"; // dump time
	private static final String PSRC_RECIRC = "_RECIRC"; // recirculation factor
	private static final String PSRC_TUNING = "_TUNING"; // we can't tune a particular LO
	private static final String PSRC_PBAND = "_PBAND"; // we are using P-Band
	private static final String PSRC_4BAND = "_4BAND"; // we are using 4-band
	private static final String PSRC_SBCNT = "_SBCNT"; // we have too many subbands in one or more baseband
	private static final String PSRC_MIXEDQ = "_MIXEDQ"; // we have mixed 3 and 8 bit digitizers
	
	
	// package private
	MessagePanel(GOST owner) {
		client = owner;
		problems = new HashMap<String,String>();
		problemTypes = new HashMap<String,CfgType>();
		// The panel opens showing the standard-mode text, and shows it again whenever the problem
		// list is empty.
		msgArea = new JEditorPane("text/html", STD_MODE_TEXT);
		msgArea.setEditable(false);
		scroller = new JScrollPane(msgArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroller);
	}
	
	// tell the text area to update its display
	private void updateMsgArea() {
		StringBuilder b = new StringBuilder();
		// strip out duplicates.
		TreeSet<String> uniqueMsgs = new TreeSet<String>(problems.values()); 
		for(String msg: uniqueMsgs)
			b.append("<p>").append(msg).append("</p>");
		if(uniqueMsgs.isEmpty())
			b.append("<p>").append(STD_MODE_TEXT).append("</p>");
		msgArea.setText(b.toString());
		// adjust our height based on the number of problems we have (one line's height for none).
		msgArea.setPreferredSize(new Dimension(400, Math.max(1, uniqueMsgs.size()) * 90));
		msgArea.setMaximumSize(msgArea.getPreferredSize());
	}
	
	
	// add a problem for a given key
	private void addProblem(String key, String newMsg, CfgType type) {
		problems.put(key,newMsg);
		problemTypes.put(key, type);
		// The severity is recomputed after the maps change, so the owner always sees the worst
		// problem still held, including this one.
		client.changeCfgType(getProblemType(), this);
		updateMsgArea();
	}
	
	// remove a problem for a given key
	private void removeProblem(String key) {
		// Removing an absent key does nothing and does not notify the owner, so repeated clears
		// are cheap and quiet.
		if(problems.keySet().contains(key)) {
			problems.remove(key);
			problemTypes.remove(key);
			client.changeCfgType(getProblemType(), this);
			updateMsgArea();
		}
	}
	
	// what is the most serious problem we have?
	public CfgType getProblemType() {
		Collection<CfgType> types = problemTypes.values();
		// Checks run from most to least serious, so one INVALID entry outweighs any number of
		// lesser ones; an empty map yields STANDARD.
		CfgType problem = CfgType.STANDARD;
		if(types.contains(CfgType.INVALID))
			problem = CfgType.INVALID;
		else if(types.contains(CfgType.RSRO))
			problem = CfgType.RSRO;
		else if(types.contains(CfgType.SHARED_RISK))
			problem = CfgType.SHARED_RISK;
		else if(types.contains(CfgType.STD_WITH_JUST))
			problem = CfgType.STD_WITH_JUST;
		return problem;
	}
	
	
	// public interfacing methods
	
	// data rate warning
	public void publishDataRateWarning(DataRate dataRate, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		// The font is first reset to plain so a label bolded by an earlier warning returns to
		// normal when the problem clears.
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_DRW;
		BigDecimal mbs = dataRate.toUnits(DataRateUnits.MEGABYTES_PER_SECOND);
		// check to see if we are non-standard at all.
		if(mbs.compareTo(DATA_RATE_MBS_MAX_NON_RES) > 0) {
			textColor = SEVERE_WARNING_COLOR;
			text = "[%] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, DATA_RATE_ERROR, CfgType.RSRO);
		} else if(mbs.compareTo(DATA_RATE_MBS_MAX_STD) > 0) {
			textColor = ALMOST_NORMAL_COLOR;
			text = "[*] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, DATA_RATE_WARNING, CfgType.STD_WITH_JUST);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
	
	// 3-bit samplers with subarrays
	public void publish3BitSubarrayWarning(boolean is3Bit, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_3BSA;
		if(is3Bit) {
			textColor = WARNING_COLOR;
			text = "[+] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, SUBARRAY_3BIT_WARNING, CfgType.SHARED_RISK);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
	
	// 3-bit samplers with L or S receivers
	public void publish3BitReceiverWarning(ReceiverBand band, boolean acIs3Bit, boolean bdIs3Bit, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_3BRX;
		// Either sampler pair being 3-bit is enough; the band must be L or S. Passing a null band
		// throws here.
		if((acIs3Bit || bdIs3Bit) && (band.equals(ReceiverBand.EVLA_L) || band.equals(ReceiverBand.EVLA_S))) {
			textColor = SEVERE_WARNING_COLOR;
			text = "[~] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, RECEIVER_3BIT_WARNING, CfgType.RSRO);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
	
	// dump time
	public void publishDumpTimeWarning(double seconds, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_DTW;
		// check to see if we are non-standard at all.
		if(seconds < 0.005) { // not possible
			textColor = ERROR_COLOR;
			text = "[!] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, INVALID_DUMPTIME_WARNING, CfgType.INVALID);
		} else if(seconds < 0.05) { // rsro
			textColor = SEVERE_WARNING_COLOR;
			text = "[-] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, RSRO_DUMPTIME_WARNING, CfgType.RSRO);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
	
	// recirculation factor warnings
	public void publishRecircWarning(CfgType cfgType, JLabel label) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		// our problem source id...
		String key = label.getName() + PSRC_RECIRC;
		// The classification comes from the caller; any value other than SHARED_RISK or RSRO,
		// including null, clears the problem.
		if(cfgType == CfgType.SHARED_RISK) {
			textColor = WARNING_COLOR;
			addProblem(key, SRO_RECIRCULATION_WARNING, CfgType.SHARED_RISK);
		} else if(cfgType == CfgType.RSRO) {
			textColor = SEVERE_WARNING_COLOR;
			addProblem(key, RSRO_RECIRCULATION_WARNING, CfgType.RSRO);
		} else {
			// assume normal... remove the problem
			removeProblem(key);
		}
		// Only the colour changes here; the text and font of the label are left as they are.
		label.setForeground(textColor);
	}
	
	// tuning success or failure
	public void publishTuningProblem(boolean success, JLabel label, String defaultLabelText) {
		// Uses the standard tuning message; the overload accepts custom text stored under the same
		// tuning key.
		publishTuningProblem(success, TUNING_ERROR, label, defaultLabelText);
	}
	public void publishTuningProblem(boolean success, String msg, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_TUNING;
		if(!success) {
			textColor = ERROR_COLOR;
			text = "[!] " + text;
			font = font.deriveFont(Font.BOLD);
			// A custom message replaces any earlier tuning message for this label, because the key
			// is the same.
			addProblem(key, msg, CfgType.INVALID);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
	
	// p band usage
	public void publishPBandReceiverWarning(boolean isPBand, JLabel label, String defaultLabelText) {
		// our problem source id...
		String key = label.getName() + PSRC_PBAND;
		// This touches no label styling and ignores the default text; the label is used only for
		// its name in the key.
		if(isPBand) {
			addProblem(key, SRO_PBAND_WARNING, CfgType.SHARED_RISK);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
	}
	
	// 4 band usage
	public void publish4BandReceiverWarning(boolean is4Band, JLabel label, String defaultLabelText) {
		// our problem source id...
		String key = label.getName() + PSRC_4BAND;
		// Like the P-Band check, only the problem list changes; the label is used only for its
		// name.
		if(is4Band) {
			addProblem(key, RSRO_4BAND_WARNING, CfgType.RSRO);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
	}
	
	// too many subbands in a baseband
	public void publishTooManySubbandsWarning(boolean tooManySubbands, JLabel label) {
		// The message lists no marker prefix, and the label is not restyled.
		String key = label.getName() + PSRC_SBCNT;
		if(tooManySubbands)
			addProblem(key, SRO_SUBBAND_COUNT_MESSAGE, CfgType.SHARED_RISK);
		else
			removeProblem(key);
	}
	
	// mixed quantization warnings
	public void publishMixedQuantWarning(boolean isMixed, JLabel label, String defaultLabelText) {
		// set normal values to start with...
		Color textColor = NORMAL_COLOR;
		String text = defaultLabelText;
		Font font = label.getFont().deriveFont(Font.PLAIN);
		// our problem source id...
		String key = label.getName() + PSRC_MIXEDQ;
		// Mixed 3-bit and 8-bit sampling is recorded as SHARED_RISK, with the "[#]" marker
		// matching the message text.
		if(isMixed) {
			textColor = WARNING_COLOR;
			text = "[#] " + text;
			font = font.deriveFont(Font.BOLD);
			addProblem(key, MIXED_QUANT_WARNING, CfgType.SHARED_RISK);
		} else {
			// get rid of the problem
			removeProblem(key);
		}
		label.setForeground(textColor);
		label.setFont(font);
		label.setText(text);
	}
}
