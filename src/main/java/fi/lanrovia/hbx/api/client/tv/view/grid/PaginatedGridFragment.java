/*
 * Base for grids whose items come from paged HAL queries, run as a chain of loaders. Without an
 * unlock form link, loader 0 fetches the service root and follows its media link. The query-form
 * link found there creates a PaginatedQueryFragment, which feeds the grid adapter and uses this
 * fragment as its delegate. With an unlock form link, loader 1 fetches an AuthIntentForm, a PIN
 * dialog collects the lock code, and loader 2 posts the form; only an HTTP 200 reply then starts
 * loader 0.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedQueryFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.AuthIntentForm;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.net.HttpURLConnection;

public abstract class PaginatedGridFragment extends AbstractGridFragment
        implements LoaderManager.LoaderCallbacks, PaginatedQueryFragment.Delegate {

    public static final String TAG = PaginatedGridFragment.class.getSimpleName();

    public static final String KEY_UNLOCK_FORM_LINK = "unlockFormLink";
    public static final String KEY_BUCKET_LINK = "bucketLink";

    /**
     * Defers entrance transitions and the PIN dialog until after the current loader callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Reset in onCreate. It makes onPageLoaded start the entrance transition only for the first
     * page.
     */
    private boolean firstPageLoaded;

    /**
     * Null until loader 0 delivers a root response with the query-form rel. Subclasses read it
     * when building queries.
     */
    private Link mediaQueryLink;

    // Only set when the content has to be unlocked with a lock code.
    private String unlockFormLink;

    // Only set when the content has to be unlocked with a lock code.
    private AuthIntentForm authIntentForm;

    private String bucketLink;
    private PaginatedQueryFragment queryFragment;

    protected String getBucketLink() {
        return bucketLink;
    }

    @Override
    public int getMaxItems() {
        return -1;
    }

    protected Link getMediaQueryLink() {
        return mediaQueryLink;
    }

    /**
     * Subclasses use this as the limit of each query; CategoryGridFragment, for example, passes it
     * to setLimit.
     */
    @Override
    public int getPageSize() {
        return 32;
    }

    public void invalidate() {
        // queryFragment exists only after loader 0 has found the query link.
        queryFragment.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request code 1 matches the target request code given to the PIN dialog.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The dialog returns the code under the "pin" extra. It is stored on the form
                    // fetched by loader 1 before loader 2 posts that form.
                    String code = data.getStringExtra("pin");
                    authIntentForm.setLockCode(code);

                    getLoaderManager().initLoader(2, null, this);
                } else {
                    // Dismissing the PIN dialog without a result closes the whole screen.
                    getActivity().finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaQueryLink = null;
        firstPageLoaded = false;

        bucketLink = getArguments().getString(KEY_BUCKET_LINK);
        unlockFormLink = getArguments().getString(KEY_UNLOCK_FORM_LINK);

        // The loader started here decides the flow: 0 loads content directly, while 1 begins the
        // lock code exchange.
        if (unlockFormLink == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public HalLoader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Fetches the service root with no transform, then follows the link named "xrtv:"
                // plus the hal_media string. onLoadFinished reads the resulting resource.
                return HalRequest.builder()
                        .path(HttpClientHelper.getServiceUrl(getActivity()))
                        .transform(Transform.TRANSFORM_NOOP)
                        .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_media)))
                        .build().toLoader(getActivity());
            case 1:
                return HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(unlockFormLink)
                        .transform(
                                new GenericTransformFactory(getActivity()).getTransformForClass(AuthIntentForm.class)
                        )
                        .build()
                        .toLoader(getActivity());
            case 2:
                // Posts the filled-in AuthIntentForm. Only the response code of the reply is
                // examined.
                return HalRequest.builder()
                        .method(HalRequest.Method.POST)
                        .body(authIntentForm)
                        .transform(
                                Transform.TRANSFORM_NOOP
                        )
                        .build()
                        .toLoader(getActivity());
            default:
                // DOES NOT HAPPEN
                return null;
        }
    }

    @Override
    public void onDestroy() {
        // Elevated auth tokens are cleared only when this fragment used the unlock flow.
        if (unlockFormLink != null) {
            HalReader.clearElevatedAuthTokens();
        }

        super.onDestroy();
    }

    public void onLoadFinished(Loader<HalResponse> loader, final HalResponse response) {
        switch (loader.getId()) {
            case 0:

                // If the root response is missing or has no body, the transition still starts
                // after 500 ms, but no adapter is set.
                if (response == null || !response.getBody().isPresent()) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            startEntranceTransition();
                        }
                    }, 500L);

                    return;
                }

                ReadableRepresentation representation = (ReadableRepresentation) response.getBody().get();

                mediaQueryLink =
                        representation.getLinkByRel(getActivity().getString(R.string.xrtv_query_form));

                // Without a query-form rel, no query fragment or adapter is created and the grid
                // stays empty.
                if (mediaQueryLink != null) {
                    queryFragment = new PaginatedQueryFragment()
                            .setDelegate(this)
                            .addTo(this);

                    // The adapter is set before load(), so the first page goes into the grid
                    // already shown.
                    setAdapter(queryFragment.getAdapter());

                    queryFragment.load();
                }
                break;
            case 1:
                if (response != null && response.getBody().isPresent()) {
                    authIntentForm = (AuthIntentForm) response.getBody().get();
                    // Posting moves the dialog out of the loader callback, where fragment
                    // transactions may not be committed. The isResumed check skips it if the
                    // fragment has left the foreground, and dismissing any existing "pin_dialog"
                    // keeps only one dialog on screen.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            if (isResumed()) {

                                DialogFragment currentFragment = (DialogFragment) getFragmentManager().findFragmentByTag("pin_dialog");

                                if (currentFragment != null) {
                                    currentFragment.dismiss();
                                }

                                DialogFragment dialog = new PinDialogFragment()
                                        .setTitle(getString(R.string.title_lock_code_dialog))
                                        .setDescription(getString(R.string.title_sub_lock_code_dialog));
                                dialog.setTargetFragment(PaginatedGridFragment.this, 1);
                                dialog.show(getFragmentManager(), "pin_dialog");
                            }
                        }
                    });
                }
                break;

            case 2:
                if (response != null) {
                    // HTTP 200 means the code was accepted, and loader 0 then loads content as in
                    // the unlocked path. Any other code shows a toast and closes the screen. A
                    // null response does nothing.
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        getLoaderManager().initLoader(0, null, this);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_wrong_lock_code), Toast
                                .LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
                break;
        }
    }

    /**
     * LoaderCallbacks is implemented raw, so this untyped callback casts the data and forwards it
     * to the typed overload.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        HalResponse response = (HalResponse) data;
        onLoadFinished(loader, response);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPageLoaded(int page) {
        // Only the first loaded page starts the entrance transition, 500 ms later. Later pages
        // just keep the flag set.
        if (!firstPageLoaded) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    startEntranceTransition();
                }
            }, 500L);
        }

        firstPageLoaded = true;
    }
}
