package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * Container for programs in a single channel
 * holds pointers to the current program
 */

public class ProgramContainer {

  /**
   * All list writers in this class lock programsList. Readers rely on CopyOnWriteArrayList
   * snapshots instead of the lock.
   */
  private static final String logTag = ProgramContainer.class.getSimpleName();

  private final String channelId;
  /**
   * Keyed by start time, so a second program with the same start replaces the earlier map entry
   * while the list keeps both.
   */
  private final Map programsMap; // All Programs in a map with their start time as key
  private final CopyOnWriteArrayList programsList; // All Programs in a sorted list

  private ProgramMedia currentProgram = null;
  private int currentIndex = 0; // index of the current program in programsList
  private List bulkAdditions; // holds temporary bulk add operation programs
  private DateTime currentProgramNotFoundTimeStamp;


  public ProgramContainer(String channelId) {
      this.channelId = channelId;
      // All forms of iteration should use the sorted list
      programsMap = new HashMap();
      programsList = new CopyOnWriteArrayList();
      currentIndex = 0;
      this.bulkAdditions = new ArrayList();
  }

  /**
   * indexOf uses ProgramMedia.equals (channel id plus start time), so any equal instance matches.
   * A null or absent current program resets the index to 0.
   */
  private void updateCurrentIndex() {
    currentIndex = programsList.indexOf(currentProgram);
    if (currentIndex < 0) {
      currentIndex = 0;
    }
  }

  /**
   * With postponeAdd, the program is sorted into bulkAdditions instead and false is returned; it
   * reaches the list only through commitBulkAdditions(). Only a direct insert returns true.
   */
  private boolean insertMedia(List list, ProgramMedia addedMedia, boolean postponeAdd) {
    boolean success = false;
    // Simple append if there is nothing in the list
    if (list.isEmpty()) {
      if (postponeAdd) {
        insertMedia(bulkAdditions, addedMedia, false);
        return success;
      }
      else {
        list.add(addedMedia);
      }
    }
    else {
      // Check last item in list if it is older than the addedMedia, just append in this case
      ProgramMedia program = (ProgramMedia) list.get(list.size() - 1);
      // Ordering is by start time only. An equal start does not append; it falls through to the
      // loop and goes before the existing program.
      if (program.compareTo(addedMedia) < 0) {
        if (postponeAdd) {
          insertMedia(bulkAdditions, addedMedia, false);
          return success;
        }
        else {
          list.add(addedMedia);
        }
      }
      else {
        // Iterate over existing items from start, until we find the first item from the list
        // that is not older than the addedMedia, and insert before it. (Assume here that the
        // list coming from server has no overlapping programs that would break list ordering)
        if (postponeAdd) {
          insertMedia(bulkAdditions, addedMedia, false);
          return success;
        }
        else {
          updateCurrentIndex();
          // TODO: update currentIndex after this loop
          int i = 0;
          // The break after add is required when list is bulkAdditions, an ArrayList whose
          // iterator throws ConcurrentModificationException after a structural change. Since the
          // last item is not older, some item always matches.
          for (ProgramMedia mediaItem : (List<ProgramMedia>) list) {
            if (addedMedia.compareTo(mediaItem) <= 0) {
              list.add(i, addedMedia);
              break;
            }
            i++;
          }
        }
      }
    }
    // TODO: Setting currentIndex here is probably overkill
    updateCurrentIndex();
    success = true;
    return success;
  }

  /**
   * The map is updated at once, but the list only on commit. This always returns false, and
   * hasProgramWithStartTime() sees the program before iteration does.
   */
  public boolean addContent(ProgramMedia addedMedia) {
      programsMap.put(addedMedia.mStartTime, addedMedia);
      return insertMedia(programsList, addedMedia, true);
  }

  /**
   * Touches only the sorted list, never programsMap.
   */
  public boolean addContentToSortedList(ProgramMedia addedMedia, boolean postponeAdd) {
      return insertMedia(programsList, addedMedia, postponeAdd);
  }

  public void clearBulkAdditions() {
      bulkAdditions.clear();
  }

  public void clearPrograms() {
    currentIndex = 0;
    currentProgram = null;
    synchronized (programsList) {
      programsList.clear();
      programsMap.clear();
    }
  }

  /*
   * Programs are first collected to the bulk container and then merged
   * in order into the sorted program list.
   * Returns the start of day (millis) of each merged program that starts and ends on the same day.
   */
  public Set commitBulkAdditions() {
    // Merges two sorted lists. Example: list [10,20], bulk [5,15,30]: 5 goes before 10, 15 before
    // 20, and 30 is appended on the last pass. That pass, counter == size, sees program == null
    // and takes everything left.
    Set newDays = new TreeSet();
    if(bulkAdditions.size() != 0) {
      synchronized (programsList) {
        for (int counter = 0; counter <= programsList.size() && !bulkAdditions.isEmpty(); ++counter) {
          ProgramMedia program = programsList.size() > counter ? (ProgramMedia) programsList.get(counter) : null;
          int bulk = 0;
          for (ProgramMedia bulkMedia : (List<ProgramMedia>) bulkAdditions) {
            // On equal start times the bulk program goes before the existing one.
            if (program == null || !bulkMedia.mStartTime.isAfter(program.mStartTime)) {
              ++bulk;

              // Keep track of which days got new programs
              // Only programs that start and end on the same day are recorded
              long startDayMillis = bulkMedia.mStartTime.withTimeAtStartOfDay().getMillis();
              long stopDayMillis = bulkMedia.mStopTime.withTimeAtStartOfDay().getMillis();
              if (startDayMillis == stopDayMillis) {
                // A program crossing midnight records no day. Days are measured in each DateTime's
                // own zone, and the TreeSet returns them ascending.
                newDays.add(bulkMedia.mStartTime.withTimeAtStartOfDay().getMillis());
              }
            }
            else {
              break;
            }
          }
          if (bulk > 0) {
            programsList.addAll(counter, bulkAdditions.subList(0, bulk));
            // The merged head is removed from bulkAdditions, leaving the remaining tail. The clear()
            // below empties it for the next batch.
            bulkAdditions.subList(0, bulk).clear();
          }
        }
        bulkAdditions.clear();
      }
      updateCurrentIndex();
    }
    return newDays;
  }

  /**
   * Removes only map entries. deleteRange() removes only list entries, so callers need both.
   */
  public void deleteListFromMap(List programList) {
    for(ProgramMedia program: (List<ProgramMedia>)programList) {
      programsMap.remove(program.mStartTime);
    }
  }

  /**
   * Removes programs between startTime and endTime
   *
   * @param startTime delete from this time onwards (including this time point)
   * @param endTime delete up to this time (excluding this time point)
   * @return List of removed programs
   */
  public List deleteRange(long startTime, long endTime) {
    // Half-open range [startTime, endTime) tested on start time only. A program that began earlier
    // but runs into the range is kept.
    DateTime checkStartTime = new DateTime(startTime);
    DateTime checkStopTime = new DateTime(endTime);
    List removeItems = new LinkedList();
    synchronized (programsList) {
      for (ProgramMedia program : (CopyOnWriteArrayList<ProgramMedia>) programsList) {
        if (program.mStartTime.compareTo(checkStartTime) >= 0 &&
          program.mStartTime.compareTo(checkStopTime) < 0) {
          removeItems.add(program);
        }
      }
      programsList.removeAll(removeItems);
    }
    updateCurrentIndex();
    return removeItems;
  }

  public ProgramMedia getCurrentProgram() {
      DateTime now = new DateTime();
      // Rescans only when nothing is cached or the cached program is not running now. A cached
      // program that has not started keeps currentIndex as the scan start.
      if(currentProgram == null || currentProgram.mStartTime.isAfter(now) || currentProgram.mStopTime.isBefore(now)) {
          if(currentProgram != null && currentProgram.mStopTime.isBefore(now)) {
              currentProgram = null;
          }
          if(currentProgram == null) {
              currentIndex = 0;
          }
          synchronized (programsList) {
              ListIterator iterator = programsList.listIterator(currentIndex);
              int index = 0;
              while (iterator.hasNext())
              {
                  ProgramMedia media = (ProgramMedia) iterator.next();
                  // Bounds are strict, so a program starting exactly now is not yet current.
                  if (media.mStartTime.isBefore(now) && media.mStopTime.isAfter(now)) {
                      currentProgram = media;
                      // index counts from where the iterator started, not from 0.
                      currentIndex = currentIndex+index;
                      // Note: currentProgram is cached until we pass over its' end time.
                      return currentProgram;
                  }
                  ++index;
              }
          }
      }
      // When nothing matches, the cached value is returned unchanged: null, or a program that has
      // not started yet.
      return currentProgram;
  }

  public DateTime getCurrentProgramNotFoundTimeStamp() {
      return currentProgramNotFoundTimeStamp;
  }

  public DateTime getLastProgramEndTime() {
    DateTime end = null;
    if(!programsList.isEmpty()) {
      ProgramMedia currentProgram = (ProgramMedia) programsList.get(programsList.size() - 1);
      return currentProgram.mStopTime;
    }
    return end;
  }
  /**
   * Returns null when the list is empty or nothing from the starting position starts after now.
   */
  public ProgramMedia getNextProgram() {
      int next = -1;
      if(programsList.size() != 0) {
          ProgramMedia program = getCurrentProgram();
          if (program != null) {
              next = currentIndex + 1;
          } else {
              // There is no current program available, choose nearest
              Log.v(logTag, "No current program found when searching for next program");
              next = currentIndex;
          }
          DateTime now = DateTime.now();
          for(int i = next; i < programsList.size(); ++i) {
              if(((ProgramMedia)programsList.get(i)).mStartTime.isAfter(now)) {
                  program = ((ProgramMedia)programsList.get(i));
                  return program;
              }
          }
      }
      else {
          Log.v(logTag, "No programs loaded for channel");
      }
      return null;
  }

  public CopyOnWriteArrayList getProgramsList() {
      return programsList;
  }

  public Map getProgramsMap() {
      return programsMap;
  }


  public boolean hasProgramWithStartTime(DateTime startTime) {
      return programsMap.containsKey(startTime);
  }

  public void setCurrentProgram(ProgramMedia program) {
      this.currentProgram = program;
  }

  public void setCurrentProgramNotFoundTimeStamp(DateTime timeStamp) {
      currentProgramNotFoundTimeStamp = timeStamp;
  }


  /**
   * key is the old program's start time. Returns false, changing nothing, when nothing is stored
   * under it. The newProgram takes the old slot, so list order holds only while its start sorts
   * the same way.
   */
  public boolean updateContent(DateTime key, ProgramMedia newProgram) {
      boolean success = false;
      ProgramMedia oldProgram = (ProgramMedia) programsMap.get(key);
      if(oldProgram != null) {
          synchronized (programsList) {
              int index = programsList.indexOf(oldProgram);
              if (index >= 0) {
                  programsList.set(index, newProgram);
                  programsMap.put(newProgram.mStartTime, newProgram);
              }
              else {
                  addContentToSortedList(newProgram, false);
                  programsMap.put(newProgram.mStartTime, newProgram);
              }
              success = true;
          }
      }
      return success;
  }

}
