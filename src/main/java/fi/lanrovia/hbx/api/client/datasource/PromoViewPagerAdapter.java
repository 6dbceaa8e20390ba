/*
 * Pages promoted VodMedia items in a ViewPager, one PromoFragment per item, and opens
 * MovieDetailActivity when a promo is clicked. The constructor leaves the promo list null, so
 * initAdapter must run before add, addFromReadableRepresentation or getCount; it creates the list
 * and sets the image fetcher the fragments use. Items arrive either as ready HAL resources or
 * built from HAL representations. The context must be an AppCompatActivity, whose support fragment
 * manager the pager uses.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.PromoFragment;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PromoViewPagerAdapter extends FragmentPagerAdapter implements PromoFragment.OnVodItemClickListener,
        ReadableRepresentationAdapter {

    private static String logTag = PromoViewPagerAdapter.class.getSimpleName();
    private List promos;
    private ImageFetcher imageFetcher;

    private Context context;

    public PromoViewPagerAdapter(Context context) {
        super(((AppCompatActivity) context).getSupportFragmentManager());
        this.context = context;
    }

    /** Add HAL resource instances to the dataset */
    @Override
    public void add(List list) {
        // A null list is ignored; every element must be a VodMedia or the cast throws.
        if(list != null) {
            Iterator it = list.iterator();
            while(it.hasNext())
                promos.add((VodMedia) (HalResource) it.next());
        }
    }

    /** Adapt list of ReadableRepresentations from HAL format to the lists items */
    @Override
    public void addFromReadableRepresentation(List reprs) {
        if(reprs != null) {
            Iterator iter = reprs.iterator();
            ReadableRepresentation rr;
            while(iter.hasNext())
            {
                rr = (ReadableRepresentation)iter.next();
                // The instantiator must produce a VodMedia for each representation, otherwise the
                // cast throws.
                VodMedia item = (VodMedia)HalObjectInstantiator.getObjectFromReadableRepresentation(rr);
                promos.add(item);
            }
        }
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return promos.size();
    }

    /**
     * Return the Fragment associated with a specified position.
     *
     * @param position
     */
    @Override
    public Fragment getItem(int position) {
        // Each fragment reports clicks back here, to onVodMediaItemClick.
        PromoFragment fragment = PromoFragment.newInstance((VodMedia)promos.get(position), imageFetcher, null);
        fragment.setOnClickListener(this);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so the pager recreates all fragments on
        // notifyDataSetChanged and shows newly added promos.
        return POSITION_NONE;
    }

    public VodMedia getVodItem(int position) {
        return (VodMedia)promos.get(position);
    }

    /** This adapter does not currently use layout selector. */
    @Override
    public void initAdapter(MediaLayoutSelector layoutSelector, ImageFetcher imageFetcher) {
        // Calling this again replaces the list and drops the promos already added; the layout
        // selector is ignored.
        promos = new ArrayList();
        this.imageFetcher = imageFetcher;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Action which has to be done on promo click. Called from {@link PromoFragment}.
     *
     * @param item View's content item.
     * @param position List position of clicked item.
     */
    @Override
    public void onVodMediaItemClick(VodMedia item, int position) {
        // A null item is ignored; the detail activity receives the clicked position and the item's
        // resource link under these two keys.
        if(item != null) {
            Intent intent = new Intent(context, MovieDetailActivity.class);
            intent.putExtra("media_item_id", position);
            intent.putExtra("media_item_link", item.getResourceHref());
            context.startActivity(intent);
        }
    }
}
