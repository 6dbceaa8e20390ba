/*
 * Shows the details of a VOD item already held in mCurrentItem. onCreateView inflates
 * fragment_vod_detail and fills it once from that item: year, genre, rating, description, cast,
 * duration, price, buttons, a provider image chosen from config arrays, and a backdrop. Optional
 * views are either null-checked or replaced with detached TextViews. onStart calls setViewData.
 * setIsCurrentFragment hooks the fragment into the activity's scroll container, and
 * onScrollChanged then moves the backdrop at half the scroll distance.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.datastructures.Product;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import java.util.Arrays;
import java.util.List;

/**
 * Metadata detail fragment for vod media.
 */
public class VodMediaDetailFragment extends MediaDetailFragment implements ObservableScrollViewCallbacks {

	public static final String TAG = VodMediaDetailFragment.class.getSimpleName();
    private Context context;
    private ImageView backdropView;

	/**
	 * This view comes from the activity in onCreate, and it is null when the activity's layout
	 * does not have it.
	 */
	private View scrollContainer;

	/**
	 * The visibility helpers use this, and it is set in onCreateView, so the helpers only work
	 * after that method has run.
	 */
	private View rootView;

	private void setActorsVisibility(int visibility) {
		rootView.findViewById(R.id.media_actors).setVisibility(visibility);
	}

	private void setDirectorVisibility(int visibility) {
		rootView.findViewById(R.id.media_director).setVisibility(visibility);
	}

	/**
	 * The price views are null-checked because some layouts leave them out.
	 */
	private void setPriceVisibility(int visibility) {
		View price = rootView.findViewById(R.id.media_price_value);
		View priceLabel = rootView.findViewById(R.id.media_price_label);
		if (price != null) {price.setVisibility(visibility);}
		if (priceLabel != null) {priceLabel.setVisibility(visibility);}
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looking this up in onCreate only works if the activity's content view is already set.
		scrollContainer = getActivity().findViewById(R.id.container_frame_parent);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_vod_detail);
		this.rootView = rootView;
		context = inflater.getContext();
        try {
            mMediaControlsHandler = (MediaControlsHandler) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException("Activity must implement MediaDetailControlsCallbacks.");
        }
        TextView actorsValue = (TextView) rootView.findViewById(R.id.media_actors_value);
        TextView directorValue = (TextView) rootView.findViewById(R.id.media_director_value);
        TextView year = (TextView) rootView.findViewById(R.id.media_year);
        TextView genre = (TextView) rootView.findViewById(R.id.media_genre);
        TextView rating = (TextView) rootView.findViewById(R.id.media_rating);
        TextView description = (TextView) rootView.findViewById(R.id.media_description);
        TextView duration = (TextView) rootView.findViewById(R.id.media_duration_value);
        TextView price = (TextView) rootView.findViewById(R.id.media_price_value);
        View btTrailer = rootView.findViewById(R.id.button_watch_trailer);
		View watchButton = rootView.findViewById(R.id.button_watch);
		View buyButton = rootView.findViewById(R.id.button_buy);
        ImageView vodCustomImage = (ImageView) rootView.findViewById(R.id.vod_custom_image);

        // A detached TextView stands in for a missing view, so the setVisibility and setText calls
        // below need no null checks, and nothing done to it appears on screen.
        if (buyButton == null) {
            buyButton = new TextView(context);
        }
        TextView rentTimeValue = (TextView) rootView.findViewById(R.id.media_rent_time_value);
        if (rentTimeValue == null) {
            rentTimeValue = new TextView(context);
        }
		backdropView = (ImageView) rootView.findViewById(R.id.backdrop);

        VodMedia item = (VodMedia) mCurrentItem;
        // With no item, the layout is returned as inflated and left unfilled.
        if (item == null) {return rootView;}
        if (year != null) {
            year.setText(item.getYearString());
            year.setVisibility(Strings.isNullOrEmpty(item.getYearString()) ? View.GONE : View.VISIBLE);
        }
        if (genre != null) {genre.setText(item.getMediaCategoriesString());}
        if (rating != null) {
            // The rating row shows only when the item has an age rating.
            int visibility = item.getAgeRating() != null ? View.VISIBLE : View.GONE;
            rootView.findViewById(R.id.media_rating).setVisibility(visibility);
            rating.setText(item.getAgeRating());
        }
        if (description != null) {
			// The vod_show_only_description resource flag tells the item whether to return just
			// the description or the description together with the plot.
			description.setText(item.getDescriptionAndPlot(getResources().getBoolean(R.bool.vod_show_only_description)));
		}
        if (item.getActors() != null) {
            setActorsVisibility(View.VISIBLE);
            actorsValue.setText(item.getActors());
        } else {
            setActorsVisibility(View.GONE);
        }
        if (item.getDirector() != null) {
            setDirectorVisibility(View.VISIBLE);
            directorValue.setText(item.getDirector());
        } else {
            setDirectorVisibility(View.GONE);
        }
        if (item.getDuration() != null) {
            duration.setText(item.getDuration().toString(DateFormatHelper.getPeriodShortStringFormatter(context)));
        }
        // Only the first product supplies the price and the rent time. The price stays hidden when
        // there are no products or the layout has no price view.
        if (item.getProducts() == null || item.getProducts().isEmpty() || price == null) {
            setPriceVisibility(View.GONE);
        } else {
            setPriceVisibility(View.VISIBLE);
            Product product = item.getProducts().get(0);
            price.setText(String.format(getString(R.string.general_price), product.getFormattedPrice()));
            rentTimeValue.setText(String.format(getString(R.string.media_rent_time_tag), product.getFormattedDuration(getContext())));
        }
        buyButton.setVisibility(item.hasPurchaseFormLink() ? View.VISIBLE : View.GONE);
		if (item.hasPurchaseFormLink()) {
			Product product = item.getProducts().get(0);
			((TextView)buyButton).setText(product.getProductName(getContext(), R.string.general_rent_vod) + ", " + product.getFormattedPrice());
		}
		btTrailer.setVisibility(item.hasTrailer() ? View.VISIBLE : View.GONE);
		watchButton.setVisibility(item.hasVideo() ? View.VISIBLE : View.GONE);
		btTrailer.setOnClickListener(this);

		TextView purchaseDescription = (TextView) rootView.findViewById(R.id.media_purchase);
		if (purchaseDescription != null) {
			// The purchase text shows when there is no video, and INVISIBLE keeps its space in the
			// layout. LinkMovementMethod makes the links in it clickable.
			purchaseDescription.setVisibility(((VodMedia)mCurrentItem).hasVideo() ? View.INVISIBLE : View.VISIBLE);
			purchaseDescription.setMovementMethod(LinkMovementMethod.getInstance());
		}

		List<String> vodCustomImageKeys = Arrays.asList(getResources().getStringArray(R.array.vod_custom_image_map_keys));
		TypedArray vodCustomImageValues = getResources().obtainTypedArray(R.array.vod_custom_image_map_values);
		/*
		 * Read custom images as defined in the configs and set the single image to the correct image view.
		 * Only the first provider with a configured image is used.
		 */
		if (vodCustomImageKeys.size() == vodCustomImageValues.length()) {
			for (MediaProvider provider : item.getProviders()) {
				String term = provider.getDatalistTerm();
				if (vodCustomImageKeys.contains(term)) {
					vodCustomImage.setVisibility(View.VISIBLE);
					vodCustomImage.setImageResource(vodCustomImageValues.getResourceId(vodCustomImageKeys.indexOf(term), -1));
					break;
				}
			}
		}
		// The TypedArray is recycled after reading, as the Android API requires.
		vodCustomImageValues.recycle();

		// This overrides the watch-button visibility set earlier and hides the button with
		// INVISIBLE, so it keeps its place in the layout.
		watchButton.setVisibility(((VodMedia)mCurrentItem).hasVideo() ? View.VISIBLE : View.INVISIBLE);
		if (backdropView != null) {
			// The backdrop is cleared to transparent when there is no poster link or no backdrop
			// fetcher.
			if (mCurrentItem.getPosterLink() == null || mBackdropImageFetcher == null) {
				backdropView.setImageResource(android.R.color.transparent);
			} else {
				List<ImageMedia> images = ((VodMedia) mCurrentItem).getImages();
				// Prefers a backdrop image, then the last poster image, then the first image
				ImageMedia defaultImage = null;
				ImageMedia backdropImage = null;
				// The first image sets the default, each poster-profile image replaces it, and the
				// first backdrop-profile image ends the loop. For example, [other, poster,
				// backdrop] picks backdrop, [other, poster] picks poster, and [other] picks other.
				// An empty list loads nothing.
				for (ImageMedia image : images) {
					defaultImage = defaultImage == null ? image : defaultImage;
					if (image.getProfileString().equals("http://xrtv.hbx.fi/a/profiles/image/poster/")
							|| image.getProfileString().equals("http://api.hbx.fi/a/xrtv/profiles/image/poster/")) {
						defaultImage = image;
					} else if (image.getProfileString().equals("http://api.hbx.fi/a/xrtv/profiles/image/backdrop/")) {
						backdropImage = image;
						break;
					}
				}
				defaultImage = backdropImage != null ? backdropImage : defaultImage;
				if (defaultImage != null) {
					mBackdropImageFetcher.loadImage(defaultImage.getImageLinkHref(), backdropView);
				}
			}
		}
		return rootView;
	}

	@Override
	public void onDownMotionEvent() {}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		if (backdropView != null) {
			// The backdrop moves half as far as the content, using integer division, so a scrollY
			// of 101 gives 50.
			backdropView.setTranslationY(scrollY / 2);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		setViewData();
	}


	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {}

	@Override
	public void setIsCurrentFragment() {
		// Scroll callbacks are registered only when the container is an ObservableScrollView. The
		// backdrop is then matched to the current scroll position right away.
		if (scrollContainer instanceof ObservableScrollView) {
			((ObservableScrollView) scrollContainer).setScrollViewCallbacks(this);
		}
		if (scrollContainer != null && backdropView != null) {
			backdropView.setTranslationY(scrollContainer.getScrollY() / 2);
		}
	}
}
