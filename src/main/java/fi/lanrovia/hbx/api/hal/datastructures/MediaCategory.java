/*
 * Extends Media with a category type inferred from the name, a datalist term, a display color, a
 * level and a sort order. Instances come from a name, a link, a label/value map or a HAL resource.
 * Only the resource constructor classifies the type and reads meta data; the other constructors
 * use OTHER. Categories sort by mOrder through compareTo.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.support.annotation.NonNull;

import com.google.common.base.CharMatcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.Map;
import java.util.regex.Pattern;

public class MediaCategory extends Media implements Comparable<MediaCategory>
{

    public final static String PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/category/";
    public final static String PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/category/";
    public final static String TAG = MediaCategory.class.getSimpleName();
    private final static Pattern SERIES_PATTERN = Pattern.compile(".*serie.*");
    /**
     * With matches(), this accepts names containing "film" or "movies" anywhere. For example
     * both "movies new" and "new movies" match.
     */
    private final static Pattern MOVIE_PATTERN = Pattern.compile(".*(film|movies).*");
    /**
     * Likewise accepts names containing "recommended" or "promoted" anywhere.
     */
    private final static Pattern RECOMMENDED_PATTERN = Pattern.compile(".*(recommended|promoted).*");
    private final Type type2;
    /**
     * color, mLevel and mOrder carry no initializers, so the values readMetaData stores while the
     * Media constructor runs survive; an initializer here would overwrite them afterwards.
     */
    private String color;
    private String datalistTerm;
    public int mLevel;
    public int mOrder;

    public MediaCategory(String name)
    {
        super(name);
        this.type2 = Type.OTHER;
        this.datalistTerm = "";
    }

    public MediaCategory(Link link)
    {
        super(link);

        this.type2 = Type.OTHER;

        String href = link.getHref();

        // The term is the last path segment of the href: "a/b/drama" gives "drama", and a trailing
        // slash gives "". An href with no slash is kept whole, since lastIndexIn returns -1.
        int offset = CharMatcher.is('/').lastIndexIn(href) + 1;
        this.datalistTerm = href.substring(offset);
    }

    public MediaCategory(Map elementMap)
    {
        super((String) elementMap.get("label"));

        this.datalistTerm = (String) elementMap.get("value");
        this.type2 = Type.OTHER;
    }

    public MediaCategory(ReadableRepresentation representation)
    {

        super(representation);

        this.datalistTerm = (String) representation.getValue("datalistTerm");

        // The patterns are tried in order, so a name matching several takes the first: "movies
        // series" becomes SERIES. MOVIE_PATTERN needs "movies", so "movie" alone ends up as OTHER.
        String lowerName = this.getName().toLowerCase();

        if (SERIES_PATTERN.matcher(lowerName).matches())
        {
            this.type2 = Type.SERIES;
        }
        else if (MOVIE_PATTERN.matcher(lowerName).matches())
        {
            this.type2 = Type.MOVIE;
        }
        else if (RECOMMENDED_PATTERN.matcher(lowerName).matches())
        {
            this.type2 = Type.RECOMMENDED;
        }
        else
        {
            this.type2 = Type.OTHER;
        }
    }

    public int compareTo(@NonNull MediaCategory another)
    {
        // Sorts ascending by mOrder; orders 2 and 5 give -3, placing this category first.
        return this.mOrder - another.mOrder;
    }

    public String getColor()
    {
        return this.color;
    }

    public String getDatalistTerm()
    {
        return this.datalistTerm;
    }

    public int getLevel()
    {
        return this.mLevel;
    }

    public Type getType()
    {
        return this.type2;
    }

    protected void readMetaData(ReadableRepresentation metaRepresentation)
    {
        super.readMetaData(metaRepresentation);

        Map map = (Map) metaRepresentation.getValue(META_KEY_DATA);

        // Look up color of the category if present
        if (map.containsKey("color"))
        {
            // Prefixes the stored color with '#', so "ff0000" becomes "#ff0000".
            this.color = "#" + map.get("color");
        }

        // order_index and level must be Integer values in the data map, because they are cast
        // directly. A missing order_index resets the order to 0, while a missing level leaves
        // mLevel unchanged.
        if (map.containsKey("order_index"))
        {
            this.mOrder = (Integer) map.get("order_index");
        }
        else
        {
            this.mOrder = 0;
        }

        if (map.containsKey("level"))
        {
            this.mLevel = (Integer) map.get("level");
        }
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public String toString()
    {
        return this.mName;
    }

    public enum Type
    {
        MOVIE,
        SERIES,
        RECOMMENDED,
        OTHER
    }
}
