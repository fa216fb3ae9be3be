package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.util.GeniUrn;

/** A (wireless) channel of a testbed: {@code <channel component_id component_manager_id component_name/>}. */
public interface Channel {
    String getComponentId();

    GeniUrn getComponentManagerId();

    String getComponentName();
}
