package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import testbed.Testbed;

/** Client of a slice authority (user and slice API), reached at its URL. */
public class UserAndSliceApiWrapper {
    /** Whether slices must, may or may not be created in a sub-authority (project). */
    public enum SubAuthoritySupport { SUB_AUTHORITY_FORBIDDEN, SUB_AUTHORITY_ALLOWED, SUB_AUTHORITY_MANDATORY }

    private final Testbed sa;

    public UserAndSliceApiWrapper(SfaAuthority authority) {
        try {
            // The SLICE_AUTHORITY entry must be a file URL. The testbed is opened from that
            // directory.
            sa = Testbed.at(new File(authority.getUrls().get(ServerType.SLICE_AUTHORITY).toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isSliverRegistrationSupported() {
        return sa.isSliverRegistrationSupported();
    }

    public List<String> getSubAuthorities(GeniUrn userUrn) {
        return sa.getProjects(userUrn.getValue());
    }

    /** Returns the slice's expiration. */
    public Instant registerSlice(GeniUrn sliceUrn, GeniUrn userUrn, Instant expiration) {
        // Returns the expiration the authority recorded, not necessarily the one asked for.
        return sa.registerSlice(sliceUrn.getValue(), userUrn.getValue(), expiration).expires;
    }

    /** The user's slices, URN to expiration. */
    public Map<GeniUrn, Instant> getSlices(GeniUrn userUrn) {
        // Collectors.toMap throws IllegalStateException if two slices share a URN.
        return sa.getSlices(userUrn.getValue()).stream().collect(Collectors.toMap(s -> GeniUrn.parse(s.urn), s -> s.expires));
    }

    public void addSliceMember(GeniUrn sliceUrn, GeniUrn userUrn) {
        sa.addMember(sliceUrn.getValue(), userUrn.getValue());
    }

    /** The slice's members with their SSH keys. */
    public List<UserSpec> getSliceMemberKeys(GeniUrn sliceUrn) {
        // Member URNs are kept as the text the authority gives.
        return sa.getMemberKeys(sliceUrn.getValue()).entrySet().stream().map(e -> new UserSpec(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    public void renewSlice(GeniUrn sliceUrn, Instant expiration) {
        sa.renewSlice(sliceUrn.getValue(), expiration);
    }
}
