// Test helper: starts Line_Detect on an image made in the test, as ImageJ runs it, and drives the
// plug-in's window, Options dialog and canvas; every window is closed after each test.

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.ByteProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

abstract class PluginTestBase {
    /**
     * Every test image is N by N, and a full table holds one row per image column.
     */
    static final int N = 200;
    static File settingsFile;

    //-------------------------------------------------------------------------

    @BeforeAll
    static void startImageJ() {
        if (IJ.getInstance()!=null) return;
        // The settings file lies in the plugins folder under the "plugins.dir" property; each test
        // deletes it and some check it.
        File plugins = new File(System.getProperty("plugins.dir"), "plugins");
        plugins.mkdirs();
        settingsFile = new File(plugins, "Line_Detect.txt");
        // Started once for all test classes, with no main window shown.
        new ImageJ(ImageJ.NO_SHOW);
    }

    @BeforeEach
    void noStoredSettings() {
        // Each test starts from the default settings.
        settingsFile.delete();
    }

    @AfterEach
    void closeAll() {
        onEdt(() -> {
            int[] ids = WindowManager.getIDList();
            // getIDList gives null when no image is open.
            if (ids!=null) for (int id : ids) WindowManager.getImage(id).close();
            // Closing a closed Log window would open a new one: only shown windows are closed
            for (Window w : Window.getWindows()) {
                if (!w.isDisplayable()) continue;
                if (w instanceof TextWindow) ((TextWindow)w).close();
                else if (!(w instanceof ImageJ)) w.dispose();
            }
        });
    }

    //-------------------------------------------------------------------------
    // A 200x200 8-bit image whose pixel (x, y) is value(x, y)

    static ImagePlus image(String title, IntBinaryOperator value) {
        ByteProcessor bp = new ByteProcessor(N, N);
        for (int y=0; y<N; y++) for (int x=0; x<N; x++) bp.set(x, y, value.applyAsInt(x, y));
        return new ImagePlus(title, bp);
    }

    // Dark background, grey 60..79 and 120..139, a bright band 80..119: the base lies on 80/120
    static ImagePlus bands(String title) {
        return image(title, (x, y) -> y<60 ? 20 : y<80 ? 100 : y<120 ? 220 : y<140 ? 100 : 20);
    }

    //-------------------------------------------------------------------------
    // Shows the image and runs the plug-in on it as ImageJ does

    static ImagePlus start(ImagePlus imp) {
        imp.show();
        waitFor("the image window", () -> imp.getWindow()!=null && imp.getWindow().isShowing());
        new Line_Detect().run("");
        // Six handles, three per base line, show that the base was detected and drawn.
        waitFor("the base", () -> handles(imp).size()==6);
        return imp;
    }

    //-------------------------------------------------------------------------

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms and fails after 20 s with what it was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis()>end) throw new AssertionError("timed out waiting for " + what);
            IJ.wait(20);
        }
    }

    static void onEdt(Runnable r) {
        try {
            // Blocks until r has run; this throws if called from the event thread itself.
            EventQueue.invokeAndWait(r);
        }
        catch (Exception ex) {
            // Wraps the checked interruption and the failure of r so that callers need no try.
            throw new RuntimeException(ex);
        }
    }

    //-------------------------------------------------------------------------
    // Presses a button of the plug-in's window through its own listeners

    static void press(ImagePlus imp, String label) {
        onEdt(pressing(imp, label));
    }

    // The press itself, to run on the event thread
    static Runnable pressing(ImagePlus imp, String label) {
        // The AWT Button has no doClick, so the press calls its listeners directly; the button is
        // looked up now, outside the event thread.
        Button b = find(imp.getWindow(), Button.class, label);
        return () -> {
            for (ActionListener l : b.getActionListeners())
                l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
        };
    }

    //-------------------------------------------------------------------------
    // The first component of that class below c whose label or text is name (any, if null)

    static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (Component child : c.getComponents()) {
            // Depth first, and a matching container is returned before its children are searched.
            if (type.isInstance(child) && (name==null || name.equals(text(child)))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container)child, type, name);
                if (found!=null) return found;
            }
        }
        return null;
    }

    static String text(Component c) {
        if (c instanceof Button) return ((Button)c).getLabel();
        if (c instanceof javax.swing.AbstractButton) return ((javax.swing.AbstractButton)c).getText();
        if (c instanceof JLabel) return ((JLabel)c).getText();
        // Other components have no text and match only a null name.
        return null;
    }

    //-------------------------------------------------------------------------
    // The Options dialog and its spinner placed after the given label

    static JDialog dialog() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isDisplayable() && "Acme Measure".equals(((JDialog)w).getTitle()))
                return (JDialog)w;
        return null;
    }

    static JSpinner spinner(String label) {
        // The spinner is the next component after its label in the same parent; this gives null if
        // the label comes last.
        JLabel l = find(dialog(), JLabel.class, label);
        Container p = l.getParent();
        for (int i=0; i<p.getComponentCount()-1; i++)
            if (p.getComponent(i)==l) return (JSpinner)p.getComponent(i+1);
        return null;
    }

    //-------------------------------------------------------------------------
    // Mouse press, drag and release on the plug-in's canvas, in image coordinates

    static void drag(ImagePlus imp, int x0, int y0, int x1, int y1) {
        Component c = imp.getCanvas();
        onEdt(() -> {
            // A single drag step, so the handle jumps straight to the end point.
            c.dispatchEvent(mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0));
            c.dispatchEvent(mouse(c, MouseEvent.MOUSE_DRAGGED, x1, y1));
            c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1));
        });
    }

    static MouseEvent mouse(Component c, int id, int x, int y) {
        // Button 1 is held during the press and drag and reported up on release.
        int mods = id==MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        return new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1);
    }

    //-------------------------------------------------------------------------
    // The centres of the yellow handles, and the number of lines, in the overlay

    static List<int[]> handles(ImagePlus imp) {
        List<int[]> list = new ArrayList<int[]>();
        Overlay overlay = imp.getOverlay();
        if (overlay!=null) for (Roi roi : overlay.toArray())
            if (!(roi instanceof ShapeRoi)) list.add(new int[] {roi.getBounds().x+2, roi.getBounds().y+2});
        return list;
    }

    static int lines(ImagePlus imp) {
        int n = 0;
        Overlay overlay = imp.getOverlay();
        if (overlay!=null) for (Roi roi : overlay.toArray()) if (roi instanceof ShapeRoi) n++;
        return n;
    }

    // Waits until the six base handles, in the order of the base's points, stand on rows y
    static void assertBase(ImagePlus imp, int... y) {
        int[][] now = new int[1][];
        try {
            // now keeps the last rows read, so a timeout can report them.
            waitFor("the base", () -> Arrays.equals(now[0] = handles(imp).stream().mapToInt(h -> h[1]).toArray(), y));
        }
        catch (AssertionError e) {
            // After a timeout the arrays differ, so this fails with expected and actual rows
            // instead of a bare timeout.
            assertArrayEquals(y, now[0]);
        }
    }

    //-------------------------------------------------------------------------
    // The newest "Results on <title>" table, once it holds a row per column; it is closed

    static Table table(ImagePlus imp) {
        String title = "Results on " + imp.getTitle();
        TextWindow[] tw = new TextWindow[1];
        waitFor(title, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof TextWindow && w.isShowing() && title.equals(((TextWindow)w).getTitle())
                    && ((TextWindow)w).getTextPanel().getLineCount()==N) tw[0] = (TextWindow)w;
            return tw[0]!=null;
        });
        Table t = new Table(tw[0].getTextPanel());
        // Closed so that a later call waits for a fresh table with the same title.
        onEdt(tw[0]::close);
        return t;
    }

    static class Table {
        final String[] headings;
        final String[][] rows;

        Table(TextPanel tp) {
            // Headings are tab-separated and trimmed of padding.
            headings = tp.getColumnHeadings().split("\t");
            for (int i=0; i<headings.length; i++) headings[i] = headings[i].trim();
            rows = new String[tp.getLineCount()][];
            for (int i=0; i<rows.length; i++) rows[i] = tp.getLine(i).split("\t");
        }

        double get(String column, int x) {
            for (int i=0; i<headings.length; i++)
                if (headings[i].equals(column)) return Double.parseDouble(rows[x][i]);
            throw new AssertionError("no column " + column);
        }
    }
}
