/*
 * Holds one immutable sliver entry: its URN, the authority that reported it, the status text and
 * the expiration, as built from an aggregate manager's status answer.
 */
package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;

/** A sliver: the part of a slice at one aggregate manager, for one node. */
public class Sliver {
    private final GeniUrn urn;
    private final SfaAuthority authority;
    /**
     * The status text as the aggregate manager returns it, not checked against any set of values.
     */
    private final String status;
    private final Instant expirationDate;

    public Sliver(GeniUrn urn, SfaAuthority authority, String status, Instant expirationDate) {
        this.urn = urn;
        this.authority = authority;
        this.status = status;
        this.expirationDate = expirationDate;
    }

    public GeniUrn getUrn() {
        return urn;
    }

    public SfaAuthority getAuthority() {
        return authority;
    }

    public String getStatus() {
        return status;
    }

    public Instant getExpirationDate() {
        return expirationDate;
    }
}
