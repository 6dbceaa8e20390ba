/*
 * Builds the item list for a bucket-oriented response. It first collects resources under the
 * media-bucket relation using BucketTransform, and falls back to a HalResource list transform when
 * that yields nothing.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;
import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.kled.R;

import java.util.List;

import javax.annotation.Nullable;

public class BucketListTransform implements ListTransform {

	private final ListTransform bucketListTransform;

	private final ListTransform halResourceListTransform;

	public BucketListTransform(@NonNull final Context context) {

		// Items under the bucket relation are each converted by BucketTransform, so a bucket
		// holding exactly one hit enters the list as that hit.
		bucketListTransform = new GenericListTransform(context.getString(R.string.xrtv_media_bucket), new BucketTransform());
		// The fallback uses the relation that AbstractTransformFactory resolves for HalResource,
		// with GenericHalTransform for each item.
		halResourceListTransform = new HalResourceTransformFactory(context).getListTransformForClass(HalResource.class);
	}

	@Nullable
	@Override
	public List apply(@Nullable final ReadableRepresentation input) {
		final List<HalResource> bucketList = bucketListTransform.apply(input);
		// For example, a representation with no embedded buckets gives an empty first list, so the
		// result comes from the fallback instead. Any non-empty bucket list is returned as is.
		return bucketList == null || bucketList.isEmpty() ? halResourceListTransform.apply(input) : bucketList;
	}
}
