// Stand-in for the imageware library, which no registry serves: rounding as Line_Detect uses it.
package imageware;

public class FMath {
    public static int round(double x) {
        return (int)Math.round(x);
    }
}
