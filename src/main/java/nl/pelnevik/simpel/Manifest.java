/*
 * Declares the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package nl.pelnevik.simpel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.pelnevik.simpel.permission.C2D_MESSAGE";
    }
}
