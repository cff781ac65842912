/*
 * Declares the full name of the app's C2D_MESSAGE permission as a constant.
 */
package cfp.upv.myapplication;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cfp.upv.myapplication.permission.C2D_MESSAGE";
    }
}
