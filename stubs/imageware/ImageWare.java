// Stand-in for the imageware library, which no registry serves: an image of nx*ny*nz pixels,
// one byte or float array a slice, with only the members that Line_Detect calls.
package imageware;

import ij.ImagePlus;
import ij.ImageStack;

public class ImageWare {
    public static final int BYTE = 1;
    public static final int FLOAT = 3;

    private final int nx, ny, type;
    private final Object[] slices;

    //-------------------------------------------------------------------------

    ImageWare(int nx, int ny, int nz, int type) {
        this.nx = nx;
        this.ny = ny;
        this.type = type;
        slices = new Object[nz];
        for (int z=0; z<nz; z++)
            slices[z] = type==BYTE ? new byte[nx*ny] : new float[nx*ny];
    }

    //-------------------------------------------------------------------------

    public int getWidth() { return nx; }
    public int getHeight() { return ny; }
    public byte[] getSliceByte(int z) { return (byte[])slices[z]; }
    public float[] getSliceFloat(int z) { return (float[])slices[z]; }

    //-------------------------------------------------------------------------
    // Value at (x, y, z); 0 outside the image

    public double getPixel(int x, int y, int z) {
        if (x<0 || y<0 || x>=nx || y>=ny || z<0 || z>=slices.length) return 0;
        if (type==BYTE) return ((byte[])slices[z])[x+y*nx] & 0xFF;
        return ((float[])slices[z])[x+y*nx];
    }

    //-------------------------------------------------------------------------
    // Sets (x, y, z) to value; ignored outside the image

    public void putPixel(int x, int y, int z, double value) {
        if (x<0 || y<0 || x>=nx || y>=ny || z<0 || z>=slices.length) return;
        if (type==BYTE) ((byte[])slices[z])[x+y*nx] = (byte)Math.round(value);
        else ((float[])slices[z])[x+y*nx] = (float)value;
    }

    //-------------------------------------------------------------------------
    // Opens the image in ImageJ

    public void show(String title) {
        ImageStack stack = new ImageStack(nx, ny);
        for (Object slice : slices) stack.addSlice("", slice);
        new ImagePlus(title, stack).show();
    }
}
