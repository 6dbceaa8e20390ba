/*
 * Narrows Transform's apply to return one Page, so callers avoid a cast. Both the representation
 * and the resulting page may be null.
 */
package fi.lanrovia.hbx.api.hal.transform;

import javax.annotation.Nullable;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.tv.model.Page;

/**
 * A transform whose result is one page of items.
 */
public interface PageTransform extends Transform {

  @Nullable
  @Override
  Page apply(@Nullable ReadableRepresentation input);
}
