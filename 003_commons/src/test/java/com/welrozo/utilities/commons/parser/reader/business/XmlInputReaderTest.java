/*
 * Feeds small request documents to the shared XmlInputReader and checks the map its rules produce,
 * which maps dotted paths to lists of values.
 */
package com.welrozo.utilities.commons.parser.reader.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XmlInputReaderTest {

	@Test
	public void flattensAfterTheRules() {
		Map<String, List<String>> data = XmlInputReader.getInstance().applyInputReader4XML(
				"<request><customer><fname>Ali</fname><type><gold/></type></customer>"
				+ "<audit/><item><n>2</n></item><item><n>3</n></item></request>");
		// fname is expected under the new name first_name, and the old key is expected to be
		// absent.
		assertEquals(Arrays.asList("Ali"), data.get("customer.first_name"));
		assertEquals(Arrays.asList("gold"), data.get("customer.type"));
		// An absent city still gets a key, holding one empty string.
		assertEquals(Arrays.asList(""), data.get("customer.address.city"));
		assertEquals(Arrays.asList("Ali"), data.get("audit.first_name"));
		// Repeated item elements gather their values in one list, in document order.
		assertEquals(Arrays.asList("2", "3"), data.get("item.n"));
		assertFalse(data.containsKey("customer.fname"));
	}

	@Test
	public void orOnlyRuleRunsOnlyWhenOneHolds() {
		XmlInputReader reader = XmlInputReader.getInstance();
		// Without a mobile element, the preferred-contact key must not appear.
		assertFalse(reader.applyInputReader4XML("<request><customer/></request>")
				.containsKey("customer.contact.preferred"));
		assertTrue(reader.applyInputReader4XML("<request><customer><mobile>1</mobile></customer></request>")
				.containsKey("customer.contact.preferred"));
	}
}
