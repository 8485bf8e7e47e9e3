// Stand-in for the additionaluserinterface library, which no registry serves: a spinner of integers.
package additionaluserinterface;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SpinnerInteger extends JSpinner {
    public SpinnerInteger(int value, int min, int max, int step) {
        super(new SpinnerNumberModel(value, min, max, step));
    }

    public int get() {
        return ((Number)getValue()).intValue();
    }
}
