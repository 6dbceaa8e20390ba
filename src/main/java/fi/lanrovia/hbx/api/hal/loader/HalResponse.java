package fi.lanrovia.hbx.api.hal.loader;

import com.google.common.base.Optional;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

/**
 * Thin abstraction to hold on to result from processing {@link HalRequest}.
 *
 * {@link Optional} body results. Holds possible error response as
 * HAL based {@link ReadableRepresentation} in case body result if abcent.
 */
public class HalResponse<T> {

    private final int responseCode;
    private final Optional<T> body;
    private final ReadableRepresentation error;

    /**
     * Return HalResponse without error.
     * @param responseCode of the result
     * @param body of the result
     * @return new HalResponse
     */
    public static HalResponse from(int responseCode, Object body) {
        // Same as the three-argument overload with a null error.
        return new HalResponse(responseCode, body, null);
    }

    /**
     * Return HalResponse with error.
     * @param responseCode of the result
     * @param body of the result
     * @param error error response of the result
     * @return new HalResponse with error as ReadableRepresentation
     */
    public static HalResponse from(int responseCode,
                                   Object body,
                                   ReadableRepresentation error) {
        return new HalResponse(responseCode, body, error);
    }

    /**
     * A null body becomes Optional.absent(); the error is stored as given and may be null.
     */
    private HalResponse(int responseCode,
                        Object body,
                        ReadableRepresentation error) {
        this.responseCode = responseCode;
        this.body = Optional.fromNullable((T) body);
        this.error = error;
    }

    /**
     * @return acquire result body. Actual contents depend on the nature of
     * the {@link HalRequest#getTransform()}.
     */
    public Optional<T> getBody() {
        return body;
    }

    /**
     * @return ReadableRepresentation for the error response as returned by
     * {@link HalReader#getErrorResponseRR()}.
     */
    public ReadableRepresentation getError() {
        return error;
    }

    /**
     * @return response code of the request. See the error in
     * {@link HalResponse#getError()} for more details.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
