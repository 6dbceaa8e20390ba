/*
 * Contract for adapters filled from HAL results. initAdapter hands over the layout selector and
 * the image fetcher, while add and addFromReadableRepresentation each take a raw List of items.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import com.google.android.displaybitmaps.util.ImageFetcher;

import java.util.List;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;

/**
 * An adapter that the RR tasks create by reflection (a public constructor taking a Context) and
 * fill with the items of a HAL result.
 */
public interface ReadableRepresentationAdapter {

    void initAdapter(MediaLayoutSelector mediaLayoutSelector, ImageFetcher imageFetcher);

    void add(List list);

    void addFromReadableRepresentation(List list);
}
