/*
 * Builds objects of one class by calling its public constructor that takes a
 * ReadableRepresentation. The constructor is resolved once, when the transform is created, and
 * reused for each apply.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

public class GenericConstructorTransform implements Transform {

  private final Class targetClass;

  private final Constructor<?> constructor;

  public GenericConstructorTransform(@NonNull final Class targetClass) {

    this.targetClass = targetClass;
    try {
      // getConstructor finds only public constructors. A class without a public
      // (ReadableRepresentation) constructor fails here, at creation, not later during apply.
      this.constructor = targetClass.getConstructor(ReadableRepresentation.class);
    } catch (final NoSuchMethodException e) {
      throw new IllegalArgumentException("Class " + targetClass.getSimpleName()
        + " does not contain a supported constructor.", e);
    }
  }

  @Nullable
  @Override
  public Object apply(@Nullable final ReadableRepresentation input) {

    try {
      // Any failure, including an exception thrown inside the target constructor, is rethrown as
      // IllegalArgumentException with the original cause. A null input is passed to the
      // constructor unchanged.
      return constructor.newInstance(input);
    } catch (final Exception e) {
      throw new IllegalArgumentException("Failed to instantiate " + targetClass.getSimpleName(), e);
    }
  }
}
