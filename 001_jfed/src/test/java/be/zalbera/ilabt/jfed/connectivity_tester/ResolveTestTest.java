/*
 * Points dnsjava's default resolver at the loopback address, then checks that Resolve4Test and
 * Resolve6Test report SUCCEEDED or FAILED for localhost and for a literal address, including the
 * exact message when a name resolves but has no address of the asked version.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

public class ResolveTestTest {
    @BeforeClass
    public static void useLoopbackDnsServer() {
        // names not in the hosts file go to 127.0.0.1 only
        SimpleResolver resolver = new SimpleResolver(InetAddress.getLoopbackAddress());
        // The 500 ms timeout keeps any lookup that no loopback server answers from stalling the
        // tests.
        resolver.setTimeout(Duration.ofMillis(500));
        // The default resolver is shared by every Lookup in the JVM, so it holds for all the tests
        // in this class.
        Lookup.setDefaultResolver(resolver);
    }

    @Test
    public void resolvesLocalhostWithBothResolvers() {
        assertEquals(Status.SUCCEEDED, new Resolve4Test("localhost", true, "127.0.0.1").call().getStatus());
        assertEquals(Status.SUCCEEDED, new Resolve4Test("localhost", false).call().getStatus());
    }

    @Test
    public void failsOnAnotherAddressOrNoAddressOfTheVersion() {
        assertEquals(Status.FAILED, new Resolve4Test("localhost", false, "127.0.0.2").call().getStatus());
        ConnectivityTestResult result = new Resolve6Test("127.0.0.1", true).call();
        assertEquals(Status.FAILED, result.getStatus());
        assertEquals("Successfully resolved \"127.0.0.1\" but found no IPv6 address: 127.0.0.1", result.getMessage());
    }
}
