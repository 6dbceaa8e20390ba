/*
 * Supplies item, list and page transforms for a model class. The implementations build lists and
 * pages on top of the item transform.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.support.annotation.NonNull;

public interface TransformFactory {

	@NonNull
	ListTransform getListTransformForClass(@NonNull final Class modelClass);

	@NonNull
	PageTransform getPageTransformForClass(@NonNull final Class modelClass);

	@NonNull
	Transform getTransformForClass(@NonNull final Class modelClass);
}
