/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package app.dordelia.com;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "app.dordelia.com.permission.C2D_MESSAGE";
    }
}
