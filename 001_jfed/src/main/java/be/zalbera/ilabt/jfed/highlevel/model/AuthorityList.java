package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.inject.Singleton;

/**
 * The known authorities: the local testbed, kept in the directory named by the system property
 * "testbed.dir" (default ~/.testbed), whose slice authority and aggregate manager are reached
 * in-process at that directory's URL, and the ch.geni.net user and slice authority, served by the
 * same testbed.
 */
@Singleton
public class AuthorityList {
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;

    public AuthorityList() {
        File dir = new File(System.getProperty("testbed.dir", System.getProperty("user.home") + File.separator + ".testbed"));
        Map<ServerType, URL> urls = new EnumMap<>(ServerType.class);
        try {
            // Both servers share the directory URL; the wrappers turn it back into a File through
            // toURI().
            urls.put(ServerType.SLICE_AUTHORITY, dir.toURI().toURL());
            urls.put(ServerType.AGGREGATE_MANAGER, dir.toURI().toURL());
        } catch (MalformedURLException e) {
            // A file path is not expected to give a malformed URL; rethrown unchecked so the
            // constructor declares nothing.
            throw new IllegalStateException(e);
        }
        SfaAuthority testbed = new SfaAuthority(new GeniUrn("testbed.local", "authority", "cm"), "testbed.local", urls, "testbed");
        // Only a slice authority URL, the same directory as the testbed's, and no aggregate
        // manager entry.
        SfaAuthority geni = new SfaAuthority(new GeniUrn("ch.geni.net", "authority", "sa"), "ch.geni.net",
                Collections.singletonMap(ServerType.SLICE_AUTHORITY, urls.get(ServerType.SLICE_AUTHORITY)), "sa");
        // AuthorityFinder returns the first match in this order. The two top-level authorities
        // differ, so neither hides the other.
        authorityListModel = new AuthorityListModel(Arrays.asList(testbed, geni));
        authorityFinder = new AuthorityFinder(authorityListModel);
    }

    public AuthorityListModel getAuthorityListModel() {
        return authorityListModel;
    }

    public AuthorityFinder finder() {
        return authorityFinder;
    }
}
