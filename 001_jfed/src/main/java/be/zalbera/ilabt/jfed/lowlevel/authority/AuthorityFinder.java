package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.util.GeniUrn;

/** Finds the authority a URN belongs to, by its top-level authority (without sub-authority). */
public class AuthorityFinder {
    public enum Purpose { CREATE_SLIVER }

    private final AuthorityListModel authorityListModel;

    public AuthorityFinder(AuthorityListModel authorityListModel) {
        this.authorityListModel = authorityListModel;
    }

    /** Returns null when no known authority matches. */
    public SfaAuthority findByUrn(GeniUrn urn, Purpose purpose) {
        for (SfaAuthority authority : authorityListModel.getAuthorities()) {
            // Sub-authorities are ignored, so "ch.geni.net:proj" matches the ch.geni.net
            // authority. The first match in list order wins.
            if (authority.getUrn().getEncodedTopLevelAuthority_withoutSubAuth().equals(urn.getEncodedTopLevelAuthority_withoutSubAuth())) {
                return authority;
            }
        }
        return null;
    }
}
