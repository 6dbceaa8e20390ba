/*
 * Picks a channel logo as a program's image. It first finds the program's channel in the shared
 * ChannelMediaHolder by id, and if that fails it takes the first match from a list lookup with the
 * same id. Null is returned when there is no program, no channel id, no channel match or no logo
 * URI.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.client.util.CollectionUtil;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.List;

import javax.annotation.Nullable;

public class ProgramChannelImageSelector implements ImageSelector<ProgramMedia> {

    @Nullable
    @Override
    public ImageInfo apply(@Nullable ProgramMedia media) {
        ImageInfo imageInfo = null;
        if (media == null) {
            imageInfo = null;
        } else {
            ChannelMedia channelMedia = null;
            String channelId = media.getChannelId();
            if (channelId != null) {
                channelMedia = ChannelMediaHolder.getInstance().getChannelById(channelId);
            }
            if (channelMedia == null) {
                // The list lookup uses the same value from getChannelId; an empty list leaves
                // channelMedia null.
                String fallbackChannelId = media.getChannelId();
                if (fallbackChannelId != null) {
                    List<ChannelMedia> channelMediaList = ChannelMediaHolder.getInstance()
                            .getChannelsByChannelId(fallbackChannelId);

                    if (!channelMediaList.isEmpty()) {
                        channelMedia = channelMediaList.get(0);
                    }
                }
            }

            if (channelMedia != null) {
                // The large logo URI is passed before the regular one; if the result is null,
                // imageInfo stays null.
                final String channelLogoUri = (String) CollectionUtil.firstNonNull(new String[]{
                        channelMedia.getChannelLogoLargeUri(),
                        channelMedia.getChannelLogoUri()});
                if (channelLogoUri != null) {
                    // CENTER_INSIDE makes the shown presenters request 75% of the card width, so a
                    // 400-pixel card asks for width=300.
                    imageInfo = new ImageInfo(Uri.parse(channelLogoUri), ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                imageInfo = null;
            }
        }

        return imageInfo;
    }
}
