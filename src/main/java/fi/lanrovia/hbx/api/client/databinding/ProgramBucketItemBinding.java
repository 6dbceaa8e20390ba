/*
 * Binds a media bucket tile. The title shows the bucket's name, and the description shows a
 * plural-formatted item count built from the bucket count and the context's resources. Setting the
 * bucket or the context sets dirty bits and requests a rebind. executeBindings takes and clears
 * those bits under the instance lock and rewrites only the affected TextViews. The constructor
 * locates six views and marks everything dirty, so the first pass fills both texts.
 */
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

import fi.lanrovia.hbx.api.client.BR;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

public class ProgramBucketItemBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    /**
     * Slots for views located by id rather than by binding tag: logo container 3, logo 4, aired
     * text 5.
     */
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.logo_container, 3);
        viewsWithIds.put(R.id.logo, 4);
        viewsWithIds.put(R.id.program_poster_aired, 5);
    }
    // views
    public final ImageView logo;
    public final RelativeLayout logoContainer;
    public final RelativeLayout mediaItem;
    public final TextView programPosterAired;
    public final TextView programPosterDescription;
    public final TextView programPosterTitle;
    // variables
    private MediaBucket bucket;
    private Integer bucketIndex;
    private Context context;

    public ProgramBucketItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots 0–2 (item root, title, description) have their tags cleared after lookup; slots
        // 3–5 come from viewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, includes, viewsWithIds);
        this.logo = (ImageView) bindings[4];
        this.logoContainer = (RelativeLayout) bindings[3];
        this.mediaItem = (RelativeLayout) bindings[0];
        this.mediaItem.setTag(null);
        this.programPosterAired = (TextView) bindings[5];
        this.programPosterDescription = (TextView) bindings[2];
        this.programPosterDescription.setTag(null);
        this.programPosterTitle = (TextView) bindings[1];
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static ProgramBucketItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ProgramBucketItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view lacking exactly this tag is rejected with a RuntimeException.
        if (!"layout/program_bucket_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ProgramBucketItemBinding(bindingComponent, view);
    }

    public static ProgramBucketItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ProgramBucketItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.program_bucket_item, null, false), bindingComponent);
    }

    public static ProgramBucketItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ProgramBucketItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        return (ProgramBucketItemBinding) DataBindingUtil.inflate(inflater, R.layout.program_bucket_item, root,
                attachToRoot, bindingComponent);
    }

    @Override
    public void invalidateAll() {
    synchronized(this) {
        // 0x8 is the everything bit, present in both masks used by executeBindings, 0xe and 0xa.
        dirtyFlags = 0x8L;
    }
    requestRebind();
}

    @Override
    public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
}

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            // An unknown id returns false, and a value of the wrong type fails at the cast.
            if (BR.bucket == variableId) {
                setBucket((MediaBucket) variable);
            }
            else if (BR.bucketIndex == variableId) {
                setBucketIndex((Integer) variable);
            }
            else if (BR.context == variableId) {
                setContext((Context) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    public void setBucket(MediaBucket Bucket) {
        this.bucket = Bucket;
        synchronized(this) {
            // 0x2 marks the bucket, which feeds both the title (mask 0xa) and the description
            // (mask 0xe).
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.bucket);
        super.requestRebind();
    }

    public MediaBucket getBucket() {
        return bucket;
    }

    public void setBucketIndex(Integer BucketIndex) {
        // Only stores the index: no dirty bit is set, so no view changes from it.
        this.bucketIndex = BucketIndex;
    }

    public Integer getBucketIndex() {
        return bucketIndex;
    }

    public void setContext(Context Context) {
        this.context = Context;
        synchronized(this) {
            // 0x4 marks the context, which only the description (mask 0xe) uses, because the count
            // string needs its Resources.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.context);
        super.requestRebind();
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local field id triggers a rebind; every case returns false.
        switch (localFieldId) {
            case 0 :
                return false;
            case 1 :
                return false;
            case 2 :
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // This local copy shadows the field, which is why the shared value is reached as
        // this.dirtyFlags.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String programPosterDescriptionContextLoadLabelBucketItemCountQuantityStringPluralsGeneralItemCountBucketCount = null;
        int bucketGetCount = 0;
        Resources contextResources = null;
        java.lang.String bucketGetName = null;
        MediaBucket bucket = this.bucket;
        Context context = this.context;

        // Example: a bucket with count 3 and a set context give
        // getQuantityString(R.plurals.general_item_count, 3, 3), the plural form for 3 with 3 as
        // its format argument. With no context the description stays null. With a context but no
        // bucket the count used is 0.
        if ((dirtyFlags & 0xeL) != 0) {


                if (bucket != null) {
                    // read bucket.count
                    bucketGetCount = bucket.getCount();
                }
                if (context != null) {
                    // read context.getResources()
                    contextResources = context.getResources();
                }


                if (contextResources != null) {
                    // read context.getResources().getQuantityString(R.plurals.general_item_count, bucketCount, bucketCount)
                    programPosterDescriptionContextLoadLabelBucketItemCountQuantityStringPluralsGeneralItemCountBucketCount = contextResources.getQuantityString(R.plurals.general_item_count, bucketGetCount, bucketGetCount);
                }
        }
        // The title is recomputed only for a bucket change or a full invalidation; a null bucket
        // leaves it null.
        if ((dirtyFlags & 0xaL) != 0) {

                if (bucket != null) {
                    // read bucket.name
                    bucketGetName = bucket.getName();
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.programPosterDescription, programPosterDescriptionContextLoadLabelBucketItemCountQuantityStringPluralsGeneralItemCountBucketCount);
        }
        // A context change alone (0x4) skips this write, so the title keeps its current text.
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.programPosterTitle, bucketGetName);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
