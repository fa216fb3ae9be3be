package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/** What is known of the logged in user's slices and projects (sub-authorities). */
@Singleton
public class EasyModel {
    private final Map<GeniUrn, Slice> slices = new ConcurrentHashMap<>();
    private final List<String> subAuthorityNames = new CopyOnWriteArrayList<>();
    private final List<String> userKeys = new CopyOnWriteArrayList<>();

    /** The user's SSH public keys (OpenSSH lines) given to new nodes. */
    public List<String> getUserKeys() {
        // A live list: changes made through it are seen by every user of the model.
        return userKeys;
    }

    public void addUserKey(String key) {
        userKeys.add(key);
    }

    public List<Slice> getSlices() {
        // A snapshot: later additions do not show in it, and changing it does not change the
        // model.
        return new CopyOnWriteArrayList<>(slices.values());
    }

    /** Returns the known slice with this URN, or a new one with the given expiration. */
    public Slice getOrCreateSlice(GeniUrn urn, java.time.Instant expirationDate) {
        // computeIfAbsent is atomic per URN, so concurrent tasks share one Slice. The expiration
        // is overwritten even for a slice already known.
        Slice slice = slices.computeIfAbsent(urn, u -> new Slice(u, expirationDate));
        slice.setExpirationDate(expirationDate);
        return slice;
    }

    /** Forgets all but the URN and expiration of a slice, so it can be reused. */
    public Slice resetSlice(GeniUrn urn) {
        Slice old = slices.get(urn);
        // Replaces the object. Holders of the old Slice keep its old state. An unknown URN gets a
        // null expiration.
        Slice slice = new Slice(urn, old == null ? null : old.getExpirationDate());
        slices.put(urn, slice);
        return slice;
    }

    public UserAndSliceApiWrapper.SubAuthoritySupport getSubAuthoritySupport() {
        return UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_ALLOWED;
    }

    /** The user's projects; a live list, filled by HighLevelController.findSubAuthorities(). */
    public List<String> getSubAuthorityNames() {
        return subAuthorityNames;
    }
}
