/*
 * Converts a single representation into a HalResource by delegating to HalObjectInstantiator,
 * which chooses the concrete object.
 */
package fi.lanrovia.hbx.api.hal.transform;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

import javax.annotation.Nullable;

public class GenericHalTransform implements Transform {

	@Nullable
	@Override
	public HalResource apply(@Nullable final ReadableRepresentation input) {

		// Null is rejected explicitly rather than handed to the instantiator.
		if (input == null) {
			throw new IllegalArgumentException("Input ReadableRepresentation was null");
		}
		return HalObjectInstantiator.getObjectFromReadableRepresentation(input);
	}
}
