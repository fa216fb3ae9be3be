/*
 * Turns an XML string into a map from dot-separated element and attribute paths to the list of
 * values found at each path. The public applyInputReader4XML parses the string with a shared
 * SAXBuilder and passes the document through PostReaderValidator. It then walks each child of the
 * root recursively, building keys from the first-level child downward. A single lazily created
 * instance holds the builder, so callers reuse one parser configuration.
 */
package com.welrozo.utilities.commons.parser.reader.business;

import com.welrozo.utilities.commons.logger.MyLoggerFactory;
import com.welrozo.utilities.commons.parser.validator.business.PostReaderValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XmlInputReader {
	private static XmlInputReader instance = null;
	private SAXBuilder saxBuilder = null;

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static XmlInputReader getInstance() {
		if (instance == null) {
			instance = new XmlInputReader();
		}
		return instance;
	}

	private XmlInputReader() {
		try {
			// The builder is non-validating, and the features below turn off schema validation,
			// external general and parameter entities, and external DTD loading. If setting any
			// feature throws, the error is logged and the builder is kept as configured so far.
			saxBuilder = new SAXBuilder(false);
			saxBuilder.setFeature("http://apache.org/xml/features/validation/schema", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			MyLoggerFactory.getAPILogger().error("preparing sax builder faild", e);
		}
	}

	private void applyInputReader4XML(Document doc, Map<String, List<String>> inputData) {
		// The root element's own name never appears in keys: each first-level child starts a path
		// with its name, and its children are read from there.
		List<Element> listElements = doc.getRootElement().getChildren();
		for (Element element : listElements) {
			recursiveInputReader(element.getChildren(), element.getName(), inputData);
		}

	}

	/**
	 * Flattens elements and attributes into dot-separated path keys, collecting
	 * the text or value of every occurrence under its key.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void recursiveInputReader(List inputList, String parent, Map<String, List<String>> inputData) {

		// The separator is added once per call. For example, with <root><user><name
		// id="7">Ann</name></user></root>, the call for user gets "user", so name becomes key
		// "user.name" with value "Ann". Its attribute is then read with parent "user.name", giving
		// "user.name.id" with "7".
		parent += ".";

		String tempKey = "";

		for (Object obj : inputList) {
			if (obj instanceof Element) {
				// A parent of just "." means the incoming path was empty, and then no key is
				// stored for this node.
				if (parent.length() > 1) {
					tempKey = parent + ((Element) obj).getName();

					// Repeated paths, such as sibling elements with the same name, append to one
					// list in document order instead of replacing the earlier value.
					if (inputData.containsKey(tempKey)) {
						inputData.get(tempKey).add(((Element) obj).getTextTrim());
					} else {
						List<String> tempInputData = new ArrayList<String>();
						tempInputData.add(((Element) obj).getTextTrim());
						inputData.put(tempKey, tempInputData);
					}
				}

				// Children are read before attributes, and both nest under this element's key,
				// which tempKey carries into each recursive call.
				if (((Element) obj).getChildren().size() > 0) {
					recursiveInputReader(((Element) obj).getChildren(), tempKey, inputData);
				}
				if (((Element) obj).getAttributes().size() > 0) {
					recursiveInputReader(((Element) obj).getAttributes(), tempKey, inputData);
				}
			} else if (obj instanceof Attribute) {
				if (parent.length() > 1) {
					tempKey = parent + ((Attribute) obj).getName();

					if (inputData.containsKey(tempKey)) {
						inputData.get(tempKey).add(((Attribute) obj).getValue());
					} else {
						List<String> tempInputData = new ArrayList<String>();
						tempInputData.add(((Attribute) obj).getValue());
						inputData.put(tempKey, tempInputData);
					}
				}
			}
		}
	}

	private Document getDoc(String data) throws JDOMException, IOException {
		Document doc = null;

		// The bytes come from String.getBytes(), which uses the platform default charset; parse
		// errors propagate to the public method.
		doc = saxBuilder.build(new ByteArrayInputStream(data.getBytes()));

		// The validator's return value replaces the parsed document, and that returned document is
		// the one walked.
		doc = PostReaderValidator.getInstance().validate(doc);

		return doc;
	}

	public Map<String, List<String>> applyInputReader4XML(String inputDataObj) {
		// A fresh map is made per call; when the input is null or parsing fails, it is returned
		// empty rather than null.
		Map<String, List<String>> inputData = new ConcurrentHashMap<String, List<String>>();
		if (inputDataObj != null) {
			try {
				applyInputReader4XML(getDoc(inputDataObj), inputData);
			} catch (JDOMException e) {
				MyLoggerFactory.getAPILogger().error("parsing the xml content failed " + e.getMessage());
			} catch (IOException e) {
				MyLoggerFactory.getAPILogger().error("parsing the xml content failed " + e.getMessage());
			}
		}
		return inputData;
	}
}
