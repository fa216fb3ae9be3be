/*
 * Injected singleton that holds the user provider, proxy preferences and node factory, and passes
 * them to each new ControllerModel. Callers supply only the model source and the editor mode.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.model;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.util.ProxyPreferencesManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ControllerModelFactory {
    private final GeniUserProvider geniUserProvider;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ControllerNodeFactory controllerNodeFactory;

    @Inject
    public ControllerModelFactory(GeniUserProvider geniUserProvider, ProxyPreferencesManager proxyPreferencesManager, ControllerNodeFactory controllerNodeFactory) {
        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.controllerNodeFactory = controllerNodeFactory;
    }

    /**
     * Commands stay in this request rspec even when node information later comes from a manifest.
     */
    public ControllerModel createControllerModel(FXModelRspec requestModelRspec, ControllerModel.CommandEditorMode editorMode) {
        return new ControllerModel(requestModelRspec,editorMode,geniUserProvider,proxyPreferencesManager, controllerNodeFactory);
    }

    /**
     * The editor's model rspec serves as both the node model and the command model, and the
     * command model follows the node information afterwards.
     */
    public ControllerModel createControllerModel(ModelRspecEditor modelRspecEditor, ControllerModel.CommandEditorMode editorMode) {
        return new ControllerModel(modelRspecEditor,editorMode,geniUserProvider,proxyPreferencesManager, controllerNodeFactory);
    }
}
