/*
 * Maps data classes to view holder classes and builds holder instances by reflection. addClassView
 * records the pairing. getViewHolder looks it up and hands the holder class, the caller's context
 * object and the item View to getObjectFromType, which calls the holder's public two-argument
 * constructor. Each reflection failure is rethrown as IllegalStateException carrying the original
 * cause.
 */
package fi.lanrovia.hbx.api.hal.data.adapters.viewholders;

import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MediaViewHolderSelector {

    private static final String logTag = MediaViewHolderSelector.class.getSimpleName();

    private final HashMap viewHolderClasses = new HashMap<Class, Class>();

    /**
     * Expects clazz to be a nested holder class with a public constructor that takes an instance
     * of its declaring class followed by a View. For a non-static inner class that first parameter
     * is the enclosing instance, so context must be an object of the declaring class.
     */
    public static MediaItemViewHolder getObjectFromType(Class clazz, Object context, View viewType) {
        MediaItemViewHolder holder;
        Constructor[] ctors;

        try {
            ctors = clazz.getConstructors();

            for (Constructor ctor : ctors) {
                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("Constructor: ").append(ctor.getName());

                for (Class parameter : ctor.getParameterTypes()) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("Parameter: ").append(parameter.getName());
                }

            }

            // getConstructor finds only public constructors, so a holder whose constructor is not
            // public ends in NoSuchMethodException here.
            holder = (MediaItemViewHolder) clazz.getConstructor(clazz.getDeclaringClass(),
                    View.class)
                    .newInstance(context, viewType);

        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

        return holder;
    }

    public MediaViewHolderSelector addClassView(Class clazz, Class viewHolder) {
        viewHolderClasses.put(clazz, viewHolder);

        return this;
    }

    public MediaItemViewHolder getViewHolder(Class clazz, Object context, View item) {
        Class clz = (Class) viewHolderClasses.get(clazz);
        MediaItemViewHolder holder;

        // Data classes that were never registered fail at once here, unlike in getViewHolderClass.
        if (clz == null) {
            throw new IllegalStateException("Class not found for type: " + clazz);
        }

        holder = getObjectFromType(clz, context, item);

        return holder;
    }

    /**
     * Returns the abstract base class for data classes that were never registered, so callers get
     * a type without an exception.
     */
    public Class getViewHolderClass(Class clazz) {
        if (viewHolderClasses.containsKey(clazz)) {
            return (Class) viewHolderClasses.get(clazz);
        } else {
            return MediaItemViewHolder.class;
        }
    }
}
