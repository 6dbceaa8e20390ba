package fi.lanrovia.hbx.api.hal.loader;

import android.app.Activity;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import javax.annotation.Nullable;

/**
 * Class that represents the HAL request executed by {@link HalLoader}. When executed the
 * request yields {@link HalResponse}.
 *
 * An instance of this class can be transformed to {@link HalLoader} by using the convenience method
 * {@link HalRequest#toLoader(Activity)}.
 *
 * Instantiating this class is preferred to be done through
 * {@link HalRequest.Builder} by using the {@link HalRequest#builder()} convenience method.
 *
 * This class also offers convenience methods for capturing some very commonly used
 * {@link HalThenable} implementations e.g. {@link HalRequest#thenOpenLinkByName(String)} which
 * provides a way to easily capture linking references from existing HAL response and using them
 * as basis to creating another request.
 */
public class HalRequest {

    private final Method method;
    private final String path;
    private final Optional<Object> body;
    private final Transform transform;
    private final Optional<HalThenable> thenable;

    /**
     * Body and thenable may be null and become absent. Transform is required, so build() throws if
     * transform(...) was never called. Path is null only for an IntentForm body.
     */
    private HalRequest(Method method,
                       String path,
                       Object body,
                       Transform transform,
                       HalThenable thenable) {
        this.method = method;
        this.path = path;
        this.body = Optional.fromNullable(body);
        this.transform = Preconditions.checkNotNull(transform);
        this.thenable = Optional.fromNullable(thenable);
    }

    /**
     * Convenience method to create instance of {@link Builder}.
     * @return new instance of {@link Builder}. Each call returns new instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Providing a {@link HalThenable} template implementation that can used to fetch HAL link and
     * use it as basis for requesting another HAL resource.
     * @param topLevelLinkName rel of the link to open, looked up with
     *                         {@link ReadableRepresentation#getLinkByRel(String)} on the body
     *                         of the passed in {@link HalResponse}
     * @return {@link HalThenable} implementation which creates a {@link HalRequest} with
     * method {@link Method#GET} referencing the found link, or returns null when the response
     * has no body or no such link, which ends the request chain.
     */
    public static HalThenable thenOpenLinkByName(final String topLevelLinkName) {
        // The previous request's transform must leave the body as a ReadableRepresentation,
        // otherwise the cast below throws ClassCastException.
        return new HalThenable() {
            @Override
            @Nullable
            public Object apply(@Nullable HalResponse input) {
                // A null return is not a HalRequest, so HalLoader ends the chain and uses null as
                // the final body.
                HalRequest response = null;
                if (input != null && input.getBody().isPresent()) {
                    ReadableRepresentation result = (ReadableRepresentation) input.getBody().get();
                    Link link = result.getLinkByRel(topLevelLinkName);
                    if (link != null) {
                        // The new request has no thenable, so the chain ends after this GET unless
                        // the caller adds more.
                        response = HalRequest.builder()
                                .method(Method.GET)
                                .path(link.getHref())
                                .transform(Transform.TRANSFORM_NOOP)
                                .build();
                    }
                }
                return response;
            }
        };
    }

    /**
     * @return optional body.
     */
    public Optional<Object> getBody() {
        return body;
    }

    /**
     * @return HTTP method for this request.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * @return target path for this request.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return Optional {@link HalThenable} attached to this request, applied by
     * {@link HalLoader} to the response of this request.
     */
    public Optional<HalThenable> getThenable() {
        return thenable;
    }

    /**
     * @return {@link Transform} that {@link HalLoader} applies to the HAL result
     * of this request.
     */
    public Transform getTransform() {
        return transform;
    }

    /**
     * Turn this request to a {@link HalLoader}.
     * @param activity {@link Activity} to act as a context to this loader.
     * @return new {@link HalLoader} instance for this request.
     */
    public HalLoader toLoader(Activity activity) {
        return HalLoader.from(activity, this);
    }

    @Override
    public String toString() {
        return new StringBuilder("HalRequest<").append(method).append(",")
                .append(path).append((body.isPresent() ? "," + body.get() : "")).append(">")
                .toString();
    }

    /**
     * The supported HTTP request methods for {@link HalRequest}
     */
    public enum Method {
        GET, POST, DELETE
    }

    /**
     * Builder class for {@link HalRequest}.
     */
    public static class Builder {

        /**
         * GET unless method(...) is called. Setters reject null, so the method can never be unset.
         */
        private Method method = Method.GET;
        private String path;
        private Object body;
        private Transform transform;
        private HalThenable thenable;

        private Builder() {
        }

        /**
         * Set optional body for this request.
         * @param body to use for this request
         * @return Builder with optional body set
         */
        public Builder body(Object body) {
            // Null is rejected. A builder field, once set, can only be replaced, never cleared.
            this.body = Preconditions.checkNotNull(body);
            return this;
        }

        /**
         * Build executable {@link HalRequest} instance using the given parameters from Builder.
         * Path is required except when {@link Builder#body(Object)} is set with an instance of
         * {@link IntentForm}.
         *
         * @return immutable {@link HalRequest} build based on configured {@link Builder} values.
         */
        public HalRequest build() {
            Preconditions.checkNotNull(this.method);
            // if body is not set or is not an intent form path is required
            if (null == this.body || !(this.body instanceof IntentForm)) {
                Preconditions.checkNotNull(this.path);
            }
            // The transform is null-checked by the HalRequest constructor, so a missing transform
            // fails here.
            return new HalRequest(this.method, this.path, this.body, this.transform, this.thenable);
        }

        /**
         * Set {@link Method} method for this request.
         * @param method type of request to build
         * @return Builder with method set
         */
        public Builder method(Method method) {
            this.method = Preconditions.checkNotNull(method);
            return this;
        }

        /**
         * Set path for this request.
         * @param path for the request
         * @return Builder with path set
         */
        public Builder path(String path) {
            this.path = Preconditions.checkNotNull(path);
            return this;
        }

        /**
         * Set the {@link HalThenable} applied to the {@link HalResponse} of this request.
         * Returning another {@link HalRequest} from it chains that request, any other value
         * becomes the final body.
         *
         * @param thenable {@link HalThenable} taking in {@link HalResponse}
         *                 and returning various result.
         * @return Builder with thenable set
         */
        public Builder then(HalThenable thenable) {
            this.thenable = Preconditions.checkNotNull(thenable);
            return this;
        }

        /**
         * Set the {@link Transform} applied to the HAL result of this request.
         * @param transform transformation to apply on the result
         * @return Builder with transform set
         */
        public Builder transform(Transform transform) {
            this.transform = Preconditions.checkNotNull(transform);
            return this;
        }
    }
}
