/*
 * A dialog-styled activity where the user picks a day in a CalendarView. The chosen day goes back
 * as start-of-day epoch millis under ARG_ITEM_SELECTED_DATE with RESULT_OK. The selectable range
 * comes from the EPG bounds in ChannelMediaHolder and is recomputed whenever the program set
 * changes while the window is attached. Cancel, or a tap outside, finishes without a result; Now
 * returns today; Go returns the current selection.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CalendarView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import java.util.Date;

import org.joda.time.DateTime;

public class DatePickerActivityDialog extends Activity implements View.OnClickListener,
                                                                 CalendarView.OnDateChangeListener,
																 ChannelMediaHolder.ProgramSetChangedListener
{
    /**
     * The same key carries the initial day in the starting intent and the chosen day in the
     * result.
     */
    public static final String ARG_ITEM_SELECTED_DATE = "date_time";   //epoch in millis
    public static final String TAG = DatePickerActivityDialog.class.getSimpleName();

    private CalendarView datePicker;
    private View goButton;
    private View cancelButton;
    private View nowButton;
    /**
     * Kept at midnight: onCreate truncates it, and onSelectedDayChange changes only the date part.
     */
    private DateTime selectedDate;

    /**
     * Requires selectedDate to be set, which onCreate does before any button can be clicked.
     */
    private void finishWithSelectedDate() {
        Intent data = new Intent();
        data.putExtra(ARG_ITEM_SELECTED_DATE, selectedDate.getMillis());
        setResult(Activity.RESULT_OK, data);

        finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                // No result is set, so the caller receives RESULT_CANCELED.
                finish();
                break;
            case R.id.bt_now:
                selectedDate = DateTime.now().withTimeAtStartOfDay();
                // If the calendar rejects today's date, the exception is swallowed and finally
                // still returns today.
                try {
                    datePicker.setDate(new Date().getTime());
                } catch (IllegalArgumentException e) {
                } finally {
                    finishWithSelectedDate();
                }
                break;
            case R.id.bt_go:
                finishWithSelectedDate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A tap outside the dialog finishes it like Cancel, with no result.
        setFinishOnTouchOutside(true);

        setContentView(R.layout.activity_date_picker);

        getWindow().getAttributes().gravity = Gravity.TOP | Gravity.END;

        // This default of today is used when the intent carries no date.
        selectedDate = DateTime.now().withTimeAtStartOfDay();

        // Setup date picker.
        datePicker = (CalendarView) findViewById(R.id.datePicker);
        datePicker.setOnDateChangeListener(this);

        // Setup buttons and link listeners.
        cancelButton = findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);

        goButton = findViewById(R.id.bt_go);
        goButton.setOnClickListener(this);

        nowButton = findViewById(R.id.bt_now);
        nowButton.setOnClickListener(this);

        // The min and max dates are applied before the intent's date is set, so that date is
        // checked against the EPG range.
        onProgramsUpdated();

        // Opens on the date the caller sent (the day it shows), else today.
        selectedDate = new DateTime(getIntent().getLongExtra(ARG_ITEM_SELECTED_DATE, selectedDate.getMillis())).withTimeAtStartOfDay();
        datePicker.setDate(selectedDate.getMillis());

        datePicker.setOnDateChangeListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
    }

    @Override
    public void onProgramsDeleted() {
        onProgramsUpdated();
    }

    @Override
    public void onProgramsUpdated() {
        // The upper bound is at least 14 days ahead and grows to the latest available EPG time. If
        // the EPG reaches 20 days ahead, the bound is 20 days; if it reaches only 10, it stays at
        // 14.
        DateTime maxDate = new DateTime().plusDays(14);

        if(maxDate.isBefore(ChannelMediaHolder.getInstance().getMaxAvailEpg())) {
			maxDate = new DateTime(ChannelMediaHolder.getInstance().getMaxAvailEpg());
        }

        // A positive num_retv_days sets the lower bound to midnight that many days back; for
        // example, 7 allows a week of past days. Otherwise the earliest available EPG time is the
        // lower bound.
        if (getResources().getInteger(R.integer.num_retv_days) > 0) {
            DateTime minDate = DateTime.now().minusDays(getResources().getInteger(R.integer.num_retv_days)).withTimeAtStartOfDay();
            datePicker.setMinDate(minDate.getMillis());
        } else {
            datePicker.setMinDate(ChannelMediaHolder.getInstance().getMinAvailEpg().getMillis());
        }

        datePicker.setMaxDate(maxDate.getMillis());
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        // CalendarView months start at 0 and Joda months at 1, so month 0 becomes January (1).
        selectedDate = selectedDate.withDate(year, month + 1, dayOfMonth);
    }

    public interface DatePickerCallbacks {
        public void onDateSelected();
	}
}
