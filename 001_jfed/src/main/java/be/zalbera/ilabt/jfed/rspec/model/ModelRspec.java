package be.zalbera.ilabt.jfed.rspec.model;

import java.util.List;

/** An RSpec read into objects. */
public interface ModelRspec {
    List<? extends RspecNode> getNodes();

    List<? extends Channel> getChannels();

    String toXml();
}
