/*
 * Shows the details of one media item and forwards its control buttons to a MediaControlsHandler.
 * The onCreateView overload taking a layout id inflates the layout and wires the scroll callback
 * and the watch, add-channel, watch-recording and buy buttons. setImageFetcher supplies the item
 * and image loaders, and setCurrentItem stores the item and fills the view through setViewData.
 * setViewData loads a poster or channel logo, sets the title and, for program media, shows and
 * wires the record, subscribe and delete buttons. Every wired click reaches onClick, which passes
 * the view and current item to the handler when both are set.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class MediaDetailFragment extends DataAccessFragment implements View.OnClickListener, ObservableScrollViewCallbacks
{
    public static final String ARG_OBJECT = "object_id";

    public static final String ARG_TITLE      = "title";
    public static final String ARG_DESC       = "desc";
    public static final String ARG_YEAR       = "year";
    public static final String ARG_POSTER_URL = "poster_url";
    public static final String ARG_IMAGE_FETCHER = "image_fetcher";

    /**
     * Loads the poster into the large logo view; the private fetcher below is used only for
     * channel logos.
     */
    protected ImageFetcher mBackdropImageFetcher;
    protected Media        mCurrentItem;
    protected View         mFragment;

    private   ImageFetcher imageFetcher;
    private   ImageView    channelLogoView;
    private   ImageView logoView;
    private   TextView  titleView;
    private   ObservableScrollView scrollView;

    private   PushGestureListener gestureListener;

    /**
     * Receives the clicked view, whose id tells which control was pressed, together with the
     * non-null current item.
     */
    interface MediaControlsHandler
    {
        void onMediaControlsClick(View v, @NonNull Media m);
    }

    /**
     * While null, clicks are ignored.
     */
    protected MediaControlsHandler mMediaControlsHandler;

    public MediaDetailFragment()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    /**
     * Create fragment from given layout.
     *
     * @param inflater           Media list item layouter.
     * @param container          Container that hosts the fragment.
     * @param savedInstanceState State from which recreate the fragment
     * @param layoutId           id of the layout to be used.
     *
     * @return returns the View inflated from layoutId
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container, as a fragment view must be; the root is
        // kept for later lookups in setViewData.
        mFragment      = inflater.inflate(layoutId, container, false);

        logoView        = (ImageView) mFragment.findViewById(R.id.logo);
        channelLogoView = (ImageView) mFragment.findViewById(R.id.iv_channel_logo);

        scrollView = (ObservableScrollView) mFragment.findViewById(R.id.detail_scroll_view);

        if (scrollView != null)
            scrollView.setScrollViewCallbacks(this);

        titleView = (TextView) mFragment.findViewById(R.id.media_title);

        // attach on click listeners
        int resourceIds[] = {
                    R.id.button_watch,
                    R.id.button_add_channel,
                    R.id.button_watch_recording,
                    R.id.button_buy
        };

        // Ids missing from a given layout are skipped. Record and delete buttons are wired in
        // setViewData instead.
        for (int id : resourceIds)
        {
            View view = mFragment.findViewById(id);

            if (view != null)
            {
                view.setOnClickListener(this);
            }
        }

        return mFragment;
    }


    /**
     * Must run before setViewData, which reads these fetchers. The item is stored but the view is
     * not refreshed.
     */
    public void setImageFetcher(Media item, ImageFetcher imageFetcher, ImageFetcher backdropImageFetcher)
    {
        mCurrentItem = item;

        this.imageFetcher = imageFetcher;
        mBackdropImageFetcher = backdropImageFetcher;
    }

    /**
     * Set data from program item to view. Made protected, so derived classes can override.
     */
    protected void setViewData()
    {
        // There are three cases. An item with a poster link loads the poster only when the
        // backdrop fetcher and the URL are usable. Otherwise, a layout with a channel logo view
        // shows the program's channel logo, or hides the padding for items that are not programs.
        // A layout without that view hides the padding.
        if (mCurrentItem != null && mCurrentItem.getPosterLink() != null)
        {
            final String url = mCurrentItem.getPosterHref();

            if (mBackdropImageFetcher != null && !Strings.isNullOrEmpty(url))
            {
                mBackdropImageFetcher.loadImage(url, logoView);

                if (getResources().getBoolean(R.bool.enable_push_gesture))
                {
                    // A long press on the poster starts the push gesture when the resource flag
                    // enables it.
                    gestureListener = new PushGestureListener(getActivity(), logoView, mCurrentItem);
                    logoView.setOnLongClickListener(gestureListener);
                }
            }
        }
        else if (channelLogoView != null)
        {
            // logo is always null here, so the branch depends only on the item being program
            // media.
            String logo = null;

            if (Strings.isNullOrEmpty(logo) && mCurrentItem instanceof ProgramMedia)
            {
                // The channel is looked up by the program's channel id in the shared holder and
                // its logo is loaded into the channel logo view. The gesture still attaches to the
                // large logo view.
                ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(((ProgramMedia) mCurrentItem).getChannelId());

                imageFetcher.loadImage(channel.getChannelLogoUri(), channelLogoView);

                if (getResources().getBoolean(R.bool.enable_push_gesture))
                {
                    gestureListener = new PushGestureListener(getActivity(), logoView, mCurrentItem);
                    logoView.setOnLongClickListener(gestureListener);
                }
            }

            else
            {
                // not a program media, hide the padding view
                final ViewGroup paddingView = (ViewGroup) mFragment.findViewById(R.id.detail_padding);

                if (paddingView != null)
                    paddingView.setVisibility(View.GONE);
            }
        }
        // no image and no channel logo view, hide the padding view
        else
        {
            final ViewGroup paddingView = (ViewGroup) mFragment.findViewById(R.id.detail_padding);

            if (paddingView != null)
                paddingView.setVisibility(View.GONE);
        }

        // The title is read without a null check, so an item must be set before this runs.
        titleView.setText(mCurrentItem.getTitle());

        int visibility;

        if (mCurrentItem instanceof ProgramMedia)
        {
            ProgramMedia item = (ProgramMedia) mCurrentItem;
            View view;

            if ((view = mFragment.findViewById(R.id.button_record)) != null)
            {
                // Shown when the item is recordable. A recording that is not recordable still
                // shows the button when it has a favorite form, matching the fallback in the
                // activity's record handler.
                visibility = item.isRecordable() ? View.VISIBLE : View.GONE;

                // recordings fall back to the favorite form
                if (visibility == View.GONE && (mCurrentItem instanceof RecordingProgramMedia))
                {
                    RecordingProgramMedia recordingProgramMedia = (RecordingProgramMedia) mCurrentItem;

                    visibility = recordingProgramMedia.getFavoriteForm() != null ? View.VISIBLE : View.GONE;
                }

                view.setVisibility(visibility);
                view.setOnClickListener(this);
            }

            if ((view = mFragment.findViewById(R.id.button_record_subscribe)) != null)
            {
                // Shown when the item can be favorite-recorded, or for a recording that has a
                // subscribe form.
                visibility = item.isFavoriteRecordable() ? View.VISIBLE : View.GONE;

                // recordings fall back to the subscribe form
                if (visibility == View.GONE && (mCurrentItem instanceof RecordingProgramMedia))
                {
                    RecordingProgramMedia recordingProgramMedia = (RecordingProgramMedia) mCurrentItem;

                    visibility = recordingProgramMedia.getSubscribeForm() != null ? View.VISIBLE : View.GONE;
                }

                view.setVisibility(visibility);
                view.setOnClickListener(this);
            }

            if ((view = mFragment.findViewById(R.id.button_delete)) != null)
            {
                // The total of both subscription kinds: 1 continuous and 0 favorite give 1, which
                // shows the button.
                int subscriptions = item.getContinuousSubscriptions().size() + item.getFavoriteSubscriptions().size();

                view.setVisibility((subscriptions > 0 ? View.VISIBLE : View.GONE));
                view.setOnClickListener(this);
            }

            if ((view = mFragment.findViewById(R.id.button_delete_favorite)) != null)
            {
                visibility = item.hasFavoriteNetworkSubscriptions() ? View.VISIBLE : View.GONE;
                view.setVisibility(visibility);
                view.setOnClickListener(this);
            }

            if ((view = mFragment.findViewById(R.id.button_delete_subscription)) != null)
            {
                visibility = item.hasContinuousNetworkSubscriptions() ? View.VISIBLE : View.GONE;
                view.setVisibility(visibility);
                view.setOnClickListener(this);
            }
        }
    }

    public void setIsCurrentFragment()
    {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {
        // The logo moves up by half the scroll distance using integer division: scrollY 200 gives
        // -100, and 7 gives -3.
        logoView.setTranslationY(-java.lang.Math.abs(scrollY) / 2);
    }

    @Override
    public void onDownMotionEvent()
    {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {

    }

    @Override
    public void onClick(View view)
    {
        // Clicks made before both an item and a handler are set are dropped.
        if (mMediaControlsHandler != null && mCurrentItem != null)
        {
            mMediaControlsHandler.onMediaControlsClick(view, mCurrentItem);
        }
    }

    public Media getCurrentItem()
    {
        return mCurrentItem;
    }

    /**
     * Replaces the item and redraws at once, unlike setImageFetcher.
     */
    public void setCurrentItem(Media item)
    {
        mCurrentItem = item;
        setViewData();
    }
}
