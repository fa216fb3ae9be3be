package edu.lorvero.sss.model.resource.evla;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import edu.lorvero.sss.math.LinearInterpolator;
import edu.lorvero.sss.model.resource.ReceiverBand;

/**
 * Reads the system temperature (K) and aperture efficiency of each receiver band against frequency
 * (MHz) from an XML file of the form
 * {@code <sefds><band name="EVLA_X"><point mhz="8000" tsys="30" eff="0.56"/>...</band>...</sefds>}.
 */
public class SefdLoader implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Bands that were never loaded map to null.
	 */
	private final Map<ReceiverBand, LinearInterpolator> systemTemperatures = new EnumMap<>(ReceiverBand.class);
	private final Map<ReceiverBand, LinearInterpolator> antennaApEffs = new EnumMap<>(ReceiverBand.class);

	public void loadFrom(URL url) throws IOException, ParserConfigurationException, SAXException {
		NodeList bands;
		try(InputStream in = url.openStream()) {
			// getElementsByTagName searches the whole document, so band elements at any depth are
			// read.
			bands = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("band");
		}
		for(int b = 0; b < bands.getLength(); b++) {
			Element band = (Element) bands.item(b);
			// An unknown band name throws IllegalArgumentException, and bands read before it stay
			// loaded.
			ReceiverBand rb = ReceiverBand.fromString(band.getAttribute("name"));
			LinearInterpolator tsys = new LinearInterpolator();
			LinearInterpolator eff = new LinearInterpolator();
			// Only the points inside this band element are read.
			NodeList points = band.getElementsByTagName("point");
			for(int p = 0; p < points.getLength(); p++) {
				Element point = (Element) points.item(p);
				// A missing or non-numeric attribute throws NumberFormatException and stops the
				// load.
				double mhz = Double.parseDouble(point.getAttribute("mhz"));
				// Both tables share each point's frequency in MHz.
				tsys.addPoint(new Point2D.Double(mhz, Double.parseDouble(point.getAttribute("tsys"))));
				eff.addPoint(new Point2D.Double(mhz, Double.parseDouble(point.getAttribute("eff"))));
			}
			// A band listed twice keeps only its last table, which also replaces any table from an
			// earlier load.
			systemTemperatures.put(rb, tsys);
			antennaApEffs.put(rb, eff);
		}
	}

	/** System temperature in K against frequency in MHz; null when the band has no table. */
	public LinearInterpolator getSystemTemperatures(ReceiverBand band) {
		return systemTemperatures.get(band);
	}

	/** Aperture efficiency against frequency in MHz; null when the band has no table. */
	public LinearInterpolator getAntennaApEffs(ReceiverBand band) {
		return antennaApEffs.get(band);
	}
}
