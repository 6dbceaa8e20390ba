/*
 * Converts between binding layout ids, the tags on inflated root views and BR variable ids for the
 * data-binding runtime. A root tag goes through getLayoutId to a layout id. getDataBinder then
 * turns that id and the root view into a binding object. convertBrIdToString reads names back from
 * a table filled once in the static initializer. One layout, the recording media list item, has
 * two configurations: both of its tags give the same layout id, and the view's tag decides which
 * implementation is built. Unknown input gives 0 or null rather than an exception, except for a
 * bad tag on that recording layout.
 */
package android.databinding;

import android.view.View;

import fi.lanrovia.hbx.api.client.BR;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBinding;
import fi.lanrovia.hbx.api.client.databinding.ProgramBucketItemBinding;
import fi.lanrovia.hbx.api.client.databinding.ProgramHlistItemBinding;
import fi.lanrovia.hbx.api.client.databinding.ProgramMediaSimpleListItemBinding;
import fi.lanrovia.hbx.api.client.databinding.RecordingBucketItemBinding;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingLargeImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingProgramItemBinding;

/**
 * Maps the app's binding layouts to their binding classes. DataBindingUtil creates one instance
 * and calls getLayoutId, both getDataBinder overloads and convertBrIdToString;
 * ViewDataBinding reads TARGET_MIN_SDK (USE_TAG_ID when >= 14).
 */
class DataBinderMapper {

    /** minSdkVersion of the app (AndroidManifest uses-sdk). */
    final static int TARGET_MIN_SDK = 17;

    /**
     * Each constant is "configuration/layoutname_0". Both getLayoutId and the recording branch of
     * getDataBinder compare it with equals, so it must equal the root view's tag exactly.
     */
    private static final String TAG_CHANNEL_ITEM_TOP_POSTER = "layout/channel_item_top_poster_0";
    private static final String TAG_PROGRAM_BUCKET_ITEM = "layout/program_bucket_item_0";
    private static final String TAG_PROGRAM_HLIST_ITEM = "layout/program_hlist_item_0";
    private static final String TAG_PROGRAM_MEDIA_SIMPLE_LIST_ITEM = "layout/program_media_simple_list_item_0";
    private static final String TAG_RECORDING_BUCKET_ITEM = "layout/recording_bucket_item_0";
    private static final String TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM = "layout/recording_media_simple_list_item_0";
    /**
     * This tag gives the same layout id as TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM, but getDataBinder
     * builds a different implementation class for it.
     */
    private static final String TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM_LARGE = "layout-large/recording_media_simple_list_item_0";
    private static final String TAG_RECORDING_PROGRAM_ITEM = "layout/recording_program_item_0";

    /** BR id to variable name; index is the BR constant. */
    private static final String[] BR_NAMES;
    static {
        // The size assumes BR.recording is the highest id. Any slot below it that is left
        // unassigned stays null, and convertBrIdToString returns that null.
        BR_NAMES = new String[BR.recording + 1];
        BR_NAMES[BR._all] = "_all";
        BR_NAMES[BR.bucket] = "bucket";
        BR_NAMES[BR.bucketIndex] = "bucketIndex";
        BR_NAMES[BR.channel] = "channel";
        BR_NAMES[BR.context] = "context";
        BR_NAMES[BR.currentProgram] = "currentProgram";
        BR_NAMES[BR.datetimePrinter] = "datetimePrinter";
        BR_NAMES[BR.index] = "index";
        BR_NAMES[BR.nextProgram] = "nextProgram";
        BR_NAMES[BR.program] = "program";
        BR_NAMES[BR.recording] = "recording";
    }

    public DataBinderMapper() {
    }

    /**
     * Binding for the root view of a binding layout, or null when layoutId is not one. The
     * single-configuration bindings check the root tag themselves (and throw on a wrong one); the
     * recording list item has a layout and a layout-large variant and is picked by its tag.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // A layout id with no case here drops out of the switch to the null at the end, which
        // tells the caller the view is not a binding layout.
        switch (layoutId) {
            case R.layout.channel_item_top_poster:
                return ChannelItemTopPosterBinding.bind(view, bindingComponent);
            case R.layout.program_bucket_item:
                return ProgramBucketItemBinding.bind(view, bindingComponent);
            case R.layout.program_hlist_item:
                return ProgramHlistItemBinding.bind(view, bindingComponent);
            case R.layout.program_media_simple_list_item:
                return ProgramMediaSimpleListItemBinding.bind(view, bindingComponent);
            case R.layout.recording_bucket_item:
                return RecordingBucketItemBinding.bind(view, bindingComponent);
            case R.layout.recording_program_item:
                return RecordingProgramItemBinding.bind(view, bindingComponent);
            // The braces scope the local tag to this case. For example, a view inflated from the
            // large configuration carries "layout-large/recording_media_simple_list_item_0". The
            // check below fails for it, and the next one builds the large implementation.
            case R.layout.recording_media_simple_list_item: {
                final Object tag = view.getTag();
                if (TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM.equals(tag)) {
                    return new RecordingMediaSimpleListItemBindingImpl(bindingComponent, view);
                }
                if (TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM_LARGE.equals(tag)) {
                    return new RecordingMediaSimpleListItemBindingLargeImpl(bindingComponent, view);
                }
                // The layout id matched but neither tag did, for example a root with no tag, which
                // gives "Received: null". This is the only input that makes getDataBinder throw
                // rather than return null.
                throw new IllegalArgumentException(
                        "The tag for recording_media_simple_list_item is invalid. Received: " + tag);
            }
        }
        return null;
    }

    /**
     * Bindings for layouts with a merge root (several top-level views). The app has none.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // It always returns null, so a multi-root inflation through this mapper gets no binding.
        return null;
    }

    /**
     * Layout id for a binding root tag ("layout/NAME_0", "layout-large/NAME_0"), 0 if unknown.
     */
    int getLayoutId(String tag) {
        // A view without a tag gives 0 here. Switching on a null String would throw a
        // NullPointerException.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case TAG_CHANNEL_ITEM_TOP_POSTER:
                return R.layout.channel_item_top_poster;
            case TAG_PROGRAM_BUCKET_ITEM:
                return R.layout.program_bucket_item;
            case TAG_PROGRAM_HLIST_ITEM:
                return R.layout.program_hlist_item;
            case TAG_PROGRAM_MEDIA_SIMPLE_LIST_ITEM:
                return R.layout.program_media_simple_list_item;
            case TAG_RECORDING_BUCKET_ITEM:
                return R.layout.recording_bucket_item;
            case TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM:
            // The two tags fall through to one layout id. Choosing between them is left to
            // getDataBinder.
            case TAG_RECORDING_MEDIA_SIMPLE_LIST_ITEM_LARGE:
                return R.layout.recording_media_simple_list_item;
            case TAG_RECORDING_PROGRAM_ITEM:
                return R.layout.recording_program_item;
        }
        return 0;
    }

    /** Variable name of a BR id, or null for an unknown id. */
    String convertBrIdToString(int id) {
        // Ids outside the array give null instead of an ArrayIndexOutOfBoundsException. For
        // example, BR.recording + 1 equals the array length and returns null.
        if (id < 0 || id >= BR_NAMES.length) {
            return null;
        }
        return BR_NAMES[id];
    }
}
