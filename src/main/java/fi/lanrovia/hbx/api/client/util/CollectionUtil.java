/*
 * Static collection helpers for typed map lookup, head or tail slices of a list, and null checks
 * over varargs or iterables.
 */
package fi.lanrovia.hbx.api.client.util;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers used globally
 */
public class CollectionUtil {

    /**
     * Gets the value associated with the map key as type T if it exists and not null, otherwise returns defaultValue.
     */
    public static <T> T getMapValueOrDefault(Map map, Object mapKey, Class<T> clazz, T defaultValue)
    {
        T value = defaultValue;
        Object obj = map.get(mapKey);
        // A null value or one of the wrong type gives defaultValue; e.g. looking up a key whose
        // value is the Integer 5 with String.class returns the default.
        if (obj != null && clazz.isInstance(obj))
            value = (T)obj;
        return value;
    }

    /**
     * Returns the first count elements as a subList view of the list; e.g. head of [a,b,c,d] with
     * 2 is [a,b]. If count is at least the size, the list itself is returned. A negative count
     * throws IllegalArgumentException.
     */
    public static List head(List list, int count)
    {
        Preconditions.checkNotNull(list);
        Preconditions.checkArgument(count >= 0);

        return count < list.size() ? list.subList(0, count) : list;
    }

    public static List tail(List list, int count) {
        Preconditions.checkNotNull(list);
        Preconditions.checkArgument(count >= 0);

        // Takes the last count elements; e.g. tail of [a,b,c,d] with 2 is subList(2, 4), giving
        // [c,d].
        return count < list.size() ? list.subList(list.size() - count, list.size()) : list;
    }

    public static boolean allNonNull(Object... data)
    {
        // Returns true for an empty argument list, since no element is null.
        for(Object d : data)
            if (d == null) return false;
        return true;
    }

    /**
     * Walks the iterable in order and returns the first non-null element, or null if there is none
     * or it is empty.
     */
    public static Object firstNonNull(Iterable data)
    {
        Iterator i = data.iterator();
        while (i.hasNext())
        {
            Object d = i.next();
            if (d != null) return d;
        }
        return null;
    }

    public static Object firstNonNull(Object... data)
    {
        for(Object d : data)
            if (d != null) return d;
        return null;
    }

}
