/*
 * Represents a content provider built from a link, a HAL resource or a label/value map, and
 * identified by its datalist term. Only the resource constructor fills the access list, from the
 * embedded "xrtv:access" resources. The conditional-auth queries scan that list, and equality and
 * hashing both use only the datalist term.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.google.common.base.CharMatcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaProvider extends HalResource
{

    public final static String PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/provider/";
    public final static String PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/provider/";
    public final static String TAG = MediaProvider.class.getSimpleName();
    private final String name;
    private final List<Access> accesses = new LinkedList();
    private String logoUri;
    private String datalistTerm;

    public MediaProvider(Link link)
    {
        super(link);

        this.name = link.getTitle();

        String href = link.getHref();

        // Set the datalist term
        int offset = CharMatcher.is('/').lastIndexIn(href) + 1;

        // Takes the last path segment, using the same rule as MediaCategory: "a/p/tv1" gives
        // "tv1".
        this.datalistTerm = href.substring(offset);
    }

    public MediaProvider(ReadableRepresentation rep)
    {
        super(rep);
        this.name = (String) rep.getValue("name");
        this.datalistTerm = (String) rep.getValue("datalistTerm");
        Link logoLink = rep.getLinkByRel("xrtv:logo");
        this.logoUri = logoLink != null ? logoLink.getHref() : null;
        List<ReadableRepresentation> accessList = (List<ReadableRepresentation>) rep.getResourcesByRel("xrtv:access");
        List<Access> accessesFromRepresentations = new LinkedList();

        // Each embedded access resource is instantiated through HalObjectInstantiator and must
        // yield an Access, since the result is cast.
        for (ReadableRepresentation accessRep : accessList)
        {

            accessRep.toString();

            Access access = (Access) HalObjectInstantiator.getObjectFromReadableRepresentation(accessRep);
            accessesFromRepresentations.add(access);
        }

        this.accesses.addAll(accessesFromRepresentations);
    }

    /**
     * Leaves logoUri null and the access list empty, so needsConditionalAuth returns false for
     * providers built this way.
     */
    public MediaProvider(Map elementMap)
    {
        this.name = (String) elementMap.get("label");
        this.datalistTerm = (String) elementMap.get("value");
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Two providers of the same class are equal when their datalist terms compare equal;
        // hashCode derives from the same term, which keeps the two consistent.
        return obj == null ? false : getClass() != obj.getClass() ? false : this.datalistTerm.compareTo(((MediaProvider) obj).datalistTerm) == 0;
    }

    /**
     * Returns the auth form link of the first CONDITIONAL access, or null when there is no such
     * access.
     */
    public Link getConditionalAuthFormLink()
    {
        Link authFormLink = null;

        for (Access access : this.accesses)
        {
            if (access.getType() == Access.Type.CONDITIONAL)
            {
                authFormLink = access.getAuthFormLink();
                break;
            }
        }

        return authFormLink;
    }

    public String getDatalistTerm()
    {
        return this.datalistTerm;
    }

    public String getLogoUri()
    {
        return this.logoUri;
    }

    public String getName()
    {
        return this.name;
    }

    public int hashCode()
    {
        return this.datalistTerm.hashCode() + 31;
    }

    public boolean needsConditionalAuth()
    {
        for (Access access : this.accesses)
        {
            if (access.getType() == Access.Type.CONDITIONAL)
            {
                return true;
            }
        }

        return false;
    }

    public String toString()
    {
        return this.name;
    }
}
