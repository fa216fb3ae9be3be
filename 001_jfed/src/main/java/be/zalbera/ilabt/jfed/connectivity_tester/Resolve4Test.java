/*
 * Resolves a host name and passes only if an IPv4 answer is among the results, giving the shared
 * resolve check the label "4" and the Inet4Address type.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.net.Inet4Address;

public class Resolve4Test extends ResolveTest {
    private static final String DEFAULT_IPV4_ADDRESS = "status.testbed.example";

    /**
     * Defaults to the org.xbill.DNS resolver.
     */
    public Resolve4Test(){
        this(DEFAULT_IPV4_ADDRESS, true);
    }

    public Resolve4Test(String address, boolean useAlternativeResolver) {
        super("4", Inet4Address.class, address, useAlternativeResolver);
    }

    public Resolve4Test(String address, boolean useAlternativeResolver, String expectedAddress) {
        super("4", Inet4Address.class, address, useAlternativeResolver, expectedAddress);
    }

}
