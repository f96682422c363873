/*
 * Exposes a single custom C2D_MESSAGE permission name as a constant string.
 */
package uk.gov.selrara.android;

public  final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE ="uk.gov.selrara.android.permission.C2D_MESSAGE";
    }
}
