package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.content.res.Resources;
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
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

/**
 * Binds a MediaBucket: the name goes to the title and an item-count plural to the description. The
 * logo and programPosterAired are looked up but never written here.
 */
public class RecordingBucketItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Both are found by id, in slots 3 and 4. Only the title (1) and description (2) carry
        // bindings.
        sViewsWithIds.put(R.id.logo, 3);
        sViewsWithIds.put(R.id.program_poster_aired, 4);
    }
    // views
    public final ImageView logo;
    public final RelativeLayout mediaItem;
    public final TextView programPosterAired;
    public final TextView programPosterDescription;
    public final TextView programPosterTitle;
    // variables
    private Integer mBucketIndex;
    private MediaBucket mBucket;
    private Context mContext;
    // dirty flags: 0x2 bucket, 0x4 context, 0x8 invalidate all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public RecordingBucketItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.logo = (ImageView) bindings[3];
        this.mediaItem = (RelativeLayout) bindings[0];
        this.mediaItem.setTag(null);
        // No setTag(null) here, since this view is found by id rather than by a binding tag.
        this.programPosterAired = (TextView) bindings[4];
        this.programPosterDescription = (TextView) bindings[2];
        this.programPosterDescription.setTag(null);
        this.programPosterTitle = (TextView) bindings[1];
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
            // Unlisted ids fall through to false.
            case 2 :
                setBucketIndex((Integer) variable);
                return true;
            case 1 :
                setBucket((MediaBucket) variable);
                return true;
            case 4 :
                setContext((Context) variable);
                return true;
        }
        return false;
    }

    /**
     * Only stores the index. No dirty bit is set and no rebind is requested.
     */
    public void setBucketIndex(Integer bucketIndex) {
        this.mBucketIndex = bucketIndex;
    }
    public void setBucket(MediaBucket Bucket) {
        this.mBucket = Bucket;
        synchronized(this) {
            // Bit 0x2 is in both masks, so both the name and the count text refresh.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setContext(Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Bit 0x4 is only in mask 0xe, so a new context redoes the count text, which needs
            // resources, and leaves the name alone.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public Integer getBucketIndex() {
        return mBucketIndex;
    }
    public MediaBucket getBucket() {
        return mBucket;
    }
    public Context getContext() {
        return mContext;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taken and cleared under the lock, so a setter that runs mid-pass keeps its bit for
            // the next pass.
            mDirtyFlags = 0;
        }
        int bucketCount = 0;
        MediaBucket bucket = mBucket;
        Context context = mContext;
        Resources contextResources = null;
        String bucketName = null;
        String itemCountText = null;

        // The count is both the plural selector and the format argument. For a count of 3 the call
        // is getQuantityString(general_item_count, 3, 3).
        if ((dirtyFlags & 0xeL) != 0) {



                // With no bucket the count stays 0, and the zero form is still shown if a context
                // exists.
                if (bucket != null) {
                    // read bucket.count
                    bucketCount = bucket.getCount();
                }
                // With no context there are no resources, so the count text is null and the
                // description is cleared.
                if (context != null) {
                    // read context.resources
                    contextResources = context.getResources();
                }


                // read the item count plural for bucket.count
                itemCountText = ((contextResources!=null)? contextResources.getQuantityString(R.plurals.general_item_count, bucketCount, bucketCount):null);
        }
        // The name depends only on the bucket, so mask 0xa leaves out the context bit.
        if ((dirtyFlags & 0xaL) != 0) {



                if (bucket != null) {
                    // read bucket.name
                    bucketName = bucket.getName();
                }
        }

        if ((dirtyFlags & 0xeL) != 0) {

            TextViewBindingAdapter.setText(this.programPosterDescription, itemCountText);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            TextViewBindingAdapter.setText(this.programPosterTitle, bucketName);
        }
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingBucketItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingBucketItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.recording_bucket_item, null, false), bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param parent The parent view of the inflated layout.
     * @param attachToParent True if the inflated binding will become a child of <code>parent</code>.  Otherwise, <code>parent</code>
     *        will be used only for its LayoutParams.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingBucketItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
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
    public static RecordingBucketItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
            return (RecordingBucketItemBinding)DataBindingUtil.inflate(inflater, R.layout.recording_bucket_item, parent, attachToParent, bindingComponent);

    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @return The binding for the root View.
     */
    public static RecordingBucketItemBinding bind(View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the root View.
     */
    public static RecordingBucketItemBinding bind(View root, DataBindingComponent bindingComponent) {
        // Only a root tagged for recording_bucket_item is accepted. Anything else throws.
        if (!"layout/recording_bucket_item_0".equals(root.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + root.getTag());
        }
        return new RecordingBucketItemBinding(bindingComponent, root);
    }
}
