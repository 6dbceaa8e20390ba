/*
 * Fills a details view with a program's title, its start date and time as the subtitle, and its
 * description as the body.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

public class ProgramDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    private Context context;

    public ProgramDescriptionPresenter(Context context) {
        super();

        // The context must not be null, since the time format is built from it on every bind.
        this.context = (Context) Preconditions.checkNotNull(context);
    }

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object o) {
        ProgramMedia media = (ProgramMedia) o;

        // A null item leaves the title, subtitle and body as they were.
        if (media != null) {
            String timeStr;

            // Date and time are both printed from mStartTime and joined by one space.
            timeStr = DateFormatHelper.getDateFormat().print(media.mStartTime) + " " +
                    DateFormatHelper.getTimeFormat(context).print(media.mStartTime);

            viewHolder.getTitle().setText(media.getTitle());
            viewHolder.getSubtitle().setText(timeStr);
            viewHolder.getBody().setText(media.getDescription());
        }
    }
}
