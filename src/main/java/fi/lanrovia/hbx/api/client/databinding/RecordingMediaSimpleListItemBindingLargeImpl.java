/*
 * Fills a list row's text views with a recording's title, description and formatted start time,
 * and tracks which inputs changed so each pass redraws only what they affect. Setting the
 * recording or the context stores the value, sets a dirty bit while holding the object lock and
 * asks for a rebind. executeBindings consumes the bits and writes the views. Setting the index
 * only stores the value. The constructor takes the views from a six-slot array and schedules a
 * full first bind.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

public class RecordingMediaSimpleListItemBindingLargeImpl extends RecordingMediaSimpleListItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The logo and the play button are placed by id into slots 4 and 5 of the view array.
        sViewsWithIds.put(R.id.logo, 4);
        sViewsWithIds.put(R.id.image_button_play, 5);
    }

    public RecordingMediaSimpleListItemBindingLargeImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings collects six views, with slot 0 as the root, which the private constructor
        // then hands to the superclass.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private RecordingMediaSimpleListItemBindingLargeImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The zero means no observable fields are watched, so onFieldChange has nothing to handle.
        // A slot that holds a view of another type throws ClassCastException at these casts.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        // Once located, these views have their locating tags cleared.
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        // The binding is attached to the root view so it can be retrieved from that view.
        setRootTag(root);
        // Queues the initial bind so the text views are populated without waiting for a setter.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This overwrites the field rather than OR-ing into it, so the all-ones initial
                // value becomes just 0x8. Both masks in executeBindings match that bit, so all
                // three text views are refreshed.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit left set by a setter or by invalidateAll means a bind is still owed.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Maps ids 10, 7 and 4 to the recording, index and context setters. Any other id returns
        // false without side effects. A value of the wrong type throws ClassCastException.
        boolean variableSet = true;
        if (10 == variableId) {
            setRecording((fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia) variable);
        }
        else if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecording(fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia Recording) {
        this.mRecording = Recording;
        synchronized(this) {
            // The recording bit 0x2 causes the title, description and aired text to be refreshed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setIndex(java.lang.Integer Index) {
        // Only stores the index. No dirty bit and no rebind follow, and no binding reads the
        // index.
        this.mIndex = Index;
    }
    @Override
    public void setContext(android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // The context bit 0x4 is outside mask 0xa, so only the aired text, which formats with
            // context-based formatters, is redone.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Swapping the flags to zero under the lock lets a concurrent setter set bits for the next
        // pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia recording = mRecording;
        android.content.Context context = mContext;
        // Proceeds only if the recording, context or invalidate-all bit (mask 0xe) is set.
        if ((dirtyFlags & 0xeL) != 0) {
            // read recording.description
            String recordingDescription = null;
            // read recording.title
            String recordingTitle = null;
            // read recording.startTime
            org.joda.time.DateTime recordingStartTime = null;
            // read recording
            fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia recording_1 = recording;

            // Title and description are read only under mask 0xa, which is recording or
            // invalidate-all. A context-only change such as 0x4 leaves those views as they were.
            if ((dirtyFlags & 0xaL) != 0) {

                if (recording != null) {
                    // read recording.description
                    recordingDescription = recording.getDescription();
                    // read recording.title
                    recordingTitle = recording.getTitle();
                }
            }
            // The start time is read on every pass, since the aired text needs it whenever this
            // block runs.
            if (recording_1 != null) {
                // read recording.startTime
                recordingStartTime = recording_1.mStartTime;
            }

            org.joda.time.format.DateTimeFormatter timeFormat = DateFormatHelper.getTimeFormat(context);
            org.joda.time.format.DateTimeFormatter dateFormat = DateFormatHelper.getDateTimeFormatter(context);
            java.lang.String stringValueOf = null;
            java.lang.String stringRecordingStartTime = null;
            // A missing recording or start time leaves both strings null, and concatenating them
            // yields the word null on either side of the space.
            if (recordingStartTime != null) {
                // recording.startTime formatted as time
                stringRecordingStartTime = recordingStartTime.toString(timeFormat);
                // recording.startTime formatted as date
                stringValueOf = recordingStartTime.toString(dateFormat);
            }
            // date + " "
            java.lang.String recordingStartTimeJavaLangStringValueOfRecordingStartTimeNew_String = stringValueOf + " ";
            // date + " " + time
            java.lang.String recordingStartTimeJavaLangStringValueOfRecordingStartTime = recordingStartTimeJavaLangStringValueOfRecordingStartTimeNew_String + stringRecordingStartTime;

            if ((dirtyFlags & 0xaL) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterDescription, recordingDescription);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, recordingTitle);
            }
            if ((dirtyFlags & 0xeL) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, recordingStartTimeJavaLangStringValueOfRecordingStartTime);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): recording
        flag 2 (0x4L): context
        flag 3 (0x8L): invalidate all
    flag mapping end*/
}
