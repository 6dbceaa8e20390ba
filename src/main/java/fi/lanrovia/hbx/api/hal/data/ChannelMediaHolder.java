/*
 * Keeps one process-wide in-memory store of TV channels, channel categories and program guide
 * data, and tells registered listeners on the main thread when any of them change. Channels are
 * first parsed into an ID-keyed map by addChannelsToSet. addChannels and addChannelList then put
 * those map instances into the ordered channel list and into their categories, which
 * addOrUpdateChannelCategories must have loaded already. Channels with an EPG ID get a
 * ProgramContainer shared per channel ID, and addOrUpdatePrograms fills those containers. A load
 * state per channel and day sits in a weight-bounded cache whose eviction drops that day's
 * programs from the channel. Changes are posted through Handlers, and the notify methods drain a
 * set of changed channels before calling listeners.
 */
package fi.lanrovia.hbx.api.hal.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EntryWeigher;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelAutoRecordedPredicate;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelCatchupPredicate;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelRetvPredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.joda.time.DateTime;

/**
 * Implements EvictionListener so the EPG cache can report evictions to this object; the
 * constructor passes this as the cache listener.
 */
public class ChannelMediaHolder implements EvictionListener
{
	private static final String TAG = ChannelMediaHolder.class.getSimpleName();

	public static final int MODE_EPG = 0;
	public static final int MODE_CATCHUP = 1;
	public static final int MODE_RETV = 2;

	/**
	 * Declaration order matters: setEPGCacheState and channelHasEpgForDate compare states with
	 * compareTo, so PARTIAL < LOADING < LOADED.
	 */
	public enum CacheState
	{
		PARTIAL, LOADING, LOADED;
	}

	/**
	 * Cache value for one channel and one day. startTimeMs is the start of that day in
	 * milliseconds, used by the weigher and by onEviction to find the day's programs. state is
	 * mutable so setEPGCacheState can advance it in place.
	 */
	public static class StateHolder
	{
		public CacheState state;
		public final long startTimeMs;
		public final ChannelMedia channel;

		public StateHolder(CacheState state, long startTimeMs, ChannelMedia channel)
		{
			this.state = state;
			this.startTimeMs = startTimeMs;
			this.channel = channel;
		}
	}

	public interface CategorySetChangedListener
	{
		void onCategoriesUpdated();
	}

	public interface ProgramSetChangedListener
	{
		void onProgramsDeleted();

		void onProgramsUpdated();
	}

	public interface ChannelSetChangedListener
	{
		void onChannelsUpdated();
	}

	/**
	 * Created eagerly during class initialisation, together with the four Handlers. new Handler()
	 * binds to the current thread's Looper, and the notify methods return early off the main
	 * thread, so the class should first be loaded on the main thread for posted notifications to
	 * reach listeners.
	 */
	private static final ChannelMediaHolder instance = new ChannelMediaHolder();
	/**
	 * Listeners notified on the main thread when the channel list or the checked channel categories change.
	 */
	private final Set mChannelSetChangedListeners;
	/**
	 * Receive onProgramsUpdated when notifyProgramListChanged drains changed channels, and
	 * onProgramsDeleted after removeRecording.
	 */
	private final Set mProgramSetChangedListeners;
	private final Set mCategorySetChangedListeners;

	/**
	 * Channels whose program lists changed since the last notifyProgramListChanged run; filled by
	 * addOrUpdatePrograms and commitBulkProgramAdditions, drained on the main thread.
	 */
	private final Set mChangedMediaSet;

	/**
	 * All four handlers are created in the constructor on the same thread, so they share one
	 * Looper; each one posts only its matching notify runnable.
	 */
	private final Handler mChannelListHandler;
	private final Handler mCategoryHandler;
	private final Handler mProgramHandler;
	private final Handler mProgramRemovedHandler;
	/**
	 * Ordered channel list. It is copy-on-write, so iteration in the getters and notifiers is not
	 * disturbed by a concurrent addAll or clear. The All category uses this same list as its
	 * channel list.
	 */
	private final CopyOnWriteArrayList mChannelMediaList;
	/**
	 * Category key to category, kept in insertion order. All is keyed by its name and the others
	 * by datalist term, and addChannelList looks categories up by the names each channel lists.
	 */
	private final LinkedHashMap mChannelCategoryMap;
	/**
	 * Channel ID to the first ChannelMedia parsed for it by addChannelsToSet; addChannels inserts
	 * these instances into the list.
	 */
	private final Map mChannelMediaMap;
	/**
	 * Channel ID to the ProgramContainer shared by every channel with that ID; created in
	 * addChannelList for channels that have an EPG ID.
	 */
	private final Map mProgramContainerMap;

	private boolean mEnabled = true;
	/**
	 * Earliest and latest program start seen by addOrUpdatePrograms. Both start at construction
	 * time, so the range always contains that instant.
	 */
	private DateTime mMinAvailEpg;
	private DateTime mMaxAvailEpg;
	/**
	 * The key is the EPG ID followed by the day-start millis, and the value is a StateHolder.
	 * Total weight is capped at 6000, and entries pushed out are passed to onEviction.
	 */
	private final ConcurrentLinkedHashMap mEpgCache;

	public final LinkedBlockingDeque IntentQueue;

	/**
	 * Task IDs added by addTaskRun and checked by taskIsRun; only clear and clearEPG remove them,
	 * all at once.
	 */
	private final Set mRunningTaskIds;
	/**
	 * Checked categories. addCheckedChannelCategory narrows the set to one entry, and
	 * getFilteredChannelMediaList reads its first element.
	 */
	public final Set mCheckedChannelCategorySet;
	/**
	 * Pseudo-category whose channel list is mChannelMediaList itself, so it always holds every
	 * listed channel.
	 */
	public final ChannelCategory mAllChannelsCategory;

	/**
	 * Runnable instances reused for every post, one per notify method.
	 */
	public final Runnable mNotifyChannelListChangedRunnable;
	public final Runnable mNotifyCategoryListChangedRunnable;
	public final Runnable mNotifyProgramListChangedRunnable;
	public final Runnable mNotifyProgramRemovedRunnable;

	// Weighs a cached day by the number of programs starting within it
	EntryWeigher cacheWeigher = new EntryWeigher()
	{

		// LOADING entries weigh 1 because their programs are not in yet. Otherwise j counts the
		// programs iterated up to the first one starting after the window end, and k counts those
		// starting before the day start. Their difference is the weight, never below 1. Example:
		// starts at S−1h, S+1h, S+5h and S+25h give k=1 and j=3, since the loop breaks at S+25h,
		// so the weight is 2.
		public int weightOf(Object key, Object value)
		{
			StateHolder stateholder = (StateHolder) value;
			if (stateholder.state == CacheState.LOADING)
			{
				return 1;
			}
			Iterator iterator = stateholder.channel.getPrograms().iterator();
			int j = 0;
			int k = 0;
			// End of the window: 0x5265c00 is 86,400,000 ms, which is 24 hours after the day
			// start.
			long l = 0x5265c00L + stateholder.startTimeMs;
			while (iterator.hasNext())
			{
				ProgramMedia programmedia = (ProgramMedia) iterator.next();
				if (programmedia.mStartTime.getMillis() < stateholder.startTimeMs)
				{
					k++;
				}
				if (programmedia.mStartTime.getMillis() > l)
				{
					break;
				}
				j++;
			}
			// Programs that began before the day were counted in j too, so they are subtracted. A
			// day with no programs still weighs 1, so it counts against the capacity.
			int i = j - k;
			if (i > 0)
			{
				return i;
			}
			return 1;
		}
	};

	/**
	 * Reached only through the static instance. The EPG cache is built with this object as
	 * eviction listener and cacheWeigher as weigher. The All category is bound to the live channel
	 * list last.
	 */
	private ChannelMediaHolder()
	{
		mNotifyChannelListChangedRunnable = new Runnable()
		{
			public void run()
			{
				notifyChannelListChanged();
			}
		};
		mNotifyCategoryListChangedRunnable = new Runnable()
		{
			public void run()
			{
				notifyCategoryListChanged();
			}
		};
		mNotifyProgramListChangedRunnable = new Runnable()
		{
			public void run()
			{
				notifyProgramListChanged();
			}
		};
		mNotifyProgramRemovedRunnable = new Runnable()
		{
			public void run()
			{
				notifyProgramRemoved();
			}
		};
		mMinAvailEpg = new DateTime();
		mMaxAvailEpg = new DateTime();
		mChannelSetChangedListeners = Sets.newConcurrentHashSet();
		mProgramSetChangedListeners = Sets.newConcurrentHashSet();
		mCategorySetChangedListeners = Sets.newConcurrentHashSet();
		mChannelListHandler = new Handler();
		mCategoryHandler = new Handler();
		mProgramHandler = new Handler();
		mProgramRemovedHandler = new Handler();
		mChangedMediaSet = Sets.newConcurrentHashSet();
		mChannelMediaList = Lists.newCopyOnWriteArrayList();
		mChannelCategoryMap = Maps.newLinkedHashMap();
		mChannelMediaMap = Maps.newHashMap();
		mProgramContainerMap = new HashMap();
		mEpgCache = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(6000L).listener(this).weigher(cacheWeigher).build();
		IntentQueue = new LinkedBlockingDeque();
		mRunningTaskIds = Sets.newConcurrentHashSet();
		mCheckedChannelCategorySet = Sets.newConcurrentHashSet();
		mAllChannelsCategory = new ChannelCategory("All");
		mAllChannelsCategory.channelMediaList = mChannelMediaList;
	}

	public static ChannelMediaHolder getInstance()
	{
		return instance;
	}

	/**
	 * Drops every LOADING entry, so those days read as not loaded again in channelHasEpgForDate.
	 * Each key is rebuilt from the holder with the same concatenation that setEPGCacheState uses.
	 */
	public void ClearEpgCacheStateLoading()
	{
		Iterator iterator = mEpgCache.values().iterator();
		while (iterator.hasNext())
		{
			StateHolder stateholder = (StateHolder) iterator.next();
			if (stateholder.state == CacheState.LOADING)
			{
				new StringBuilder("Removed cache state loading for:").append(stateholder.channel.getEpgId()).append(stateholder.startTimeMs);
				mEpgCache.remove(stateholder.channel.getEpgId() + stateholder.startTimeMs);
			}
		}
	}

	public void addChannel(ChannelMedia channel)
	{
		addChannelList(Collections.singletonList(channel));
	}

	/**
	 * Adds each channel to the categories it names and links channels that have an EPG ID to the
	 * ProgramContainer for their channel ID. It then appends them all to the list and posts a
	 * channel-list notification. Categories must already be loaded: a name missing from
	 * mChannelCategoryMap makes get return null, and the resulting NullPointerException is logged
	 * and that category skipped. Channels already in the list are appended again.
	 */
	public void addChannelList(List channelList)
	{
		Iterator iterator = channelList.iterator();
		while (iterator.hasNext())
		{
			ChannelMedia channelmedia = (ChannelMedia) iterator.next();
			for (Iterator iterator1 = channelmedia.getChannelCategoryList().iterator(); iterator1.hasNext();)
			{
				String s = (String) iterator1.next();
				try
				{
					((ChannelCategory) mChannelCategoryMap.get(s)).channelMediaList.add(channelmedia);
				} catch (NullPointerException e)
				{
					Log.e(TAG, "Channel category list is not loaded", e);
				}
			}

			if (channelmedia.getEpgId() != null)
			{
				// The first channel seen for an ID creates the container; later channels with the
				// same ID share it, so programs added for that ID appear on all of them.
				if (!mProgramContainerMap.containsKey(channelmedia.getChannelID()))
				{
					ProgramContainer programcontainer = new ProgramContainer(channelmedia.getChannelID());
					mProgramContainerMap.put(channelmedia.getChannelID(), programcontainer);
					channelmedia.setProgramsContainer(programcontainer);
				} else
				{
					channelmedia.setProgramsContainer((ProgramContainer) mProgramContainerMap.get(channelmedia.getChannelID()));
				}
			}
		}
		mChannelMediaList.addAll(channelList);
		mChannelListHandler.post(mNotifyChannelListChangedRunnable);
	}

	/**
	 * Parses each representation only to read its channel ID, then adds the instance that
	 * addChannelsToSet already stored. IDs not in the map are skipped, so addChannelsToSet must
	 * run first on the same data.
	 */
	public void addChannels(List readableRepresentationList)
	{
		LinkedList linkedlist = new LinkedList();
		for (Iterator iterator = readableRepresentationList.iterator(); iterator.hasNext();)
		{
			ReadableRepresentation readablerepresentation = (ReadableRepresentation) iterator.next();
			ChannelMedia channelmedia = (ChannelMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(readablerepresentation);
			if (mChannelMediaMap.containsKey(channelmedia.getChannelID()))
			{
				linkedlist.add(mChannelMediaMap.get(channelmedia.getChannelID()));
			}
		}

		addChannelList(linkedlist);
	}

	/**
	 * Fills the ID map; when an ID repeats, the first parsed channel is kept and later ones are
	 * dropped.
	 */
	public void addChannelsToSet(List readableRepresentationList)
	{
		for (Iterator iterator = readableRepresentationList.iterator(); iterator.hasNext();)
		{
			ReadableRepresentation readablerepresentation = (ReadableRepresentation) iterator.next();
			ChannelMedia channelmedia = (ChannelMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(readablerepresentation);
			if (!mChannelMediaMap.containsKey(channelmedia.getChannelID()))
			{
				mChannelMediaMap.put(channelmedia.getChannelID(), channelmedia);
			}
		}

	}

	/**
	 * Makes the given category the only checked one: add, followed by retainAll of a one-element
	 * list. The non-short-circuit | makes both calls run. Example: with {All} checked, adding News
	 * gives add=true, and retainAll removes All, so the result is true and the set is {News}.
	 * Adding News again returns false and posts nothing.
	 */
	public boolean addCheckedChannelCategory(ChannelCategory channelcategory)
	{
		ArrayList arraylist = Lists.newArrayList(new ChannelCategory[] {
			channelcategory
		});
		boolean changed = mCheckedChannelCategorySet.add(channelcategory) | mCheckedChannelCategorySet.retainAll(arraylist);
		if (changed)
		{
			mChannelListHandler.post(mNotifyChannelListChangedRunnable);
		}
		return changed;
	}

	/**
	 * On the first call, or after clear, registers the All category and checks it. Parsed
	 * categories are sorted by their natural order and then put by datalist term. A term already
	 * present keeps its position in the LinkedHashMap but gets the new object.
	 */
	public void addOrUpdateChannelCategories(List readableRepresentationList)
	{
		if (!mChannelCategoryMap.containsValue(mAllChannelsCategory))
		{
			mChannelCategoryMap.put(mAllChannelsCategory.getName(), mAllChannelsCategory);
			mCheckedChannelCategorySet.add(mAllChannelsCategory);
		}
		java.util.LinkedList linkedlist = new LinkedList();
		ReadableRepresentation readablerepresentation;
		ChannelCategory channelcategory;
		for (Iterator iterator = readableRepresentationList.iterator(); iterator.hasNext(); linkedlist.add(channelcategory))
		{
			readablerepresentation = (ReadableRepresentation) iterator.next();
			channelcategory = (ChannelCategory) HalObjectInstantiator.getObjectFromReadableRepresentation(readablerepresentation, ChannelCategory.class);
		}

		Collections.sort(linkedlist);
		ChannelCategory channelcategory1;
		for (Iterator iterator1 = linkedlist.iterator(); iterator1.hasNext(); mChannelCategoryMap.put(channelcategory1.getDatalistTerm(), channelcategory1))
		{
			channelcategory1 = (ChannelCategory) iterator1.next();
		}

		mCategoryHandler.post(mNotifyCategoryListChangedRunnable);
	}

	public void addOrUpdatePrograms(ReadableRepresentation programRepresentation)
	{
		addOrUpdatePrograms(Collections.singletonList(programRepresentation));
	}

	/**
	 * For each program, picks the channels to mark as changed and the container key. Recordings
	 * use the ID map and are skipped when their channel is unknown; other programs match every
	 * listed channel with the same ID. A program is dropped when no container exists for its ID or
	 * it has no start time. A new start time is added and an existing one is updated; only a
	 * change reported by the container marks channels and posts a notification.
	 */
	public void addOrUpdatePrograms(List programRepresentations)
	{
		for (Iterator iterator = programRepresentations.iterator(); iterator.hasNext();)
		{
			ReadableRepresentation readablerepresentation = (ReadableRepresentation)iterator.next();
			if (readablerepresentation == null)
			{
				Log.e(TAG, "Program was null, skipping program");
				continue;
			}
			ProgramMedia programmedia = (ProgramMedia)HalObjectInstantiator.getObjectFromReadableRepresentation(readablerepresentation);
			List channels;
			String channelId;
			if (programmedia instanceof RecordingProgramMedia)
			{
				ChannelMedia channelmedia = (ChannelMedia)mChannelMediaMap.get(programmedia.getChannelId());
				if (channelmedia == null)
				{
					Log.e(TAG, "Channel for recording not found, skipping program");
					continue;
				}
				channels = Collections.singletonList(channelmedia);
				channelId = channelmedia.getChannelID();
			} else
			{
				channelId = programmedia.getChannelId();
				channels = getChannelsByChannelId(programmedia);
			}
			if (programmedia.hasRecordingLink())
			{
				Log.v(TAG, "Program has a recording: " + programmedia.getName());
			}
			if (!mProgramContainerMap.containsKey(channelId) || programmedia.mStartTime == null)
			{
				continue;
			}
			ProgramContainer programcontainer = (ProgramContainer)mProgramContainerMap.get(channelId);
			DateTime datetime = programmedia.mStartTime;
			// else-if is enough because min never exceeds max, so one start cannot lie past both
			// ends. Example: with both at T, a start at T+2h moves max, and a later T−1h moves
			// min.
			if (mMaxAvailEpg.isBefore(datetime))
			{
				mMaxAvailEpg = new DateTime(datetime);
			} else
			if (mMinAvailEpg.isAfter(datetime))
			{
				mMinAvailEpg = new DateTime(datetime);
			}
			// Within a container, the start time identifies the program: a second program with the
			// same start updates the first.
			if (!programcontainer.hasProgramWithStartTime(datetime))
			{
				if (programcontainer.addContent(programmedia))
				{
					mChangedMediaSet.addAll(channels);
					mProgramHandler.post(mNotifyProgramListChangedRunnable);
				}
				continue;
			}
			if (programcontainer.updateContent(datetime, programmedia))
			{
				new StringBuilder("Updated program: ").append(programmedia.getName());
				mChangedMediaSet.addAll(channels);
				mProgramHandler.post(mNotifyProgramListChangedRunnable);
			}
		}
	}

	public void addTaskRun(int i)
	{
		mRunningTaskIds.add(Integer.valueOf(i));
	}

	/**
	 * Reports whether the channel's day containing datetime is LOADING or LOADED. datetime must be
	 * on a full hour, or IllegalStateException is thrown. The key uses the start of that day, so
	 * any whole hour of the same day gives the same answer.
	 */
	public boolean channelHasEpgForDate(ChannelMedia channelmedia, DateTime datetime)
	{
		if (datetime.getMinuteOfHour() != 0 || datetime.getSecondOfMinute() != 0)
		{
			throw new IllegalStateException("Epg cache is grouped by full hours");
		}
		StateHolder stateholder = (StateHolder)mEpgCache.get(channelmedia.getEpgId() + datetime.withTimeAtStartOfDay().getMillis());
		return stateholder != null && stateholder.state.compareTo(CacheState.LOADING) >= 0;
	}

	/**
	 * Empties every store, including the All category's channels since its list is
	 * mChannelMediaList, then posts channel and program notifications. The category map is emptied
	 * too, so the next addOrUpdateChannelCategories re-adds All.
	 */
	public void clear()
	{
		mProgramContainerMap.clear();
		mEpgCache.clear();
		mChannelMediaMap.clear();
		mChannelMediaList.clear();
		mRunningTaskIds.clear();
		mCheckedChannelCategorySet.clear();
		mChannelCategoryMap.clear();
		notifyDataSetChanged();
	}

	public void clearBulkProgramAdditions()
	{
		ChannelMedia channelmedia;
		for (Iterator iterator = mChannelMediaList.iterator(); iterator.hasNext(); channelmedia.clearBulkAdditions())
		{
			channelmedia = (ChannelMedia)iterator.next();
		}

	}

	public boolean clearCheckedChannelCategories()
	{
		ChannelCategory channelcategory = getInstance().mAllChannelsCategory;
		boolean changed = mCheckedChannelCategorySet.retainAll(ImmutableSet.of(channelcategory));
		if (mCheckedChannelCategorySet.isEmpty())
		{
			changed = mCheckedChannelCategorySet.add(channelcategory);
		}
		if (changed)
		{
			mChannelListHandler.post(mNotifyChannelListChangedRunnable);
		}
		return changed;
	}

	/**
	 * Drops all cached day states, pending bulk additions and the programs of every listed
	 * channel, and posts one program notification per channel. Running task IDs are cleared as
	 * well.
	 */
	public void clearEPG()
	{
		mEpgCache.clear();
		clearBulkProgramAdditions();
		ChannelMedia channelmedia;
		for (Iterator iterator = mChannelMediaList.iterator(); iterator.hasNext(); mProgramHandler.post(mNotifyProgramListChangedRunnable))
		{
			channelmedia = (ChannelMedia)iterator.next();
			channelmedia.clearPrograms();
		}

		mRunningTaskIds.clear();
	}

	/**
	 * Commits each channel's pending additions. The returned set holds times in milliseconds, and
	 * each is recorded with the given state through setEPGCacheState, which throws if a value is
	 * not on a full hour. Channels that return null or an empty set are left unmarked.
	 */
	public void commitBulkProgramAdditions(CacheState cachestate)
	{
		Iterator iterator = mChannelMediaList.iterator();
		while (iterator.hasNext())
		{
			ChannelMedia channelmedia = (ChannelMedia)iterator.next();
			Set set = channelmedia.commitBulkAdditions();
			if (set != null && set.size() > 0)
			{
				mChangedMediaSet.add(channelmedia);
				mProgramHandler.post(mNotifyProgramListChangedRunnable);
				Iterator iterator1 = set.iterator();
				while (iterator1.hasNext()) 
				{
					Long date = (Long)iterator1.next();
					setEPGCacheState(channelmedia, new DateTime(date.longValue()), cachestate);
					(new StringBuilder()).append(cachestate.toString()).append(": (").append(channelmedia.getEpgId()).append(") ").append(channelmedia.getName()).append(" for date: ").append((new DateTime(date.longValue())).toString("dd.MM.yyyy"));
				}
			}
		}
	}

	public ChannelMedia getChannelById(String s)
	{
		return (ChannelMedia)mChannelMediaMap.get(s);
	}

	/**
	 * Returns, in map order, the categories holding at least one channel whose ID-map instance has
	 * the catchup flag set. Each category is added at most once because the inner scan stops at
	 * its first match.
	 */
	public List getChannelCategoryContainingCatchupChannels()
	{
		LinkedList linkedlist = new LinkedList();
		for (Iterator iterator = mChannelCategoryMap.values().iterator(); iterator.hasNext();)
		{
			ChannelCategory channelcategory = (ChannelCategory)iterator.next();
			if (!channelcategory.channelMediaList.isEmpty())
			{
				for (Iterator iterator1 = channelcategory.channelMediaList.iterator(); iterator1.hasNext();)
				{
					ChannelMedia channelmedia = (ChannelMedia)iterator1.next();
					if (getChannelById(channelmedia.getChannelID()).isCatchupChannel())
					{
						linkedlist.add(channelcategory);
						break;
					}
				}
			}
		}

		return Lists.newArrayList(linkedlist);
	}

	/**
	 * Same scan as the catchup variant above, testing isAutoRecorded instead.
	 */
	public List getChannelCategoryContainingRetvChannels()
	{
		LinkedList linkedlist = new LinkedList();
		for (Iterator iterator = mChannelCategoryMap.values().iterator(); iterator.hasNext();)
		{
			ChannelCategory channelcategory = (ChannelCategory)iterator.next();
			if (!channelcategory.channelMediaList.isEmpty())
			{
				for (Iterator iterator1 = channelcategory.channelMediaList.iterator(); iterator1.hasNext();)
				{
					ChannelMedia channelmedia = (ChannelMedia)iterator1.next();
					if (getChannelById(channelmedia.getChannelID()).isAutoRecorded())
					{
						linkedlist.add(channelcategory);
						break;
					}
				}
			}
		}

		return Lists.newArrayList(linkedlist);
	}

	/**
	 * Mutable copy; changes to it do not reach the map.
	 */
	public List getChannelCategoryList()
	{
		return Lists.newArrayList(mChannelCategoryMap.values());
	}

	/**
	 * Mutable copy holding only the categories that currently contain at least one channel.
	 */
	public List getChannelCategoryListFilterEmpty()
	{
		LinkedList linkedlist = new LinkedList();
		Iterator iterator = mChannelCategoryMap.values().iterator();
		while (iterator.hasNext())
		{
			ChannelCategory channelcategory = (ChannelCategory)iterator.next();
			if (!channelcategory.channelMediaList.isEmpty())
			{
				linkedlist.add(channelcategory);
			}
		}
		return Lists.newArrayList(linkedlist);
	}

	/**
	 * Immutable snapshot of the list at call time; later adds are not reflected in it.
	 */
	public List<ChannelMedia> getChannelMediaList()
	{
		return ImmutableList.copyOf(mChannelMediaList);
	}

	/**
	 * A null predicate means no filtering.
	 */
	public List<ChannelMedia> getChannelMediaList(Predicate predicate)
	{
		if (predicate == null)
		{
			return getChannelMediaList();
		} else
		{
			return ImmutableList.copyOf(Iterables.filter(mChannelMediaList, predicate));
		}
	}

	/**
	 * These four start from the full channel list; the getFilteredChannelMediaList variants below
	 * start from the checked category.
	 */
	public List getChannelMediaListAutoRecorded()
	{
		return ImmutableList.copyOf(Iterables.filter(getChannelMediaList(), new ChannelAutoRecordedPredicate()));
	}

	public List getChannelMediaListCatchup()
	{
		return ImmutableList.copyOf(Iterables.filter(getChannelMediaList(), new ChannelCatchupPredicate()));
	}

	public List getChannelMediaListPlayableOnDevice()
	{
		return ImmutableList.copyOf(Iterables.filter(getChannelMediaList(), new ChannelPlayableOnDevicePredicate()));
	}

	public List getChannelMediaListReTV()
	{
		return ImmutableList.copyOf(Iterables.filter(getChannelMediaList(), new ChannelRetvPredicate()));
	}

	/**
	 * Linear scan of the list that returns every instance with the program's channel ID, or an
	 * empty list when none match.
	 */
	public List getChannelsByChannelId(ProgramMedia program)
	{
		LinkedList linkedlist = new LinkedList();
		for (Iterator iterator = mChannelMediaList.iterator(); iterator.hasNext();)
		{
			ChannelMedia channelmedia = (ChannelMedia)iterator.next();
			if (channelmedia.getChannelID().equals(program.getChannelId()))
			{
				linkedlist.add(channelmedia);
			}
		}

		return linkedlist;
	}

	public List getChannelsByChannelId(String channelId)
	{
		LinkedList linkedlist = new LinkedList();
		for (Iterator iterator = mChannelMediaList.iterator(); iterator.hasNext();)
		{
			ChannelMedia channelmedia = (ChannelMedia)iterator.next();
			if (channelmedia.getChannelID().equals(channelId))
			{
				linkedlist.add(channelmedia);
			}
		}

		return linkedlist;
	}

	public List getCheckedChannelCategoriesList()
	{
		return Lists.newArrayList(mCheckedChannelCategorySet.iterator());
	}

	/**
	 * Uses only the first checked category the set yields. When several are checked, which one
	 * comes first depends on the concurrent set's iteration order. An empty set falls back to all
	 * channels.
	 */
	public List getFilteredChannelMediaList()
	{
		List list = getCheckedChannelCategoriesList();
		Log.v(TAG, "Selecting channels from category");
		if (list.size() > 0)
		{
			return ImmutableList.copyOf(((ChannelCategory)list.get(0)).channelMediaList);
		} else
		{
			return getChannelMediaList();
		}
	}

	/**
	 * With a null predicate, the checked category's snapshot is returned unchanged.
	 */
	public List getFilteredChannelMediaList(Predicate predicate)
	{
		List list = getFilteredChannelMediaList();
		if (predicate != null)
		{
			return ImmutableList.copyOf(Iterables.filter(list, predicate));
		} else
		{
			return list;
		}
	}

	public List getFilteredChannelMediaListAutoRecorded()
	{
		return ImmutableList.copyOf(Iterables.filter(getFilteredChannelMediaList(), new ChannelAutoRecordedPredicate()));
	}

	public List getFilteredChannelMediaListCatchup()
	{
		return ImmutableList.copyOf(Iterables.filter(getFilteredChannelMediaList(), new ChannelCatchupPredicate()));
	}

	public List getFilteredChannelMediaListPlayableOnDevice()
	{
		return ImmutableList.copyOf(Iterables.filter(getFilteredChannelMediaList(), new ChannelPlayableOnDevicePredicate()));
	}

	public List getFilteredChannelMediaListReTV()
	{
		return ImmutableList.copyOf(Iterables.filter(getFilteredChannelMediaList(), new ChannelRetvPredicate()));
	}

	public DateTime getMaxAvailEpg()
	{
		return mMaxAvailEpg;
	}

	public DateTime getMinAvailEpg()
	{
		return mMinAvailEpg;
	}

	public ProgramContainer getProgramContainerByChannelId(String channelId)
	{
		return (ProgramContainer)mProgramContainerMap.get(channelId);
	}

	/**
	 * True once addChannelList has appended anything.
	 */
	public boolean isChannelListLoaded()
	{
		return mChannelMediaList.size() > 0;
	}

	/**
	 * True once addChannelsToSet has stored anything; the map and the list are filled by different
	 * calls.
	 */
	public boolean isChannelMapLoaded()
	{
		return !mChannelMediaMap.isEmpty();
	}

	/**
	 * Calls listeners only on the main thread; called on another thread it does nothing, so
	 * callers post mNotifyCategoryListChangedRunnable instead.
	 */
	public void notifyCategoryListChanged()
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			for (Iterator iterator = mCategorySetChangedListeners.iterator(); iterator.hasNext(); ((CategorySetChangedListener)iterator.next()).onCategoriesUpdated()) { }
		}
	}

	/**
	 * Same main-thread guard as notifyCategoryListChanged.
	 */
	public void notifyChannelListChanged()
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			for (Iterator iterator = mChannelSetChangedListeners.iterator(); iterator.hasNext(); ((ChannelSetChangedListener)iterator.next()).onChannelsUpdated()) { }
		}
	}

	/**
	 * Posts rather than calls, so listeners run later on the handlers' thread.
	 */
	public void notifyDataSetChanged()
	{
		mChannelListHandler.post(mNotifyChannelListChangedRunnable);
		mProgramHandler.post(mNotifyProgramListChangedRunnable);
	}

	/**
	 * Drains mChangedMediaSet: each channel gets notifyProgramListChanged, the visited ones are
	 * removed, and listeners are told once if anything was pending. Several posts in a row act as
	 * one: the first run empties the set, and the rest find it empty and call no listener.
	 */
	public void notifyProgramListChanged()
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			return;
		}
		boolean hasChanges;
		if (mChangedMediaSet.size() > 0)
		{
			hasChanges = true;
		} else
		{
			hasChanges = false;
		}
		Iterator iterator = mChangedMediaSet.iterator();
		LinkedList linkedlist = new LinkedList();
		while (iterator.hasNext())
		{
			ChannelMedia channelmedia = (ChannelMedia)iterator.next();
			linkedlist.add(channelmedia);
			channelmedia.notifyProgramListChanged();
		}
		// Only visited channels are removed, so a channel added during the loop that the iterator
		// did not reach stays for the next run.
		mChangedMediaSet.removeAll(linkedlist);
		if (hasChanges)
		{
			for (iterator = mProgramSetChangedListeners.iterator(); iterator.hasNext(); ((ProgramSetChangedListener)iterator.next()).onProgramsUpdated()) { }
		}
	}

	/**
	 * Unlike the other notifiers it has no main-thread check, so it runs on whichever thread calls
	 * it; via mProgramRemovedHandler, that is the handlers' thread.
	 */
	public void notifyProgramRemoved()
	{
		Iterator iterator = mProgramSetChangedListeners.iterator();
		while (iterator.hasNext())
		{
			((ProgramSetChangedListener)iterator.next()).onProgramsDeleted();
		}
	}

	/**
	 * Adapts the untyped listener callback to the typed overload below.
	 */
	public void onEviction(Object key, Object value)
	{
		onEviction((String)key, (StateHolder)value);
	}

	/**
	 * The cache calls this when weight pushes an entry out. It deletes the channel's programs from
	 * the day start to 24 hours later. The entry is already gone, so that day then reads as not
	 * loaded in channelHasEpgForDate.
	 */
	public void onEviction(String s, StateHolder stateholder)
	{
		stateholder.channel.deleteDateRange(stateholder.startTimeMs, stateholder.startTimeMs + 0x5265c00L);
		new StringBuilder("Evicted program data for: (").append(stateholder.channel.getEpgId()).append(")").append(stateholder.channel.getName()).append(" and date: ").append((new DateTime(stateholder.startTimeMs)).toString("dd.MM.yyyy"));
	}

	/**
	 * The listener sets are concurrent: registering the same listener twice keeps one entry, and
	 * registration may happen on any thread.
	 */
	public void registerCategorySetChangedListener(CategorySetChangedListener categorysetchangedlistener)
	{
		mCategorySetChangedListeners.add(categorysetchangedlistener);
	}

	public void registerChannelSetChangedListener(ChannelSetChangedListener channelsetchangedlistener)
	{
		mChannelSetChangedListeners.add(channelsetchangedlistener);
	}

	public void registerProgramSetChangedListener(ProgramSetChangedListener programsetchangedlistener)
	{
		mProgramSetChangedListeners.add(programsetchangedlistener);
	}

	/**
	 * Unchecks a category; if that empties the set and All is registered, All is checked instead.
	 * Example: with {News} checked, removing News gives {All} and returns true. Removing an
	 * unchecked category returns false unless All had to be re-added.
	 */
	public boolean removeCheckedChannelCategory(ChannelCategory channelcategory)
	{
		boolean changed = mCheckedChannelCategorySet.remove(channelcategory);
		if (mChannelCategoryMap.containsValue(mAllChannelsCategory) && mCheckedChannelCategorySet.isEmpty())
		{
			changed |= mCheckedChannelCategorySet.add(mAllChannelsCategory);
		}
		if (changed)
		{
			mChannelListHandler.post(mNotifyChannelListChangedRunnable);
		}
		return changed;
	}

	/**
	 * Removes the program starting at datetime only if it is a recording, from both the channel's
	 * program collection and its program map. The removal notification is posted whenever the
	 * channel exists, even when nothing was removed.
	 */
	public void removeRecording(String s, DateTime datetime)
	{
		ChannelMedia channelmedia = getChannelById(s);
		if (channelmedia != null)
		{
			ProgramMedia programmedia = channelmedia.getProgram(datetime);
			if (programmedia != null && (programmedia instanceof RecordingProgramMedia))
			{
				new StringBuilder("Removed program ").append(programmedia).append(" from channel: ").append(channelmedia);
				channelmedia.getPrograms().remove(programmedia);
				channelmedia.getProgramsMap().remove(programmedia);
			}
			mProgramRemovedHandler.post(mNotifyProgramRemovedRunnable);
		}
	}

	/**
	 * Stores the load state for the channel's day containing datetime; datetime must be on a full
	 * hour. An existing entry whose state is at or below the new one is updated in place and
	 * replaced, so the cache re-weighs it: going from LOADING to LOADED raises the weight from 1
	 * to the day's program count. A lower new state, or a missing entry, puts a fresh holder, so
	 * LOADED followed by PARTIAL leaves PARTIAL.
	 */
	public void setEPGCacheState(ChannelMedia channelmedia, DateTime datetime, CacheState cachestate)
	{
		if (datetime.getMinuteOfHour() != 0 || datetime.getSecondOfMinute() != 0)
		{
			throw new IllegalStateException("Epg cache is grouped by full hours");
		}
		String s = channelmedia.getEpgId() + datetime.withTimeAtStartOfDay().getMillis();
		StateHolder stateholder = (StateHolder)mEpgCache.get(s);
		if (stateholder != null && cachestate.compareTo(stateholder.state) >= 0)
		{
			stateholder.state = cachestate;
			mEpgCache.replace(s, stateholder);
			return;
		} else
		{
			StateHolder stateholder1 = new StateHolder(cachestate, datetime.withTimeAtStartOfDay().getMillis(), channelmedia);
			mEpgCache.put(s, stateholder1);
			return;
		}
	}

	public boolean taskIsRun(int i)
	{
		return mRunningTaskIds.contains(Integer.valueOf(i));
	}

	public void unregisterCategorySetChangedListener(CategorySetChangedListener categorysetchangedlistener)
	{
		mCategorySetChangedListeners.remove(categorysetchangedlistener);
	}

	public void unregisterChannelSetChangedListener(ChannelSetChangedListener channelsetchangedlistener)
	{
		mChannelSetChangedListeners.remove(channelsetchangedlistener);
	}

	public void unregisterProgramSetChangedListener(ProgramSetChangedListener programsetchangedlistener)
	{
		mProgramSetChangedListeners.remove(programsetchangedlistener);
	}
}
