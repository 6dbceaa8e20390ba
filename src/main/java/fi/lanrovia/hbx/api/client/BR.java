/*
 * Integer ids for bindable variables; the bindings' setVariable methods compare incoming ids
 * against these. _all, 0, is data binding's id for every property at once.
 */
package fi.lanrovia.hbx.api.client;

public class BR {
  public static final int _all = 0;

  public static final int bucket = 1;

  public static final int bucketIndex = 2;

  public static final int channel = 3;

  public static final int context = 4;

  public static final int currentProgram = 5;

  public static final int datetimePrinter = 6;

  public static final int index = 7;

  public static final int nextProgram = 8;

  public static final int program = 9;

  public static final int recording = 10;
}
