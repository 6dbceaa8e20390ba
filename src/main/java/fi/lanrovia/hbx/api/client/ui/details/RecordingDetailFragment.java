/*
 * Shows the details of one recording that it fetches from a HAL resource. onCreate reads the item
 * URI and title from the arguments and builds an image fetcher. onCreateView binds the views and
 * click listeners, and onStart calls init, which runs fetch task 0. onAsyncHALContentTaskDone
 * turns the result into the current item and calls setViewData, which fills in text, the poster
 * and button visibility. setViewData also registers for program-set changes on the recording's
 * channel, and each change re-runs init; onDestroy removes that registration.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.client.util.WebViewHelper;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Metadata detail fragment for recording media.
 */
public class RecordingDetailFragment  extends MediaDetailFragment implements View.OnClickListener, ChannelMedia.ProgramSetChangedListener {

	private static final String TAG = RecordingDetailFragment.class.getSimpleName();
	public static final String ARG_ITEM_TITLE = "content_title";
	/**
	 * The key is the package name plus ".item_uri", so it does not clash with plain keys such as
	 * ARG_ITEM_TITLE.
	 */
	public static final String ARG_ITEM_URI   = RecordingDetailFragment.class.getPackage().getName() + ".item_uri";

	private String                        itemUri;
	private String                        title;
	private TextView                      titleView;
	private View                          descriptionView;
	private TextView                      actorsLabel;
	private TextView                      directorLabel;
	private TextView                      actorsValue;
	private TextView                      directorValue;
	/**
	 * This is the channel found by the recording's channel id in setViewData. It is kept so
	 * onDestroy can unregister the listener, and it stays null when the id is empty or matches no
	 * channel.
	 */
	private ChannelMedia                  channelMedia;
	private int                           thumbnailWidth;
	private int                           thumbnailHeight;
	private ImageFetcher                  imageFetcher;
	private ImageView                     logoView;

	/**
	 * Starts for receiving recording data to view.
	 */
	public void init() {
		// Task id 0 fetches the recording
		AsyncHALContentTask taskRecording = new AsyncHALContentTask(this, 0);
		// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of waiting
		// in the default serial queue.
		taskRecording.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{itemUri});
	}


	@Override
	public void onAsyncHALContentTaskCanceled(int taskId) {
		super.onAsyncHALContentTaskCanceled(taskId);
	}

	/**
	 * When data from server was retrieved and converted to java objects.
	 *
	 * @param taskId   an unique id defining the executed task. This is given to the constructor.
	 * @param hal      root adapter for the returned data.
	 * @param resource Actual data. Might be null in case of erroneous situations.
	 * @return true, when processing result was successful, false otherwise.
	 */
	@Override
	public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter hal, ReadableRepresentation resource) {
		// success stays false on both error branches, and only the branch that handles data sets
		// it to true.
		boolean success = false;
		super.onAsyncHALContentTaskDone(taskId, hal, resource);
		// A 404 with no body for task 0 means the recording no longer exists. The user is told,
		// result code 3 goes back to the calling activity, and the activity closes.
		if (taskId == 0 && resource == null && getLastResponseCodeForTask(taskId) == 404) {
			Toast.makeText(getActivity(), R.string.general_recording_deleted, Toast.LENGTH_LONG).show();
			getActivity().setResult(3);
			getActivity().finish();
		} else if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskId) && resource == null) {
			Toast.makeText(getActivity(), R.string.error_server_no_data, Toast.LENGTH_LONG).show();
		} else {
			switch (taskId) {
				case 0:
					// setViewData casts mCurrentItem to RecordingProgramMedia, so the converted
					// resource has to be that type.
					mCurrentItem = (Media) HalObjectInstantiator.getObjectFromReadableRepresentation(resource);
					setViewData();
					break;
				default:
					break;
			}
			success = true;
		}
		return success;
	}


	@Override
	public void onClick(View v) {
		if (mCurrentItem == null) {
			Log.e(TAG, "Current item is not set");
		}
		switch (v.getId()) {
			case R.id.button_play:
				// Play builds a playback intent for this recording, tagged with the
				// playback-session task id. Every other button id goes to the superclass handler.
				mPlaybackStarter.createPlaybackIntent((RecordingProgramMedia) mCurrentItem, R.id.async_task_create_playback_session);
				break;
			default:
				super.onClick(v);
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment has to be created with an
		// arguments bundle.
		if (getArguments().containsKey(ARG_ITEM_URI)) {
			itemUri = getArguments().getString(ARG_ITEM_URI);
		}

		if (getArguments().containsKey(ARG_ITEM_TITLE)) {
			title = getArguments().getString(ARG_ITEM_TITLE);
		}
		try {
			// The cast makes sure the host activity implements MediaControlsHandler; if it fails,
			// the exception is rethrown with a clearer message.
			mMediaControlsHandler = (MediaControlsHandler) getActivity();
		} catch (ClassCastException cce) {
			throw new ClassCastException("Activity must implement MediaDetailControlsCallbacks.");
		}
		// The thumbnail size comes from dimension resources in pixels, and the image fetcher is
		// sized to match.
		thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width);
		thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height);
		imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), thumbnailWidth, thumbnailHeight);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_recording_detail);

		titleView = (TextView) mFragment.findViewById(R.id.media_title);
		// The title from the arguments shows at once; setViewData replaces it with the item's name
		// after the fetch.
		titleView.setText(title);
		descriptionView = mFragment.findViewById(R.id.media_description);
		// The layout can make the description a TextView or a WebView. A TextView gets placeholder
		// text, and a WebView gets a transparent background.
		if (descriptionView instanceof TextView) {
			((TextView) descriptionView).setText(getString(R.string.empty_text));
		} else if (descriptionView instanceof WebView) {
			WebViewHelper.setWebViewBackgroundTransparent((WebView) descriptionView, getActivity());
		}

		actorsLabel = (TextView) mFragment.findViewById(R.id.media_actors);
		// The actor and director labels stay hidden until setViewData knows whether those values
		// exist.
		actorsLabel.setVisibility(View.GONE);
		actorsValue = (TextView) mFragment.findViewById(R.id.media_actors_value);
		directorLabel = (TextView) mFragment.findViewById(R.id.media_director);
		directorLabel.setVisibility(View.GONE);
		directorValue = (TextView) mFragment.findViewById(R.id.media_director_value);
		// Not every layout has every button. Missing ones come back null and are skipped.
		int[] buttonIds = {R.id.button_delete, R.id.button_delete_favorite, R.id.button_delete_subscription, R.id.button_play, R.id.button_record};
		for (int button_id : buttonIds) {
			View v = mFragment.findViewById(button_id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		logoView = (ImageView) mFragment.findViewById(R.id.logo);
		return mFragment;
	}


	@Override
	public void onDestroy() {
		if (channelMedia != null) {
			// Unregistering stops the channel from calling onProgramsUpdated on a destroyed
			// fragment.
			channelMedia.unregisterProgramSetChangedListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onProgramsUpdated(ChannelMedia channelMedia) {
		// A change to the channel's programs fetches the recording again, and setViewData then
		// runs again.
		init();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fetch runs on every start, so the data refreshes each time the fragment becomes
		// visible again, but only when a URI was passed in.
		if (itemUri != null) {
			init();
		}
	}

	/**
	 * Fills data for view components from currently selected item.
	 */
	@Override
	protected void setViewData() {
		super.setViewData();
		titleView.setText(((RecordingProgramMedia)mCurrentItem).getName());
		if (descriptionView instanceof WebView) {
			((RecordingProgramMedia) mCurrentItem).getDescription();
			// The description is placed in the WebView through the description_layout string
			// resource.
			WebViewHelper.setWebViewContent((WebView) descriptionView, getContext(), R.string.description_layout, ((RecordingProgramMedia) mCurrentItem).getDescription());
		} else {
			// A boolean resource chooses whether the TextView description is parsed as HTML or
			// shown as plain text.
			if (getResources().getBoolean(R.bool.uses_html_descriptions)) {
				((TextView) descriptionView).setText(Html.fromHtml(((RecordingProgramMedia) mCurrentItem).getDescription()));
			} else {
				((TextView) descriptionView).setText(((RecordingProgramMedia) mCurrentItem).getDescription());
			}
		}
		// Each label has the same visibility as its value, so neither shows without the other.
		actorsLabel.setVisibility(((RecordingProgramMedia)mCurrentItem).hasActors() ? View.VISIBLE : View.GONE);
		actorsValue.setVisibility(((RecordingProgramMedia)mCurrentItem).hasActors() ? View.VISIBLE : View.GONE);
		actorsValue.setText(((RecordingProgramMedia)mCurrentItem).getActors());
		directorLabel.setVisibility(((RecordingProgramMedia)mCurrentItem).hasDirector() ? View.VISIBLE : View.GONE);
		directorValue.setVisibility(((RecordingProgramMedia)mCurrentItem).hasDirector() ? View.VISIBLE : View.GONE);
		directorValue.setText(((RecordingProgramMedia)mCurrentItem).getDirector());
		if (logoView != null) {
			// The poster loads only when the layout has a logo view and the item has a poster
			// link.
			if (((RecordingProgramMedia)mCurrentItem).getPosterLink() != null) {
				imageFetcher.loadImage(((RecordingProgramMedia)mCurrentItem).getPosterLink().getHref(), logoView);
			}
		}
		// Channel actions
		View actionAddChannel = mFragment.findViewById(R.id.button_add_channel);
		View actionWatch = mFragment.findViewById(R.id.button_watch);
		String channelIdString = ((RecordingProgramMedia)mCurrentItem).getChannelId();
		if (!Strings.isNullOrEmpty(channelIdString)) {
			channelMedia = ChannelMediaHolder.getInstance().getChannelById(channelIdString);
			if (channelMedia != null) {
				channelMedia.registerProgramSetChangedListener(this);
			}
		}
		// Both channel buttons start hidden, and each channel with the same channel id can only
		// make one of them visible. For example, a channel with a playback link shows Watch, and a
		// channel with only a playback URI shows Watch while now falls between the recording's
		// start and stop times. Any other channel shows Add channel. No pass hides a button again,
		// so with several channels both buttons can end up visible.
		if (actionAddChannel != null && channelMedia != null) {
			List channels = ChannelMediaHolder.getInstance().getChannelsByChannelId(channelMedia.getChannelID());
			actionAddChannel.setVisibility(View.GONE);
			actionWatch.setVisibility(View.GONE);
			DateTime now = new DateTime();
			for (ChannelMedia channel : (List<ChannelMedia>) channels) {
				if (channel.hasPlaybackLink()) {
					actionWatch.setVisibility(View.VISIBLE);
				} else {
					if (channel.hasPlaybackUri() && ((RecordingProgramMedia) mCurrentItem).mStartTime.isBefore(now) && ((RecordingProgramMedia) mCurrentItem).mStopTime.isAfter(now)) {
						actionWatch.setVisibility(View.VISIBLE);
					} else {
						actionAddChannel.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// Watch recording
		View buttonRecording = mFragment.findViewById(R.id.button_watch_recording);
		if (buttonRecording != null) {
			int visibility;
			if (mCurrentItem instanceof RecordingProgramMedia) {
				// For a recording, the Watch recording button shows only when the item has a
				// playback link.
				if (((RecordingProgramMedia)mCurrentItem).hasPlaybackLink()) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
			} else {
				if (((RecordingProgramMedia) mCurrentItem).mStartTime.isBefore(DateTime.now())) {
					if (((RecordingProgramMedia) mCurrentItem).hasRecordingLink()) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.GONE;
					}
				} else {
					visibility = View.GONE;
				}
			}
			buttonRecording.setVisibility(visibility);
		}
	}
}
