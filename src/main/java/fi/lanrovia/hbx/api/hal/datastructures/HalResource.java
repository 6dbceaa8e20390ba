/*
 * Base for HAL-backed resources; it holds the resource's own link, which is taken from a
 * representation, given directly, or absent with the no-argument constructor. getProfileString and
 * getResourceHref return empty strings instead of null when no link is held.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.support.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

public class HalResource {
    private final Link resourceLink;

    public HalResource() {
        resourceLink = null;
    }

    public HalResource(Link link) {
        resourceLink = link;
    }

    public HalResource(@NonNull ReadableRepresentation r) {
        resourceLink = r.getResourceLink();
    }

    public void upgradeStateTo() {}

    public String getProfileString() {
        return (resourceLink == null) ? "" : resourceLink.getProfile();
    }

    public String getResourceHref() {
        return (resourceLink == null) ? "" : resourceLink.getHref();
    }

    public Link getResourceLink() {
        return resourceLink;
    }
}
