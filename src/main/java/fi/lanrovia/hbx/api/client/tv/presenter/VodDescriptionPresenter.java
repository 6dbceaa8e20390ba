/*
 * Fills the details screen text for a VOD item with the title, a subtitle of year and director,
 * and a body from getDescriptionAndPlot. The boolean passed to getDescriptionAndPlot comes from
 * the vod_show_only_description resource.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

/**
 * A simple Presenter that describes a movie with a title and a short description
 */
public class VodDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(final ViewHolder vh, final Object item) {
        final VodMedia vodMedia = (VodMedia) item;

        if (vh.view != null && vodMedia != null) {
            final Resources resources = vh.view.getResources();
            String subtitle = "";
            if (vodMedia.getYearString() != null) {
                subtitle += vodMedia.getYearString();
            }

            // The comma is added only after a year, so both values give "year, director" and a
            // director alone gives just the director.
            if (vodMedia.getDirector() != null) {
                subtitle += subtitle.length() == 0 ? "" : ", ";
                subtitle += vodMedia.getDirector();
            }

            vh.getTitle().setText(vodMedia.getTitle());
            vh.getSubtitle().setText(subtitle);
            vh.getBody().setText(vodMedia.getDescriptionAndPlot(
                    resources.getBoolean(R.bool.vod_show_only_description)
            ));
        }
    }

}
