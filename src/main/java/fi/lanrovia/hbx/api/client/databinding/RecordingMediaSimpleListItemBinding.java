package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

/**
 * Abstract base for the recording list item. It holds the views and variables, while the subclass
 * supplies the setters and the binding work.
 */
public abstract class RecordingMediaSimpleListItemBinding extends ViewDataBinding {
    // views
    public final ImageView imageButtonPlay;
    public final ImageView logo;
    public final RelativeLayout mediaItem;
    public final TextView programPosterAired;
    public final TextView programPosterDescription;
    public final TextView programPosterTitle;
    // variables
    protected Context mContext;
    protected Integer mIndex;
    protected RecordingProgramMedia mRecording;

    /**
     * The views arrive already resolved from the subclass. No lookup or tag clearing happens here.
     */
    protected RecordingMediaSimpleListItemBinding(DataBindingComponent bindingComponent, View root_, int localFieldCount
        , ImageView imageButtonPlay
        , ImageView logo
        , RelativeLayout mediaItem
        , TextView programPosterAired
        , TextView programPosterDescription
        , TextView programPosterTitle
    ) {
        super(bindingComponent, root_, localFieldCount);
        this.imageButtonPlay = imageButtonPlay;
        this.logo = logo;
        this.mediaItem = mediaItem;
        this.programPosterAired = programPosterAired;
        this.programPosterDescription = programPosterDescription;
        this.programPosterTitle = programPosterTitle;
    }
    /**
     * The setters are abstract, and the getters return whatever the subclass last stored in the
     * protected fields.
     */
    public abstract void setContext(Context Context);
    public abstract void setIndex(Integer index);
    public abstract void setRecording(RecordingProgramMedia Recording);
    public Context getContext() {
        return mContext;
    }
    public Integer getIndex() {
        return mIndex;
    }
    public RecordingProgramMedia getRecording() {
        return mRecording;
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingMediaSimpleListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingMediaSimpleListItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Unlike the concrete item bindings, this always goes through DataBindingUtil. The
        // returned instance is a concrete subclass cast to this type.
        return (RecordingMediaSimpleListItemBinding)DataBindingUtil.inflate(inflater, R.layout.recording_media_simple_list_item, null, false, bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used when inflating the binding.
     * @param parent The parent view of the inflated layout.
     * @param attachToParent True if the inflated binding will become a child of <code>parent</code>.  Otherwise, <code>parent</code>
     *        will be used only for its LayoutParams.
     * @return The binding for the inflated XML layout resource file.
     */
    public static RecordingMediaSimpleListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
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
    public static RecordingMediaSimpleListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
            return (RecordingMediaSimpleListItemBinding)DataBindingUtil.inflate(inflater, R.layout.recording_media_simple_list_item, parent, attachToParent, bindingComponent);

    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @return The binding for the root View.
     */
    public static RecordingMediaSimpleListItemBinding bind(View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds to the root View of an XML layout file.
     * @param root The root view of an XML layout file.
     * @param bindingComponent The {@link DataBindingComponent} to use with the binding.
     * @return The binding for the root View.
     */
    public static RecordingMediaSimpleListItemBinding bind(View root, DataBindingComponent bindingComponent) {
        // There is no tag check in this class. The layout id is passed on and the result is cast.
        return (RecordingMediaSimpleListItemBinding)bind(bindingComponent, root, R.layout.recording_media_simple_list_item);
    }
}
