/*
 * Contract for a holder of detail tabs that callers can add, remove, check for and select.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import javafx.scene.control.Tab;

public interface DetailsTabHost {

    public void addDetailsTab(Tab tab);

    public void removeDetailsTab(Tab tab);

    public boolean containsDetailsTab(Tab tab);

    public void selectDetailsTab(Tab tab);
}
