/*
 * Shows a broadcast program's details in a leanback full-width details row, with a logo presenter
 * sized to the program card dimensions. Loads go through loader id 0 with a "mediaItem" argument.
 * initData takes that argument from the launching intent, and reloadData takes it from the
 * resource link of the media already loaded. setupProgram creates the details row once media is
 * available and then delegates to the superclass. setupChannel picks an image, requests it at a
 * card-derived width and calls startEntranceTransition on every outcome, whether the image loads,
 * fails or is missing.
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
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramDescriptionPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

public class ProgramDetailsFragment extends AbstractProgramDetailsFragment {

	@Override
	protected FullWidthDetailsOverviewRowPresenter createPresenter() {

		Resources resources = getResources();

		FullWidthDetailsOverviewRowPresenter presenter = new FullWidthDetailsOverviewRowPresenter(
				new ProgramDescriptionPresenter(getActivity()),
				new ProgramLogoPresenter(resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
						resources.getDimensionPixelSize(R.dimen.tv_program_card_height)));
		
		presenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_details_background));
		presenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_actions_background));
		// The details row opens in the half state rather than fully expanded.
		presenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
		
		return presenter;
	}

	@Override
	protected void initData() {
		String url = getActivity().getIntent().getStringExtra("mediaItem");
		// Without a "mediaItem" extra no loader starts and the screen gets no data.
		if (url != null) {
			Bundle args = new Bundle();
			args.putString("mediaItem", url);
			// restartLoader drops any earlier loader with id 0, so a new load is never answered by
			// stale data.
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	protected void reloadData() {
		ProgramMedia programMedia = getProgramMedia();
		// Reloading needs media that has already loaded, because the URL comes from its resource
		// link; before the first load this does nothing.
		if (programMedia != null) {
			Bundle args = new Bundle();
			args.putString("mediaItem", programMedia.getResourceLink().getHref());
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	protected void setupChannel() {
		super.setupChannel();

		// The two selectors are combined in this order. A null result sends control to the
		// placeholder branch below.
		ImageSelector.ImageInfo imageInfo = new OrderedImageSelector(ImmutableList.<ImageSelector>of(
				new MediaImageSelector(),
				new ProgramChannelImageSelector()))
				.apply(getProgramMedia());

		if (imageInfo != null) {

			int width = getResources().getDimensionPixelSize(R.dimen.tv_program_card_width);
			if (imageInfo.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
				// Compound assignment with a double narrows back to int by truncation: a width of
				// 200 px becomes 150, and 201 px becomes 150 as well (150.75 truncated).
				width *= .75;
			}

			Uri uri = imageInfo.uri.buildUpon()
					.appendQueryParameter("width", String.valueOf(width))
					.build();

			// The image is scaled with fitCenter. Both callbacks start the entrance transition, so
			// a failed load still reveals the screen, using the error placeholder.
			Glide.with(this)
					.load(uri.toString())
					.asBitmap()
					.fitCenter()
					.error(R.drawable.tv_program_placeholder)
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
			// With no image to load, the placeholder is set at once and the transition starts
			// without waiting on a network request.
			getRow().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tv_program_placeholder));
			startEntranceTransition();
		}
	}

	@Override
	protected void setupProgram() {
		// Nothing is set up until the program media has loaded.
		if (getProgramMedia() != null) {
			// The row is created only once; later calls reuse it and leave the existing row in
			// place.
			if (getRow() == null) {
				setRow(new DetailsOverviewRow(getProgramMedia()));
			}
			super.setupProgram();
		}
	}
}
