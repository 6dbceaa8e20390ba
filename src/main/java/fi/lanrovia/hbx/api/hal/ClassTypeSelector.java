/*
 * Maps HAL profile URIs to resource classes through a static table filled once when the class
 * loads. getClassType looks up a link's profile, or its href when the profile is null. The lookup
 * is an exact string match, so a URI that differs only by a trailing slash finds nothing.
 * getClassTypes lists the registered URIs in registration order, with no URI repeated.
 */
package fi.lanrovia.hbx.api.hal;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.hal.datastructures.Access;
import fi.lanrovia.hbx.api.hal.datastructures.CatchupGrant;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.datastructures.Product;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ScreenShotMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassTypeSelector extends TypeSelector
{
    /**
     * Registered URIs in insertion order, each appearing once.
     */
    private static final ArrayList profileUris;
    /**
     * URI to class map. Registering an existing URI again overwrites its class.
     */
    private static final HashMap classByProfile;

    static {
        profileUris = new ArrayList();
        classByProfile = new HashMap();

        // Profiles under xrtv.hbx.fi
        register("http://xrtv.hbx.fi/a/profiles/media/channel/", ChannelMedia.class);
        register("http://xrtv.hbx.fi/a/profiles/media/provider/", MediaProvider.class);
        register("http://xrtv.hbx.fi/a/profiles/media/category/", MediaCategory.class);
        register("http://xrtv.hbx.fi/a/profiles/media/program/", ProgramMedia.class);
        register("http://xrtv.hbx.fi/a/profiles/media/recording/", RecordingProgramMedia.class);
        register("http://xrtv.hbx.fi/a/profiles/media/vod/", VodMedia.class);
        register("", DeviceResource.class);
        // Several URIs map to the same class: cover, poster and backdrop images all resolve to
        // ImageMedia.
        register("http://xrtv.hbx.fi/a/profiles/image/cover/", ImageMedia.class);
        register("http://xrtv.hbx.fi/a/profiles/image/poster/", ImageMedia.class);

        register("http://api.hbx.fi/a/xrtv/profiles/image/backdrop/", ImageMedia.class);

        // Profiles under api.hbx.fi
        register("http://api.hbx.fi/a/xrtv/profiles/media/channel/", ChannelMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/media/provider/", MediaProvider.class);
        register("http://api.hbx.fi/a/xrtv/profiles/media/category/", MediaCategory.class);
        register("http://api.hbx.fi/a/xrtv/profiles/media/program/", ProgramMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/media/recording/", RecordingProgramMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/media/vod/", VodMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/image/cover/", ImageMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/image/poster/", ImageMedia.class);
        // This URI has no trailing slash, so only a link with exactly this string matches.
        register("http://xrtv.hbx.fi/a/profiles/access/record/catchup", CatchupGrant.class);
        register("http://api.hbx.fi/a/xrtv/profiles/image/screenshot/", ScreenShotMedia.class);
        register("http://api.hbx.fi/a/xrtv/profiles/bucket/group/", MediaBucket.class);
        register("http://api.hbx.fi/a/xrtv/profiles/access/conditional/", Access.class);
        register("http://api.hbx.fi/a/xrtv/profiles/access/generic/", Access.class);

        register("http://api.hbx.fi/a/xrtv/profiles/product/ondemand/", Product.class);
        register("http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/", Subscription.class);
        register("http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/", Subscription.class);
    }

    /**
     * put replaces any earlier class for the URI. The contains check keeps a repeated URI from
     * being listed twice.
     */
    private static void register(String profileUri, Class profileClass)
    {
        classByProfile.put(profileUri, profileClass);

        if (!profileUris.contains(profileUri)) {
            profileUris.add(profileUri);
        }
    }

    public Class getClassType(Link resourceLink)
    {
        if (resourceLink.getProfile() != null) {
            return (Class)classByProfile.get(resourceLink.getProfile());
        }
        else {
            return (Class)classByProfile.get(resourceLink.getHref());
        }
    }

    public String[] getClassTypes()
    {
        // Builds a new array on each call, in registration order.
        return (String[]) profileUris.toArray(new String[profileUris.size()]);
    }
}
