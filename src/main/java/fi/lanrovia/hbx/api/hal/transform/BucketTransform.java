/*
 * Turns one representation into a MediaBucket through its ReadableRepresentation constructor, but
 * unwraps a bucket holding a single top hit into that hit.
 */
package fi.lanrovia.hbx.api.hal.transform;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

import javax.annotation.Nullable;

public class BucketTransform implements Transform {

	private final GenericConstructorTransform constructorTransform = new GenericConstructorTransform(MediaBucket.class);

	@Nullable
	@Override
	public HalResource apply(@Nullable final ReadableRepresentation input) {

		// A null input is rejected here, before it reaches the MediaBucket constructor.
		if (input == null) {
			throw new IllegalArgumentException("Input ReadableRepresentation was null");
		}

		final MediaBucket bucket = (MediaBucket) constructorTransform.apply(input);
		if (bucket == null) {
			throw new IllegalStateException("Failed to instantiate " + MediaBucket.class.getSimpleName());
		}
		// Exactly one top hit returns that hit, cast to HalResource. Zero hits or two or more
		// return the bucket itself.
		return bucket.getTopHitList().size() == 1 ? (HalResource) bucket.getTopHitList().get(0) : bucket;
	}
}
