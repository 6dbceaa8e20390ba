/*
 * Loads recommended video-on-demand items and shows them as pages of a ViewPager, with one
 * indicator dot per page and a blurred image of the selected item behind the pager. Loading runs
 * in two asynchronous steps, and both report back through onAsyncHALContentTaskDone. First, a
 * category-options result supplies a query form link, and setVodRecommendedFilter narrows the
 * filter to the recommended category and starts a task with id 1. Then that task's adapter is set
 * on the pager. After that, page changes drive selectDot and the backdrop load, and computeSizes
 * derives the pager's side padding and list image height from the display, both at creation and
 * after each configuration change.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.primitives.Ints;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.PromoViewPagerAdapter;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows recommended VOD items in a ViewPager with page indicator dots
 * and a blurred backdrop image of the selected item.
 **/
public class PromoViewPagerFragment extends DataAccessFragment implements ViewPager.OnPageChangeListener {

    /**
     * Category names matched by setVodRecommendedFilter; a filter whose categories match none of
     * them starts no load.
     */
    private static final String[] recommendedNames = {"Recommended", "Recomendado"};
    private ViewPager viewPager;
    private ImageView backgroundView;
    private View rootView;
    private int dotCount;
    /**
     * One ImageView per page, rebuilt by setDots; selectDot indexes it up to dotCount, so it must
     * be built for the current count first.
     */
    private List dotViews;
    private int layoutResource;
    private int backdropWidth;
    private int backdropHeight;
    private int listImageHeight;
    /**
     * Left and right pager padding in pixels, set by computeSizes and applied in onCreateView and
     * onConfigurationChanged.
     */
    private int horizontalPadding;
    private ImageFetcher backdropFetcher;
    private ImageFetcher listImageFetcher;
    private PromoViewPagerAdapter adapter;
    private MediaQueryFilter filter;
    /**
     * Display height in portrait and width otherwise, in pixels; listImageHeight is 9/16 of it.
     */
    private int screenSide;

    /**
     * Factory that stores the layout id on the new fragment before it is attached.
     */
    public static PromoViewPagerFragment newInstance(int layoutResourceId) {
        PromoViewPagerFragment f = new PromoViewPagerFragment();
        f.setPromoViewPagerLayoutResource(layoutResourceId);
        return f;
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter contentAdapter, ReadableRepresentation rr) {
        // The result is false when the fragment is detached or being removed, or when no
        // representation arrived, and true otherwise.
        boolean retVal = false;
        super.onAsyncHALContentTaskDone(taskId, contentAdapter, rr);
        // Results can arrive after the fragment has left its activity, when getActivity and the
        // views can no longer be used.
        if (getActivity() == null || isRemoving()) {
            return retVal;
        }
        if (rr != null) {
            retVal = true;
        }
        else {
            Toast.makeText(getActivity(), R.string.error_server_no_data, Toast.LENGTH_LONG).show();
            return false;
        }
        switch (taskId) {
            case R.id.async_task_load_category_options:
                // Passes the current filter field; setVodRecommendedFilter starts nothing while
                // that field is null or has no categories.
                Link formLink = rr.getLinkByRel(getString(R.string.xrtv_query_form));
                setVodRecommendedFilter(formLink, filter);
                break;
            // Id 1 is the id given to the task built in setVodRecommendedFilter, so its adapter
            // lands here.
            case 1:
                adapter = (PromoViewPagerAdapter) contentAdapter;
                viewPager.setAdapter(adapter);
                // One dot per page; with no pages the whole fragment stays hidden, as onCreateView
                // left it.
                dotCount = adapter.getCount();
                setDots();
                if (dotCount == 0) {
                    rootView.setVisibility(View.GONE);
                } else {
                    rootView.setVisibility(View.VISIBLE);
                    // Selects the first dot and loads its backdrop by hand for page 0.
                    onPageSelected(0);
                }
                break;
            default:
                break;
        }
        return retVal;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Display size and orientation may have changed, so the padding is recomputed and the
        // adapter is told to lay its pages out again.
        computeSizes();
        viewPager.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        if (null != viewPager.getAdapter()) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int widthDp = getActivity().getResources().getConfiguration().smallestScreenWidthDp;
        // Needs the activity for display metrics, so it runs here; it also sets the
        // listImageHeight used by the list fetcher below.
        computeSizes();
        backdropWidth = getResources().getDimensionPixelSize(R.dimen.promo_backdrop_width);
        backdropHeight = getResources().getDimensionPixelSize(R.dimen.promo_backdrop_height);
        backdropFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), backdropWidth, backdropHeight);
        // List images get a width of 0 with listImageHeight as height, while backdrops use the
        // fixed backdrop dimensions.
        listImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), 0, listImageHeight);
        listImageFetcher.setLoadingImage(R.drawable.transparent_background);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_promo_view_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.promo_content_view_pager);
        // With side padding and no clipping, the pager draws the neighbouring pages inside the
        // padding area.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        viewPager.addOnPageChangeListener(this);
        backgroundView = (ImageView) rootView.findViewById(R.id.iv_promo_fragment_bg);

        rootView.setVisibility(View.GONE); // initialize to gone
        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        viewPager = null;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
        // The backdrop changes only when a fetcher exists and the item has a poster link;
        // otherwise it keeps its previous image.
        if (null != backdropFetcher) {
            PromoViewPagerAdapter adapter = (PromoViewPagerAdapter) viewPager.getAdapter();
            VodMedia vodMedia = adapter.getVodItem(position);
            if (null != vodMedia.getPosterLink()) {
                ImageMedia chosenImage = null;
                // prefer a backdrop image, then a poster, then the first image
                for (ImageMedia im : (List<ImageMedia>) vodMedia.getImages()) {
                    // Examples: images [thumbnail, poster, backdrop] pick the backdrop;
                    // [thumbnail, poster] pick the poster; [thumbnail] picks the thumbnail.
                    if (null == chosenImage) {
                        chosenImage = im;
                    }
                    if (im.getProfileString().equals("http://xrtv.hbx.fi/a/profiles/image/poster/") || im.getProfileString().equals("http://api.hbx.fi/a/xrtv/profiles/image/poster/")) {
                        chosenImage = im;
                    } else if (im.getProfileString().equals("http://api.hbx.fi/a/xrtv/profiles/image/backdrop/")) {
                        chosenImage = im;
                        break;
                    }
                }
                if (null != chosenImage) {
                    try {
                        Uri imageUri = Uri.parse(chosenImage.getImageLinkHref());
                        // The backdrop is requested with a blur query parameter added to the image
                        // href; a parse or load failure clears the background instead of leaving a
                        // stale image.
                        imageUri = imageUri.buildUpon().appendQueryParameter("blur", "75").build();
                        backdropFetcher.loadImage(imageUri.toString(), backgroundView, false);
                    } catch (Exception e) {
                        Log.e(PromoViewPagerFragment.class.getSimpleName(), "Exception while building URI ( image href was " + chosenImage.getImageLinkHref() + " ).", e);
                        backgroundView.setImageResource(android.R.color.transparent);
                    }
                    return;
                }
                // Reached when the item has no images at all.
                backgroundView.setImageResource(android.R.color.transparent);
                return;
            }
        }
    }

    public void selectDot(int position) {
        // Only the dot at position is selected; a position outside 0..dotCount-1 leaves every dot
        // unselected.
        for (int i = 0; i < dotCount; i++) {
            ((ImageView)(dotViews.get(i))).setSelected((i == position));
        }
    }

    public void setDots() {
        dotViews = new ArrayList();
        LinearLayout dotLayout = (LinearLayout) rootView.findViewById(R.id.dots);
        // Drops dots from an earlier result so that repeated loads don't stack them.
        if (dotLayout.getChildCount() > 0) {
            dotLayout.removeAllViews();
        }
        for (int i = 0; i < dotCount; i++) {
            ImageView dot = new ImageView(getActivity());
            dot.setImageDrawable(getResources().getDrawable(R.drawable.selector_promo_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, not density-independent units.
            params.setMargins(5, 5, 5, 5);
            dotLayout.addView(dot, params);
            dotViews.add(dot);
        }
    }

    public void setPromoViewPagerLayoutResource(int layoutResourceId) {
        layoutResource = layoutResourceId;
    }

    /**
     * Acts only when the filter has categories and at least one matches recommendedNames. It then
     * adds the VOD profile and extended view to that same filter object, so the caller's filter is
     * changed, and fetches the form link's href in the background. The result returns with task id
     * 1.
     */
    public void setVodRecommendedFilter(@NonNull Link mediaServiceFormLink, @NonNull MediaQueryFilter filter) {

        this.filter = filter;
        if (null != this.filter && this.filter.hasCategories()) {
            Collection terms = this.filter.setCategoryTermsByName(recommendedNames);
            if (terms.size() == 0) {
                // none of the recommended category names matched
                return;
            }
            RRAsyncHALContentTask promoContentTask = new RRAsyncHALContentTask(PromoViewPagerAdapter.class, this, new MediaLayoutSelector(R.layout.media_item), mHalResourceTransformFactory.getListTransformForClass(VodMedia.class), 1);
            promoContentTask.setImageFetcher(listImageFetcher);
            this.filter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
            this.filter.setView(MediaQueryFilter.MediaView.EXTENDED);
            // A boolean resource decides per configuration whether the open-service access term is
            // added.
            if (getResources().getBoolean(R.bool.show_only_playable_vod)) {
                this.filter.setAccessTerm("open service", "should");
            }
            promoContentTask.setFilter(this.filter);
            promoContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaServiceFormLink.getHref());
        }
    }

    private void computeSizes() {

        // Starts from the minimum padding resource; the final padding is never below it.
        int widthDp = getResources().getDimensionPixelSize(R.dimen.promo_pager_padding);
        Activity activity = getActivity();
        DisplayMetrics displayMetrics1 = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics1);
        int width = displayMetrics1.widthPixels;
        DisplayMetrics displayMetrics2 = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics2);
        int maxWidth = displayMetrics2.widthPixels;
        int maxWidthDp = (int) activity.getResources().getDimension(R.dimen.promo_pager_max_width);
        // Content width: the smaller of the screen width and the max-width dimension in pixels,
        // minus the padding resource on both sides.
        int usedWidth = Ints.min(maxWidth, maxWidthDp) - (activity.getResources().getDimensionPixelSize(R.dimen.promo_pager_padding) << 1);
        int usedHeight = usedWidth * 9 / 16;
        int halfUsedWidth = usedHeight << 4;
        // Example: padding 16, screen 1080, max 1200 gives usedWidth 1080-32=1048, usedHeight 589,
        // shifted 9424, 9424/9=1047, (1080-1047)/2=16, so horizontalPadding is 16.
        int paddingWidth = (width - (halfUsedWidth / 9)) / 2;
        widthDp = Ints.max(widthDp, Ints.max(0, paddingWidth));
        horizontalPadding = Ints.max(widthDp);

        DisplayMetrics displayMetrics3 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics3);
        int currentOrientation = getResources().getConfiguration().orientation;
        screenSide = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ?
                displayMetrics3.heightPixels : displayMetrics3.widthPixels;
        // Example: portrait 1080x1920 gives 1920*9/16 = 1080.
        listImageHeight = screenSide * 9 / 16;
    }
}
