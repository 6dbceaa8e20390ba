/*
 * Models a media item built from a HAL resource, a link or just a name, and exposes its name,
 * display title, year, poster and push-intent links, and embedded devices. The resource
 * constructor reads top-level values first. readMetaData then overrides the title from the first
 * embedded meta resource, so subclass overrides of readMetaData run inside this constructor. A
 * missing name or title is caught and leaves a default instead of failing.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Media extends HalResource
{

    // Relations
    public final static String HAL_RESOURCE_IMAGE = "xrtv:image";
    public final static String HAL_RESOURCE_META = "xrtv:meta";

    public final static String HAL_KEY_NAME = "name";

    private static final String TAG = Media.class.getSimpleName();
    public final String mName; // Unique identifier, recommended to be a url-friendly unique string slug
    public String mTitle;
    protected static final String META_KEY_DATA = "data";
    private String year;
    private Link posterLink;
    /**
     * The resource constructor always sets this to Kind.KIND_THREE; it stays 0 for the String and
     * Link constructors.
     */
    private int type;
    private Link pushIntentLink;
    /**
     * Only the resource constructor creates this list, so getDeviceList returns null for media
     * built from a name or a link.
     */
    private List deviceList;

    public Media(String name)
    {
        this.mName = name;
    }

    public Media(Link link)
    {

        super(link);
        this.mName = link.getTitle();

    }

    public Media(ReadableRepresentation representation)
    {
        super(representation);

        // Falls back to an empty name when the value is missing, so mName is never null after a
        // RepresentationException.
        String name = "";

        try
        {
            name = (String) representation.getValue(HAL_KEY_NAME);
        }
        catch (RepresentationException e)
        {
            Log.w(TAG, "Parameter \"" + HAL_KEY_NAME + "\" was not found: " + representation + " " + e.getMessage());
        }

        this.mName = name;

        String title = null;
        try
        {
            title = (String) representation.getValue("title");
        }
        catch (RepresentationException e)
        {
        }

        this.mTitle = title;

        try
        {
            posterLink = representation.getLinkByRel("xrtv:poster");

        }
        catch (RepresentationException e)
        {
            Log.v(TAG, "Parameter \"poster\" was not found: " + this.mName);
        }

        List<ReadableRepresentation> metaArray = (List<ReadableRepresentation>) representation.getResourcesByRel(HAL_RESOURCE_META);

        if (metaArray != null && metaArray.size() > 0)
        {
            // Only the first meta resource is read; any extra ones are logged and ignored.
            readMetaData(metaArray.get(0));

            if (metaArray.size() > 1)
            {
                Log.w(TAG, "Media contains more than one map in the metadata array: " + this.mName);
            }
        }

        type = Kind.KIND_THREE;

        pushIntentLink = representation.getLinkByRel("xrtv:push-intent");

        // Add devices if present
        deviceList = new LinkedList();

        List<ReadableRepresentation> devices = (List<ReadableRepresentation>) representation.getResourcesByRel("xrtv:devices");

        if (devices != null && devices.size() > 0)
        {
            Log.v(TAG, "Found " + deviceList.size() + " devices");


            for (ReadableRepresentation deviceRepresentation : devices)
            {
                deviceList.add(new DeviceResource(deviceRepresentation));
            }
        }
    }

    public List getDeviceList()
    {
        return this.deviceList;
    }

    /**
     * Reads a nested value map: for the map {"title": {"value": "Dune"}} and the key "title" it
     * returns "Dune", and a missing key gives null.
     */
    public static String getMetaValue(Map map, String key)
    {
        Map valueMap = (Map) map.get(key);

        if (valueMap != null)
        {
            return (String) valueMap.get("value");
        }
        else
        {
            return null;
        }
    }

    public String getName()
    {
        return this.mName;
    }

    public String getPosterHref()
    {
        return this.posterLink == null ? null : this.posterLink.getHref();
    }

    public Link getPosterLink()
    {
        return this.posterLink;
    }

    public Link getPushIntentLink()
    {
        return this.pushIntentLink;
    }

    /**
     * Falls back from the title to the name and then to the empty string, so callers never get
     * null.
     */
    public String getTitle()
    {
        return (this.mTitle == null ? (this.mName == null ? "" : this.mName) : this.mTitle);
    }

    public String getYearString()
    {
        return (this.year == null ? "" : this.year);
    }

    /**
     * Leaves fields untouched when the meta resource has no data map. Otherwise mTitle is replaced
     * by the localized title even when that title is null, which makes getTitle fall back to the
     * name.
     */
    protected void readMetaData(ReadableRepresentation metaRepresentation)
    {
        Map map = (Map) metaRepresentation.getValue(META_KEY_DATA);

        if (map != null)
        {
            this.year = (String) map.get("year");

            // Get localized title if available
            String localizedTitle = getMetaValue(map, "title");

            this.mTitle = localizedTitle;
        }
    }

    public void setPosterLink(Link posterLink)
    {
        this.posterLink = posterLink;
    }

    /**
     * Integer codes for the type field.
     */
    static final class Kind
    {

        public static final int KIND_ONE = 1;
        public static final int KIND_TWO = 2;
        public static final int KIND_THREE = 3;
        public static final int KIND_FOUR = 4;
        private static final int[] VALUES = new int[]{KIND_ONE, KIND_TWO, KIND_THREE, KIND_FOUR};

        protected Kind()
        {
        }
    }

}
