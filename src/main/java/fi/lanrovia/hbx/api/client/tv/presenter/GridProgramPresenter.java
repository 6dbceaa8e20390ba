/*
 * Lays out ProgramMedia items with layout_grid_program, showing title, start and stop time and
 * description, and reports clicks to one replaceable listener. A single ViewClickListener is
 * attached to every created view and reads the current OnViewClickedListener at click time. The
 * listener can therefore be set or changed before or after views exist, and a null listener
 * silently drops clicks. Binding fills the holder through setProgram; unbinding leaves the views
 * untouched.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class GridProgramPresenter extends Presenter {
    private static final String TAG = GridProgramPresenter.class.getSimpleName();

    /**
     * One instance is shared by every view this presenter creates. As an inner class, it reads the
     * presenter's listener field at each click.
     */
    private ViewClickListener clickListener = new ViewClickListener();
    private OnViewClickedListener listener;

    public OnViewClickedListener getOnViewClickedListener() {
        return listener;
    }

    /**
     * A null item clears every field and hides the separator; any item that is not ProgramMedia
     * fails the cast.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        ((GridProgramViewHolder) holder).setProgram((ProgramMedia) item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_grid_program, parent, false);
        // Made clickable explicitly so the shared listener fires for this card.
        view.setClickable(true);
        view.setOnClickListener(clickListener);
        return new GridProgramViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) { }

    public void setOnViewClickedListener(OnViewClickedListener viewClickedListener) {
        this.listener = viewClickedListener;
    }

    public static interface OnViewClickedListener {
        public void onClick(View v);
    }

    public static class GridProgramViewHolder extends Presenter.ViewHolder {
        private TextView titleView;
        private TextView startTimeView;
        private View separatorView;
        private TextView stopTimeView;
        private TextView descriptionView;
        /**
         * Built once per holder from DateFormatHelper with the view's context and reused for both
         * times.
         */
        private final DateTimeFormatter timeFormatter;
        private ProgramMedia program;

        public GridProgramViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.program_card_title);
            startTimeView = (TextView) itemView.findViewById(R.id.program_card_time_start);
            separatorView = itemView.findViewById(R.id.program_card_time_separator);
            stopTimeView = (TextView) itemView.findViewById(R.id.program_card_time_stop);
            descriptionView = (TextView) itemView.findViewById(R.id.program_card_description);
            timeFormatter = DateFormatHelper.getTimeFormat(itemView.getContext());
        }

        /**
         * Null text becomes an empty string, so a recycled view never keeps the previous program's
         * value. Returning this allows chained calls.
         */
        private GridProgramViewHolder setText(@NonNull TextView view, @Nullable String text) {
            if (text == null) { text = ""; }
            view.setText(text);
            return this;
        }

        private GridProgramViewHolder setTitle(@Nullable String text) {
            return setText(titleView, text);
        }

        /**
         * A null time prints as an empty string instead of reaching the formatter.
         */
        private String formatTime(@Nullable DateTime time) {
            return time == null ? "" : timeFormatter.print(time);
        }

        private GridProgramViewHolder setDescription(@Nullable String description) {
            return setText(descriptionView, description);
        }

        private GridProgramViewHolder setStartTime(@Nullable DateTime time) {
            return setText(startTimeView, formatTime(time));
        }

        private GridProgramViewHolder setStopTime(@Nullable DateTime time) {
            return setText(stopTimeView, formatTime(time));
        }

        public ProgramMedia getProgram() {
            return program;
        }

        /**
         * A program with a null stop time still shows the separator next to an empty stop field;
         * only a null program hides it. INVISIBLE keeps the separator's space, so the row layout
         * does not shift.
         */
        public GridProgramViewHolder setProgram(@Nullable ProgramMedia program) {
            this.program = program;
            if (program != null) {
                setTitle(program.getTitle());
                setStartTime(program.mStartTime);
                setStopTime(program.mStopTime);
                setDescription(program.getDescription());
                separatorView.setVisibility(View.VISIBLE);
            } else {
                setTitle((String)null);
                setStartTime((DateTime)null);
                setStopTime((DateTime)null);
                setDescription((String)null);
                separatorView.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    final class ViewClickListener implements View.OnClickListener {
        private ViewClickListener() {}

        @Override
        public final void onClick(View view) {
            if (listener != null) {
                listener.onClick(view);
            }
        }
    }
}
