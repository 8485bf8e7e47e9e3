// Stand-in for the additionaluserinterface library, which no registry serves: a panel that lays
// its components out on a grid, with gap pixels around each cell.
package additionaluserinterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class GridPanel extends JPanel {
    private final int gap;

    public GridPanel(int gap) {
        super(new GridBagLayout());
        this.gap = gap;
    }

    //-------------------------------------------------------------------------

    public void place(int row, int col, Component comp) {
        place(row, col, 1, 1, comp);
    }

    //-------------------------------------------------------------------------

    public void place(int row, int col, int width, int height, Component comp) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = col;
        c.gridy = row;
        c.gridwidth = width;
        c.gridheight = height;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(gap, gap, gap, gap);
        add(comp, c);
    }
}
