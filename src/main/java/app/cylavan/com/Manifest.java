/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package app.cylavan.com;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "app.cylavan.com.permission.C2D_MESSAGE";
    }
}
