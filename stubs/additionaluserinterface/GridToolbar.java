// Stand-in for the additionaluserinterface library, which no registry serves: a grid panel
// framed with its title.
package additionaluserinterface;

import javax.swing.BorderFactory;

public class GridToolbar extends GridPanel {
    public GridToolbar(String title) {
        super(2);
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
