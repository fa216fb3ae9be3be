package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

/**
 * An RSpec held as text, as a model, or both. The missing form is made from the other on first
 * use and kept.
 */
public class RspecSource {
    private StringRspec stringRspec;
    private ModelRspec modelRspec;

    private final boolean xmlBased;

    public RspecSource(StringRspec stringRspec) {
        this.stringRspec = stringRspec;
        this.xmlBased = true;
    }

    public RspecSource(StringRspec stringRspec, ModelRspecType modelRspecType) {
        this(stringRspec);
    }

    public RspecSource(ModelRspec modelRspec) {
        this.modelRspec = modelRspec;
        this.xmlBased = false;
    }

    public RspecSource(String xmlRspecString, ModelRspecType modelRspecType) {
        this(new StringRspec(xmlRspecString), modelRspecType);
    }

    /** True when the source was given as XML text rather than built as a model. */
    public boolean isXmlBased() {
        return xmlBased;
    }

    public synchronized StringRspec getStringRspec() {
        if (stringRspec == null) {
            return new StringRspec(modelRspec.toXml());
        }
        return stringRspec;
    }

    public ModelRspec getModelRspec(ModelRspecType modelRspecType) {
        return getModelRspec();
    }

    public synchronized ModelRspec getModelRspec() {
        if (modelRspec == null) {
            modelRspec = new FXModelRspec(stringRspec.getXmlString());
        }
        return modelRspec;
    }
}
