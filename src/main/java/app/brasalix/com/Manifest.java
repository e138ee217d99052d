/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package app.brasalix.com;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "app.brasalix.com.permission.C2D_MESSAGE";
    }

}
