package fi.lanrovia.hbx.api.hal.loader;

import android.app.Activity;
import android.content.AsyncTaskLoader;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.AuthIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

/**
 * Implementation of the Android {@link AsyncTaskLoader} class that should to be used
 * with Loader manager ({@link LoaderManager}. This implementation takes the given
 * {@link HalRequest} which can hold on to multiple chained {@link HalThenable} class
 * implementations allowing chaining of sub requests. The final result is stored to
 * {@link HalResponse}.
 *
 * This class should never be instantiated directly but instead rely on the convenience
 * of the instantiation methods on {@link HalRequest} e.g.
 *
 * {@link HalRequest#builder()}
 * .path("some/request/path")
 * ...
 * .build().toLoader(this)
 */
public class HalLoader extends AsyncTaskLoader<HalResponse> {

    private final Activity activity;
    private final HalRequest request;

    private HalResponse lastResponse;

    public static HalLoader from(Activity activity, HalRequest request) {
        return new HalLoader(activity, request);
    }

    /**
     * Fails at construction on a null request, not later on the loader's background thread.
     */
    private HalLoader(Activity activity, HalRequest request) {
        super(activity);
        this.activity = activity;
        this.request = Preconditions.checkNotNull(request);
    }

    /**
     * Results arriving after reset or abandon are dropped. Otherwise the latest one is cached, and
     * it is handed on only while the loader is started.
     */
    @Override
    public void deliverResult(final HalResponse data) {
        if (isReset()) {
            return;
        }

        if (isAbandoned()) {
            return;
        }

        // Cached even while stopped, so the next onStartLoading delivers it without fetching
        // again.
        HalLoader.this.lastResponse = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Runs the request and then any chained requests on one HalReader. The loop ends when a
     * request has no thenable, when a thenable returns something other than a HalRequest, on a
     * 401, or on reset or abandon. Returns null if the loader is reset or abandoned before a
     * response is produced, or on a 401.
     */
    @Override
    public HalResponse loadInBackground() {

        HalReader reader = new HalReader(activity, "xrtv");

        HalRequest currentRequest = HalLoader.this.request;
        HalResponse currentResponse = null;

        outer:
        while (!isReset() && !isAbandoned()) {
            ReadableRepresentation result = null;
            int responseCode;

            // 1st. fetch HAL data for the current request
            switch (currentRequest.getMethod()) {
                case GET:
                    result = reader.getHal(currentRequest.getPath());
                    responseCode = reader.getResponseCode();
                    break;
                case POST:
                    if (currentRequest.getBody().isPresent()) {
                        Object body = currentRequest.getBody().get();
                        if (body instanceof IntentForm) {
                            result = reader.sendForm((IntentForm) body);
                            responseCode = reader.getResponseCode();

                            // a successful AuthIntentForm post returns the access token to store
                            if (body instanceof AuthIntentForm && 200 == responseCode) {
                                reader.storeContextToken(reader.getHost(),
                                        (String) result.getProperties().get("access_token"), true);
                            }
                        } else {
                            result = reader.postHal(currentRequest.getPath(), body.toString());
                            responseCode = reader.getResponseCode();
                        }
                    } else {
                        // A POST without a body sends an empty JSON object.
                        result = reader.postHal(currentRequest.getPath(), "{}");
                        responseCode = reader.getResponseCode();
                    }
                    break;
                case DELETE:
                    result = reader.getHal(HalReader.RequestMethod.DELETE,
                            currentRequest.getPath());
                    responseCode = reader.getResponseCode();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported method: " +
                            currentRequest.getMethod());
            }

            // 2nd. store results or error based on what was received
            Object body = null;
            ReadableRepresentation error = null;
            if (result != null) {
                body = currentRequest.getTransform().apply(result);
            } else {
                // The error is read only when there is no result, so a response has either a
                // transformed body or an error, never both.
                error = reader.getErrorResponseRR();
            }

            // 3rd. wrap the result of this request
            HalResponse response = HalResponse.from(responseCode, body, error);

            // 4th. check if we received unauhtorized and act accordingly
            if (401 == response.getResponseCode() && activity instanceof TVDataAccessActivity) {
                ((TVDataAccessActivity) activity).signOut();
                // The signed-out case returns null, so no response reaches the loader callbacks.
                break outer;
            }

            // 5th. check if the result is thenable and if so act against it according to the
            //      response result
            if (currentRequest.getThenable().isPresent()) {
                Object thenableResult = currentRequest.getThenable().get().apply(response);

                // 6th. check requester wants another HalRequest
                //    i.e. another head request to execute with our HalReader or return end result
                if (thenableResult instanceof HalRequest) {
                    currentRequest = (HalRequest) thenableResult;
                    // The next request brings its own transform and thenable. There is no depth
                    // limit, so a thenable that always returns a request loops until reset or
                    // abandon.
                    continue outer; // keeps chained request context when looping
                } else {
                    // final chain result received, wrap it and return
                    currentResponse = HalResponse.from(response.getResponseCode(),
                            thenableResult,
                            error);
                    break outer;
                }
            } else {
                currentResponse = response;
                break;
            }
        }
        return currentResponse;
    }

    @Override
    public void onCanceled(HalResponse data) {
        super.onCanceled(data);
        // A cancelled result must not be redelivered by onStartLoading.
        this.lastResponse = null;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any in-flight load before the cache is cleared.
        onStopLoading();
        this.lastResponse = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached response is delivered immediately; otherwise a fresh load starts.
        if (this.lastResponse != null) {
            deliverResult(this.lastResponse);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
