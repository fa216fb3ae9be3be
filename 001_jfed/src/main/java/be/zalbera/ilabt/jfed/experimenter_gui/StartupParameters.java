/*
 * Gathers the application's named startup parameters into one map, built once by the constructor
 * and then only read by contains and getValue. JavaFX named parameters are used when present.
 * Otherwise the raw arguments are scanned for the first URI with the jfed scheme, and its body is
 * split into name/value pairs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupParameters {
    private static final Logger LOG = LoggerFactory.getLogger(StartupParameters.class);

    public static final String JFED_URI_SCHEME = "jfed";

    public static final String PARAM_LOGIN_CERTIFICATE = "login-certificate";
    public static final String PARAM_LOGIN_PASSWORD = "password";
    public static final String PARAM_LOGIN_CERTIFICATE_STRING = "login-certificate-string";
    public static final String PARAM_SLICE_URN = "slice_urn";
    public static final String PARAM_RSPEC = "rspec";
    public static final String PARAM_SLICE_DURATION = "slice_duration";

    private final Map<String, String> namedParameters;

    /**
     * @param parameters The JavaFX-provided parameters
     */
    public StartupParameters(Application.Parameters parameters) {
        // Named parameters win, so raw arguments are scanned only when there are no named ones; if
        // none of them is a jfed URI the map stays empty.
        if (parameters.getNamed().isEmpty()) {
            namedParameters = new HashMap<>();
            //this filter expects a parameter that looks like an URI of the form:
            //  jfed:param1=val1&param2=val2&param3=val3
            for (String param : parameters.getRaw()) {
                try {
                    URI uri = new URI(param);
                    // The scheme check ignores case, so "JFED:a=1" is accepted too.
                    if ("jfed".equalsIgnoreCase(uri.getScheme())) {
                        LOG.debug("Found a jFed-URI with the following contents: {}", uri.getSchemeSpecificPart());
                        // Split before decoding, so an encoded '&' or '=' stays in its value.
                        String[] nameValuePairs = uri.getRawSchemeSpecificPart().split("&");
                        for(String nameValuePair : nameValuePairs) {
                            // Splitting at the first '=' turns "a=b=c" into name "a" and value
                            // "b=c"; a segment without '=', such as the empty one from "&&", is
                            // skipped.
                            int splitIndex = nameValuePair.indexOf("=");
                            if (splitIndex >= 0) {
                                String name = decode(nameValuePair.substring(0, splitIndex));
                                String value = decode(nameValuePair.substring(splitIndex + 1));
                                // A repeated name keeps the value of its last occurrence.
                                namedParameters.put(name, value);
                            } else {
                                LOG.warn("Could not parse parameter '{}'. Skipping.", nameValuePair);
                            }
                        }
                        // Only the first jfed URI is used; any later raw arguments are never
                        // looked at.
                        return;
                    } else {
                        LOG.warn("Encountered an URI, but with an unexpected scheme '{}'. Ignoring", uri.getScheme());
                    }
                } catch (URISyntaxException exc) {
                    // An argument that fails URI parsing, such as a path containing spaces, is
                    // skipped and the scan moves on.
                    LOG.warn("Ignoring a startup argument that is no valid URI: {}", exc.getReason());
                }
            }
        } else {
            namedParameters = parameters.getNamed();
        }
    }

    /** Decodes the percent escapes as URI does; a '+' stays a '+'. */
    private static String decode(String rawPart) {
        // "a%20b+c" becomes "a%20b%2Bc" and decodes to "a b+c", whereas URLDecoder alone would
        // turn the '+' into a space.
        return URLDecoder.decode(rawPart.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public boolean contains(String parameterName) {
        return namedParameters.containsKey(parameterName);
    }

    /**
     * Gives null for a name that is absent.
     */
    public String getValue(String parameterName) {
        return namedParameters.get(parameterName);
    }
}
