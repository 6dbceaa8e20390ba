/*
 * Pages through detail fragments, one per Media object, built from a list of HAL representations
 * or from a single starting item. getItem picks the fragment subclass by media type and hands it
 * the two image fetchers. setMediaItems rebuilds the list and reports the index of the entry whose
 * link matches the stored representation, so the caller can open the pager on that page.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.details.MediaDetailFragment;
import fi.lanrovia.hbx.api.client.ui.details.ProgramMediaDetailFragment;
import fi.lanrovia.hbx.api.client.ui.details.VodMediaDetailFragment;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class MediaCollectionPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * The href of its resource link decides which entry setMediaItems marks as current.
     */
    private ReadableRepresentation representation;
    private ImageFetcher imageFetcher;
    private ImageFetcher secondaryImageFetcher;
    /**
     * This is the page treated as current, and getItemPosition reports it as changed.
     */
    private int currentIndex;
    private ArrayList media;

    public MediaCollectionPagerAdapter(FragmentManager fm, Context context, ReadableRepresentation representation,
                                       ImageFetcher imageFetcher, ImageFetcher secondaryImageFetcher) {
        super(fm);
        this.representation = representation;
        this.context = context;
        this.imageFetcher = imageFetcher;
        this.secondaryImageFetcher = secondaryImageFetcher;
        this.media = new ArrayList();
    }

    private void prependMedia(Media mediaObject) {
        // Inserting at 0 shifts every existing entry up by one.
        media.add(0, mediaObject);
    }

    @Override
    public int getCount() {
        return media.size();
    }

    @Override
    public Fragment getItem(int position) {

        MediaDetailFragment fragment;

        Media mediaObject = (Media) media.get(position);
        // ProgramMedia gets a program fragment and VodMedia a VOD fragment; any other Media type
        // yields null.
        if (mediaObject instanceof ProgramMedia) {
            fragment = new ProgramMediaDetailFragment();
        } else if (mediaObject instanceof VodMedia) {
            fragment = new VodMediaDetailFragment();
        } else return null;

        fragment.setImageFetcher(mediaObject, imageFetcher, secondaryImageFetcher);
        return fragment;
    }

    public Media getItemMedia (int index) {
        // An index past the end returns null instead of throwing; a negative index still throws.
        return (media.size() > index) ? (Media) media.get(index) : null;
    }

    @Override
    public int getItemPosition(Object object) {

        int index = media.indexOf(object);

        // POSITION_NONE makes the pager drop and recreate the page on the next
        // notifyDataSetChanged, while POSITION_UNCHANGED keeps the existing fragment.
        return ((index == -1) || (index == currentIndex)) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public void setInitialObject(ReadableRepresentation representation, int index) {

        this.representation = representation;

        // In both branches the list ends up holding exactly this one object: updateMedia clears
        // first, and prepend adds to an empty list.
        if (media.size() > 0)
            updateMedia((Media) HalObjectInstantiator.getObjectFromReadableRepresentation(representation));
        else
            prependMedia((Media) HalObjectInstantiator.getObjectFromReadableRepresentation(representation));
        currentIndex=0;
    }

    public void setInitialObject(ProgramMedia programMedia) {
        // Unlike the other overload this does not clear, so earlier entries move up by one and
        // index 0 is the new item.
        prependMedia(programMedia);
        currentIndex=0;
    }

    public int setMediaItems(List list) {
        media.clear();
        String identifier = "";

        if (representation != null) {
            // With no stored representation the identifier stays empty.
            identifier = representation.getResourceLink().getHref();
        }

        int addingIndex = 0;
        for (ReadableRepresentation r : (List<ReadableRepresentation>) list) {

            // When the entry embeds resources under the top-hit rel, the first of them replaces
            // the entry, both for matching and for what is stored.
            if (r.getResourcesByRel(context.getString(R.string.xrtv_top_hit)).size()>0) {
                r = (ReadableRepresentation) r.getResourcesByRel(context.getString(R.string.xrtv_top_hit)).get(0);
            }
            // matches treats the href as a regular expression that must match the whole
            // identifier. If no entry matches, currentIndex keeps its earlier value.
            if (identifier.matches(r.getResourceLink().getHref())) {
                currentIndex = addingIndex;  // Warning: hack
            }

            // addingIndex always equals the current size, so this appends.
            media.add(addingIndex, (Media) HalObjectInstantiator.getObjectFromReadableRepresentation(r));
            addingIndex++;
        }
        return currentIndex;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Only VOD fragments are told that they have become the primary page.
        if (object instanceof VodMediaDetailFragment) {
            ((VodMediaDetailFragment) object).setIsCurrentFragment();

        }
    }

    public void updateMedia(Media mediaObject) {
        // Clearing first leaves the list with exactly this one item.
        media.clear();
        media.add(0, mediaObject);
    }
}
