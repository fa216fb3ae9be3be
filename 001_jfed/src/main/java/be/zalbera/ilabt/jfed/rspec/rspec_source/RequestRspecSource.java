/*
 * RspecSource subtype for request RSpecs whose four constructors pass their arguments unchanged to
 * RspecSource, so one can be built from a StringRspec with or without a model type, a ModelRspec,
 * or raw XML text with a model type.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestRspecSource extends RspecSource {

    private static final Logger LOG = LoggerFactory.getLogger(RequestRspecSource.class);
    
    public RequestRspecSource(StringRspec stringRspec) {
        super(stringRspec);
    }

    public RequestRspecSource(StringRspec stringRspec, ModelRspecType modelRspecType) {
        super(stringRspec, modelRspecType);
    }

    public RequestRspecSource(ModelRspec modelRspec) {
        super(modelRspec);
    }

    public RequestRspecSource(String xmlRspecString, ModelRspecType modelRspecType) {
        super(xmlRspecString, modelRspecType);
    }
}
