/*
 * Narrows Transform's apply to return a List, so callers get the items without a cast. Both the
 * input and the result may be null.
 */
package fi.lanrovia.hbx.api.hal.transform;

import javax.annotation.Nullable;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.List;

/**
 * A transform whose result is a list of items.
 */
public interface ListTransform extends Transform {

  @Nullable
  @Override
  List apply(@Nullable ReadableRepresentation input);
}
