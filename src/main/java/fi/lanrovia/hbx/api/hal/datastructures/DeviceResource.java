/*
 * Reads a device's id fields, display name and push-intent link from a representation. It calls
 * the no-argument super constructor, so no resource link is kept and getResourceHref returns an
 * empty string.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

public class DeviceResource extends HalResource {
    private static final String TAG = DeviceResource.class.getSimpleName();
    public static final String PROFILE_STRING = "";

    private String deviceId;
    private String id;
    private String name; // display name, followed by ';' and further details
    private Link pushLink;

    public DeviceResource(ReadableRepresentation r) {
        super();
        deviceId = (String) r.getValue("deviceId");
        id = (String) r.getValue("id");
        name = (String) r.getValue("name");
        pushLink = r.getLinkByRel("xrtv:push-intent");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getId() {
        return id;
    }

    /**
     * Keeps only the text before the first ';', so "Kitchen;tablet" gives "Kitchen"; with no name,
     * the device id is returned instead.
     */
    public String getName() {
        String formatedName = (name != null) ? name.split(";")[0] : getDeviceId();
        return formatedName;
    }

    public Link getPushLink() {
        return pushLink;
    }
}
