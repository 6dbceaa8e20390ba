/*
 * Static checks of the running platform's API level. Each check is true on its named Android
 * release and on every later one.
 */
package com.google.android.displaybitmaps.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

  public static boolean hasHoneycombMR2() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
  }

  public static boolean hasJellyBean() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  public static boolean hasLollipop() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }
}
