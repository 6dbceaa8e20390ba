/*
 * Marks image media as a screenshot; both constructors hand a bare link or a full HAL
 * representation straight to ImageMedia.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

public class ScreenShotMedia extends ImageMedia {

    public static final String PROFILE_STRING_SCREENSHOT = "http://api.hbx.fi/a/xrtv/profiles/image/screenshot/";

    public ScreenShotMedia(Link link) {
        super(link);
    }

    public ScreenShotMedia(ReadableRepresentation readableRepresentation) {
        super(readableRepresentation);
    }
}
