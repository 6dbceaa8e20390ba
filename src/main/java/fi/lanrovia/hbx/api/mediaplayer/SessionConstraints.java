/*
 * Holds the playback-session rules a server sends as HAL: whether skipping forward is allowed, the
 * session start and end, a resume position, and forms for bookmarking, expiring and extending the
 * session. populateSessionConstraints flattens a representation into a Bundle, and initFromBundle
 * or setSessionConstraintBundle loads that Bundle into the fields. The player reports progress
 * through setPosition and setMediaDuration, and getSeekLimits turns those values into a seek
 * range. checkSessionEnd posts the extend form when the session is near its end and reloads the
 * fields from the reply.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.app.Activity;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.SessionForm;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.mediaplayer.datastructures.SeekLimits;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

/*
 * Class to parse and use session constraints descriptors from JSON
 */

public class SessionConstraints
{
    public static final String HAL_KEY_CONSTRAINTS = "constraints";

    public static final String           TAG = SessionConstraints.class.getSimpleName();

    private boolean                      skipForwardAllowed;
    private boolean                      timeshifting;
    /**
     * Epoch milliseconds parsed from the "start" and "end" string values; only endTime is read,
     * when checkSessionEnd compares it with the current time.
     */
    private long                         startTime;
    private long                         endTime;
    /**
     * Playback position in milliseconds, seeded from the bundle's resume point and then updated by
     * setPosition.
     */
    private int                          position;
    /**
     * Highest position seen by setPosition; initFromBundle leaves it alone, and only clearSession
     * resets it.
     */
    private int                          furthestPosition;
    /**
     * Milliseconds; 0 means unknown, which switches checkSessionEnd to a fixed extension and
     * leaves getSeekLimits with a maximum of 0.
     */
    private int                          mediaDuration;
    private SessionForm                  bookmarkForm;
    private SessionForm                  sessionExpireForm;
    private SessionForm                  sessionExtendForm;

    //-------------------------------------------------------------------------

    private static void putSessionData(Bundle bundle, Map<String, Object> map)
    {
        // Only String and Boolean values are copied, so numbers, lists and nulls are dropped; a
        // numeric "end" is therefore absent and initFromBundle reads it as "0".
        for(Map.Entry<String, Object> entry : map.entrySet())
        {
            Object o = entry.getValue();

            if(o instanceof String)
            {
                bundle.putString((String) entry.getKey(), (String) o);
            }
            else if(o instanceof Boolean)
            {
                bundle.putBoolean((String) entry.getKey(), (Boolean) o);
            }
            else if(o instanceof Map)
            {
                // Entries of a nested map are written at the top level, so a nested key overwrites
                // an earlier key with the same name.
                putSessionData(bundle, (Map<String, Object>) o);
            }
        }
    }

    //-------------------------------------------------------------------------

    public static Bundle populateSessionConstraints(ReadableRepresentation rr)
    {
        // A null representation yields an empty bundle.
        Bundle bundle = new Bundle();

        if(rr != null)
        {
            Collection<Map.Entry<String, ReadableRepresentation>> resources = rr.getResources();
            for (Map.Entry<String, ReadableRepresentation> entry : resources)
            {
                // Each embedded resource becomes a SessionForm stored under its rel, which is how
                // keys such as "xrtv:extend-form" reach initFromBundle.
                bundle.putSerializable(entry.getKey(), new SessionForm(entry.getValue()));
            }
        }
        // Properties are added after the forms, so a property with the same key replaces a form; a
        // RepresentationException here is swallowed, leaving only the forms.
        try {
            if(rr != null)
                putSessionData(bundle, rr.getProperties());
        } catch (RepresentationException e) {
            // Do nothing
        }

        return bundle;
    }

    //-------------------------------------------------------------------------

    public void checkSessionEnd(final Activity activity, final int code)
    {
        // Without an extend form nothing happens.
        if(sessionExtendForm != null)
        {
            // Fires once the end is less than 15 minutes away or already past. For example, with
            // endTime 10 minutes from now, now plus 15 minutes is after it, so an extension is
            // requested.
            if(DateTime.now().plusMinutes(15).isAfter(endTime))
            {
                if(mediaDuration > 0)
                {
                    // Asks for the remaining media time as an ISO-8601 period, e.g. 3,600,000 −
                    // 600,000 = 3,000,000 ms; an unknown duration instead asks for a fixed PT180M.
                    sessionExtendForm.setValue(Period.millis(mediaDuration - position).toString());
                }
                else
                {
                    sessionExtendForm.setValue(Period.minutes(180).toString());
                }

                // The reply is flattened and loaded in doInBackground, on the worker thread, only
                // for a 200 or 202 that has a body. This replaces the forms, flags, end time and
                // position, but furthestPosition and mediaDuration carry over.
                new PostFormAsyncHalContentTask(activity, code){

                    @Override
                    protected Void doInBackground(IntentForm... params)
                    {
                        super.doInBackground(params);

                        if(mHalReader.getResponseCode() == 200 ||
                           mHalReader.getResponseCode() == 202)
                        {
                            if(mTaskRR != null)
                            {
                                initFromBundle(populateSessionConstraints(mTaskRR));
                            }
                        }

                        return null;
                    }

                }.execute(sessionExtendForm);
            }
        }
    }

    public void clearSession()
    {
        position = 0;
        furthestPosition = 0;
        mediaDuration = 0;
    }

    public SessionForm getBookmarkForm()
    {
        return bookmarkForm;
    }

    public int getPosition()
    {
        return position;
    }

    public SeekLimits getSeekLimits()
    {
        // Minimum is always 0, and mMaxIsEnd stays true unless the forward limit cuts the range
        // short.
        SeekLimits seekLimits = new SeekLimits(0, 0, true);

        seekLimits.mMaxPos = mediaDuration;
        if(!skipForwardAllowed)
        {
            // Example: duration 3,600,000, furthest 1,200,000, position 900,000 gives mMaxPos
            // 1,200,000 with mMaxIsEnd false. With an unknown duration of 0 nothing is smaller
            // than 0, so the limit stays at 0 and is still marked as the end.
            int seekableFinish = Math.max(furthestPosition, position);

            if(seekableFinish < seekLimits.mMaxPos)
            {
                seekLimits.mMaxIsEnd = false;
                seekLimits.mMaxPos = seekableFinish;
            }
        }

        return seekLimits;
    }

    public SessionForm getSessionExpireForm()
    {
        return sessionExpireForm;
    }

    public SessionForm getSessionExtendForm()
    {
        return sessionExtendForm;
    }

    public void initFromBundle(Bundle bundle)
    {
        // Forms are cleared and both flags set to true first, so a null bundle leaves no forms and
        // unrestricted forward seeking.
        sessionExtendForm   = null;
        sessionExpireForm   = null;
        bookmarkForm        = null;
        timeshifting        = true;
        skipForwardAllowed  = true;

        if(bundle != null)
        {
            skipForwardAllowed  = bundle.getBoolean("skipForwardAllowed", true);
            timeshifting        = bundle.getBoolean("isTimeshifting", true);

            // This is just a bookmark for continuation of playback.
            String pos = bundle.getString("position", "");
            String endTimeString = bundle.getString("end", "0");
            // Missing values default to "0"; a non-numeric string makes Long.parseLong throw
            // NumberFormatException.
            endTime = Long.parseLong(endTimeString);
            String startTimeString = bundle.getString("start", "0");
            startTime = Long.parseLong(startTimeString);

            if(Strings.isNullOrEmpty(pos))
            {
                position = 0;
            }
            else
            {
                // The resume point is an ISO-8601 period narrowed to int milliseconds, e.g.
                // "PT1M30S" gives 90,000.
                position = (int)Period.parse(pos).toStandardDuration().getMillis();
            }

            // These keys are the rels that populateSessionConstraints used; a missing rel gives a
            // null form.
            bookmarkForm        = (SessionForm)bundle.getSerializable("xrtv:bookmark-form");
            sessionExtendForm   = (SessionForm)bundle.getSerializable("xrtv:extend-form");
            sessionExpireForm   = (SessionForm)bundle.getSerializable("xrtv:expire-form");
        }
    }

    public void setMediaDuration(int duration)
    {
        mediaDuration = duration;
    }

    public void setPosition(int pos)
    {
        position = pos;

        // High-water mark: positions 500, 900 and 300 leave furthestPosition at 900, so seeking
        // forward to 900 remains allowed.
        if(position > furthestPosition)
        {
            furthestPosition = position;
        }
    }

    public void setSessionConstraintBundle(Bundle bundle)
    {
        // Clearing first keeps furthestPosition and mediaDuration from carrying over from the
        // previous session, unlike calling initFromBundle alone.
        clearSession();
        initFromBundle(bundle);
    }
}
