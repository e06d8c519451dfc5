/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package jp.mideren.sinchan2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.mideren.sinchan2.permission.C2D_MESSAGE";
    }
}
