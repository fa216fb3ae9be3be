package be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl;

import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import testbed.Testbed;

/** Client of one authority's aggregate manager, reached at its URL. */
public class AutomaticAggregateManagerWrapper {
    private final SfaAuthority authority;
    private final Testbed am;

    /**
     * Instances come only from the factory below.
     */
    private AutomaticAggregateManagerWrapper(SfaAuthority authority) {
        this.authority = authority;
        try {
            // Needs an AGGREGATE_MANAGER file URL. The ch.geni.net authority in AuthorityList has
            // none.
            am = Testbed.at(new File(authority.getUrls().get(ServerType.AGGREGATE_MANAGER).toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Singleton
    public static class AutomaticAggregateManagerWrapperFactory {
        public AutomaticAggregateManagerWrapper create(SfaAuthority authority) {
            return new AutomaticAggregateManagerWrapper(authority);
        }
    }

    /** The testbed can change the users and keys of running nodes. */
    public boolean isEditSshKeysSupported() {
        return true;
    }

    /** Replaces the users of the nodes; each user logs in with the name in its URN. */
    public void updateUsers(GeniUrn sliceUrn, List<UserSpec> userSpecs) throws Exception {
        Map<String, List<String>> users = new LinkedHashMap<>();
        for (UserSpec userSpec : userSpecs) {
            // The login name is the URN's resource name. Two URNs with the same name from
            // different authorities become one entry, and the later keys win.
            users.put(GeniUrn.parse(userSpec.getUrn()).getEncodedResourceName(), userSpec.getSshKey());
        }
        am.updateUsers(sliceUrn.getValue(), users);
    }

    /** The users of the nodes with their keys. */
    public List<UserSpec> getUsers(GeniUrn sliceUrn) {
        // Each login name becomes a user URN under this authority's top-level authority. A user
        // from another authority therefore comes back with a URN different from the one sent to
        // updateUsers.
        return am.getUsers(sliceUrn.getValue()).entrySet().stream()
                .map(e -> new UserSpec(new GeniUrn(authority.getUrn().getEncodedTopLevelAuthority(), "user", e.getKey()).getValue(), e.getValue()))
                .collect(Collectors.toList());
    }

    /** Restarts the nodes of the slice. */
    public void restart(GeniUrn sliceUrn) throws Exception {
        am.restart(sliceUrn.getValue());
    }

    /** Returns the advertisement RSpec: all resources, or only the available ones. */
    public String listResources(boolean available) {
        // True restricts the answer to the resources still free.
        return am.listResources(available);
    }

    public void allocate(GeniUrn sliceUrn, String requestRspec, Instant expiration) {
        am.allocate(sliceUrn.getValue(), requestRspec, expiration);
    }

    /** Returns the manifest RSpec. */
    public String provision(GeniUrn sliceUrn, String userName, List<PublicKey> keys) {
        return am.provision(sliceUrn.getValue(), userName, keys);
    }

    public List<Sliver> status(GeniUrn sliceUrn) {
        // The map keys are dropped; every sliver is tagged with this wrapper's authority.
        return am.status(sliceUrn.getValue()).values().stream()
                .map(s -> new Sliver(GeniUrn.parse(s.urn), authority, s.status, s.expires)).collect(Collectors.toList());
    }

    /** Returns the manifest RSpec, or null when nothing is provisioned. */
    public String describe(GeniUrn sliceUrn) {
        return am.describe(sliceUrn.getValue());
    }

    public void renew(GeniUrn sliceUrn, Instant expiration) {
        am.renew(sliceUrn.getValue(), expiration);
    }

    public void delete(GeniUrn sliceUrn) {
        am.delete(sliceUrn.getValue());
    }
}
