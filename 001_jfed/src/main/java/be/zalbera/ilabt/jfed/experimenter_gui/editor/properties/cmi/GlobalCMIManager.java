/*
 * Gives one ComponentManagerInfo per component manager URN for the whole program, creating it on
 * the first request and returning the same instance afterwards, so fetched advertisements are
 * shared. The authority is looked up for sliver creation; when none is found, one is built from
 * the URN alone.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi;

import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One ComponentManagerInfo per component manager for the whole program, so a fetched advertisement
 * is shared. A component manager that is not a known authority gets one known by name only.
 */
@Singleton
public class GlobalCMIManager implements CMIManager {
    private final AuthorityList authorityList;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory;
    private final Map<GeniUrn, ComponentManagerInfo> infos = new HashMap<>();

    @Inject
    public GlobalCMIManager(AuthorityList authorityList, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory) {
        this.authorityList = authorityList;
        this.amFactory = amFactory;
    }

    @Override
    public synchronized ComponentManagerInfo getComponentManagerInfo(GeniUrn componentManagerUrn) {
        return infos.computeIfAbsent(componentManagerUrn, urn -> {
            SfaAuthority authority = authorityList.finder().findByUrn(urn, AuthorityFinder.Purpose.CREATE_SLIVER);
            if (authority == null) {
                // The fallback authority takes its name from the URN's encoded top-level authority
                // and is given an empty map.
                authority = new SfaAuthority(urn, urn.getEncodedTopLevelAuthority(), Collections.emptyMap(), "unknown");
            }
            return new ComponentManagerInfo(authority, amFactory);
        });
    }
}
