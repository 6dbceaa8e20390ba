/*
 * Page transform whose items come from BucketListTransform, so bucket pages fall back to plain HAL
 * resources when there are no buckets.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;
import android.support.annotation.NonNull;

public class BucketPageTransform extends GenericPageTransform {

	public BucketPageTransform(@NonNull final Context context) {

		super(new BucketListTransform(context));
	}
}
