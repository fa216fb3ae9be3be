package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import static org.junit.Assert.assertEquals;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UserSpecParserTest {
    /** Written user specs read back whole, also a key whose comment the XML escapes. */
    @Test
    public void writtenUserSpecsReadBack() throws Exception {
        List<UserSpec> specs = Arrays.asList(
                new UserSpec("urn:publicid:IDN+testbed.local+user+tom", Arrays.asList("ssh-rsa AAAA tom&jerry@host", "ssh-rsa BBBB\n")),
                new UserSpec("urn:publicid:IDN+testbed.local+user+jerry", Collections.singletonList("ssh-ed25519 CCCC <jerry>")));
        List<UserSpec> read = new UserSpecParser(new UserSpecWriter(specs).call()).call();

        assertEquals(2, read.size());
        assertEquals("urn:publicid:IDN+testbed.local+user+tom", read.get(0).getUrn());
        assertEquals(Arrays.asList("ssh-rsa AAAA tom&jerry@host", "ssh-rsa BBBB"), read.get(0).getSshKey());
        assertEquals(Collections.singletonList("ssh-ed25519 CCCC <jerry>"), read.get(1).getSshKey());
    }
}
