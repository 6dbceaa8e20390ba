/*
 * Adds up seek steps into a signed offset in milliseconds and shows it as text such as
 * "+00:04:30". When the overlay times out, the total goes to every listener and is reset to zero.
 * Each of the four seek methods changes the offset by a fixed step and calls tickle. onCreate must
 * run before a listener is added, and onCreateView must run before any seek call.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.R;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class SeekHandlerFragment extends AbstractOSDFragment {

    public interface Listener {

        void onSeek(int offset);

    }

    /**
     * A null listener makes Preconditions.checkNotNull throw. Returns false if the listener was
     * already registered.
     */
    public boolean addListener(Listener listener) {
        return listeners.add(Preconditions.checkNotNull(listener));
    }

    @Override
    protected Animation getEntranceAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    @Override
    protected Animation getExitAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    protected long getTimeout() {
        return 1000L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listeners = new HashSet<>();
    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_osd, container, false);
        offsetText = (TextView) view.findViewById(R.id.text_field);
        return view;
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        // A zero total sends nothing. The offset is reset after notifying, but the shown text
        // stays until the next seek call.
        if (seekOffset != 0) {
            final int offset = seekOffset;
            for (Listener listener : listeners) {
                listener.onSeek(offset);
            }
            seekOffset = 0;
        }
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(Preconditions.checkNotNull(listener));
    }

    /**
     * Prints hours, minutes and seconds with at least two digits each, zero fields included, so
     * 90000 ms prints as "00:01:30".
     */
    private static final PeriodFormatter periodFormatter= new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSeconds()
            .toFormatter();

    /**
     * Step sizes in milliseconds are 5 minutes back, 15 seconds back, 5 minutes forward and 30
     * seconds forward.
     */
    public synchronized void seekBackwardPrimary() {
        adjustSeekOffset(- 5 * 60 * 1000);
    }

    public synchronized void seekBackwardSecondary() {
        adjustSeekOffset(- 15 * 1000);
    }

    public synchronized void seekForwardPrimary() {
        adjustSeekOffset(5 * 60 * 1000);
    }

    public synchronized void seekForwardSecondary() {
        adjustSeekOffset(30 * 1000);
    }

    /**
     * The sign is split off so the formatter always gets a positive duration. One primary forward
     * step and two secondary backward steps give 300000 - 30000 = 270000, shown as "+00:04:30". A
     * single primary backward step shows "-00:05:00", and a zero total shows "+00:00:00".
     */
    private void adjustSeekOffset(int adjustment) {
        seekOffset += adjustment;
        final int sign = seekOffset < 0 ? -1 : 1;
        final Duration duration = Duration.millis(sign * seekOffset);
        String text = seekOffset >= 0 ? "+" : "-";
        text = text + periodFormatter.print(duration.toPeriod());
        offsetText.setText(text);
        tickle();
    }

    private static final String logTag = SeekHandlerFragment.class.getSimpleName();

    private Set<Listener> listeners;
    private int seekOffset = 0;
    private TextView offsetText;

}
