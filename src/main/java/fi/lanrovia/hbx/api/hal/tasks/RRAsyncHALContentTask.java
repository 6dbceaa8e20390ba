/*
 * Turns a fetched HAL representation into list items held by an adapter that is created by
 * reflection, in the background. After the base task's background work, doInBackground applies the
 * ListTransform to mTaskRR, creates the adapter on first use from the stored adapter class, and
 * adds the resulting list. onPostExecute then passes the adapter and the representation to the
 * callbacks under this task's ID. The ImageFetcher has to be set before the adapter is created,
 * because it is handed over only once, inside getInstanceOfT.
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

public class RRAsyncHALContentTask extends AsyncHALContentTask {

    private final static String TAG = RRAsyncHALContentTask.class.getSimpleName();

    protected ListTransform mTransform;

    protected ReadableRepresentationAdapter mDataAdapter = null;

    protected MediaLayoutSelector mMediaLayoutSelector;

    protected ImageFetcher mImageFetcher;

    /**
     * Adapter class to instantiate. It must have a public constructor that takes a single Context,
     * or getInstanceOfT yields null.
     */
    private Class typeArgumentClass;

    public RRAsyncHALContentTask(Context context, int taskID) {
        super(context, taskID);
    }

    public RRAsyncHALContentTask(AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    /**
     * Copies references, not objects. The new task shares the same adapter, so its doInBackground
     * skips creation and adds to the items already there.
     */
    public RRAsyncHALContentTask(RRAsyncHALContentTask rrAsyncHALContentTask) {
      super(rrAsyncHALContentTask);
      this.mDataAdapter = rrAsyncHALContentTask.getDataAdapter();
      this.mTransform = rrAsyncHALContentTask.getTransform();
      this.mMediaLayoutSelector = rrAsyncHALContentTask.getMediaLayoutSelector();
      this.typeArgumentClass = rrAsyncHALContentTask.getTypeArgumentClass();
      this.mImageFetcher = rrAsyncHALContentTask.getImageFetcher();
    }

    /**
     * The adapter stays null until the first background run, and no ImageFetcher is set. Call
     * setImageFetcher before executing if the adapter needs one.
     */
    public RRAsyncHALContentTask(Class<? extends ReadableRepresentationAdapter> adapterType, AsyncHALContentTaskBaseCallbacks callbacks, MediaLayoutSelector mediaLayoutSelector, ListTransform transform, int taskID) {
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

        // With no representation there is nothing to transform. The adapter is left as it was,
        // possibly null, and onPostExecute still reports it.
        if (mTaskRR == null){
          Log.i(TAG, "Readable resource was null for:" + Arrays.toString(params));
        }
        else if (!isCancelled()){

          List rrList = (List) mTransform.apply(mTaskRR);

            // The adapter is created lazily, so a task built by the copy constructor reuses the
            // adapter it was given.
            if (mDataAdapter == null){
                mDataAdapter = getInstanceOfT();
            }

            // The task may have been cancelled while the adapter was being created
            if (!isCancelled()){
              mDataAdapter.add(rrList);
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
        // The callback gets the task ID, so one callbacks object can tell apart the results of
        // several tasks.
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
            // Looks up the public (Context) constructor and calls it with the task's context. The
            // adapter is then initialised with the layout selector and image fetcher current at
            // that moment; setting a fetcher later does not reach this adapter.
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
        // Null when any reflective step fails, since the four caught exceptions are only printed.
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
