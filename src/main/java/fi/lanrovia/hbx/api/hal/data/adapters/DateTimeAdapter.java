/*
 * RecyclerView adapter that shows Joda DateTime values as single text rows. A row for today shows
 * the localized "today" string; any other day shows the weekday name above the day and short
 * month. Clicking a row reports its DateTime to an OnDateClickListener, then moves the single
 * selection highlight and redraws all rows.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.lanrovia.kled.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * This recycler view adapter is meant for showing a list of days.
 * It's a simple textview list
 */
public class DateTimeAdapter extends RecyclerView.Adapter<DateTimeAdapter.ViewHolder> implements View.OnClickListener {
    private Context context;
    private List dates;
    private DateTimeFormatter dateFormatter;
    private DateTime today;
    private DateTimeFormatter dayOfWeekFormatter;
    private int layoutId;
    /**
     * Starts at 0, so the first row is highlighted before any click.
     */
    private int selectedPosition;
    private OnDateClickListener listener;

    // ViewHolder for date textview
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        DateTime dateTime;

        public ViewHolder(View itemView) {
            super(itemView);
            // The root of layoutId must be a TextView, or this cast throws ClassCastException.
            textView = (TextView) itemView;
        }
    }

    public interface OnDateClickListener {
        public void onDateClick(DateTime date);
    }

    public DateTimeAdapter(Context context, @NonNull List dates, DateTimeFormatter dateFormatter, int id) {
        this.context = context;
        this.dateFormatter = dateFormatter;
        this.dates = dates;
        layoutId = id;

        // Today's midnight is fixed when the adapter is built, so the "today" label does not move
        // if the adapter outlives that day.
        today = new DateTime().withTimeAtStartOfDay();

        dayOfWeekFormatter = new DateTimeFormatterBuilder()
                .appendDayOfWeekText()
                .toFormatter();

        // Prints the day of month with at least one digit, a space, then the short month text; in
        // an English locale, 5 March prints as "5 Mar".
        this.dateFormatter = new DateTimeFormatterBuilder()
                .appendDayOfMonth(1)
                .appendLiteral(' ')
                .appendMonthOfYearShortText()
                .toFormatter();
    }

    public void setOnDateClickListener(OnDateClickListener l) {
        listener = l;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.dateTime = (DateTime) dates.get(position);
        // compareTo compares instants, so a row matches only when its own midnight is the same
        // instant as today's default-zone midnight.
        if (holder.dateTime.withTimeAtStartOfDay().compareTo(today) == 0)
            holder.textView.setText(context.getString(R.string.generic_today));
        else {
            // "\r\n" puts the weekday on the first line and the date on the second, for example
            // "Monday" above "5 Mar".
            holder.textView.setText(dayOfWeekFormatter.print(holder.dateTime) + "\r\n" +
                    dateFormatter.print(holder.dateTime));
        }
        holder.textView.setSelected(position == selectedPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(this);
        v.setTag(holder);
        return holder;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // setOnDateClickListener must be called before any click, because the listener is called
        // without a null check and before the selection changes.
        listener.onDateClick(holder.dateTime);
        selectedPosition = holder.getAdapterPosition();
        v.setSelected(true);
        // Every row is rebound so the previously selected row loses its highlight. If
        // getAdapterPosition returned -1, no row ends up highlighted.
        notifyDataSetChanged();
    }
}
