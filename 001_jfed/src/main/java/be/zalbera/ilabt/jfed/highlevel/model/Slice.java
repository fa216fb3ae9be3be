package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A slice as known to this program: its URN, expiration, request and manifest RSpec and its
 * slivers. Tasks update it; the manifest property is set on the FX thread.
 */
public class Slice {
    private final GeniUrn urn;
    /**
     * Volatile because tasks write these and other threads read them.
     */
    private volatile Instant expirationDate;
    private volatile RequestRspecSource requestRspec;
    /**
     * Property listeners run on the thread that calls set, which is why it is set on the FX
     * thread.
     */
    private final ObjectProperty<ManifestRspecSource> manifestRspec = new SimpleObjectProperty<>();
    /**
     * Copy-on-write so readers can iterate while a task replaces the contents.
     */
    private final List<Sliver> slivers = new CopyOnWriteArrayList<>();
    private final List<SfaAuthority> authorities = new CopyOnWriteArrayList<>();

    public Slice(GeniUrn urn, Instant expirationDate) {
        this.urn = urn;
        this.expirationDate = expirationDate;
    }

    public String getName() {
        return urn.getEncodedResourceName();
    }

    /** The part of the URN's authority after ':', or null. */
    public String getSubAuthorityName() {
        // "ch.geni.net:proj" gives "proj", "ch.geni.net" gives null. Only the first ':' splits, so
        // "a:b:c" gives "b:c".
        String tla = urn.getEncodedTopLevelAuthority();
        int i = tla.indexOf(':');
        return i < 0 ? null : tla.substring(i + 1);
    }

    public GeniUrn getUrn() {
        return urn;
    }

    public String getUrnString() {
        return urn.getValue();
    }

    public Instant getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Instant expirationDate) {
        this.expirationDate = expirationDate;
    }

    public RequestRspecSource getRequestRspec() {
        return requestRspec;
    }

    public void setRequestRspec(RequestRspecSource requestRspec) {
        this.requestRspec = requestRspec;
    }

    public ManifestRspecSource getManifestRspec() {
        return manifestRspec.get();
    }

    public ObjectProperty<ManifestRspecSource> manifestRspecProperty() {
        return manifestRspec;
    }

    /** The slivers, replaced as a whole by each status answer. */
    public List<Sliver> getSlivers() {
        return slivers;
    }

    /** The authorities at which the slice has slivers. */
    public List<SfaAuthority> getAuthorities() {
        return authorities;
    }
}
