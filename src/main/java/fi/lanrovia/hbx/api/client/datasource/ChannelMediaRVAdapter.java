/*
 * RecyclerView adapter that shows channel cards for the ChannelMediaHolder list, filtered by a
 * predicate. Each card shows the logo, current program, next program and a progress bar. The list
 * is fetched again on every channel-set change while the adapter is attached to a RecyclerView.
 * Each holder attached to the window goes into a concurrent set and subscribes to its channel's
 * program changes. Each attach also makes sure a 5-second Timer is running, and that Timer posts
 * timerRunnable to the Handler so every attached holder is refreshed through updateHolder. Detach
 * and recycle remove the holder, and the timer stops once the set is empty. Clicks can optionally
 * move a single highlighted selection.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBinding;
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class ChannelMediaRVAdapter extends RecyclerView.Adapter
    implements View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener, ChannelMedia.ProgramSetChangedListener {

	private static String logTag = ChannelMediaRVAdapter.class.getSimpleName();
	private LayoutInflater inflater;
  private int layoutResId;
	private Context context;
  private List channelMediaList;
	private Predicate filter;
	private ImageFetcher imageFetcher;
  private View.OnClickListener clickListener;
  /**
   * Compared by reference in onBindViewHolder and looked up with indexOf, so it must be the same
   * instance as the one in channelMediaList.
   */
  private ChannelMedia selectedChannel;
  private boolean highlightSelection = false;
  private DateTimeFormatter timeFormatter;

  /**
   * Null means no timer is running. startSecTimer and stopSecTimer use this null check to start at
   * most one Timer.
   */
  private Timer secTimer;
  private TimerTask secTimerTask;
  /**
   * Bound to the looper of the thread that constructs the adapter. timerRunnable, and with it
   * every updateHolder call from the timer, runs on that thread.
   */
  private Handler handler = new Handler();

  /**
   * Holders currently attached to the window. It is a concurrent set because timerRunnable
   * iterates it while attach and detach callbacks change it.
   */
  private Set attachedHolders = Sets.newConcurrentHashSet();

  public ChannelMediaRVAdapter(Context context, int layoutResId, ImageFetcher imageFetcher, Predicate filter) {
    this.inflater = LayoutInflater.from(context);
    this.layoutResId = layoutResId;
		this.context = context;
    this.imageFetcher = imageFetcher;
    this.filter = filter;
    this.channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList(filter);
    this.timeFormatter = DateFormatHelper.getTimeFormat(context);

		// Stable ids depend on getItemId returning the same value for the same channel across list
		// refreshes. The channel's href provides that.
		setHasStableIds(true);
	}

	/**
	 * Undoes the registration made in onViewAttachedToWindow. It is reached from both detach and
	 * recycle, so it must tolerate a holder that was already removed from the set.
	 */
	private void releaseHolder(RecyclerView.ViewHolder holder) {
		ChannelViewHolder viewHolder = (ChannelViewHolder)holder;
    attachedHolders.remove(viewHolder);
		viewHolder.channelMedia.unregisterProgramSetChangedListener(this);
	}

	@Override
	public int getItemCount() {
		return channelMediaList.size();
	}

	@Override
	public long getItemId(int position) {
		ChannelMedia item = (ChannelMedia)channelMediaList.get(position);
		String link = item.getResourceHref();
		// The id is the String hash of the channel's resource href. The same channel therefore
		// keeps its id even when it moves to another position after a refresh.
		long id = link.hashCode();
		return id;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Channel-set updates are received only between attach to and detach from a RecyclerView.
		ChannelMediaHolder.getInstance().registerChannelSetChangedListener(ChannelMediaRVAdapter.this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ChannelViewHolder viewHolder = (ChannelViewHolder)holder;
    ChannelMedia item = (ChannelMedia)channelMediaList.get(position);
    // The selection flag is written on every bind, so a recycled view never keeps an earlier
    // selection.
    if (highlightSelection && (item == selectedChannel) && (channelMediaList.size() > holder.getAdapterPosition())) {
      holder.itemView.setSelected(true);
    } else {
      holder.itemView.setSelected(false);
    }
		// Full rebinding, including the logo load, happens only when the holder gets a different
		// ChannelMedia instance. A notifyItemChanged for the same channel only updates the
		// selection state here. Program text comes from updateHolder.
		if (viewHolder.channelMedia != item) {
			viewHolder.channelMedia = item;
			viewHolder.binding.setChannel(viewHolder.channelMedia);
			viewHolder.binding.setIndex(position);
			// gestureListener exists only when onCreateViewHolder saw the same flag as true. Both
			// places read the same boolean resource, so the two checks agree.
			if (context.getResources().getBoolean(R.bool.enable_push_gesture)) {
				((ChannelViewHolder) holder).gestureListener.setMediaItem(viewHolder.channelMedia);
			}
			if (((ChannelViewHolder) holder).logo != null) {
				String uri = item.getChannelLogoLargeUri();
				if (uri != null) {
					imageFetcher.loadImage(uri, ((ChannelViewHolder) holder).logo, false);
				} else {
					((ChannelViewHolder) holder).logo.setImageResource(android.R.color.transparent);
				}
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		// RecyclerView's default payload handling forwards to the two-argument onBindViewHolder,
		// so payloads are ignored.
		super.onBindViewHolder(holder, position, payloads);
	}

	@Override
	public void onChannelsUpdated() {
		// Fetches the list again with the same predicate. The full refresh is needed because
		// positions may have shifted.
		channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList(filter);
    notifyDataSetChanged();
	}

  @Override
  public void onClick(View v) {
    // The holder was stored as the item view's tag in onCreateViewHolder.
    ChannelViewHolder holder = (ChannelViewHolder)v.getTag();
    int position = holder.getAdapterPosition();
    // NO_POSITION occurs while the item is being removed or before layout has placed it. Selection
    // is skipped in that case, but the outer listener is still called.
    if (highlightSelection && (position != RecyclerView.NO_POSITION) && (channelMediaList.size() > position) ) {
      ChannelMedia media = (ChannelMedia)channelMediaList.get(position);
      if (selectedChannel != null) {
        notifyItemChanged(channelMediaList.indexOf(selectedChannel));
      }
      selectedChannel = media;
      notifyItemChanged(position);

    }
    // Called for every click, with or without highlighting. setOnClickListener must be called
    // before the first click.
    clickListener.onClick(v);
  }

  @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(layoutResId, parent, false);
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    int width = context.getResources().getDimensionPixelSize(R.dimen.channel_wide_default_width);
    // A configured width of 0 or less makes the card fill the parent's width.
    lp.width = (width > 0) ? width : RecyclerView.LayoutParams.MATCH_PARENT;
    view.setLayoutParams(lp);
    ChannelViewHolder holder = new ChannelViewHolder(view, context);
    holder.binding.setDatetimePrinter(timeFormatter);
    view.setTag(holder);
		if (context.getResources().getBoolean(R.bool.enable_push_gesture)) {
			holder.gestureListener = new PushGestureListener(context, holder.itemView, null);
			holder.itemView.setOnLongClickListener(holder.gestureListener);
		}
    view.setOnClickListener(this);
    return holder;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(ChannelMediaRVAdapter.this);
    // Stops the timer when the adapter leaves its RecyclerView, even if holders are still in the
    // attached set.
    stopSecTimer();
  }

  @Override
	public void onProgramsDeleted() {
		notifyDataSetChanged();
	}

	@Override
	public void onProgramsUpdated() {
		notifyDataSetChanged();
	}

	/**
	 * Refreshes only that channel's row. The row is found by instance in the current list.
	 */
	@Override
	public void onProgramsUpdated(ChannelMedia channelMedia) {
		notifyItemChanged(channelMediaList.indexOf(channelMedia));
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
    ChannelViewHolder viewHolder = (ChannelViewHolder)holder;
    attachedHolders.add(viewHolder);
		// The program listener is kept only while the holder is attached. updateHolder runs at
		// once so the card is current before the first timer tick. startSecTimer does nothing if
		// the timer is already running.
		viewHolder.channelMedia.registerProgramSetChangedListener(this);
		updateHolder(viewHolder);
		Log.v(logTag, "Channel attached" + viewHolder.channelMedia.getName());
    startSecTimer();
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Detach and recycle both release, so a holder that is recycled without a detach callback
		// still unsubscribes.
		releaseHolder(holder);
		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		releaseHolder(holder);
		super.onViewRecycled(holder);
	}

  public void setEnableHighlightSelection(boolean enable) {
    this.highlightSelection = enable;
  }

	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

  public void setSelectedChannel(ChannelMedia selectedChannel) {
    // Refreshes the old row first, then stores the new channel and refreshes its row. Both rows
    // then get their selection state bound again.
    notifyItemChanged(channelMediaList.indexOf(this.selectedChannel));
    this.selectedChannel = selectedChannel;
    notifyItemChanged(channelMediaList.indexOf(this.selectedChannel));
  }

  // Refreshes all attached holders on the main thread; stops the timer once none are attached
  private final Runnable timerRunnable = new Runnable() {
    @Override
    public void run() {
      for (ChannelViewHolder viewHolder : (Set<ChannelViewHolder>)attachedHolders) {
        updateHolder(viewHolder);
      }
      // The timer stops once no holder is attached. The next attach starts a new one.
      if (attachedHolders.size() == 0) {
        stopSecTimer();
      }
    }
  };

  public void startSecTimer() {
    if (secTimer == null) {
      // Posts one refresh at once, in addition to the Timer's first run at delay 0. The Timer then
      // posts a refresh every 5000 ms. The Timer runs on its own thread, and handler.post moves
      // the UI work back to the handler's thread.
      handler.post(timerRunnable);
      secTimerTask = new TimerTask() {
        @Override
        public void run() {
          handler.post(timerRunnable);
        }
      };
      secTimer = new Timer();
      secTimer.schedule(secTimerTask, 0, 5000);
    }
  }

  public void stopSecTimer() {
    if (secTimer != null) {
      // A cancelled java.util.Timer cannot be scheduled again, so the field is set to null and
      // startSecTimer creates a new one.
      secTimer.cancel();
      secTimer.purge();
      secTimer = null;
    }
  }

  /**
   * Compares the channel's current and next programs with the values in the binding and pushes
   * only the ones that changed. It also triggers EPG fetches for missing data and sets the
   * progress bar from the clock.
   */
  private void updateHolder(ChannelViewHolder viewHolder) {
    ChannelMedia media = viewHolder.channelMedia;
    ProgramMedia currentProgram = media.getCurrentProgram();
    ProgramMedia binderProgram = viewHolder.binding.getCurrentProgram();
    // With no current program, a fetch of the channel's programs from now is requested, and the
    // start/stop times are hidden until a program arrives.
    if (currentProgram == null) {
      Log.v(logTag, "Fetching next program for channel:" + media);
      EPGService.runFetchProgramsNowByChannelListData(context, Collections.singletonList(media));
      if (viewHolder.startStopContainer != null) {
        viewHolder.startStopContainer.setVisibility(View.INVISIBLE);
      }
    }
    if (!Objects.equal(currentProgram, binderProgram)) {
      Log.v(logTag, "Current program has changed, old:" + currentProgram + ", new: " + binderProgram);
      viewHolder.binding.setCurrentProgram(currentProgram);
      if (currentProgram != null) {
        if (viewHolder.startStopContainer != null) {
          viewHolder.startStopContainer.setVisibility(View.VISIBLE);
        }
      }
    }
    if ((viewHolder.nextProgramView != null)) {
      ProgramMedia nextProgram = media.getNextProgram();
      ProgramMedia binderNextProgram = viewHolder.binding.getNextProgram();
      // Asks for programs starting one minute after the current one ends. For a program ending at
      // 21:00, the fetch starts at 21:01.
      if (nextProgram == null && currentProgram != null && currentProgram.mStopTime != null) {
        Log.v(logTag, "Fetching next program for channel:" + media);
        EPGService.runFetchProgramsNowByChannelListData(context, Collections.singletonList(media), currentProgram.mStopTime.plusMinutes(1));
      }
      if (!Objects.equal(nextProgram, binderNextProgram)) {
        Log.v(logTag, "Next program has changed");
        viewHolder.binding.setNextProgram(nextProgram);
      }
    }
    ProgramMedia program = viewHolder.channelMedia.getCurrentProgram();
    DateTime now = DateTime.now();
    if (viewHolder.progressBar != null) {
        if (program == null || program.mStopTime == null) {
          viewHolder.progressBar.setProgress(0);
        } else {
          // Progress is the time elapsed since the start, and the maximum is the program length,
          // both in milliseconds. For example, a program from 20:00 to 21:00 viewed at 20:15 gets
          // max 3,600,000 and progress 900,000, which is a quarter full.
          int progress = (int)now.minus(program.mStartTime.getMillis()).getMillis();
          viewHolder.progressBar.setMax((int) (program.mStopTime.getMillis() - program.mStartTime.getMillis()));
          viewHolder.progressBar.setProgress(progress);
        }
    }
  }

	/**
	 * Child views are looked up once per holder. Views missing from the inflated layout stay null,
	 * which is why the adapter checks logo, progressBar, startStopContainer and nextProgramView
	 * for null before use.
	 */
	public static class ChannelViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Set on the first bind. Attach and release use it, so a holder must have been bound
		 * before it is attached.
		 */
		public ChannelMedia channelMedia;
    public ChannelItemTopPosterBinding binding;
		TextView description;
		ImageView logo;
		TextView stopTime;
    ProgressBar progressBar;
		PushGestureListener gestureListener;
    View startStopContainer;
    TextView nextProgramView;

    public ChannelViewHolder(View view, Context context) {
			super(view);
      binding = ChannelItemTopPosterBinding.bind(view);
      binding.setContext(context);
			description = (TextView) view.findViewById(R.id.channel_description);
			logo = (ImageView) view.findViewById(R.id.logo);
			stopTime = (TextView) view.findViewById(R.id.program_stop);
      progressBar = (ProgressBar) view.findViewById(R.id.program_progress_bar);
      startStopContainer = (View) view.findViewById(R.id.ll_start_stop_container);
      nextProgramView = (TextView) view.findViewById(R.id.channel_program_next);
    }
	}
}
