/*
 * Activity whose data flow is driven by task ids. initData starts either the user-resource load
 * or, once subscriptionsUrl is known, a direct subscriptions load. onAsyncHALContentTaskDone sorts
 * the results by id and ends in showSubscriptions, which replaces the adapter every time.
 * subscriptionsUrl is the shared state: the first load sets it, so later reloads skip the user
 * step. A swipe goes to the dismiss callbacks, then to confirmDelete, then to deleteSubscription.
 * The delete result calls initData again, so the list is always rebuilt from the server rather
 * than edited in place.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.SubscriptionRVAdapter;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's subscriptions (favourite schedules and recordings, channel auto-records). They
 * are read from the user resource: service root, then its "me" link, then the resources embedded
 * there under "xrtv:subscription" or, when it only links them, the resource behind its
 * "xrtv:subscription" link. Swiping a deletable subscription away asks for confirmation and
 * deletes it through its self link.
 */
public class SubscriptionActivity extends DataAccessActivity
{
    private static final String TAG = SubscriptionActivity.class.getSimpleName();

    /*
     * Async task ids
     */
    private static final int TASK_USER = 0;
    /**
     * The ids tell the tasks apart, because every result arrives in the same
     * onAsyncHALContentTaskDone.
     */
    private static final int TASK_SUBSCRIPTIONS = 1;
    private static final int TASK_DELETE_SUBSCRIPTION = 2;

    private RecyclerView recyclerView;
    /**
     * This view becomes visible only when a load leaves no subscriptions.
     */
    private View emptyView;
    private SubscriptionRVAdapter subscriptionAdapter;

    /**
     * Resource holding the subscriptions, known after the first load. Reloads fetch only this.
     */
    private String subscriptionsUrl;

    private void confirmDelete(final Subscription subscription) {
        // The message is the readable type, plus the record location in parentheses when there is
        // one.
        String message = subscription.getReadableType(this);
        if (subscription.hasRecordLocation()) {
            message = message + " (" + subscription.getReadableRecordLocation() + ")";
        }

        new AlertDialog.Builder(this)
                .setTitle(subscription.getName())
                .setMessage(message)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only on the positive button. Cancel or dismissing the
                        // dialog leaves the subscription as it is.
                        deleteSubscription(subscription);
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .setCancelable(true)
                .show();
    }

    private void deleteSubscription(Subscription subscription) {
        Link selfLink = subscription.getResourceLink();

        if (selfLink == null) {
            Log.w(TAG, "Subscription without a self link: " + subscription.getName());
            return;
        }
        // executeOnExecutor with the thread pool lets the delete run alongside other tasks instead
        // of waiting in AsyncTask's serial queue.
        new AsyncDeleteHALContentTask((Context) this, TASK_DELETE_SUBSCRIPTION)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selfLink);
    }

    /**
     * The subscription shown at the given adapter position, or null when its row is not laid out.
     */
    private Subscription getSubscriptionAt(int position) {
        // This returns null for rows that are off screen or not yet laid out. Callers treat that
        // as "nothing to act on".
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

        if (holder instanceof SubscriptionRVAdapter.SubscriptionViewHolder) {
            return ((SubscriptionRVAdapter.SubscriptionViewHolder) holder).subscription;
        }
        return null;
    }

    private void loadSubscriptions(String url) {
        new AsyncHALContentTask((Context) this, TASK_SUBSCRIPTIONS)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Shows the subscriptions embedded in the given resource. Entries of an unknown kind are
     * skipped.
     */
    private void showSubscriptions(ReadableRepresentation rr) {
        List subscriptions = new ArrayList();

        for (ReadableRepresentation subscriptionRR : rr.getResourcesByRel(getString(R.string.xrtv_subscription))) {
            try {
                // One malformed entry is logged and skipped, so it does not empty the whole list.
                subscriptions.add(new Subscription(subscriptionRR));
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "Skipping subscription: " + e.getMessage());
            }
        }

        // A new adapter is built on each load, so a reload replaces every row instead of adding to
        // them.
        subscriptionAdapter = new SubscriptionRVAdapter(this, R.layout.subscription_list_item, null);
        subscriptionAdapter.add(subscriptions);
        recyclerView.setAdapter(subscriptionAdapter);

        // The empty view reflects only the entries that were parsed. For example, three entries
        // that all fail still show it.
        emptyView.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initData() {
        // After the first load, only the known resource is fetched. Before it, the chain starts at
        // the service root with the "me" rel name.
        if (subscriptionsUrl != null) {
            loadSubscriptions(subscriptionsUrl);
        } else {
            new AsyncHALContentTask((Context) this, TASK_USER).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    HttpClientHelper.getServiceUrl(this), getString(R.string.hal_me));
        }
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter adapter, ReadableRepresentation rr) {
        // The base class gets every result before it is sorted by task id here.
        super.onAsyncHALContentTaskDone(taskId, adapter, rr);

        switch (taskId) {
            case TASK_USER:
                // Without a user resource there is no way to reach the subscriptions, so the
                // screen closes.
                if (rr == null) {
                    Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show();
                    finish();
                    return false;
                }
                Link subscriptionsLink = rr.getLinkByRel(getString(R.string.xrtv_subscription));

                // Subscriptions embedded in the user resource are shown as they are. A user
                // resource that only links them leads to the linked resource.
                if (rr.getResourcesByRel(getString(R.string.xrtv_subscription)).isEmpty() && subscriptionsLink != null) {
                    // Remembering the linked URL lets the reload after a delete fetch the
                    // subscriptions directly.
                    subscriptionsUrl = subscriptionsLink.getHref();
                    loadSubscriptions(subscriptionsUrl);
                } else {
                    // The user resource's own URL is kept, so reloads fetch it again and read its
                    // embedded entries. Without a self link the value stays null, and the next
                    // initData starts again from the service root.
                    Link selfLink = rr.getResourceLink();
                    subscriptionsUrl = (selfLink != null) ? selfLink.getHref() : null;
                    showSubscriptions(rr);
                }
                break;

            case TASK_SUBSCRIPTIONS:
                // Unlike the user step, a failed load here keeps the screen open with its current
                // rows.
                if (rr == null) {
                    Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show();
                    return false;
                }
                showSubscriptions(rr);
                break;

            case TASK_DELETE_SUBSCRIPTION:
                int responseCode = getLastResponseCodeForTask(taskId);

                // Any 2xx code counts as success, for example 200 or 204.
                if (responseCode >= 200 && responseCode < 300) {
                    Toast.makeText(this, R.string.general_subscription_deleted, Toast.LENGTH_LONG).show();
                } else if (responseCode != -1) {
                    // -1 (no connection) was already reported by the task.
                    Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                }
                // Reload in both cases, so the list shows what the server has.
                initData();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscriptions);

        recyclerView = (RecyclerView) findViewById(R.id.subscriptions_recycler_view);
        emptyView = findViewById(R.id.subscriptions_empty_view);
        // The view stays hidden until the first load decides whether the list is empty.
        emptyView.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        /*
         * Swipe a subscription away to remove it
         */
        SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(
                recyclerView,
                new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {

                    @Override
                    public boolean canDismiss(int position) {
                        // Auto-recorded channels cannot be removed here.
                        Subscription subscription = getSubscriptionAt(position);
                        // A row with no laid-out holder cannot be swiped away.
                        return subscription != null && subscription.isDeletable();
                    }

                    @Override
                    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
                        // The row stays until the reload after the delete.
                        for (int position : reverseSortedPositions) {
                            Subscription subscription = getSubscriptionAt(position);
                            if (subscription != null) {
                                confirmDelete(subscription);
                            }
                        }
                    }
                });
        // The same listener handles both touches and scroll events, which it gets through the
        // listener made for it below.
        recyclerView.setOnTouchListener(touchListener);
        recyclerView.addOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When not logged in, loading waits for the login request to return OK.
        if (isLoggedIn()) {
            // Loading begins here only when already logged in.
            initData();
        }
    }
}
