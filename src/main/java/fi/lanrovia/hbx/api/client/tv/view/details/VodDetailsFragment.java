/*
 * Shows a video-on-demand item in a leanback details screen and drives playback, trailer viewing
 * and rental from its action buttons. onCreate builds the presenters and starts the VOD load.
 * onLoadFinished dispatches on loader id: it fills the overview row and its actions, and it chains
 * a purchase-form load when the media has a purchase form link. Clicking an action either loads a
 * playback session, which launches PlaybackActivity once it arrives, or opens a PIN dialog. The
 * dialog's result fills the purchase form and posts it, and a 201 reply reloads the VOD. The state
 * in vodMedia, product and purchaseForm is shared across these callbacks, so each step relies on
 * the earlier ones having run.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession;
import fi.lanrovia.hbx.api.client.tv.presenter.RecommendedVodMediaPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.VodDescriptionPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.VodLogoPresenter;
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.hal.datastructures.Product;
import fi.lanrovia.hbx.api.hal.datastructures.PurchaseIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory;
import fi.lanrovia.hbx.api.hal.transform.Transform;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/**
 * VodDetailsFragment shows the details of a selected video on demand element.
 */
public class VodDetailsFragment extends AbstractDetailsFragment implements LoaderManager.LoaderCallbacks<HalResponse> {

    // Defines an ID for each loader which might get initialized by this fragment.
    private static final class LoaderId {
        public static final int ID_VOD = 0; // Used to load the VodMedia.
        public static final int ID_VOD_MAIN_SESSION = 1; // Used to load the session of the main content.
        public static final int ID_VOD_TRAILER_SESSION = 2; // Used to load the session of the trailer.
        public static final int ID_VOD_PURCHASE_FORM = 3; // Used to load the purchase form.
        public static final int ID_VOD_PURCHASE_REQUEST = 4; // Used to purchase VOD content.
    }

    // Defines IDs (position) for the pre-configured DetailsOverviewRow items.
    private static final class DetailsOverviewRowItems {
        public static final int ID_MAIN = 0; // main action (play)
        public static final int ID_EXTRA_1 = 1; // extra action (trailer)
        public static final int ID_EXTRA_2 = 2; // extra action (purchase)
    }

    /**
     * Created in onCreate before any loader starts, because onCreateLoader uses it to build the
     * response transforms.
     */
    private GenericTransformFactory transformFactory;
    /**
     * Set as the fragment's adapter in onCreate; the overview row is added to it once, on the
     * first successful VOD load.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Built on the first VOD load and kept afterwards. A reload, for example after a purchase,
     * updates this row's actions and image instead of adding a second row.
     */
    DetailsOverviewRow overviewRow;
    /**
     * Keyed by the DetailsOverviewRowItems positions, so set and clear replace or remove a single
     * button without disturbing the others.
     */
    private SparseArrayObjectAdapter actionsAdapter;

    /**
     * The most recently loaded media, null until the first ID_VOD result. The session, purchase
     * and click handlers all read it.
     */
    private VodMedia vodMedia;
    /**
     * Taken from the media's first product once the purchase form shows options. It supplies the
     * rent button's label and the PIN dialog's text.
     */
    private Product product;
    /**
     * The loaded purchase form. It is filled with the product index and a PIN or voucher in
     * onActivityResult, then posted as the purchase request body.
     */
    private PurchaseIntentForm purchaseForm;

    /**
     * Called when a loader has finished loading data.
     *
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<HalResponse> loader, HalResponse response) {
        // A null response is ignored for every loader id.
        if (response == null) {
            return;
        }

        switch (loader.getId()) {
            case LoaderId.ID_VOD:
                // orNull turns a missing body into null, and the background is updated with that
                // value before the null check below.
                vodMedia = (VodMedia) response.getBody().orNull();
                updateBackground(RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(vodMedia));

                if (vodMedia != null) {
                    // Setup the details overview row.
                    if (overviewRow == null) {
                        overviewRow = new DetailsOverviewRow(vodMedia);
                        if (actionsAdapter == null) {
                            actionsAdapter = new SparseArrayObjectAdapter();
                        }
                        overviewRow.setActionsAdapter(actionsAdapter);
                        // Added only alongside the row's creation, so the rows adapter holds
                        // exactly one overview row however often the VOD reloads.
                        rowsAdapter.add(overviewRow);
                    }

                    // Main action (play), activity will be started if a playback session successfully loaded
                    // (see LoaderId.ID_VOD_MAIN_SESSION)
                    if (vodMedia.hasVideo()) {
                        // The Action id equals its adapter key, which lets ActionClickListener
                        // dispatch on action.getId().
                        actionsAdapter.set(DetailsOverviewRowItems.ID_MAIN, new Action(DetailsOverviewRowItems.ID_MAIN, getString(R.string.general_watch_vod), null));
                    } else {
                        actionsAdapter.clear(DetailsOverviewRowItems.ID_MAIN);
                    }

                    // Extra action (watch trailer). Playback for trailer looks like playback for main content.
                    if (vodMedia.hasTrailer()) {
                        actionsAdapter.set(DetailsOverviewRowItems.ID_EXTRA_1, new Action(DetailsOverviewRowItems.ID_EXTRA_1, getString(R.string.general_watch_trailer), null));
                    } else {
                        actionsAdapter.clear(DetailsOverviewRowItems.ID_EXTRA_1);
                    }

                    // Extra action (purchase), disabled by default and will be set up
                    // once the purchase form has been loaded. Enables if product options are available.
                    actionsAdapter.clear(DetailsOverviewRowItems.ID_EXTRA_2);
                    if (vodMedia.getPurchaseFormLink() != null) {
                        // Null args are enough here, because onCreateLoader reads the form link
                        // from vodMedia, which was just assigned.
                        getLoaderManager().restartLoader(LoaderId.ID_VOD_PURCHASE_FORM, null, this);
                    }
                    
                    // Poster image, requested with a "width" query parameter.
                    String posterHref = vodMedia.getPosterHref();
                    if (posterHref != null) {
                        int width = getResources().getDimensionPixelSize(R.dimen.tv_vod_card_width);
                        // appendQueryParameter keeps any existing query: a poster href of
                        // ".../p.jpg?x=1" with a width of 300 becomes ".../p.jpg?x=1&width=300".
                        Uri uri = Uri.parse(posterHref).buildUpon()
                                .appendQueryParameter("width", String.valueOf(width))
                                .build();

                        Glide.with(this)
                                .load(uri.toString())
                                .asBitmap()
                                .centerCrop()
                                .dontAnimate()
                                .error(R.drawable.tv_vod_placeholder)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        overviewRow.setImageBitmap(getActivity(), resource);
                                        // Pairs with prepareEntranceTransition in onCreate; the
                                        // transition runs once the poster, or on failure the
                                        // error placeholder, is set.
                                        startEntranceTransition();
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        overviewRow.setImageDrawable(errorDrawable);
                                        startEntranceTransition();
                                    }
                                });
                    } else {
                        // Without a poster the placeholder is set directly, and the entrance
                        // transition starts without a network request.
                        overviewRow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tv_vod_placeholder));
                        startEntranceTransition();
                    }
                }
                break;
            case LoaderId.ID_VOD_MAIN_SESSION:
                // If the session body is missing, nothing happens: no playback and no message.
                if (response.getBody().isPresent()) {
                    // Playback session to the main VOD content loaded, start the PlaybackActivity
                    PlaybackSession session = (PlaybackSession) response.getBody().get();

                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
                    intent.putExtra("stream_uri", session.getPlaybackUri());
                    intent.putExtra("session_constraint_bundle", session.getSessionConstraints());
                    intent.putExtra("stream_title", vodMedia.getTitle());
                    intent.putExtra("stream_poster", vodMedia.getPosterHref());
                    // The same resource flag decides whether the description includes the plot, in
                    // every playback launch in this class.
                    intent.putExtra("stream_description", vodMedia.getDescriptionAndPlot(getResources().getBoolean(R.bool.vod_show_only_description)));
                    intent.putExtra("primary-info", vodMedia.getDirector());
                    intent.putExtra("secondary-info", vodMedia.getYearString());
                    // The flags are applied the same way in all three places that launch
                    // PlaybackActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                }
                break;
            case LoaderId.ID_VOD_TRAILER_SESSION:
                if (response.getBody().isPresent()) {
                    // Playback session to the VOD trailer loaded, start the PlaybackActivity
                    PlaybackSession session = (PlaybackSession) response.getBody().get();

                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
                    intent.putExtra("stream_uri", session.getPlaybackUri());
                    intent.putExtra("session_constraint_bundle", session.getSessionConstraints());
                    // The title gets the trailer label in parentheses appended, for example "Title
                    // (Trailer)" if the resource reads "Trailer"; the same format is used for
                    // session-less trailers.
                    intent.putExtra("stream_title", vodMedia.getTitle() + " (" + getString(R.string.general_watch_trailer) + ")");
                    intent.putExtra("stream_poster", vodMedia.getPosterHref());
                    intent.putExtra("stream_description", vodMedia.getDescriptionAndPlot(getResources().getBoolean(R.bool.vod_show_only_description)));
                    intent.putExtra("primary-info", vodMedia.getDirector());
                    intent.putExtra("secondary-info", vodMedia.getYearString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                }
                break;
            case LoaderId.ID_VOD_PURCHASE_FORM:
                if (response.getBody().isPresent()) {
                    // Product options available in the purchase form, show options for the first product.
                    purchaseForm = (PurchaseIntentForm) response.getBody().get();
                    // With no product options, the purchase action stays cleared from the ID_VOD
                    // step.
                    if (!purchaseForm.getProductOptions().isEmpty()) {
                        // TODO handle possible multiple products
                        product = vodMedia.getProducts().get(0);
                        actionsAdapter.set(DetailsOverviewRowItems.ID_EXTRA_2, new Action(
                                        DetailsOverviewRowItems.ID_EXTRA_2,
                                        product.getProductName(getActivity(), R.string.general_rent_vod),
                                        product.getFormattedPrice())
                        );
                    }
                }
                break;
            case LoaderId.ID_VOD_PURCHASE_REQUEST:
                // Only 201 counts as success; any other code, including 200, takes the error path.
                if (response.getResponseCode() == 201) {
                    // Purchase request returns 201 on success, reload the VOD data.
                    Bundle args = new Bundle();
                    // The reload uses the same "mediaItem" key as onCreate. Restarting ID_VOD then
                    // refreshes the actions and re-checks the purchase form.
                    args.putString("mediaItem", vodMedia.getResourceHref());
                    getLoaderManager().restartLoader(LoaderId.ID_VOD, args, this);
                } else {
                    String message = null;
                    if (response.getError() != null) {
                        // The server's "message" property is cast to String, so a non-string value
                        // there would throw a ClassCastException.
                        message = (String) response.getError().getProperties().get("message");
                    }

                    if (message == null) {
                        // This generic message is used when there is no error body or it has no
                        // message.
                        message = getString(R.string.error_unknown);
                    }

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when the activity is first created.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transformFactory = new GenericTransformFactory(getActivity());
        String url = getActivity().getIntent().getStringExtra("mediaItem");
        // Without a "mediaItem" extra, no presenter, adapter or loader is set up.
        if( url != null) {
            FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(
                    new VodDescriptionPresenter(), new VodLogoPresenter());

            detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_details_background));
            detailsPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_actions_background));
            detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
            // One listener instance handles every action in the row by its id.
            detailsPresenter.setOnActionClickedListener(new ActionClickListener());

            FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
            // The shared element named "hero" is the one animated into the details row on entry.
            helper.setSharedElementEnterTransition(getActivity(), "hero");
            detailsPresenter.setListener(helper);
            // The details row is left out of the entrance transition. prepareEntranceTransition
            // holds that transition until an image callback in onLoadFinished starts it.
            detailsPresenter.setParticipatingEntranceTransition(false);
            prepareEntranceTransition();

            // Rows are presented according to their class: DetailsOverviewRow uses the details
            // presenter and ListRow uses a ListRowPresenter.
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
            presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
            rowsAdapter = new ArrayObjectAdapter(presenterSelector);

            setAdapter(rowsAdapter);
            Bundle args = new Bundle();
            args.putString("mediaItem", url);
            // restartLoader discards any earlier ID_VOD loader, so recreating the fragment always
            // issues a fresh GET.
            getLoaderManager().restartLoader(LoaderId.ID_VOD, args, this);
        }
    }

    /**
     * Callback to create a new loader.
     *
     * {@inheritDoc}
     */
    @Override
    public Loader<HalResponse> onCreateLoader(int id, Bundle args) {
        HalLoader loader = null;

        switch (id) {
            case LoaderId.ID_VOD: // Request to load the vod media.
                String path = args.getString("mediaItem");
                // The args must be non-null and contain "mediaItem"; otherwise this throws a
                // NullPointerException.
                Preconditions.checkNotNull(path);

                HalRequest query = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(path)
                        .transform(transformFactory.getTransformForClass(VodMedia.class))
                        .build();

                loader = query.toLoader(getActivity());
                break;
            case LoaderId.ID_VOD_TRAILER_SESSION:
            case LoaderId.ID_VOD_MAIN_SESSION:
                // With null args no loader is created and null is returned. Both session ids share
                // this branch and differ only in which link the click handler put under
                // "sessionUri".
                if (args != null) {
                    path = args.getString("sessionUri");

                    query = HalRequest.builder()
                            .method(HalRequest.Method.POST)
                            .path(path)
                            .transform(transformFactory.getTransformForClass(PlaybackSession.class))
                            .build();

                    loader = query.toLoader(getActivity());
                    // TODO configure for VOD?
                    loader.setUpdateThrottle(1000); // don't load more than every second.
                }
                break;
            case LoaderId.ID_VOD_PURCHASE_FORM:
                // This depends on vodMedia and its purchase form link being non-null.
                // onLoadFinished checks both before it restarts this id.
                query = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(vodMedia.getPurchaseFormLink().getHref())
                        .transform(transformFactory.getTransformForClass(PurchaseIntentForm.class))
                        .build();

                loader = query.toLoader(getActivity());
                break;
            case LoaderId.ID_VOD_PURCHASE_REQUEST:
                // Purchase request will return 201 on success.
                query = HalRequest.builder()
                        .method(HalRequest.Method.POST)
                        .body(purchaseForm)
                        .transform(Transform.TRANSFORM_NOOP)
                        .build();

                loader = query.toLoader(getActivity());
                break;
        }

        // An unrecognised id returns null.
        return loader;
    }

    /**
     * Callback to reset the loader implementation.
     *
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<HalResponse> loader) {
    }

    /**
     * Called when the Fragment is visible to the user.
     *
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // The background is refreshed on every start. It is cleared while the media has not loaded
        // yet.
        if (vodMedia != null) {
            updateBackground(RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(vodMedia));
        } else {
            updateBackground(null);
        }
    }

    /**
     * A listener for DetailsOverviewRow actions.
     */
    final class ActionClickListener implements OnActionClickedListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onActionClicked(Action action) {
            // The action ids match the DetailsOverviewRowItems keys set in onLoadFinished.
            if (action.getId() == DetailsOverviewRowItems.ID_MAIN) {
                // Loads the play back session for the VOD. The activity gets
                // started once the session is ready to use.
                Bundle args = new Bundle();
                args.putString("sessionUri", vodMedia.getPlaybackLink().getHref());
                // Each click restarts the loader and so posts a new session request; playback
                // starts in onLoadFinished when the session arrives.
                getLoaderManager().restartLoader(LoaderId.ID_VOD_MAIN_SESSION, args, VodDetailsFragment.this);
            } else if (action.getId() == DetailsOverviewRowItems.ID_EXTRA_1) {
                // This decides whether the trailer link must be posted to get a playback session,
                // or whether it can be handed to the player directly.
                if (vodMedia.trailerRequireSession()) {
                    // Loads the playback session for the trailer. Don't start the PlaybackActivity
                    // until playback session is loaded.
                    Bundle args = new Bundle();
                    args.putString("sessionUri", vodMedia.getTrailerLink().getHref());
                    getLoaderManager().restartLoader(LoaderId.ID_VOD_TRAILER_SESSION, args, VodDetailsFragment.this);
                } else {
                    // Start PlaybackActivity instantly.
                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
                    // On this path the trailer href itself is the stream URI, and no session
                    // constraint bundle is attached.
                    intent.putExtra("stream_uri", vodMedia.getTrailerLink().getHref());
                    intent.putExtra("stream_title", vodMedia.getTitle() + " (" + getString(R.string.general_watch_trailer) + ")");
                    intent.putExtra("stream_poster", vodMedia.getPosterHref());
                    intent.putExtra("stream_description", vodMedia.getDescriptionAndPlot(getResources().getBoolean(R.bool.vod_show_only_description)));
                    intent.putExtra("primary-info", vodMedia.getDirector());
                    intent.putExtra("secondary-info", vodMedia.getYearString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                }
            } else if (action.getId() == DetailsOverviewRowItems.ID_EXTRA_2) {
                DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("pinDialog");
                // Any PIN dialog already showing is dismissed, so at most one exists under the
                // "pinDialog" tag.
                if(dialog != null)
                    dialog.dismiss();

                // The description reads as "<title> - <product name>, <price>", from the product
                // chosen when the purchase form loaded.
                dialog = new PinDialogFragment()
                        .setTitle(getString(R.string.title_pin_dialog))
                        .setDescription(vodMedia.getTitle() + " - " +
                                product.getProductName(getActivity(), R.string.general_rent_vod) +
                                ", " + product.getFormattedPrice())
                        .enableVoucher(true);

                // The dialog result is delivered to onActivityResult with request code 0.
                dialog.setTargetFragment(VodDetailsFragment.this, 0);
                dialog.show(getFragmentManager(), "pinDialog");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the code passed to setTargetFragment when the PIN dialog is
        // opened.
        switch (requestCode) {
            case 0:
                // A cancelled dialog leaves the form untouched and sends no request.
                if (resultCode == Activity.RESULT_OK) {
                    // The PinDialogFragment returns either pin selection or voucher code as extra.
                    // The first product option is selected.
                    purchaseForm.setSelectedProduct(0);
                    String pin = data.getStringExtra("pin");
                    // A PIN takes priority; only without one is the voucher code read. If neither
                    // extra is present, a null voucher code is set.
                    if (pin != null) {
                        purchaseForm.setLockCode(pin);
                    } else {
                        String voucherCode = data.getStringExtra("voucherCode");
                        purchaseForm.setVoucherCode(voucherCode);
                    }

                    // Post completed purchase intent form, the vod should be reloaded if
                    // request successful.
                    getLoaderManager().restartLoader(LoaderId.ID_VOD_PURCHASE_REQUEST, null, this);
                }
                break;
        }
    }
}
