/*
 * Functions from a HAL representation to an arbitrary object, shared by the transform classes.
 * TRANSFORM_NOOP returns its input unchanged, using a narrower return type.
 */
package fi.lanrovia.hbx.api.hal.transform;

import com.google.common.base.Function;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import javax.annotation.Nullable;

public interface Transform extends Function<ReadableRepresentation, Object> {

  Transform TRANSFORM_NOOP = new Transform() {

    @Override
    public final @Nullable
    ReadableRepresentation apply(@Nullable final ReadableRepresentation input) {
      return input;
    }
  };

}
