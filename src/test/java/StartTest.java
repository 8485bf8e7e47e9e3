// Start and Auto. Measure through the plug-in as ImageJ runs it.

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void startWithoutImageSaysNoOpenImage() {
        // Sends the next error message to the Log window instead of a modal box, so the test can
        // read it back.
        IJ.redirectErrorMessages();
        new Line_Detect().run("");
        assertTrue(IJ.getLog().contains("No open image."), IJ.getLog());
        assertNull(dialog());
    }

    @Test
    void startDetectsBaseAndMeasureDrawsCurvesAndTable() {
        ImagePlus imp = start(bands("gray"));
        // There are three handles on each base line, on rows 80 and 120, where the bright band
        // begins and ends.
        assertBase(imp, 80, 80, 80, 120, 120, 120);
        assertTrue(dialog().isVisible());

        press(imp, "Auto. Measure");
        waitFor("the curves", () -> lines(imp)==4);
        Table t = table(imp);
        assertEquals(80, t.get("base-top", 0));
        assertEquals(120, t.get("base-bottom", N-1));
        // Both curves lie outside the band at column 100: above the top of the base and below its
        // bottom.
        assertTrue(t.get("y-top", 100)<80 && t.get("y-bottom", 100)>120);
    }

    @Test
    void rgbImageIsAveragedToGray() {
        // In the band red and green fall while blue rises more: the mean rises, as in "gray"
        ColorProcessor cp = new ColorProcessor(N, N);
        // Outside the band the mean is (120+100+0)/3 = 73.3 and inside it is (90+0+255)/3 = 115,
        // so the band is brighter, as in the gray image.
        for (int y=0; y<N; y++) for (int x=0; x<N; x++) cp.set(x, y, y>=80 && y<120 ? 0x5A00FF : 0x786400);
        assertBase(start(new ImagePlus("rgb", cp)), 80, 80, 80, 120, 120, 120);
    }

    @Test
    void optionsButtonReopensTheDialogWhoseDisplayValuesRedrawTheOverlay() {
        ImagePlus imp = start(bands("options"));
        onEdt(() -> find(dialog(), JButton.class, "Close").doClick());
        press(imp, "Options");
        assertTrue(dialog().isVisible());

        // A typed Spacing of 0, which would never end the drawing of the handles, is refused
        JSpinner spacing = spinner("Spacing in curve");
        onEdt(() -> {
            JFormattedTextField field = ((JSpinner.DefaultEditor)spacing.getEditor()).getTextField();
            field.setText("0");
            try {
                // A rejected edit throws ParseException, which is caught here; the spinner then
                // keeps its value of 10.
                field.commitEdit();
            }
            catch (ParseException refused) {}
        });
        assertEquals(10, spacing.getValue());

        press(imp, "Auto. Measure");
        table(imp);
        // Handles at columns 0, 10, ..., 190 plus one on the last column, 199, give 21 per curve,
        // and there are two curves.
        waitFor("the handles every 10 columns and on the last", () -> handles(imp).size()==2*21);
        onEdt(() -> {
            spinner("Spacing in curve").setValue(20);
            spinner("Opacity").setValue(40);
            spinner("Stroke").setValue(2.0);
        });
        // Changing the spinners alone redraws the overlay: a spacing of 20 gives columns 0 to 180
        // plus 199, which is 11 handles per curve.
        waitFor("the handles every 20 columns and on the last", () -> handles(imp).size()==2*11);
        Roi curve = imp.getOverlay().get(0);
        // An opacity of 40 gives 0.40*255 = 102 as the stroke's alpha.
        assertEquals(102, curve.getStrokeColor().getAlpha());
        assertEquals(2, curve.getStrokeWidth());
    }

    @Test
    void bottomBarShowsProgressAndTheCreditsInAbout() {
        ImagePlus imp = start(bands("about"));
        press(imp, "Auto. Measure");
        table(imp);
        // The first progress bar in the dialog belongs to its bottom bar, which is full once the
        // measure has finished.
        assertEquals(100, find(dialog(), JProgressBar.class, null).getValue());

        JButton about = find(dialog(), JButton.class, "About");
        // Clicked later, because the About message box is modal and would block the test thread.
        EventQueue.invokeLater(about::doClick);
        waitFor("the credits", () -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? find((Container)w, JOptionPane.class, null) : null;
                // The message must hold the author and the organisation, joined by a comma as the
                // bottom bar's About text joins them.
                if (pane!=null && pane.getMessage().toString().contains("Jane Doe, Acme Vision Lab")) return true;
            }
            return false;
        });
    }
}
