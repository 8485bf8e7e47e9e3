// Stand-in for the additionaluserinterface library, which no registry serves: a spinner of doubles.
package additionaluserinterface;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SpinnerDouble extends JSpinner {
    public SpinnerDouble(double value, double min, double max, double step) {
        super(new SpinnerNumberModel(value, min, max, step));
    }

    public double get() {
        return ((Number)getValue()).doubleValue();
    }
}
