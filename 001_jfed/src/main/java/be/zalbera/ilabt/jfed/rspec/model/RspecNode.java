package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.util.GeniUrn;

/** A node of an RSpec. */
public interface RspecNode {
    String getClientId();

    GeniUrn getComponentManagerId();
}
