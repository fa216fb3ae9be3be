package be.zalbera.ilabt.jfed.rspec.model;

/** The implementations of the RSpec model. */
public enum ModelRspecType {
    FX
}
