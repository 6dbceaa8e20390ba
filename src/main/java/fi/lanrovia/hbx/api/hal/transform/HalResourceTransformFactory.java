/*
 * Factory that converts each item through GenericHalTransform, whatever model class is requested.
 * The model class only chooses the relation that list and page transforms read.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

public class HalResourceTransformFactory extends AbstractTransformFactory {

	public HalResourceTransformFactory(@NonNull final Context context) {
		super(context);
	}

	@NonNull
	public ListTransform getListTransformForClass() {
		// Shorthand that gives the same result as calling getListTransformForClass with
		// HalResource.class.
		return new GenericListTransform(getRelationForClass(HalResource.class), getTransformForClass(HalResource.class));
	}

	@NonNull
	@Override
	public ListTransform getListTransformForClass(@NonNull final Class modelClass) {
		return new GenericListTransform(getRelationForClass(modelClass), getTransformForClass(modelClass));
	}

	@NonNull
	@Override
	public PageTransform getPageTransformForClass(@NonNull final Class modelClass) {
		return new GenericPageTransform(getListTransformForClass(modelClass));
	}

	@NonNull
	@Override
	public Transform getTransformForClass(@NonNull final Class modelClass) {
		// modelClass is ignored here, so every class gets the same HalResource-producing
		// transform.
		return new GenericHalTransform();
	}
}
