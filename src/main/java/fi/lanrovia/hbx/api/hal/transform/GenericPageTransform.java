/*
 * Wraps a list transform so that a whole representation becomes a Page. Page.of receives both the
 * representation and the list transform that converts its items.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.tv.model.Page;

import javax.annotation.Nullable;

public class GenericPageTransform implements PageTransform {

  private final ListTransform listTransform;

  public GenericPageTransform(@NonNull final ListTransform listTransform) {
    this.listTransform = listTransform;
  }

  @Nullable
  @Override
  public Page apply(@Nullable final ReadableRepresentation input) {
    // Null is rejected before Page.of sees it, so apply never builds a page from nothing.
    if (input == null) {
      throw new IllegalArgumentException("Input ReadableRepresentation was null");
    }
    return Page.of(input, listTransform);
  }

}
