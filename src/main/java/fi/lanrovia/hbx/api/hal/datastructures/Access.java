/*
 * Describes one access option of a media resource read from a HAL representation: its name, the
 * link to the conditional authorisation form, and whether access is conditional or generic. The
 * constructor derives the type from the resource link's name, so an Access never exists without a
 * type. getReadableType turns that type into display text.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

public class Access extends HalResource {
    public static final String TAG = Access.class.getSimpleName();
    public static final String PROFILE_STRING_CONDITIONAL = "http://api.example/a/xrtv/profiles/access/conditional/";
    public static final String PROFILE_STRING_GENERIC = "http://api.example/a/xrtv/profiles/access/generic/";
    public static final String XRTV_MEDIA_ACCESS = "xrtv:access";

    public enum Type {
        CONDITIONAL,
        GENERIC
    };

    private final String name;
    private final Link authFormLink;
    private final Type type;

    public Access(ReadableRepresentation r) {
        super(r);

        name = (String) r.getProperties().get("name");
        authFormLink = r.getLinkByRel("xrtv:conditional-auth-form");

        // For example, a resource link named "cn-listed-md-pv" gives CONDITIONAL and
        // "gn-listed-md-pv" gives GENERIC; any other name is logged and makes the constructor
        // throw IllegalArgumentException.
        switch (getResourceLink().getName()) {
            case "cn-listed-md-pv":
                type = Type.CONDITIONAL;
                break;
            case "gn-listed-md-pv":
                type = Type.GENERIC;
                break;
            default:
                Log.w(TAG, "Unknown resource mName" + getResourceLink().getName());
                throw new IllegalArgumentException("Unknown resource mName: " + getResourceLink().getName());
        }
    }

    public Link getAuthFormLink() {
        return authFormLink;
    }

    public String getName() {
        return name;
    }

    /**
     * The context must not be null; the label returned is the fixed English text for the type.
     */
    public String getReadableType(Context context) {
        Preconditions.checkNotNull(context);
        String accessTypeText = "";
        switch (type) {
            case CONDITIONAL:
                accessTypeText = "Conditional access";
                break;
            case GENERIC:
                accessTypeText = "Open generic access";
                break;
        }

        return accessTypeText;
    }

    public Type getType() {
        return type;
    }

    public boolean isConditionsMet() {
        return (getType() == Type.CONDITIONAL) ? true : true;
    }
}
