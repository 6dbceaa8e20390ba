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
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Binds a ProgramMedia to the program_hlist_item layout: a title, a description and an aired line
 * with the start date and time. A new program refreshes all three texts. A new context refreshes
 * only the aired line.
 */
public class ProgramHlistItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The logo has no bound value, so it is found by id and lands in slot 4 of the five-slot
        // bindings array.
        sViewsWithIds.put(R.id.logo, 4);
    }
    // views
    public final ImageView logo;
    public final RelativeLayout mediaItem;
    public final TextView programPosterAired;
    public final TextView programPosterDescription;
    public final TextView programPosterTitle;
    // variables
    private ProgramMedia mProgram;
    private Context mContext;
    private Integer mIndex;
    // dirty flags: 0x2 program, 0x4 context, 0x8 invalidate all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ProgramHlistItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slot 0 is the root, 1 to 3 are the bound text views and 4 is the logo.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.logo = (ImageView) bindings[4];
        this.mediaItem = (RelativeLayout) bindings[0];
        // Clears the tag that was used to locate the view. The logo keeps its own because it is
        // found by id.
        this.mediaItem.setTag(null);
        this.programPosterAired = (TextView) bindings[1];
        this.programPosterAired.setTag(null);
        this.programPosterDescription = (TextView) bindings[3];
        this.programPosterDescription.setTag(null);
        this.programPosterTitle = (TextView) bindings[2];
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Makes the first executeBindings write every text even if no variable is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing. 0x8 alone passes both masks, 0xe and 0xa, so every
                // text is rewritten.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            // Unknown ids return false so the caller can tell that this layout has no such
            // variable.
            case 9 :
                setProgram((ProgramMedia) variable);
                return true;
            case 4 :
                setContext((Context) variable);
                return true;
            case 7 :
                setIndex((Integer) variable);
                return true;
        }
        return false;
    }

    public void setProgram(ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Bit 0x2 is in both masks, so the title, description and aired line are all
            // recomputed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setContext(Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Bit 0x4 is only in mask 0xe. With flags 0x4, 0x4 & 0xa is 0, so the title and
            // description stay as they are.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    /**
     * Only stores the value. It sets no dirty bit and requests no rebind.
     */
    public void setIndex(Integer index) {
        this.mIndex = index;
    }
    public ProgramMedia getProgram() {
        return mProgram;
    }
    public Context getContext() {
        return mContext;
    }
    public Integer getIndex() {
        return mIndex;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setter running during binding marks its bit
            // for the next pass instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProgramMedia program = mProgram;
        String airedText = null;
        String programDescription = null;
        Context context = mContext;
        DateTimeFormatter timeFormatter = null;
        DateTime programStartTime = null;
        String programTitle = null;
        DateTimeFormatter dateFormatter = null;
        String startDateText = null;
        String startTimeText = null;

        // 0xe covers program, context or invalidate all.
        if ((dirtyFlags & 0xeL) != 0) {



                if (program != null) {
                    // read program.startTime
                    programStartTime = program.mStartTime;
                }

                timeFormatter = (DateFormatHelper.getTimeFormat(context));
                // Short date form. The simple list item layout uses the full one.
                dateFormatter = (DateFormatHelper.getDateTimeFormatterShort(context));


            if((dirtyFlags & 0xeL) != 0) {
                // With no program or no start time, both date and time parts stay null.
                if(programStartTime != null) {
                    // read program.startTime formatted as date
                    startDateText = (programStartTime.toString(dateFormatter));
                    // read program.startTime formatted as time
                    startTimeText = (programStartTime.toString(timeFormatter));
                }
                if((dirtyFlags & 0xeL) != 0 && programStartTime != null) {
                    // date + " "
                    airedText = startDateText + (" ");
                }
                if((dirtyFlags & 0xeL) != 0 && programStartTime != null) {
                    // (date + " ") + time
                    airedText = airedText + (startTimeText);
                }
            }

                // 0xa covers program or invalidate all, so a context change alone skips these
                // reads.
                if((dirtyFlags & 0xaL) != 0) {

                        if (program != null) {
                            // read program.description
                            programDescription = program.getDescription();
                            // read program.title
                            programTitle = program.getTitle();
                        }
                }
        }

        if ((dirtyFlags & 0xeL) != 0) {

            TextViewBindingAdapter.setText(this.programPosterAired, airedText);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            TextViewBindingAdapter.setText(this.programPosterDescription, programDescription);
            TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
        }
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramHlistItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramHlistItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated with no parent and not attached, so the caller places the root view.
        return bind(inflater.inflate(R.layout.program_hlist_item, null, false), bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param parent The parent view of the inflated layout.
     * @param attachToParent True if the inflated binding will become a child of <code>parent</code>.  Otherwise, <code>parent</code>
     *        will be used only for its LayoutParams.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramHlistItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param parent The parent view of the inflated layout.
     * @param attachToParent True if the inflated binding will become a child of <code>parent</code>.  Otherwise, <code>parent</code>
     *        will be used only for its LayoutParams.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramHlistItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
            return (ProgramHlistItemBinding)DataBindingUtil.inflate(inflater, R.layout.program_hlist_item, parent, attachToParent, bindingComponent);

    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @return The binding for the root View.
     */
    public static ProgramHlistItemBinding bind(View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the root View.
     */
    public static ProgramHlistItemBinding bind(View root, DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag. Any other view throws before a binding is
        // built.
        if (!"layout/program_hlist_item_0".equals(root.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + root.getTag());
        }
        return new ProgramHlistItemBinding(bindingComponent, root);
    }
}
