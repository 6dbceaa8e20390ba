/*
 * Permission name strings: the app-specific C2D_MESSAGE permission and the platform's
 * WRITE_EXTERNAL_STORAGE name.
 */
package fi.lanrovia.hbx.api.client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "fi.lanrovia.kled.permission.C2D_MESSAGE";
    @SuppressWarnings("deprecation")
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  }
}
