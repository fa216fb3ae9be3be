package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An authority (testbed or user authority) with the URLs of its servers. An authority without
 * any server URL is "fake": it is only known by name, for example from a user certificate.
 */
public class SfaAuthority {
    private final GeniUrn urn;
    private final String hrn;
    private final Map<ServerType, URL> urls;
    private final String type;

    public SfaAuthority(GeniUrn urn, String hrn, Map<ServerType, URL> urls, String type) {
        this.urn = urn;
        this.hrn = hrn;
        this.urls = urls;
        this.type = type;
    }

    public GeniUrn getUrn() {
        return urn;
    }

    public String getHrn() {
        return hrn;
    }

    /**
     * The name shown to the user is the HRN.
     */
    public String getName() {
        return hrn;
    }

    public Map<ServerType, URL> getUrls() {
        return urls;
    }

    public boolean isType(String type) {
        // Compares the argument with this authority's type, so a null argument throws.
        return type.equals(this.type);
    }

    public boolean isFake() {
        // The map must not be null; an empty one means no server is known.
        return urls.isEmpty();
    }

    /**
     * Always empty, so SSH terminals get no proxies from here.
     */
    public List<JFedConnection.ProxyInfo> getProxies() {
        return Collections.emptyList();
    }
}
