package be.zalbera.ilabt.jfed.experimenter_gui.util;

import org.xbill.DNS.Address;

/** Checks of IP address text as typed by the user. */
public class InetAddressUtil {
    /** Dotted quad, e.g. 10.0.0.1. */
    public static boolean isValidInet4Address(String text) {
        return text != null && Address.isDottedQuad(text);
    }

    public static boolean isValidInet6Address(String text) {
        return text != null && Address.toByteArray(text, Address.IPv6) != null;
    }

    /** A prefix length, 0 to 128. */
    public static boolean isValidInet6Netmask(String text) {
        // At most three digits, so parseInt never overflows or sees a sign. "129" or "999" match
        // the pattern but fail the bound.
        return text != null && text.matches("\\d{1,3}") && Integer.parseInt(text) <= 128;
    }
}
