package sb.task;

import sb.util.ExceptionHandler;
import sb.util.ProgressIndicator;

/**
 * Abstract thread for long running operations.  Monitors progress in a
 * {@link ProgressIndicator}
 *
 */
public abstract class AbstractTask extends Thread {
  protected ProgressIndicator indicator;

  protected AbstractTask(String name, ProgressIndicator indicator) {
    super(name);
    this.indicator = indicator;
    if (this.indicator != null) {
      this.indicator.setValue(0);
      this.indicator.setMinimum(0);
      this.indicator.setIndeterminate(false);
      this.indicator.setButtonVisible(true);
    }
    setPriority(Thread.MIN_PRIORITY);
  }

  public void run() {
    try {
      if (indicator != null)
        indicator.show();
      // Any Throwable from doTask goes to exception() and is not rethrown, and finished() still
      // runs before the indicator is hidden.
      doTask();
    } catch (Throwable e) {
      exception(e);
    } finally {
      finished();
      if (indicator != null)
        indicator.hide();
    }
  }

  protected void exception(Throwable e) {
    ExceptionHandler.handle(e);
  }

  protected abstract Object doTask() throws Exception;

  /**
   * Calculate the length of the long-running task.
   *
   * @return the value for the length of the long-running task
   */
  protected int calculateTaskLength() {
    return 100;
  }

  protected void finished() {
  }
}
