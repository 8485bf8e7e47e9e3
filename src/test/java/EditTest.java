// Editing the base and the fitted curves with the point tool, through the plug-in's canvas.

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;

import org.junit.jupiter.api.Test;

class EditTest extends PluginTestBase {

    @Test
    void draggedCurveHandleLandsOnTheMouseRowWithRampsToItsNeighbours() {
        ImagePlus imp = start(bands("curve"));
        press(imp, "Auto. Measure");
        // Before any edit the top curve lies on row 79 at the middle column.
        assertEquals(79, table(imp).get("y-top", N/2));

        drag(imp, 100, 79, 100, 69);   // a middle handle: ramps over 10 columns each side
        drag(imp, 190, 79, 190, 69);   // the last regular handle: its right ramp spans 9 columns
        press(imp, "Show Table");
        Table t = table(imp);
        // Each ramp runs from the handle's row to its neighbour's: column 95, halfway, gets 74;
        // column 194, 4 of 9 columns along, gets 69+10*4/9=73.4, so 73.
        int[] x = {90, 95, 100, 105, 110, 190, 194, 199};
        int[] y = {79, 74, 69, 74, 79, 69, 73, 79};
        for (int i=0; i<x.length; i++) assertEquals(y[i], t.get("y-top", x[i]), "column " + x[i]);
    }

    @Test
    void baseHandlesMoveCornersAndLinesAndResetBringsTheDetectedBase() {
        ImagePlus imp = start(bands("base"));
        drag(imp, 0, 80, 0, 70);         // a corner moves its side's two corners, gap kept
        // Handles run around the outline: top left to right, then bottom right to left.
        assertBase(imp, 70, 75, 80, 120, 115, 110);
        drag(imp, N/2, 115, N/2, 100);   // a midpoint shifts its line
        assertBase(imp, 70, 75, 80, 105, 100, 95);
        drag(imp, N/2, 75, N/2, 95);     // the lines end 5 px apart at the middle
        assertBase(imp, 90, 95, 100, 105, 100, 95);
        // The row of asserts below shows this drag left the base as it was.
        drag(imp, N/2, 95, N/2, 60);     // refused: under 10 px apart
        drag(imp, N-1, 100, N-1, 110);
        assertBase(imp, 90, 100, 110, 115, 105, 95);

        press(imp, "Auto. Measure");
        assertEquals(110, table(imp).get("base-top", N-1));   // the sloped line ends on its corner
        // A curve has a handle every 10 columns from 0 to 190 plus one on column 199, so 21 per
        // curve.
        waitFor("the curves", () -> handles(imp).size()==2*21);
        press(imp, "Modify Baseline");
        assertBase(imp, 90, 100, 110, 115, 105, 95);
        press(imp, "Reset Baseline");
        assertBase(imp, 80, 80, 80, 120, 120, 120);
    }
}
