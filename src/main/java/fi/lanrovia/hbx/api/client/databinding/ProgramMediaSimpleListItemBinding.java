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
 * Binds a ProgramMedia to program_media_simple_list_item. It shows the same three texts as the
 * horizontal item but uses the full date format. Its title sits in slot 1 and its airing line in
 * slot 2.
 */
public class ProgramMediaSimpleListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The logo is found by id, not by tag, and fills slot 4.
        sViewsWithIds.put(R.id.logo, 4);
    }
    // views
    public final ImageView logo;
    public final RelativeLayout mediaItem;
    public final TextView programPosterAiring;
    public final TextView programPosterDescription;
    public final TextView programPosterTitle;
    // variables
    private ProgramMedia mProgram;
    private Context mContext;
    private Integer mIndex;
    // dirty flags: 0x2 program, 0x4 context, 0x8 invalidate all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ProgramMediaSimpleListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five slots: 0 is the root, 1 is the title, 2 is the airing line, 3 is the description
        // and 4 is the logo.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.logo = (ImageView) bindings[4];
        this.mediaItem = (RelativeLayout) bindings[0];
        // Removes the lookup tag from each bound view. The id-found logo needs no such step.
        this.mediaItem.setTag(null);
        this.programPosterAiring = (TextView) bindings[2];
        this.programPosterAiring.setTag(null);
        this.programPosterDescription = (TextView) bindings[3];
        this.programPosterDescription.setTag(null);
        this.programPosterTitle = (TextView) bindings[1];
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Guarantees one full binding pass after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits, because 0x8 already matches both masks.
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
            // Returns false for any id not listed, leaving the binding unchanged.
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
            // 0x2 matches both masks, so the title, description and airing line all refresh.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setContext(Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // 0x4 matches only mask 0xe. A new context reformats the airing line and leaves the
            // title and description untouched.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    /**
     * Stored for callers only. No bit is marked and no rebind is requested.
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
            // Reading and zeroing under one lock keeps a concurrent setter's bit for the following
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProgramMedia program = mProgram;
        String airingText = null;
        String programDescription = null;
        Context context = mContext;
        DateTimeFormatter timeFormatter = null;
        DateTime programStartTime = null;
        String programTitle = null;
        DateTimeFormatter dateFormatter = null;
        String startDateText = null;
        String startTimeText = null;

        if ((dirtyFlags & 0xeL) != 0) {



                if (program != null) {
                    // read program.startTime
                    programStartTime = program.mStartTime;
                }

                timeFormatter = (DateFormatHelper.getTimeFormat(context));
                // Full date format, unlike the short one in the horizontal item.
                dateFormatter = (DateFormatHelper.getDateTimeFormatter(context));


            if((dirtyFlags & 0xeL) != 0) {
                // Without a program or start time, both the date and time parts remain null.
                if(programStartTime != null) {
                    // read program.startTime formatted as date
                    startDateText = (programStartTime.toString(dateFormatter));
                    // read program.startTime formatted as time
                    startTimeText = (programStartTime.toString(timeFormatter));
                }
                if((dirtyFlags & 0xeL) != 0) {
                    // date + " "
                    airingText = startDateText + (" ");
                }
                if((dirtyFlags & 0xeL) != 0) {
                    // (date + " ") + time
                    airingText = airingText + (startTimeText);
                }
            }

                // Only program or invalidate all re-reads the title and description.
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

            TextViewBindingAdapter.setText(this.programPosterAiring, airingText);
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
    public static ProgramMediaSimpleListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramMediaSimpleListItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.program_media_simple_list_item, null, false), bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param parent The parent view of the inflated layout.
     * @param attachToParent True if the inflated binding will become a child of <code>parent</code>.  Otherwise, <code>parent</code>
     *        will be used only for its LayoutParams.
     * @return The binding for the inflated XML layout resource file.
     */
    public static ProgramMediaSimpleListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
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
    public static ProgramMediaSimpleListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
            return (ProgramMediaSimpleListItemBinding)DataBindingUtil.inflate(inflater, R.layout.program_media_simple_list_item, parent, attachToParent, bindingComponent);

    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @return The binding for the root View.
     */
    public static ProgramMediaSimpleListItemBinding bind(View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the root View.
     */
    public static ProgramMediaSimpleListItemBinding bind(View root, DataBindingComponent bindingComponent) {
        // Rejects any root whose tag is not this layout's tag by throwing a RuntimeException.
        if (!"layout/program_media_simple_list_item_0".equals(root.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + root.getTag());
        }
        return new ProgramMediaSimpleListItemBinding(bindingComponent, root);
    }
}
