/*
 * Fits two roughly horizontal edge curves in the current image, one above and one below an
 * adjustable band, and draws them on a custom canvas. run converts the image to grayscale, guesses
 * the band from row sums, then opens the image window with its buttons and a parameter dialog. A
 * measurement builds a cost map of vertical contrast for each line, inside a strip of Confinement
 * rows outside the band. It finds the cheapest path through each map by dynamic programming over
 * columns, then maps the path back to image rows. The canvas shows either the six band points or
 * the fitted curves with their allowed range, and dragging yellow handles edits either one;
 * spinner values are shared by all inner classes and saved through the Settings file.
 */
import additionaluserinterface.GridPanel;
import additionaluserinterface.GridToolbar;
import additionaluserinterface.Settings;
import additionaluserinterface.SpinnerDouble;
import additionaluserinterface.SpinnerInteger;
import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.Toolbar;
import ij.io.FileInfo;
import ij.io.TiffEncoder;
import ij.plugin.PlugIn;
import ij.text.TextWindow;

import imageware.Builder;
import imageware.FMath;
import imageware.ImageWare;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.GeneralPath;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Locate and fit two lines inside an image.
 * The user draws a base with 6 draggable points
 * Additional points on the fitted line can be modified to improve the fit
 */
 
public class Line_Detect implements PlugIn {
    // Settings
    private Settings settings = new Settings("Line Detect", 
                IJ.getDirectory("plugins") + "Line_Detect.txt");
                
    /**
     * The about bar also holds the close button that Dialog listens to; Executor.run resets it at
     * the start of a measurement and finishes it at the end.
     */
    private WalkBar walk = new WalkBar(
                "(c) 2011 Acme Vision Lab", true, false, true);
                
    /**
     * Height in rows of the search strip on each side of the band; the cost maps get Confinement+1
     * rows and starting rows 1 to Confinement-2 are tried.
     */
    private SpinnerInteger spnConfinement = new SpinnerInteger (30, 1, 1000, 1);
    /**
     * Largest row change allowed between neighbouring columns of a fitted curve, used both by the
     * dp transition window and by the Curve envelope.
     */
    private SpinnerInteger spnDelta = new SpinnerInteger (1, 1, 100, 1);
    /**
     * Weight of the cost-map value in the dp energy.
     */
    private SpinnerDouble spnLambdaInt = new SpinnerDouble (1.0, 0.0, 1000, 1);
    /**
     * Weight of the absolute row jump between columns in the dp energy; larger values give flatter
     * curves.
     */
    private SpinnerDouble spnLambdaDis = new SpinnerDouble (1.0, 0.0, 1000, 1);
    /**
     * Percentage split between the proximity bonus and the contrast term in both cost maps: 10
     * gives proxW 0.1 and gradW 0.9.
     */
    private SpinnerDouble spnWeightProximity = new SpinnerDouble (1, 0, 100.0, 1.0);
    /**
     * Line width of every overlay path and base handle outline.
     */
    private SpinnerDouble spnStroke = new SpinnerDouble (0.5, 0.1, 10, 0.25);
    /**
     * Overlay alpha in percent; paint scales it to 0-255, so 80 becomes 204.
     */
    private SpinnerInteger spnOpacity = new SpinnerInteger (80, 0, 100, 1);
    /**
     * Column distance between draggable handles on the curves, and also the half-width of the
     * stretch that Curve.move reshapes.
     */
    private SpinnerInteger spnSpacing = new SpinnerInteger (1, 1, 1000, 2);

    /**
     * When ticked, every finished measurement opens a new results window.
     */
    private JCheckBox chkTable = new JCheckBox("Always show table", true);
    /**
     * When ticked, a change to any of the six algorithm spinners starts a measurement in preview
     * mode, which tries only one starting row per line.
     */
    private JCheckBox chkPreview = new JCheckBox("Preview (run at any change)", false);
    
    /**
     * Canvas shared by Executor, which pushes the base and curves into it, and by Window and the
     * mouse handlers.
     */
    private OverlayLine overlay;
    private Toolbar toolbar = Toolbar.getInstance();
    /**
     * Kept as a field so Window's Options and Quit buttons can reach it.
     */
    private Dialog dialog;
    
    //------------------------------------------------------------------------- 
            
    public void run(String arg) {
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp==null) {IJ.error("No open image."); return;}
        // The canvas handles drags only while the point tool is active, so that tool is selected
        // first.
        toolbar.setTool(Toolbar.POINT);
        
        // The canvas must exist before initBase, which hands the new Base to it through setBase.
        overlay = new OverlayLine(imp);
        
        Executor executor = new Executor(imp);
        executor.initBase();

        // Window wraps the shared canvas in a frame with the action buttons.
        new Window(imp, overlay, executor);
        imp.killRoi();
        
        dialog = new Dialog(executor);
        dialog.setVisible(true);
        // Places the dialog flush against the right edge of the image window.
        Point loc = imp.getWindow().getLocation();
        Dimension dim = imp.getWindow().getSize();
        dialog.setLocation(new Point(loc.x + dim.width, loc.y));
    }

    //-------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------- 
    
    public class Dialog extends JDialog 
            implements WindowListener, ActionListener, 
            ChangeListener {
                
        /**
         * Opens both cost maps as images, so the effect of the weights can be inspected.
         */
        private JButton bnMaps = new JButton("Show intermediate maps");
        private Executor executor;
        
        //---------------------------------------------------------------------
        
        public Dialog(Executor executor) {
            super(new JFrame(), "Acme Measure");
            this.executor = executor;
            
            walk.fillAbout("Line Detect", "1.0", "", "Jane Doe", "Acme Vision Lab",
                "1 September 2016", "");
            
            // Each record binds a control to a key with a default; loadRecordedItems then sets the
            // controls to the values stored in the settings file.
            settings.record("spnConfinement", spnConfinement, "30");
            settings.record("spnDelta", spnDelta, "3");
            settings.record("spnLambdaInt", spnLambdaInt, "1");
            settings.record("spnLambdaDis", spnLambdaDis, "1");
            settings.record("spnSpacing", spnSpacing, "10");
            
            settings.record("spnWeightProximity", spnWeightProximity, "10");
            settings.record("spnStroke", spnStroke, "0.5");
            settings.record("spnOpacity", spnOpacity, "80");
            
            settings.record("chkTable",  chkTable, true);
            settings.record("chkPreview", chkPreview, false);
            
            settings.loadRecordedItems();
            
            GridToolbar algo = new GridToolbar("Admissible Range [pixel]");
            algo.place(0, 0, new JLabel("Confinement"));
            algo.place(0, 1, spnConfinement);
            algo.place(1, 0, new JLabel("Delta (max.)"));
            algo.place(1, 1, spnDelta);
            algo.place(4, 0, new JLabel("Spacing in curve"));
            algo.place(4, 1, spnSpacing);
            
            GridToolbar params = new GridToolbar("Cost Function [weight]");
            params.place(2, 0, new JLabel("Data term"));
            params.place(2, 1, spnLambdaInt);
            params.place(3, 0, new JLabel("Regulariz. term"));
            params.place(3, 1, spnLambdaDis);
            params.place(4, 0, new JLabel("First contrast"));
            params.place(4, 1, spnWeightProximity);
            params.place(7, 0, 2, 1, bnMaps);
            
            GridToolbar display = new GridToolbar("Display");
            display.place(2, 0, new JLabel("Stroke"));
            display.place(2, 1, spnStroke);
            display.place(3, 0, new JLabel("Opacity"));
            display.place(3, 1, spnOpacity);
            
            //----
            
            GridPanel pn = new GridPanel(6);
            pn.place(0, 0, algo);
            pn.place(1, 0, params);
            pn.place(2, 0, display);
            pn.place(3, 0, chkTable);
            pn.place(4, 0, chkPreview);
            pn.place(5, 0, walk);
            
            //---- Listeners ----
            
            spnLambdaInt.addChangeListener(this);
            // Only the six algorithm spinners trigger a preview; stroke and opacity are read at
            // the next repaint.
            spnLambdaDis.addChangeListener(this);
            spnWeightProximity.addChangeListener(this);
            spnConfinement.addChangeListener(this);
            spnDelta.addChangeListener(this);
            spnSpacing.addChangeListener(this);
            walk.getButtonClose().addActionListener(this);
            bnMaps.addActionListener(this);
            
            addWindowListener(this);
            
            getContentPane().add(pn);
            pack();
            setResizable(false);
        }
            
        //---------------------------------------------------------------------
        
        synchronized public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Close stores the current control values and only hides the dialog, so Options can
            // show it again.
            if(source==walk.getButtonClose()) {
                settings.storeRecordedItems();
                setVisible(false);
            }
            else if(source==bnMaps) {
                executor.showMaps();
            }
        }
    
        //---------------------------------------------------------------------
        
        synchronized public void stateChanged(ChangeEvent e) {
            // Runs only when preview is ticked; measure starts nothing if a measurement thread is
            // still running.
            if(chkPreview.isSelected()) executor.measure(true);
        }

        //---------------------------------------------------------------------
        // Window methods
        
        public void windowActivated(WindowEvent e) {}
        public void windowClosed(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
        /**
         * Closing the frame disposes the dialog rather than only hiding it.
         */
        public void windowClosing(WindowEvent e) {dispose();}
        public void windowDeactivated(WindowEvent e) {}
    }
    
    //-------------------------------------------------------------------------  
    
    private class Executor implements Runnable {
    
        /**
         * Non-null while a measurement runs; measure tests it to avoid a second thread, and run
         * clears it at the end.
         */
        private volatile Thread thread = null;
        private ImagePlus imp;
        /**
         * Single-slice float copy of the image; the baseline guess and both cost maps read from
         * it.
         */
        private ImageWare input;
        private Base base;
        /**
         * Set by measure before the thread starts; in preview, run tries a single starting row per
         * line.
         */
        private boolean preview = false;
        /**
         * Results of the last run in image rows, read by showTable and edited in place by handle
         * drags.
         */
        private Curve curveTop;
        private Curve curveBot;
        
        //---------------------------------------------------------------------
        
        public Executor(ImagePlus imp) {
            this.imp = imp;
            // The grayscale copy is made once, here at construction.
            input = createGrayscale(imp);
        }
        
        //---------------------------------------------------------------------
        
        public void measure(boolean preview) {
            // A call while a thread is running starts nothing; only the preview flag is updated.
            this.preview = preview;
            if (thread==null) {
                thread = new Thread(this);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
        
        //---------------------------------------------------------------------
        
        public void initBase() {
            // Guesses the band: sums each row, takes the intensity-weighted mean row as the
            // centre, then looks above it for the strongest dark-to-bright step and below it for
            // the strongest bright-to-dark step, going down.
            int nx = input.getWidth();
            int ny = input.getHeight();

            // x-y projection
            double[] proj = new double[ny];
            // proj[y] becomes the sum of all pixels in row y.
            for(int y=0; y<ny; y++) for(int x=0; x<nx; x++) {
                proj[y] += input.getPixel(x, y, 0);
            }
            
            // y center
            double sv = 0, sy = 0;
            for(int y=0; y<ny; y++) {
                sv += proj[y];
                sy += y * proj[y];
            }
            // Weighted centroid of the row sums; e.g. sums 0, 10, 30 on rows 0-2 give 70/40 =
            // 1.75, rounded to 2.
            int ycen = FMath.round(sy/sv);
            
            // top edge
            double max = -Double.MAX_VALUE;
            int ytop = 0;
            // Starting at row 2 and stopping two rows short of the centre keeps proj[y-2] and
            // proj[y+1] in range; if ycen is 4 or less the loop is empty and ytop stays 0.
            for (int y=2; y<ycen-2; y++) {
                // Two rows from y down minus the two rows above: large where the image turns
                // brighter going down.
                double v = -proj[y-2] - proj[y-1] + proj[y] + proj[y+1];
                if (v>max) {
                    max = v;
                    ytop = y;
                }
            }
            
            // bottom edge
            max = -Double.MAX_VALUE;
            int ybot=0;
            // Mirror of the top search; if ycen+2 is not below ny-2 no row is tested and ybot
            // stays 0.
            for (int y=ycen+2; y<ny-2; y++) {
                // Positive when the two rows above are brighter than rows y and y+1.
                double v = proj[y-2] + proj[y-1] - proj[y] - proj[y+1];
                if (v>max) {
                    max = v;
                    ybot = y;
                }
            }
            
            // create base
            base = new Base(imp, ytop, ybot);
            // Hands the new Base to the canvas, which repaints with its six handles.
            overlay.setBase(base);
        }
        
        //---------------------------------------------------------------------
        
        private ImageWare createGrayscale(ImagePlus imp) {
            // RGB is averaged over the three channels, with &0xFF so bytes read as 0-255; e.g.
            // (255,0,0) gives 85. Other types are converted straight to float.
            if(imp.getType()==ImagePlus.COLOR_RGB) {
                ImageWare[] channels = Builder.createColors(imp);
                int nx = imp.getWidth();
                int ny = imp.getHeight();
                ImageWare gray = Builder.create(nx, ny, 1, ImageWare.FLOAT);
                byte[] r = channels[0].getSliceByte(0);
                byte[] g = channels[1].getSliceByte(0);
                byte[] b = channels[2].getSliceByte(0);
                float[] f = gray.getSliceFloat(0);
                for(int x=0; x<nx*ny; x++) 
                    f[x] = ((float)(r[x]&0xFF)+(g[x]&0xFF)+(b[x]&0xFF))/3; 
                return gray;
            }
            return Builder.create(imp, ImageWare.FLOAT);
        }
        
        //---------------------------------------------------------------------
        
        public void run() {
            walk.reset();
            int delta = spnDelta.get();
            int confinement = spnConfinement.get();
            double lambdaInt = spnLambdaInt.get();
            double lambdaDis = spnLambdaDis.get();
            
            // Refreshes the per-column baselines from the six points, which may have been dragged
            // since the last run.
            base.compute();
            
            // top line
            ImageWare grad1 = computeGradientTop(base.top);
            curveTop = null;
            double minEnergyTop = Double.MAX_VALUE;
            // Each starting row gets its own dp run and the lowest final energy wins; e.g.
            // Confinement 30 tries rows 1 to 28, or only row 28 in preview.
            for(int y=preview?confinement-2:1; y<confinement-1; y++) {
                Curve curTop = dp(grad1, y, delta, lambdaInt, lambdaDis);  
                if (curTop.energyDP < minEnergyTop) {
                    minEnergyTop = curTop.energyDP;
                    curveTop = curTop;
                }
            }
            
            // lower line
            ImageWare grad2 = computeGradientBot(base.bot);
            curveBot = null;
            double minEnergyBot = Double.MAX_VALUE;
            for(int y=preview?confinement-2:1; y<confinement-1; y++) {
                Curve curBot = dp(grad2, y, delta, lambdaInt, lambdaDis);  
                if (curBot.energyDP < minEnergyBot) {
                    minEnergyBot = curBot.energyDP;
                    curveBot = curBot;
                }
            }
            
            // finish
            if (curveTop!=null && curveBot!=null) {
                curveTop.shift(base.top, confinement);
                curveBot.shiftInverse(base.bot, confinement);
                
                // Selects the point tool so the new curve handles can be dragged at once.
                toolbar.setTool(Toolbar.POINT);
                
                overlay.setCurves(curveTop, curveBot);

                if(chkTable.isSelected()) showTable();
            }
            
            walk.finish();
            // Clearing the thread last lets the next measure call start a new run.
            thread = null;
        }
        
        //---------------------------------------------------------------------
        
        private void showMaps() {
            // Builds the maps from the current base, as run does, without fitting curves.
            base.compute();
            ImageWare grad1 = computeGradientTop(base.top);
            ImageWare grad2 = computeGradientBot(base.bot);
            grad1.show("Map Top of " + imp.getTitle());
            grad2.show("Map Bottom of " + imp.getTitle());
        }
        
        //---------------------------------------------------------------------
        // Compute cost map for the top line
        
        private ImageWare computeGradientTop(double[] base) {
            // Each map cell holds a cost that dp minimises: the weighted mean contrast between the
            // 10 rows above the cell and the 10 rows from it downward, which is negative where the
            // image gets brighter going down, minus a proximity bonus.
            int L = spnConfinement.get();
            int nx = input.getWidth();
            int size = 10;
            double proxW = spnWeightProximity.get() / 100.0;
            double gradW = 1.0 - proxW;
            
            // The map is nx columns by L+1 rows; map row j is image row y-L+j for the column's
            // base row y.
            ImageWare grad = Builder.create(nx, L+1, 1, ImageWare.FLOAT);
            for(int x=0; x<nx; x++) {
                // Running minimum of contrast down the column, from far above the band (j 0)
                // toward the baseline (j L).
                double min = Double.MAX_VALUE;
                int y = (int)Math.round(base[x]);
                for(int j=0; j<L+1; j++) {
                    double a = 0;
                    // a sums the 10 rows ending at the cell's row going up and b the 10 rows
                    // starting at it going down; both include the cell's row.
                    for(int k=0; k<size; k++) 
                        a += input.getPixel(x, y-L+j-k, 0);
                    
                    double b = 0;  
                    for(int k=0; k<size; k++) 
                        b += input.getPixel(x, y-L+j+k, 0);
                        
                    // Mean per-row difference scaled by 255; e.g. rows above at 50 and rows below
                    // at 100 give (500-1000)/255/10, about -0.196.
                    double contrast = ((a-b) / 255.0) / size;
                    double value = gradW * contrast;
                    
                    // Only a clear dark-to-bright step that beats every earlier one in this column
                    // earns the bonus, which shrinks linearly toward the baseline; with L 30 and
                    // proxW 0.1, a new minimum at j 6 subtracts 0.1*24/30 = 0.08.
                    if (contrast<-0.01 && contrast<min) {
                        min = contrast;
                        value -= proxW * (L-j)/L;
                    }
                        
                    grad.putPixel(x, j, 0, value);
                }
            }
            
            return grad;
        }
        
        //---------------------------------------------------------------------
        // Compute cost map for the bottom line
        
        private ImageWare computeGradientBot(double[] base) {
            int L = spnConfinement.get();
            int nx = input.getWidth();
            ImageWare grad = Builder.create(nx, L+1, 1, ImageWare.FLOAT);
            double proxW = spnWeightProximity.get() / 100.0;
            double gradW = 1.0 - proxW;
            int size = 10;
            
            // Scans outward from the baseline: j 0 is the base row y and j L is L rows below it.
            for(int x=0; x<nx; x++) {
                double min = Double.MAX_VALUE;
                int y = (int)Math.round(base[x]);
                for(int j=0; j<L+1; j++) {
                    double a = 0;
                    for(int k=0; k<size; k++) 
                        a += input.getPixel(x, y+j-k, 0);
                    
                    double b = 0;  
                    for(int k=0; k<size; k++) 
                        b += input.getPixel(x, y+j+k, 0);
                    
                    // Sign is reversed from the top map, so a step from bright above to dark below
                    // is negative.
                    double contrast = ((b-a) / 255.0) / size;
                    double value = gradW * contrast;
                    
                    // The bonus is weighted j/L, largest far from the baseline, just as (L-j)/L is
                    // in the top map.
                    if (contrast<-0.01 && contrast<min) {
                        min = contrast;
                        value -= proxW * j / L;
                    }
                    // Mirrored: distance j is written to row L-j, so row L lies on the base line
                    // as in the top map. shiftInverse undoes the mirroring by mapping y to L-y+s.
                    grad.putPixel(x, L-j, 0, value);
                }
            }
            
            return grad;
        }
        
        //---------------------------------------------------------------------
        // Dynamic programming
        
        private Curve dp(ImageWare image, int ystart, int delta, double lambdaInt,
            double lambdaDis) {
            
            // Finds the cheapest row path across all columns, starting at row ystart in column 0;
            // cost holds the best energy reaching each row of the current column, and pos holds
            // the best predecessor row for the trace back.
            int nx = image.getWidth();
            int ny = image.getHeight();

            int[][] pos = new int[nx][ny];
            // yinf..ysup is the band of rows updated so far; it starts at ystart and widens by
            // delta per column within the envelope.
            int yinf = ystart, ysup = ystart, ymini = ystart;
            double[] cost = new double[ny];
            double[] previousCost = new double[ny];
            for (int y=0; y<ny; y++) 
                cost[y] = Double.MAX_VALUE;
                
            cost[ystart] = 0;
            // The Curve's inf and sup arrays set per-column row limits: within k*delta of ystart
            // and between rows 2 and ny-2.
            Curve curve = new Curve(nx, ystart, delta, 0, ny);
            
            //---- accumulate ----
            
            for(int k=1; k<nx; k++) {
                int kprev = k-1;
                // At column k only rows inside the current band are updated; rows outside keep the
                // cost they had.
                for(int y=yinf; y<=ysup; y++) {
                    double mini = Double.MAX_VALUE;
                    // Predecessors lie within delta rows and inside this column's envelope; e.g. y
                    // 10 and delta 3 give rows 7 to 13, clipped to inf[k]..sup[k].
                    int yprevinf = Math.max(y - delta, curve.inf[k]);
                    int yprevsup = Math.min(y + delta, curve.sup[k]);
                    
                    for (int yprev=yprevinf; yprev<=yprevsup; yprev++) {
                        // The map value is taken at the predecessor's cell, so the last column's
                        // map value never enters the sum; e.g. previous cost 0.5, map -0.2 and a
                        // jump of 2 with both weights 1 give 2.3.
                        double e = previousCost[yprev]
                            + lambdaInt * image.getPixel(kprev, yprev, 0)
                            + lambdaDis * Math.abs(y - yprev);
                            
                        if (e < mini) {
                            mini = e;
                            ymini = yprev;
                        }
                    }
                    cost[y] = mini;
                    pos[k][y] = ymini;
                }
                // The reachable band grows by delta on each side per column, never leaving the
                // next envelope.
                yinf = Math.max(yinf - delta, curve.inf[k]);
                ysup = Math.min(ysup + delta, curve.sup[k]);
                // This column's costs become the predecessors for the next column, while cost
                // itself keeps its values.
                System.arraycopy(cost, 0, previousCost, 0, ny);
            }
            
            //---- find minimum ---
            
            double min = Double.MAX_VALUE;
            // The end row is free: the minimum over every row of the last column's cost is taken.
            int ys = ystart;
            for (int y=0; y<ny; y++) {
                if (cost[y]<min) {
                    min = cost[y];
                    ys = y;
                }
            }
            
            //---- trace back ----
            
            curve.energyDP = min;
            // Trace back from the last column through the stored predecessors. Column k gets its
            // row ys, then pos[k][ys] gives the row used at column k-1.
            for (int k=nx-1; k>0; k--) {
                curve.y[k] = ys;
                ys = pos[k][ys];
            }
            // Column 0 is fixed at the starting row, so the trace back stops at column 1.
            curve.y[0] = ystart;
            
            return curve;
        }
        
        //---------------------------------------------------------------------
        
        private void showTable() {
            // A table needs both curves; before the first finished measurement nothing is shown.
            if(curveTop==null) return;
            if(curveBot==null) return;
            String headings =  "X \t y-top \t y-bottom \t base-top \t base-bottom \t diff-top \t diff-bottom ";
            // Each call opens a new window.
            TextWindow tw = new TextWindow("Results on " + imp.getTitle(), "", 600, 500);
            tw.getTextPanel().setColumnHeadings(headings);
            
            int nx = curveTop.y.length;
            for(int x=0; x<nx; x++) {
                String msg = x + "\t" + curveTop.y[x] + "\t" + curveBot.y[x];
                msg += "\t" + IJ.d2s(base.top[x]) + "\t" + IJ.d2s(base.bot[x]);
                // diff-top is positive when the top curve lies above its baseline, and diff-bottom
                // is positive when the bottom curve lies below its baseline, both in rows.
                msg += "\t" + IJ.d2s(base.top[x] - curveTop.y[x]) 
                    + "\t" + IJ.d2s(curveBot.y[x] - base.bot[x]);
                tw.append(msg);
            }
        } 
    }
    
    //-------------------------------------------------------------------------  
    
    private class Window extends ImageWindow implements ActionListener {
        private Button bnReset = new Button("Reset Baseline");
        private Button bnModify = new Button("Modify Baseline");
        private Button bnTable = new Button("Show Table");
        private Button bnMeasure = new Button("Auto. Measure");
        private Button bnQuit = new Button("Quit");
        private Button bnOptions = new Button("Options");
        private Button bnSave = new Button("Save overlay");
        private Executor executor;
        
        // -----------
        
        public Window(ImagePlus imPlus, OverlayLine overlay, Executor executor) {
            // Reuses the shared canvas, so drawing and mouse handling stay in OverlayLine.
            super(imPlus, overlay);
            this.executor = executor;
            setBackground(new Color(66,99,66));
            
            Panel buttonsPanel = new Panel(new FlowLayout());
            
            buttonsPanel.add(bnQuit);
            buttonsPanel.add(bnReset);
            buttonsPanel.add(bnModify);
            buttonsPanel.add(bnOptions);
            buttonsPanel.add(bnMeasure);
            buttonsPanel.add(bnTable);
            buttonsPanel.add(bnSave);
            
            Panel imagePanel = new Panel();
            imagePanel.add(ic);
            
            add(buttonsPanel, "South");
            add(imagePanel, "Center");
            
            bnMeasure.addActionListener(this);
            bnReset.addActionListener(this);
            bnModify.addActionListener(this);
            bnQuit.addActionListener(this);
            bnTable.addActionListener(this);
            bnOptions.addActionListener(this);
            bnSave.addActionListener(this);
            
            pack();
        }
        
        //---------------------------------------------------------------------
            
        public void actionPerformed(ActionEvent e) {
            // Quit saves the settings, then closes the image and the dialog.
            if(e.getSource()==bnQuit) {
                settings.storeRecordedItems();
                imp.close();
                dialog.dispose();
            }
            else if(e.getSource()==bnMeasure) {
                // measure only starts the worker thread and returns, so the button is enabled
                // again at once; the curves reach the canvas when run calls setCurves.
                bnMeasure.setEnabled(false);
                executor.measure(false);
                overlay.setDisplayCurves();
                bnMeasure.setEnabled(true);
            }
            else if(e.getSource()==bnTable) {
                // The table shows any handle drags, since move edits the same Curve arrays.
                executor.showTable();
                overlay.setDisplayCurves();
            }
            else if(e.getSource()==bnReset) {
                // Reset discards dragged base points and estimates the band again from the image.
                toolbar.setTool(Toolbar.POINT);
                overlay.setDisplayBase();
                executor.initBase();
            }
            else if(e.getSource()==bnModify) {
                // Modify only switches the display back to the base handles and keeps the current
                // points.
                toolbar.setTool(Toolbar.POINT);
                overlay.setDisplayBase();
                overlay.repaint();
            }
            else if(e.getSource()==bnOptions) {
                dialog.setVisible(true);
                Point loc = imp.getWindow().getLocation();
                Dimension dim = imp.getWindow().getSize();
                dialog.setLocation(new Point(loc.x + dim.width, loc.y));
            }
            else if(e.getSource()==bnSave) {
                // Flatten renders the overlay into a new RGB image that becomes the current image;
                // that copy is the one saved.
                IJ.selectWindow(imp.getTitle());
                IJ.run("Flatten");
                ImagePlus impo = WindowManager.getCurrentImage();
                
                FileDialog dlg = new FileDialog(this, "Save image with overlay", FileDialog.SAVE);
                dlg.setFile(impo.getTitle());
                dlg.setVisible(true);
                String path = dlg.getDirectory();
                String filename = dlg.getFile();
                // A cancelled file dialog returns null and nothing is written.
                if(path==null || filename==null) return;
                
                FileInfo fi = impo.getFileInfo();
                try {
                    TiffEncoder encoder = new TiffEncoder(fi);
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(path + "/" + filename)));
                    encoder.write(out);
                    out.close();
                }
                catch (Exception ex) {
                    // Write errors are only logged.
                    IJ.log(" Exception" + ex);
                }
            }
        } 
    }
    
    //-------------------------------------------------------------------------
    
    private class Node {
        /**
         * Hit rectangle around a curve handle, the column it sits on, and whether it belongs to
         * the top curve.
         */
        public Rectangle rect;
        public int index;
        public boolean top;
        
        public Node(Rectangle rect, int index, boolean top) {
            this.index = index;
            this.rect = rect;
            this.top = top;
        }
    }
    
    //-------------------------------------------------------------------------  
    // Canvas drawing either the base or the two fitted curves as overlay
    
    private class OverlayLine extends ImageCanvas {
        /**
         * BASE shows the six band points; CURVES shows the fitted curves and their envelopes.
         */
        private int BASE = 1;
        private int CURVES = 2;
        private int display = BASE;
        private Curve curveTop;
        private Curve curveBot;
        private Base base;
                
        /**
         * Index into hotSpots of the base point being dragged, or -1.
         */
        private int draggablePoint = -1;
        /**
         * Index into hotNodes of the curve handle being dragged, or -1.
         */
        private int draggableNode = -1;
        /**
         * Hit rectangles are rebuilt at each paint, so hit tests use the positions last drawn.
         */
        private Vector<Rectangle> hotSpots = new Vector<Rectangle>();
        private Vector<Node> hotNodes = new Vector<Node>();
        
        //---------------------------------------------------------------------
        
        public OverlayLine(ImagePlus imp) {
            super(imp);
            // Gives the image a plain ImageWindow for this canvas; Window later wraps the same
            // canvas.
            imp.setWindow(new ImageWindow(imp, this));
        }
        
        //---------------------------------------------------------------------
        
        public void setDisplayCurves() {
            display = CURVES;
            repaint();
        }
        
        //---------------------------------------------------------------------
        
        public void setDisplayBase() {
            display = BASE;
            repaint();
        }
        
        //---------------------------------------------------------------------
        
        public void setCurves(Curve curveTop, Curve curveBot) {
            this.curveTop = curveTop;
            this.curveBot = curveBot;
            repaint();
        }
        
        //---------------------------------------------------------------------
        
        public void setBase(Base base) {
            this.base = base;
            repaint();
        }
        
        //---------------------------------------------------------------------
        
        public void paint(Graphics g) {
            super.paint(g);
            int opacity = (int)Math.round(2.55 * spnOpacity.get());
            float stroke = (float)spnStroke.get();
            int spacing = spnSpacing.get();
            
            // The overlay is rebuilt from scratch at each paint and replaces the image's overlay
            // at the end.
            Overlay overlays = new Overlay();
            Color colorRange = new Color(200, 20, 20, opacity);
            Color colorCurve = new Color(20, 200, 20, opacity);
            // Handles are 4 pixels wide but react to presses within 10 pixels of their centre.
            int proximity = 10;
            int len = 2;
            
            if (display==BASE && base!=null) {
                // Points 0-2 run left to right along the top line, and points 3-5 run right to
                // left along the bottom line.
                Point[] points = base.points;
                
                // base top
                GeneralPath path1 = new GeneralPath();
                path1.moveTo(points[0].x, points[0].y);
                path1.lineTo(points[1].x, points[1].y);
                path1.lineTo(points[2].x, points[2].y);
                draw(overlays, path1, colorCurve, stroke);
                
                // base bottom
                GeneralPath path2 = new GeneralPath();
                path2.moveTo(points[3].x, points[3].y);
                path2.lineTo(points[4].x, points[4].y);
                path2.lineTo(points[5].x, points[5].y);
                draw(overlays, path2, colorCurve, stroke);
                
                // handles
                hotSpots = new Vector<Rectangle>();
                for(int i=0; i<points.length; i++) {
                    Roi roi = new Roi(points[i].x-len, points[i].y-len, 2*len, 2*len);
                    roi.setFillColor(Color.YELLOW);
                    roi.setStrokeColor(Color.WHITE);
                    roi.setStrokeWidth(stroke);
                    overlays.add(roi);
                    
                    Rectangle spots = new Rectangle(points[i].x-proximity, points[i].y-proximity, 2*proximity, 2*proximity);
                    hotSpots.add(spots);
                }
            }
            
            if (display==CURVES && curveTop!=null && curveBot!=null) {
                hotNodes = new Vector<Node>();
                
                // top curve
                int n = curveTop.length();
                GeneralPath pathTop = new GeneralPath();
                pathTop.moveTo(0, curveTop.y[0]);
                // Path vertices run from column 0 to n-2, each at the curve row of that column.
                for (int x=1; x<n; x++) pathTop.lineTo(x-1, curveTop.y[x-1]);
                draw(overlays, pathTop, colorCurve, stroke);
                
                // top allowed range
                GeneralPath pathTopEnv = new GeneralPath();
                // sup and inf are drawn as two separate polylines within one path, in the range
                // colour.
                pathTopEnv.moveTo(0, curveTop.sup[0]);
                for(int x=0; x<n-1; x++) pathTopEnv.lineTo(x, curveTop.sup[x]);
                pathTopEnv.moveTo(0, curveTop.inf[0]);
                for(int x=0; x<n-1; x++) pathTopEnv.lineTo(x, curveTop.inf[x]);
                draw(overlays, pathTopEnv, colorRange, stroke);
                
                // handles
                for(int x=0; x<n+spacing/2; x+=spacing) {
                    if(x>n-spacing/2) x = n-1;  // last handle at the end of the curve
                    Roi roi = new Roi(x-len, curveTop.y[x]-len, 2*len, 2*len);
                    roi.setFillColor(Color.YELLOW);
                    roi.setStrokeColor(Color.WHITE); 
                    roi.setStrokeWidth(0.5f);
                    overlays.add(roi);
                    
                    Rectangle rect = new Rectangle(x-proximity, curveTop.y[x]-proximity, 2*proximity, 2*proximity);
                    // The node keeps the column index, so a drag knows which part of the curve to
                    // reshape.
                    hotNodes.add(new Node(rect, x, true));
                }
                
                //---- Bottom curve ----
                
                GeneralPath pathBot = new GeneralPath();
                pathBot.moveTo(0, curveBot.y[0]);
                for (int x=1; x<n; x++) pathBot.lineTo(x-1, curveBot.y[x-1]);
                draw(overlays, pathBot, colorCurve, stroke);
               
                // bottom allowed range
                GeneralPath pathBotEnv = new GeneralPath();
                pathBotEnv.moveTo(0, curveBot.sup[0]);
                for(int x=0; x<n-1; x++) pathBotEnv.lineTo(x, curveBot.sup[x]);
                pathBotEnv.moveTo(0, curveBot.inf[0]);
                for(int x=0; x<n-1; x++) pathBotEnv.lineTo(x, curveBot.inf[x]);
                draw(overlays, pathBotEnv, colorRange, stroke);
                
                // handles
                for(int x=0; x<n+spacing/2; x+=spacing) {
                    if(x>n-spacing/2) x = n-1;  // last handle at the end of the curve
                    Roi roi = new Roi(x-len, curveBot.y[x]-len, 2*len, 2*len);
                    roi.setFillColor(Color.YELLOW);
                    roi.setStrokeColor(Color.WHITE);
                    roi.setStrokeWidth(0.5f);
                    overlays.add(roi);
                    
                    Rectangle rect = new Rectangle(x-proximity, curveBot.y[x]-proximity, 
                        2*proximity, 2*proximity);
                    hotNodes.add(new Node(rect, x, false));
                }
            }
            
            imp.setOverlay(overlays);
        }
        
        //---------------------------------------------------------------------
            
        public void draw(Overlay overlay, GeneralPath path, Color color, float stroke) {
            // Wraps the path in a ShapeRoi so the overlay draws it as an outline in the given
            // colour and width.
            ShapeRoi roi = new ShapeRoi(path);
            roi.setStrokeColor(color);
            roi.setStrokeWidth(stroke);
            overlay.add(roi);
        }
        
        //---------------------------------------------------------------------
        
        public void mousePressed(MouseEvent e) {
            // While the point tool is active, presses are never passed to ImageCanvas; a press
            // inside a hit rectangle starts a drag, and the first matching rectangle wins.
            if(Toolbar.getToolId()==Toolbar.POINT) {
                int nr = hotSpots.size();
                if (display==BASE) {
                    for(int i=0; i<nr; i++) {
                        // offScreenX and offScreenY convert screen to image coordinates, matching
                        // the rectangles built in paint.
                        if(hotSpots.get(i).contains(offScreenX(e.getX()), offScreenY(e.getY()))) {
                            draggablePoint = i;
                            return;
                        }
                    }
                }
                
                int nn = hotNodes.size();
                if (display==CURVES) {
                    for(int i=0; i<nn; i++) {
                        if(hotNodes.get(i).rect.contains(offScreenX(e.getX()), offScreenY(e.getY()))) {
                            draggableNode = i;
                            return;
                        }
                    }
                }
            }
            else super.mousePressed(e);
        }
        
        //---------------------------------------------------------------------
        
        public void mouseReleased(MouseEvent e) {
            // Ends any drag, whichever kind was active.
            draggablePoint = -1;
            draggableNode = -1;
            super.mouseReleased(e);
        }
        
        //---------------------------------------------------------------------
        
        public void mouseDragged(MouseEvent e) {
            if(Toolbar.getToolId()==Toolbar.POINT) {
                // Only the vertical position counts, since handles move up and down.
                int ym = offScreenY(e.getY());
                if (draggablePoint>=0) {
                    // The repaint after the move rebuilds the hit rectangles at the new positions.
                    base.change(draggablePoint, ym);
                    repaint();
                }
                if (draggableNode>=0) {
                    // The drag reshapes up to spacing columns on each side of the handle.
                    int spacing = spnSpacing.get();
                    Node node = hotNodes.get(draggableNode);
                    if(node.top)
                        curveTop.move(ym, node.index, spacing);
                    else
                        curveBot.move(ym, node.index, spacing);
                    repaint();
                }
            }
            else super.mouseDragged(e);
        }
    }

    //-------------------------------------------------------------------------
    // 6 points define the base area between top and bottom lines
    
    private class Base {
        /**
         * Corners 0 and 2 with middle 1 define the top line; corners 5 and 3 with middle 4 define
         * the bottom line.
         */
        public Point[] points = new Point[6];
        /**
         * Per-column baseline rows, filled in by compute.
         */
        public double[] top;
        public double[] bot;
    
        public Base(ImagePlus imp, int ytop, int ybot) {
            int nx = imp.getWidth();
            this.points[0] = new Point(0, ytop);
            this.points[1] = new Point(nx/2, ytop);
            this.points[2] = new Point(nx-1, ytop);
            this.points[3] = new Point(nx-1, ybot);
            this.points[4] = new Point(nx/2, ybot);
            this.points[5] = new Point(0, ybot);
            this.top = new double[nx];
            this.bot = new double[nx];
        }
        
        //------------
        
        public void compute() {
            // Interpolates each line linearly between its left and right corners, leaving the
            // middle points out; e.g. corners at rows 40 and 50 with nx 101 give dyt 0.1 and
            // top[50] 45.
            int nx = top.length;
            
            // top
            double dyt = (double)(points[2].y - points[0].y)/(nx-1);
            for(int i=0; i<nx; i++){
                top[i] = points[0].y + dyt*i;
            }
            
            // bottom
            double dyb = (double)(points[3].y - points[5].y)/(nx-1);
            for(int i=0; i<nx; i++){
                bot[i] = points[5].y + dyb*i;
            }
        }
        
        //------------
        
        public void change(int draggablePoint, int y) {
            // Dragging a corner moves both corners on that side and keeps their vertical gap; e.g.
            // with a gap of 30, dragging the top-left corner to 45 puts the bottom-left corner at
            // 75.
            boolean corner = false;
            if (draggablePoint==0) {
                int dy = points[5].y - points[0].y;
                points[0].y = y;
                points[5].y = y + dy;
                corner = true;
            }
            else if (draggablePoint==5) {
                int dy = points[5].y - points[0].y;
                points[5].y = y;
                points[0].y = y - dy;
                corner = true;
            }
            else if (draggablePoint==2) {
                int dy = points[3].y - points[2].y;
                points[2].y = y;
                points[3].y = y + dy;
                corner = true;
            }
            else if (draggablePoint==3) {
                int dy = points[3].y - points[2].y;
                points[3].y = y;
                points[2].y = y - dy;
                corner = true;
            }
            if (corner) {
                // Middle points are recentred after a corner move so they stay on the straight
                // lines.
                points[1].x = (points[0].x + points[2].x)/2;
                points[1].y = (points[0].y + points[2].y)/2;
                points[4].x = (points[3].x + points[5].x)/2;
                points[4].y = (points[3].y + points[5].y)/2;
                
                return;
            }
            // Middle handles shift a whole line; the move is refused while the middles are less
            // than 10 rows apart, checked before the move.
            if (points[4].y-points[1].y<10) return;
            
            if (draggablePoint==1) {
                // dy is how far the middle point moved up; all three points of the line move with
                // it, keeping its slope.
                int dy = points[1].y-y;
                points[0].y = points[0].y - dy;
                points[1].y = points[1].y - dy;
                points[2].y = points[2].y - dy;
            }
            else if (draggablePoint==4) {
                int dy = points[4].y-y;
                points[3].y = points[3].y - dy;
                points[4].y = points[4].y - dy;
                points[5].y = points[5].y - dy;
            }
        }
    }

    //-------------------------------------------------------------------------
    // Curve obtained by a dynamic programming algorithm
    
    private class Curve {
        /**
         * Fitted row per column; it starts in map rows and becomes image rows through shift or
         * shiftInverse.
         */
        public int[] y;
        /**
         * Per-column row limits for dp, moved into image rows along with y.
         */
        private int[] sup, inf;
        /**
         * Total dp energy of the best path, used to choose between starting rows.
         */
        public double energyDP = 0;
        
        public Curve(int nk, int ystart, int delta, int ymin, int ymax) {
            sup = new int[nk];
            inf = new int[nk];
            y = new int[nk];
                
            for (int k=0; k<nk; k++) {
                y[k] = ystart;
                // The envelope widens by delta per column from ystart and stays between rows
                // ymin+2 and ymax-2; e.g. ystart 5, delta 1 and ymax 31 give 5..5 at k 0 and 2..15
                // at k 10.
                sup[k] = Math.min(ymax-2, Math.min(ystart + ymax, ystart + k*delta));
                inf[k] = Math.max(ymin+2, Math.max(ystart - ymax, ystart - k*delta));
                // When ystart is below ymin+2 the bounds cross, e.g. ystart 1 at k 0 gives inf 2
                // and sup 1, so they are swapped.
                if (inf[k]>sup[k]) {
                    int tmp = inf[k];
                    inf[k] = sup[k];
                    sup[k] = tmp;
                }
            }
        }
        
        //---------------------------------------------------------------------
        // modify a part of the curve
        
        public void move(int ynew, int index, int spacing) {
            // The window spans spacing columns on each side, clipped to the curve ends; the rows
            // at its two ends serve as fixed anchors.
            int xmin = Math.max(0, index-spacing);
            int xmax = Math.min(y.length-1, index+spacing);
            int ymin = y[xmin];
            int ymax = y[xmax];
            
            // Each ramp divides by the width of its own, possibly clipped, window, so both reach
            // ynew at index.
            for(int x=xmin; x<=index; x++) {
                // E.g. index 20, spacing 10, y[10] 5 and ynew 15: column 15 becomes 5+10*5/10 =
                // 10.
                y[x] = (int)Math.round(ymin + (ynew-ymin)*(x-xmin)/(double)(index-xmin));
            }
            
            // y[xmax] itself is left unchanged, since the loop stops before it.
            for(int x=index; x<xmax; x++) {
                y[x] = (int)Math.round(ymax - (ynew-ymax)*(x-xmax)/(double)(xmax-index));
            }
        }
         
        //---------------------------------------------------------------------
        
        public void shiftInverse(double[] base, int L) {
            for(int x=0; x<y.length; x++) {
                // Mirrors map rows back below the baseline: row r becomes s+L-r, so row L maps to
                // the base row s; inf and sup swap because the mirror reverses their order.
                int s = (int)Math.round(base[x]);
                y[x] = L - y[x] + s;
                int tmp = sup[x];
                sup[x] = L - inf[x] + s;
                inf[x] = L - tmp + s;
            }
        }
        
        //---------------------------------------------------------------------
        
        public void shift(double[] base, int L) {
            for(int x=0; x<y.length; x++) {
                // Row L of the top map lands on the base row; e.g. base 100 and L 30 turn map row
                // 25 into image row 95.
                int s = (int)Math.round(base[x]) - L;
                y[x] += s;
                sup[x] += s;
                inf[x] += s;
            }
        }
        
        public int length() {
            if(y==null) return 0;
            return y.length;
        }
    }
}
