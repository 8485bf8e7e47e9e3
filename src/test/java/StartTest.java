// Start and Auto. Measure through the plug-in as ImageJ runs it.

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void startWithoutImageSaysNoOpenImage() {
        IJ.redirectErrorMessages();
        new Line_Detect().run("");
        assertTrue(IJ.getLog().contains("No open image."), IJ.getLog());
        assertNull(dialog());
    }

    @Test
    void startDetectsBaseAndMeasureDrawsCurvesAndTable() {
        ImagePlus imp = start(bands("gray"));
        assertArrayEquals(new int[] {80, 80, 80, 120, 120, 120}, base(imp));
        assertTrue(dialog().isVisible());

        press(imp, "Auto. Measure");
        waitFor("the curves", () -> lines(imp)==4);
        Table t = table(imp);
        assertEquals(80, t.get("base-top", 0));
        assertEquals(120, t.get("base-bottom", N-1));
        assertTrue(t.get("y-top", 100)<80 && t.get("y-bottom", 100)>120);
    }
}
