/*
 * Maps every resource embedded under one relation through an item transform and returns the
 * results in a new list.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class GenericListTransform implements ListTransform {

  private final String relation;
  private final Transform itemTransform;

  public GenericListTransform(@NonNull final String relation, @NonNull final Transform itemTransform) {

    this.relation = relation;
    this.itemTransform = itemTransform;
  }

  @Nullable
  @Override
  public List apply(@Nullable final ReadableRepresentation input) {

    // A null input fails fast with IllegalArgumentException instead of returning null.
    if (input == null) {
      throw new IllegalArgumentException("Input ReadableRepresentation was null");
    }
    // Only resources under this exact relation are taken; others embedded in the same
    // representation are ignored.
    final List<? extends ReadableRepresentation> rrList = input.getResourcesByRel(relation);
    final List<Object> halObjectList = new ArrayList<>(rrList.size());
    for (final ReadableRepresentation rr : rrList) {
      // Order is preserved and each resource yields one entry. An exception from the item
      // transform aborts the whole list, and a representation with no matching resources gives an
      // empty list.
      halObjectList.add(itemTransform.apply(rr));
    }
    return halObjectList;
  }
}
