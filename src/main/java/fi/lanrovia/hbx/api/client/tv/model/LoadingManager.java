package fi.lanrovia.hbx.api.client.tv.model;

/**
 * The state only moves forward, from INITIALISED to LOADING to COMPLETED. Tasks may still be begun
 * and finished after finish() or timeout(), while the state is COMPLETED, so a completion callback
 * can wait for tasks that start late.
 */
public interface LoadingManager {
  
  public static enum State {
    /**
     * The loading manager has been just created, but loading has not begun yet.
     */
    INITIALISED,
    /**
     * Loading is in progress.
     */
    LOADING,
    /**
     * Loading is done.
     */
    COMPLETED;
  }
  
  /**
   * Start the loading process.
   * <p>
   * Throws an {@link IllegalStateException} if the {@link #getState() current state} is not {@link State#INITIALISED}.
   * @return
   */
  LoadingManager begin();
  
  /**
   * If the {@link #getState() current state} is either {@link State#LOADING} or {@link State#COMPLETED}, add the
   * given value to the list of running tasks.
   * <p>
   * Otherwise an {@link IllegalStateException} is thrown.
   * @param task
   * @return
   */
  LoadingManager beginTask(Object task);
  
  /**
   * Return the number of tasks that have been completed so far.
   * @return
   */
  int completedTasks();
  
  /**
   * Complete the loading process.
   * <p>
   * If the {@link #getState() current state} is neither {@link State#LOADING} nor {@link State#COMPLETED}, an
   * {@link IllegalStateException} is thrown.
   * @return
   */
  LoadingManager finish();

  /**
   * If the {@link #getState() current state} is either {@link State#LOADING} or {@link State#COMPLETED}, remove the
   * given value (if any) from the list of running tasks.
   * <p>
   * Otherwise an {@link IllegalStateException} is thrown.
   * @param task
   * @return
   */
  LoadingManager finishTask(Object task);

  /**
   * Obtain the current state of the loader.
   * @return
   */
  State getState();
  
  /**
   * Return the number of tasks that are currently running.
   * @return
   */
  int runningTasks();
  
  /**
   * Interrupt the loading process because of a timeout.
   * <p>
   * If the {@link #getState() current state} is neither {@link State#LOADING} nor {@link State#COMPLETED}, an
   * {@link IllegalStateException} is thrown.
   * @return
   */
  LoadingManager timeout();
  
}
