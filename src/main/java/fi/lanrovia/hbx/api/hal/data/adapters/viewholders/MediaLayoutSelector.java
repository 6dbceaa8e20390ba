/*
 * Maps data classes to layout resource ids and gives each registered class an integer view type
 * equal to its registration position. addClassView fills a class-to-layout map and a parallel
 * ordered list. getType turns a class into that index, and getLayout(int) and getTypeClass turn
 * the index back into a layout or a class. Classes with no mapping fall back to the default
 * layout, which stays 0 when the no-argument constructor is used.
 */
package fi.lanrovia.hbx.api.hal.data.adapters.viewholders;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaLayoutSelector {

    private static final String logTag = MediaLayoutSelector.class.getSimpleName();

    /**
     * Keeps registration order, so a class's index here is its view type. Registering a class
     * twice adds a second entry, but indexOf finds the first one.
     */
    private List typeClasses = new LinkedList<Class>();
    private final Map classLayouts = new LinkedHashMap<Class, Integer>(2);
    int defaultLayoutResource;

    public MediaLayoutSelector() {
        Log.v(logTag, "Created media layout selector without default");
    }

    public MediaLayoutSelector(int defaultLayoutResource) {
        this.defaultLayoutResource = defaultLayoutResource;
    }

    /**
     * Returns this so registrations chain: addClassView(A, 10).addClassView(B, 20) gives A type 0
     * and B type 1.
     */
    public MediaLayoutSelector addClassView(Class clazz, int layoutId) {
        synchronized (classLayouts) {
            classLayouts.put(clazz, layoutId);
            typeClasses.add(clazz);
        }

        return this;
    }

    public int getDefaultLayoutResource() {
        return defaultLayoutResource;
    }

    public int getLayout() {
        return defaultLayoutResource;
    }

    public int getLayout(int type) {
        // Rejects indexes outside the registered range, so an unknown view type fails with a
        // message instead of a list index error.
        if (type >= typeClasses.size() || type < 0) {
            throw new IllegalStateException("Probable misuse of get Layout when type: " + type);
        }

        if (classLayouts.containsKey(typeClasses.get(type))) {
            return (Integer)classLayouts.get(typeClasses.get(type));
        } else {
            return defaultLayoutResource;
        }

    }

    public int getLayout(Class clazz) {
        Integer layout = (Integer)classLayouts.get(clazz);

        if (layout == null) {
            return defaultLayoutResource;
        }

        return layout;
    }

    public int getMapSize() {
        return classLayouts.size();
    }

    /**
     * For the example above, getType(B) is 1 and getLayout(1) is 20. A class that was never
     * registered makes indexOf return -1, which throws.
     */
    public int getType(Class clazz) {
        int index = typeClasses.indexOf(clazz);

        if (index >= typeClasses.size() || index < 0) {
            throw new IllegalStateException("Missing Layout for: " + clazz);
        }

        return index;
    }

    public Class getTypeClass(int viewType) {
        Log.v(logTag, "Looking for type with id: " + viewType);
        // Ids outside the range are not checked here, so LinkedList.get throws
        // IndexOutOfBoundsException.
        return (Class) typeClasses.get(viewType);
    }

    public void setDefaultLayoutResource(int defaultLayoutResource) {
        this.defaultLayoutResource = defaultLayoutResource;
    }
}
