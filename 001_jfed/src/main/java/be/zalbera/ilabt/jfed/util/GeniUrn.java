package be.zalbera.ilabt.jfed.util;

/**
 * A GENI URN: urn:publicid:IDN+toplevelauthority+resourcetype+resourcename. A sub-authority is
 * part of the top-level authority after a ':', for example "example.org:proj".
 */
public class GeniUrn {
    private static final String PREFIX = "urn:publicid:IDN+";

    private final String topLevelAuthority;
    private final String resourceType;
    private final String resourceName;

    public GeniUrn(String encodedTopLevelAuthority, String resourceType, String encodedResourceName) {
        this.topLevelAuthority = encodedTopLevelAuthority;
        this.resourceType = resourceType;
        this.resourceName = encodedResourceName;
    }

    public static GeniUrn createGeniUrnFromEncodedParts(String encodedTopLevelAuthority, String resourceType, String encodedResourceName) {
        return new GeniUrn(encodedTopLevelAuthority, resourceType, encodedResourceName);
    }

    /** Returns null when the text is not a GENI URN. */
    public static GeniUrn parse(String urn) {
        if (urn == null || !urn.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = urn.substring(PREFIX.length()).split("\\+", 3);
        return parts.length == 3 ? new GeniUrn(parts[0], parts[1], parts[2]) : null;
    }

    public String getEncodedTopLevelAuthority() {
        return topLevelAuthority;
    }

    public String getEncodedTopLevelAuthority_withoutSubAuth() {
        int i = topLevelAuthority.indexOf(':');
        return i < 0 ? topLevelAuthority : topLevelAuthority.substring(0, i);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getEncodedResourceName() {
        return resourceName;
    }

    public String getValue() {
        return PREFIX + topLevelAuthority + "+" + resourceType + "+" + resourceName;
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeniUrn && ((GeniUrn) o).getValue().equals(getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }
}
