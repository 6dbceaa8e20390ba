/*
 * Loads a HAL representation in the background and fills a reflectively created adapter with the
 * items a ListTransform extracts from it. doInBackground runs the base task's work, transforms
 * mTaskRR into a list, creates the adapter only when none exists yet, and passes the list to
 * addFromReadableRepresentation. onPostExecute reports the adapter and representation to the
 * callbacks. The layout selector and image fetcher reach the adapter only at creation time, so
 * they must be in place before the first run.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.util.Log;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.transform.ListTransform;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

public class RRAsyncTask extends AsyncHALContentTask {

    private final static String TAG = RRAsyncTask.class.getSimpleName();

    protected ListTransform mTransform;
    protected ReadableRepresentationAdapter mDataAdapter = null;
    protected MediaLayoutSelector mMediaLayoutSelector;
    protected ImageFetcher mImageFetcher;
    /**
     * Adapter class built in getInstanceOfT. It needs a public single-Context constructor.
     */
    private Class typeArgumentClass;

    public RRAsyncTask(Context context, int taskID) {
        super(context, taskID);
    }

    public RRAsyncTask(AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    /**
     * Shares rather than duplicates the source task's adapter, transform and selector, so a
     * follow-up load appends to the same adapter.
     */
    public RRAsyncTask(RRAsyncTask rrAsyncHALContentTask) {
      super(rrAsyncHALContentTask);
      this.mDataAdapter = rrAsyncHALContentTask.getDataAdapter();
      this.mTransform = rrAsyncHALContentTask.getTransform();
      this.mMediaLayoutSelector = rrAsyncHALContentTask.getMediaLayoutSelector();
      this.typeArgumentClass = rrAsyncHALContentTask.getTypeArgumentClass();
      this.mImageFetcher = rrAsyncHALContentTask.getImageFetcher();
    }

    /**
     * Leaves the adapter and image fetcher null. The adapter is made on the first background run,
     * using whatever fetcher was set by then.
     */
    public RRAsyncTask(Class<? extends ReadableRepresentationAdapter> adapterType, AsyncHALContentTaskBaseCallbacks callbacks, MediaLayoutSelector mediaLayoutSelector, ListTransform transform, int taskID) {
      super(callbacks, taskID);
      this.mTransform = transform;
      this.mDataAdapter = null;
      this.mMediaLayoutSelector = mediaLayoutSelector;
      this.typeArgumentClass = adapterType;
      this.mImageFetcher = null;
    }

    @Override
    protected Void doInBackground(String... params) {
        super.doInBackground(params);

        // A null representation skips transforming entirely. The callbacks still receive whatever
        // adapter existed, which may be null.
        if (mTaskRR == null){
          Log.i(TAG, "Readable resource was null for:" + Arrays.toString(params));
        }
        else if (!isCancelled()){

          List rrList = (List) mTransform.apply(mTaskRR);
            // Creation happens only once per adapter, so repeated or copied tasks keep adding to
            // one adapter.
            if (mDataAdapter == null){
                mDataAdapter = getInstanceOfT();
            }

            // The task may have been cancelled while the adapter was being created
            if (!isCancelled()){
              // The second cancellation check avoids filling an adapter for a task that was
              // cancelled during transformation or adapter creation.
              mDataAdapter.addFromReadableRepresentation(rrList);
            }

        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mCallbacks.onAsyncHALContentTaskDone(mTaskID, mDataAdapter, mTaskRR);
    }

    public ReadableRepresentationAdapter getDataAdapter() {
        return mDataAdapter;
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public ReadableRepresentationAdapter getInstanceOfT(){
        ReadableRepresentationAdapter instance = null;
        try {
            Class[] args = new Class[1];
            args[0] = Context.class;
            // Requires a public constructor taking exactly one Context, invoked with the task's
            // context. initAdapter then receives the selector and fetcher as they stand now.
            instance = (ReadableRepresentationAdapter) typeArgumentClass.getConstructor(args).newInstance(mContext);
            instance.initAdapter(mMediaLayoutSelector, mImageFetcher);
        } catch (InstantiationException iex){
            iex.printStackTrace();
        } catch (IllegalAccessException iaex) {
            iaex.printStackTrace();
        } catch (NoSuchMethodException nsex){
            nsex.printStackTrace();
        } catch (InvocationTargetException itex) {
            itex.printStackTrace();
        }
        // Returns null if lookup, access, instantiation or the constructor itself failed; the
        // errors are only printed.
        return instance;
    }

    public MediaLayoutSelector getMediaLayoutSelector() {
        return mMediaLayoutSelector;
    }

  public ListTransform getTransform() {
    return mTransform;
  }

  public Class getTypeArgumentClass() {
    return typeArgumentClass;
  }
}
