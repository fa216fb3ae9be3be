package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

/** The RSpec being edited; the editor's dialogs change it in place. */
public class ModelRspecEditor {
    /**
     * Held by reference. Dialogs given this editor change the same RSpec object the caller holds.
     */
    private final FXModelRspec modelRspec;

    public ModelRspecEditor(FXModelRspec modelRspec) {
        this.modelRspec = modelRspec;
    }

    public FXModelRspec getModelRspec() {
        return modelRspec;
    }
}
