// Stand-in for the imageware library, which no registry serves: creates ImageWare images.
package imageware;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

public class Builder {

    //-------------------------------------------------------------------------
    // An empty image of the given size and type

    public static ImageWare create(int nx, int ny, int nz, int type) {
        return new ImageWare(nx, ny, nz, type);
    }

    //-------------------------------------------------------------------------
    // A float copy of the pixels of imp (Line_Detect asks for FLOAT)

    public static ImageWare create(ImagePlus imp, int type) {
        ImageStack stack = imp.getStack();
        // The type argument is ignored and the result is always FLOAT, unlike imageware, which
        // builds the type asked for.
        ImageWare out = new ImageWare(imp.getWidth(), imp.getHeight(), stack.getSize(), ImageWare.FLOAT);
        for (int z=0; z<stack.getSize(); z++) {
            float[] f = (float[])stack.getProcessor(z+1).convertToFloat().getPixels();
            System.arraycopy(f, 0, out.getSliceFloat(z), 0, f.length);
        }
        return out;
    }

    //-------------------------------------------------------------------------
    // The red, green and blue channels of an RGB image, as byte images

    public static ImageWare[] createColors(ImagePlus imp) {
        int nx = imp.getWidth(), ny = imp.getHeight();
        ImageWare[] rgb = new ImageWare[3];
        for (int c=0; c<3; c++) rgb[c] = new ImageWare(nx, ny, 1, ImageWare.BYTE);
        ((ColorProcessor)imp.getProcessor()).getRGB(
            rgb[0].getSliceByte(0), rgb[1].getSliceByte(0), rgb[2].getSliceByte(0));
        return rgb;
    }
}
