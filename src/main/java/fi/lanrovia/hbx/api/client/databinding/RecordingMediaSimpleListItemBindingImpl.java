/*
 * Binds a recording's title, description and start time into the text views of a list row, and
 * rewrites only the views whose inputs changed. The recording and context setters store their
 * value, set a bit in mDirtyFlags under the object lock and request a rebind. executeBindings
 * later takes and clears those bits and writes the affected text views. The index setter only
 * stores its value. The constructor locates the row's views once from a six-slot array, and its
 * invalidateAll call schedules the first full bind.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

public class RecordingMediaSimpleListItemBindingImpl extends RecordingMediaSimpleListItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Puts the logo and play-button views, found by id, into slots 4 and 5 of the view array that
     * mapBindings fills.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logo, 4);
        sViewsWithIds.put(R.id.image_button_play, 5);
    }

    public RecordingMediaSimpleListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Gathers the row's six views into one array, with slot 0 holding the root, before the
        // private constructor unpacks it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private RecordingMediaSimpleListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero tells the base class that this binding observes no fields, which is why
        // onFieldChange always returns false. Each cast assumes the layout put a view of that type
        // in that slot; a mismatch throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tags that let mapBindings locate these views, now that the views have been
        // found.
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Without this first invalidation the text views would stay unfilled until a variable is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A plain assignment, not an OR: it replaces the all-ones starting value with the
                // single invalidate-all bit 0x8. That bit still matches both masks in
                // executeBindings, so every text view is rewritten.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while a setter or invalidateAll has set a bit that executeBindings has not yet
            // consumed.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Routes a value by its numeric id to the typed setter. An unknown id returns false and
        // changes nothing. A value of the wrong type for a known id throws ClassCastException.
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
            // Bit 0x2 marks the recording as changed, which refreshes the title, the description
            // and the aired text.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setIndex(java.lang.Integer Index) {
        // Sets no dirty bit and requests no rebind, and executeBindings never reads the index, so
        // this changes nothing on screen.
        this.mIndex = Index;
    }
    @Override
    public void setContext(android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Bit 0x4 falls inside mask 0xe but not 0xa, so a context change rebuilds only the
            // aired text, whose formatters are taken from the context.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock, so a setter that runs during this pass
        // sets new bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia recording = mRecording;
        android.content.Context context = mContext;
        // Mask 0xe covers the recording, context and invalidate-all bits; when none is set,
        // nothing is rewritten.
        if ((dirtyFlags & 0xeL) != 0) {
            // read recording.description
            String recordingDescription = null;
            // read recording.title
            String recordingTitle = null;
            // read recording.startTime
            org.joda.time.DateTime recordingStartTime = null;
            // read recording
            fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia recording_1 = recording;

            // Mask 0xa covers recording or invalidate-all. For example, flags of 0x4 alone skip
            // this step and leave the title and description views as they were.
            if ((dirtyFlags & 0xaL) != 0) {

                if (recording != null) {
                    // read recording.description
                    recordingDescription = recording.getDescription();
                    // read recording.title
                    recordingTitle = recording.getTitle();
                }
            }
            // The start time is read on every pass through this block, because the aired text
            // needs it even when only the context changed.
            if (recording_1 != null) {
                // read recording.startTime
                recordingStartTime = recording_1.mStartTime;
            }

            org.joda.time.format.DateTimeFormatter timeFormat = DateFormatHelper.getTimeFormat(context);
            org.joda.time.format.DateTimeFormatter dateFormat = DateFormatHelper.getDateTimeFormatter(context);
            java.lang.String stringValueOf = null;
            java.lang.String stringRecordingStartTime = null;
            // If the recording or its start time is null, both parts stay null, and string
            // concatenation writes the word null on each side of the space.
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
