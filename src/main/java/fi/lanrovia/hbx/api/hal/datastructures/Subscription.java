/*
 * Wraps a subscription HAL resource: an autorecorded channel, a favorite schedule or a favorite
 * recording. The constructor reads the name and two optional links and derives the Type from the
 * resource link's name. An unrecognised name throws IllegalArgumentException, so every constructed
 * instance has one of the three types. That Type then decides the readable label and whether the
 * subscription can be deleted.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.kled.R;

/**
 * A class to represent favorite schedules and subscriptions to autorecord channel.
 */
public class Subscription extends HalResource {
    public static enum Type {
        AUTO_RECORDED, SCHEDULED, RECORDED
    }

    public static final String PROFILE_STRING_AUTO_RECORDED = "http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/";
    public static final String PROFILE_STRING_SCHEDULE = "http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/";
    private final Type type;
    private final String name;
    private final Optional<Link> recordingLink;
    private final Optional<Link> recordLocation;

    public Subscription(final ReadableRepresentation r) {
        super(r);

        this.name = (String) r.getProperties().get("name");
        // Optional.fromNullable turns absent links into Optional.absent(), so callers test
        // isPresent instead of checking for null.
        this.recordingLink = Optional.fromNullable(r.getLinkByRel("xrtv:media-recording"));
        this.recordLocation = Optional.fromNullable(r.getLinkByRel("xrtv:record-location"));

        // Matches exact strings; for example, "favorite-schedule" gives SCHEDULED, and any other
        // spelling lands in default and throws.
        switch (this.getResourceLink().getName()) {
            case "autorecord-channel":
                type = Type.AUTO_RECORDED;
                break;
            case "favorite-schedule":
                type = Type.SCHEDULED;
                break;
            case "favorite-record":
                type = Type.RECORDED;
                break;
            default:
                throw new IllegalArgumentException("Unknown resource name: " + this.getResourceLink().getName());
        }

    }

    public String getName() {
        return name;
    }

    public String getReadableRecordLocation() {
        // Returns the record location link's title, or an empty string when there is no such link.
        return this.getRecordLocation().isPresent() ? this.getRecordLocation().get().getTitle() : "";
    }

    public String getReadableType(final Context ctx) {
        // A null context throws NullPointerException here, before any string lookup.
        Preconditions.checkNotNull(ctx);
        String returnString = "";

        // AUTO_RECORDED keeps the empty string, while the other two types map to their removal
        // strings.
        switch (this.type) {
            case AUTO_RECORDED:
                break;
            case SCHEDULED:
                returnString = ctx.getString(R.string.general_record_subscribe_remove);
                break;
            case RECORDED:
                returnString = ctx.getString(R.string.general_recording_remove);
                break;
        }

        return returnString;
    }

    public Optional<Link> getRecordLocation() {
        return recordLocation;
    }

    public Optional<Link> getRecordingLink() {
        return recordingLink;
    }

    public Type getType() {
        return type;
    }

    public boolean hasRecordLocation() {
        return this.recordLocation.isPresent();
    }

    /**
     * Only SCHEDULED and RECORDED subscriptions are deletable; autorecorded channels return false.
     */
    public boolean isDeletable() {
        boolean returnValue = false;

        switch (this.type) {
            case AUTO_RECORDED:
                break;

            case SCHEDULED:
            case RECORDED:
                returnValue = true;
                break;
        }

        return returnValue;
    }
}
