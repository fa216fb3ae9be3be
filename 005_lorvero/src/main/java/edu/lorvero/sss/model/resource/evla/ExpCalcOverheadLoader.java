package edu.lorvero.sss.model.resource.evla;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

/**
 * Reads the factors by which overhead stretches time on source, per receiver band and array
 * configuration, from an XML file of the form
 * {@code <overheads><overhead band="EVLA_X" VLA_A="1.4" VLA_B="1.4" VLA_C="1.3" VLA_D="1.3"/>...</overheads>}.
 */
public class ExpCalcOverheadLoader implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are built from the enum names, e.g. "VLA_A/EVLA_X".
	 */
	private final Map<String, BigDecimal> factors = new HashMap<>();

	public void loadFrom(URL url) throws IOException, ParserConfigurationException, SAXException {
		NodeList rows;
		try(InputStream in = url.openStream()) {
			// The stream is closed once parsing ends; the parsed document stays usable.
			rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("overhead");
		}
		for(int r = 0; r < rows.getLength(); r++) {
			Element row = (Element) rows.item(r);
			// An unknown band name throws IllegalArgumentException, and rows read before it stay
			// loaded.
			ReceiverBand band = ReceiverBand.fromString(row.getAttribute("band"));
			for(TelescopeConfiguration cfg : TelescopeConfiguration.values()) {
				// Configurations without an attribute are skipped, and their factor then reads as
				// zero.
				if(row.hasAttribute(cfg.name())) {
					// A later row or load for the same key overwrites the earlier factor; nothing
					// is cleared between loads.
					factors.put(cfg + "/" + band, new BigDecimal(row.getAttribute(cfg.name())));
				}
			}
		}
	}

	/** The factor for the configuration and band; zero when none was loaded. */
	public BigDecimal getOverheadFactor(TelescopeConfiguration cfg, ReceiverBand band) {
		return factors.getOrDefault(cfg + "/" + band, BigDecimal.ZERO);
	}
}
