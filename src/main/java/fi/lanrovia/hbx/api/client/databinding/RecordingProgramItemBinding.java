/*
 * Binds a recording's title, description and start time into a five-view item layout, and creates
 * that binding from an inflated or existing view. The inflate variants that take no parent inflate
 * the layout and pass it to bind, which checks the root's tag before the constructor maps the
 * views and schedules a full bind. The recording and context setters set bits in mDirtyFlags under
 * the lock and request a rebind. executeBindings consumes those bits and rewrites only the
 * affected text views, using a short date format for the aired line. The index setter only stores
 * its value.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class RecordingProgramItemBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The logo has no other way to be located here, so its id places it in slot 4.
        sViewsWithIds.put(R.id.logo, 4);
    }
    // views
    public final android.widget.ImageView logo;
    public final android.widget.RelativeLayout mediaItem;
    public final android.widget.TextView programPosterAired;
    public final android.widget.TextView programPosterDescription;
    public final android.widget.TextView programPosterTitle;
    // variables
    private RecordingProgramMedia mRecording;
    private Integer mIndex;
    private Context mContext;

    public RecordingProgramItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The array has five slots: 0 is the root, 1 the aired text, 2 the title, 3 the
        // description and 4 the logo. Each cast below assumes the view in that slot has that type.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.logo = (android.widget.ImageView) bindings[4];
        this.mediaItem = (android.widget.RelativeLayout) bindings[0];
        // Each view's locating tag is cleared after the view is found.
        this.mediaItem.setTag(null);
        this.programPosterAired = (android.widget.TextView) bindings[1];
        this.programPosterAired.setTag(null);
        this.programPosterDescription = (android.widget.TextView) bindings[3];
        this.programPosterDescription.setTag(null);
        this.programPosterTitle = (android.widget.TextView) bindings[2];
        this.programPosterTitle.setTag(null);
        // Keeps this binding on the root view so it can be retrieved from that view.
        setRootTag(root);
        // Schedules the first bind, so the text views fill without any setter being called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x8 replaces the all-ones initial value. That bit matches both masks
                // in executeBindings, so every text view is rewritten.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports whether any dirty bit is still waiting to be consumed by executeBindings.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The base class was told of zero observed fields, so no field changes arrive here.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Dispatches on the numeric variable id. An unknown id returns false and changes nothing.
        // A value of the wrong type for a known id throws ClassCastException.
        boolean variableSet = true;
        if (10 == variableId) {
            setRecording((RecordingProgramMedia) variable);
        }
        else if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (4 == variableId) {
            setContext((Context) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setRecording(RecordingProgramMedia Recording) {
        this.mRecording = Recording;
        synchronized(this) {
            // The recording bit 0x2 drives updates of the title, the description and the aired
            // text.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    public RecordingProgramMedia getRecording() {
        return mRecording;
    }
    public void setIndex(java.lang.Integer Index) {
        // Only stores the value. With no dirty bit and no rebind, and with executeBindings never
        // reading it, the index does not affect the display.
        this.mIndex = Index;
    }
    public java.lang.Integer getIndex() {
        return mIndex;
    }
    public void setContext(Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // The context bit 0x4 lies inside mask 0xe but not 0xa, so only the aired text is
            // rebuilt with the new formatters.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public Context getContext() {
        return mContext;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing under the lock means a setter that runs mid-pass sets fresh bits for
        // another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RecordingProgramMedia recording = mRecording;
        Context context = mContext;
        // Mask 0xe is recording, context or invalidate-all; without any of them the views keep
        // their text.
        if ((dirtyFlags & 0xeL) != 0) {
            // read recording.description
            final String recordingDescription = ((dirtyFlags & 0xaL) != 0 && (recording) != null) ? recording.getDescription() : null;
            // read recording.title
            final String recordingTitle = ((dirtyFlags & 0xaL) != 0 && (recording) != null) ? recording.getTitle() : null;
            // read recording.startTime
            final DateTime recordingStartTime = ((recording) != null) ? recording.mStartTime : null;

            DateTimeFormatter timeFormat = DateFormatHelper.getTimeFormat(context);
            // Uses the short date variant, so this item's date text can differ from other items
            // that use the full formatter.
            DateTimeFormatter dateFormat = DateFormatHelper.getDateTimeFormatterShort(context);
            // recording.startTime formatted as short date
            final String stringStartTimeFormatDateFormat = (recordingStartTime != null) ? recordingStartTime.toString(dateFormat) : null;
            // date + " "
            final String stringStartTimeFormatDateFormatNew_String = stringStartTimeFormatDateFormat + " ";
            // recording.startTime formatted as time
            final java.lang.String stringStartTimeFormatTimeFormat = (recordingStartTime != null) ? recordingStartTime.toString(timeFormat) : null;
            // date + " " + time
            final String recordingStartTimeJavaLangStringValueOfRecordingStartTime = stringStartTimeFormatDateFormatNew_String + stringStartTimeFormatTimeFormat;

            // Title and description may be null here only when this 0xa check also fails, so the
            // mask alone never clears them.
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
    public static RecordingProgramItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static RecordingProgramItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates through DataBindingUtil under the given parent, with attachToRoot meaning what
        // it does for LayoutInflater.
        return (RecordingProgramItemBinding)android.databinding.DataBindingUtil.<RecordingProgramItemBinding>inflate(inflater, fi.lanrovia.hbx.api.client.R.layout.recording_program_item, root, attachToRoot, bindingComponent);
    }
    public static RecordingProgramItemBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static RecordingProgramItemBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attaching, then goes through bind for the tag check.
        return bind(inflater.inflate(fi.lanrovia.hbx.api.client.R.layout.recording_program_item, null, false), bindingComponent);
    }
    public static RecordingProgramItemBinding bind(android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static RecordingProgramItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry this exact layout tag. Any other view, including one with no tag,
        // throws, and the message shows the tag that was found.
        if (!"layout/recording_program_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RecordingProgramItemBinding(bindingComponent, view);
    }
}
