/*
 * Bridges JavaFX's untyped ChangeListener callback to a Boolean-typed onValueChanged hook, which
 * is empty here, and keeps the NewVersionController passed at construction.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.NewVersionController;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ControllerChangeListener implements ChangeListener
{
    final NewVersionController controller;

    public ControllerChangeListener(NewVersionController controller) {
        this.controller = controller;
    }

    public void onValueChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // The casts throw ClassCastException if the observed value is not a Boolean; null values
        // pass through unchanged.
        onValueChanged(observable, (Boolean) oldValue, (Boolean) newValue);
    }
}
