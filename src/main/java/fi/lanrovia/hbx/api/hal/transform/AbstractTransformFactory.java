/*
 * Base for transform factories that keeps a Context and uses it to resolve string resources.
 * getRelationForClass picks the HAL relation name under which resources of a model class are
 * embedded.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.kled.R;

public abstract class AbstractTransformFactory implements TransformFactory {

	private final Context context;

	public AbstractTransformFactory(@NonNull final Context context) {

		this.context = context;
	}

	protected Context getContext() {

		return context;
	}

	/**
	 * Checks run in order and the first match wins. A class assignable to MediaBucket gets the
	 * bucket relation even if it also fits a later check, and a class matching none falls back to
	 * the media-item relation.
	 */
	protected String getRelationForClass(final Class modelClass) {

		return MediaBucket.class.isAssignableFrom(modelClass) ? getContext().getString(R.string.xrtv_media_bucket)
			: HbxMenuItem.class.isAssignableFrom(modelClass) ? getContext().getString(R.string.xrtv_menu)
				: Subscription.class.isAssignableFrom(modelClass) ? getContext().getString(R.string.xrtv_subscription)
					: getContext().getString(R.string.xrtv_media_item);
	}
}
