/*
 * Resolves a host name with either the org.xbill.DNS Address lookup or the JDK's InetAddress
 * lookup, then scans the answers for the first address of one IP family. Subclasses fix that
 * family by passing a version label and an InetAddress subclass, and getName and the result
 * messages both use the label. When an expected address is given, only a matching address of that
 * family counts as success; otherwise any address of the family does. Every other answer is listed
 * in the result message.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.Address;

public abstract class ResolveTest implements ConnectivityTest {
    private final String address;
    private final boolean useAlternativeResolver;
    /**
     * Null means any address of the family is accepted; the four-argument constructor always
     * leaves it null.
     */
    private final String expectedAddress;

    private final String ipVersion;
    private final Class<? extends InetAddress> inetAddressClass;

    public ResolveTest(String ipVersion, Class<? extends InetAddress> inetAddressClass, String address, boolean useAlternativeResolver){
        this.ipVersion = ipVersion;
        this.inetAddressClass = inetAddressClass;
        this.address = address;
        this.useAlternativeResolver = useAlternativeResolver;
        this.expectedAddress = null;
    }

    public ResolveTest(String ipVersion, Class<? extends InetAddress> inetAddressClass, String address, boolean useAlternativeResolver, String expectedAddress) {
        this.ipVersion = ipVersion;
        this.inetAddressClass = inetAddressClass;
        this.address = address;
        this.useAlternativeResolver = useAlternativeResolver;
        this.expectedAddress = expectedAddress;
    }

    @Override
    public String getName() {
        return "DNS Resolve IPv" + ipVersion + "-host using "
                + (useAlternativeResolver ? "org.xbill.DNS resolver" : "native java resolver")
                + " '" + address + "'"
                + (expectedAddress == null ? "" : " expecting to get address \"" + expectedAddress +"\"");

    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    private static String otherAddresses(InetAddress excludeInetAddress, InetAddress[] allInetAddresses){
        String res = "";
        for(InetAddress inetAddress : allInetAddresses){
            if((excludeInetAddress == null) || (! inetAddress.getHostAddress().equals(excludeInetAddress.getHostAddress()))){
                if(res.isEmpty()){
                    res +=inetAddress.getHostAddress();
                } else {
                    res += ", " + inetAddress.getHostAddress();
                }
            }
        }

        return res;
    }

    @Override
    public ConnectivityTestResult call() {
        try{
            final InetAddress[] inetAddresses;
            if(useAlternativeResolver){
                inetAddresses = Address.getAllByName(address);
            }else {
                inetAddresses = InetAddress.getAllByName(address);
            }

            for(InetAddress inetAddress : inetAddresses){
                // isInstance filters by family, so an IPv6 answer listed first is passed over in
                // the IPv4 test. The first qualifying answer in resolver order wins.
                if(inetAddressClass.isInstance(inetAddress)){
                    if((expectedAddress == null) || (inetAddress.getHostAddress().equals(expectedAddress))){
                        String other = otherAddresses(inetAddress, inetAddresses);

                        return new ConnectivityTestResult(Status.SUCCEEDED, "Successfully resolved \"" + address + "\" to " + inetAddress.getHostAddress() + (other.isEmpty() ? "" : " (additional results: " + other + ")"));
                    }
                }
            }

            // Reaching here means the lookup returned answers but none qualified, so the message
            // lists all of them.
            if(expectedAddress == null){
                return new ConnectivityTestResult(Status.FAILED, "Successfully resolved \"" + address + "\" but found no IPv" + ipVersion + " address: " + otherAddresses(null, inetAddresses));
            }else{
                return new ConnectivityTestResult(Status.FAILED, "Successfully resolved \"" + address + "\" but did not find expected IPv" + ipVersion + " address \"" + expectedAddress + "\": " + otherAddresses(null, inetAddresses));
            }

        } catch (UnknownHostException e) {
            // Only a name that cannot be resolved lands here; runtime exceptions still reach the
            // caller.
            return new ConnectivityTestResult(Status.FAILED, "Unable to resolve \"" + address + "\"");
        }
    }


}
