/*
 * Resolves a host name and passes only if an IPv6 answer is among the results, giving the shared
 * resolve check the label "6" and the Inet6Address type.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.net.Inet6Address;

public class Resolve6Test extends ResolveTest {
    private static final String DEFAULT_IPV6_ADDRESS = "status.testbed.example";

    /**
     * Defaults to the org.xbill.DNS resolver.
     */
    public Resolve6Test(){
        this(DEFAULT_IPV6_ADDRESS, true);
    }

    public Resolve6Test(String address, boolean useAlternativeResolver) {
        super("6", Inet6Address.class, address, useAlternativeResolver);
    }

    public Resolve6Test(String address, boolean useAlternativeResolver, String expectedAddress) {
        super("6", Inet6Address.class, address, useAlternativeResolver, expectedAddress);
    }


}
