/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package app.vgs.com;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="app.vgs.com.permission.C2D_MESSAGE";
    }
}
