/*
 * Loads the known testbeds once, when the singleton is constructed, from a classpath resource and
 * keeps them in a list that getTestbedDescriptions() hands out. Each TestbedDescription pairs a
 * parsed URN with whether its line mentioned channels.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

/**
 * The program's configuration: the testbeds it knows, read from testbeds.txt next to this class.
 * Each line there is a component manager URN followed by the features of that testbed.
 */
@Singleton
public class JFedConfiguration {
    private final List<TestbedDescription> testbedDescriptions = new ArrayList<>();

    public JFedConfiguration() {
        // The resource is looked up relative to this class's package; an I/O error while reading
        // becomes an IllegalStateException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("testbeds.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Split on runs of whitespace after trimming: a blank line gives one empty token
                // and a line starting with # is a comment, both skipped; for "X a channels" the
                // URN is X and channel support is true, because the token "channels" may appear
                // anywhere on the line.
                String[] parts = line.trim().split("\\s+");
                if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
                    testbedDescriptions.add(new TestbedDescription(GeniUrn.parse(parts[0]), Arrays.asList(parts).contains("channels")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read testbeds.txt", e);
        }
    }

    public List<TestbedDescription> getTestbedDescriptions() {
        // Returns the list itself, not a copy, so changes by one caller are seen by every user of
        // this singleton.
        return testbedDescriptions;
    }

    /** A testbed known to the program. */
    public static class TestbedDescription {
        private final GeniUrn urn;
        private final boolean channelSupport;

        public TestbedDescription(GeniUrn urn, boolean channelSupport) {
            this.urn = urn;
            this.channelSupport = channelSupport;
        }

        public GeniUrn getUrn() {
            return urn;
        }

        public boolean hasChannelSupport() {
            return channelSupport;
        }
    }
}
