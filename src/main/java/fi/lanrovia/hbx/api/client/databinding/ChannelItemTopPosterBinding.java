/*
 * Binds a channel row layout to the current and next programme. The constructor looks up seven
 * views and marks everything dirty. Setters record values and set dirty bits, and executeBindings
 * later takes and clears those bits, rewriting only the TextViews whose inputs changed. Titles
 * come from ProgramMedia names, and start times come from the DateTimeFormatter. A missing
 * programme shows empty text, or the no-programme string for the current title. Setters and
 * executeBindings touch the bits only under synchronized(this).
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.BR;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class ChannelItemTopPosterBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots in the bindings array (logo to 5, progress bar to 6) for the views
     * located by id rather than by binding tag.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logo, 5);
        sViewsWithIds.put(R.id.program_progress_bar, 6);
    }
    // views
    public final TextView channelProgram;
    public final TextView channelProgramNext;
    public final ImageView logo;
    public final RelativeLayout mediaItem;
    public final ProgressBar programProgressBar;
    public final TextView programStart;
    public final TextView programStartNext;
    // variables
    private ChannelMedia mChannel;
    private Context mContext;
    private ProgramMedia mCurrentProgram;
    private DateTimeFormatter mDatetimePrinter;
    private Integer mIndex;
    private ProgramMedia mNextProgram;

    public ChannelItemTopPosterBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills seven slots, 0–6. Slots 0–4 carry binding tags in the layout, and slots 5 and 6
        // are found through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.channelProgram = (TextView) bindings[2];
        // Clearing the tag removes the binding marker from views located by tag. The logo and
        // progress bar, found by id, are left as they are.
        this.channelProgram.setTag(null);
        this.channelProgramNext = (TextView) bindings[4];
        this.channelProgramNext.setTag(null);
        this.logo = (ImageView) bindings[5];
        this.mediaItem = (RelativeLayout) bindings[0];
        this.mediaItem.setTag(null);
        this.programProgressBar = (ProgressBar) bindings[6];
        this.programStart = (TextView) bindings[1];
        this.programStart.setTag(null);
        this.programStartNext = (TextView) bindings[3];
        this.programStartNext.setTag(null);
        setRootTag(root);
        // invalidateAll sets bit 0x40 and requests a rebind, so the first executeBindings pass
        // fills all four TextViews.
        invalidateAll();
    }

    public static ChannelItemTopPosterBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ChannelItemTopPosterBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view without exactly this tag, including an untagged one, is rejected with a
        // RuntimeException before any lookup.
        if (!"layout/channel_item_top_poster_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ChannelItemTopPosterBinding(bindingComponent, view);
    }

    public static ChannelItemTopPosterBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ChannelItemTopPosterBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent, so no container layout params apply, then passes the result
        // through the tag check in bind.
        return bind(inflater.inflate(R.layout.channel_item_top_poster, null, false), bindingComponent);
    }

    public static ChannelItemTopPosterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ChannelItemTopPosterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates against the given parent, optionally attaches the view and
        // returns the binding, which is cast to this type.
        return (ChannelItemTopPosterBinding) DataBindingUtil.inflate(inflater, R.layout.channel_item_top_poster, root,
                attachToRoot, bindingComponent);
    }

    @Override
    public void invalidateAll() {
    synchronized(this) {
        // 0x40 is the everything bit: every mask in executeBindings (0x42, 0x46, 0x48 and 0x4c)
        // contains it, so all four texts are rewritten. Assigning it replaces the all-ones
        // starting value of the field.
        mDirtyFlags = 0x40L;
    }
    requestRebind();
}

    @Override
    public boolean hasPendingBindings() {
    synchronized(this) {
        // Any set bit counts as pending, including the 0x40 from invalidateAll.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
}

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            // Dispatches by BR id. A value of the wrong type throws ClassCastException at the
            // cast. An unknown id, such as BR.program, returns false and changes nothing.
            if (BR.channel == variableId) {
                setChannel((ChannelMedia) variable);
            }
            else if (BR.context == variableId) {
                setContext((Context) variable);
            }
            else if (BR.currentProgram == variableId) {
                setCurrentProgram((ProgramMedia) variable);
            }
            else if (BR.datetimePrinter == variableId) {
                setDatetimePrinter((DateTimeFormatter) variable);
            }
            else if (BR.index == variableId) {
                setIndex((Integer) variable);
            }
            else if (BR.nextProgram == variableId) {
                setNextProgram((ProgramMedia) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    /**
     * Only stores the value: no dirty bit is set and no rebind is requested, so no TextView
     * changes from it. setContext and setIndex behave the same way.
     */
    public void setChannel(ChannelMedia Channel) {
        this.mChannel = Channel;
    }

    public ChannelMedia getChannel() {
        return mChannel;
    }

    public void setContext(Context Context) {
        this.mContext = Context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setCurrentProgram(ProgramMedia CurrentProgram) {
        this.mCurrentProgram = CurrentProgram;
        synchronized(this) {
            // 0x2 marks the current programme. It feeds the channelProgram title (mask 0x42) and
            // the programStart time (mask 0x46).
            mDirtyFlags |= 0x2L;
        }
        // Notifies property listeners, then schedules executeBindings instead of touching views
        // here.
        notifyPropertyChanged(BR.currentProgram);
        super.requestRebind();
    }

    public ProgramMedia getCurrentProgram() {
        return mCurrentProgram;
    }

    public void setDatetimePrinter(DateTimeFormatter DatetimePrinter) {
        this.mDatetimePrinter = DatetimePrinter;
        synchronized(this) {
            // 0x4 marks the formatter. It appears in both start-time masks, 0x46 and 0x4c, but in
            // neither title mask, so a new formatter rewrites only the two times.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.datetimePrinter);
        super.requestRebind();
    }

    public DateTimeFormatter getDatetimePrinter() {
        return mDatetimePrinter;
    }

    public void setIndex(Integer Index) {
        this.mIndex = Index;
    }

    public Integer getIndex() {
        return mIndex;
    }

    public void setNextProgram(ProgramMedia NextProgram) {
        this.mNextProgram = NextProgram;
        synchronized(this) {
            // 0x8 marks the next programme, which feeds channelProgramNext (mask 0x48) and
            // programStartNext (mask 0x4c).
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.nextProgram);
        super.requestRebind();
    }

    public ProgramMedia getNextProgram() {
        return mNextProgram;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Every local field id returns false, so no observed-field change ever marks this binding
        // dirty.
        switch (localFieldId) {
            case 0 :
                return false;
            case 1 :
                return false;
            case 2 :
                return false;
            case 3 :
                return false;
            case 4 :
                return false;
            case 5 :
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshots and clears the bits under the lock. A setter that runs after this point sets
        // fresh bits and gets a rebind of its own.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String nextProgramName = null;
        ProgramMedia currentProgram = mCurrentProgram;
        boolean currentPositive = false;
        String currentProgramName = null;
        String programStartNextText = null;
        DateTimeFormatter datetimePrinter = mDatetimePrinter;
        String channelProgramNextText = null;
        ProgramMedia nextProgram = mNextProgram;
        DateTime nextProgramStartTime = null;
        String nextProgramStartText = null;
        DateTime currentProgramStartTime = null;
        boolean nextPositive = false;
        String currentProgramStartText = null;

        // Example: after setCurrentProgram alone the flags are 0x2. Both 0x2 & 0x46 and 0x2 & 0x42
        // are nonzero, so the null check runs for the name and start-time paths. 0x2 & 0x4c is
        // zero, so the next-programme block below is skipped.
        if ((dirtyFlags & 0x46L) != 0) {
                // currentProgram != null
                currentPositive = currentProgram != null;
            if((dirtyFlags & 0x46L) != 0) {
                if(currentPositive) {
                        // The high bits record which branch each text takes. 0x1000 and 0x4000
                        // mean read the current programme's start time and name, while 0x800 and
                        // 0x2000 mean fall back to resource strings. The matching pairs for the
                        // next programme are 0x100/0x400 and 0x80/0x200.
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if((dirtyFlags & 0x42L) != 0) {
                if(currentPositive) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }
        }
        if ((dirtyFlags & 0x4cL) != 0) {
                // nextProgram != null
                nextPositive = nextProgram != null;
            if((dirtyFlags & 0x4cL) != 0) {
                if(nextPositive) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x48L) != 0) {
                if(nextPositive) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
        }
        // A name is read only when its title is dirty and the programme is non-null.
        if ((dirtyFlags & 0x400L) != 0) {

                if (nextProgram != null) {
                        // read nextProgram.name
                        nextProgramName = nextProgram.getName();
                }
        }
        if ((dirtyFlags & 0x4000L) != 0) {

                if (currentProgram != null) {
                        // read currentProgram.name
                        currentProgramName = currentProgram.getName();
                }
        }
        if ((dirtyFlags & 0x100L) != 0) {

                if (nextProgram != null) {
                        // read nextProgram.startTime
                        nextProgramStartTime = nextProgram.mStartTime;
                }

                // With no formatter the start text stays null, so the TextView receives null text
                // instead of a formatted time.
                if (datetimePrinter != null) {
                        // datetimePrinter.print(nextProgramStartTime)
                        nextProgramStartText = datetimePrinter.print(nextProgramStartTime);
                }
        }
        if ((dirtyFlags & 0x1000L) != 0) {

                if (currentProgram != null) {
                        // read currentProgram.startTime
                        currentProgramStartTime = currentProgram.mStartTime;
                }

                if (datetimePrinter != null) {
                        // datetimePrinter.print(currentProgramStartTime)
                        currentProgramStartText = datetimePrinter.print(currentProgramStartTime);
                }
        }
        // A missing next programme shows R.string.empty_text in both next-programme views.
        if ((dirtyFlags & 0x4cL) != 0) {
            // nextProgram != null ? datetimePrinter.print(nextProgramStartTime) : @string/empty_text
            programStartNextText = nextPositive ? nextProgramStartText : programStartNext.getResources().getString(R.string.empty_text);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            // nextProgram != null ? nextProgram.name : @string/empty_text
            channelProgramNextText = nextPositive ? nextProgramName : channelProgramNext.getResources().getString(R.string.empty_text);
        }
        // currentProgram != null ? datetimePrinter.print(currentProgramStartTime) : @string/empty_text
        String programStartText = (dirtyFlags & 0x46L) != 0
                ? (currentPositive ? currentProgramStartText : programStart.getResources().getString(R.string.empty_text)) : null;
        // currentProgram != null ? currentProgram.name : @string/tv_no_program
        String channelProgramText = (dirtyFlags & 0x42L) != 0
                ? (currentPositive ? currentProgramName : channelProgram.getResources().getString(R.string.tv_no_program)) : null;
        // Each TextView is written only when its own mask is dirty. For example, flags 0x4
        // (formatter only) write programStart and programStartNext and leave both titles
        // untouched. channelProgram shows R.string.tv_no_program when there is no current
        // programme.
        if ((dirtyFlags & 0x42L) != 0) {
            TextViewBindingAdapter.setText(this.channelProgram, channelProgramText);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            TextViewBindingAdapter.setText(this.channelProgramNext, channelProgramNextText);
        }
        if ((dirtyFlags & 0x46L) != 0) {
            TextViewBindingAdapter.setText(this.programStart, programStartText);
        }
        if ((dirtyFlags & 0x4cL) != 0) {
            TextViewBindingAdapter.setText(this.programStartNext, programStartNextText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
