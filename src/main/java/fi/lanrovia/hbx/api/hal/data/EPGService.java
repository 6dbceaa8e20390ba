/*
 * Runs as a started Android service that downloads channels, channel categories and programme
 * guide data from a HAL API and stores them in the shared ChannelMediaHolder singleton. Callers
 * use the static run* helpers, which put a ServiceCommand ordinal and an optional date, channel-id
 * list or program-link list into Intent extras. onStartCommand does one of three things with a
 * command: it parks it in the holder's IntentQueue while a loading task is running, it starts
 * channel loading first, or it launches an AsyncTask on the serial executor. Each task reports to
 * onAsyncHALContentTaskDone, which follows paged next links, chains extra channel queries, and
 * calls processIntentQueue to merge and restart the next queued intent. Tasks are tracked in
 * mAsyncTasks so that a second task with the same id is skipped and all tasks can be cancelled
 * together.
 */
package fi.lanrovia.hbx.api.hal.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelListTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.joda.time.DateTime;

/**
 * queryLink and multipleOptions are static, so they outlive a destroyed service instance, while
 * mAsyncTasks and mergedCommandCount are per instance. The queue in ChannelMediaHolder is shared
 * by every instance.
 */
@SuppressWarnings("unchecked")
public class EPGService extends Service implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    private static final String logTag = EPGService.class.getSimpleName();
    // Debug logging switch, off in release builds
    private static final boolean D = false;
    /**
     * Keys for Intent extras. DATE holds epoch milliseconds from DateTime.getMillis(), and the
     * command handlers read it back with a default of 0.
     */
    public static final String EPG_SERVICE_PARAMETER_DATE = "date";
    public static final String EPG_SERVICE_PARAMETER_INTERVAL_START = "interval_start";
    public static final String EPG_SERVICE_PARAMETER_INTERVAL_STOP = "interval_stop";
    public static final String EPG_SERVICE_PARAMETER_COMMAND = "command";
    /**
     * The key text "self" is only used here as an extra name for the list of program hrefs that
     * UPDATE_PROGRAMS consumes.
     */
    public static final String EPG_SERVICE_PARAMETER_PROGRAMS_LINK = "self";

    public static final String EPG_SERVICE_PARAMETER_CHANNEL_LIST = "channel_list";
    /**
     * Task ids that count as a load in progress. While any tracked task with one of these ids is
     * not FINISHED, onStartCommand queues every command whose ordinal is above CANCEL instead of
     * running it.
     */
    private static final List loadingTaskIds = Arrays.asList(R.id.async_task_media_data, R.id.async_task_program_data_forward, R.id.async_task_channel_data, R.id.async_task_channel_device_data, R.id.async_task_channel_category_data, R.id.async_task_channel_data_and_programs, R.id.async_task_refresh_program_data, R.id.async_task_program_data_partial);
    /**
     * Three states. A null value means the media options have not been fetched yet, and it makes
     * onStartCommand start the media task. onAsyncHALContentTaskDone then sets it to true or
     * false, defaulting to false when the response has no "multiple" value.
     */
    private static Boolean multipleOptions;
    /**
     * Counts consecutive FETCH_PROGRAMS_FOR_NOW intents taken from the queue, merged ones
     * included. It carries over between processIntentQueue calls and resets to 0 when any other
     * command is dequeued or when it reaches 10.
     */
    private int mergedCommandCount = 0;

    /**
     * Returns null, so the service cannot be bound; it only works through startService intents.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Requests FETCH_PROGRAMS_FOR_TWO_WEEKS through executeIntent, so the request waits in the
     * queue if the channel list is not loaded yet.
     */
    public static void runFetchChannelAndProgramData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_TWO_WEEKS.ordinal());
        executeIntent(context, intent);
    }

    /**
     * Starts the service directly rather than through executeIntent, because this is the command
     * that loads the channel list. Routing it through executeIntent would queue it and request
     * itself again.
     */
    public static void runFetchChannelData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_CHANNELS.ordinal());
        context.startService(intent);
    }

    public static void runFetchProgramsNowData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal());
        executeIntent(context, intent);
    }

    public static void runFetchProgramsTodayData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_TODAY.ordinal());
        executeIntent(context, intent);
    }

    /**
     * The date travels as milliseconds. onStartCommand throws IllegalStateException for
     * FETCH_PROGRAMS_FOR_DATE if this extra is missing.
     */
    public static void runFetchProgramsForDate(@NonNull Context context, @NonNull DateTime date) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_DATE.ordinal());
        intent.putExtra(EPG_SERVICE_PARAMETER_DATE, date.getMillis());
        executeIntent(context, intent);
    }

    /**
     * Intents can only carry channel ids, so each ChannelMedia is reduced to getChannelID().
     * onStartCommand looks the channels up again in ChannelMediaHolder, and ids it cannot find are
     * dropped there.
     */
    public static void runFetchByChannelListAndTime(@NonNull Context context, List<ChannelMedia> channelMediaList, @NonNull DateTime date) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal());
        intent.putExtra(EPG_SERVICE_PARAMETER_DATE, date.getMillis());

        ArrayList<String> channelIdList = new ArrayList<>(channelMediaList.size());
        for (ChannelMedia channelMedia : channelMediaList) {
            channelIdList.add(channelMedia.getChannelID());
        }
        intent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, channelIdList);
        executeIntent(context, intent);
    }

    /**
     * Wraps the single href in a one-element list so that the UPDATE_PROGRAMS handler can treat it
     * like the list variant.
     */
    public static void runFetchProgramData(@NonNull Context context, String programHref) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.UPDATE_PROGRAMS.ordinal());
        ArrayList<String> programLinkList = new ArrayList<>(1);
        programLinkList.add(programHref);
        intent.putStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, programLinkList);
        executeIntent(context, intent);
    }

    public static void runFetchProgramData(@NonNull Context context, ArrayList<String> programLinkList) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.UPDATE_PROGRAMS.ordinal());
        intent.putExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, programLinkList);
        executeIntent(context, intent);
    }

    /**
     * Sends a channel list without a date. This selects the current-program path in
     * onStartCommand, where filterChannelsForCurrentProgram throttles channels that were searched
     * recently.
     */
    public static void runFetchProgramsNowByChannelListData(@NonNull Context context, @NonNull List<ChannelMedia> channelMediaList) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal());

        ArrayList<String> channelIds = new ArrayList<>(channelMediaList.size());
        for (ChannelMedia channelMedia : channelMediaList) {
            channelIds.add(channelMedia.getChannelID());
        }
        intent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, channelIds);
        executeIntent(context, intent);
    }

    public static void runFetchProgramsNowByChannelIdStringListData(Context context, @NonNull ArrayList<String> channelIdStringList) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal());
        intent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, channelIdStringList);
        executeIntent(context, intent);
    }

    /**
     * Because a date extra is present, the FETCH_PROGRAMS_FOR_NOW handler takes its else branch.
     * It targets every channel in the holder and uses OngoingTerm.of(date), and this channel list
     * is only used when queued intents are merged.
     */
    public static void runFetchProgramsNowByChannelListData(@NonNull Context context, @NonNull List<ChannelMedia> channelMediaList, @NonNull DateTime onDate) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal());
        ArrayList<String> channelIds = new ArrayList<>(channelMediaList.size());
        for (ChannelMedia channelMedia : channelMediaList) {
            channelIds.add(channelMedia.getChannelID());
        }
        intent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, channelIds);
        intent.putExtra(EPG_SERVICE_PARAMETER_DATE, onDate.getMillis());
        executeIntent(context, intent);
    }

    /**
     * NOTIFY_DATA_SET_CHANGED has no case in the switch in onStartCommand. It reaches the default
     * branch, which logs it and advances the queue.
     */
    public static void runScheduledNotify(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTIFY_DATA_SET_CHANGED.ordinal());
        context.startService(intent);
    }

    /**
     * Started directly rather than through executeIntent, so it runs even before channels are
     * loaded. CLEAR is above CANCEL in ordinal, so it is still queued while a loading task is
     * running.
     */
    public static void runClearAllData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CLEAR.ordinal());
        context.startService(intent);
    }

    public static void runClearAllProgramData(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CLEAR_PROGRAMS.ordinal());
        context.startService(intent);
    }

    /**
     * CANCEL's ordinal is not above CANCEL, so onStartCommand never queues it. It runs at once,
     * even while tasks are running.
     */
    public static void runCancelAllTasks(@NonNull Context context) {
        Intent intent = new Intent(context, EPGService.class);
        intent.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CANCEL.ordinal());
        context.startService(intent);
    }

    /**
     * When the channel list is missing, the intent is appended to the tail of the shared queue and
     * a channel fetch is started. The queued intent is resumed later by processIntentQueue once
     * tasks report back.
     */
    public static void executeIntent(Context context, Intent intent) {
        if (!ChannelMediaHolder.getInstance().isChannelListLoaded()) {
            ChannelMediaHolder.getInstance().IntentQueue.add(intent);
            runFetchChannelData(context);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Takes the next intent from the shared queue, merges compatible queued intents into it, and
     * restarts it through startService. When the queue is empty, it resets the holder's LOADING
     * cache states.
     */
    private void processIntentQueue() {
        LinkedBlockingDeque<Intent> queue = ChannelMediaHolder.getInstance().IntentQueue;
        // Before channels are loaded, the head is taken; onStartCommand puts intents that are
        // waiting for channels there with addFirst. After loading, the tail is taken, so the
        // newest request runs first.
        Intent intent = ChannelMediaHolder.getInstance().isChannelListLoaded() ? queue.pollLast() : queue.poll();
        if (intent != null) {
            // A missing command extra maps to NOTHING (ordinal 0). The stored ordinal must match
            // the ServiceCommand declaration order.
            ServiceCommand command = ServiceCommand.values()[intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal())];

            if (command == ServiceCommand.FETCH_PROGRAMS_FOR_NOW) {
                mergedCommandCount++;
                for (Intent mergeCandidate : queue) {
                    // Two intents merge only if both are FETCH_PROGRAMS_FOR_NOW and both date
                    // extras are equal. A missing date reads as 0, so two intents without dates
                    // match each other. LinkedBlockingDeque iterators are weakly consistent, so
                    // removing the candidate inside this loop does not throw.
                    if (ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal() == mergeCandidate.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal()) && intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == mergeCandidate.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                        ArrayList<String> channelList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        ArrayList<String> mergeCandidateChannelList = mergeCandidate.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        // Channel ids are concatenated, and duplicates are kept. If either side
                        // has no list, the list extra is removed, which turns the merged intent
                        // into a fetch for all channels.
                        if (channelList != null && mergeCandidateChannelList != null) {
                            channelList.addAll(mergeCandidateChannelList);
                        } else {
                            intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        }
                        queue.remove(mergeCandidate);
                        mergedCommandCount++;
                    }
                }
                // Example: one dequeue takes an intent and merges 3 more, giving a count of 4. The
                // next dequeue takes one and merges 5, giving 10. At that point the channel list
                // is dropped, so a single all-channel query replaces many small ones, and the
                // counter restarts at 0.
                if (mergedCommandCount >= 10) {
                    intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                    mergedCommandCount = 0;
                }
            } else {
                mergedCommandCount = 0;
            }
            // Merges the date-plus-channel-list requests for the same date. Unlike the NOW case,
            // there is no merge cap here.
            if (command == ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST) {
                for (Intent mergeCandidate : queue) {
                    if (ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal() == mergeCandidate.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal()) && intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == mergeCandidate.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                        ArrayList<String> channelList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        ArrayList<String> mergeCandidateChannelList = mergeCandidate.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        if (channelList != null && mergeCandidateChannelList != null) {
                            channelList.addAll(mergeCandidateChannelList);
                        } else {
                            Log.w(logTag, "Fetching all channels for date. This should not happen");
                            intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                        }
                        queue.remove(mergeCandidate);
                    }
                }
            }
            if (D) {
                Log.d(logTag, "Running next in queue:" + command);
            }
            // Re-enters onStartCommand. If a loading task is still running, the intent may be
            // queued again there.
            getApplicationContext().startService(intent);
        } else {
            // With nothing left to run, channels marked LOADING by markChannelsNeedingEpg are
            // cleared through the holder.
            ChannelMediaHolder.getInstance().ClearEpgCacheStateLoading();
        }
    }

    /**
     * Returns the channels whose current-program lookup is due. Ids the holder does not know are
     * skipped, and each selected channel's search timestamp is set to date.
     */
    private static List<ChannelMedia> filterChannelsForCurrentProgram(List<String>channelIdList, DateTime date) {
        ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
        List<ChannelMedia> filtered = new LinkedList<>();
        // Example: with date at 12:00 the limit is 11:59. A not-found stamp of 11:58 is before the
        // limit, so the channel is included; a stamp of 11:59:30 is not, so the channel is
        // skipped.
        DateTime limit = new DateTime(date).minusMinutes(1);

        for (String channelId : channelIdList) {
            ChannelMedia channel = channelMediaHolder.getChannelById(channelId);
            if (channel == null) {
                continue;
            }
            if (channel.getCurrentProgramNotFoundTimeStamp() == null || channel.getCurrentProgramNotFoundTimeStamp().isBefore(limit)) {
                channel.setCurrentProgramSearchTimeStamp(date);// Don't research for a while if the current program is not in server.
                filtered.add(channel);
            } else {
                if(D){
                    Log.d(logTag,"Waiting before fetching current program for channel:"+channel.getName()+"("+channel.getChannelID()+")");
                }
            }
        }
        return filtered;
    }

    /**
     * Maps ids to ChannelMedia, silently dropping unknown ids, and then keeps only the channels
     * that still lack EPG for the selected day.
     */
    private static List<ChannelMedia> resolveChannelsForDate(DateTime selectedDate, List<String> channelIdList) {
        ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
        List<ChannelMedia> filtered = new LinkedList<>();
        for (String channelId : channelIdList) {
            ChannelMedia channelMedia = channelMediaHolder.getChannelById(channelId);
            if (channelMedia != null) {
                filtered.add(channelMedia);
            }
        }
        return markChannelsNeedingEpg(selectedDate, filtered);
    }

    /**
     * Has a side effect as well as returning the subset: each channel without EPG for the day is
     * set to LOADING in the holder before any request is made. This state stays until a commit or
     * ClearEpgCacheStateLoading replaces it.
     */
    private static List<ChannelMedia> markChannelsNeedingEpg(DateTime date, List<ChannelMedia> channelList) {
        ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
        // The cache key is the start of the day, so any time of day selects the same entry. For
        // example, 15:30 and 08:00 on the same date both map to 00:00.
        date = date.withTimeAtStartOfDay();
        List<ChannelMedia> filtered = new LinkedList<>();
        for (ChannelMedia channelMedia : channelList) {
            if (!channelMediaHolder.channelHasEpgForDate(channelMedia, date.withTimeAtStartOfDay())) {
                channelMediaHolder.setEPGCacheState(channelMedia, date, ChannelMediaHolder.CacheState.LOADING);
                filtered.add(channelMedia);
                if (D) {
                    Log.d(logTag, "Fetching program data for: (" + channelMedia.getEpgId() + ")" + channelMedia.getName() + " and date: " + date.toString("dd.MM.yyyy"));
                }
            }
        }
        return filtered;
    }

    /**
     * Created in onCreate and only filled through registerOnFinishedListener. CopyOnWriteArrayList
     * lets the loops here remove entries while iterating over a snapshot.
     */
    protected CopyOnWriteArrayList<AsyncHALContentTaskBase> mAsyncTasks;

    @Override
    public void onPreExecuteAsyncHALContentTask(int taskId) {
    }

    /**
     * The only place that advances the queue after a task finishes. Branches that start a
     * follow-up page return early, so the queue is processed only once the last page of a chain
     * has arrived.
     */
    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter rra, ReadableRepresentation rr) {
        // A failed task logs and still advances the queue so later commands are not stranded.
        if (rr == null) {
            Log.w(logTag, "HAL task failed: " + taskId);
            processIntentQueue();
        } else {
            // Stored statically from the first response that carries the query link.
            // fetchChannelList, fetchChannelCategories and startFilteredTask rely on it having
            // been set by an earlier response.
            if (queryLink == null) {
                queryLink = rr.getLinkByRel(getString(R.string.xrtv_query));
            }
            if ((taskId == R.id.async_task_channel_data || taskId == R.id.async_task_channel_device_data) && rr != null) {
                Link linkNext = rr.getLinkByRel(getString(R.string.hal_next));
                if (linkNext != null) {
                    AsyncHALContentTask dataFetchTask = new ChannelListTask(taskId);
                    // The next page reuses the same task id. registerOnFinishedListener therefore
                    // swaps the entry, and isTaskIdRunning keeps reporting the chain as in
                    // progress.
                    dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, linkNext.getHref());
                    return false;
                }
                //continue fetching private channel list
                if (linkNext == null && taskId == R.id.async_task_channel_data && !isTaskIdRunning(R.id.async_task_channel_device_data) && !ChannelMediaHolder.getInstance().isChannelListLoaded()) {
                    AsyncHALContentTask dataFetchTask = new ChannelListTask(R.id.async_task_channel_device_data);
                    // Second channel query, started only after the general channel pages end:
                    // PARTIAL view, 50 per page, TV required, and personal channels as a SHOULD
                    // term.
                    MediaQueryFilter filter = new MediaQueryFilter().setView(MediaQueryFilter.MediaView.PARTIAL).setLimit(50).setProfile(MediaProfileTerm.CHANNEL).addTerm(ChannelTypeTerm.TV, Logic.MUST).addTerm(ChannelListTerm.PERSONAL, Logic.SHOULD);
                    if (getResources().getBoolean(R.bool.show_only_server_side_listed_channels)) {
                        filter.addTerm(ChannelListTerm.LISTED, Logic.SHOULD);
                    } else {
                        // When the listed-only setting is off, a player term takes the place of
                        // the LISTED term. Its arguments are passed as they are.
                        filter.setPlayerTerm("__this__", "should");
                    }
                    dataFetchTask.setFilter(filter);
                    dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, queryLink.getHref());
                }
            } else if (taskId == R.id.async_task_channel_category_data && rr != null) {
                Link linkNext = rr.getLinkByRel(getString(R.string.hal_next));
                if (linkNext != null) {
                    AsyncHALContentTask dataFetchTask = new ChannelCategoryTask(taskId);
                    dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, linkNext.getHref());
                }
                return false;
            } else if ((taskId == R.id.async_task_program_data_forward || taskId == R.id.async_task_program_data_partial) && rr != null) {
                Link linkNext = rr.getLinkByRel(getString(R.string.hal_next));
                if (linkNext != null) {
                    AsyncHALContentTask dataFetchTask = new ProgramDataTask(taskId);
                    dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, linkNext.getHref());
                    return false;
                }
            } else if (taskId == R.id.async_task_media_data) {
                // Reads the first entry of the "options" property list. The media response is
                // expected to contain at least one option map.
                ArrayList<Map<String, Object>> z = (ArrayList<Map<String, Object>>) rr.getProperties().get("options");
                multipleOptions = (Boolean) z.get(0).get("multiple");
                if (multipleOptions == null) {
                    multipleOptions = false;
                }
            }
            // Reached after a last page, after the device channel step, after media options, and
            // for any other task id such as the program refresh tasks.
            processIntentQueue();
        }
        return false;
    }

    /**
     * A cancelled task also advances the queue, so queued commands continue after one task is
     * cancelled.
     */
    @Override
    public void onAsyncHALContentTaskCanceled(int taskId) {
        processIntentQueue();
    }

    /**
     * Static HAL link used as the base URL for every filtered query started by this service.
     */
    private static Link queryLink;

    private void fetchChannelList() {
        // Skips the request while a general channel task is tracked as running or the channel map
        // is already loaded. This keeps repeated triggers from onStartCommand from stacking
        // requests.
        if (!isTaskIdRunning(R.id.async_task_channel_data) && !ChannelMediaHolder.getInstance().isChannelMapLoaded()) {
            AsyncHALContentTask dataFetchTask = new ChannelListTask(R.id.async_task_channel_data);
            // FULL view, 50 per page, TV channels only. The remaining pages are fetched by the
            // next-link handling in onAsyncHALContentTaskDone.
            MediaQueryFilter filter = new MediaQueryFilter().setProfile(MediaProfileTerm.CHANNEL).setLimit(50).addTerm(ChannelTypeTerm.TV, Logic.MUST).setView(MediaQueryFilter.MediaView.FULL);
            if (getResources().getBoolean(R.bool.show_only_server_side_listed_channels)) {
                filter.addTerm(ChannelListTerm.LISTED, Logic.SHOULD);
            }
            dataFetchTask.setFilter(filter);

            dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, queryLink.getHref());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list has to exist before any onStartCommand call, because isAnyTaskRunning iterates
        // it.
        mAsyncTasks = new CopyOnWriteArrayList<AsyncHALContentTaskBase>();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    //HAL Callbacks.

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Keeps at most one entry per task id, and prunes FINISHED tasks on every registration. A
     * newer task with the same id, for example the next page, replaces the older one.
     */
    @Override
    public void registerOnFinishedListener(AsyncHALContentTaskBase theTask) {
        for (AsyncHALContentTaskBase task : mAsyncTasks) {
            if (task.getTaskID() == theTask.getTaskID()) {
                mAsyncTasks.remove(task);
            } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                mAsyncTasks.remove(task);
            }
        }
        mAsyncTasks.add(theTask);
    }

    private boolean isTaskIdRunning(int taskId) {
        List<Integer> taskIdList = new LinkedList<>();
        taskIdList.add(taskId);
        return isAnyTaskRunning(taskIdList);
    }

    /**
     * PENDING and RUNNING both count as running, and only tasks in mAsyncTasks are considered. The
     * raw list is compared through contains, so it must hold Integer ids.
     */
    private boolean isAnyTaskRunning(List taskIdList) {
        for (AsyncHALContentTaskBase task : mAsyncTasks) {
            if (taskIdList.contains(task.getTaskID()) && task.getStatus() != AsyncTask.Status.FINISHED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Decodes the command from its ordinal, as processIntentQueue does.
        ServiceCommand command = ServiceCommand.values()[intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal())];

        // Ordinals above CLEAR_PROGRAMS, from FETCH_MEDIA_LINK onward, trigger a one-time media
        // options fetch while multipleOptions is still null. For example, FETCH_CHANNELS (7)
        // triggers it and CLEAR (3) does not.
        if (command.compareTo(ServiceCommand.CLEAR_PROGRAMS) > 0 && multipleOptions == null) {
            AsyncHALContentTask mediaTask = new AsyncHALContentTask((Context) this, R.id.async_task_media_data);
            mediaTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media));
        }

        // From CLEAR onward, commands are appended to the queue tail while any loading task runs.
        // NOTHING, NOTIFY_DATA_SET_CHANGED and CANCEL always pass through.
        if (command.compareTo(ServiceCommand.CANCEL) > 0 && isAnyTaskRunning(loadingTaskIds)) {
            if (D) {
                Log.d(logTag, "Queuing command: " + command.toString());
            }
            ChannelMediaHolder.getInstance().IntentQueue.add(intent);
        } else if (command.ordinal() > ServiceCommand.FETCH_DEVICE_CHANNELS.ordinal() && !ChannelMediaHolder.getInstance().isChannelListLoaded()) { // Fetch channel list on demand. If task is already running waits it to finish.
            // This guard covers media, program and both channel task ids. Categories and channels
            // are requested only if none of these is in progress.
            if (!isAnyTaskRunning(Arrays.asList(R.id.async_task_media_data, R.id.async_task_program_data_forward, R.id.async_task_channel_data, R.id.async_task_channel_device_data))) {// don't run if already loading channels.
                Log.w(logTag, "Loading channel list");
                fetchChannelCategories();
                fetchChannelList();
            }
            ChannelMediaHolder.getInstance().IntentQueue.addFirst(intent); // Add to the queue and retry later
        } else {
            if (D) {
                Log.d(logTag, "Running command: " + command.toString());
            }
            // A fresh filter for each command. The fetch cases fill it before startFilteredTask
            // adds the page limit.
            MediaQueryFilter filter = new MediaQueryFilter();
            switch (command) {
                case CANCEL: {
                    cancelAllTasks();
                    break;
                }
                case CLEAR: {
                    // Clears the queue and cancels tasks before wiping the holder, so running
                    // tasks do not keep filling it.
                    cancelAllTasks();
                    ChannelMediaHolder.getInstance().clear();
                    break;
                }
                case CLEAR_PROGRAMS: {
                    ChannelMediaHolder.getInstance().clearEPG();
                    break;
                }
                case FETCH_CHANNELS: {
                    if (!ChannelMediaHolder.getInstance().isChannelListLoaded()) {
                        fetchChannelCategories();
                        fetchChannelList();
                    } else {
                        if (D) {
                            Log.d(logTag, "Aborted command: " + command.toString());
                        }
                        // Channels are already present, so nothing is fetched; the queue advances
                        // instead.
                        processIntentQueue();
                    }
                    break;
                }
                case FETCH_CHANNEL_CATEGORIES: {
                    fetchChannelCategories();
                    break;
                }
                case FETCH_PROGRAMS_FOR_DATE: {
                    if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        throw new IllegalStateException("Missing parameter :" + EPG_SERVICE_PARAMETER_DATE);
                    }
                    DateTime theDateTime = new DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0));
                    filter.setDayFilter(theDateTime);
                    // Considers every known channel, but requests only those without EPG for that
                    // day, and marks them LOADING as it goes.
                    List<ChannelMedia> amendedChannelMediaList = markChannelsNeedingEpg(theDateTime, ChannelMediaHolder.getInstance().getChannelMediaList());
                    if (amendedChannelMediaList.size() > 0) {
                        filter.setChannelObjectListFilter(amendedChannelMediaList);
                        Log.v(logTag, "Fetching programs for " + theDateTime.toString("dd.MM.yyyy") + " " + amendedChannelMediaList);
                        startFilteredTask(filter, R.id.async_task_program_data_forward);
                    } else {
                        if (D) {
                            Log.d(logTag, command.toString() + ": Epg is up to date");
                        }
                        processIntentQueue();
                    }
                    break;
                }
                case FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST: {
                    if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        throw new IllegalStateException("Missing parameter: " + EPG_SERVICE_PARAMETER_DATE);
                    }
                    if (!intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)) {
                        throw new IllegalStateException("Missing parameter: " + EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                    }

                    DateTime theDateTime = new DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0));
                    ArrayList<String> channels = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST);
                    // A date of exactly 0 ms is treated as invalid, and so is a null list. In that
                    // case nothing runs and the queue is not advanced.
                    if (channels != null && theDateTime.getMillis() != 0) {
                        List<ChannelMedia> amendedChannelMediaList = resolveChannelsForDate(theDateTime, channels);
                        if (amendedChannelMediaList.size() > 0) {
                            filter.setDayFilter(theDateTime);
                            filter.setChannelObjectListFilter(amendedChannelMediaList);
                            // The RECORDING profile is added only when the media options reported
                            // multiple as true. A null or false value leaves the query as programs
                            // only.
                            if (multipleOptions != null && multipleOptions) {
                                filter.addProfile(MediaProfileTerm.RECORDING);
                            }
                            Log.v(logTag, "Fetching programs for " + theDateTime.toString("dd.MM.yyyy") + " " + amendedChannelMediaList);
                            startFilteredTask(filter, R.id.async_task_program_data_forward);
                        } else {
                            if (D) {
                                Log.d(logTag, command.toString() + ": Epg is up to date");
                            }
                            processIntentQueue();
                        }
                    } else {
                        if (D) {
                            Log.d(logTag, command.toString() + ": Invalid search query");
                        }
                    }
                    break;
                }
                case NOTHING:
                case FETCH_PROGRAMS_FOR_INTERVAL: {
                    break;
                }
                case FETCH_MEDIA_LINK:
                    break;
                case UPDATE_PROGRAMS: {
                    if (intent.hasExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK)) {
                        ArrayList<String> linkListStrings = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK);
                        Log.v(logTag, "Updating program information for: " + linkListStrings);
                        // Starts one task per href, all with the same id. The serial executor runs
                        // them one after another, and because of registerOnFinishedListener only
                        // the latest one is tracked.
                        for (final String programLink : linkListStrings) {
                            AsyncHALContentTask task = new AsyncHALContentTask((Context) this, R.id.async_task_refresh_program_data) {
                                @Override
                                protected Void doInBackground(String... params) {
                                    super.doInBackground(params);
                                    // The update happens on the worker thread, and the PARTIAL
                                    // commit follows in onPostExecute. A null response is logged
                                    // in debug builds as a deleted resource, and nothing is stored
                                    // for it.
                                    if (mTaskRR != null) {
                                        ChannelMediaHolder.getInstance().addOrUpdatePrograms(mTaskRR);
                                    } else {
                                        if (D) {
                                            Log.d(logTag, "Resource deleted on server:" + programLink);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    ChannelMediaHolder.getInstance().commitBulkProgramAdditions(ChannelMediaHolder.CacheState.PARTIAL);
                                }
                            };
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, programLink);
                        }
                    }
                    break;
                }
                case FETCH_PROGRAMS_FOR_NOW: {
                    List<ChannelMedia> targetChannels;
                    // The current-program path applies only when there is a channel list and no
                    // date. Any other combination targets every channel in the holder.
                    if (intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST) && !intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {// current program task
                        targetChannels = filterChannelsForCurrentProgram(intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST), new DateTime());
                        // When every listed channel is throttled or unknown, the command ends here
                        // without starting a task.
                        if (targetChannels.isEmpty()) {
                            break;
                        }
                        Log.v(logTag, "Fetching ongoing programs for: " + targetChannels);
                    } else {
                        targetChannels = ChannelMediaHolder.getInstance().getChannelMediaList();
                        Log.v(logTag, "Fetching ongoing programs for: " + targetChannels);
                    }
                    filter.setChannelObjectListFilter(targetChannels);
                    // hasTerms decides whether a query is worth sending. If it is false, the
                    // command counts as up to date and the queue moves on.
                    if (filter.hasTerms()) {
                        if (intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                            filter.addTerm(OngoingTerm.of(new DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0))));
                        } else {
                            filter.addTerm(OngoingTerm.now());
                        }
                        // Applies the limit term with the arguments 0 and 2. startFilteredTask
                        // then sets the page limit of 300.
                        filter.addTerm(OngoingLimitTerm.of(0, 2));
                        startFilteredTask(filter, R.id.async_task_program_data_partial);
                    } else {
                        if (D) {
                            Log.d(logTag, command.toString() + ": Epg is up to date");
                        }
                        processIntentQueue();
                    }
                    break;
                }
                case FETCH_PROGRAMS_FOR_TODAY: {
                    filter.setTodayFilter();
                    DateTime date = new DateTime();
                    List<ChannelMedia> amendedChannelMediaList = markChannelsNeedingEpg(date, ChannelMediaHolder.getInstance().getChannelMediaList());
                    if (amendedChannelMediaList.size() > 0) {
                        filter.setChannelObjectListFilter(amendedChannelMediaList);
                        Log.v(logTag, "Fetching programs for " + date.toString("dd.MM.yyyy") + " " + amendedChannelMediaList);
                        startFilteredTask(filter, R.id.async_task_program_data_forward);
                    } else {
                        if (D) {
                            Log.d(logTag, command.toString() + ": Epg is up to date");
                        }
                        processIntentQueue();
                    }

                    break;
                }
                case FETCH_PROGRAMS_FOR_TWO_WEEKS: {
                    // Runs at most once for as long as the holder remembers this command's ordinal
                    // as run. Later requests fall through without a task and without advancing the
                    // queue.
                    if (!ChannelMediaHolder.getInstance().taskIsRun(command.ordinal())) {
                        filter.setTwoWeekFilter();
                        startFilteredTask(filter, R.id.async_task_program_data_forward);
                        ChannelMediaHolder.getInstance().addTaskRun(command.ordinal());
                    }
                    break;
                }
                // Reached by NOTIFY_DATA_SET_CHANGED, FETCH_DEVICE_CHANNELS and
                // LOAD_PREVIOUS_PROGRAMS. They are logged, and the queue keeps moving.
                default: {
                    Log.e(logTag, "Command not implemented: " + command.toString());
                    processIntentQueue();
                    break;
                }
            }
        }
        // The system does not recreate the service with a null intent after killing it; only
        // pending start intents are delivered again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Requested only when no category task is tracked and the holder has no categories. An already
     * filled category list is never refreshed here.
     */
    private void fetchChannelCategories() {
        if (!isTaskIdRunning(R.id.async_task_channel_category_data)) {
            if (ChannelMediaHolder.getInstance().getChannelCategoryList().isEmpty()) {
                AsyncHALContentTask dataFetchTask = new ChannelCategoryTask(R.id.async_task_channel_category_data);
                MediaQueryFilter filter = new MediaQueryFilter();
                filter.addTerm(MediaUsageTerm.CHANNEL, Logic.SHOULD).addTerm(MediaProfileTerm.CATEGORY).setView(MediaQueryFilter.MediaView.FULL).setLimit(50);
                dataFetchTask.setFilter(filter);
                dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, queryLink.getHref());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAllTasks();
    }

    /**
     * Drops every queued intent, and cancels every tracked task with interruption allowed. Callers
     * must re-request anything that was pending.
     */
    private void cancelAllTasks() {
        ChannelMediaHolder.getInstance().IntentQueue.clear();
        for (AsyncHALContentTaskBase task : mAsyncTasks) {
            task.cancel(true);
        }
    }

    /**
     * A running task with the same id makes the new filter be dropped with an error log. The
     * filter is not queued, so the caller's request is lost.
     */
    private void startFilteredTask(@NonNull MediaQueryFilter filter, int taskId) {

        if (!isTaskIdRunning(taskId)) {
            ProgramDataTask dataFetchTask = new ProgramDataTask(taskId);
            // Overrides any limit set earlier on the filter; each page asks for up to 300
            // programs.
            filter.setLimit(300);// How many programs to fetch
            dataFetchTask.setFilter(filter);
            dataFetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, queryLink.getHref());
        } else {
            Log.e(logTag, "Skipped task");
        }
    }


    /**
     * Fetches one page of programs on the worker thread, and stages them in the holder as a bulk
     * addition that is committed or discarded there.
     */
    final class ProgramDataTask extends AsyncHALContentTask {

        public ProgramDataTask(int theTaskId) {
            super((Context) EPGService.this, theTaskId);
        }

        @Override
        protected Void doInBackground(String... params) {
            super.doInBackground(params);
            ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
            if (mTaskRR != null) {
                List<? extends ReadableRepresentation> channelList = mTaskRR.getResourcesByRel(EPGService.this.getString(R.string.xrtv_media_item));

                // Cancellation is checked both before and after staging. Programs staged by a
                // cancelled task are cleared rather than committed.
                if (!isCancelled()) {
                    channelMediaHolder.addOrUpdatePrograms(channelList);
                    if (isCancelled()) {
                        channelMediaHolder.clearBulkProgramAdditions();
                    } else {
                        ChannelMediaHolder.CacheState state;
                        // Partial and refresh ids commit as PARTIAL. Every other id, for example
                        // the forward fetch, commits as LOADED, which marks the days as fully
                        // cached.
                        switch (mTaskID) {
                            case R.id.async_task_program_data_partial:
                            case R.id.async_task_refresh_program_data:
                                state = ChannelMediaHolder.CacheState.PARTIAL;
                                break;
                            default:
                                state = ChannelMediaHolder.CacheState.LOADED;
                                break;
                        }
                        channelMediaHolder.commitBulkProgramAdditions(state);
                    }
                }
            }
            return null;
        }

    }

    /**
     * Stores one page of categories unless cancelled. Paging is driven by
     * onAsyncHALContentTaskDone.
     */
    final class ChannelCategoryTask extends AsyncHALContentTask {

        public ChannelCategoryTask(int theTaskId) {
            super((Context) EPGService.this, theTaskId);
        }

        @Override
        protected Void doInBackground(String... params) {
            super.doInBackground(params);
            ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
            if (mTaskRR != null) {
                List<? extends ReadableRepresentation> categoryList = mTaskRR.getResourcesByRel(EPGService.this.getString(R.string.xrtv_media_item));
                if (!isCancelled()) {
                    channelMediaHolder.addOrUpdateChannelCategories(categoryList);

                }
            }
            return null;
        }
    }

    /**
     * One class serves both channel queries, and the task id selects how the page is stored. Other
     * ids fetch a page but store nothing.
     */
    final class ChannelListTask extends AsyncHALContentTask {

        public ChannelListTask(int theTaskId) {
            super((Context) EPGService.this, theTaskId);
        }

        @Override
        protected Void doInBackground(String... params) {
            super.doInBackground(params);
            ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
            if (mTaskRR != null) {
                List<? extends ReadableRepresentation> channelList = mTaskRR.getResourcesByRel(EPGService.this.getString(R.string.xrtv_media_item));
                if (!isCancelled()) {
                    // General channel pages go through addChannelsToSet, and device-query pages go
                    // through addChannels.
                    if (mTaskID == R.id.async_task_channel_data) {
                        channelMediaHolder.addChannelsToSet(channelList);
                    } else if (mTaskID == R.id.async_task_channel_device_data) {
                        channelMediaHolder.addChannels(channelList);
                    }
                }
            }
            return null;
        }

    }

    /**
     * The declaration order is significant. onStartCommand compares ordinals against
     * CLEAR_PROGRAMS, CANCEL and FETCH_DEVICE_CHANNELS, and intents store ordinals, so inserting
     * or reordering constants changes which commands are queued or need channels.
     */
    public enum ServiceCommand {NOTHING, NOTIFY_DATA_SET_CHANGED, CANCEL, CLEAR, CLEAR_PROGRAMS, FETCH_MEDIA_LINK, FETCH_CHANNEL_CATEGORIES, FETCH_CHANNELS, FETCH_DEVICE_CHANNELS, UPDATE_PROGRAMS, FETCH_PROGRAMS_FOR_NOW, FETCH_PROGRAMS_FOR_TODAY, FETCH_PROGRAMS_FOR_TWO_WEEKS, FETCH_PROGRAMS_FOR_INTERVAL, FETCH_PROGRAMS_FOR_DATE, FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST, LOAD_PREVIOUS_PROGRAMS}
}
