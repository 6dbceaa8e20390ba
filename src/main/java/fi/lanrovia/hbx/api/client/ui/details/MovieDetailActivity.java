/*
 * Shows a swipeable pager of media details and handles the watch, trailer and rent buttons of its
 * pages. loadContent starts HAL task 0 for a content list or task 1 for a single item, and
 * onAsyncHALContentTaskDone feeds either result into the pager adapter. Renting takes several
 * steps: getPurchaseForm runs task 2 to fetch a purchase form, the PIN dialog (and, if offered,
 * the voucher dialog) fill it in, and sendPurchaseForm posts it as task 4 or 5. The post result
 * then triggers a reload. The listLoaded flag keeps a late single-item result from replacing an
 * already loaded list, and the content is also reloaded whenever the activity resumes after a
 * pause.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.MediaCollectionPagerAdapter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.Product;
import fi.lanrovia.hbx.api.hal.datastructures.PurchaseIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class MovieDetailActivity extends DataAccessActivity
        implements MediaDetailFragment.MediaControlsHandler {

    public static final String TAG = MovieDetailActivity.class.getSimpleName();
    public static final String ARG_POSTER_LINK = "media_poster_link";
    /**
     * Intent extra keys read in onCreate; a pagination link selects list loading, and only the
     * item link selects single-item loading.
     */
    public static final String ARG_ITEM_LINK = "media_item_link";
    public static final String ARG_ITEM_PAGINATION_LINK = "media_item_pagination_link";
    public static final String ARG_ITEM_ID = "media_item_id";
    public static final String ARG_ITEM_TOTAL_COUNT = "media_item_total_count";

    private ViewPager viewPager;
    private MediaCollectionPagerAdapter pagerAdapter;
    /**
     * Both fetchers are handed to the pager adapter; imageFetcher's target width is reset on each
     * pager measure pass.
     */
    ImageFetcher thumbnailFetcher;
    ImageFetcher imageFetcher;
    private ViewGroup container;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private String mediaItemLink;
    /**
     * Used as a pager position, selected once the list has loaded, so it indexes into the loaded
     * list.
     */
    private int mediaItemId;
    /**
     * Passed to the adapter together with the single item shown before the list arrives.
     */
    private int totalCount;
    private String paginationLink;
    /**
     * Becomes true when a task 0 result arrives; from then on task 1 results are ignored so a
     * single item never replaces the list.
     */
    private boolean listLoaded = false;
    /**
     * Separates the first onResume after creation from later ones, so content is reloaded only
     * when returning from a pause.
     */
    private boolean wasPaused = false;
    /**
     * Baseline against which each configuration change is diffed; it is seeded in onCreate and
     * replaced on every change.
     */
    private Configuration lastConfiguration;

    /**
     * The pagination link takes precedence when both links are set; when both are null nothing is
     * loaded. The task id chosen here decides how onAsyncHALContentTaskDone treats the result.
     */
    private void loadContent(String filteringLink, String paginationLink) {
        if ((null != paginationLink)) {
            // Task 0: load the content list
            new AsyncHALContentTask((Context) this, 0)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paginationLink);
        } else if (null != filteringLink) {
            // Task 1: load a single media item
            new AsyncHALContentTask((Context) this, 1)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filteringLink);
        }
    }

    @Override
    public void onMediaControlsClick(final View button, @NonNull Media mediaItem) {

        // The page currently shown and the item passed with the click may differ: watch and
        // trailer act on the shown page, while buy acts on the passed item.
        Object currentMedia = pagerAdapter.getItemMedia(viewPager.getCurrentItem());
        VodMedia shownMedia = currentMedia instanceof VodMedia ? (VodMedia) currentMedia : null;
        // Buy is let through even when the shown page is not a VodMedia, because it never uses
        // shownMedia.
        if (null == shownMedia && button.getId() != R.id.button_buy) {
            Log.w(TAG, "Invalid object type: " + String.valueOf(currentMedia));
            return;
        }
        if (button.getId() == R.id.button_watch) {
            mPlaybackStarter.createPlaybackIntent(shownMedia, R.id.async_task_create_playback_session);
        } else if (button.getId() == R.id.button_watch_trailer) {
            mPlaybackStarter.createTrailerPlaybackIntent(shownMedia,
                    R.id.async_task_create_trailer_playback_session);
        } else if (button.getId() == R.id.button_buy) {
            if (mediaItem instanceof VodMedia) {
                getPurchaseForm((VodMedia) mediaItem);
            } else {
                Log.w(TAG, "Invalid object type: " + String.valueOf(mediaItem.getClass()));
            }
        }
    }

    /**
     * Shows a voucher entry dialog with the price of the media's first product, so the media must
     * have at least one product. The confirm button stores the code and product 0 in the form and
     * posts it as task 5.
     */
    public void showVoucherDialog(final VodMedia mediaItem, final PurchaseIntentForm detailsForm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AuraAlertDialog);
        builder.setTitle(R.string.title_voucher_dialog);
        String body = getResources().getString(R.string.title_sub_voucher_dialog) + "\n"
                + ((Product) mediaItem.getProducts().get(0)).getFormattedPrice();
        builder.setMessage(body);

        // The theme wrapper gives the input field the same style as the dialog around it.
        final EditText input = new EditText(
                new ContextThemeWrapper(this, R.style.AuraAlertDialog));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setView(input);

        // Add action buttons
        builder.setPositiveButton(getString(R.string.general_rent_vod),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String voucherCode = input.getText().toString();
                        detailsForm.setVoucherCode(voucherCode);
                        // Product 0 is selected because that is the product whose price the
                        // message shows.
                        detailsForm.setSelectedProduct(0);
                        // Task 5: send the voucher code
                        sendPurchaseForm(detailsForm, 5);
                    }
                }
        );
        // Cancelling only dismisses the dialog; no request is sent and the form is left unposted.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Asks for the PIN before renting, showing the price of the first product, and posts the form
     * as task 4. A neutral button offering the voucher path is added only when the form reports a
     * voucher.
     */
    public void showNumberDialog(final VodMedia mediaItem, final PurchaseIntentForm detailsForm) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AuraAlertDialog);
        builder.setTitle(R.string.title_pin_dialog);
        String body = getResources().getString(R.string.title_sub_purchase_dialog) + "\n"
                + ((Product) mediaItem.getProducts().get(0)).getFormattedPrice();
        builder.setMessage(body);

        // Set up the input
        final EditText input = new EditText(
                new ContextThemeWrapper(this, R.style.AuraAlertDialog));
        // The number class with the password variation gives digit-only input that is masked on
        // screen.
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(input);

        // Add action buttons
        builder.setPositiveButton(getString(R.string.general_rent_vod),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String pin = input.getText().toString();
                        detailsForm.setLockCode(pin);
                        detailsForm.setSelectedProduct(0);
                        // Task 4: send the PIN code
                        sendPurchaseForm(detailsForm, 4);
                    }
                }
        );
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Picking the voucher button closes this dialog and opens the voucher dialog on the same
        // form object, so whatever is set there is what gets posted.
        if (detailsForm.hasVoucher()) {
            builder.setNeutralButton(R.string.general_use_voucher,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            showVoucherDialog(mediaItem, detailsForm);
                        }
                    }
            );

        }
        builder.show();

    }

    /**
     * The task id travels with the post and comes back in onAsyncHALContentTaskDone, where 4 and 5
     * pick the PIN or voucher error text.
     */
    public void sendPurchaseForm(final PurchaseIntentForm purchaseForm, final int taskId) {
        new PostFormAsyncHalContentTask((Context) this, taskId)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new IntentForm[]{purchaseForm});
    }

    /**
     * The anonymous task overrides onPostExecute to build the purchase form from the loaded
     * representation before super runs, and then opens the PIN dialog. Task id 2 has no case in
     * onAsyncHALContentTaskDone, so the rent flow is driven only from here.
     */
    public void getPurchaseForm(final VodMedia mediaItem) {
        // Task 2: fetch the purchase form
        new AsyncHALContentTask((Context) this, 2) {
            @Override
            protected final void onPostExecute(final Void aVoid) {
                PurchaseIntentForm detailsForm = new PurchaseIntentForm(mTaskRR);
                super.onPostExecute(aVoid);
                showNumberDialog(mediaItem, detailsForm);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaItem.getPurchaseFormLink().getHref());
    }

    @Override
    protected void initData() {
    }

    /**
     * Callback from the Data Access Activity
     *
     * @param taskId    Task ID.
     * @param taskObject Task that loaded the content.
     * @param content   Loaded HAL document.
     * @return          Was content handled?
     */
    @Override
    public boolean onAsyncHALContentTaskDone(final int                         taskId,
                                             final ReadableRepresentationAdapter taskObject,
                                             ReadableRepresentation             content) {
        super.onAsyncHALContentTaskDone(taskId, taskObject, content);

        // A null document is reported as not handled, and the adapter is left untouched.
        if (null == content) {

            return false;

        }

        switch (taskId) {

            case 1:
            case 0: {

                // A single item is shown only while the list is still unloaded. If the list
                // arrived first, this result is dropped.
                if (taskId == 1) {
                    if (!listLoaded) {
                        pagerAdapter.setInitialObject(content, totalCount);
                        pagerAdapter.notifyDataSetChanged();
                    }

                } else { // content list
                    listLoaded = true;

                    MediaQueryFilter filter = new MediaQueryFilter(content);

                    // With a group filter in the query, the page holds buckets under a different
                    // link relation, so the pages are read from that relation instead.
                    if(filter.hasTerm("group")) {
                        // if there is group filter applied
                        pagerAdapter.setMediaItems(
                                content.getResourcesByRel(
                                        getString(R.string.xrtv_media_bucket)));

                    } else {
                        // normal case when group filter is not applied
                        pagerAdapter.setMediaItems(
                                content.getResourcesByRel(
                                        getString(R.string.xrtv_media_item)));
                    }

                    pagerAdapter.notifyDataSetChanged();
                    // The position is set after the data change is announced, so the pager already
                    // has the page to select.
                    viewPager.setCurrentItem(mediaItemId);

                }

                break;

            }

            case 4:
            case 5: {

				Log.v(TAG, "Authenticate form is posted");

				// Any response code other than 201 counts as failure. The message starts as a
				// generic credentials error, is narrowed by task id, and is finally overridden by
				// the server's own message when the body carries one.
				if (201 != getTaskObjectForId(taskId).getLastResponseCode()) {

					// Application level error
					String errorMessage = getString(R.string.error_incorrect_credentials);

                    if (4 == taskId) {
                        errorMessage = getString(R.string.error_wrong_pin_code);
                    } else if (5 == taskId) {
                        errorMessage = getString(R.string.error_invalid_voucher_code);
                    }

					try {
						// Reading logref first means that when it is missing, the exception skips
						// the next line and the local message stays.
						content.getValue("logref");
						errorMessage = (String) content.getValue("message");
					} catch (RepresentationException e) {
						Log.w(TAG, e.getMessage());
					}

					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

				}

                // The content is reloaded after success and failure alike, so the pager reflects
                // the outcome of the purchase.
                loadContent(mediaItemLink, paginationLink);

                break;

            }

        }

        // Every non-null document counts as handled, including those for task ids with no case
        // above.
        return true;

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // Recreate the activity when the screen orientation changes
        int diff;

        // The change mask is taken against the configuration kept from the previous change. Only
        // an orientation change recreates the activity; other handled changes keep it.
        diff = newConfig.diff(lastConfiguration);
        // The diff is taken before the baseline is replaced, so each change is compared with the
        // one before it and not with the state at creation.
        lastConfiguration = new Configuration(newConfig);

        super.onConfigurationChanged(newConfig);

        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            recreate();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The resource flag is false in dialog mode; tapping outside then finishes the activity.
        // This is set before super.onCreate.
        boolean showAsDialog = !getResources().getBoolean(R.bool.detail_dialog_as_full_activity);

        if (showAsDialog) {
            setFinishOnTouchOutside(true);
        }

        super.onCreate(savedInstanceState);
        lastConfiguration = new Configuration(getResources().getConfiguration());

        setContentView(R.layout.activity_media_detail);

        container = (ViewGroup) findViewById(R.id.container_frame);

        thumbnailWidth = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_width);
        // The thumbnail height is 1.25 times the width; for example, a 200 px wide thumbnail is
        // 250 px tall.
        thumbnailHeight = (int) (thumbnailWidth * 1.25f);

        thumbnailFetcher = ImageFetcherHelper.getImageFetcher(this, thumbnailWidth, thumbnailHeight);
        // The full-size fetcher starts at 0 by 0; its width is set later from the pager's measure
        // pass.
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, 0, 0);

        pagerAdapter = new MediaCollectionPagerAdapter(getSupportFragmentManager(), this, null,
                thumbnailFetcher, imageFetcher);

        // This ViewPager sizes itself to its tallest page. Each child is measured at the given
        // width with unbounded height, and the pager is then measured at exactly the tallest
        // height; pages 400 and 650 px tall give a 650 px pager. The widest child width also
        // becomes the image fetcher's width, with height 0.
        viewPager = new ViewPager(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int maxHeight = 0;
                int maxWidth = 0;

                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.measure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = view.getMeasuredHeight();
                    if (height > maxHeight) {
                        maxHeight = height;
                    }

                    int width = view.getMeasuredWidth();
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }

                // Set the max width - measures image rdy for the next visible view here
                imageFetcher.setImageSize(maxWidth, 0);

                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
            }

        };
        viewPager.setId(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        container.addView(viewPager);

        // Without extras nothing is loaded and the pager stays empty; a missing item id reads as
        // 0, the first page.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            paginationLink = extras.getString(ARG_ITEM_PAGINATION_LINK);
            mediaItemLink = extras.getString(ARG_ITEM_LINK);
            mediaItemId = extras.getInt(ARG_ITEM_ID);
            totalCount = extras.getInt(ARG_ITEM_TOTAL_COUNT);
            loadContent(mediaItemLink, paginationLink);
        }

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = true;

        // The Up button finishes the activity with RESULT_CANCELED instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Called when the Activity is going into the background. Parts of the UI may be visible, but
     * the Activity is inactive.
     */
    @Override
    public void onPause() {
        super.onPause();

        wasPaused = true;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (wasPaused) {

            wasPaused = false;

            // Returning from another activity, such as playback, reloads the content with the same
            // links used at creation.
            loadContent(mediaItemLink, paginationLink);

        }

    }

    /**
     * Called when the Activity is becoming visible to the user. Followed by
     * onResume() if the Activity comes to the foreground, or onStop() if it
     * becomes hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when the Activity is no longer visible at all. Will be followed by
     * either onStart() (if the Activity is returning to the foreground), or
     * onDestroy() (if this Activity is finishing or being destroyed by the
     * system)
     */
    @Override
    public void onStop() {
        super.onStop();
    }


}
