/*
 * Shows one promoted video item as a title, description, year and a single image sized to a 16:9
 * box, and reports taps to a listener. newInstance sets the item and image fetchers on the
 * instance, and onCreateView reads them to fill the promo_vod layout. Image choice prefers a
 * backdrop-profile image over a poster-profile one. A long-click push gesture is added when a
 * resource flag allows it.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.primitives.Ints;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

import java.util.Iterator;
import java.util.List;

public class PromoFragment extends DataAccessFragment implements
		View.OnClickListener {

	public interface OnVodItemClickListener {
		void onVodMediaItemClick(VodMedia vodMedia, int position);
	}

	private VodMedia					promoItem;
	private ImageFetcher				imageFetcher;
	protected ImageFetcher				mBackdropImageFetcher;

	private View						promoView;
	private ImageView				promoImageView;

	private OnVodItemClickListener	vodItemClickListener;

	public PromoFragment() { }

	/**
	 * Image height for a 16:9 box inside the padded pager. The width is the smaller of the maximum
	 * pager width and the screen width, minus padding on both sides. Example: width 1080 and
	 * padding 24 give (1080 - 48) * 9 / 16 = 580, with integer division.
	 */
	private static int computeImageHeight(Activity activity) {
		DisplayMetrics displayMetrics= new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int maxWidth = (int) activity.getResources().getDimension(R.dimen.promo_pager_max_width);
		// Choose the smallest size
		final int width = Ints.min(maxWidth, displayMetrics.widthPixels);

		// Calculate padding
		final int padding = activity.getResources().getDimensionPixelSize(R.dimen.promo_pager_padding);
		return ((width-(padding<<1)) * 9) / 16;
	}

	public static PromoFragment newInstance(final VodMedia promoItem,
			final ImageFetcher imageFetcher,
			final ImageFetcher imageFetcherBackdrop) {
		final PromoFragment fragment = new PromoFragment();
		fragment.setPromoItem(promoItem);
		fragment.setImageFetcher(imageFetcher);
		fragment.setBackdropImageFetcher(imageFetcherBackdrop);

		return fragment;
	}

	@Override
	public void onClick(final View view) {
		// Position is always 0, since each fragment shows exactly one item.
		if (vodItemClickListener != null)
			vodItemClickListener.onVodMediaItemClick(promoItem, 0);
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		promoView = inflater.inflate(R.layout.promo_vod, container, false);

		final TextView movieTitle = (TextView) promoView.findViewById(R.id.movie_poster_title);
		final TextView movieDescription = (TextView) promoView.findViewById(R.id.movie_poster_description);
		final TextView movieYear = (TextView) promoView.findViewById(R.id.movie_poster_year);

		// With no promo item the inflated layout is returned empty and no click or long-click
		// listener is set.
		if (promoItem != null) {
			movieTitle.setText(promoItem.getName());
			movieDescription.setText(promoItem.getDescriptionAndPlot(true));
			movieYear.setText(promoItem.getYearString());
			imageFetcher.setImageSize(0, computeImageHeight(getActivity()));

			ImageMedia poster = null;
			ImageMedia backdrop = null;

			promoImageView = (ImageView) promoView.findViewById(R.id.iv_promo_image);
			promoImageView.getLayoutParams().height = computeImageHeight(getActivity());
			ImageView.ScaleType scaletype = ImageView.ScaleType.CENTER_CROP;

			// Images are scanned only when the item has a poster link. Otherwise the view is
			// cleared to transparent.
			if (promoItem.getPosterLink()!= null) {
				List<ImageMedia> images = promoItem.getImages();
				Iterator i = images.iterator();
				while (i.hasNext()) {
					ImageMedia im = (ImageMedia) i.next();
					// The first image becomes the poster by default. A later image with either
					// poster profile string replaces it.
					if (poster == null
							|| im.getProfileString().equals("http://xrtv.hbx.fi/a/profiles/image/poster/")
							|| im.getProfileString().equals("http://api.hbx.fi/a/xrtv/profiles/image/poster/")) {
						poster = im;
					}
					// The first backdrop-profile image stops the scan and switches to FIT_XY.
					// Posters keep CENTER_CROP.
					if (im.getProfileString()
							.equals("http://api.hbx.fi/a/xrtv/profiles/image/backdrop/")) {
						scaletype = ImageView.ScaleType.FIT_XY;
						backdrop = im;
						break;
					}
				}
				// the first backdrop wins over the poster
				final ImageMedia shownImage = backdrop != null ? backdrop : poster;
				if(shownImage!=null) {
					promoImageView.setScaleType(scaletype);
					imageFetcher.loadImage(shownImage.getImageLinkHref(), promoImageView);
				}

			} else{
				promoImageView.setImageResource(android.R.color.transparent);
			}

			promoView.setOnClickListener(this);

			// Long-click push gesture support is turned on by a boolean resource.
			if (this.getContext().getResources().getBoolean(R.bool.enable_push_gesture)) {
				final PushGestureListener pushGestureListener = new PushGestureListener(getActivity(), promoView, promoItem);
				promoView.setOnLongClickListener(pushGestureListener);
			}
		}

		return promoView;
	}

	public void setBackdropImageFetcher(final ImageFetcher imageFetcher) {
		mBackdropImageFetcher = imageFetcher;
	}

	public void setImageFetcher(final ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	public void setOnClickListener(final OnVodItemClickListener vodItemClickListener) {
		this.vodItemClickListener = vodItemClickListener;
	}

	public void setPromoItem(final VodMedia vod) {
		promoItem = vod;
	}

}
