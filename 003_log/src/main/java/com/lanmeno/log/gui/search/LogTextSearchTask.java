/*
 * Finds the next or previous line of a log whose text passes every search filter of the panel,
 * starting after a given line and wrapping around the file. The static submit builds a task whose
 * constructor starts the panel's progress and launches a SwingWorker. The worker hands a
 * line-by-line scan to a shared cached thread pool and waits for it. Then, on the Swing event
 * thread, it stops the progress and passes the found line, or -1, to the continuation. Cancelling
 * raises shared flags that the scan polls between lines, and a cancelled search never calls the
 * continuation.
 */
package com.lanmeno.log.gui.search;

import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.ui.TextSearchPanel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * LogTextSearchTask is a class that runs background tasks for searching the next or the
 * previous line containing the search text within the given log file.
 * LogTextSearchTask uses a linear line-by-line search.
 */
public final class LogTextSearchTask {

  /**
   * Shared by every task; a cached pool reuses idle threads and creates new ones as needed, so
   * concurrent searches do not queue behind each other.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool();

  private final SearchWorker worker;

  /**
   * Create an instance of @LogTextSearchTask and run it.
   *
   * @param contentProvider file content provider
   * @param startLine starting line for the search
   * @param direction search forward, or backward
   * @param searchPanel search panel to track progress and set icons to indicate success
   * @param continuation continuation code executed when search is completed
   */
  private LogTextSearchTask(
      final LogContentProvider contentProvider,
      final int startLine,
      final SearchDirection direction,
      final TextSearchPanel searchPanel,
      final SearchTaskContinuation continuation
  ) {
    this.worker = new SearchWorker(contentProvider, startLine, direction, searchPanel, continuation);
    // Progress is started before the worker is executed, so the panel is already tracking when the
    // scan reports its first value; a null panel skips this.
    if (searchPanel != null) {
      searchPanel.startProgress(contentProvider.getLinesCount());
    }
    this.worker.execute();
  }

  /**
   * Submit search task and return an instance of this class.
   *
   * @param contentProvider file content provider
   * @param startLine starting line for the search
   * @param direction search forward, or backward
   * @param searchPanel search panel to track progress and set icons to indicate success
   * @param continuation continuation code executed when search is completed
   * @return the submitted search task
   */
  public static LogTextSearchTask submit(
      final LogContentProvider contentProvider,
      final int startLine,
      final SearchDirection direction,
      final TextSearchPanel searchPanel,
      final SearchTaskContinuation continuation
  ) {
    return new LogTextSearchTask(contentProvider, startLine, direction, searchPanel, continuation);
  }

  /**
   * Cancel search.
   */
  public void cancel() {
    // Only raises the worker's flags; the scan stops at its next flag check and returns -1, and
    // done() then skips the continuation.
    this.worker.cancel();
  }


  /**
   * Enum SearchDirection indicates direction of the progressing search.
   */
  public enum SearchDirection {
    FORWARD,
    BACKWARD
  }


  /**
   * SearchWorker is a particular implementation instance of a @SwingWorker, responsible
   * for running line-by-line search algorithm as a background task and publish
   * results of the search to the user interface.
   */
  private static final class SearchWorker extends SwingWorker<Integer, String> {

    private final LogContentProvider contentProvider;
    private final int startLine;
    private final SearchDirection direction;
    /**
     * cancelled records a user cancel and suppresses the continuation; interrupt is shared with
     * the scan as its stop signal and is also raised after a normal finish or by a thread
     * interrupt.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean interrupt = new AtomicBoolean(false);
    private final TextSearchPanel searchPanel;
    private final SearchTaskContinuation continuation;

    private SearchWorker(
        final LogContentProvider contentProvider,
        final int startLine,
        final SearchDirection direction,
        final TextSearchPanel searchPanel,
        final SearchTaskContinuation continuation
    ) {
      this.contentProvider = contentProvider;
      this.startLine = startLine;
      this.direction = direction;
      this.searchPanel = searchPanel;
      this.continuation = continuation;
    }

    public void cancel() {
      this.cancelled.set(true);
      this.interrupt.set(true);
    }

    @Override
    protected Integer doInBackground() throws Exception {

      final ProgressTracker tracker = new ProgressTracker(searchPanel);

      final SearchAlgorithm algorithm = new SearchUsingContentProvider(
          this.contentProvider,
          this.startLine,
          this.direction,
          this.interrupt,
          tracker,
          this.searchPanel
      );

      // invokeAny with a single task blocks this worker thread until the scan returns, and
      // rethrows a failure of the scan as ExecutionException.
      final Integer line = executor.invokeAny(Collections.singletonList(algorithm));
      // Leaves the shared flag raised once the result is taken, so any later check of it sees the
      // search as ended.
      this.interrupt.set(true);
      return line;
    }

    @Override
    protected void done() {
      // Runs on the Swing event thread after doInBackground ends, whether it returned or threw.
      if (searchPanel != null) {
        searchPanel.stopProgress();
      }
      if (continuation != null && !cancelled.get()) {
        try {
          // get() yields the matched line number, or -1 when the scan came back round to the start
          // line or was stopped.
          continuation.lineFound(get());
        } catch (InterruptedException | ExecutionException e) {
          // a failed or interrupted search is logged and reports no line, as -1
          Logger.getLogger(LogTextSearchTask.class.getName()).log(Level.WARNING, "Search failed", e);
          continuation.lineFound(-1);
        }
      }
    }
  }


  /**
   * SearchAlgorithm is an abstract superclass for search algorithm implementations.
   */
  private static abstract class SearchAlgorithm implements Callable<Integer> {

    protected final SearchDirection direction;
    protected final AtomicBoolean interrupted;
    protected final int startLine;
    protected final LogContentProvider contentProvider;
    protected final ProgressTracker tracker;
    protected final TextSearchPanel searchPanel;

    /**
     * Count of lines examined so far, used only to throttle progress reports.
     */
    protected int progress;

    protected SearchAlgorithm(
        final LogContentProvider contentProvider,
        final int startLine,
        final SearchDirection direction,
        final AtomicBoolean interrupt,
        final ProgressTracker tracker,
        final TextSearchPanel searchPanel
    ) {
      this.contentProvider = contentProvider;
      this.direction = direction;
      this.startLine = startLine;
      this.interrupted = interrupt;
      this.tracker = tracker;
      this.progress = 0;
      this.searchPanel = searchPanel;
    }

    @Override
    public Integer call() {

      // Times only start(), for the fine-level log message below.
      final long start_time = System.currentTimeMillis();
      final int result = start();
      final long end_time = System.currentTimeMillis();

      // Thread.interrupted() also clears the thread's interrupt status; it is copied into the
      // shared flag so the log message reports it.
      if (Thread.interrupted()) {
        interrupted.set(true);
      }

      Logger.getLogger(SearchAlgorithm.class.getName()).fine(
          String.format(
              "%s: Search completed in %d ms. [interrupted: %b]",
              this.getClass().getSimpleName(),
              end_time - start_time,
              interrupted.get()
          )
      );
      return result;
    }

    /**
     * Returns the matching line number, or -1 when none was found before the search stopped.
     */
    protected abstract int start();
  }


  /**
   * SearchUsingContentProvider is a search algorithm implementation, using a simple line-by-line search
   * and LogContentProvider API.
   */
  private static final class SearchUsingContentProvider extends SearchAlgorithm {

    public SearchUsingContentProvider(
        final LogContentProvider contentProvider,
        final int startLine,
        final SearchDirection direction,
        final AtomicBoolean interrupt,
        final ProgressTracker tracker,
        final TextSearchPanel searchPanel
    ) {
      super(contentProvider, startLine, direction, interrupt, tracker, searchPanel);
    }

    @Override
    protected int start() {
      final int linesCount = contentProvider.getLinesCount();
      // +1 walks towards the end of the file, -1 towards its start.
      final int lineIncrement = direction == SearchDirection.FORWARD ? 1 : -1;

      int line = startLine;
      // The start line itself is skipped: the scan begins at its neighbour and ends when it comes
      // back round to it, so every other line is checked at most once per pass.
      line += lineIncrement;
      if (line < 1 || line > linesCount) {
        line = line < 1 ? linesCount : 1;
      }

      while (!interrupted.get() && line != startLine) {

        // Reports only when the count before incrementing is a multiple of 16384, since 0x3FFF
        // masks the low 14 bits: counts 0, 16384 and 32768 report 1, 16385 and 32769, keeping
        // panel updates rare.
        if ((progress++ & 0x3FFF) == 0) {
          tracker.setProgress(progress);
        }

        CharSequence lineContent;
        // A null line is never matched; here the loop only checks for a thread interrupt.
        if ((lineContent = contentProvider.getLine(line)) == null) {
          if (Thread.interrupted()) {
            interrupted.set(true);
          }
        } else {
          boolean matchFound = true;
          // Without case sensitivity the line is upper-cased before the filters see it.
          final String rawLine = searchPanel.isCaseSensitive() ? lineContent.toString() : lineContent.toString().toUpperCase();
          final List<Function<String,Boolean>> searchFilters = searchPanel.getSearchFilters();
          // A line matches only if every filter accepts it; the first rejection ends the loop, and
          // an empty filter list matches the first line examined.
          for (final Function<String,Boolean> searchFilter : searchFilters) {
            if (!searchFilter.apply(rawLine)) {
              matchFound = false;
              break;
            }
          }

          if (matchFound) {
            return line;
          }

          // Wraps around the file, whose lines run from 1 to linesCount: forward with 100 lines,
          // 100 becomes 101 and then 1; backward, 1 becomes 0 and then 100. A start outside the
          // file (0, or linesCount + 1: no selected line) ends the scan there instead.
          line += lineIncrement;
          if (line < 1 || line > linesCount) {
            line = startLine < 1 || startLine > linesCount ? startLine : line < 1 ? linesCount : 1;
          }
          if (Thread.interrupted()) {
            interrupted.set(true);
          }
        }
      }
      // Reached when the scan came back to startLine or the shared flag was raised.
      return -1;
    }

  }


  /**
   * ProgressTracker class tracks progress of the search.
   */
  private static final class ProgressTracker {

    private final SearchProgressListener listener;
    private final AtomicInteger progress = new AtomicInteger(0);

    public ProgressTracker(final SearchProgressListener listener) {
      this.listener = listener;
    }

    /**
     * Keeps the reported value monotonic: the compare-and-set loop replaces the stored value only
     * with a larger one and notifies the listener once per successful update. A value not above
     * the current one is dropped, and a null listener makes the call a no-op.
     */
    public void setProgress(final int value) {
      if (listener != null) {
        for (;;) {
          final int current = progress.get();
          if (current >= value) {
            break;
          }
          if (progress.compareAndSet(current, value)) {
            listener.setProgress(value);
            break;
          }
        }
      }
    }

  }
}
