package be.zalbera.ilabt.jfed.rspec.rspec_source;

/** The manifest RSpec a testbed returned for a slice. */
public class ManifestRspecSource extends RspecSource {
    public ManifestRspecSource(String xmlRspecString) {
        super(xmlRspecString, null);
    }
}
