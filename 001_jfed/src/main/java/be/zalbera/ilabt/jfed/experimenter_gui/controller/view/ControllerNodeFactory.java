/*
 * ControllerNodes reaches this factory through the model's getControllerNodeFactory() and asks it
 * for one line per node; the same three service instances go into every node made here, so callers
 * pass only per-node values.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javax.inject.Inject;

/**
 * Builds ControllerNodes with the injected services they use.
 */
public class ControllerNodeFactory {
    private final GeniUserProvider geniUserProvider;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final SSHTerminalUtil sshTerminalUtil;

    /**
     * Guice fills this constructor, so the services stay fixed for the factory's lifetime.
     */
    @Inject
    public ControllerNodeFactory(GeniUserProvider geniUserProvider, NodePropertiesDialogFactory nodePropertiesDialogFactory, SSHTerminalUtil sshTerminalUtil) {
        this.geniUserProvider = geniUserProvider;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.sshTerminalUtil = sshTerminalUtil;
    }

    /**
     * uniqueNodeId picks the node; barrierSegment is the model segment and segmentParent the view
     * segment this line belongs to.
     */
    public ControllerNode create(String uniqueNodeId, ControllerModel model, ControllerController controller,
                                 ExperimentBarrierSegment barrierSegment, ControllerBarrierSegment segmentParent) {
        return new ControllerNode(uniqueNodeId, model, controller, barrierSegment, segmentParent, geniUserProvider, nodePropertiesDialogFactory, sshTerminalUtil);
    }
}
