// Auto. Measure, its maps and its table, through the plug-in as ImageJ runs it.

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;

import org.junit.jupiter.api.Test;

class MeasureTest extends PluginTestBase {

    // The band image with the base dragged to rows 69 and 131, measured
    static Table measureAt69And131(ImagePlus imp) {
        start(imp);
        drag(imp, N/2, 80, N/2, 69);
        drag(imp, N/2, 120, N/2, 131);
        press(imp, "Auto. Measure");
        return table(imp);
    }

    @Test
    void bottomLineLandsOnTheEdgeAsTheTopOneDoes() {
        Table t = measureAt69And131(bands("edges"));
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
            int e = x<N/2 ? 0 : 2;
            return y<60+e ? 20 : y<80 ? 100 : y<120 ? 220 : y<140-e ? 100 : 20;
        }));
        assertEquals(59, t.get("y-top", N/2-1));
        assertEquals(61, t.get("y-top", N/2));
        assertEquals(139, t.get("y-bottom", N/2-1));
        assertEquals(137, t.get("y-bottom", N/2));
    }
}
