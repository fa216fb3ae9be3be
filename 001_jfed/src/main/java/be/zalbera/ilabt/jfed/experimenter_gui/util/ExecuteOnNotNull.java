package be.zalbera.ilabt.jfed.experimenter_gui.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Runs run() once, as soon as the observed value is not null: at once when it already is,
 * else on the first change to a non-null value.
 */
public abstract class ExecuteOnNotNull<T> implements Runnable {
    /**
     * run() may be called here, before a subclass's own fields are set, so run must not depend on
     * them.
     */
    public ExecuteOnNotNull(ObservableValue<T> observableValue) {
        if (observableValue.getValue() != null) {
            run();
            return;
        }
        observableValue.addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                if (newValue != null) {
                    // The listener is removed before run(), so run happens once even if run
                    // changes the value.
                    observableValue.removeListener(this);
                    run();
                }
            }
        });
    }
}
