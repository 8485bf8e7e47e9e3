// Stand-in for the additionaluserinterface library, which no registry serves: a dialog's bottom
// bar with a copyright text, a progress bar, and optional About, Help and Close buttons.
package additionaluserinterface;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class WalkBar extends JPanel {
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JButton bnAbout = new JButton("About");
    private final JButton bnHelp = new JButton("Help");
    private final JButton bnClose = new JButton("Close");
    private String about = "";

    //-------------------------------------------------------------------------

    public WalkBar(String copyright, boolean withAbout, boolean withHelp, boolean withClose) {
        super(new FlowLayout(FlowLayout.LEFT));
        add(new JLabel(copyright));
        add(progress);
        if (withAbout) add(bnAbout);
        if (withHelp) add(bnHelp);
        if (withClose) add(bnClose);
        bnAbout.addActionListener(e -> JOptionPane.showMessageDialog(this, about, "About",
            JOptionPane.INFORMATION_MESSAGE));
    }

    //-------------------------------------------------------------------------
    // The text that the About button shows

    public void fillAbout(String name, String version, String description, String author,
            String organisation, String date, String reference) {
        about = name + " " + version + "\n" + description + "\n" + author + ", " + organisation
            + "\n" + date + "\n" + reference;
    }

    //-------------------------------------------------------------------------

    public void reset() { progress.setValue(0); }
    public void finish() { progress.setValue(100); }
    public JButton getButtonClose() { return bnClose; }
}
