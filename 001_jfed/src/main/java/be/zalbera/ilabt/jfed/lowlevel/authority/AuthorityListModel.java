/*
 * Wraps the given list of authorities without copying it, so later changes to that list show
 * through getAuthorities.
 */
package be.zalbera.ilabt.jfed.lowlevel.authority;

import java.util.List;

/** The known authorities. */
public class AuthorityListModel {
    private final List<SfaAuthority> authorities;

    public AuthorityListModel(List<SfaAuthority> authorities) {
        this.authorities = authorities;
    }

    public List<SfaAuthority> getAuthorities() {
        return authorities;
    }
}
