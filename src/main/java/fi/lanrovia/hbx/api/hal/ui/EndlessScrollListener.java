/*
 * Loads the next page of HAL content when a RecyclerView is scrolled near its end. Each scroll
 * event works out how many items remain past the first visible one. If the current task has
 * finished and the remaining items are within the threshold, it checks that task's representation
 * for a link under the hal_next rel. When such a link exists, it starts a task built from the old
 * one on the thread pool and keeps it as the current task, so the next page chains from the latest
 * one.
 */
package fi.lanrovia.hbx.api.hal.ui;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.kled.R;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final String tag = EndlessScrollListener.class.getSimpleName();
    /**
     * Number of items from the end at which the next page is requested; the single-argument
     * constructor keeps 5.
     */
    private int visibleThreshold = 5;
    /**
     * Replaced by each newly started page task, so later checks read the status and links of the
     * most recent page.
     */
    private RRAsyncHALContentTask task;
    private boolean loading = false;

    public EndlessScrollListener(RRAsyncHALContentTask task) {
        this.task = task;
    }

    public EndlessScrollListener(RRAsyncHALContentTask task, int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.task = task;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        Log.v(tag, "On scrolled!");
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        int totalItemCount = view.getLayoutManager().getItemCount();

        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        int pastVisibleItems;
        // GridLayoutManager extends LinearLayoutManager and so also passes this check.
        if (layoutManager instanceof LinearLayoutManager) {
            pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            throw new IllegalStateException("Layout manager not supported" + layoutManager.getClass());
        }

        // Requiring FINISHED stops a second page request while one is still loading, and it also
        // means nothing loads until the first task has completed.
        if (!loading && task.getStatus() == AsyncTask.Status.FINISHED) {

            // With 20 items, 6 children on screen and threshold 5, the test is 14 <= first + 5, so
            // loading starts once the first visible position reaches 9.
            if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + visibleThreshold)) {
                try {
                    loading = true;
                    ReadableRepresentation tmpRR = task.getTaskRR();

                    if ((tmpRR != null) && (tmpRR.getLinkByRel(task.getContext().getString(R.string.hal_next)) != null)) {
                        RRAsyncHALContentTask newTask = new RRAsyncHALContentTask(task);
                        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newTask.getContext().getString(R.string.hal_next));
                        task = newTask;
                    }
                } finally {
                    loading = false;
                }
            }
        }
    }
}
