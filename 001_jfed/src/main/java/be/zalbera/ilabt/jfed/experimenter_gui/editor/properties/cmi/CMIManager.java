package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi;

import be.zalbera.ilabt.jfed.util.GeniUrn;

/** Hands out the information kept about each component manager (testbed). */
public interface CMIManager {
    /**
     * GlobalCMIManager returns the same object each time for equal URNs.
     */
    ComponentManagerInfo getComponentManagerInfo(GeniUrn componentManagerUrn);
}
