package fi.lanrovia.hbx.api.hal.loader;

import com.google.common.base.Function;

/**
 * Applied by {@link HalLoader} to a finished request's response: a {@link HalRequest} result is
 * loaded next, any other result ends the chain as its body.
 */
public interface HalThenable extends Function<HalResponse, Object> {
}
