/*
 * Shows a recording's details by reusing the program details screen, with a recording-specific
 * description presenter. Loads go through loader id 2 with a "recording" argument, so they do not
 * clash with the program fragment's id 0 and "mediaItem" key. setupRecording creates the details
 * row once, delegates to the superclass, and then loads an image. The image is chosen by the same
 * two selectors used for programs, but it is cropped rather than fitted and shows the recording
 * placeholder while loading. Every branch ends with startEntranceTransition.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.RecordingDescriptionPresenter;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

public class RecordingDetailsFragment extends ProgramDetailsFragment {
    @Override
    protected FullWidthDetailsOverviewRowPresenter createPresenter() {

        Resources resources = getResources();

        FullWidthDetailsOverviewRowPresenter presenter = new FullWidthDetailsOverviewRowPresenter(
        		new RecordingDescriptionPresenter(getActivity()),
				new ProgramLogoPresenter(resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
						resources.getDimensionPixelSize(R.dimen.tv_program_card_height)));

        presenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_details_background));
        presenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_actions_background));
        presenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        return presenter;
    }

    @Override
    protected void initData() {
        String url = getActivity().getIntent().getStringExtra("mediaItem");
        if (url != null) {
            Bundle args = new Bundle();
            // The intent extra is read under "mediaItem" but passed to the loader under
            // "recording", together with loader id 2.
            args.putString("recording", url);
            getLoaderManager().restartLoader(2, args, this);
        }
    }

    @Override
    protected void reloadData() {
        RecordingProgramMedia recording = getRecordingMedia();
        // The reload URL comes from the recording's own resource link, so it does nothing before
        // the first load.
        if (recording != null) {
            Bundle args = new Bundle();
            args.putString("recording", recording.getResourceLink().getHref());
            getLoaderManager().restartLoader(2, args, this);
        }
    }

    @Override
    protected void setupRecording() {
        // Nothing happens until the recording media has loaded.
        if (getRecordingMedia() != null) {
            // The row is built once from the recording media and reused on later calls.
            if (getRow() == null) {
                setRow(new DetailsOverviewRow(getRecordingMedia()));
            }
            // The superclass runs only after the row exists.
            super.setupRecording();

            ImageSelector.ImageInfo imageInfo = new OrderedImageSelector(ImmutableList.<ImageSelector>of(
                    new MediaImageSelector(),
                    new ProgramChannelImageSelector()))
                    .apply(getRecordingMedia());

            // A null result from the selectors falls through to the recording placeholder with no
            // network request.
            if (imageInfo != null) {

                int width = this.getResources().getDimensionPixelSize(R.dimen.tv_program_card_width);
                if (imageInfo.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                    // Truncating compound assignment: 200 px becomes 150 and 199 px becomes 149
                    // (149.25 truncated).
                    width *= .75;
                }

                Uri uri = imageInfo.uri.buildUpon()
                        .appendQueryParameter("width", String.valueOf(width))
                        .build();

                // centerCrop fills the logo area. dontAnimate sets the bitmap without a fade. The
                // placeholder is shown while the request is in flight, and the same drawable is
                // shown on error.
                Glide.with(this)
                        .load(uri.toString())
                        .asBitmap()
                        .centerCrop()
                        .dontAnimate()
                        .error(R.drawable.tv_recording_placeholder)
                        .placeholder(R.drawable.tv_recording_placeholder)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                getRow().setImageBitmap(getActivity(), resource);
                                startEntranceTransition();
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                getRow().setImageDrawable(errorDrawable);
                                startEntranceTransition();
                            }
                        });
            } else {
                // With no image info, the placeholder is set directly and the transition starts at
                // once.
                getRow().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tv_recording_placeholder));
                startEntranceTransition();
            }
        }
    }
}
