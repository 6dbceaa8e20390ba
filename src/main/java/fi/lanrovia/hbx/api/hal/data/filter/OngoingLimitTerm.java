/*
 * An "ongoing-limit" term whose value puts the limit before the skipped count, so of(5, 10) gives
 * "10,5". Both numbers must be non-negative, or of throws IllegalArgumentException.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class OngoingLimitTerm implements Term, Serializable {

  private final String term;

  private OngoingLimitTerm(String term) {
      this.term = term;
  }

  public static OngoingLimitTerm of(int skipped, int limit) {
      Preconditions.checkArgument(skipped >= 0);
      Preconditions.checkArgument(limit >= 0);

      return new OngoingLimitTerm(limit + "," + skipped);
  }

  @Override
  public String getTerm() {
      return this.term;
  }

  @Override
  public String getType() {
      return "ongoing-limit";
  }
}
