/*
 * Holds one reason string, set only through the static factory because and returned by getReason.
 */
package fi.lanrovia.hbx.api.client.tv.model;

public class Dummy {
  
  public static Dummy because(String reason) {
    return new Dummy(reason);
  }
  
  private final String reason;
  
  private Dummy(String reason) {
    this.reason = reason;
  }
  
  public String getReason() {
    return this.reason;
  }

}
