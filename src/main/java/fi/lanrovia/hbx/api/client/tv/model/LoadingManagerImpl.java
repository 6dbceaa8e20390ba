package fi.lanrovia.hbx.api.client.tv.model;

import com.google.common.base.Function;

import java.util.HashSet;
import java.util.Set;

/**
 * The callback fires at most once. It fires when finish() is called with no pending tasks, when
 * the last pending task ends after finish(), or on timeout() even if tasks are still pending.
 */
public class LoadingManagerImpl implements LoadingManager {

  /**
   * The callback that must be fired when all tasks have been completed.
   */
  private final Function callback;
  /**
   * A set of tasks currently running.
   */
  private final Set pendingTasks;
  /**
   * The number of tasks completed so far.
   */
  private int completedCount;
  /**
   * The flag that identifies if the callback has been already executed or not.
   * <p>
   * It is only needed to prevent a user from calling {@link LoadingManagerImpl#timeout()} and
   * {@link LoadingManagerImpl#finish()} one after the other, which would otherwise result in the
   * callback being executed one too many times.
   */
  private boolean callbackFired;
  /**
   * The current state.
   */
  private State state;
  
  /**
   * Crate a new manager with the given callback to be executed when all tasks have been completed.
   * @param callback
   *        The callback which will be executed.
   */
  public LoadingManagerImpl(Function callback) {
    this.callback = callback;
    // Tasks are kept in a set, so beginning an equal task twice counts as one running task, and a
    // single finishTask() clears it.
    this.pendingTasks = new HashSet();
    this.completedCount = 0;
    this.callbackFired = false;
    this.state = State.INITIALISED;
  }
  
  /**
   * Execute the callback.
   * <p>
   * If {@link #fireCallback()} has already been called, the method has no effect.
   */
  private void fireCallback() {
    if (!this.callbackFired) {
      // The flag is set before the callback runs, so a call back into finish() or timeout() from
      // inside the callback does not fire it again.
      this.callbackFired = true;
      
      if (this.callback != null) {
        // The callback always receives null as its argument.
        this.callback.apply(null);
      }
    }
  }
  
  @Override
  public synchronized LoadingManager begin() {
    if (this.state != State.INITIALISED) {
      throw new IllegalStateException("Expected state "
          + State.INITIALISED + ", was " + this.state);
    }
    
    this.state = State.LOADING;
    
    return this;
  }
  
  @Override
  public synchronized LoadingManager beginTask(Object task) {
    if (this.state != State.LOADING && this.state != State.COMPLETED) {
      throw new IllegalStateException("Expected state "
          + State.LOADING + " or " + State.COMPLETED + ", was " + this.state);
    }
    
    this.pendingTasks.add(task);
    
    return this;
  }
  
  @Override
  public int completedTasks() {
    return this.completedCount;
  }
  
  @Override
  public synchronized LoadingManager finish() {
    if (this.state != State.LOADING && this.state != State.COMPLETED) {
      throw new IllegalStateException("Expected state "
          + State.LOADING + " or " + State.COMPLETED + ", was " + this.state);
    }
    if (this.state != State.COMPLETED) {
      this.state = State.COMPLETED;
    }
    if (this.pendingTasks.isEmpty()) {
      // This fires only if no task is pending now. Otherwise the last finishTask() fires the
      // callback.
      fireCallback();
    }
    
    return this;
  }
  
  @Override
  public synchronized LoadingManager finishTask(Object task) {
    if (this.state != State.LOADING && this.state != State.COMPLETED) {
      throw new IllegalStateException("Expected state "
          + State.LOADING + " or " + State.COMPLETED + ", was " + this.state);
    }
    this.pendingTasks.remove(task);
    // The task is counted as completed even if it was never begun or was already removed.
    ++this.completedCount;
    // Before finish() is called, emptying the set does not fire the callback; finish() checks the
    // set again.
    if (this.state == State.COMPLETED && this.pendingTasks.isEmpty()) {
      fireCallback();
    }
    
    return this;
  }

  @Override
  public State getState() {
    return this.state;
  }
  
  @Override
  public int runningTasks() {
    return this.pendingTasks.size();
  }
  
  @Override
  public synchronized LoadingManager timeout() {
    if (this.state != State.LOADING && this.state != State.COMPLETED) {
      throw new IllegalStateException("Expected state "
          + State.LOADING + " or " + State.COMPLETED + ", was " + this.state);
    }
    if (this.state != State.COMPLETED) {
      this.state = State.COMPLETED;
    }
    // This fires even with tasks pending. Later finishTask() calls still update the counters but
    // never fire the callback again.
    fireCallback();
    
    return this;
  }
  
}
