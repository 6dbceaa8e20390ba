/*
 * Builds a 24-row grid for one EPG day, each row being one hour with a vertical column per
 * channel. getView computes the row's hour window, getProgramRow strips the previous program views
 * into two recycle pools, and fillProgramsInRow places each program that starts inside the window
 * into its channel's column, taking views from the pools and inflating more when a pool runs dry.
 * Views for a channel's current program and for other programs use separate layouts and separate
 * pools. setChannelAndDate must run before the adapter is attached to a list, since observer
 * registration and row filling iterate the channel list. Registering an observer subscribes to
 * every channel's program changes, and any change redraws all rows.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class ProgramArrayAdapter extends BaseAdapter implements ChannelMedia.ProgramSetChangedListener, View.OnClickListener {

    /** For setting content and changing view holder states between current program and other programs */
    public static class ProgramViewHolder extends RecyclerView.ViewHolder {
        public TextView tvProgramStart;
        public TextView tvProgramStop;
        public TextView tvProgramTitle;
        public View vFavouriteIndicator;
        public View vRecordingIndicator;
        /**
         * Set once when the view is inflated; getProgramRow uses it to return the view to the
         * matching pool.
         */
        public boolean isCurrent;

        /**
         * Filled by setViewContent or setStickyProgram and read back by bindContent and onClick.
         */
        public String channelId;
        public ProgramMedia program;

        public ProgramViewHolder(View v) {
            super(v);

            tvProgramStart = (TextView) v.findViewById(R.id.program_start);
            tvProgramStop = (TextView) v.findViewById(R.id.program_stop);
            tvProgramTitle = (TextView) v.findViewById(R.id.media_title);
            vFavouriteIndicator = v.findViewById(R.id.favorite_indicator);
            vRecordingIndicator = v.findViewById(R.id.recording_indicator);

            // Focusable for key navigation but not in touch mode, so a tap triggers the click
            // directly instead of first taking focus.
            v.setFocusable(true);
            v.setFocusableInTouchMode(false);
        }

        /**
         * Needs program set, and uses the static formatter that an adapter constructor assigns;
         * stop time and indicators are only written when the layout has those views.
         */
        public void bindContent() {
            tvProgramStart.setText(mDateFormatTime.print(program.mStartTime));

            if(tvProgramStop != null) {
                tvProgramStop.setText(mDateFormatTime.print(program.mStopTime));
            }

            tvProgramTitle.setText(program.getTitle());

            if(vRecordingIndicator != null) {
                // Recording shows only for programs that have started and favourite only for ones
                // that have not: a program starting at 10:00 viewed at 10:30 can show recording
                // but never favourite.
                vRecordingIndicator.setVisibility((program.mStartTime.isBefore(DateTime.now())) ?
                        (program.isRecording() ? View.VISIBLE : View.GONE)
                        : View.GONE);
            }

            if(vFavouriteIndicator!=null) {
                vFavouriteIndicator.setVisibility(program.mStartTime.isAfter(DateTime.now()) ?
                        (program.isFavorite() ? View.VISIBLE : View.GONE)
                        : View.GONE);
            }
        }

        /**
         * Visibility is updated on every call, with INVISIBLE keeping the view's space when there
         * is no program; rebinding happens only when a different program instance is passed.
         */
        public void setStickyProgram(ProgramMedia program) {
            // Update visibility based on whether there is a sticky program
            if(program == null) {
                itemView.setVisibility(View.INVISIBLE);
            }
            else  {
                itemView.setVisibility(View.VISIBLE);
            }

            // Only do the rest if there was a change
            if(this.program == program)
                return;

            this.program = program;

            // In case we were called with a null
            if(this.program != null) {
                bindContent();
            }
        }

    }

    private Context context;

    private DateTime date;

    private LayoutInflater inflater;

    /**
     * channels holds ChannelMedia entries; the two lists are pools of detached program views ready
     * for reuse.
     */
    private List channels;
    private List recycledViews;
    private List recycledCurrentViews;

    /**
     * Set by getView just before fillProgramsInRow reads them.
     */
    private DateTime hourStart;
    private DateTime hourEnd;

    /**
     * Hours added to the start of the day, so the first row begins at 04:00 of the selected date.
     */
    public static final int EPG_TIME_DISPLACEMENT = 4;

    private ProgramOnClickListener clickListener;

    /**
     * Shared by all view holders and reassigned by each adapter constructed.
     */
    public static DateTimeFormatter mDateFormatTime;

    public ProgramArrayAdapter(final Context context) {
        mDateFormatTime = DateFormatHelper.getTimeFormat(context);

        this.inflater = LayoutInflater.from(context);

        this.context = context;
        this.recycledViews = new ArrayList();
        this.recycledCurrentViews = new ArrayList();
        // Clicks are reported only when the context implements ProgramOnClickListener; otherwise
        // onClick does nothing.
        if(context instanceof ProgramOnClickListener) {
            this.clickListener = (ProgramOnClickListener)context;
        }
    }

    /** Populate programs in linear layout for corresponding hour. */
    public int fillProgramsInRow(ViewGroup parent, LinearLayout container) {
        int channelIndex = 0;

        LinearLayout channelContainer;

        final DateTime startTime = this.hourStart;
        final DateTime endTime = this.hourEnd;

        for(Object c : channels) {
            ChannelMedia channelMedia = (ChannelMedia)c;

            // Reuses the column at this channel's index or adds a new one with weight 1;
            // getProgramRow sets the weight sum to the channel count so columns share the width
            // equally.
            if(container.getChildCount() <= channelIndex) {
                LinearLayout.LayoutParams channelContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                channelContainer = new LinearLayout(container.getContext());
                channelContainer.setOrientation(LinearLayout.VERTICAL);
                channelContainer.setLayoutParams(channelContainerParams);
                container.addView(channelContainer);
            }
            else {
                channelContainer = (LinearLayout)container.getChildAt(channelIndex);
            }

            // Iterates a snapshot of the program list, so updates made meanwhile do not disturb
            // the loop; the early break expects programs ordered by start time.
            CopyOnWriteArrayList programs = (CopyOnWriteArrayList)channelMedia.getPrograms();
            for(Object p : programs) {
                ProgramMedia program = (ProgramMedia)p;

                // Break the loop if program start time exceeds the displayed time period.
                if(program.mStartTime.compareTo(endTime) >= 0) {
                    break;
                }

                // Only draw the program which starts within the displayed time period.
                if(program.mStartTime.compareTo(startTime) >= 0) {
                    View programView;
                    // Identity comparison with the channel's current program picks which pool and
                    // layout the view comes from.
                    boolean current = (channelMedia.getCurrentProgram() == program);

                    if (current) {
                        if(this.recycledCurrentViews.isEmpty()) {
                            // The current pool is refilled with one view per channel, while the
                            // ordinary pool is refilled 20 at a time.
                            inflateProgramView(parent, this.recycledCurrentViews, current, this.channels.size());
                        }
                        programView = (View)this.recycledCurrentViews.remove(0);
                    }
                    else {
                        if(this.recycledViews.isEmpty()) {
                            inflateProgramView(parent, this.recycledViews, current, 20);
                        }
                        programView = (View)this.recycledViews.remove(0);
                    }

                    setViewContent(program, channelMedia.getChannelID(), programView);
                    channelContainer.addView(programView);
                }
            }
            channelIndex++;
        }

        return 0;
    }

    @Override
    public int getCount() {
        // One row per hour of the displayed day.
        return 24;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Walks each column from last child to first, returning every program view to the pool its
     * holder's isCurrent names, then empties the column. This must happen before refilling,
     * because a view still attached to a column could not be added to another one.
     */
    public LinearLayout getProgramRow(ViewGroup parent) {
        final LinearLayout container = (LinearLayout)parent.findViewById(R.id.tabloidEpgProgramRow);
        LinearLayout channelContainer;
        for(int i=container.getChildCount() - 1; i>=0; i--) {

            channelContainer = (LinearLayout)container.getChildAt(i);
            for(int j=channelContainer.getChildCount() - 1; j>=0; j--) {
                View programView = channelContainer.getChildAt(j);
                ProgramViewHolder holder = (ProgramViewHolder)programView.getTag();
                if(holder.isCurrent)
                    this.recycledCurrentViews.add(programView);
                else
                    this.recycledViews.add(programView);
            }
            channelContainer.removeAllViews();
        }
        container.setWeightSum(channels.size());
        return container;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if(v == null) {
            v = this.inflater.inflate(R.layout.tabloid_epg_row, parent, false);
        }

        // Example: with date at midnight, row 3 covers 07:00 to 08:00, and row 20 covers 00:00 to
        // 01:00 of the next day.
        this.hourStart = this.getVisibleDateStartCal().plusHours(position);
        this.hourEnd = new DateTime(hourStart);
        this.hourEnd = hourEnd.plusHours(1);

        LinearLayout container = (LinearLayout)v.findViewById(R.id.llEpgRow);
        TextView tvHour = (TextView) v.findViewById(R.id.tvHourGroupText);
        fillProgramsInRow(parent, getProgramRow(container));
        tvHour.setText(mDateFormatTime.print(hourStart));

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /** Get the starting date and time of displayed programs.  */
    public DateTime getVisibleDateStartCal() {
        return new DateTime(this.date).plusHours(EPG_TIME_DISPLACEMENT);
    }

    /**
     * The holder stored as the view tag is what getProgramRow, setViewContent and onClick read
     * back.
     */
    public View inflateProgramView(LayoutInflater inflater, ViewGroup container, boolean current) {
        View view;
        if (current) view = inflater.inflate(R.layout.current_program_ref, container, false);
        else view = inflater.inflate(R.layout.program, container, false);

        view.setTag(new ProgramViewHolder(view));
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Inflates number views into recycleList, each with weight 1 in its column and the title style
     * for current or ordinary programs.
     */
    public void inflateProgramView(ViewGroup parent, List recycleList, boolean current, int number) {
        View programView;
        ProgramViewHolder programViewHolder;

        for(int i=0; i<number; i++) {

            programView = inflateProgramView(this.inflater, parent, current);

            programViewHolder = (ProgramViewHolder)programView.getTag();
            programViewHolder.isCurrent = current;

            ViewGroup.LayoutParams existingParams = programView.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(existingParams);
            params.weight = 1f;
            programView.setLayoutParams(params);

            programViewHolder.tvProgramTitle.setTextAppearance(context, current ? R.style.EPGCurrentProgramTitle : R.style.EPGProgramTitle);

            recycleList.add(programView);
        }
    }

    @Override
    public void onClick(View view) {
        ProgramViewHolder vh = (ProgramViewHolder)view.getTag();
        if(clickListener != null)
            clickListener.onProgramClick(view, vh.program, vh.channelId);
    }

    /**
     * Set displaying layout information according to given program information.
     *
     * @param programInfo
     *            Program information use for filling UI layout.
     */
    public void setViewContent(ProgramMedia programInfo, String channelId, View view) {
        ProgramViewHolder holder = (ProgramViewHolder)view.getTag();
        holder.program = programInfo;
        holder.channelId = channelId;

        holder.bindContent();
    }

    /**
     * A change in any channel's programs redraws all rows.
     */
    @Override
    public void onProgramsUpdated(ChannelMedia channelMedia) {
        this.notifyDataSetChanged();
    }

    /**
     * Subscribes to every channel in the list, so channels must already be set.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        Iterator i = this.channels.iterator();
        while(i.hasNext())
            ((ChannelMedia)i.next()).registerProgramSetChangedListener(this);
    }

    /**
     * Normalises to the start of the day and fetches both that day and the next, because the rows
     * run from 04:00 until 04:00 the following day.
     */
    public void setChannelAndDate(List channels, DateTime date) {
        this.channels = channels;
        this.date = date.withTimeAtStartOfDay();
        EPGService.runFetchByChannelListAndTime(context, this.channels, this.date);
        EPGService.runFetchByChannelListAndTime(context, this.channels, this.date.plusDays(1));
    }

    /**
     * Fetches only when the day actually changes or no date is set yet; a time on the same day is
     * ignored.
     */
    public void setNewDate(DateTime date) {
        DateTime calDate = date.withTimeAtStartOfDay();
        if(this.date == null || this.date.compareTo(calDate) != 0) {
            this.date = calDate;
            EPGService.runFetchByChannelListAndTime(context, this.channels, this.date);
            EPGService.runFetchByChannelListAndTime(context, this.channels, this.date.plusDays(1));
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        Iterator i = this.channels.iterator();
        while(i.hasNext())
            ((ChannelMedia)i.next()).unregisterProgramSetChangedListener(this);
    }

    public interface ProgramOnClickListener {

        public void onProgramClick(View view, ProgramMedia program, String channelId);
    }
}
