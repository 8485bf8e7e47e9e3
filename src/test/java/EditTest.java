// Editing the base and the fitted curves with the point tool, through the plug-in's canvas.

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;

import org.junit.jupiter.api.Test;

class EditTest extends PluginTestBase {

    @Test
    void draggedCurveHandleLandsOnTheMouseRowWithRampsToItsNeighbours() {
        ImagePlus imp = start(bands("curve"));
        press(imp, "Auto. Measure");
        assertEquals(79, table(imp).get("y-top", N/2));

        drag(imp, 100, 79, 100, 69);   // a middle handle: ramps over 10 columns each side
        drag(imp, 190, 79, 190, 69);   // the last regular handle: its right ramp spans 9 columns
        press(imp, "Show Table");
        Table t = table(imp);
        int[] x = {90, 95, 100, 105, 110, 190, 194, 199};
        int[] y = {79, 74, 69, 74, 79, 69, 73, 79};
        for (int i=0; i<x.length; i++) assertEquals(y[i], t.get("y-top", x[i]), "column " + x[i]);
    }
}
