package be.zalbera.ilabt.jfed.lowlevel.api.user_spec;

import java.util.List;

/** A user (by URN) with the SSH public keys that may log in to the experiment's nodes. */
public class UserSpec {
    private final String urn;
    private final List<String> sshKey;

    /**
     * Keeps the given list, so the caller's later changes show here.
     */
    public UserSpec(String urn, List<String> sshKey) {
        this.urn = urn;
        this.sshKey = sshKey;
    }

    public String getUrn() {
        return urn;
    }

    /** The keys in OpenSSH authorized_keys format. */
    public List<String> getSshKey() {
        return sshKey;
    }
}
