package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

/** An RSpec as XML text. */
public class StringRspec {
    private final String xml;

    public StringRspec(String xml) {
        this.xml = xml;
    }

    public String getXmlString() {
        return xml;
    }

    /**
     * Stitching is needed when a link joins nodes of more than one component manager.
     */
    public boolean isStitching(AuthorityListModel authorityListModel, AuthorityFinder authorityFinder) {
        return new FXModelRspec(xml).hasLinkAcrossManagers();
    }
}
