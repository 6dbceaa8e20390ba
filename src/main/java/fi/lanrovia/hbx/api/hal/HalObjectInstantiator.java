/*
 * Turns a HAL representation into a typed HalResource. The first method finds the representation's
 * resource link, or its "profile" link when there is none. It then resolves a class through the
 * shared ClassTypeSelector and delegates to the second method. The second method calls that
 * class's public constructor taking a ReadableRepresentation. Failures to find a link, a class or
 * a usable constructor surface as IllegalStateException.
 */
package fi.lanrovia.hbx.api.hal;

import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class HalObjectInstantiator
{
    private static final String TAG = HalObjectInstantiator.class.getSimpleName();

    /**
     * One shared instance is enough because the selector's table is static.
     */
    private static final ClassTypeSelector classTypeSelector = new ClassTypeSelector();


    /*
     * Get corresponding object registered for Profile via ClassTypeSelector
     *
     * @param rr resource
     * @return HalResource
     */
    public static HalResource getObjectFromReadableRepresentation (
            @NonNull ReadableRepresentation rr) throws IllegalStateException
    {
        // The resource link is preferred, and the "profile" rel is only the fallback.
        final Link profileLink = rr.getResourceLink() == null ? rr.getLinkByRel(
                "profile") : rr.getResourceLink();

        if (profileLink == null) {
            throw new IllegalStateException("Profile link was null:" + rr.toString());
        }

        // getClassType matches the link's profile, or its href when the profile is null.
        final Class profile = classTypeSelector.getClassType(profileLink);

        if(profile == null) {
            // getProfile is null here when the lookup fell back to the href.
            throw new IllegalStateException("Class not found for profile: " + profileLink.getProfile());
        }

        return getObjectFromReadableRepresentation(rr, profile);
    }


    /*
     * Instantiate the given class through its ReadableRepresentation constructor
     *
     * @param resource resource
     * @param profile class to instantiate
     * @return HalResource
     */
    @SuppressWarnings("unchecked")
    public static HalResource getObjectFromReadableRepresentation (
            ReadableRepresentation resource, Class profile)
            throws IllegalStateException
    {
        try {
            // getConstructor finds only a public constructor whose sole parameter is exactly
            // ReadableRepresentation. Without one, NoSuchMethodException is wrapped below.
            final Constructor c = profile.getConstructor(ReadableRepresentation.class);
            // A class that is not a HalResource throws ClassCastException, which is not caught
            // here.
            return (HalResource)c.newInstance(resource);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch (InvocationTargetException e) {
            // Wraps an exception thrown inside the constructor, which stays reachable as the
            // cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch (InstantiationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

}
