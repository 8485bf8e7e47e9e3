// Auto. Measure, its maps and its table, through the plug-in as ImageJ runs it.

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class MeasureTest extends PluginTestBase {

    // The band image with the base dragged to rows 69 and 131, measured
    static Table measureAt69And131(ImagePlus imp) {
        start(imp);
        // The middle handle shifts its whole line, so the base runs flat on rows 69 and 131 in
        // every column before the measure.
        drag(imp, N/2, 80, N/2, 69);
        drag(imp, N/2, 120, N/2, 131);
        press(imp, "Auto. Measure");
        return table(imp);
    }

    @Test
    void bottomLineLandsOnTheEdgeAsTheTopOneDoes() {
        Table t = measureAt69And131(bands("edges"));
        // The top curve lands on row 59, the last dark row above the grey, and the bottom one on
        // row 139, the last grey row, giving outward diffs of 69-59=10 and 139-131=8.
        for (int x : new int[] {0, N/2, N-1}) {
            assertEquals(59, t.get("y-top", x));
            assertEquals(10, t.get("diff-top", x));
            assertEquals(139, t.get("y-bottom", x));
            assertEquals(8, t.get("diff-bottom", x));
        }
    }

    @Test
    void curvesStepAtTheColumnOfTheEdge() {
        // The outer edges step 2 rows toward the base at column 100
        Table t = measureAt69And131(image("step", (x, y) -> {
            // From column 100 the top grey starts at row 62 and the bottom grey ends at row 137,
            // so each curve must move 2 rows toward the base between columns 99 and 100.
            int e = x<N/2 ? 0 : 2;
            return y<60+e ? 20 : y<80 ? 100 : y<120 ? 220 : y<140-e ? 100 : 20;
        }));
        assertEquals(59, t.get("y-top", N/2-1));
        assertEquals(61, t.get("y-top", N/2));
        assertEquals(139, t.get("y-bottom", N/2-1));
        assertEquals(137, t.get("y-bottom", N/2));
    }

    @Test
    void showTableListsTheCurvesBaseAndOutwardDiffs() {
        ImagePlus imp = start(bands("table"));
        // With no stored settings this option starts on, and the click turns it off, so the
        // measure that follows must open no table.
        onEdt(() -> find(dialog(), JCheckBox.class, "Always show table").doClick());
        press(imp, "Auto. Measure");
        waitFor("the curves", () -> lines(imp)==4);
        // Leaves time for a table that would open after the curves, so the null check cannot pass
        // too early.
        IJ.wait(300);
        assertNull(WindowManager.getWindow("Results on table"));

        press(imp, "Show Table");
        Table t = table(imp);
        assertArrayEquals(new String[] {"X", "y-top", "y-bottom", "base-top", "base-bottom",
            "diff-top", "diff-bottom"}, t.headings);
        assertEquals(N-1, t.get("X", N-1));
        assertEquals(79, t.get("y-top", N/2));
        assertEquals(121, t.get("y-bottom", N/2));
        // With the detected base, the diffs are 80-79=1 above and 121-120=1 below.
        assertEquals(1, t.get("diff-top", N/2));
        assertEquals(1, t.get("diff-bottom", N/2));
    }

    @Test
    void previewRunsAMeasureAtEachParameterChange() {
        ImagePlus imp = start(bands("preview"));
        onEdt(() -> find(dialog(), JCheckBox.class, "Preview (run at any change)").doClick());
        // No button is pressed, so the table read next can only come from the measure that the
        // preview runs on this change.
        onEdt(() -> spinner("Delta (max.)").setValue(2));
        assertEquals(79, table(imp).get("y-top", N/2));
    }

    // The top and bottom maps that the dialog's button shows on "maps", closed once read
    static float[][] maps() {
        onEdt(() -> find(dialog(), JButton.class, "Show intermediate maps").doClick());
        float[][] maps = new float[2][];
        String[] names = {"Map Top of maps", "Map Bottom of maps"};
        for (int i=0; i<2; i++) {
            ImagePlus map = WindowManager.getImage(names[i]);
            assertEquals(N, map.getWidth());
            // Each map has one row per pixel of confinement plus one, which is 21 for the 20 that
            // the test sets.
            assertEquals(21, map.getHeight());
            maps[i] = (float[])map.getProcessor().getPixels();
            onEdt(map::close);
        }
        return maps;
    }

    @Test
    void intermediateMapsAreConfinementPlusOneRowsHighOnTheBaseAsItIsNow() {
        ImagePlus imp = start(bands("maps"));
        onEdt(() -> spinner("Confinement").setValue(20));
        drag(imp, N/2, 80, N/2, 69);
        float[][] shown = maps();   // before any measure, on the dragged base

        press(imp, "Auto. Measure");
        table(imp);
        float[][] measured = maps();
        // Equal maps before and after the measure show that the button builds them on the base as
        // it stands, just as the measure does.
        assertArrayEquals(measured[0], shown[0]);
        assertArrayEquals(measured[1], shown[1]);
    }
}
