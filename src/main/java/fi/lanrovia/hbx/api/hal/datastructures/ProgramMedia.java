/*
 * Represents one program parsed from a HAL representation. The constructor reads the recording and
 * channel links, sorts embedded subscription resources into three lists by type, and reads the
 * record and subscribe forms, raising the recordable flags when a form offers a NETWORK option.
 * readMetaData fills the times and text fields from the nested "data" map. Equality and hashing
 * use the channel link href plus the start time, while ordering uses the start time alone, which
 * is what a start-time sorted program list depends on. isCurrentProgram asks the channel's
 * container, looked up through the ChannelMediaHolder singleton, whether this exact instance is
 * its cached current program.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Objects;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

/* Program Media represents a Program element in HAL+JSON
 */

public class ProgramMedia extends Media implements Comparable {

  public static final String HAL_KEY_EPG_ID     = "epg_channel_id";

  public static final String HAL_KEY_PROGRAM_START = "start";
  public static final String HAL_KEY_PROGRAM_END   = "end";

  public static final String HAL_KEY_DESCRIPTION = "description";
  public static final String HAL_KEY_NAME = "name";
  public static final String HAL_KEY_ACTORS = "actors";
  public static final String HAL_KEY_DIRECTOR = "director";

  public static final String PROFILE_STRING    = "http://tv.example/a/profiles/media/program/";
  public static final String PROFILE_STRING_V2 = "http://tvapi.example/a/xrtv/profiles/media/program/";

  private static final String logTag = ProgramMedia.class.getSimpleName();
  private boolean recordable = false; // true if the record form has a network option
  private boolean favoriteRecordable = false;

  /* Data members:
   */
  private Link recordingLink; // if has link recording is in progress
  /**
   * Both forms stay null when the representation carries no matching form resource.
   */
  private RecordIntentForm recordForm = null;
  private RecordSubscribeForm subscribeForm = null;

  private boolean unusedFlag = false;


  /* Data for the rest of the class is within the HAL "data"
   */
  public DateTime mStartTime;
  public DateTime mStopTime;
  /**
   * Set in readMetaData from the "length" string, or rebuilt from the start and stop times by
   * updateDuration; null otherwise, in which case getDuration returns an empty string.
   */
  public Period mDuration;

  private String actors;
  private String description;
  private String director;

  private Link channelLink;
  private List alternateChannelLinks;


  /**
   * The three lists split the embedded subscriptions by type: RECORDED into favorites, SCHEDULED
   * into continuous and AUTO_RECORDED into auto-record.
   */
  private List favoriteSubscriptions;
  private List continuousSubscriptions;
  private List autoRecordSubscriptions;

  public ProgramMedia(ReadableRepresentation programContent) {
      super(programContent);

      updateContent(programContent);
      try {
          // Both a null return and the caught exception leave the field null, which is what
          // hasRecordingLink and isRecording test.
          this.recordingLink = programContent.getLinkByRel("xrtv:media-recording");
          // This link can be null if there is no currently running recording
      }
      catch (RepresentationException e) {
          // Link "media-recording" is not present
      }

      // Link to related active channel (something is recorded/timeshifted on the server)
      try {
        this.channelLink = programContent.getLinkByRel("xrtv:media-channel");
      }
      catch (RepresentationException e) {
        // Link "media-channel" is not present
      }

      try {
        // Zero or more alternate channel links; the field keeps its default of null if the lookup
        // throws.
        this.alternateChannelLinks = programContent.getLinksByRel("xrtv:alternate-media-channel");
        if (this.alternateChannelLinks != null && !this.alternateChannelLinks.isEmpty()) {
          Log.v(logTag, "Link \"alternate-media-channel\" found: " + getName());
        }
      }
      catch (RepresentationException e) {
        // TODO: Is there anything that can be done (like remove alternate links from a cached Program)
      }

      // TODO: How do we keep order in list if we split it based on parameters?
      this.favoriteSubscriptions = new ArrayList();
      this.continuousSubscriptions = new ArrayList();
      this.autoRecordSubscriptions = new ArrayList();

      Collection<Map.Entry<String, ReadableRepresentation>> representations = programContent.getResources();
      for(Map.Entry<String, ReadableRepresentation> rep: representations) {
        // Only resources keyed "xrtv:subscription" are parsed, and a type outside the three
        // handled cases is dropped by the default branch.
        if("xrtv:subscription".equals(rep.getKey())) {
          Subscription subs = new Subscription(rep.getValue());
          switch(subs.getType()) {
            case RECORDED:
              this.favoriteSubscriptions.add(subs);
              break;
            case SCHEDULED:
              this.continuousSubscriptions.add(subs);
              break;
            case AUTO_RECORDED:
              this.autoRecordSubscriptions.add(subs);
              break;
            default: break;
          }
        }
      }

      // Only the first record form is used. The loop does not break, so recordable ends up true if
      // any option is NETWORK, and every such option is logged.
      List recordForms = programContent.getResourcesByRel("xrtv:record-intent-form");
      if(recordForms != null && recordForms.size() > 0) {
          ReadableRepresentation recordForm = (ReadableRepresentation) recordForms.get(0);
          this.recordForm = new RecordIntentForm(recordForm);
          for(IntentForm.Option option: (List<IntentForm.Option>)this.recordForm.getOptions()) {
            if(IntentForm.Option.Type.NETWORK == option.getType()) {
              this.recordable = true;
              Log.v(logTag, mName + " has network record option");
            }
          }
      }
      List subscribeForm = programContent.getResourcesByRel("xrtv:schedule-subscription-form");
      // The subscribe form is taken only when exactly one is present; with two or more,
      // subscribeForm stays null and favoriteRecordable stays false.
      if(subscribeForm != null && subscribeForm.size() == 1) {
        ReadableRepresentation subscribeIntent = (ReadableRepresentation) subscribeForm.get(0);
        this.subscribeForm = new RecordSubscribeForm(subscribeIntent);
        for (IntentForm.Option option : (List<IntentForm.Option>) this.subscribeForm.getOptions()) {
          if (IntentForm.Option.Type.NETWORK == option.getType()) {
            this.favoriteRecordable = true;
            Log.v(logTag, mName + " has network subscribe option");
          }
        }
      }
  }

  // Duration in minutes
  public long calculateDuration() {
      if(mStartTime != null && mStopTime != null) {
          // The long division truncates before rounding, so 10:00 to 11:30 gives 5,400,000 / 60000
          // = 90, and 5,394,000 ms gives 89, not 90. Returns 0 when either time is missing.
          return Math.round((double) ((mStopTime.getMillis() - mStartTime.getMillis()) / 60000L));
      }
      return 0L;
  }

  /**
   * Programs with the same start time compare as 0 whatever their channel, so this ordering is
   * coarser than equals.
   */
  public int compareTo(@NonNull ProgramMedia rhs) {
      return mStartTime.compareTo(rhs.mStartTime);
  }

  @Override
  public int compareTo(@NonNull Object o) {
    // A non-ProgramMedia argument raises ClassCastException from the cast.
    return compareTo((ProgramMedia) o);
  }

  @Override
  public boolean equals(Object o) {
    // Two programs are equal when their channel hrefs and start times match; name, end time and
    // forms are ignored. This matches the fields hashed in hashCode.
    if(o == null || getClass() != o.getClass()) return false;
    ProgramMedia program = (ProgramMedia) o;
    if(!Objects.equal(this.getChannelId(), program.getChannelId())) return false;
    return(Objects.equal(this.mStartTime, program.mStartTime));
  }

  public String getActors() {
    return actors;
  }

  public List getAutoRecordSubscriptions() {
    return this.autoRecordSubscriptions;
  }

  /**
   * Returns the channel link's href, or an empty string when the representation had no channel
   * link.
   */
  public String getChannelId() {
    // For now just treat link pointing to channel to be an ID
    // TODO: Get name from channel directly
    return channelLink==null?"":getChannelLink().getHref();
  }

  public Link getChannelLink() {
    return channelLink;
  }

  public String getChannelName() {
    return channelLink == null ? "" : channelLink.getName();
  }

  public List getContinuousSubscriptions() {
    return this.continuousSubscriptions;
  }

  public String getDescription() {
    return description;
  }

  public String getDirector() { return director; }

  // Returns duration in readable format
  public String getDuration(Context context) {
    return mDuration != null? DateFormatHelper.getPeriodString(context, mDuration):"";
  }

  public List getFavoriteSubscriptions() {
    return this.favoriteSubscriptions;
  }

  public int getProgressPercent() {
    int result = 0;
    DateTime now = new DateTime();
    // Example: start 10:00, stop 11:00, now 10:15 gives 900,000 / 3,600,000 = 0.25, so 25. Before
    // the start it is 0 and after the stop it is 100.
    if(now.isBefore(mStartTime)) {
      result = 0; // Is actually later
    }
    else if(now.isAfter(mStopTime)) {
      result =  100; // Finished long ago
    }
    else {
      result = (int)(((double)(now.getMillis() - this.mStartTime.getMillis()) / (double)(this.mStopTime.getMillis() - this.mStartTime.getMillis())) * 100);
    }
    return result;
  }

  public RecordIntentForm getRecordForm() {
    return recordForm;
  }

  public Link getRecordingLink() {
    return recordingLink;
  }

  public RecordSubscribeForm getSubscribeForm() { return subscribeForm; }

  public boolean hasActors() {
    return actors != null;
  }

  public boolean hasContinuousNetworkSubscriptions() {
    boolean result = false;
    for(Subscription sub: (List<Subscription>) continuousSubscriptions) {
      // A subscription counts only if it has a record location whose readable form equals
      // "network"; the first match ends the search.
      if(sub.hasRecordLocation() && "network".equals(sub.getReadableRecordLocation())) {
        result = true;
        break;
      }
    }
    return result;
  }

  public boolean hasDirector() {
    return director != null;
  }

  public boolean hasFavoriteNetworkSubscriptions() {
    boolean result = false;
    for(Subscription sub: (List<Subscription>) favoriteSubscriptions) {
      if(sub.hasRecordLocation() && "network".equals(sub.getReadableRecordLocation())) {
        result = true;
        break;
      }
    }
    return result;
  }

  public boolean hasRecordingLink() {
      return (this.recordingLink != null);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getChannelId(), mStartTime);
  }

  public boolean isCurrentProgram() {
    // The check uses reference identity, so an equal but separate instance returns false. Calling
    // getCurrentProgram may also refresh the container's cached current program and index.
    ProgramContainer container = ChannelMediaHolder.getInstance().getProgramContainerByChannelId(getChannelId());
    return container != null && container.getCurrentProgram() == this;
  }

  public boolean isFavorite() {
    // Auto-record subscriptions do not make a program a favorite; only RECORDED or SCHEDULED ones
    // do.
    return !(this.favoriteSubscriptions.isEmpty()) ||
      !(this.continuousSubscriptions.isEmpty());
  }

  public boolean isFavoriteRecordable() {
    return this.favoriteRecordable;
  }

  public boolean isRecordable() { return recordable; }

  public boolean isRecording() { return hasRecordingLink(); }

  @Override
  protected void readMetaData(ReadableRepresentation progMediaRepResp) {
    super.readMetaData(progMediaRepResp);

    // The start and end values go straight to Joda's DateTime constructor. Description, actors and
    // director are each a nested map whose "value" entry holds the text, and each stays null when
    // its map is absent.
    Map dataProperties = (Map)progMediaRepResp.getValue("data");

    this.mStartTime = new DateTime(dataProperties.get("start"));
    this.mStopTime  = new DateTime(dataProperties.get("end"));

    Map descriptionMap = (Map) dataProperties.get("description");
    if(descriptionMap != null) {
      this.description = (String)descriptionMap.get("value");
    }

    Map actorsMap = (Map) dataProperties.get("actors");
    if(actorsMap != null) {
      this.actors = (String)actorsMap.get("value");
    }

    Map directorMap = (Map) dataProperties.get("director");
    if(directorMap != null) {
      this.director = (String)directorMap.get("value");
    }

    String length = (String) dataProperties.get("length");
    if(length != null && length.length() > 0) {
      // Period.parse expects an ISO-8601 period such as "PT1H30M"; an empty or missing length
      // leaves mDuration unchanged.
      this.mDuration = Period.parse(length);
    }
  }

  @Override
  public String toString() {
        return ProgramMedia.class.getSimpleName()+"[ epgId:"+
               this.getChannelId()+" starts:"+this.mStartTime+" name:"+this.getName()+" ]";
  }

  public void updateContent(ReadableRepresentation programMediaRepResp) {
      // No additional content to update here
  }

  /**
   * Example: a 90-minute program yields a Period of 5,400,000 ms.
   */
  public void updateDuration() {
    // calculateDuration() returns minutes, Period expects milliseconds
    mDuration = new Period(calculateDuration() * 60000L);
  }
}
