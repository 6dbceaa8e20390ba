/*
 * Factory in which each model class is built through its own ReadableRepresentation constructor.
 * The list and page transforms are layered on that item transform, using the relation resolved for
 * the class.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;
import android.support.annotation.NonNull;

public class GenericTransformFactory extends AbstractTransformFactory {

	public GenericTransformFactory(@NonNull final Context context) {

		super(context);
	}

	@NonNull
	@Override
	public ListTransform getListTransformForClass(@NonNull final Class modelClass) {
		// The relation comes from getRelationForClass, so a MediaBucket model reads the bucket
		// relation while unknown classes read the media-item relation.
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
		// Fails immediately with IllegalArgumentException if modelClass has no public
		// ReadableRepresentation constructor.
		return new GenericConstructorTransform(modelClass);
	}
}
